/*
 * Profile tab: it shows the active account's avatar and nickname and routes each menu entry to its
 * screen. initData reads the account when the view is built and again when an "update_info"
 * broadcast arrives. The exit entry logs out, switches the host activity to its first tab and
 * opens login.
 */
package com.quavivex.lectekfm.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.image.imageloader.ImageLoaderUtil;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.activity.LoginActivity;
import com.quavivex.lectekfm.activity.MainActivity;
import com.quavivex.lectekfm.activity.MeInfoActivity;
import com.quavivex.lectekfm.activity.MyAccountActivity;
import com.quavivex.lectekfm.activity.MyCollectActivity;
import com.quavivex.lectekfm.activity.OpenVipActivity;
import com.quavivex.lectekfm.activity.OptionFankuiActivity;
import com.quavivex.lectekfm.base.BaseFragment;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.utils.CircleImageView;
import com.quavivex.lectekfm.utils.StringUtil;

public class MeFragment extends BaseFragment implements View.OnClickListener {


    CircleImageView ivHead;
    TextView tvName;

    @Override
    public void initView(View v) {
        ivHead = v.findViewById(R.id.iv_head);
        tvName = v.findViewById(R.id.tv_name);
        TextView tvExit = v.findViewById(R.id.tv_exit);
        TextView tvInfo = v.findViewById(R.id.tv_info);
        TextView tvCollect = v.findViewById(R.id.tv_collect);
        tvExit.setOnClickListener(this);
        tvInfo.setOnClickListener(this);
        tvCollect.setOnClickListener(this);

        // These three entries are bound straight from findViewById because they need no later
        // reference.
        v.findViewById(R.id.tv_option_fankui).setOnClickListener(this);
        v.findViewById(R.id.tv_my_account).setOnClickListener(this);
        v.findViewById(R.id.tv_my_huiyuan).setOnClickListener(this);
        initData();
    }

    /**
     * With no active account, the avatar and name keep whatever they already show.
     */
    private void initData() {
        Account account = AccountManager.getInstance().getActiveAccount();
        if (account != null) {
            // An empty photo URL falls back to the bundled default avatar instead of loading an
            // image.
            if (!StringUtil.isEmpty(account.getPhotoUrl())) {
                ImageLoaderUtil.getInstance().displayCircleImage(mContext,
                        account.getPhotoUrl(), ivHead);
            }else{
                ivHead.setImageResource(R.mipmap.icon_default_head_big);
            }
            tvName.setText(account.getNickname());
        }
    }

    @Override
    protected String[] registerActions() {
        return new String[]{"update_info"};
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        super.onReceive(action, intent);
        // Re-reads the account so profile edits show without rebuilding the view.
        if ("update_info".equals(action)) {
            initData();
        }
    }

    @Override
    protected int setLayoutRes() {
        return R.layout.fragment_me;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_info:
                MeInfoActivity.launch(mContext);
                break;
            case R.id.tv_collect:
                MyCollectActivity.launch(mContext);
                break;
            case R.id.tv_my_account://我的账户
                MyAccountActivity.launch(mContext);
                break;
            case R.id.tv_option_fankui://意见反馈
                OptionFankuiActivity.launch(mContext);
                break;
            case R.id.tv_my_huiyuan:
                OpenVipActivity.launch(mContext);
                break;
            case R.id.tv_exit:
                // The exit entry logs the account out and leaves the me tab for the home tab, then
                // opens the login screen.
                AccountManager.getInstance().logout();
                ((MainActivity) mContext).select(0);
                LoginActivity.launch(mContext);
                break;
        }
    }
}
