/*
 * Binds each service in the list to one card row: the card background, status text, intervention
 * type and time, vehicle, address and a company logo. getView is called once per visible row and
 * may be handed a recycled view, so every label, color, visibility and background it sets is set
 * on every call and not only in the special cases. The status text follows the language in Global,
 * and the logo comes from setCompanyLogo, which matches the service's company, business and
 * entidad strings.
 */
package com.evnevel.activities.services;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.business.ServiceState;
import com.evnevel.comunication.EfiConfig;
import com.evnevel.utils.common.Language;

import evnevel.com.R;

import java.util.List;

public class ServiceListAdapter extends ArrayAdapter<CService> {

    public ServiceListAdapter(@NonNull Context context, List<CService> values) {
        super(context, R.layout.list_view_carset, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CService service = getItem(position);
        // Android passes back a row that has scrolled out of view when one is available; a new one
        // is inflated only when none is.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_view_services, parent, false);
        }

        final TextView lblServiceId = (TextView) convertView.findViewById(R.id.textViewServiceId);
        final TextView txtExpediente = (TextView) convertView.findViewById(R.id.textViewExpediente);
        final TextView txtEstado = (TextView) convertView.findViewById(R.id.textViewEstado);
        final TextView lblTipoIntervencion = (TextView) convertView.findViewById(R.id.textViewTipoIntervencion);
        final TextView lblDetalleIntervencion = (TextView) convertView.findViewById(R.id.textViewDetalleIntervencion);
        final TextView lblVehiculo = (TextView) convertView.findViewById(R.id.textViewVehiculo);
        final TextView lblDireccion = (TextView) convertView.findViewById(R.id.textViewDireccion);
        final ImageView imgLogo = (ImageView) convertView.findViewById(R.id.imageViewCompany);
        final TextView lbl0TipoCliente = (TextView) convertView.findViewById(R.id.textViewTipoCliente0);
        final TextView lblTipoCliente = (TextView) convertView.findViewById(R.id.textViewTipoCliente);

        // Both client-type labels are hidden first so that a recycled row that last showed a VIP
        // service does not keep them visible for a non-VIP one.
        lbl0TipoCliente.setVisibility(View.GONE);
        lblTipoCliente.setVisibility(View.GONE);

        // The VIP check comes first, so a VIP service in the stimate state still gets the VIP card
        // and not the green one.
        if (service.isClienteVIP()) {
            convertView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.efi_card_item_vip));
            lbl0TipoCliente.setVisibility(View.VISIBLE);
            lblTipoCliente.setVisibility(View.VISIBLE);
        } else if (service.state == ServiceState.stimate.getValue())
            convertView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.efi_card_item_green));
        else
            convertView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.efi_card_item));

        Log.d("EFI", service.toString());

        // Any language code other than "en" falls back to the Spanish status text.
        String estado = Global.instance.language.equals("en") ? Language.translateStatusToEnglish(service.state) : Language.translateStatusToSpanish(service.state);

        String tipoDiferido;
        String detalleDiferido;
        // A null tipoDiferido skips both special cases and uses deferred and deferredDateTime as
        // they are.
        if ((service.tipoDiferido != null) && (service.tipoDiferido.equals("TRAMO"))) {
            tipoDiferido = service.deferred + " (TRAMO)";
            detalleDiferido = "";
            // Only idTramo 1 maps to the morning range; any other value, including 0, shows the
            // afternoon range.
            if (service.idTramo == 1)
                detalleDiferido += "08:00-14:00";
            else
                detalleDiferido += "15:00-20:00";
        } else if ((service.tipoDiferido != null) && (service.tipoDiferido.equals("FIJO"))) {
            // deferred must be non-null here, since equals is called on it; "INMEDIATO" gets no
            // suffix, so "INMEDIATO" stays "INMEDIATO" while "diferido" becomes "diferido (FIJO)".
            String aux = service.deferred.equals("INMEDIATO") ? "" : " (FIJO)";
            tipoDiferido = service.deferred + aux;
            detalleDiferido = service.deferredDateTime;
        } else {
            tipoDiferido = service.deferred;
            detalleDiferido = service.deferredDateTime;
        }
        // Joining with an empty string turns id into text; passing a plain int to setText would be
        // read as a string resource id.
        lblServiceId.setText(service.id + "");
        String expediente = service.number;
        // company and business must be non-null here. For example, number "4512" with
        // numServicioRACC "77" gives "4512/77", and the other branch joins number and tipoPoliza
        // with a dash.
        if (service.company.equals("RACC") || service.business.equals("RACC")) {
            expediente += "/" + service.numServicioRACC;
        } else if (service.company.equals("EUROP")) {
            expediente += "-" + service.tipoPoliza;
        }
        txtExpediente.setText(expediente);
        txtEstado.setText(estado);
        // Capitalises the first letter, so "diferido (FIJO)" shows as "Diferido (FIJO)"; a null
        // value or one shorter than two characters shows as "INMEDIATO".
        String tipoIntervencion = (tipoDiferido != null) ? (tipoDiferido.length() < 2) ? "INMEDIATO" : tipoDiferido.substring(0, 1).toUpperCase() + tipoDiferido.substring(1) : "INMEDIATO";
        lblTipoIntervencion.setText(tipoIntervencion);
        lblDetalleIntervencion.setText(detalleDiferido);
        // The status label's current color serves as the default text color, so a recycled row
        // that was red goes back to normal for an immediate service.
        int color = txtEstado.getCurrentTextColor();
        if (!service.isInmediate()) {
            lblTipoIntervencion.setTextColor(Color.RED);
            lblDetalleIntervencion.setTextColor(Color.RED);
        } else {
            lblTipoIntervencion.setTextColor(color);
            lblDetalleIntervencion.setTextColor(color);
        }
        // For example, brand "B", model "M" and plate "P1" give "B M (P1) ", ending in a space.
        lblVehiculo.setText(service.vehicleBrand + " " + service.vehicleModel + " (" + service.vehiclePlate + ") ");
        lblDireccion.setText(service.address);
        setCompanyLogo(imgLogo, service);

        return convertView;
    }

    /**
     * Picks a logo from the service's company strings; the first matching branch wins, and a
     * company with no match leaves the image invisible.
     */
    private void setCompanyLogo(final ImageView imgLogo, CService service) {
        // Shown again first, since a recycled row may still be invisible from a service that had
        // no logo.
        imgLogo.setVisibility(View.VISIBLE);

        // company, business and entidad must all be non-null, because equals is called on each of
        // them; a match on any one of the three opens this group.
        if (service.company.equals("LDA") || service.business.equals("LDA") || service.entidad.equals("LDA")) {
            // Within this group, business is tested with contains, so a substring anywhere in the
            // business name is enough; the checks run in order and the first hit picks the logo.
            if (service.business.contains("VOLKSWAGEN RENTING"))
                imgLogo.setBackgroundResource(R.drawable.volkswagenp);
            else if (service.business.contains("SOS DINAMARCA"))
                imgLogo.setBackgroundResource(R.drawable.sos_internationalp);
            else if (service.business.contains("SOS NORUEGA"))
                imgLogo.setBackgroundResource(R.drawable.sos_internationalp);
            else if (service.business.contains("SOS VEIHJELP"))
                imgLogo.setBackgroundResource(R.drawable.sos_internationalp);
            else if (service.business.contains("SOS SUECIA"))
                imgLogo.setBackgroundResource(R.drawable.sos_internationalp);
            else if (service.business.contains("SOS FINLANDIA"))
                imgLogo.setBackgroundResource(R.drawable.sos_internationalp);
            else if (service.business.contains("SOS"))
                imgLogo.setBackgroundResource(R.drawable.sos_internationalp);
            else if (service.business.contains("GRUPO CAT") || service.company.contains("GRUPO CAT"))
                imgLogo.setBackgroundResource(R.drawable.grupo_cat);
                // LINEA
            else
                imgLogo.setBackgroundResource(R.drawable.linea);
        } else if (service.company.equals("112 Balears"))
            imgLogo.setBackgroundResource(R.drawable.logo_112ib);
        else if (service.company.equals("ASITUR"))
            imgLogo.setBackgroundResource(R.drawable.asitur_logo);
        else if (service.company.equals("ARAG"))
            imgLogo.setBackgroundResource(R.drawable.arag);
        else if (service.company.equals("MUTUA"))
            imgLogo.setBackgroundResource(R.drawable.mutua);
        else if (service.company.equals("RACC") || service.business.equals("RACC"))
            imgLogo.setBackgroundResource(R.drawable.racc);
        else if (service.company.equals("RACE") || service.business.equals("RACE"))
            imgLogo.setBackgroundResource(R.drawable.race);
        else if (service.company.equals("EUROP") || service.company.equals("BALUMBA") || service.company.equals("TEST MARCA/GRAN CLIENTE") || service.company.equals("TEST MARCA"))
            imgLogo.setBackgroundResource(R.drawable.europ);
        else if (service.company.equals("IMA"))
            imgLogo.setBackgroundResource(R.drawable.ima_logo);
        else if (service.company.equals("PELAYO"))
            imgLogo.setBackgroundResource(R.drawable.pelayocom);
        else if (service.company.equals("TREASCA"))
            imgLogo.setBackgroundResource(R.drawable.treasca);
        else if (service.company.equals("ALLIANZ"))
            imgLogo.setBackgroundResource(R.drawable.allianz);
        else if (service.company.equals(EfiConfig.TAG_AXA_SPAIN))
            imgLogo.setBackgroundResource(R.drawable.axa);
        else if (service.company.equals(EfiConfig.TAG_REAC))
            imgLogo.setBackgroundResource(R.drawable.reac);
        else
            imgLogo.setVisibility(View.INVISIBLE);
    }
}
