/*
 * Supplies WheelView rows from an array, each row a single-line centred TextView showing the
 * element's toString(), or an empty string for null. getItem reuses a passed TextView after
 * getEmptyItem clears it, or else builds a new one there. Observers are stored in a
 * DataSetObservable.
 */
package com.belvaren.zscj.views.widget.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 以数组为数据的WheelView适配器, 每项显示元素的 toString().
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private final Context mContext;
    private final T[] mItems;
    private final DataSetObservable mObservable = new DataSetObservable();

    public ArrayWheelAdapter(Context context, T[] items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView tv = (TextView) getEmptyItem(convertView, parent);
        // No range check here; callers keep index within 0..getItemsCount()-1, as WheelView does
        // by clamping.
        T item = mItems[index];
        tv.setText(item == null ? "" : item.toString());
        return tv;
    }

    @Override
    public int getItemsCount() {
        // A null array counts as no items.
        return mItems == null ? 0 : mItems.length;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        // Any TextView is reused with its existing styling; any other view, or null, gets a new
        // row.
        if (convertView instanceof TextView) {
            ((TextView) convertView).setText("");
            return convertView;
        }
        TextView tv = new TextView(mContext);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setTextSize(16);
        tv.setMaxLines(1);
        int p = (int) (10 * mContext.getResources().getDisplayMetrics().density);
        tv.setPadding(p, p, p, p);
        return tv;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
