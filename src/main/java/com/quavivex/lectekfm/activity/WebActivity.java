/*
 * Shows a page in a WebView. launch packs the URL and title into the Intent, and onViewCreated
 * reads them back to fill the title bar and load the page. The back button simply finishes the
 * activity.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.base.BaseActivity;

/**
 * 网页（充值、电信手机支付）
 */
public class WebActivity extends BaseActivity {

    // 第 4 个参数：调用处都传 1，本页只有一种显示方式，不使用它
    public static void launch(Context context, String url, String title, int type) {
        // The extra keys "url" and "title" must match the ones read in onViewCreated.
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected View onCreateView(ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflated without a parent, so layout attributes on the layout's root view are not
        // applied here.
        return mInflater.inflate(R.layout.activity_web, null);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(getIntent().getStringExtra("title"));
        WebView wvContent = view.findViewById(R.id.wv_content);
        // WebView has JavaScript off by default, so it is switched on before the page loads.
        wvContent.getSettings().setJavaScriptEnabled(true);
        // 页面内的链接在本页打开
        wvContent.setWebViewClient(new WebViewClient());
        wvContent.loadUrl(getIntent().getStringExtra("url"));
    }
}
