/*
 * Lets the user edit the nickname of the active account, prefilled from AccountManager, and saves
 * it through updateAccount when confirmed.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.account.AccountManager;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.utils.ClearEditText;
import com.quavivex.lectekfm.utils.StringUtil;
import com.quavivex.lectekfm.widget.ToastUtil;

public class UpdateNameActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 修改名字
     * @param context
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, UpdateNameActivity.class);
        context.startActivity(intent);
    }

    ClearEditText etClean;
    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        etClean = view.findViewById(R.id.et_clean);
        view.findViewById(R.id.tv_cancle).setOnClickListener(this);
        view.findViewById(R.id.tv_ok).setOnClickListener(this);
        // Requires an active account, since its nickname is read here without a check.
        etClean.setText(AccountManager.getInstance().getActiveAccount().getNickname());
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(this).inflate(R.layout.activity_update_name, null);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.tv_cancle:
                finish();
                break;
            case R.id.tv_ok:
                String nameStr = etClean.getText().toString();
                // An empty name shows a prompt and keeps the screen open. Otherwise the nickname
                // is set on the account returned by getActiveAccount, that account is passed to
                // updateAccount with null as the second argument, and the screen closes.
                if (StringUtil.isEmpty(nameStr))
                {
                    ToastUtil.toast(this, "请输入昵称");
                }else {
                    Account account = AccountManager.getInstance().getActiveAccount();
                    account.setNickname(nameStr);
                    AccountManager.getInstance().updateAccount(account, null);
                    finish();
                }
                break;
            default:
        }
    }
}
