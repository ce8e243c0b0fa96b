/*
 * Holds the display data for one row of MultilineArrayAdapter: two text lines, a text color, a
 * background color and two flags. By default the text is black on white and neither flag is set.
 * Each constructor overrides only some of these defaults. The adapter uses fixed to replace
 * backColor with a resource color, and vip to show an icon.
 */
package com.evnevel.activities.ui;

import android.graphics.Color;

public class MultiLineListviewItem 
{
	String text1="";
	String text2="";
	/**
	 * When true, the adapter ignores backColor and paints the greenlight resource instead.
	 */
	boolean fixed=false;
	boolean vip=false;
	int color = Color.BLACK;
	int backColor = Color.WHITE;

	public MultiLineListviewItem(String text1, String text2)
	{	
		this.text1=text1;
		this.text2=text2;					
	}
	public MultiLineListviewItem(String text1, String text2, int color, int backColor)
	{	
		this.text1=text1;
		this.text2=text2;
		this.color=color;
		this.backColor=backColor;
	}
	

	public MultiLineListviewItem(String text1, String text2, int color, boolean vip, int backColor){
		
		this.text1=text1;
		this.text2=text2;
		this.color=color;
		this.backColor=backColor;
		this.vip=vip;
		
	}
	/**
	 * Colors keep their black-on-white defaults; only the texts and the fixed flag are set.
	 */
	public MultiLineListviewItem(String text1, String text2, boolean fixed)
	{	
		this.text1=text1;
		this.text2=text2;
		this.fixed=fixed;
	}
	
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public int getBackColor() {
		return backColor;
	}
	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}
	public String getText1() {
		return text1;
	}
	public void setText1(String text) {
		this.text1 = text;
	}
	public String getText2() {
		return text2;
	}
	public void setText2(String text2) {
		this.text2 = text2;
	}
	
	public boolean getFixed() {
		return fixed;
	}
	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
	
	public boolean getVip() {
		return vip;
	}
	public void setVip(boolean vip) {
		this.vip = vip;
	}
		
}
