/*
 * Lists the collaborator's Carset services in three tabs by status, fetched from the web service
 * and filtered by a search box. Selecting a tab or resuming the activity sets currentStatus and
 * starts a TaskGetServices. Its background call reads that status, and paintServices parses the
 * result into serviceList, the same list the adapter wraps, before onRefreshList redraws it. The
 * raw response is kept in json so that typing in the search box repaints from it without a new
 * request. Tapping a row stores that service in the global business state and opens
 * CarsetMainActivity.
 */
package com.evnevel.activities.eficarset;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.eficarset.CarsetService;
import com.evnevel.business.eficarset.CarsetServices;
import com.evnevel.utils.common.Json;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

public class CarsetListActivity extends EfiActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Each tab's id and indicator text are the same string, and onTabSelected matches the id
     * against these to pick the status to fetch.
     */
    private static final String TAB_ACEPTADOS = "Ptes/Aceptados";
    private static final String TAB_INICIADOS = "Recogidos";
    private static final String TAB_ENTREGADOS = "Entregados";

    private static final String TXT_BUSCAR_SERVICIO = "Buscar traslado...";
    /**
     * Current search text, lowercased when matching; it starts empty, and an empty filter matches
     * every service because contains("") is always true.
     */
    private CharSequence filtro;
    private TextView emptyListIniciadosTextView, emptyListAceptadosTextView, emptyListEntregadosTextView;
    private ProgressDialog progressDialog;

    private ListView listView;

    private CarsetListAdapter serviceAdapter;
    /**
     * Shared with serviceAdapter: it is cleared and refilled in place, never replaced, so the
     * adapter shows each repaint after notifyDataSetChanged.
     */
    private List<CarsetService> serviceList = null;

    // Set while the activity is in the foreground
    private boolean pollingActive = false;

    final Handler handler = new Handler();
    private static final int REFRESH_TIME = 30000;
    /**
     * Last response body passed to paintServices, reused when only the filter changes.
     */
    private String json;
    private static final int UPDATE_SERVICE_REQUEST = 1;

    /**
     * Status sent to the web service; it starts as accepted to match the first tab, because the
     * tab listener is attached only after the tabs are added.
     */
    private String currentStatus;

    /* Activity create */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceList = new ArrayList<>();
        serviceAdapter = new CarsetListAdapter(this, serviceList);

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Espere un momento...");
        }

        filtro = "";

        currentStatus = CarsetMainActivity.CARSET_STATE_ACCEPTED;

        // References to the list view
        listView = (ListView) findViewById(R.id.lwServices);
        listView.setAdapter(serviceAdapter);
        listView.setOnItemClickListener(this);

        emptyListIniciadosTextView = (TextView) findViewById(R.id.emptyListIniciadosTextView);
        emptyListAceptadosTextView = (TextView) findViewById(R.id.emptyListAceptadosTextView);
        emptyListEntregadosTextView = (TextView) findViewById(R.id.emptyListEntregadosTextView);

        // Config tabHost
        TabHost tabHost = (TabHost) findViewById(R.id.carsetListTabHost);
        tabHost.setup();

        TabHost.TabSpec specAceptados = tabHost.newTabSpec(TAB_ACEPTADOS);
        specAceptados.setContent(R.id.carsetListTab1);
        specAceptados.setIndicator(TAB_ACEPTADOS);
        tabHost.addTab(specAceptados);

        TabHost.TabSpec specIniciados = tabHost.newTabSpec(TAB_INICIADOS);
        specIniciados.setContent(R.id.carsetListTab2);
        specIniciados.setIndicator(TAB_INICIADOS);
        tabHost.addTab(specIniciados);

        TabHost.TabSpec specEntregados = tabHost.newTabSpec(TAB_ENTREGADOS);
        specEntregados.setContent(R.id.carsetListTab3);
        specEntregados.setIndicator(TAB_ENTREGADOS);
        tabHost.addTab(specEntregados);

        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        TextView tabText;
        // Tab children are indexed in addTab order, so 0, 1 and 2 are the accepted, collected and
        // delivered tabs.
        tabText = (TextView) tabWidget.getChildTabViewAt(0).findViewById(android.R.id.title);
        tabText.setTextSize(10);
        tabText = (TextView) tabWidget.getChildTabViewAt(1).findViewById(android.R.id.title);
        tabText.setTextSize(10);
        tabText = (TextView) tabWidget.getChildTabViewAt(2).findViewById(android.R.id.title);
        tabText.setTextSize(10);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // A null id is ignored rather than passed to equals in onTabSelected.
                if (tabId == null) {
                    return;
                }
                onTabSelected(tabId);
            }
        });
    }

    /**
     * Maps a tab id to its status and refetches; an id matching none of the three leaves
     * currentStatus unchanged but still starts a fetch. No progress dialog is shown here, unlike
     * onResume.
     */
    private void onTabSelected(String tabId) {
        if (tabId.equals(TAB_ACEPTADOS)) {
            currentStatus = CarsetMainActivity.CARSET_STATE_ACCEPTED;
        } else if (tabId.equals(TAB_INICIADOS)) {
            currentStatus = CarsetMainActivity.CARSET_STATE_STARTED;
        } else if (tabId.equals(TAB_ENTREGADOS)) {
            currentStatus = CarsetMainActivity.CARSET_STATE_FINISHED;
        }
        new TaskGetServices().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.carset_list_menu, menu);
        configAutocompleteView(menu);
        return true;
    }

    private void configAutocompleteView(Menu menu) {
        MenuItem item = menu.findItem(R.id.carsetSearchItem);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                filtrarBusqueda(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filtrarBusqueda(newText);
                return true;
            }
        });
    }

    /**
     * Repaints from the cached json instead of calling the web service, so the filter applies to
     * whatever the current tab last returned; any failure is logged.
     */
    private void filtrarBusqueda(String filtro) {
        this.filtro = filtro;
        try {
            paintServices(json);
            onRefreshList();
        } catch (Exception e) {
            Log.write(getThis(), e);
        }
    }

    /* Click Event */

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only acts on the main thread; a call from any other looper is ignored.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }

        Intent intent = new Intent(this, CarsetMainActivity.class);

        // Store the selected service in the business state
        CarsetService service = serviceList.get(position);
        // Both the object and its JSON form are stored before the activity starts, because
        // CarsetMainActivity and its pager read the service from Global.business() in onCreate.
        Global.business().setCarsetService(service);
        Global.business().setCarsetServiceJSON(Json.serialize(service));

        startActivityForResult(intent, UPDATE_SERVICE_REQUEST);
    }

    /* Activity polling */

    @Override
    public void onResume() {
        // Each resume reloads the current tab with the progress dialog showing; onPostExecute
        // dismisses it.
        super.onResume();
        pollingActive = true;
        progressDialog.show();
        new TaskGetServices().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        pollingActive = false;
    }

    @Override
    public void onStop() {
        pollingActive = false;
        super.onStop();
    }

    private void servicesRequest() {
        if (!pollingActive) {
            return;
        }
    }

    /* Webservice */

    private String getServices() throws Exception {
        // Runs on the AsyncTask worker thread, and currentStatus is read when this call runs, not
        // when the task was created.
        return Global.ws().getServicesCarset(Global.business().getNrotel(), Global.business().getColaboradorName(), currentStatus);
    }

    private void onRefreshList() {
        serviceAdapter.notifyDataSetChanged();
    }

    /**
     * Hides all three empty labels first so that at most one shows. When the list is empty, the
     * label for currentStatus is shown and the list view hidden. Any status other than accepted or
     * started uses the delivered label.
     */
    private void showEmptyLabel() {
        try {
            emptyListAceptadosTextView.setVisibility(View.GONE);
            emptyListIniciadosTextView.setVisibility(View.GONE);
            emptyListEntregadosTextView.setVisibility(View.GONE);

            if (serviceList.isEmpty()) {
                if (currentStatus.equals(CarsetMainActivity.CARSET_STATE_ACCEPTED)) {
                    emptyListAceptadosTextView.setVisibility(View.VISIBLE);
                } else if (currentStatus.equals(CarsetMainActivity.CARSET_STATE_STARTED)) {
                    emptyListIniciadosTextView.setVisibility(View.VISIBLE);
                } else {
                    emptyListEntregadosTextView.setVisibility(View.VISIBLE);
                }
                listView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.write(getThis(), e);
        }
    }

    /**
     * Fetches the current tab's services off the main thread and repaints them on it. Each trigger
     * (resume, tab change, click, incoming service) starts its own instance.
     */
    private class TaskGetServices extends AsyncTask<String, String, String> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(String... param) {
            // A failed call is logged and yields the empty string rather than null.
            String response = "";
            try {
                response = getServices();
            } catch (Exception e) {
                Log.write(getThis(), e);
            }
            return response;
        }

        @Override
        public void onPostExecute(String result) {
            // Dismissed on every result, including fetches started without showing it.
            progressDialog.dismiss();
            try {
                if (result != null) {
                    // Painting and refreshing have separate try blocks, so a parse failure still
                    // notifies the adapter of whatever serviceList holds.
                    try {
                        paintServices(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        onRefreshList();
                    } catch (Exception e) {
                        Log.write(getThis(), e);
                    }
                }
            } finally {
                servicesRequest();
            }
        }
    }

    /**
     * Caches the raw response, rebuilds serviceList from the deserialized services that pass the
     * filter, then updates the empty labels. Callers must still call onRefreshList to redraw the
     * rows. A null deserialization leaves the list empty, which shows the current tab's empty
     * label.
     */
    private void paintServices(String result) {
        json = result;
        CarsetServices jasonServicios = (CarsetServices) Json.deserialize(result, CarsetServices.class);
        serviceList.clear();

        // List of services
        Log.write(this, "Listado de servicios Carset ===>");
        if (jasonServicios != null) {

            for (CarsetService service : jasonServicios.cambios) {
                if (validateFilter(service)) {
                    Log.write(this, "EfiCarset: " + service.id + " " + service.number);
                    serviceList.add(service);
                }
            }
        }
        Log.write(this, "<=== Fin listado de servicios Carset");

        showEmptyLabel();
    }

    /**
     * Case-insensitive substring match against id, number or plate. For example, the filter "ab"
     * matches plate "1234ABC" because it is lowercased to "1234abc". A null number or plate is
     * treated as empty, so only the other fields can match.
     */
    private boolean validateFilter(CarsetService service) {
        String id = service.id + "";
        String expediente = service.number != null ? service.number.toLowerCase() : "";
        String matricula = service.vehiclePlate != null ? service.vehiclePlate.toLowerCase() : "";
        String filtroLower = filtro.toString().toLowerCase();

        return id.contains(filtroLower) || expediente.contains(filtroLower) || matricula.contains(filtroLower);
    }

    @Override
    public void OnNewIncomingCarsetService(String taskId) {
        super.OnNewIncomingCarsetService(taskId);
        // A new incoming service triggers a reload of the current tab.
        new TaskGetServices().execute();
    }

    @Override
    public void onClick(View arg0) {
        // Any click on a view registered with this listener reloads the current tab.
        new TaskGetServices().execute();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_carset_list_new;
    }
}
