/*
 * Gives fragments the same shell as the activity: onCreateView inflates a layout holding rl_root
 * and lv_base, places the subclass's content from onCustomCreateView inside rl_root and then calls
 * initView. setLoadingState hides the content behind lv_base for the no-network, timeout and empty
 * states, and tapping lv_base calls retryLoad for the first two. Broadcast actions from
 * registerActions are registered on the host activity saved in onAttach; sends are tagged with
 * this fragment's hash code and filtered on receipt so the fragment skips its own broadcasts.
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
import android.widget.RelativeLayout;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.dialog.ProgressDialog;
import com.quavivex.lectekfm.utils.NetUtils;
import com.quavivex.lectekfm.widget.LoadingView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public abstract class BaseLoadStatusFragment extends Fragment {
    protected RelativeLayout mBaseLayout;

    protected ProgressDialog mProgressDialog;

    protected Activity mContext;

    protected BaseReceiver mReceiver;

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
     * 异常状态显示控件
     */
    protected LoadingView lv_base;

    /**
     * 异常状态
     */
    protected int loadState = -1;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so mContext is set when the receiver is registered on it.
        initRegisterAction();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View root = inflater.inflate(setLayoutRes(), container, false);
        // The layout from setLayoutRes must contain both lv_base and rl_root, since both are used
        // right away.
        lv_base = root.findViewById(R.id.lv_base);
        lv_base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadState == STATE_NO_NETWORK || loadState == STATE_TIMEOUT) {
                    retryLoad();
                }
            }
        });
        mBaseLayout = root.findViewById(R.id.rl_root);
        // The content is created with the fragment's container, not rl_root, then added to rl_root
        // at full size; initView gets the content view, while the whole layout is returned as the
        // root.
        View contentView = onCustomCreateView(inflater, container, savedState);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mBaseLayout.addView(contentView, contentParams);
        initView(contentView);
        return root;
    }

    /**
     * 设置异常状态
     *
     * @param state
     */
    protected void setLoadingState(int state) {
        // Acts only on a change, and loadState starts at -1, so the first call always applies.
        // Needs onCreateView to have run, since it touches mBaseLayout and lv_base.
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
                // Any unlisted state, including STATE_CONTENTS, shows content and hides lv_base.
                default:
                    mBaseLayout.setVisibility(View.VISIBLE);
                    lv_base.setVisibility(View.GONE);
                    break;
            }
        }
    }

    protected boolean isNetwork() {
        // A false result also switches to STATE_NO_NETWORK, which needs the views to exist.
        boolean isAvailable = NetUtils.isNetworkAvailable(mContext);
        if (!isAvailable) {
            setLoadingState(STATE_NO_NETWORK);
        }
        return isAvailable;
    }

    /**
     * 重新加载数据
     */
    protected void retryLoad() {
    }

    protected boolean isTimeOut(Exception e) {
        // True for ConnectException as well as SocketTimeoutException; other types and null give
        // false.
        return e instanceof SocketTimeoutException || e instanceof ConnectException;
    }

    protected void showLoadingView() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void showLoadingView(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext, message);
        }
        // Set on every call, so a reused dialog shows the newest message.
        mProgressDialog.setMessage(message);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    protected void hideLoadingView() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // Does nothing when no dialog exists or it is already hidden.
            mProgressDialog.dismiss();
        }
    }

    protected int setLayoutRes() {
        // The default shell layout; an override must keep the lv_base and rl_root ids.
        return R.layout.activity_base;
    }

    protected abstract View onCustomCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState);

    protected abstract void initView(View v);

    protected void sendBroadcast(Intent intent) {
        intent.setPackage(mContext.getPackageName());
        // Tags the intent with this fragment's hash code, which BaseReceiver compares against to
        // drop the fragment's own broadcasts.
        intent.putExtra("broadcastFrom", hashCode());
        mContext.sendBroadcast(intent);
    }

    /**
     * 注册的广播action
     */
    protected String[] registerActions() {
        // Returning null skips receiver creation; any array, even an empty one, registers a
        // receiver.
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
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    protected void onReceive(String action, Intent intent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            // Unregisters from the same activity the receiver was registered on.
            mContext.unregisterReceiver(mReceiver);
        }
    }

    protected class BaseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 忽略本页面自己发出的广播
            if (action != null && intent.getIntExtra("broadcastFrom", 0) != BaseLoadStatusFragment.this.hashCode()) {
                // An intent without broadcastFrom reads 0 and is forwarded unless this fragment's
                // hash code is 0.
                BaseLoadStatusFragment.this.onReceive(action, intent);
            }
        }
    }
}
