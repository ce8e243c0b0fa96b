package com.evnevel.activities.eficarset;

import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;

import evnevel.com.R;

/**
 * Activity that show all the information of the service CARSET
 */
public class CarsetMainActivity extends EfiActivity {
    public static final String CARSET_PARTE_RECOGIDO = "RECOGIDA";
    public static final String CARSET_PARTE_ENTREGADO = "ENTREGA";

    /**
     * Status values as the web service uses them. CarsetListActivity sends accepted, started and
     * finished as its list filter.
     */
    public static final String CARSET_STATE_ACCEPTED = "ACCEPTED";
    public static final String CARSET_STATE_PENDING = "PENDANT";
    public static final String CARSET_STATE_REJECTED = "REJECTED";
    public static final String CARSET_STATE_STARTED = "START";
    public static final String CARSET_STATE_FINISHED = "END";
    public static final String CARSET_STATE_PENDIENTE_CLIENTE = "PENDANT_CLIENT";

    private TabLayout tabLayout;
    private CarsetMainViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tabs are built from the service stored by CarsetListActivity, which it stores before
        // starting this activity. Without one only the info tab is built, and the title stays.
        config();
        if (Global.business().carsetService != null)
            setTitle("Expediente " + Global.business().carsetService.number);
    }

    private void config() {
        tabLayout = (TabLayout) findViewById(R.id.carsetTabs);
        viewPager = (CarsetMainViewPager) findViewById(R.id.carsetMainViewPager);
        viewPager.createContent(this);
        viewPager.setupTabLayout(tabLayout);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_carset_main_new;
    }
}
