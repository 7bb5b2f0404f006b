/*
 * Supplies rows for QueryList.QueryListBean items, each showing a name, an introduction and a
 * picture that ImageLoaderUtil loads from the item's pic value. Rows are recycled through a
 * Viewholder stored as the row's tag, and data is read straight from the list given to the
 * constructor.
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
import com.quavivex.lectekfm.bean.QueryList;

import java.util.List;

public class ClassZhuanTiAdapt extends BaseAdapter {
    Context context;
    /**
     * Held by reference; an entry that is not a QueryListBean is still counted, but its row keeps
     * whatever the recycled view showed before.
     */
    List<Object> mList;

    public ClassZhuanTiAdapt(Context activity, List<Object> list) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.view_classl_zhuanti_item, null);
            mViewholder = new Viewholder();
            mViewholder.tv_zhubo_desc = convertView.findViewById(R.id.tv_zhubo_desc);
            mViewholder.tv_tag1 = convertView.findViewById(R.id.tv_tag1);
            mViewholder.tv_tag2 = convertView.findViewById(R.id.tv_tag2);
            mViewholder.tv_tag3 = convertView.findViewById(R.id.tv_tag3);
            mViewholder.tv_name = convertView.findViewById(R.id.tv_name);
            mViewholder.iv_pic = convertView.findViewById(R.id.iv_pic);
            convertView.setTag(mViewholder);
        } else {
            mViewholder = (Viewholder) convertView.getTag();
        }
        Object object = mList.get(position);
        if (object instanceof QueryList.QueryListBean) {
            QueryList.QueryListBean m = (QueryList.QueryListBean) object;
            // Name, introduction and picture are all set on every call, so nothing carries over
            // from the row's previous item.
            mViewholder.tv_name.setText(m.name);
            mViewholder.tv_zhubo_desc.setText(m.introduction);
            ImageLoaderUtil.getInstance().displayImage(context, m.pic, mViewholder.iv_pic);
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
        TextView tv_tag1;
        TextView tv_tag2;
        TextView tv_tag3;
    }
}
