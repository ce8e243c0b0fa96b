/*
 * Shows, for the current carset service, the pickup ("START") and delivery ("END") photo status:
 * how many photos are stored on the device, how many of them the server already has, and how many
 * are mandatory. update() starts GetCarsetHistoricTask, which hides the content behind a progress
 * bar and fetches the service history off the main thread. postExecuteHistoricTask then turns that
 * history into milestones, matches each local image path against the matching milestone's server
 * files, and switches the notice and counter layouts. Tapping a section opens
 * CarsetPicturesActivity for that milestone, and the fromPicturesActivity flag makes the next
 * onResume reload the counts.
 */
package com.evnevel.activities.eficarset;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnevel.Global;
import com.evnevel.business.eficarset.Hito;
import com.evnevel.business.eficarset.OrderHistoryFile;
import com.evnevel.utils.common.Image;
import com.evnevel.utils.common.Json;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.io.File;
import java.util.List;

public class CarsetPicturesFragment extends CarsetFragment implements View.OnClickListener
{
	private static final String FOTOS_RECOGIDA = "Fotos de recogida";
	private static final String FOTOS_ENTREGA = "Fotos de entrega";

	private CarsetMainViewPager viewPager;

	private boolean fromPicturesActivity;

	private LinearLayout carsetPicturesMainLayout;

	private ProgressBar carsetPicturesProgressBar;

	private Button enviarFotosPendientesButton;

	private LinearLayout fotosRecogidaLayout;
	private TextView tituloFotosRecogidaTextView;
	private LinearLayout avisoFotosRecogidaEnviadasLayout;
	private LinearLayout avisoFotosRecogidaPendientesLayout;
	private LinearLayout avisoNoHayFotosRecogidaLayout;
	private LinearLayout numFotosRecogidaRealizadasLayout;
	private TextView numFotosRecogidaRealizadasTextView;
	private LinearLayout numFotosRecogidaEnviadasLayout;
	private TextView numFotosRecogidaEnviadasTextView;
	private LinearLayout numFotosRecogidaObligatoriasLayout;
	private TextView numFotosRecogidaObligatoriasTextView;

	private LinearLayout fotosEntregaLayout;
	private TextView tituloFotosEntregaTextView;
	private LinearLayout avisoFotosEntregaEnviadasLayout;
	private LinearLayout avisoFotosEntregaPendientesLayout;
	private LinearLayout avisoNoHayFotosEntregaLayout;
	private LinearLayout numFotosEntregaRealizadasLayout;
	private TextView numFotosEntregaRealizadasTextView;
	private LinearLayout numFotosEntregaEnviadasLayout;
	private TextView numFotosEntregaEnviadasTextView;
	private LinearLayout numFotosEntregaObligatoriasLayout;
	private TextView numFotosEntregaObligatoriasTextView;

	private Hito hitoRecogida;
	private Hito hitoEntrega;

	// Used by the system when it recreates the fragment
	public CarsetPicturesFragment()
	{
		super();
	}

	/**
	 * Keeps the pager reference; the no-argument constructor leaves it null.
	 */
	public CarsetPicturesFragment(CarsetMainViewPager viewPager)
	{
		super();
		this.viewPager = viewPager;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_carset_pictures_new, container, false);

		carsetPicturesMainLayout = (LinearLayout) v.findViewById(R.id.carsetPicturesMainLayout);

		carsetPicturesProgressBar = (ProgressBar) v.findViewById(R.id.carsetPicturesProgressBar);

		enviarFotosPendientesButton = (Button) v.findViewById(R.id.enviarFotosPendientesButton);

		fotosRecogidaLayout = (LinearLayout) v.findViewById(R.id.fotosRecogidaLayout);
		tituloFotosRecogidaTextView = (TextView) v.findViewById(R.id.tituloFotosRecogidaTextView);
		avisoFotosRecogidaEnviadasLayout = (LinearLayout) v.findViewById(R.id.avisoFotosRecogidaEnviadasLayout);
		avisoFotosRecogidaPendientesLayout = (LinearLayout) v.findViewById(R.id.avisoFotosRecogidaPendientesLayout);
		avisoNoHayFotosRecogidaLayout = (LinearLayout) v.findViewById(R.id.avisoNoHayFotosRecogidaLayout);
		numFotosRecogidaRealizadasLayout = (LinearLayout) v.findViewById(R.id.numFotosRecogidaRealizadasLayout);
		numFotosRecogidaRealizadasTextView = (TextView) v.findViewById(R.id.numFotosRecogidaRealizadasTextView);
		numFotosRecogidaEnviadasLayout = (LinearLayout) v.findViewById(R.id.numFotosRecogidaEnviadasLayout);
		numFotosRecogidaEnviadasTextView = (TextView) v.findViewById(R.id.numFotosRecogidaEnviadasTextView);
		numFotosRecogidaObligatoriasLayout = (LinearLayout) v.findViewById(R.id.numFotosRecogidaObligatoriasLayout);
		numFotosRecogidaObligatoriasTextView = (TextView) v.findViewById(R.id.numFotosRecogidaObligatoriasTextView);

