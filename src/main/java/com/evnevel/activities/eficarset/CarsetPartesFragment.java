/*
 * Shows the pickup report, delivery report and renting act for the carset service held in
 * Global.business().carsetService, and opens the matching form or viewer when one is tapped.
 * update() hands this fragment to CheckParteCarsetTask. onPreParteUpdate and onParteUpdate swap
 * the progress bar with the content, and the latter redraws it through updateView. Tapping a
 * report opens ParteFormActivity and sets fromParteForm, so onResume reloads once when the user
 * comes back. The renting act goes through GetActaRentingTask, which looks up the file name in the
 * service history off the UI thread and then opens ActaRentingActivity. A manual service gets a
 * not-available message, and update() starts no task for it.
 */
package com.evnevel.activities.eficarset;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnevel.Global;
import com.evnevel.activities.eficarset.tasks.CheckParteCarsetTask;
import com.evnevel.business.eficarset.CarsetService;
import com.evnevel.business.eficarset.Hito;
import com.evnevel.business.eficarset.OrderHistoryFile;
import com.evnevel.utils.common.Json;

import evnevel.com.R;

public class CarsetPartesFragment extends CarsetFragment implements View.OnClickListener {

    private CarsetMainViewPager viewPager;

    private ScrollView carsetParteScrollView;
    private TextView noDisponibleTextView;

    private LinearLayout parteRecogidaLayout;
    private ImageView editParteRecogidaImageView;
    private ImageView pdfParteRecogidaImageView;

    private LinearLayout parteEntregaLayout;
    private ImageView editParteEntregaImageView;
    private ImageView pdfParteEntregaImageView;
    private TextView noDisponibleParteEntregaTextView;
    private TextView editarParteEntregaTextView;

    private LinearLayout actaRentingLayout;
    private ImageView pdfActaRentingImageView;
    private TextView companiaActaRentingTextView;

    private LinearLayout avisoParteRecogidaInicioLayout;
    private LinearLayout avisoParteRecogidaEnviadoLayout;
    private LinearLayout avisoParteRecogidaCompletoLayout;
    private LinearLayout avisoParteEntregaInicioLayout;
    private LinearLayout avisoParteEntregaEnviadoLayout;
    private LinearLayout avisoParteEntregaCompletoLayout;

    private Button rellenarParteRecogidaButton;
    private Button rellenarParteEntregaButton;

    /**
     * Set just before ParteFormActivity is started and cleared in onResume, so the data is
     * reloaded once after the form closes rather than on every resume.
     */
    private boolean fromParteForm;

    // Used by the system when it recreates the fragment
    public CarsetPartesFragment() {
        super();
    }

    public CarsetPartesFragment(CarsetMainViewPager viewPager) {
        super();
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_carset_partes_new, container, false);

        carsetParteScrollView = view.findViewById(R.id.carsetParteScrollView);
        // progressBar is an inherited field, assigned here so that onPreParteUpdate and
        // onParteUpdate can toggle it.
        progressBar = view.findViewById(R.id.carsetParteProgressBar);

        noDisponibleTextView = view.findViewById(R.id.noDisponibleTextView);

        parteRecogidaLayout = view.findViewById(R.id.parteRecogidaLayout);
        editParteRecogidaImageView = view.findViewById(R.id.editParteRecogidaImageView);
        pdfParteRecogidaImageView = view.findViewById(R.id.pdfParteRecogidaImageView);
        avisoParteRecogidaInicioLayout = view.findViewById(R.id.avisoParteRecogidaInicioLayout);
        avisoParteRecogidaCompletoLayout = view.findViewById(R.id.avisoParteRecogidaCompletoLayout);
        avisoParteRecogidaEnviadoLayout = view.findViewById(R.id.avisoParteRecogidaEnviadoLayout);

        parteEntregaLayout = view.findViewById(R.id.parteEntregaLayout);
        editParteEntregaImageView = view.findViewById(R.id.editParteEntregaImageView);
        pdfParteEntregaImageView = view.findViewById(R.id.pdfParteEntregaImageView);
        avisoParteEntregaInicioLayout = view.findViewById(R.id.avisoParteEntregaInicioLayout);
        avisoParteEntregaCompletoLayout = view.findViewById(R.id.avisoParteEntregaCompletoLayout);
        avisoParteEntregaEnviadoLayout = view.findViewById(R.id.avisoParteEntregaEnviadoLayout);
        editarParteEntregaTextView = view.findViewById(R.id.editarParteEntregaTextView);
        noDisponibleParteEntregaTextView = view.findViewById(R.id.noDisponibleParteEntregaTextView);

        actaRentingLayout = view.findViewById(R.id.actaRentingLayout);
        pdfActaRentingImageView = view.findViewById(R.id.pdfActaRentingImageView);
        companiaActaRentingTextView = view.findViewById(R.id.companiaActaRentingTextView);

