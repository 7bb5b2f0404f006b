/*
 * Gives fragments a view inflated from setLayoutRes in onCreateView, opt-in broadcast receiving
 * through registerActions and onReceive, account lookups, and a reused ProgressDialog. Receivers
 * are registered on the host activity saved in onAttach, so onCreate and onDestroy both rely on
 * that activity.
 */
package com.quavivex.lectekfm.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.dialog.ProgressDialog;

public abstract class BaseFragment extends Fragment {

    protected Activity mContext;

    protected BaseReceiver mReceiver;

    protected ProgressDialog mProgressDialog;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Kept for the fragment's life; receiver registration, unregistration and the dialog all
        // use this activity as their Context.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRegisterAction();
    }

    /**
     * 设置layout
     *
     * @return
     */
    protected abstract int setLayoutRes();

    /**
     * 初始化view
     *
     * @param v
     */
    public abstract void initView(View v);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View root = inflater.inflate(setLayoutRes(), container, false);
        // initView runs on the inflated root before it is returned and before it is attached,
        // since inflate is called with attachToRoot false.
        initView(root);
        return root;
    }

    protected void sendBroadcast(Intent intent) {
        // Limits delivery to this app's package; no broadcastFrom extra is added, so receivers
        // read the default 0 for intents sent this way.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * 注册的广播action
     */
    protected String[] registerActions() {
        return null;
    }

    private void initRegisterAction() {
        String[] actions = registerActions();
        if (actions != null) {
            mReceiver = new BaseReceiver();
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Registered on the host activity, not the fragment, and unregistered from the same
            // activity in onDestroy.
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    protected void onReceive(String action, Intent intent) {
    }

    protected final Account getAccount() {
        return AccountManager.getInstance().getActiveAccount();
    }

    /**
     * 获取已登录UserId
     */
    protected String getUserId() {
        return AccountManager.getInstance().getActiveUserId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    protected void showLoadingView() {
        if (mProgressDialog == null) {
            // Built on first use with the host activity and reused on later calls.
            mProgressDialog = new ProgressDialog(mContext);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void hideLoadingView() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected class BaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 忽略本页面自己发出的广播
            if (action != null && intent.getIntExtra("broadcastFrom", 0) != BaseFragment.this.hashCode()) {
                // Reached only for intents that have an action and a broadcastFrom, defaulting to
                // 0, that differs from this fragment's hash code; there is no finishing check
                // here.
                BaseFragment.this.onReceive(action, intent);
            }
        }
    }
}
