/*
 * Shows the about screen by supplying its layout to the base activity.
 */
package com.evnevel.activities.configuration;

import com.evnevel.activities.EfiActivity;

import evnevel.com.R;

public class AboutActivity extends EfiActivity
{

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_about;
    }
}
