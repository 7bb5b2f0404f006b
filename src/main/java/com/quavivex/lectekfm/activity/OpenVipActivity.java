/*
 * Shows the signed-in user's VIP status and the VIP plans that can be bought, and sends a chosen
 * plan to PayActivity. Each onStart asks the server whether the user is VIP. The answer is stored
 * in isVip and sets the badge and end-date text, then triggers the plan list request, and for
 * members also the expiry request. showVipPlans builds one row per plan and reads isVip to label
 * and route each purchase button, so the status request runs before plans are drawn. A
 * pay_complete broadcast with result 1 repeats the whole chain so the page shows the new
 * membership.
 */
package com.quavivex.lectekfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.http.okhttp.okhttputils.OkHttpUtils;
import com.android.http.okhttp.okhttputils.request.BaseRequest;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.base.BaseActivity;
import com.quavivex.lectekfm.bean.Account;
import com.quavivex.lectekfm.bean.UserVipInfo;
import com.quavivex.lectekfm.bean.VipStatuteList;
import com.quavivex.lectekfm.callback.JsonCallback;
import com.quavivex.lectekfm.utils.CircleImageView;
import com.quavivex.lectekfm.utils.DateUtils;
import com.quavivex.lectekfm.utils.StringUtil;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OpenVipActivity extends BaseActivity {

    /**
     * Badge image, switched between the VIP and non-VIP icons.
     */
    ImageView iv_tag;
    /**
     * Container that showVipPlans empties and refills with one row per plan.
     */
    LinearLayout lyContent;
    /**
     * Shows either the promotion text for non-members or the expiry sentence built in
     * selectUserVipInfoUrl.
     */
    TextView tv_end_date;
    TextView tv_tishi;
    /**
     * Result of the last status request; read when plan rows are built and again when a plan
     * button is tapped.
     */
    boolean isVip;

    public static void launch(Context context) {
        Intent intent = new Intent(context, OpenVipActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return mInflater.inflate(R.layout.activity_open_vip, null);
    }

    @Override
    protected void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.tv_title)).setText("我的VIP会员");
        view.findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        CircleImageView ivPic = view.findViewById(R.id.iv_pic);
        TextView tv_name = view.findViewById(R.id.tv_name);
        // Avatar and nickname come from the locally held account; with no account both views keep
        // what the layout gives them, and an empty photo URL skips the image load.
        Account account = getAccount();
        if (account != null) {
            if (!StringUtil.isEmpty(account.getPhotoUrl())) {
                Glide.with(this).load(account.getPhotoUrl()).asBitmap().placeholder(R.mipmap.icon_default_head_big).into(ivPic);
            }
            tv_name.setText(account.getNickname());
        }

        iv_tag = view.findViewById(R.id.iv_tag);
        lyContent = view.findViewById(R.id.ly_content);
        tv_end_date = view.findViewById(R.id.tv_end_date);
        tv_tishi = view.findViewById(R.id.tv_tishi);
    }

    @Override
    protected void onStart() {
        super.onStart();
        selectUserIsVipUrl();
    }

    /**
     * 判断用户是否是VIP
     */
    private void selectUserIsVipUrl() {
        // With no active user the literal id 0 is appended to the URL.
        String userId = getActiveUserId() == null ? "0" : getActiveUserId();
        OkHttpUtils.get(UserVipInfo.selectUserIsVipUrl + userId).execute(new JsonCallback<Boolean>(Boolean.class) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                // Paired with hideLoadingView in onAfter of this same request.
                showLoadingView();
            }

            @Override
            public void onResponse(boolean isFromCache, Boolean data, Request request, @Nullable Response response) {
                // Stored before vipStatuteListURL is called below, so plan rows built from that
                // response see the current status.
                isVip = data;
                if (data) {
                    iv_tag.setImageResource(R.mipmap.icon_already_vip);
                    // The expiry text comes from a separate request and only for members;
                    // non-members get the promotion text and highlight color instead.
                    selectUserVipInfoUrl();
                    tv_tishi.setVisibility(View.GONE);
                } else {
                    tv_tishi.setVisibility(View.VISIBLE);
                    iv_tag.setImageResource(R.mipmap.icon_no_vip);
                    tv_end_date.setText("开通VIP会员，全站海量音频在线免费听");
                    tv_end_date.setTextColor(getResources().getColor(R.color.color_f02e53));
                }
                // Plans are requested for members and non-members alike; only the button label and
                // pay subject differ.
                vipStatuteListURL();
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable Boolean data, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, data, call, response, e);
                hideLoadingView();
            }
        });
    }

    /**
     * VIP套餐列表
     */
    private void vipStatuteListURL() {
        String userId;
        if (getActiveUserId() == null) {
            userId = "0";
        } else {
            userId = getActiveUserId();
        }
        // Sends the user id both in the path and as a userId parameter, together with fixed
        // appPlatform and vipTypeId values.
        OkHttpUtils.get(VipStatuteList.vipStatuteListURL + userId).params(
                "userId", userId).params("appPlatform", "3").params("vipTypeId", "2").execute(new JsonCallback<List<VipStatuteList>>(new TypeToken<List<VipStatuteList>>() {
        }.getType()) {
            @Override
            public void onBefore(BaseRequest request) {
                super.onBefore(request);
                showLoadingView();
            }

            @Override
            public void onResponse(boolean isFromCache, List<VipStatuteList> data, Request request, @Nullable Response response) {
                // A null or empty plan list leaves any rows already shown in place.
                if (data != null) {
                    if (data.size() > 0) {
                        showVipPlans(data);
                    }
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
            }

            @Override
            public void onAfter(boolean isFromCache, @Nullable List<VipStatuteList> data, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onAfter(isFromCache, data, call, response, e);
                hideLoadingView();
            }
        });
    }

    private void showVipPlans(List<VipStatuteList> vipStatuteVoList) {
        // Cleared first so repeated loads after onStart or a payment do not stack duplicate rows.
        lyContent.removeAllViews();
        for (VipStatuteList vipStatuteVo : vipStatuteVoList) {
            View view = mInflater.inflate(R.layout.view_vip_tao_item, null);
            TextView tvNames = view.findViewById(R.id.tv_names);
            tvNames.setText(vipStatuteVo.statuteName);
            TextView tv_prices = view.findViewById(R.id.tv_prices);
            tv_prices.setText(vipStatuteVo.price);
            TextView tv_open_xufei = view.findViewById(R.id.tv_open_xufei);
            if (isVip) {
                tv_open_xufei.setText("续费");
            } else {
                tv_open_xufei.setText("开通");
            }
            // The plan is stored on the button so the shared click handler can read the plan of
            // the tapped row.
            tv_open_xufei.setTag(vipStatuteVo);
            tv_open_xufei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VipStatuteList vipStatuteVo = (VipStatuteList) v.getTag();
                    Intent intent = new Intent(OpenVipActivity.this, PayActivity.class);
                    // isVip is read at tap time, so the pay subject follows the latest status even
                    // though the label was set when the row was built.
                    if (isVip) {
                        intent.putExtra("subjectName", "VIP续费");
                    } else {
                        intent.putExtra("subjectName", "VIP订购");
                    }
                    // statuteId is turned into a String because PayActivity reads subjectId with
                    // getStringExtra; type 1 goes along as an int extra.
                    intent.putExtra("subjectId", String.valueOf(vipStatuteVo.statuteId));
                    intent.putExtra("price", vipStatuteVo.price);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
            });
            lyContent.addView(view);
        }
    }

    /**
     * 获得用户VIP信息
     */
    private void selectUserVipInfoUrl() {
        String userId = getActiveUserId() == null ? "0" : getActiveUserId();
        OkHttpUtils.get(UserVipInfo.selectUserVipInfoUrl + userId).execute(new JsonCallback<UserVipInfo>(UserVipInfo.class) {
            @Override
            public void onResponse(boolean isFromCache, UserVipInfo userVipInfo, Request request, @Nullable Response response) {
                if (userVipInfo != null) {
                    tv_end_date.setTextColor(getResources().getColor(R.color.color_989a9c));
                    // The end date is parsed and reformatted as year, month and day, and the same
                    // formatted date is passed as the keyword so setColorSpannable can highlight
                    // it inside the sentence.
                    String endDateStr = "您的会员于" + DateUtils.formatDateTime("yyyy年MM月dd日", DateUtils.parseDateTime(userVipInfo.endDate)) + "到期";
                    String keywordStr = DateUtils.formatDateTime("yyyy年MM月dd日", DateUtils.parseDateTime(userVipInfo.endDate));
                    tv_end_date.setText(StringUtil.setColorSpannable(getResources(), endDateStr, keywordStr, R.color.color_f02e53));
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
            }
        });
    }

    @Override
    protected String[] registerActions() {
        // Subscribes to the pay_complete action, which onReceive handles.
        return new String[]{"pay_complete"};
    }

    @Override
    protected void onReceive(String action, Intent intent) {
        if ("pay_complete".equals(action)) {
            // Only a result extra of 1 reloads; a missing extra defaults to 0 and is ignored.
            if (intent.getIntExtra("result", 0) == 1) {
                selectUserIsVipUrl();
            }
        }
    }
}
