package com.evnevel.activities.eficarset;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnevel.business.eficarset.CarsetService;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Language;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.util.List;

/**
 * Renders one row per service from the list shared with CarsetListActivity, which refills that
 * list in place.
 */
public class CarsetListAdapter extends ArrayAdapter<CarsetService> {
    public CarsetListAdapter(@NonNull Context context, List<CarsetService> serviceList) {
        super(context, R.layout.list_view_carset, serviceList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        CarsetService service = getItem(position);

        // Runs on every bind, so scrolling logs the same service again.
        Log.write(getContext(), " Servicio Carset ===> id: " + service.id + ", exp: " + service.number + ", estado: " + service.status);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_view_carset, parent, false);
        }

        // Dates are rewritten on the service object itself. A value that already contains "/"
        // counts as converted, so rebinding the row does not convert it twice. On any failure the
        // row shows the stored value.
        try {
            if (!service.estimatedDateInit.contains("/")) {
                service.estimatedDateInit = EfiDate.UniversalToString(service.estimatedDateInit);
            }
            if (!service.estimatedDateEnd.contains("/")) {
                service.estimatedDateEnd = EfiDate.UniversalToString(service.estimatedDateEnd);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Lookup view for data population
        TextView textViewId = (TextView) convertView.findViewById(R.id.textViewServiceId);
        TextView textViewExpediente = (TextView) convertView.findViewById(R.id.textViewExpediente);
        TextView textViewEstado = (TextView) convertView.findViewById(R.id.textViewEstado);
        TextView textViewFechaInicio = (TextView) convertView.findViewById(R.id.textViewFechaInicio);
        TextView textViewVehiculo = (TextView) convertView.findViewById(R.id.textViewVehiculo);
        TextView textViewDireccion = (TextView) convertView.findViewById(R.id.textViewDireccion);

        // Populate the data into the template view using the data object
        textViewId.setText(service.id + "");
        textViewExpediente.setText(service.number);
        textViewEstado.setText(Language.translateStatusCarsetToSpanish(service.status));
        textViewFechaInicio.setText(service.estimatedDateInit);
        // String concatenation prints a missing brand, model or plate as "null", and the address
        // below does the same for its parts.
        textViewVehiculo.setText(service.vehicleBrand + " " + service.vehicleModel + " (" + service.vehiclePlate + ") ");
        textViewDireccion.setText(service.originDirection + ", " + service.originSubregion + ", " + service.originLocality);

        // Return the completed view to render on screen
        return convertView;
    }
}
