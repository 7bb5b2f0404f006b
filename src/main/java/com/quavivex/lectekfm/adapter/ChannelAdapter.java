/*
 * Builds list rows for audio items of three bean types, each row showing title, author, price
 * state and a play or pause look. Price decides between the paid and free tags and labels, and
 * AppCache.mPlayingMusicId decides which row is highlighted as playing. Rows are recycled through
 * a Viewholder kept in the row's tag, so getView sets every field and colour on each call.
 */
package com.quavivex.lectekfm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.base.AppCache;
import com.quavivex.lectekfm.bean.AudioSubjectRelation;
import com.quavivex.lectekfm.bean.QueryListByAuthorId;
import com.quavivex.lectekfm.bean.QueryListByTypeId;
import com.quavivex.lectekfm.utils.StringUtil;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {
    Context context;
    /**
     * The caller's list is stored by reference, not copied, so changes to it appear after
     * notifyDataSetChanged.
     */
    List<Object> mList;

    public ChannelAdapter(Context activity, List<Object> list) {
        mList = list;
        context = activity;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder mViewholder;
        // A new row inflates the layout and caches its child views in a Viewholder tag, while a
        // reused row takes them back from the tag. Because of this reuse, every field below has to
        // be set on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.itemlayout_channel, null);
            mViewholder = new Viewholder();
            mViewholder.tv_music_author = convertView.findViewById(R.id.tv_music_author);
            mViewholder.tv_music_title = convertView.findViewById(R.id.tv_music_title);
            mViewholder.tv_price = convertView.findViewById(R.id.tv_price);
            mViewholder.tv_zhubo_tishi = convertView.findViewById(R.id.tv_zhubo_tishi);
            mViewholder.ly_content = convertView.findViewById(R.id.ly_content);
            mViewholder.iv_tag = convertView.findViewById(R.id.iv_tag);
            mViewholder.iv_play = convertView.findViewById(R.id.iv_play);
            convertView.setTag(mViewholder);
        } else {
            mViewholder = (Viewholder) convertView.getTag();
        }
        Object object = mList.get(position);
        // All three accepted bean types are drawn with the same logic. An item of any other type
        // leaves the recycled row showing what it showed before.
        if (object instanceof QueryListByTypeId.ChannelBean) {
            QueryListByTypeId.ChannelBean m = (QueryListByTypeId.ChannelBean) object;
            mViewholder.tv_music_author.setText(m.authorName);
            mViewholder.tv_music_title.setText(m.name);
            // A price that parses above zero marks the item as paid: it gets the paid tag, and the
            // text is the purchased label when isBuy is 1 or the price after a currency sign
            // otherwise. Zero or below gets the free label and tag. For example, price "9.9" with
            // isBuy 0 shows the price text, while with isBuy 1 it shows the purchased label.
            if (StringUtil.parseDouble(m.price) > 0) {
                mViewholder.iv_tag.setImageResource(R.mipmap.icon_shoufei);
                if (m.isBuy == 1) {
                    mViewholder.tv_price.setText("已购买");
                } else {
                    mViewholder.tv_price.setText("优惠价：¥" + m.price);
                }
            } else {
                mViewholder.tv_price.setText("免费播放");
                mViewholder.iv_tag.setImageResource(R.mipmap.icon_mianfei);
            }
            changeColor(mViewholder, m.id);
        } else if (object instanceof AudioSubjectRelation.AudioSubjectRelationBean) {
            AudioSubjectRelation.AudioSubjectRelationBean m = (AudioSubjectRelation.AudioSubjectRelationBean) object;
            mViewholder.tv_music_author.setText(m.authorName);
            mViewholder.tv_music_title.setText(m.name);
            if (StringUtil.parseDouble(m.price) > 0) {
                mViewholder.iv_tag.setImageResource(R.mipmap.icon_shoufei);
                if (m.isBuy == 1) {
                    mViewholder.tv_price.setText("已购买");
                } else {
                    mViewholder.tv_price.setText("优惠价：¥" + m.price);
                }
            } else {
                mViewholder.tv_price.setText("免费播放");
                mViewholder.iv_tag.setImageResource(R.mipmap.icon_mianfei);
            }
            changeColor(mViewholder, m.id);
        } else if(object instanceof QueryListByAuthorId.QueryListByAuthorIdBean){
            QueryListByAuthorId.QueryListByAuthorIdBean m = (QueryListByAuthorId.QueryListByAuthorIdBean) object;
            mViewholder.tv_music_author.setText(m.authorName);
            mViewholder.tv_music_title.setText(m.name);
            if (StringUtil.parseDouble(m.price) > 0) {
                mViewholder.iv_tag.setImageResource(R.mipmap.icon_shoufei);
                if (m.isBuy == 1) {
                    mViewholder.tv_price.setText("已购买");
                } else {
                    mViewholder.tv_price.setText("优惠价：¥" + m.price);
                }
            } else {
                mViewholder.tv_price.setText("免费播放");
                mViewholder.iv_tag.setImageResource(R.mipmap.icon_mianfei);
            }
            changeColor(mViewholder, m.id);
        }
        return convertView;
    }

    /**
     * The row whose id equals AppCache.mPlayingMusicId gets the playing icon, a coloured
     * background and white text. Every other row gets a white background, grey text and the paused
     * icon. Both branches set all six views, so a recycled row never keeps another row's
     * highlight.
     */
    private void changeColor(Viewholder mViewholder, int id) {
        if (AppCache.mPlayingMusicId == id) {
            mViewholder.iv_play.setImageResource(R.mipmap.icon_yinping_bofang);
            mViewholder.ly_content.setBackgroundColor(context.getResources().getColor(R.color.color_f02e53));
            mViewholder.tv_music_title.setTextColor(context.getResources().getColor(R.color.white));
            mViewholder.tv_music_author.setTextColor(context.getResources().getColor(R.color.white));
            mViewholder.tv_price.setTextColor(context.getResources().getColor(R.color.white));
            mViewholder.tv_zhubo_tishi.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            mViewholder.ly_content.setBackgroundColor(context.getResources().getColor(R.color.color_white));
            mViewholder.iv_play.setImageResource(R.mipmap.icon_yingping_zhanting);
            mViewholder.tv_music_title.setTextColor(context.getResources().getColor(R.color.color_afafaf));
            mViewholder.tv_music_author.setTextColor(context.getResources().getColor(R.color.color_afafaf));
            mViewholder.tv_price.setTextColor(context.getResources().getColor(R.color.color_afafaf));
            mViewholder.tv_zhubo_tishi.setTextColor(context.getResources().getColor(R.color.color_afafaf));
        }
    }


    /**
     * Holds one inflated row's child views so getView does not repeat findViewById on reuse.
     */
    class Viewholder {
        TextView tv_music_author;
        TextView tv_music_title;
        TextView tv_price;
        TextView tv_zhubo_tishi;

        ImageView iv_tag;
        ImageView iv_play;
        LinearLayout ly_content;
    }
}
