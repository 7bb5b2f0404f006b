/*
 * Shows the active account's photo and nickname and opens separate screens for changing the name
 * or the photo. initData reads the account from AccountManager. It runs once when the views are
 * created and again when an update_info broadcast with success set to 1 arrives.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.image.imageloader.ImageLoaderUtil;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.utils.CircleImageView;
import com.quavivex.lectekfm.utils.StringUtil;
import com.quavivex.lectekfm.widget.ToastUtil;

public class MeInfoActivity extends BaseActivity implements View.OnClickListener {
    CircleImageView roundImageView;
    TextView tvName;

    public static void launch(Context context) {
        Intent intent = new Intent(context, MeInfoActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onViewCreated(View rootView, Bundle savedInstanceState) {
        TextView tvTitle = rootView.findViewById(R.id.tv_title);
        tvTitle.setText("我的信息");
        rootView.findViewById(R.id.rl_back).setOnClickListener(this);
        rootView.findViewById(R.id.ly_update_name).setOnClickListener(this);
        rootView.findViewById(R.id.ly_update_photo).setOnClickListener(this);
        roundImageView = rootView.findViewById(R.id.iv_pic);
        tvName = rootView.findViewById(R.id.tv_name);
        // This call must stay after the field lookups, because initData writes into roundImageView
        // and tvName.
        initData();
    }

    private void initData() {
        Account activeAccount = AccountManager.getInstance().getActiveAccount();
        // With no active account, both views keep their inflated content.
        if (activeAccount != null) {
            // An empty photo URL falls back to the default head image rather than loading nothing.
            if (!StringUtil.isEmpty(activeAccount.getPhotoUrl())) {
                ImageLoaderUtil.getInstance().displayImage(this, activeAccount.getPhotoUrl(), roundImageView);
            } else {
                roundImageView.setImageResource(R.mipmap.icon_default_head_big);
            }
            tvName.setText(activeAccount.getNickname());
        }
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_me_info, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.ly_update_name:
                UpdateNameActivity.launch(this);
                break;
            case R.id.ly_update_photo:
                UpdatePhotoActivity.launch(this);
                break;
        }
    }

    @Override
    protected String[] registerActions() {
        return new String[]{"update_info"};
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        super.onReceive(action, intent);
        // Any delivered broadcast other than update_info with success 1 shows the failure toast.
        // This includes update_info without the success extra, since the extra defaults to 0.
        if ("update_info".equals(action) && intent.getIntExtra("success", 0) == 1) {
            initData();
        } else {
            ToastUtil.toast(this, "更新失败");
        }
    }
}
