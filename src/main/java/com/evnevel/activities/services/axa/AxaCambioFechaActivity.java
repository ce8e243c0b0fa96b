/*
 * Lets the user switch the current service between immediate and deferred intervention, pick a new
 * date and time, and send the change to AXA. configSpinners runs once from onCreate. It preselects
 * the type from service.deferred and fills the day, month, year, hour and minute spinners from
 * service.deferredDateTime. The click handler builds a display date, a display time and a compact
 * server timestamp, then starts AxaCambioFechaTask. On success the task writes the values back
 * into the shared service and saves it. nuevaFecha and nuevaHora carry the values from the click
 * to onPostExecute, which is why onResume keeps them while a request runs.
 */
package com.evnevel.activities.services.axa;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.IdRes;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.business.CService;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Sound;

import evnevel.com.R;

import java.util.ArrayList;
import java.util.List;

public class AxaCambioFechaActivity extends EfiActivity {

    private ProgressDialog progressDialog;
    private DialogInterface.OnClickListener clickListener;
    private Spinner spinnerTipoIntervencion;
    private LinearLayout layoutTipoIntervencion, layoutFechaIntervencion;
    /**
     * Set by the click handler and read by onPostExecute; null whenever no request is pending.
     */
    private String nuevaFecha, nuevaHora;
    private AsyncTask axaCambioFechaTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configSpinners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset las nuevas fecha y hora cada vez que se reanuda la actividad, salvo si su solicitud sigue en curso
        if (axaCambioFechaTask == null || axaCambioFechaTask.getStatus() == AsyncTask.Status.FINISHED) {
            nuevaFecha = null;
            nuevaHora = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still running is dropped with the screen, so its reply touches no destroyed window.
        if (axaCambioFechaTask != null)
            axaCambioFechaTask.cancel(true);
    }

    private void configSpinners() {
        layoutTipoIntervencion = findViewById(R.id.layoutTipoIntervencion);
        layoutFechaIntervencion = findViewById(R.id.layoutFechaIntervencion);
        spinnerTipoIntervencion = findViewById(R.id.spinnerTipoIntervencion);

        //Configuracion del spinner tipo intervencion
        if (Global.business().currentService.deferred.equals("INMEDIATO")) {
            spinnerTipoIntervencion.setSelection(0);    // Se pone INMEDIATO, el layout de fecha de intervencion desaparecera
        }
        else {
            spinnerTipoIntervencion.setSelection(1);    // Se pone DIFERIDO, el layout de fecha de intervencion aparecera
        }

        //Listener cuando el usuario cambia el spinner Tipo intervencion entre Inmediato / Diferido
        spinnerTipoIntervencion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The sent type is the item's text, so the deferred item must read exactly
                // "DIFERIDO" for the reason check in the click handler to apply.
                if (position == 0 ) { //INMEDIATO (item en posicion 0)
                    layoutFechaIntervencion.setVisibility(View.GONE);
                }
                else {  //DIFERIDO (item en posicion 1)
                    layoutFechaIntervencion.setVisibility(View.VISIBLE);
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });




        CService service = Global.business().currentService;

        // Sets the initial visibility directly, case-insensitively; any value other than DIFERIDO
        // hides the date row.
        if (service.deferred.toUpperCase().equals("DIFERIDO")) {
            layoutFechaIntervencion.setVisibility(View.VISIBLE);
        }
        else {
            layoutFechaIntervencion.setVisibility(View.GONE);
        }


        // Configuracion de los spinners de fecha y hora de intervencion
        String fechaHora = service.deferredDateTime; //"10/10/2020 20:05"
        // The value must contain a space, two slashes and a colon; otherwise the splits below
        // throw during onCreate.
        Log.d("fechaHora ", fechaHora);

        String fecha = fechaHora.split(" ")[0]; //10/10/2018
        String hora = fechaHora.split(" ")[1]; //20:05

        String dia = fecha.split("/")[0]; //10
        // Converted to the month name because the month spinner's items are names from the same
        // array.
        String mes = numMesToString(fecha.split("/")[1]); //10 (octubre)
        String anyo = fecha.split("/")[2]; //2018
        String hour = hora.split(":")[0]; //20
        String min = hora.split(":")[1]; //05