        rellenarParteRecogidaButton = view.findViewById(R.id.rellenarParteRecogidaButton);
        rellenarParteEntregaButton = view.findViewById(R.id.rellenarParteEntregaButton);

        // All five clickable views share this listener, and onClick tells them apart by reference.
        parteRecogidaLayout.setOnClickListener(this);
        parteEntregaLayout.setOnClickListener(this);
        actaRentingLayout.setOnClickListener(this);

        rellenarParteRecogidaButton.setOnClickListener(this);
        rellenarParteEntregaButton.setOnClickListener(this);

        // A manual service keeps this message for good because update() never starts a task for
        // it. When the service is null the content shows as inflated, but nothing refreshes it.
        if (Global.business().carsetService != null && Global.business().carsetService.isManualService()) {
            noDisponibleTextView.setVisibility(View.VISIBLE);
            carsetParteScrollView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            noDisponibleTextView.setVisibility(View.GONE);
            carsetParteScrollView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fromParteForm) {
            // Cleared before update() so that later resumes without a form visit do not reload
            // again.
            fromParteForm = false;
            update();
        }
    }

    @Override
    public void update() {
        // Same test as in onCreateView. A null or manual service leaves the screen untouched.
        if ((Global.business().carsetService != null) && !Global.business().carsetService.isManualService()) {
            // Actualizamos los datos
            new CheckParteCarsetTask(this).execute();
        }
    }

    /**
     * Requires a non-null service with a non-null status, because status.equals is called
     * directly. It is only reached through onParteUpdate, after update() has checked the service.
     */
    private void updateView() {
        CarsetService service = Global.business().carsetService;
        String status = service.status;

        // Both fill buttons start hidden and are shown again only in the not-done branches, so a
        // button from an earlier redraw cannot linger after its report is done.
        rellenarParteRecogidaButton.setVisibility(View.GONE);
        rellenarParteEntregaButton.setVisibility(View.GONE);

        // Parte de recogida
        if (service.isParteRecogidoHecho()) {
            avisoParteRecogidaInicioLayout.setVisibility(View.GONE);
            // A done pickup report shows the complete notice only while the status is ACCEPTED.
            // For example, status START with pickup done shows the sent notice instead.
            if (status.equals("ACCEPTED")) {
                avisoParteRecogidaCompletoLayout.setVisibility(View.VISIBLE);
                avisoParteRecogidaEnviadoLayout.setVisibility(View.GONE);
            } else {
                avisoParteRecogidaCompletoLayout.setVisibility(View.GONE);
                avisoParteRecogidaEnviadoLayout.setVisibility(View.VISIBLE);
            }
            editParteRecogidaImageView.setVisibility(View.GONE);
            pdfParteRecogidaImageView.setVisibility(View.VISIBLE);
        } else {
            avisoParteRecogidaInicioLayout.setVisibility(View.VISIBLE);
            avisoParteRecogidaCompletoLayout.setVisibility(View.GONE);
            avisoParteRecogidaEnviadoLayout.setVisibility(View.GONE);
            editParteRecogidaImageView.setVisibility(View.VISIBLE);
            pdfParteRecogidaImageView.setVisibility(View.GONE);

            rellenarParteRecogidaButton.setVisibility(View.VISIBLE);
        }

        // Parte de entrega
        if (service.isParteEntregadoHecho()) {
            avisoParteEntregaInicioLayout.setVisibility(View.GONE);
            // A done delivery report counts as complete only while the status is START; any other
            // status shows the sent notice.
            if (status.equals("START")) {
                avisoParteEntregaCompletoLayout.setVisibility(View.VISIBLE);
                avisoParteEntregaEnviadoLayout.setVisibility(View.GONE);
            } else {
                avisoParteEntregaCompletoLayout.setVisibility(View.GONE);
                avisoParteEntregaEnviadoLayout.setVisibility(View.VISIBLE);
            }
            editParteEntregaImageView.setVisibility(View.GONE);
            pdfParteEntregaImageView.setVisibility(View.VISIBLE);
        } else {
            avisoParteEntregaInicioLayout.setVisibility(View.VISIBLE);
            avisoParteEntregaCompletoLayout.setVisibility(View.GONE);
            avisoParteEntregaEnviadoLayout.setVisibility(View.GONE);
            editParteEntregaImageView.setVisibility(View.VISIBLE);
            pdfParteEntregaImageView.setVisibility(View.GONE);

            // The delivery report can be filled only when pickup is done and the status is START.
            // With pickup done and status ACCEPTED, the not-available text appears instead.
            if (service.isParteRecogidoHecho() && status.equals("START")) {
                editarParteEntregaTextView.setVisibility(View.VISIBLE);
                noDisponibleParteEntregaTextView.setVisibility(View.GONE);
                rellenarParteEntregaButton.setVisibility(View.VISIBLE);
            } else {
                editarParteEntregaTextView.setVisibility(View.GONE);
                noDisponibleParteEntregaTextView.setVisibility(View.VISIBLE);
                // This overrides the VISIBLE set a few lines above, so the edit icon appears only
                // when filling is allowed.
                editParteEntregaImageView.setVisibility(View.GONE);
            }
        }

        // Acta Renting
        if (service.tieneActaRenting()) {
            actaRentingLayout.setVisibility(View.VISIBLE);
            // The delivery_report value is shown as the company name.
            companiaActaRentingTextView.setText("Compañía: " + service.delivery_report);
        } else {
            actaRentingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPreParteUpdate() {
        carsetParteScrollView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onParteUpdate() {
        carsetParteScrollView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        updateView();
    }

    @Override
    public void onClick(View view) {
        if (view == parteRecogidaLayout || view == rellenarParteRecogidaButton) {
            onClickParteRecogida(view);
        } else if (view == parteEntregaLayout || view == rellenarParteEntregaButton) {
            onClickParteEntrega(view);
        } else if (view == actaRentingLayout) {
            onClickActaRenting(view);
        }
    }

    public void onClickParteRecogida(View view) {
        Intent intent = new Intent(getContext(), ParteFormActivity.class);
        // The carsetTipoParte extra tells the form which report to open.
        intent.putExtra("carsetTipoParte", "RECOGIDA");
        fromParteForm = true;
        startActivity(intent);
    }

    public void onClickParteEntrega(View view) {
        String status = Global.business().carsetService.status;
        // Status ACCEPTED blocks the delivery form from both the layout and the button.
        // fromParteForm stays unchanged, so no reload follows.
        if (status.equals("ACCEPTED")) {
            Toast.makeText(getContext(), "No puedes rellenar el parte de entrega aún", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(getContext(), ParteFormActivity.class);
            intent.putExtra("carsetTipoParte", "ENTREGA");
            fromParteForm = true;
            startActivity(intent);
        }
    }

    public void onClickActaRenting(View view) {
        if (Global.business().carsetService.tieneActaRenting()) {

            // Cogemos el nombre del fichero en el servidor
            int idServicio = Global.business().carsetService.id;
            String tipoFichero = Global.business().carsetService.getTipoActaRenting();

            // The id travels as a String because the task's parameters are Strings; doInBackground
            // parses it back.
            new GetActaRentingTask().execute(idServicio + "", tipoFichero);
        }
    }

    /**
     * Does a blocking web service call, so it is only called from
     * GetActaRentingTask.doInBackground. Returns null when the history cannot be read, or no
     * matching milestone exists or it has no images. Returns "" when there are images but none has
     * "acta_" in its name.
     */
    public String getActaRentingFile(Integer idCarset, String tipoActa) {
        String actaImageFile = null;

        String carsetHistoricJson = Global.ws().getServiceCarsetHistoric(idCarset);
        Hito[] hitos = (Hito[])Json.deserialize(carsetHistoricJson, Hito[].class);
        // A history that could not be fetched has no milestone either.
        if (hitos == null)
            return null;

        Hito hitoRecogida = null;
        Hito hitoEntrega = null;
        // Names other than START and END are ignored. When a name repeats, a later entry replaces
        // an earlier one, so the last match wins.
        for (Hito hito : hitos) {
            if (hito.name.equals("START")) {
                hitoRecogida = hito;
            } else if (hito.name.equals("END")) {
                hitoEntrega = hito;
            }
        }

        // Any tipoActa other than ACTA_RECOGIDA reads the END milestone.
        Hito hito = hitoEntrega;
        if (tipoActa.equals("ACTA_RECOGIDA")) {
            hito = hitoRecogida;
        }

        // Cogemos el nombre del fichero
        if (hito != null && hito.imagenes != null) {
            for (OrderHistoryFile imagen : hito.imagenes) {
                // The first file whose name contains acta_ is taken, and the loop stops there.
                if (imagen.fileName.contains("acta_")) {
                    actaImageFile = imagen.fileName;
                    break;
                }
            }
            if (actaImageFile == null) {
                actaImageFile = "";
            }
        }

        return actaImageFile;
    }

    private class GetActaRentingTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // strings[0] comes from an int in onClickActaRenting, so it always parses.
            Integer idCarset = Integer.parseInt(strings[0]);
            String tipoActa = strings[1];

            return getActaRentingFile(idCarset, tipoActa);
        }

        @Override
        protected void onPostExecute(String imageName) {
            // onPostExecute runs on the UI thread, so the handler can start an activity from here.
            handleActaRentingTaskResult(imageName);
        }
    }

    /**
     * Passes the name on unchanged, so ActaRentingActivity can receive null, "" or a server file
     * name. Nothing opens once the user has left this screen.
     */
    private void handleActaRentingTaskResult(String imageName) {
        if (!isAdded())
            return;
        Intent intent = new Intent(getContext(), ActaRentingActivity.class);
        intent.putExtra("ActaImageFile", imageName);
        startActivity(intent);
    }
}
