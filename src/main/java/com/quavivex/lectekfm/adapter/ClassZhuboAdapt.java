/*
 * Supplies rows for AudioAuthor.AudioAuthorBean items, showing each author's name, description, a
 * count of their audio items and a head image loaded from headUrl through ImageLoaderUtil. Rows
 * are recycled through a Viewholder stored as the row's tag, and data comes straight from the
 * constructor's list.
 */
package com.quavivex.lectekfm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.image.imageloader.ImageLoaderUtil;
import com.quavivex.lectekfm.R;
import com.quavivex.lectekfm.bean.AudioAuthor;

import java.util.List;

public class ClassZhuboAdapt extends BaseAdapter {
    Context context;
    /**
     * Held by reference; entries of any other type are counted, but their rows keep the recycled
     * content.
     */
    List<Object> mList;

    public ClassZhuboAdapt(Context activity, List<Object> list) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder mViewholder;
        // A new row inflates the item layout and caches its views in a Viewholder tag; a reused
        // row reads them back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_classl_zhubo_item, null);
            mViewholder = new Viewholder();
            mViewholder.tv_zhubo_desc = convertView.findViewById(R.id.tv_zhubo_desc);
            mViewholder.tv_count = convertView.findViewById(R.id.tv_count);
            mViewholder.tv_name = convertView.findViewById(R.id.tv_name);
            mViewholder.iv_pic = convertView.findViewById(R.id.iv_pic);
            convertView.setTag(mViewholder);
        } else {
            mViewholder = (Viewholder) convertView.getTag();
        }
        Object object = mList.get(position);
        if (object instanceof AudioAuthor.AudioAuthorBean) {
            AudioAuthor.AudioAuthorBean m = (AudioAuthor.AudioAuthorBean) object;
            mViewholder.tv_name.setText(m.name);
            // audioNums is placed inside fixed text, so a value of 12 shows "共12条".
            mViewholder.tv_count.setText("共" + m.audioNums  + "条");
            mViewholder.tv_zhubo_desc.setText(m.description);
            ImageLoaderUtil.getInstance().displayImage(context, m.headUrl, mViewholder.iv_pic);
        }
        return convertView;
    }

    /**
     * Child views of one row, looked up once when the row is inflated.
     */
    class Viewholder {
        TextView tv_name;
        ImageView iv_pic;
        TextView tv_zhubo_desc;
        TextView tv_count;
    }
}
