/*
 * BaseAdapter over a list of maps. By default it shows each map's "name", and it reorders the list
 * in place for DragGridView.
 */
package com.belvaren.zscj.views.DragGridListView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * DragGridView 的适配器. 拖拽排序直接改动构造时传入的列表.
 */
public abstract class DragAdapter extends BaseAdapter {

    protected Context mContext;
    protected List<HashMap<String, Object>> mList;

    public DragAdapter(Context context, List<HashMap<String, Object>> list) {
        mContext = context;
        mList = list;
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

    /**
     * 默认显示条目的 "name".
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a TextView convertView is reused; anything else is replaced by a new TextView.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        // String.valueOf shows a missing name as "null".
        tv.setText(String.valueOf(mList.get(position).get("name")));
        return tv;
    }

    /**
     * 把 from 位置的条目移到 to 位置.
     */
    void exchange(int from, int to) {
        // This is a move, not a swap. Moving from 1 to 3 in [a,b,c,d,e] first removes b, giving
        // [a,c,d,e], then inserts it at 3, giving [a,c,d,b,e].
        mList.add(to, mList.remove(from));
        notifyDataSetChanged();
    }
}
