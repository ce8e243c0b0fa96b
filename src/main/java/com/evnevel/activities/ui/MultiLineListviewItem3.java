/*
 * Adds nothing to MultiLineListviewItem; the constructor forwards both texts and the fixed flag,
 * giving MultilineArrayAdapter3 its own row type.
 */
package com.evnevel.activities.ui;

/**
 * Row model for MultilineArrayAdapter3 (trouble code and its description). Same API as
 * MultiLineListviewItem; fixed rows get the greenlight background.
 */
public class MultiLineListviewItem3 extends MultiLineListviewItem
{
	public MultiLineListviewItem3(String text1, String text2, boolean fixed)
	{
		super(text1, text2, fixed);
	}
}
