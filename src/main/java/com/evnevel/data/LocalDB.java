/*
 * Opens the app's SQLite database and builds one LocalDBTable wrapper per stored model class,
 * exposing each as a public field for the rest of the app. Each LocalDBTable constructor creates
 * its table if absent and tries to add a column for every model field, and all those constructors
 * run inside one transaction in create(). reset() deletes the database file and runs the same
 * setup again, replacing the sqlite handle and every table field.
 */
package com.evnevel.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evnevel.business.CBase;
import com.evnevel.business.CCompany;
import com.evnevel.business.CDriver;
import com.evnevel.business.CMessageIn;
import com.evnevel.business.CMessageOut;
import com.evnevel.business.CRisToSend;
import com.evnevel.business.CService;
import com.evnevel.business.CSucursal;
import com.evnevel.business.CTowTruck;
import com.evnevel.business.PictureToSend;
import com.evnevel.business.eficarset.CarsetDBJson;
import com.evnevel.business.eficarset.CarsetPicture;
import com.evnevel.utils.common.Log;

public class LocalDB
{
	// nombre de la base de datos y prefijo de todas las tablas.
	private static final String DB_NAME = "evnevel";
	/**
	 * LocalDBTable prepends this to every table name, e.g. "servicios" becomes "EfiV15servicios".
	 * Changing it makes the code create and use a new set of tables.
	 */
	public static final String TABLE_PREFIX = "EfiV15";

	// Nombres de las tablas.
	private static final String TABLE_SERVICIOS = "servicios";
	private static final String TABLE_DRIVERS = "drivers";
	private static final String TABLE_EMPRESAS = "empresas";
	private static final String TABLE_ONLINE_DATAS = "onlineDatas";
	private static final String TABLE_GRUAS = "gruas";
	private static final String TABLE_BASES = "bases";
	private static final String TABLE_BASES_SUCURSALES = "bases_sucursales";
	private static final String TABLE_MENSAJES_ENTRANTES = "mensajes_entrantes";
	private static final String TABLE_MENSAJES_PENDIENTES = "mensajes_pendientes";
	private static final String TABLE_ERRORS = "errors";
	private static final String TABLE_RIS_TO_SEND = "risToSend";
	private static final String TABLE_PICTURES_TO_SEND = "picturesToSend";
	private static final String TABLE_CARSET_JSON = "carset_json";
	private static final String TABLE_CARSET_PICTURES_TO_SEND = "carestPicturesToSend";

	// Tablas de la BBDD.
	public LocalDBTable<CService> servicios;
	public LocalDBTable<CarsetDBJson> carsetJson;
	public LocalDBTable<CTowTruck> gruas;
	public LocalDBTable<CBase> bases;
	public LocalDBTable<CSucursal> sucursales;
	public LocalDBTable<CMessageIn> mensajesEntrantes;
	public LocalDBTable<CMessageOut> mensajesPendientes;
	public LocalDBTable<CDriver> drivers;
	public LocalDBTable<CCompany> empresas;
	public LocalDBTable<CRisToSend> risToSend;
	public LocalDBTable<PictureToSend> picturesToSend;
	public LocalDBTable<CarsetPicture> pendientCarsetPictures;

	// Objetos de android para acceder a la BBDD.
	public SQLiteDatabase.CursorFactory cursor;
	/**
	 * LocalDBTable runs its execSQL and query calls directly on this handle; reset() replaces it.
	 */
	public SQLiteDatabase sqlite;


	/**
	 * Constructor en el que se inicializan las tablas.
	 *
	 * @param context Contexto en el que se cargará la clase
	 */
	public LocalDB(Context context) throws Exception
	{
		this.init(context);
	}

	/**
	 * Abre o crea la BBDD y crea sus tablas.
	 */
	private void init(Context context)
	{
		try
		{
			this.sqlite = context.openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
			// Tables are built only after the database opens. If opening throws, the exception is
			// only printed, and on first construction the handle and table fields stay null.
			this.create(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Metodos para crear o resetear la BBDD virgen.
	public void reset(Context context)
	{
		// Deletes the database file and then reopens it through init(), which recreates every
		// table empty.
		context.deleteDatabase(DB_NAME);
		init(context);
	}

	/**
	 * Este metodo crea todas las tablas de la BBDD *
	 */
	private void create(Context context)
	{
		try
		{
			// Wraps all table creation in one transaction. setTransactionSuccessful() is reached
			// only if every constructor returns; LocalDBTable catches its own SQL errors, so this
			// catch sees only what escapes them.
			this.sqlite.beginTransaction();
			this.servicios = new LocalDBTable<>(this, CService.class, TABLE_SERVICIOS);
			this.carsetJson = new LocalDBTable<>(this, CarsetDBJson.class, TABLE_CARSET_JSON);
			this.gruas = new LocalDBTable<>(this, CTowTruck.class, TABLE_GRUAS);
			this.bases = new LocalDBTable<>(this, CBase.class, TABLE_BASES);
			this.sucursales = new LocalDBTable<>(this, CSucursal.class, TABLE_BASES_SUCURSALES);
			this.mensajesEntrantes = new LocalDBTable<>(this, CMessageIn.class, TABLE_MENSAJES_ENTRANTES);
			this.mensajesPendientes = new LocalDBTable<>(this, CMessageOut.class, TABLE_MENSAJES_PENDIENTES);
			this.drivers = new LocalDBTable<>(this, CDriver.class, TABLE_DRIVERS);
			this.empresas = new LocalDBTable<>(this, CCompany.class, TABLE_EMPRESAS);
			this.risToSend = new LocalDBTable<>(this, CRisToSend.class, TABLE_RIS_TO_SEND);
			this.picturesToSend = new LocalDBTable<>(this, PictureToSend.class, TABLE_PICTURES_TO_SEND);
			this.pendientCarsetPictures = new LocalDBTable<>(this, CarsetPicture.class, TABLE_CARSET_PICTURES_TO_SEND);
			this.sqlite.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Log.write(context, "Error creando base de datos SQLite");
		}
		finally
		{
			// Ends the transaction even when an exception was caught; it is committed only if it
			// was marked successful.
			this.sqlite.endTransaction();
		}
	}
}
