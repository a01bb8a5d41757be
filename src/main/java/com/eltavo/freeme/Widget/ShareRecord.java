package com.eltavo.freeme.Widget;

import com.eltavo.freeme.information.news.ArticleInfo;

import java.util.ArrayList;

/**
 * One record of a given type: article items, their color indexes, and start and end times, which
 * stay 0 until set. The getters return the live lists, not copies.
 */
public final class ShareRecord {

	// 类型
	private int type;
	// 记录item
	private ArrayList<ArticleInfo> items = new ArrayList<ArticleInfo>();
	// 记录颜色序号
	private ArrayList<Integer> colors = new ArrayList<Integer>();
	// 记录开始时间
	private long startTime = 0;
	// 记录结束时间
	private long endTime = 0;
	
	public ShareRecord(int type){
		this.type = type;
	}
	
	public int getType(){
		return type;
	}
	
	public void addItem(ArticleInfo item){
		this.items.add(item);
	}
	
	public ArrayList<ArticleInfo> getItems(){
		return items;
	}
	
	public void addColor(int color){
		this.colors.add(color);
	}
	
	public ArrayList<Integer> getColors(){
		return colors;
	}
	
	public void setEndTime(long endTime){
		this.endTime = endTime;
	}
	
	public long getEndTime(){
		return endTime;
	}
	
	public void setStartTime(long startTime){
		this.startTime = startTime;
	}
	
	public long getStartTime(){
		return startTime;
	}
}
