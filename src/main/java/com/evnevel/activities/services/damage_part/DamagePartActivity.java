/*
 * Runs the damage report screen as three pages tracked by currentPage: 0 shows the left layout, 1
 * the right layout with the authorization texts, and 2 the print layout from which a PDF is built.
 * On creation it loads the company record in the background and hands it to the company view.
 * Continue fills the authorization placeholders from the service and the entered ID, and accept
 * copies the form values into the current service, then sends and saves it in the background. The
 * PDF stage draws the print view into a one-page document written to external storage and then
 * shows the print, email and share items. Shared state lives in Global.business().currentService,
 * pdfFile and the single progressDialog field.
 */
package com.evnevel.activities.services.damage_part;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evnevel.Global;
import com.evnevel.activities.EfiActivity;
import com.evnevel.activities.services.InsertEmailActivity;
import com.evnevel.business.CCompany;
import com.evnevel.business.CService;
import com.evnevel.utils.EfiFileProvider;
import com.evnevel.utils.Printer;
import com.evnevel.utils.Utils;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DamagePartActivity extends EfiActivity implements View.OnClickListener
{
	// views
	private LinearLayout leftLayout, rightLayout, printLayout;
	private Button continueButton, acceptButton, generatePdfButton;
	private ScrollView scrollView;
	private CompanyInfoView companyInfoView;
	private ClientInfoView clientInfoView;
	private PartFormView parteFormView;
	private AuthorizationView authorizationView;
	private SignaturesView signaturesView;
	private PrintView printView;
	private Menu menu;
	private ImageView partImageView;
	
	// modal to show waiting
	private ProgressDialog progressDialog;
	
	// pdf file generated
	private File pdfFile;
	
	/**
	 * Holds 0, 1 or 2. onClick moves it forward, and onClickReturn uses it to decide whether back
	 * returns a page, closes the screen or defers to the base class.
	 */
	private int currentPage;
	private Printer printer;
	
	@Override
	protected int getLayoutResource()
	{
		return R.layout.activity_damage_part;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Created here and built again by printAction when Bluetooth or pairing is reported
		// unavailable.
		printer = new Printer(getResources());
		
		// views
		leftLayout = (LinearLayout)findViewById(R.id.leftLayout);
		rightLayout = (LinearLayout)findViewById(R.id.rightLayout);
		printLayout = (LinearLayout)findViewById(R.id.printLayout);
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		companyInfoView = (CompanyInfoView)findViewById(R.id.companyInfoView);
		clientInfoView = (ClientInfoView)findViewById(R.id.clientInfoView);
		parteFormView = (PartFormView)findViewById(R.id.partFormView);
		authorizationView = (AuthorizationView)findViewById(R.id.authorizationView);
		signaturesView = (SignaturesView)findViewById(R.id.signaturesView);
		printView = (PrintView)findViewById(R.id.printView);
		partImageView = (ImageView)findViewById(R.id.partImageView);		
		
		continueButton = (Button)findViewById(R.id.continueButton);
		acceptButton = (Button)findViewById(R.id.acceptButton);
		generatePdfButton = (Button)findViewById(R.id.generatePdfButton);
		
		// listeners
		continueButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		generatePdfButton.setOnClickListener(this);
		
		leftLayout.setVisibility(LinearLayout.VISIBLE);
		rightLayout.setVisibility(LinearLayout.GONE);
		printLayout.setVisibility(LinearLayout.GONE);
		
		currentPage = 0;
		
		// The dialog appears at once, and the company fields fill in when the task finishes.
		new TaskPrintCompanyData().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.damagepart_menu, menu);
	    
		// Kept so setShareMenuVisible can reach the items later; it stays null until this callback
		// has run.
		this.menu = menu;
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId())
	    {
	    	case R.id.printItem: return printAction();
	    	case R.id.emailItem: return emailAction();
	    	case R.id.shareItem: return shareAction();
	    	default: return super.onOptionsItemSelected(item);
	    }
	}
	
	private boolean printAction()
	{
		if (Global.business() == null || Global.business().currentService == null)
			return true;
		
		// A fresh Printer is built when either check fails, so the checks below read the state of
		// the new instance.
		if (!printer.getIsBluetoothEnabled() || !printer.getIsPrinterPaired())
			printer = new Printer(getResources());
		
		if (!printer.getIsBluetoothEnabled())
			Utils.showMessage(this, getString(R.string.bluetooth_inactive), "EvneVel");
		else
		{
			if (!printer.getIsPrinterPaired())
				Utils.showMessage(this, getString(R.string.print_fail), "EvneVel");
			else
				new PrintPartTask().execute();
		}
		
		// Returns true in every case, so the menu item counts as handled whatever the outcome.
		return true;
	}

	private class PrintPartTask extends AsyncTask<Boolean, Boolean, Boolean>
	{
		@Override
	    protected void onPreExecute()
		{
	    	// Uses the shared dialog field; onPostExecute dismisses it on both success and
	    	// failure.
	    	progressDialog = ProgressDialog.show(DamagePartActivity.this, "Imprimiendo", "Espere un momento...", true, false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Boolean... params)
		{
			try
			{
				CService s = Global.business().currentService;
				CCompany c = companyInfoView.company;
				String textoLegal = authorizationView.getTextoLegal();
				boolean autorizacion = authorizationView.texto1CheckBox.isChecked();
				int tipo = 0;
				
				// A missing or non-numeric report type leaves tipo at 0.
				try {tipo = Integer.parseInt(Global.business().currentService.vehicleReportType);}
				catch (Exception ex) {}
				
				// Passes the signature canvas size together with the service, company, legal text
				// and authorization flag. Any exception is logged and turned into a false result.
				printer.printReport(
					DamagePartActivity.this, s, c, tipo,
					textoLegal, autorizacion,
					signaturesView.firmaClienteCanvas.getWidth(),
					signaturesView.firmaClienteCanvas.getHeight());
				
				return true;
			}
			catch (Exception e)
			{
				Log.write(DamagePartActivity.this,"Error imprimiendo parte: " + e.toString());
				return false;
			}
		}

	    @Override
	    protected void onPostExecute(Boolean success)
	    {
	    	if (!success)
	    		Utils.showMessage(DamagePartActivity.this, getString(R.string.print_fail), "EvneVel");
	    	
	    	progressDialog.dismiss();
	    }
	}
	
	// ENVIO DE COMUNICACION CON EL PARTE DE DAÑOS
	
	private boolean shareAction()
	{
		try
		{
			// With no PDF generated yet, pdfFile is null and this call throws. The exception is
			// caught and logged, and no chooser is shown.
			Uri uri = EfiFileProvider.getUriForFile(this, "com.evnevel.utils.EfiFileProvider",  pdfFile);
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("application/pdf");
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);	
			startActivity(Intent.createChooser(sendIntent,"Compartir el parte de daños"));
		}
		catch (Exception e)
		{
			Log.write(this, "Error shareAction: " + e.toString());
		}
		
		return true;
	}
	
	private boolean emailAction()
	{
		// Tells InsertEmailActivity which report to send; the PDF path travels in the
		// "partePdfFile" extra.
		Global.business().reportToSend = InsertEmailActivity.ReportType.DAMAGE_PART;
	
		Intent i = new Intent(this, InsertEmailActivity.class);
		Bundle extras = new Bundle();
		
		i.removeExtra("partePdfFile");
		
		try
		{
			// A null pdfFile throws here, so the email screen is not opened and only a debug log
			// is written.
			extras.putString("partePdfFile", pdfFile.getAbsolutePath());
			i.putExtras(extras);	
			startActivity(i);
		}
		catch (Exception e) {android.util.Log.d("error enviando email", e.toString());}
		
		return true;
	}
	
	private class TaskPrintCompanyData extends AsyncTask<CCompany, CCompany, CCompany>
	{
		@Override
	    protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(DamagePartActivity.this, "Cargando info", "Espere un momento...", true, false);
			progressDialog.show();
		}
		
		@Override
		protected CCompany doInBackground(CCompany... arg0)
		{
			try 
			{
				// An exception is logged and yields an empty CCompany instead of null, so
				// printCompanyData can still run.
				return Global.business().getCompanyInformation(Global.business().currentService.companyId);
			}
			catch (Exception e)
			{
				Log.write(DamagePartActivity.this, "Error obteniendo info compania (serv " + Global.business().currentService.id + "): " + e.toString());
			}
			
			return new CCompany();
		}

	    @Override
	    protected void onPostExecute(CCompany company)
	    {
	    	progressDialog.dismiss();
	        companyInfoView.company = company;
	        companyInfoView.printCompanyData();
	    }
	}

	@Override
	public void onClick(View v)
	{
		if (v == continueButton)
		{
			currentPage = 1;
			
			continueButton.setVisibility(LinearLayout.GONE);
			
			// When the report was already sent, accept is not offered and the PDF button takes its
			// place.
			if (service.damageReportSent)
			{
				acceptButton.setVisibility(LinearLayout.GONE);
				generatePdfButton.setVisibility(LinearLayout.VISIBLE);
			}
			else
				acceptButton.setVisibility(LinearLayout.VISIBLE);
			
			rightLayout.setVisibility(LinearLayout.VISIBLE);
			leftLayout.setVisibility(LinearLayout.GONE);
			
			CService s = Global.business().currentService;
			String nombreColaborador = s.company;
			String nombreConductor = s.contactName;
			String dniConductor = clientInfoView.getDniConductor();
			String direccion = s.destineAddress;
			// Falls back to "" while the company is still loading, so this argument is never null
			// in replaceText.
			String nombreAseguradora = (companyInfoView.company != null) ? companyInfoView.company.name : "";
			
			// Runs on each visit to page 1, so a changed ID shows up when the user continues
			// again.
			authorizationView.replaceText(nombreAseguradora, nombreConductor, dniConductor, direccion, nombreColaborador);
			
			scrollView.setScrollY(0);			
		}
		else if (v == acceptButton)
		{
			// se muestra la modal
			progressDialog = ProgressDialog.show(this, "Guardando", "Espere un momento...", true, false);

			// se realiza la actualizacion en segundo plano
			new SaveDamagePartTask().execute();
		}
		else if (v == generatePdfButton)
		{
			currentPage = 2;
			
			acceptButton.setVisibility(LinearLayout.GONE);
			rightLayout.setVisibility(LinearLayout.GONE);
			printLayout.setVisibility(LinearLayout.VISIBLE);
			scrollView.setScrollY(0);
			generatePdfButton.setVisibility(LinearLayout.GONE);
			// Not dismissed in this method; endSendParte dismisses the dialog once the PDF task
			// ends.
			progressDialog = ProgressDialog.show(this, "Generando parte", "Espere un momento...", true, false);
			
			printView.generate(this);
			scrollView.setScrollY(0);
		}
		else scrollView.setScrollY(0);
	}
	
	private class SaveDamagePartTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
	    public void onPreExecute(){
			// Widget values are read here on the UI thread before doInBackground runs. The booster
			// becomes "1" or "0", and the vehicle type is the spinner position as a string, so the
			// third entry gives "2".
			Global.business().currentService.contactDni = clientInfoView.getDniConductor();
			Global.business().currentService.vehicleKms = clientInfoView.kmEditText.getText().toString();
			Global.business().currentService.booster = authorizationView.getAutorizacionPinzas() + "";
			Global.business().currentService.equipment = parteFormView.getEquipamiento();
			Global.business().currentService.clientSignature = signaturesView.firmaClienteCanvas.encode();
			Global.business().currentService.destineSignature = signaturesView.firmaDestinoCanvas.encode();
			Global.business().currentService.vehicleReportType = parteFormView.tipoVehiculoSpinner.getSelectedItemPosition() + "";
			Global.business().currentService.damageReport = parteFormView.parteCanvas.encode();
		}
	    
	    @Override
	    protected Void doInBackground(Void... params)
	    {
	    	// cada vez que se guarda un parte hay que enviarlo al servidor
	        Global.business().sendReport(getApplicationContext(), Global.business().currentService);

	        try
	        {
	        	// The report is marked as sent only after sendReport returns. A failing save is
	        	// only printed, so the in-memory flag stays true and the buttons still switch.
	        	Global.business().currentService.damageReportSent = true;
				Global.business().currentService.save();
			}
	        catch (Exception e)
	        {
				e.printStackTrace();
			}
	        
	        return null;
	    }
	    
	    @Override
	    public void onPostExecute(Void result)
	    {
	    	// Dismisses the "Guardando" dialog opened in onClick.
	    	progressDialog.dismiss();

	    	acceptButton.setVisibility(LinearLayout.GONE);
	    	generatePdfButton.setVisibility(LinearLayout.VISIBLE);
	    }
	}
	
	// AQUI EMPIEZA LA GENERACION DEL PDF DEL PARTE Y EL BLOQUEO DE LAS COSAS
	
	public void executeSendTask()
	{
		// Public entry point for the PDF stage; each call builds and writes a new document.
		new SendDamagePartAsyncTask().execute();
	}
	
	private class SendDamagePartAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private PdfDocument document;
		private Bitmap bitmap;

		@Override
	    public void onPreExecute()
		{
			// The bitmap and the PDF page are drawn here because views must be drawn on the UI
			// thread; only the file writing runs in doInBackground.
			bitmap = Bitmap.createBitmap(printView.getWidth(),printView.getHeight(), Bitmap.Config.ARGB_8888);
			document = prepareSendParte(bitmap);
		}
	    
	    @Override
	    protected Void doInBackground(Void... params)
	    {
	    	sendParte(document, bitmap);
	        return null;
	    }
	    
	    @Override
	    public void onPostExecute(Void result)
	    {
	    	endSendParte();
	    }
	}
	
	private PdfDocument prepareSendParte(Bitmap mBufferBitmap)
	{
		continueButton.setVisibility(LinearLayout.INVISIBLE);
		acceptButton.setVisibility(LinearLayout.INVISIBLE);
		parteFormView.hideViewsOnSave();
		authorizationView.hideViewsOnSave();
		signaturesView.hideViewsOnSave();
		
		// The print view must already be laid out, because a zero width or height makes
		// Bitmap.createBitmap throw.
		PdfDocument document = layoutToPdfPage(printView);
		
		Canvas mCanvas = new Canvas(mBufferBitmap);
		printView.draw(mCanvas);
		
		return document;
	}
	
	private void sendParte(PdfDocument parteDocument, Bitmap parteBitmap)
	{
		CService s = Global.business().currentService;
		// This gives e.g. ".../Pictures//EvneVelV2/". java.io.File collapses the doubled
		// separator.
		String carpeta = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator
				+ "/EfiAsistenciaV2/";

		File pdf = null;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String ruta = carpeta;
			File file = new File(ruta);
			
			// se crea la carpeta si no existe
			if (!file.exists())
				file.mkdirs();
			
			// Each service gets one file, so service id 57 gives "parteServicio_57.pdf". An
			// existing file is reused, and FileOutputStream overwrites its contents.
			ruta = carpeta + "parteServicio_" + s.id + ".pdf";
			pdf = new File(ruta);
			
			if (!pdf.exists())
			{
				try
				{
					pdf.createNewFile();
				}
				catch (IOException e) {e.printStackTrace();}
			}
			
			Log.write(this, "EFI Archivos creados correctamente: " + pdf.getName() + " y " + pdf.getName());
		}
		
		FileOutputStream outputStream;
		
		// When storage is not mounted, pdf stays null and nothing is written. pdfFile then keeps
		// its previous value, so share and email get no new file.
		if (pdf != null)
		{
			try
			{
				outputStream = new FileOutputStream(pdf);
				parteDocument.writeTo(outputStream);
				pdfFile = pdf;
			}
			catch (IOException e) {Log.write(this, "Error generando parte: " + e.toString());}
		}
		
		// Closed on every path, so the document cannot be written again afterwards.
		parteDocument.close();
	}
	
	private PdfDocument layoutToPdfPage(LinearLayout mView)
	{
        PdfDocument document = new PdfDocument();
        
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        
        // Builds a single page numbered 1, sized to the view's current width and height in pixels.
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create());
		Canvas canvas = page.getCanvas();
		Paint paint = new Paint();
		
		// Fills the page white first, so areas the view leaves transparent come out white.
		paint.setColor(Color.parseColor("#ffffff"));
		canvas.drawPaint(paint);
		mView.draw(canvas);
		
		paint.setColor(Color.BLUE);
		canvas.drawBitmap(bitmap, 0, 0 , null);
		document.finishPage(page);
		
		return document;
	}
	
	private void endSendParte()
	{
		// Null-checked because the field may not yet hold a dialog.
		if (progressDialog != null)
			progressDialog.dismiss();
		
		parteFormView.showViewsPostSave();
		signaturesView.showViewsPostSave();
		continueButton.setVisibility(LinearLayout.GONE);
		acceptButton.setVisibility(LinearLayout.GONE);
		// Requires onCreateOptionsMenu to have run, since setShareMenuVisible reads the saved
		// menu.
		setShareMenuVisible(true);		
	}
	
	private void setShareMenuVisible(boolean visible)
	{
		// Looks up the three items on each call; a null menu makes this line throw.
		MenuItem emailItem = menu.findItem(R.id.emailItem);
	    MenuItem shareItem = menu.findItem(R.id.shareItem);
	    MenuItem printItem = menu.findItem(R.id.printItem);
	    
		emailItem.setVisible(visible);
		shareItem.setVisible(visible);
	    printItem.setVisible(visible);
	}
	
	@Override
	protected void onClickReturn()
	{
		// Page navigation applies only while the report is unsent. Back on page 1 returns to page
		// 0, back on page 2 closes the screen, and every other case goes to the base class.
		if ((currentPage != 0) && (!service.damageReportSent))
		{
			if (currentPage == 1)
			{
				currentPage--;
				continueButton.setVisibility(LinearLayout.VISIBLE);
				acceptButton.setVisibility(LinearLayout.GONE);
				leftLayout.setVisibility(LinearLayout.VISIBLE);
				rightLayout.setVisibility(LinearLayout.GONE);
			}
			else if (currentPage == 2)
				finish();		
		}
		else super.onClickReturn();
	}

	/**
	 * These accessors expose the child views to other code that holds this activity.
	 */
	public SignaturesView getSignaturesView()
	{
		return signaturesView;
	}
	
	public PartFormView getPartFormView()
	{
		return parteFormView;
	}
	
	public AuthorizationView getAuthorizationView()
	{
		return authorizationView;
	}
	
	public ClientInfoView getClientInfoView()
	{
		return clientInfoView;
	}
	
	public CompanyInfoView getCompanyInfoView()
	{
		return companyInfoView;
	}
}
