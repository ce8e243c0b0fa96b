/*
 * Lets the user type an address, geocodes it through EfiLocation and lists each match with its
 * coordinates. The chosen match is returned as a JSON-serialized DatosBusqueda in the ADDRESS
 * extra of the result intent. `listDatosBusqueda` and the displayed rows are filled in the same
 * loop and order, so `posicion` indexes both. `onAcceptClick` falls back to the first match when
 * no row was tapped.
 */
package com.evnevel.activities.services;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.ui.MultiLineListviewItem;
import com.evnevel.activities.ui.MultilineArrayAdapter;
import com.evnevel.business.DatosBusqueda;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Json;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

import elvodex.com.efilocation.EfiLocation;
import elvodex.com.efilocation.EfiLocationException;
import elvodex.com.efilocation.IEfiLocationListener;
import elvodex.com.efilocation.model.CLocation;

public class SearchAddressActivity extends EfiActivity implements AdapterView.OnItemClickListener
{
    /**
     * Tapped row index; -1 means none, and it is reset on each search.
     */
    private int posicion = -1;
    private List<DatosBusqueda> listDatosBusqueda;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_search_address;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listDatosBusqueda = new ArrayList<>();

        ListView listSearch = findViewById(R.id.lwDirecciones);
        listSearch.setOnItemClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The GPS-disabled message is shown only when the screen was started with one of the two
        // GPS request codes.
        if (!getIntent().hasExtra("requestCode")) return;
        int requestCode = getIntent().getExtras().getInt("requestCode");
        // Códigos de petición de GPS
        if (requestCode != Global.SEARCH_LOCATED_ADDRESS_REQUEST && requestCode != Global.SEARCH_FINALIZED_ADDRESS_REQUEST) return;
        Utils.showMessage(this, getString(R.string.GpsDisabledMessage), "EvneVel");
    }

    public void OnBtnBuscarClick(View v)
    {
        Utils.hideKeyboard(this);

        posicion = -1;
        EditText txtDireccion = findViewById(R.id.txtDireccion);
        final ListView listSearch = findViewById(R.id.lwDirecciones);
        final ArrayList<MultiLineListviewItem> listDirecciones = new ArrayList<MultiLineListviewItem>();
        listDatosBusqueda.clear();

        // ",España" is appended unless the upper-cased text already contains ESPAÑA. For example,
        // "calle mayor" becomes "calle mayor,España".
        String region = txtDireccion.getText().toString().toUpperCase().contains("ESPAÑA") ? "" : ",España";
        String searchFor = txtDireccion.getText().toString() + region;

        EfiLocation.geocoding().searchLocation(searchFor, new IEfiLocationListener<List<CLocation>>()
        {

            @Override
            public void onSuccess(List<CLocation> response) {

                // Matches without an address are skipped in both lists, which keeps their indexes
                // aligned. City, subregion and country are appended only when non-null, so address
                // "A", no city, subregion "S" and country "C" give "A, S, C".
                for (CLocation cLocation : response) {
                    String direccion = "";

                    if (cLocation.address != null) {

                        direccion += cLocation.address + ", ";
                        if (cLocation.city != null) {
                            direccion += cLocation.city + ", ";
                        }
                        if (cLocation.subregion.name != null) {
                            direccion += cLocation.subregion.name + ", ";
                        }
                        if (cLocation.country.name != null) {
                            direccion += cLocation.country.name;
                        }
                        listDirecciones.add(new MultiLineListviewItem(direccion, "Latitud: " + cLocation.latitude + " Longitud: " + cLocation.longitude));

                        listDatosBusqueda.add(new DatosBusqueda(direccion, String.valueOf(cLocation.latitude), String.valueOf(cLocation.longitude)));
                    }
                }
                MultilineArrayAdapter directionArrayAdapter = new MultilineArrayAdapter(getThis(), R.layout.listviewrow, listDirecciones);
                listSearch.setAdapter(directionArrayAdapter);

            }

            // Geocoding errors are ignored and no message is shown.
            @Override
            public void onError(EfiLocationException exception) {
            }
        });
    }

    public void onClickReturn(View v)
    {
        // Returns the launching intent unchanged with a cancelled result.
        setResult(RESULT_CANCELED, getIntent());
        // Volver.
        super.onClickReturn();
    }

    public void onAcceptClick(View v) 
    {
        Intent resultIntent = getIntent();
        // No matches gives a cancelled result; otherwise the tapped match, or the first one, is
        // returned.
        if (listDatosBusqueda == null || listDatosBusqueda.size() <= 0) {
            setResult(RESULT_CANCELED, resultIntent);
        }
        else
        {
            if (posicion < 0)
                posicion = 0;
            String address = Json.serialize(listDatosBusqueda.get(posicion));
            resultIntent.putExtra("ADDRESS", address);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> listDirecciones, View v, int position, long id)
    {
        // Remembers the tapped row for `onAcceptClick` and marks the row pressed so it shows as
        // selected.
        posicion = position;
        v.setPressed(true);
        Utils.hideKeyboard(this);
    }

}
