/*
 * Holds row data for MultilineArrayAdapter1. It has the same text, color and flag fields as
 * MultiLineListviewItem, plus three strings: entidad, cia and business. The adapter matches these
 * strings to choose a company logo. The strings start as "" rather than null, so the adapter's
 * equals and contains calls work when a constructor leaves them unset. Only the eight-argument
 * constructor chains to another one; the rest assign fields directly.
 */
package com.evnevel.activities.ui;

import android.graphics.Color;

public class MultiLineListviewItem1 
{
	private String text1="";
	private String text2="";
	private boolean fixed=false;
	private boolean vip=false;
	private int color = Color.BLACK;
	private int backColor = Color.WHITE;
	/**
	 * There is no setter for this field, so it can only be set through the eight-argument
	 * constructor.
	 */
	private String entidad = "";
	private String cia="";
	private String business="";	

	public MultiLineListviewItem1(String text1, String text2)
	{	
		this.text1=text1;
		this.text2=text2;					
	}
	public MultiLineListviewItem1(String text1, String text2, int color, int backColor)
	{	
		this.text1=text1;
		this.text2=text2;
		this.color=color;
		this.backColor=backColor;
	}
	

	public MultiLineListviewItem1(String text1, String text2, int color, boolean vip, int backColor){
		
		this.text1=text1;
		this.text2=text2;
		this.color=color;
		this.backColor=backColor;
		this.vip=vip;
		
	}
	public MultiLineListviewItem1(String text1, String text2, int color, boolean vip, int backColor, String cia){
		

		this.text1=text1;
		this.text2=text2;
		this.color=color;
		this.backColor=backColor;
		this.vip=vip;
		this.cia = cia;
	
	}
	
	public MultiLineListviewItem1(String text1, String text2, int color, boolean vip, int backColor, String cia, String business){
		

		this.text1=text1;
		this.text2=text2;
		this.color=color;
		this.backColor=backColor;
		this.vip=vip;
		this.cia = cia;
		this.business = business;
	
	}
	/**
	 * Colors keep their defaults, and cia, entidad and business stay "", so the adapter hides the
	 * logo for such rows.
	 */
	public MultiLineListviewItem1(String text1, String text2, boolean fixed)
	{	
		this.text1=text1;
		this.text2=text2;
		this.fixed=fixed;
	}
	
	public String getBusiness() {
		return business;
	}
	public void setBusiness(String business) {
		this.business = business;
	}
	public String getCia() {
		return cia;
	}
	public void setCia(String cia) {
		this.cia = cia;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	/**
	 * entidad comes before cia and business in the parameters. For example, passing ("LDA", "X",
	 * "Y") gives entidad "LDA", cia "X" and business "Y", and the adapter still takes its LDA
	 * branch because of entidad.
	 */
	public MultiLineListviewItem1(String text1, String text2, int color, boolean vip,
			int backColor, String entidad, String cia, String business) {
		this(text1, text2, color, vip, backColor, cia, business);
		this.entidad = entidad;
	}
	public String getEntidad() {
		return entidad;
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
