package com.belvaren.zscj.views.widget.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface
 */
public interface WheelViewAdapter  {
    /**
     * 获取指定索引的Item，需要进行复用操作
     * @param index 索引
     * @param convertView 复用View
     * @param parent 父ViewGroup
     * @return 指定索引的Item
     */
	View getItem(int index,View convertView, ViewGroup parent);
	
	
	
	/**
     * 获取可用的Item数量
     * @return Item元素数量
     */
	int getItemsCount();



    /**
     * 获取空的Item
     * @return 空的Item
     */
	View getEmptyItem(View convertView, ViewGroup parent);


	/**
     * 注册一个数据集观察者DataSetObserver
     * @param observer 数据集观察者
     */
	void registerDataSetObserver(DataSetObserver observer);

    /**
     * 反注册一个数据集观察者DataSetObserver
     * @param observer 数据集观察者
     */
	void unregisterDataSetObserver(DataSetObserver observer);
}
