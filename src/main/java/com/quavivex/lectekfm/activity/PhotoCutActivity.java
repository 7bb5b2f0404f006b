/*
 * Crops an image file chosen by the caller and returns the path of the cropped copy. open starts
 * it for a result with the source path as an extra, and onCreate hands that path to ClipView2. The
 * rotate button calls rotateDegree, and confirm writes getCutBitmap to a temp image file and
 * returns its absolute path under bitmapCutPath. Cancel finishes without setting a result, so the
 * caller sees RESULT_CANCELED.
 */
package com.quavivex.lectekfm.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.utils.BitmapUtils;
import com.quavivex.lectekfm.utils.FileUtils;
import com.quavivex.lectekfm.widget.clipview.ClipView2;

import java.io.File;

public class PhotoCutActivity extends Activity implements View.OnClickListener {
    public static final String BITMAP_PATH = "bitmapPath";

    String bitmapPath;
    Bitmap bitmap;
    ClipView2 mClipView;

    public static final int ARTICLE_CUT = 1;

    public static void open(Activity context, String bitmapPath, int requestCode) {
        Intent photo = new Intent(context, PhotoCutActivity.class);
        photo.putExtra(BITMAP_PATH, bitmapPath);
        context.startActivityForResult(photo, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_cut);

        bitmapPath = getIntent().getStringExtra(BITMAP_PATH);
        if (bitmapPath == null) {
            // Fails at once when started without the path extra, instead of showing an empty crop
            // view.
            throw new IllegalArgumentException("bitmapPath is null");
        }
        initView();
    }

    private void initView() {
        mClipView = findViewById(R.id.clipView);
        findViewById(R.id.iv_rotate).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        mClipView.setCutBitmapPath(bitmapPath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_rotate:
                mClipView.rotateDegree();
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_confirm:
                // The launching intent is reused as the result, so the caller gets back bitmapPath
                // as well as bitmapCutPath.
                Intent data = getIntent();
                File imageFile = FileUtils.getImageTempFile(this);
                BitmapUtils.saveBitmapFile(mClipView.getCutBitmap(), imageFile, true);
                data.putExtra("bitmapCutPath", imageFile.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
