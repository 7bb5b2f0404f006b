/*
 * Gives activities a common shell: onCreate inflates activity_base, asks the subclass for its
 * content view and places it inside rl_root, next to an lv_base LoadingView that takes the
 * content's place for the no-network, timeout and empty states. setLoadingState switches between
 * the two, and a tap on lv_base calls retryLoad in the no-network and timeout states. Subclasses
 * opt into broadcasts by returning actions from registerActions, and BaseReceiver forwards them to
 * onReceive, skipping the ones this activity sent through sendBroadcast. One ProgressDialog, built
 * on first use, backs showLoadingView and hideLoadingView.
 */
package com.quavivex.lectekfm.base;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.dialog.ProgressDialog;
import com.quavivex.lectekfm.utils.NetUtils;
import com.quavivex.lectekfm.utils.StatusBarCompat;
import com.quavivex.lectekfm.widget.LoadingView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * 普通状态
     */
    protected static final int STATE_CONTENTS = 0;
    /**
     * 无网络状态
     **/
    protected static final int STATE_NO_NETWORK = 1;
    /**
     * 超时状态
     */
    protected static final int STATE_TIMEOUT = 2;
    /**
     * 空状态
     */
    protected static final int STATE_EMPTY = 3;

    /**
     * 视窗适配层
     */
    protected RelativeLayout mBaseLayout;
    /**
     * 异常状态显示控件
     */
    protected LoadingView lv_base;
    /**
     * 布局基本加载器
     */
    protected LayoutInflater mInflater;

    protected BaseActivity mContext;

    protected App mApp;

    protected ProgressDialog mProgressDialog;
    /**
     * 异常状态
     */
    protected int loadState = -1;

    protected BaseReceiver mReceiver;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mInflater = getLayoutInflater();
        mContext = this;
        mApp = (App) getApplication();
        // Paired with AppCache.removeFromStack in onDestroy.
        AppCache.addToStack(this);
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setContentView(R.layout.activity_base);
        // Runs before lv_base and mBaseLayout are looked up, so overrides cannot use them yet; an
        // override that skips super also skips receiver registration.
        onBaseCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.color_f02e53));
        lv_base = findViewById(R.id.lv_base);
        lv_base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps in the empty or contents state are ignored; only the two retryable error
                // states call retryLoad.
                if (loadState == STATE_NO_NETWORK || loadState == STATE_TIMEOUT) {
                    retryLoad();
                }
            }
        });
        mBaseLayout = findViewById(R.id.rl_root);
        // The subclass builds its view against rl_root, which then adds it at full size before
        // onViewCreated runs, so onViewCreated gets a view already placed in the layout.
        View contentView = onCreateView(mBaseLayout, savedInstanceState);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mBaseLayout.addView(contentView, contentParams);
        onViewCreated(contentView, savedInstanceState);
    }

    /**
     * onCreate调用,初始一些设置
     */
    protected void onBaseCreate(Bundle savedInstanceState) {
        initRegisterAction();
    }

    protected final Account getAccount() {
        return AccountManager.getInstance().getActiveAccount();
    }

    /**
     * 获取已登录UserId
     */
    protected String getActiveUserId() {
        return AccountManager.getInstance().getActiveUserId();
    }

    /**
     * 注册的广播action
     */
    protected String[] registerActions() {
        // Null means no receiver is created or registered; any array, even an empty one, registers
        // a receiver.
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
            // Registered on this activity; onDestroy unregisters it only when mReceiver was
            // created here.
            registerReceiver(mReceiver, filter);
        }
    }

    protected void onReceive(String action, Intent intent) {
    }

    @Override
    public void sendBroadcast(Intent intent) {
        // Setting the package keeps delivery within this app, and the broadcastFrom extra carries
        // this activity's hash code so its own BaseReceiver drops the echo.
        intent.setPackage(getPackageName());
        intent.putExtra("broadcastFrom", hashCode());
        super.sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppCache.removeFromStack(this);
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 检查网络状态
     *
     * @return
     */
    protected boolean isNetwork() {
        // Besides reporting availability, a false result also switches the screen to the
        // no-network state.
        boolean isAvailable = NetUtils.isNetworkAvailable(mContext);
        if (!isAvailable) {
            setLoadingState(STATE_NO_NETWORK);
        }
        return isAvailable;
    }

    /**
     * 设置异常状态
     *
     * @param state
     */
    protected void setLoadingState(int state) {
        // loadState starts at -1, which matches no STATE_ constant, so the first call always
        // applies; after that, repeated calls are no-ops, e.g. calling with STATE_TIMEOUT twice
        // runs lv_base.setTimeout once.
        if (loadState != state) {
            loadState = state;
            switch (loadState) {
                case STATE_NO_NETWORK:
                    mBaseLayout.setVisibility(View.GONE);
                    lv_base.setVisibility(View.VISIBLE);
                    lv_base.setNetWork();
                    break;
                case STATE_TIMEOUT:
                    mBaseLayout.setVisibility(View.GONE);
                    lv_base.setVisibility(View.VISIBLE);
                    lv_base.setTimeout();
                    break;
                case STATE_EMPTY:
                    mBaseLayout.setVisibility(View.GONE);
                    lv_base.setVisibility(View.VISIBLE);
                    lv_base.setEmpty();
                    break;
                // Any value other than 1, 2 or 3, including STATE_CONTENTS, shows the content and
                // hides the LoadingView.
                default:
                    mBaseLayout.setVisibility(View.VISIBLE);
                    lv_base.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * 重新加载数据
     */
    protected void retryLoad() {
    }


    /**
     * Returns true for ConnectException as well as SocketTimeoutException; other exception types
     * and null give false.
     */
    protected boolean isTimeOut(Exception e) {
        return e instanceof SocketTimeoutException || e instanceof ConnectException;
    }

    protected void showLoadingView() {
        // The dialog is built once and reused; later calls only show it if it is hidden.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void showLoadingView(String message) {
        if (mProgressDialog == null) {
            // The message is set again on every call, so a dialog first built by showLoadingView()
            // or with other text still shows the latest message.
            mProgressDialog = new ProgressDialog(mContext, message);
        }
        mProgressDialog.setMessage(message);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void hideLoadingView() {
        // Does nothing if no dialog was ever built or it is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /*
         * 创建子的Layout
         */
    protected abstract View onCreateView(ViewGroup viewGroup, Bundle savedInstanceState);

    /*
     * 视图配置完成
     */
    protected abstract void onViewCreated(View view, Bundle savedInstanceState);

    protected class BaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards only intents that have an action, arrive while the activity is not
            // finishing, and carry a broadcastFrom that differs from this activity's hash code; a
            // missing extra reads as 0 and is forwarded unless the hash code is 0.
            String action = intent.getAction();
            // 忽略本页面自己发出的广播
            if (action != null && !isFinishing() && intent.getIntExtra("broadcastFrom", 0) != BaseActivity.this.hashCode()) {
                BaseActivity.this.onReceive(action, intent);
            }
        }

    }
}
