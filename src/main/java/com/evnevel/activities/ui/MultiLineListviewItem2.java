/*
 * Adds nothing to MultiLineListviewItem; the constructor only forwards both texts, giving
 * MultilineArrayAdapter2 its own row type.
 */
package com.evnevel.activities.ui;

/**
 * Row model for MultilineArrayAdapter2 (PID name and its value with units). Same API as
 * MultiLineListviewItem; never fixed.
 */
public class MultiLineListviewItem2 extends MultiLineListviewItem
{
	public MultiLineListviewItem2(String text1, String text2)
	{
		super(text1, text2);
	}
}