        // The upper bounds are exclusive, giving days 1–31, years 2018–2049, hours 00–23 and
        // minutes 00–59.
        configNumberSpinner(R.id.diaSpinner, 1, 32, dia, false);
        configResourceSpinner(R.id.mesSpinner, R.array.meses_fecha, mes);
        configNumberSpinner(R.id.anyoSpinner, 2018, 2050, anyo, false);
        configNumberSpinner(R.id.horaSpinner, 0, 24, hour, true);
        configNumberSpinner(R.id.minSpinner, 0, 60, min, true);
    }

    private String numMesToString(String mes) {
        // Expects "1" to "12"; "10" reads index 9. Values outside that range index past the array.
        int nroMes = Integer.parseInt(mes); //10
        String[] mesesList = getResources().getStringArray(R.array.meses_fecha);
        mes = mesesList[nroMes - 1];// 10 --> Octubre
        return mes;
    }

    private void configNumberSpinner (@IdRes int spinnerChoose, int initial, int last, String selecionado, boolean zero) {
        Spinner spinner = (Spinner) findViewById(spinnerChoose);

        List<String> items = new ArrayList <String>();
        // With initial 0, last 24 and padding on, the items run "00" to "23"; without padding a
        // day shows as "5".
        for (int i = initial; i < last; i++) {
            String itemText = "" + i; //p. ej. 8
            if (zero && i < 10) {
                itemText = "0" + i; //p. ej. 08
            }
            items.add(itemText);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter <String>(this,
                android.R.layout.simple_spinner_item, items);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);
        // Unpadded spinners get the parsed number, so a stored day "05" becomes "5" and matches.
        // Padded ones are matched verbatim, so an hour must already be two digits, such as "08".
        setDefaultSelected(spinner, dataAdapter, (zero) ? selecionado : "" + Integer.parseInt(selecionado));
    }

    private void configResourceSpinner (@IdRes int spinnerChoose, @ArrayRes int arrayResId, String selecionado) {
        Spinner spinner = (Spinner) findViewById(spinnerChoose);

        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this,
                 arrayResId,
                android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(arrayAdapter);
        setDefaultSelected(spinner, arrayAdapter, selecionado);
    }

    private void setDefaultSelected (Spinner spinner, ArrayAdapter dataAdapter, String value) {
        // getPosition compares items with equals and returns -1 when the value is absent.
        int spinnerPosition = dataAdapter.getPosition(value);
        spinner.setSelection(spinnerPosition);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_axa_cambio_fecha;
    }



    public void onClickEnviarCambioFechaAxa(View view) {
        //Cosas que recoger: 1) Tipo de intervencion 2) Nueva fecha 3) Nueva hora  4)Motivo
        Spinner spinnerDia = (Spinner) findViewById(R.id.diaSpinner);
        Spinner spinnerMes = (Spinner) findViewById(R.id.mesSpinner);
        Spinner spinnerAnyo = (Spinner) findViewById(R.id.anyoSpinner);
        Spinner spinnerHora = (Spinner) findViewById(R.id.horaSpinner);
        Spinner spinnerMin = (Spinner) findViewById(R.id.minSpinner);

        String dia = spinnerDia.getSelectedItem().toString();
        // The month number comes from the position, so position 9 gives "10". This relies on
        // meses_fecha being in calendar order, as numMesToString does.
        String mes = spinnerMes.getSelectedItemPosition() + 1 + "";
        String anyo = spinnerAnyo.getSelectedItem().toString();
        String hora = spinnerHora.getSelectedItem().toString();
        String min = spinnerMin.getSelectedItem().toString();

        // Only day and month need padding here; hour and minute items are already two digits.
        if (dia.length() == 1) dia = "0" + dia; //poner un 0 delante cuando el dia es menor a 10
        if (mes.length() == 1) mes = "0" + mes; //poner un 0 delante cuando el mes es menor a 10


        // Picking 5, October, 2018, 14 and 30 gives "05/10/2018", "14:30:00" and server stamp
        // "20181005T143000". The saved time keeps seconds, but configSpinners still reads only the
        // first two colon parts.
        nuevaFecha = dia + "/" + mes + "/" + anyo; //19/10/2018
        nuevaHora = hora + ":" + min + ":00"; //14:30:00
        String fechaHoraServer = anyo + mes + dia + "T" + hora + min + "00";

        EditText editTextMotivo = findViewById(R.id.motivoEditText);
        String motivo = editTextMotivo.getText().toString();

        String tipoIntervencion = spinnerTipoIntervencion.getSelectedItem().toString();

        // A reason is required only for deferred requests; an immediate change may be sent with an
        // empty reason.
        if (motivo.isEmpty() && tipoIntervencion.equals("DIFERIDO")) {
            Utils.showMessage(this, "Tienes que indicar un motivo", "Cambio de fecha de intervención");
        }
        else {
            // Only the send path gets this listener; the warning above has none, so the screen
            // stays open for correction.
            clickListener = new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
                    Sound.stop();
                    onBackPressed();
                }
            };

            // The argument order must match params[0] to params[4] in doInBackground: reason,
            // date, time, server stamp, type.
            axaCambioFechaTask = new AxaCambioFechaTask().execute(motivo, nuevaFecha, nuevaHora, fechaHoraServer, tipoIntervencion);
        }
    }



    private class AxaCambioFechaTask extends AsyncTask <String, Boolean, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AxaCambioFechaActivity.this);
            progressDialog.setMessage("Enviando solicitud...");
            // Not cancelable, so the user cannot dismiss the dialog while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;

            try {
                int idService = Global.business().currentService.id;
                String nroPoliza = Global.business().currentService.tipoPoliza;
                String cuentaCanal = Global.business().currentService.codColaborador;

                // Any exception, whether from the service lookup or the call, turns into false and
                // the failure message.
                result= Global.ws().cambioFechaDiferidoAxa(idService, nroPoliza, cuentaCanal, params[0], params[1], params[2], params[3], params[4]);
            } catch (Exception e) {
                e.printStackTrace();
                com.evnevel.utils.common.Log.write(getThis(), "Error cambio fecha Axa: " + e.toString());
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();

            if (result) {
                // The type is taken from the spinner's current item at this point, not from the
                // value that was sent.
                Global.business().currentService.deferredDateTime = nuevaFecha + " " + nuevaHora;
                Global.business().currentService.deferred = spinnerTipoIntervencion.getSelectedItem().toString();
                try {
                    // A failed save is only printed; the success message is shown anyway.
                    Global.business().currentService.save();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Utils.showMessage(AxaCambioFechaActivity.this, "Cambio de fecha enviado correctamente a AXA",
                        "EvneVel", clickListener);

            }
            else {
                // Cleared so a later onResume or request starts from a clean state. Both outcomes
                // use clickListener, so closing either message goes back.
                nuevaFecha = null;
                nuevaHora = null;
                Utils.showMessage(AxaCambioFechaActivity.this, getString(R.string.servidor_no_responde),
                        "EvneVel", clickListener);
            }
        }

    }
}