		fotosEntregaLayout = (LinearLayout) v.findViewById(R.id.fotosEntregaLayout);
		tituloFotosEntregaTextView = (TextView) v.findViewById(R.id.tituloFotosEntregaTextView);
		avisoFotosEntregaEnviadasLayout = (LinearLayout) v.findViewById(R.id.avisoFotosEntregaEnviadasLayout);
		avisoFotosEntregaPendientesLayout = (LinearLayout) v.findViewById(R.id.avisoFotosEntregaPendientesLayout);
		avisoNoHayFotosEntregaLayout = (LinearLayout) v.findViewById(R.id.avisoNoHayFotosEntregaLayout);
		numFotosEntregaRealizadasLayout = (LinearLayout) v.findViewById(R.id.numFotosEntregaRealizadasLayout);
		numFotosEntregaRealizadasTextView = (TextView) v.findViewById(R.id.numFotosEntregaRealizadasTextView);
		numFotosEntregaEnviadasLayout = (LinearLayout) v.findViewById(R.id.numFotosEntregaEnviadasLayout);
		numFotosEntregaEnviadasTextView = (TextView) v.findViewById(R.id.numFotosEntregaEnviadasTextView);
		numFotosEntregaObligatoriasLayout = (LinearLayout) v.findViewById(R.id.numFotosEntregaObligatoriasLayout);
		numFotosEntregaObligatoriasTextView = (TextView) v.findViewById(R.id.numFotosEntregaObligatoriasTextView);

		// All three clickable views go to this fragment's onClick, which tells them apart by
		// identity.
		fotosRecogidaLayout.setOnClickListener(this);
		fotosEntregaLayout.setOnClickListener(this);

		enviarFotosPendientesButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads only when coming back from the pictures screen. The flag is cleared first so
		// that later resumes do not fetch the history again.
		if (fromPicturesActivity)
		{
			fromPicturesActivity = false;
			update();
		}
	}

	@Override
	public void onPreParteUpdate()
	{

	}

	@Override
	public void onParteUpdate()
	{

	}

	@Override
	public void update()
	{
		// A fresh task is built on each call because an AsyncTask instance can be executed only
		// once.
		new GetCarsetHistoricTask().execute();
	}

	private void preExecuteHistoricTask()
	{
		carsetPicturesMainLayout.setVisibility(View.GONE);
		carsetPicturesProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the UI thread after the fetch. The content is shown again before parsing, so the
	 * progress bar is gone even when the result cannot be parsed.
	 */
	private void postExecuteHistoricTask(String result)
	{
		carsetPicturesMainLayout.setVisibility(View.VISIBLE);
		carsetPicturesProgressBar.setVisibility(View.GONE);

		Hito[] hitos = (Hito[]) Json.deserialize(result, Hito[].class);
		// On unparseable or null history the method stops here, and every counter and notice keeps
		// its previous state.
		if (hitos == null)
		{
			return;
		}
		// Milestone names other than START and END are ignored. If the history lacks one of them,
		// the field keeps the milestone from an earlier update, or null on the first update.
		for (Hito hito : hitos)
		{
			if (hito.name.equals("START"))
			{
				hitoRecogida = hito;
			}
			else if (hito.name.equals("END"))
			{
				hitoEntrega = hito;
			}
		}

		// Example: 3 local START paths, 2 of whose file names appear among the START milestone's
		// server files, give "3" made, "2" sent, and the pending notice.
		List<String> fotosRecogida = Image.getCarsetServiceImagePaths(Global.business().carsetService.id, "START");
		int numFotosRecogida = fotosRecogida != null ? fotosRecogida.size() : 0;
		int numFotosRecogidaEnviadas = 0;
		if (fotosRecogida != null)
		{
			for (String fotoRecogida : fotosRecogida)
			{
				if (isImageOnServer(fotoRecogida, hitoRecogida))
				{
					numFotosRecogidaEnviadas++;
				}
			}
		}
		// With no local photos, only the no-photos notice is shown and the made count is hidden.
		// The sent and pending notices are not touched here.
		if (numFotosRecogida == 0)
		{
			avisoNoHayFotosRecogidaLayout.setVisibility(View.VISIBLE);
			numFotosRecogidaRealizadasLayout.setVisibility(View.GONE);
		}
		else
		{
			avisoNoHayFotosRecogidaLayout.setVisibility(View.GONE);
			numFotosRecogidaRealizadasLayout.setVisibility(View.VISIBLE);
			numFotosRecogidaRealizadasTextView.setText("" + numFotosRecogida);
			numFotosRecogidaEnviadasLayout.setVisibility(View.VISIBLE);
			numFotosRecogidaEnviadasTextView.setText("" + numFotosRecogidaEnviadas);

			// The sent notice appears only when every local photo was matched on the server.
			if (numFotosRecogidaEnviadas < numFotosRecogida)
			{
				avisoFotosRecogidaPendientesLayout.setVisibility(View.VISIBLE);
				avisoFotosRecogidaEnviadasLayout.setVisibility(View.GONE);
			}
			else
			{
				avisoFotosRecogidaPendientesLayout.setVisibility(View.GONE);
				avisoFotosRecogidaEnviadasLayout.setVisibility(View.VISIBLE);
			}
		}

		List<String> fotosEntrega = Image.getCarsetServiceImagePaths(Global.business().carsetService.id, "END");
		int numFotosEntrega = fotosEntrega != null ? fotosEntrega.size() : 0;
		int numFotosEntregaEnviadas = 0;
		if (fotosEntrega != null)
		{
			for (String fotoEntrega : fotosEntrega)
			{
				if (isImageOnServer(fotoEntrega, hitoEntrega))
				{
					numFotosEntregaEnviadas++;
				}
			}
		}
		if (numFotosEntrega == 0)
		{
			avisoNoHayFotosEntregaLayout.setVisibility(View.VISIBLE);
			numFotosEntregaRealizadasLayout.setVisibility(View.GONE);
		}
		else
		{
			avisoNoHayFotosEntregaLayout.setVisibility(View.GONE);
			numFotosEntregaRealizadasLayout.setVisibility(View.VISIBLE);
			numFotosEntregaRealizadasTextView.setText("" + numFotosEntrega);
			numFotosEntregaEnviadasLayout.setVisibility(View.VISIBLE);
			numFotosEntregaEnviadasTextView.setText("" + numFotosEntregaEnviadas);

			if (numFotosEntregaEnviadas < numFotosEntrega)
			{
				avisoFotosEntregaPendientesLayout.setVisibility(View.VISIBLE);
				avisoFotosEntregaEnviadasLayout.setVisibility(View.GONE);
			}
			else
			{
				avisoFotosEntregaPendientesLayout.setVisibility(View.GONE);
				avisoFotosEntregaEnviadasLayout.setVisibility(View.VISIBLE);
			}
		}

		// One mandatory count is used for both sections; zero or a negative value hides both
		// mandatory rows.
		int numFotosObligatorias = Global.business().carsetService.getNumFotosObligatorias();
		if (numFotosObligatorias > 0)
		{
			numFotosRecogidaObligatoriasLayout.setVisibility(View.VISIBLE);
			numFotosEntregaObligatoriasLayout.setVisibility(View.VISIBLE);
			numFotosRecogidaObligatoriasTextView.setText("" + numFotosObligatorias);
			numFotosEntregaObligatoriasTextView.setText("" + numFotosObligatorias);
		}
		else
		{
			numFotosRecogidaObligatoriasLayout.setVisibility(View.GONE);
			numFotosEntregaObligatoriasLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the service history as a raw string. onPreExecute and onPostExecute run on the UI
	 * thread, while doInBackground runs on a worker thread; the String parameters and progress
	 * values are not used.
	 */
	private class GetCarsetHistoricTask extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			preExecuteHistoricTask();
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Reads the service id from global business state when the task runs, not when it was
			// created.
			return Global.ws().getServiceCarsetHistoric(Global.business().carsetService.id);
		}

		@Override
		protected void onPostExecute(String historic)
		{
			postExecuteHistoricTask(historic);
		}
	}

	@Override
	public void onClick(View v)
	{
		String carsetStatus;
		// Any other view, which here is the send-pending button, also opens the START pictures.
		if (v == fotosRecogidaLayout)
		{
			carsetStatus = "START";
		}
		else if (v == fotosEntregaLayout)
		{
			carsetStatus = "END";
		}
		else
		{
			carsetStatus = "START";
		}

		// Set before leaving so that the onResume that follows the return triggers update().
		fromPicturesActivity = true;

		// The service id and the milestone name travel to the pictures screen as extras under
		// "carsetId" and "carsetStatus".
		Intent intent = new Intent(getActivity(), CarsetPicturesActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("carsetId", Global.business().carsetService.id);
		bundle.putString("carsetStatus", carsetStatus);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// An image counts as sent when some file of the milestone on the server contains its file name
	private boolean isImageOnServer(String fullImageFileName, Hito hito)
	{
		// Only the last path segment is compared: "/dir/a/img1.jpg" becomes "img1.jpg", which
		// matches a server name such as "77_img1.jpg" because the check is a substring test.
		String imageFileName = new File(fullImageFileName).getName();
		try
		{
			boolean imageIsOnServer = false;
			// A null milestone or image list throws here; the exception is logged and the photo
			// counts as not sent.
			for (OrderHistoryFile image : hito.imagenes)
			{
				if (image == null)
				{
					continue;
				}
				// The loop stops at the first server file whose name contains the local name;
				// entries with a null file name count as no match.
				imageIsOnServer = image != null && image.fileName != null && image.fileName.contains(imageFileName);
				if (imageIsOnServer)
				{
					break;
				}
			}
			return imageIsOnServer;
		}
		catch (Exception e)
		{
			Log.write(getActivity(), e.toString());
			return false;
		}
	}
}
