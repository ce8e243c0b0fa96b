package com.evnevel.activities.eficarset;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TabHost;

import com.evnevel.Global;
import com.evnevel.activities.MainActivity;
import com.evnevel.business.eficarset.CarsetService;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;
import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarsetListTest {

    @Before
    public void setUp() {
        BackOffice.reset();
        BackOffice.registerDevice(Host.IMEI, 1);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void listsTransfersByStatusTab() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity main = Host.launch();
        Host.waitFor(() -> Global.business().isColaboradorCarset());
        main.findViewById(R.id.btnEfiCarset).performClick();
        CarsetListActivity list = Host.next(CarsetListActivity.class);
        ListView view = list.findViewById(R.id.lwServices);
        Host.waitFor(() -> view.getAdapter().getCount() > 0);
        System.out.println("ids " + ids(view));
        TabHost tabs = list.findViewById(R.id.carsetListTabHost);
        tabs.setCurrentTab(1);
        Host.waitFor(() -> ids(view).equals("[5003]"));
        tabs.setCurrentTab(2);
        Host.waitFor(() -> ids(view).equals("[5004]"));
        tabs.setCurrentTab(0);
        Host.waitFor(() -> ids(view).equals("[5001, 5002, 5005]"));
        android.support.v7.widget.SearchView search = find(list.getWindow().getDecorView());
        System.out.println("search " + search);
        search.setQuery("5002cs", false);
        Host.idle();
        System.out.println("ids " + ids(view));
    }

    private static android.support.v7.widget.SearchView find(android.view.View v) {
        if (v instanceof android.support.v7.widget.SearchView)
            return (android.support.v7.widget.SearchView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.support.v7.widget.SearchView r = find(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null)
                    return r;
            }
        return null;
    }

    private static String ids(ListView view) {
        List<Integer> r = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            r.add(((CarsetService) view.getAdapter().getItem(i)).id);
        return r.toString();
    }
}
