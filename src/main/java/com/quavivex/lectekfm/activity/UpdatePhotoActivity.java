/*
 * Lets the user replace the account's head photo, either by shooting a new picture or by picking
 * one from the gallery. Both sources go through PhotoCutActivity for cropping, and only the
 * cropped file's path ends up in bitmapResult and the preview. saveData then hands that path to
 * AccountManager. The camera's target path is kept in preferences under "camera" between starting
 * the capture and handling its result, because the result intent does not carry it.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.image.imageloader.ImageLoaderUtil;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.utils.BitmapUtils;
import com.quavivex.lectekfm.utils.CommonUtil;
import com.quavivex.lectekfm.utils.Constant;
import com.quavivex.lectekfm.utils.FileUtils;
import com.quavivex.lectekfm.utils.LogUtils;
import com.quavivex.lectekfm.utils.MyPermissionUtils;
import com.quavivex.lectekfm.utils.SPUtils;
import com.quavivex.lectekfm.utils.StringUtil;
import com.quavivex.lectekfm.widget.ToastUtil;

import java.io.File;

public class UpdatePhotoActivity extends BaseActivity implements View.OnClickListener {
    TextView tv_title;
    ImageView ivPhoto;
    public static void launch(Context context) {
        Intent intent = new Intent(context, UpdatePhotoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onViewCreated( View contentView, Bundle savedInstanceState) {
        tv_title = contentView.findViewById(R.id.tv_title);
        tv_title.setText("修改头像");
        ivPhoto = contentView.findViewById(R.id.iv_photo);
        // The preview is the screen width minus 32dp, which matches the 16dp margins set on each
        // side below, and keeps a 580:520 shape. For example, a 580 px width gives 580 * 520 / 580
        // = 520 px of height. The multiplication is done first, so integer division truncates only
        // the final result.
        int width = CommonUtil.getScreenWidth(this) - CommonUtil.dip2px(this,32);
        int height = width * 520/580;
        LinearLayout.LayoutParams photoParams= new LinearLayout.LayoutParams(width, height);
        int marginWidth = CommonUtil.dip2px(this,16);
        photoParams.setMargins(marginWidth , marginWidth, marginWidth, marginWidth);
        ivPhoto.setLayoutParams(photoParams);
        contentView.findViewById(R.id.ly_photo).setOnClickListener(this);
        contentView.findViewById(R.id.rl_back).setOnClickListener(this);
        contentView.findViewById(R.id.ly_xiangce).setOnClickListener(this);
        TextView tvOk = contentView.findViewById(R.id.tv_ok);
        tvOk.setVisibility(View.VISIBLE);
        tvOk.setOnClickListener(this);
        ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Shows the account's current photo when it has a URL, otherwise the bundled default head
        // image, until a cropped image replaces it.
        if(!StringUtil.isEmpty(getAccount().getPhotoUrl())){
            ImageLoaderUtil.getInstance().displayImage(mContext ,getAccount().getPhotoUrl() , ivPhoto);
        }else{
            ImageLoaderUtil.getInstance().displayImage(mContext ,R.mipmap.icon_default_head_big , ivPhoto);
        }
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_update_photo, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_ok:
                saveData();
                break;
            case R.id.rl_back:
                finish();
                break;
            case R.id.ly_photo:
               // Both permission helpers must return true before the camera opens; because &&
               // short-circuits, the camera permission is only asked for once the storage helper
               // returns true.
               if( MyPermissionUtils.getExternalStoragePermissions(this , 100)
                       && MyPermissionUtils.getCameraPermissions(this , 10000)){
                   Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                   File file = createFile();
                   LogUtils.v("xzy" , file.getAbsolutePath());
                   // The target path is stored under the "camera" key because the REQUEST_CAMERA
                   // branch of onActivityResult reads it back from there.
                   SPUtils.setSP(mContext ,"camera" ,file.getAbsolutePath());
                   Uri imageUri;
                   if(Build.VERSION.SDK_INT >= 24){
                       imageUri = FileProvider.getUriForFile(this, "com.quavivex.lectekfm.fileprovider", file);
                       intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                   }else{
                       Uri output = Uri.fromFile(file);
                       intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                   }

                   startActivityForResult(intent, REQUEST_CAMERA);
               }
                break;
            case R.id.ly_xiangce:
                // The gallery needs only the storage permission; the chosen image comes back as
                // data.getData() under REQUEST_PHOTO.
                if( MyPermissionUtils.getExternalStoragePermissions(this , 100)){
                    Intent i = new Intent(Intent.ACTION_PICK, null);
                    i.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(i, REQUEST_PHOTO);
                }
                break;
        }
    }

    private File createFile() {
        // Only a File object is built here, under Constant.CLIENT_CACHE with a .jpg suffix;
        // nothing is written to disk until the camera saves to it.
        return new File(Constant.CLIENT_CACHE, FileUtils.createFileName() + ".jpg");
    }

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PHOTO = 2;
    private static final int REQUEST_CUT = 3;



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. Camera and gallery results both go on to PhotoCutActivity
        // with REQUEST_CUT, and only the crop result changes the preview and bitmapResult.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    // The camera writes to the EXTRA_OUTPUT file, so data is not read here; an
                    // empty stored path skips the crop step.
                    String path = (String)SPUtils.getSp(mContext , "camera" , "");
                    if(!StringUtil.isEmpty(path)) {
                        PhotoCutActivity.open(mContext, path, REQUEST_CUT);
                    }
                    break;
                case REQUEST_PHOTO:
                    if (data == null)
                        return;
                    String bitmapPath = BitmapUtils.getBitmapPathByUri(mContext , data.getData());
                    PhotoCutActivity.open(mContext ,bitmapPath, REQUEST_CUT);
                    break;
                case REQUEST_CUT:
                    if (data != null){
                        // bitmapResult keeps the crop path even if decoding fails; the preview
                        // changes only when the file decodes to a Bitmap.
                        bitmapResult = data.getStringExtra("bitmapCutPath");
                        if(bitmapResult != null){
                            Bitmap bitmap = BitmapFactory.decodeFile(bitmapResult);
                            if(bitmap != null){
                                ivPhoto.setImageBitmap(bitmap);
                            }

                        }
                    }
                    break;
            }
        }
    }

    /**
     * Path of the last cropped image; it stays null until a crop returns, and saveData treats that
     * as no image chosen.
     */
    String  bitmapResult;
    private void saveData() {
        if(StringUtil.isEmpty(bitmapResult)){
            ToastUtil.toast(this ,"先选择图片");
        }else{
            // Passes the user id and cropped file path to AccountManager and closes the screen at
            // once, without waiting for any result.
            AccountManager.getInstance().saveUserHeadIcon(getAccount().getUserId(), bitmapResult,null);
            finish();
        }
    }
}
