/*
 * Plain row data: the text shown, whether the row is ticked, and an integer id; the constructor
 * sets all three.
 */
package com.evnevel.activities.ui;

/**
 * Item of the single-choice list of CheckArrayAdapter. The fields are read and written directly.
 */
public class CheckListviewItem
{
	public String text = "";
	public boolean checked = false;
	public int id = 0;

	public CheckListviewItem(String text, boolean checked, int id)
	{
		this.text = text;
		this.checked = checked;
		this.id = id;
	}
}
