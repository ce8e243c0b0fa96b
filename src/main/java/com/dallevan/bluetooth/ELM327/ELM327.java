/*
 * Drives an ELM327-style OBD-II adapter over a Bluetooth RFCOMM socket by writing text commands
 * and reading back text replies. Initialize finds the bonded device named "OBDII" and opens the
 * socket through connect. initializeELM then resets the adapter, selects automatic protocol, and
 * getUsedProtocol records which protocol answered. Each exchange follows one pattern: SendCommand
 * clears the shared strbuffer and writes the command with a carriage return, the caller sleeps,
 * and fillBuffer appends whatever bytes have arrived. The error-code, freeze-frame and
 * supported-PID routines parse that shared buffer, and listeners receive status and value
 * callbacks.
 */
package com.dallevan.bluetooth.ELM327;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.evnevel.utils.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ELM327
{
	//constantes
		static final String SUPPORTED_DATA = "0100";
		/**
		 * AT-prefixed strings are adapter commands; the two-digit ones are OBD-II service requests
		 * to the vehicle, whose replies start with the service number plus 0x40, so 03 is answered
		 * by 43.
		 */
		static final String GET_PROTOCOL = "ATDP";
		static final String GET_NUM_PROTOCOL = "ATDPN";
		static final String GET_ERRORS = "03";
		static final String DEL_ERRORS = "04";
		static final String GET_ERRORS_MODE7 = "07";
		static final String SET_PROTOCOL_0 = "ATSP0"; //autodetect protocol
		static final String RESET = "ATZ";
		static final String SOFTRESET = "ATWS";	
	
	//Variables
		List<IELM327Listener> listeners = new ArrayList<IELM327Listener>();
		/**
		 * Passed to createRfcommSocketToServiceRecord in connect.
		 */
		private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		BluetoothAdapter mBluetoothAdapter = null;
		BluetoothDevice obdDevice = null;		
		InputStream instr = null;
		OutputStream ostr = null;		
		byte [] buffer;
		boolean encontrado = false;
		boolean emparejado = false;
		String currentCommand = "";
		boolean connected = false;	
		/**
		 * Shared text accumulator: SendCommand clears it, fillBuffer appends to it and the parsers
		 * read it, so exchanges must not overlap or their replies mix.
		 */
		String strbuffer = "";
		String protocol = "";
		/**
		 * Set from 1 to 9 by processGetProtocol and read by wait_time to pick the reply delay;
		 * while it is 0, wait_time does not sleep.
		 */
		int protocol_number = 0;
		boolean init = false;
		/**
		 * PID number last chosen by selectNextPID; the rotation resumes from its position in
		 * pidsToRead.
		 */
		int pid_index = 0;
		boolean socketConnected = false;
		PIDs pids = new PIDs();
		/**
		 * PIDs polled in rotation by ConnectedThread; getPidsToRead hands out this same list, so
		 * changes made through it affect polling.
		 */
		List<Integer> pidsToRead = new ArrayList<Integer>();
		int readsCount = 0;
		/**
		 * Counts -1 reports in onELMStatusChanged and is reset to 0 once listeners have been told.
		 */
		int discoveryIntents = 0;
		
	
	//getters y setters
	public String getProtocol()
	{
		return protocol;
	}
	
	public void addPidToRead(int pid)
	{
		pidsToRead.add(pid);
	}
	
	public void clearPidsToRead()
	{
		pidsToRead.clear();
	}
	
	public PIDs getPids()
	{
		return pids;
	}
	
	public List<Integer> getPidsToRead()
	{
		return pidsToRead;
	}
		
	public void addListener(IELM327Listener listener)
	{
		listeners.add(listener);
	}
	
	public void removeListener(IELM327Listener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Units are looked up by position in pids.items, so index must be a valid position there.
	 */
	public void onValueChanged(int index, double value)
	{
		for(IELM327Listener listener : listeners)
			listener.OnValueChanged(index, value, pids.items.get(index).getUnits());
	}
	
	/**
	 * A routine of -1 reaches listeners only on every second call; the first call restarts
	 * Bluetooth discovery instead. Any other value is forwarded at once. Example: two -1 calls
	 * give one discovery restart, then one listener call, with the counter back at 0.
	 */
	public void onELMStatusChanged(int routine)
	{
		if(routine == -1)
		{
			discoveryIntents++;
			if(discoveryIntents >= 2)
			{
				discoveryIntents = 0;
				for(IELM327Listener listener : listeners)
					listener.OnELMStatusChanged(routine);	
			}
			else
			{
				mBluetoothAdapter.cancelDiscovery();
				mBluetoothAdapter.startDiscovery();
			}
		}
		else if(routine == 0)
		{
			for(IELM327Listener listener : listeners)
				listener.OnELMStatusChanged(routine);
		}
		else
			for(IELM327Listener listener : listeners)
				listener.OnELMStatusChanged(routine);	
		
	}
	
	//metodos
	public boolean Initialize(Context context)
	{	
		// Result is true only when the radio is on, a bonded "OBDII" device exists, the socket
		// connects and a protocol is detected.
		boolean vinit = false;
		
		//si es inferior a Honeycomb
		if (Build.VERSION.SDK_INT < 11)
		{
			try
			{
				// On API levels below 11 a Looper is prepared for the calling thread;
				// Looper.prepare throws if the thread already has one, and that exception is
				// logged and ignored.
				Looper.prepare();	
			}
			catch(Exception e)
			{
				Log.write(context,e);
			}			
		}	
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)
			return false;
		
		// Discovery is cancelled first because an ongoing discovery slows down RFCOMM connections.
		mBluetoothAdapter.cancelDiscovery();		
		
		//recuperamos los dispositivos emparejados
		Set<BluetoothDevice> deviceSet = mBluetoothAdapter.getBondedDevices();
		// If several bonded devices carry that name, the last one iterated is used; when none
		// matches, obdDevice keeps whatever value it already held.
		for(BluetoothDevice device : deviceSet)
			if(device.getName().equals("OBDII"))
				obdDevice = device;
		
		if(obdDevice == null)
			return false;
		
		//nos conectamos
		if(connect(context))
		{
			try
			{
				// An interrupt during initializeELM's fixed sleeps counts as failure.
				vinit = initializeELM(context);			
			}
			catch(InterruptedException e)
			{
				vinit = false;
			}
		}	
		return vinit;
	}
	
	/**
	 * Repeats the adapter and device lookup of Initialize and reopens the socket without
	 * re-running the adapter script; SendCommand calls it after a failed write.
	 */
	private boolean reconnect(Context context)
	{		
		//si es inferior a Honeycomb
		if (Build.VERSION.SDK_INT < 11)
		{
			try
			{
				Looper.prepare();	
			}
			catch(Exception e)
			{
				Log.write(context,e);
			}			
		}	
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)
			return false;
		
		mBluetoothAdapter.cancelDiscovery();		
		
		//recuperamos los dispositivos emparejados
		Set<BluetoothDevice> deviceSet = mBluetoothAdapter.getBondedDevices();
		for(BluetoothDevice device : deviceSet)
			if(device.getName().equals("OBDII"))
				obdDevice = device;
		
		if(obdDevice == null)
			return false;
		
		return connect(context);		
	}
	
	/**
	 * First tries a socket for MY_UUID. If connecting throws IOException, it calls the
	 * createRfcommSocket(int) method by reflection on channel 1 and connects that. Returns false
	 * only when this second attempt fails; on success instr and ostr are the new socket's streams.
	 */
	private boolean connect(Context context)
	{		
		mBluetoothAdapter.cancelDiscovery();
		
		BluetoothSocket socket = null;	
		try
		{
			socket = obdDevice.createRfcommSocketToServiceRecord(MY_UUID);			
		}
		catch(Exception e)
		{
			Log.write(context,"Error creando socket 1");
		}
		
		try
		{		
    		socket.connect();
    		instr = socket.getInputStream();
    		ostr = socket.getOutputStream();     			 
		}
		catch(IOException e)
		{			
			try
			{
				Method m = obdDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
				socket = (BluetoothSocket) m.invoke(obdDevice , 1);
				
				socket.connect();
				instr = socket.getInputStream();
	    		ostr = socket.getOutputStream(); 
			}	
			catch(Exception ex)
			{
				Log.write(context,"Error creando socket 2");
				return false;
			}				
		}
		return true;
	}
	
	public void Finalize(Context context)
	{
		Log.write(context,"Finalize ELM");
		// Both closes share one try, so an exception from closing instr skips closing ostr.
		try
		{
			if (instr != null)
				instr.close();
			if (ostr != null)
				ostr.close();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		obdDevice = null;
		mBluetoothAdapter = null;	
	}
	
	/**
	 * An empty pidsToRead makes ConnectedThread only wait, and the empty currentCommand stops
	 * reply parsing.
	 */
	public void stopGettingValue()
	{
		pidsToRead.clear();
		currentCommand = "";
	}
	
	/**
	 * Sends service 03 up to three times, sleeping 2 s after each send and 1 s between attempts,
	 * and stops at the first non-empty result. A NO DATA reply counts as a result and returns ["NO
	 * DATA"]. Any exception ends the loop with the last parsed list.
	 */
	public List<String> getErrorCodes(Context context)
	{
		List<String> errors = new ArrayList<String>();
		int count = 0;
		
		try
		{
			while(true)
			{
				//limpiamos el buffer
				fillBuffer();		
				// Reading before sending drains leftover bytes so an earlier reply does not mix
				// into this one.
				strbuffer = "";
			
				//enviamos el comando de obtener errores
				SendCommand(context, GET_ERRORS);
				
				Log.write(context, "COMMAND SENT -> " +GET_ERRORS);
				
				// Only one read follows the wait, so only bytes that arrived within 2 s, at most
				// 1024, are parsed.
				Thread.sleep(2000);
			
				//leemos los datos provenientes del vehiculo
				fillBuffer();
				
				Log.write(context, "BUFFER -> " + strbuffer);
						
				errors = processErrors(strbuffer);
				
				if(errors.size() > 0)
					break;
				
				count++;
				
				Thread.sleep(1000);
			
				if(count == 3)
					break;
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return errors;					
	}
	
	/**
	 * Same retry loop as getErrorCodes, but with service 07.
	 */
	public List<String> getErrorCodesMode7(Context context)
	{
		List<String> errors = new ArrayList<String>();
		int count = 0;
		
		try
		{
			while(true)
			{
				//limpiamos el buffer
				fillBuffer();		
				strbuffer = "";
			
				//enviamos el comando de obtener errores
				SendCommand(context, GET_ERRORS_MODE7);
				
				Log.write(context, "COMMAND SENT -> " +GET_ERRORS_MODE7);
				
				Thread.sleep(2000);
	
				//leemos los datos provenientes del vehiculo
				fillBuffer();
				
				Log.write(context, "BUFFER -> " + strbuffer);
				
				errors = processErrors(strbuffer);
	
				if(errors.size() > 0)
					break;
				
				count++;
				
				Thread.sleep(1000);
				
				if(count == 3)
					break;
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return errors;					
	}
	
	/**
	 * Sends service 04 and drains the reply after 2 s; the reply is not inspected, so the caller
	 * gets no success indication.
	 */
	public void deleteErrors(Context context)
	{
		try
		{
			SendCommand(context, DEL_ERRORS);
			Thread.sleep(2000);
			fillBuffer();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	/**
	 * Sends 0100 up to 20 times, 500 ms apart, until the buffer holds "41 00" followed later by
	 * the > prompt. Only the slice from "41 00" up to the prompt goes to processSuporterDatas.
	 * After 20 misses the supported flags are left as they were.
	 */
	private void getSupportedDatas(Context context) throws InterruptedException
	{
		//enviamos el comando de datos soportados
		boolean recibido = false;		
		
		int count = 0;
		
		//buscamos la respuesta del vehiculo
		while(true)
		{			
			strbuffer = "";
			SendCommand(context, SUPPORTED_DATA);			
			Thread.sleep(500);
			fillBuffer();
			if(strbuffer.split(" ").length > 2)
				if(strbuffer.contains("41 00") && strbuffer.contains(">"))
				{
					int ti = strbuffer.indexOf("41 00");
					int tf = strbuffer.indexOf(">", ti);
					if(tf > ti)
					{
						recibido = true;
						strbuffer = (String) strbuffer.subSequence(ti, tf);
						break;
					}					
				}
			
			count++;
			
			if(count == 20)
				break;
		}
		
		if(recibido)
		{
			//procesamos los pids disponibles
			processSuporterDatas(strbuffer);
		}
	}	
	
	/**
	 * Delay before reading a reply, chosen by protocol: 200 ms for 1-2, 300 ms for 3-5, 100 ms for
	 * the CAN protocols 6-9. Any other number returns at once, and interruptions are swallowed.
	 */
	private void wait_time()
    {
    	try
    	{
    		switch(protocol_number)
    		{
    			case 1:
    				Thread.sleep(200);
    				break;
    			case 2:
    				Thread.sleep(200);
    				break;
    			case 3:
    				Thread.sleep(300);
    				break;
    			case 4:
    				Thread.sleep(300);
    				break;
    			case 5:
    				Thread.sleep(300);
    				break;
    			case 6:
    				Thread.sleep(100);
    				break;
    			case 7:
    				Thread.sleep(100);
    				break;
    			case 8:
    				Thread.sleep(100);
    				break;
    			case 9:
    				Thread.sleep(100);
    				break;
    		}		
    		    		
    	}
    	catch(Exception e1)
    	{    		
    	}
    }
	
	/**
	 * Runs a fixed script of resets and queries with sleeps totalling about 15 s. Only the ATWS
	 * send result and the final protocol detection decide the outcome; the other replies are
	 * drained and discarded.
	 */
	private boolean initializeELM(Context context) throws InterruptedException
	{
		//nos esperamos un poco
		Log.write(context,"Bluetooth conectado...");
		Thread.sleep(2000);
		
		//reseteamos el dispositivo
		if(!SendCommand(context, SOFTRESET))
		   return false;
		
		Thread.sleep(2000);
		fillBuffer();
		
		//reseteamos
		SendCommand(context, RESET);
		Thread.sleep(200);
		fillBuffer();
		
		//configuramos el autoprotocolo
		SendCommand(context,SET_PROTOCOL_0);
		// The 5 s waits after ATSP0 and the first 0100 give the adapter time to search for the
		// vehicle's protocol.
		Thread.sleep(5000);
		fillBuffer();
		
		//enviamos un pid para identificar el protocolo
		SendCommand(context, SUPPORTED_DATA);
		Thread.sleep(5000);
		fillBuffer();
		
		// These repeated ATDP and 0100 queries only flush the link; their replies are drained, not
		// parsed.
		SendCommand(context, GET_PROTOCOL);
		Thread.sleep(200);
		fillBuffer();
		
		SendCommand(context, SUPPORTED_DATA);
		Thread.sleep(200);
		fillBuffer();
		
		SendCommand(context, GET_PROTOCOL);
		Thread.sleep(200);
		fillBuffer();
		
		SendCommand(context, GET_PROTOCOL);
		Thread.sleep(200);
		fillBuffer();
		
		//obtenemos el protocolo en uso
		if(getUsedProtocol(context))
		{						
		     return true;
		}
		
		return false;
	}
	
	/**
	 * Strips commas, copies each character's first byte in the platform charset and appends 13,
	 * the carriage return the adapter treats as end of command. Example: "01,0C" becomes the bytes
	 * of "010C" followed by 13. On a write IOException it reconnects once and rewrites. It returns
	 * false if reconnection fails or anything else throws, including the rewrite.
	 */
	private boolean SendCommand(Context context, String command)
	{
		//pasamos el comando a bytes
		try
		{
			String s = "";
			int c;
			
			// Cleared before sending so the next fillBuffer holds only this command's reply,
			// provided stale bytes were drained beforehand.
			strbuffer = "";
			
			//hacemos un replace de las comas
			String clean = command.replace(",", "");
			
			//vamos a pasar el comando a array de bytes
			byte[] data = new byte[clean.length() + 1];	
			
			c = 0;	
			
			while (c < clean.length()) 
			{
				s = clean.substring(c, c + 1);
				byte b = s.getBytes()[0];
				data[c] = b;
				c = c + 1;
			}
			data[data.length-1] = 13;
			
			try
			{
				ostr.write(data);
			}
			catch(IOException e)
			{
				Log.write(context,"Error enviando comando " + command + " ...");
				Log.write(context,e.getMessage());
				if(!reconnect(context))
				{
					Log.write(context,"No se pudo reconectar");
					return false;
				}
				else
					ostr.write(data);
			}
			
			
			return true;
			 
		}
		catch (Exception e1)
		{
			Log.write(context, "Error 2 enviando comando " + command + " ...");
			Log.write(context,e1.getMessage());
			return false;
		}
	}
	
	/**
	 * Sends ATZ without waiting or reading, and returns true whatever SendCommand reports.
	 */
	public boolean reset(Context context)
	{		
		SendCommand(context, RESET);
		return true;
	}
	
	/**
	 * First requests PID 02 of freeze frame 00 through service 02 to get the code that stored the
	 * frame; with no code, the frame is returned without PID values. Otherwise it requests each
	 * pids.items position from 3 to 31 as 02 pp 00, waiting 2 s per PID, and converts the A and B
	 * bytes with pids.getValue. Any exception stops collection and returns what was gathered so
	 * far.
	 */
	@SuppressWarnings("unused")
	public FreezeFrame getFreezeFrame(Context context)
	{
		int i = 0;
		FreezeFrame freezeFrame = new FreezeFrame();
		
		try
		{
			//enviamos el comando 020200 (DTC y PIDs)
			SendCommand(context,"020200");
			wait_time();
			fillBuffer();
			
			//extraemos la informacion del DTC
			String code = extractDTC(strbuffer,2);			
			freezeFrame.setDtcCode(code);
			
			//si existe un codigo DTC asociado al FF
			String strDTC = freezeFrame.getDtcCode();
			if(strDTC.equals(""))
				return freezeFrame;			
			
			//ahora obtenemos los valores del FF
			for(PID pid : pids.items)
			{				
				if(i > 2)
					if(i < 32)
					{
						SendCommand(context,"02" + pids.getCommand(i) + "00");
						Thread.sleep(1000);
						fillBuffer();
						Thread.sleep(1000);
						//quitamos el caracter >
						strbuffer = strbuffer.replace(">", "");
						//extraemos los valores que nos devuelve
						String val1 = extractVal1(strbuffer, i);
						String val2 = extractVal2(strbuffer, i);
						
						int A = 0;
						int B = 0;							
						
						// Missing bytes count as 0, so a partial reply still yields a value.
						if(!val1.equals(""))
							A = Integer.parseInt(val1,16);
						if(!val2.equals(""))
							B = Integer.parseInt(val2,16);
						
						//le pedimos al objeto PIDs que nos devuelva el valor numerico calculado
						double value = pids.getValue(i, A, B);							
						
						freezeFrame.addPID(new PID(pid.getName(), pid.getUnits(), true, value));
					}
				i++;
			}
		}
		catch(Exception e)
		{	
		}
				
		return freezeFrame;				
	}
	
	private String extractVal1(String val, int pid)
	{	
		// pid is written in upper-case hex, as the reply echoes it, and zero-padded to two digits,
		// so 12 gives "0C". Tokens after "42 pp" are frame, A and B.
		String svPid = Integer.toHexString(pid).toUpperCase();
		if(svPid.length() == 1)
			svPid = "0" + svPid;
		if(val.contains("42 " + svPid))
		{
			// Example: for pid 12 the reply "42 0C 00 1A F8" splits into five tokens, so
			// extractVal1 returns "1A" and extractVal2 "F8".
			int ti = val.indexOf("42 " + svPid);
			String cadena = val.substring(ti);			
			String[] datos = cadena.split(" ");
			
			if(datos.length > 3)
				return datos[3];			
		}
		return "";
	}
	
	/**
	 * Same search as extractVal1 but returns token 4, the B byte, or "" when fewer than five
	 * tokens are present.
	 */
	private String extractVal2(String val, int pid)
	{
		String svPid = Integer.toHexString(pid).toUpperCase();
		if(svPid.length() == 1)
			svPid = "0" + svPid;
		if(val.contains("42 " + svPid))
		{
			int ti = val.indexOf("42 " + svPid);
			String cadena = val.substring(ti);			
			String[] datos = cadena.split(" ");
			
			if(datos.length > 4)
				return datos[4];			
		}
		return "";
	}
	
	/**
	 * The PID is formatted in decimal here; with the caller's pid 2 it searches for "42 02".
	 * Tokens 3 and 4 join into a four-digit code, and "0000" means no code. Example: "42 02 00 01
	 * 33" gives "0133", translated to "P0133".
	 */
	private String extractDTC(String val, int pid)
	{
		String svPid = Integer.toString(pid);
		if(svPid.length() == 1)
			svPid = "0" + svPid;
		boolean b = val.contains("42 " + svPid);
		if(b)
		{
			int ti = val.indexOf("42 " + svPid);
			String cadena = val.substring(ti);			
			String code = cadena.replace(">", "");
			String[] datos = code.split(" ");
			
			String dtc = "";
			
			if(datos.length > 3)
				if(datos.length > 4)
				{
					dtc = datos[3] + datos[4];
					if(dtc.equals("0000"))
						return "";
					return translateErrorCode(dtc);
				}
		}
		return "";
	}
	
	/**
	 * Sends ATDPN up to 20 times, 500 ms apart plus 200 ms after each miss, until
	 * processGetProtocol recognises a protocol, and returns whether it did.
	 */
	private boolean getUsedProtocol(Context context)
	{
		boolean recibido = false;
		int count = 0;
		
		try
		{		
			while(true)
			{
				strbuffer = "";
				SendCommand(context, GET_NUM_PROTOCOL);
				
				//esperamos la respuesta
				Thread.sleep(500);			
				fillBuffer();
				//procesamos el protocolo recibido
				recibido = processGetProtocol(strbuffer);
				
				if(!recibido)
				{
					Thread.sleep(200);
				}
				else
				{
					recibido = true;
					break;
				}
				
				count++;
				if(count == 20)
					break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return recibido;
	}	
	
	/**
	 * Requires the echoed "ATDPN" in the reply, then tests A1 to A9 in order, so when several
	 * appear the highest number wins. Only the A-prefixed codes are matched. protocol is not
	 * cleared first, so an earlier detection still makes this return true.
	 */
	private boolean processGetProtocol(String datos)
	{			
		//extraemos el comando que nos envio el dispositivo
		if(datos.contains("ATDPN"))
		{	
			if(datos.contains("A1"))
			{
				protocol = "SAE J1850 PWM (41.6 kbaud)";
				protocol_number = 1;
			}
			
			if(datos.contains("A2"))
			{
				protocol = "SAE J1850 VPW (10.4 kbaud)";
				protocol_number = 2;
			}
			
			if(datos.contains("A3"))
			{
				protocol = "ISO 9141-2 (5 baud init)";
				protocol_number = 3;
			}
			
			if(datos.contains("A4"))
			{
				protocol = "ISO 14230-4 KWP (5 baud init)";
				protocol_number = 4;
			}
			
			if(datos.contains("A5"))
			{
				protocol = "ISO 14230-4 KWP (fast init)";
				protocol_number = 5;
			}
			
			if(datos.contains("A6"))
			{
				protocol = "ISO 15765-4 CAN (11 bit ID, 500 kbaud)";
				protocol_number = 6;
			}
			
			if(datos.contains("A7"))
			{
				protocol = "ISO 15765-4 CAN (29 bit ID, 500 kbaud)";
				protocol_number = 7;
			}
			
			if(datos.contains("A8"))
			{
				protocol = "ISO 15765-4 CAN (11 bit ID, 250 kbaud)";
				protocol_number = 8;
			}
			
			if(datos.contains("A9"))
			{
				protocol = "ISO 15765-4 CAN (29 bit ID, 250 kbaud)";
				protocol_number = 9;
			}
					
			if(protocol.equals(""))
				return false;
			return true;	
		}		
		return false;
	}
	
	/**
	 * Parses one mode 01 reply. extractFrame cuts it out of the buffer, token 0 gives the PID
	 * index through getIndex, tokens 3 and 4 are A and B in hex, and pids.getValue converts them
	 * before listeners are notified. Malformed frames are dropped silently. Text up to the first >
	 * is then removed from strbuffer; with no prompt the whole buffer is kept.
	 */
	@SuppressWarnings("unused")
	private void processDatas(String buffer) 
	{		
		int off1 = 0;
		int off2 = 0;
		double valor = 0.0;		
		
		//primero extraemos el PID
		String strdatos = extractFrame(buffer);
		// Example: "010C 41 0C 1A F8" gives index 12, A = 0x1A = 26 and B = 0xF8 = 248.
		String[] datos = strdatos.split(" ");
		if(datos.length > 3)
		{
			try
			{
				//off1
				if(!datos[3].equals(""))
					off1 = Integer.parseInt(datos[3],16);					
				//off2
				if(datos.length > 4)
					if(!datos[4].equals(""))
						off2 = Integer.parseInt(datos[4],16);
				
				// averiguamos el pid que se mando
				int index = getIndex(datos[0]);		
			
				//le pedimos al objeto PIDs que nos devuelva el valor numerico calculado
				valor = pids.getValue(index, off1, off2);			
				
				PID pid = pids.items.get(index);
					
				onValueChanged(index, valor);
			}
			catch(Exception e)
			{
				//a veces los datos que nos manda el vehiculo se pierden
				//o estan desorganizados, no sabemos exactamente porque
				//ignoramos estos datos y no le hacemos caso	
			}
		}
		strbuffer = strbuffer.substring(strbuffer.indexOf(">")+1);
	}
	
	/**
	 * Drops the two mode characters and reads the rest as hex: "010C" gives 12. Tokens shorter
	 * than four characters give 0.
	 */
	private int getIndex(String index)
	{
		if(index.length() >= 4)
		{
			String spid = index.substring(2);
			return Integer.parseInt(spid,16);
		}
		return 0;
	}
	
	/**
	 * Searches for the mode 01 commands of positions 0 to 32 in that order, not in order of
	 * appearance. Returns the text from the first match up to the buffer's first >, if that prompt
	 * comes after the match; otherwise "".
	 */
	private String extractFrame(String buffer)
	{		
		for(int i=0;i<33;i++)
		{
			String command = "01" + pids.getCommand(i);
			int ti = buffer.indexOf(command);
			int tf = buffer.indexOf(">");
			if(ti >= 0)
				if(tf > ti)
					return buffer.substring(ti,tf);
		}
		return "";
	}	
	
	/**
	 * Tokens 2 to 5 after "41 00" are the four bitmap bytes, and joined they give eight hex
	 * digits. Example: "41 00 BE 1F A8 13" gives "BE1FA813", which stringToIntArray expands into
	 * 32 flags, most significant bit first, for pids.setAviables.
	 */
	private void processSuporterDatas(String buffer)
	{
		//ajustamos el buffer para el procesamiento
		buffer = buffer.substring(buffer.indexOf("41 00"));
		//pasamos el array a un array de int
		String str = buffer.split(" ")[2] + buffer.split(" ")[3] + buffer.split(" ")[4] + buffer.split(" ")[5];
		int[] values = stringToIntArray(str);
		//le pedimos al pids que establezca según lo que esta extrayendo
		pids.setAviables(values);
		
	}
	
	/**
	 * The first hex digit selects the system letter and its following digit: 0-3 give P0-P3, 4-7
	 * give C0-C3, 8-B give B0-B3 and C-F give U0-U3. The remaining three digits are kept. Example:
	 * "4123" gives "C0123" and "0133" gives "P0133".
	 */
	private String translateErrorCode(String code)
	{
		String highdigit = code.substring(0,1);
		String dtc_letter = "";
		int d = Integer.parseInt(highdigit,16);
		
		mainswitch :
			switch(d)
			{				
				case 0:
					dtc_letter = "P0";
					break mainswitch;
				case 1:
					dtc_letter = "P1";
					break mainswitch;
				case 2:
					dtc_letter = "P2";
					break mainswitch;
				case 3:
					dtc_letter = "P3";
					break mainswitch;
				case 4:
					dtc_letter = "C0";
					break mainswitch;
				case 5:
					dtc_letter = "C1";
					break mainswitch;
				case 6:
					dtc_letter = "C2";
					break mainswitch;
				case 7:
					dtc_letter = "C3";
					break mainswitch;
				case 8:
					dtc_letter = "B0";
					break mainswitch;
				case 9:
					dtc_letter = "B1";
					break mainswitch;
				case 10:
					dtc_letter = "B2";
					break mainswitch;
				case 11:
					dtc_letter = "B3";
					break mainswitch;
				case 12:
					dtc_letter = "U0";
					break mainswitch;
				case 13:
					dtc_letter = "U1";
					break mainswitch;
				case 14:
					dtc_letter = "U2";
					break mainswitch;
				case 15:
					dtc_letter = "U3";
					break mainswitch;
				default:
					dtc_letter = "";
			}
		
		return dtc_letter + code.substring(1);
	}
	
	/**
	 * A colon marks the line-numbered multi-line layout, which goes to processErrorsType1; other
	 * replies go to processErrorsType2. The NO DATA test reads the strbuffer field, and each
	 * caller passes that same field.
	 */
	private List<String> processErrors(String buffer)
	{
		List<String> errors = new ArrayList<String>();	
		
		if(!strbuffer.contains("NO DATA"))
		{
			if(buffer.contains(":"))
				errors = processErrorsType1(buffer);
			else
				errors = processErrorsType2(buffer);
		}
		else
		{
			errors.add("NO DATA");
		}
		
		return errors;
	}
	
	/**
	 * Handles replies split into numbered lines, such as "0: 43 02 01 33 ...". After the header,
	 * each "n:" marker is cut out together with its surrounding characters, joining the lines into
	 * one token stream that is read in pairs.
	 */
	private List<String> processErrorsType1(String buffer)
	{
		List<String> errors = new ArrayList<String>();
		String error = "";

		if(!buffer.contains(">"))
			return errors;
		buffer = buffer.replace("   >", "");
		
		if(buffer.length() <= 17)
			return errors;
		if(!buffer.contains("0: 43") && !buffer.contains("0: 47"))
			return errors;
		
		// Skips the 9 characters of "0: 43 nn " or "0: 47 nn ", nn being the number of codes. Mode
		// 03 is tried first when both appear.
		if(buffer.contains("0: 43"))
			buffer = buffer.substring(buffer.indexOf("0: 43") + 9);
		else
			buffer = buffer.substring(buffer.indexOf("0: 47") + 9);
		
		while(buffer.contains(":"))
			buffer = buffer.substring(0, buffer.indexOf(":")-2) + buffer.substring(buffer.indexOf(":")+2);
		
		String[] datas = buffer.split(" ");
		int len = datas.length;
		
		for(int i=0;i<len;i+=2)
		{
			if(len > i+1)
				if(datas[i].length() == 2 && datas[(i + 1)].length() == 2)
				{
					// A pair is skipped only when both bytes are 00, the filler for unused code
					// slots.
					if(!datas[i].equals("00") || !datas[(i + 1)].equals("00"))
					{
						error = datas[i] + datas[(i + 1)];
						errors.add(translateErrorCode(error));
					}
				}
		}
		
		return errors;
	}
	
	/**
	 * Handles single-line replies. It removes the echoed command and response header in spaced or
	 * unspaced form and reads the remaining tokens in pairs. Example: "03 43 01 33 00 00 00 00
	 * >" leaves "01 33 00 00 00 00", which yields only "P0133".
	 */
	private List<String> processErrorsType2(String buffer)
	{		
		List<String> errors = new ArrayList<String>();
		
		if(!buffer.contains(">"))
			return errors;
		buffer = buffer.replace("03 43 ", "").replace("07 47 ", "").replace("0343 ", "").replace("0747 ", "").replace("   >", "");
	
		String[] datas = buffer.split(" ");
		
		int len = datas.length;
		
		// An odd token count is taken to mean one extra leading token, so the first three
		// characters, one token and its space, are dropped to realign the pairs.
		if(len % 2 == 1)
			if(buffer.length() >= 4)
			{
				datas = buffer.substring(3).split(" ");				
				len = datas.length;
			}
		
		for(int i=0;i<len;i+=2)
		{
			if(!datas[i].equals("43") && !datas[i].equals("47"))
				if(len >= i+2)
				{					
					if(datas[i].length() == 4 && datas[i].contains("43"))
						datas[i] = datas[i].replace("43", "");					
					if(datas[i+1].length() == 4 && datas[i+1].contains("43"))
						datas[i+1] = datas[i+1].replace("43", "");
					
		    		if(datas[i].length() == 2 && datas[i + 1].length() == 2)
		    			if(!datas[i].equals("00") || !datas[i + 1].equals("00"))
							errors.add(translateErrorCode(datas[i] + datas[i + 1]));
				}
		}
		return errors;
	}
	
	/**
	 * Non-blocking read: if bytes are waiting, it reads once into a 1024-byte array and appends
	 * the text to strbuffer; otherwise nothing changes. Read errors are ignored, so callers sleep
	 * beforehand to give the reply time to arrive.
	 */
	private void fillBuffer()
	{
		try
		{
    		if(instr.available() > 0)
    		{
    			byte[] data = new byte[1024];
    			instr.read(data);
    			strbuffer += byteArrayToString(data);
    			readsCount++;
    		}
		}
		catch(IOException ex)
		{
		}  
	}
	
	
/**
 * Expects a single hex digit and returns its 4-bit binary form, left-padded with zeros: "5" gives
 * "0101".
 */
static String hexToBin(String s)
 {
 String str= new BigInteger(s, 16).toString(2);
 char[] comp = new char[4-str.length()];
 Arrays.fill(comp, '0');
 return new String(comp)+str;
 }
     
 /**
  * Reads the first eight hex digits of s, so s needs at least eight characters. Digit i fills
  * slots 4i to 4i+3 with its bits, most significant first. Example: "B" gives 1,0,1,1.
  */
 private int[] stringToIntArray(String s)
 {
 int[] datos= new int[32];
	for (int i = 0; i < 8; i++) 
	{
	String bin= hexToBin( (String)s.subSequence(i, i + 1) );
    
     datos[i*4]=Integer.parseInt( bin.substring(0, 1));
     datos[(i*4)+1]=Integer.parseInt( bin.substring(1, 2));
     datos[(i*4)+2]=Integer.parseInt( bin.substring(2, 3));
     datos[(i*4)+3]=Integer.parseInt( bin.substring(3, 4));
	}
	
 return datos;
 }
	
	/**
	 * Maps each byte directly to a char, which suits the adapter's ASCII replies. Carriage returns
	 * become spaces so multi-line replies read as one line. trim then strips both ends, which also
	 * removes the zero bytes left in the unused part of the 1024-byte array.
	 */
	private String byteArrayToString(byte[] data)
	{
		String buf = "";
		int cont = 0;
		
		cont = 0;
		while (cont < data.length) 
		{
			buf = buf + Character.toString((char) data[cont]);
			cont++;
		}
		buf = buf.replace('\r', ' ');
		buf = buf.trim();
		return buf;
	}
	
	/**
	 * Polling loop that runs while connected is true. With PIDs queued, it drains input and parses
	 * any reply when currentCommand is set to something other than 03 or 04. It then waits per
	 * protocol and advances currentCommand to the next PID. With nothing queued it only waits.
	 */
	private class ConnectedThread extends Thread 
	{
		@Override
		public void run()
		{ 
			while(connected)
			{
				if(pidsToRead.size() > 0)
				{
					//leemos el buffer
					fillBuffer();
					//si el buffer contiene algo
					if(strbuffer != "")
						//si ha estado enviando un comando
						if(!currentCommand.equals(GET_ERRORS) && !currentCommand.equals(DEL_ERRORS) && !currentCommand.equals(""))
							//procesamos los datos que se hayan recibido
							processDatas(strbuffer);
					wait_time();
					
					//seleccionamos el siguiente pid a leer
					selectNextPID();					
					
					if(currentCommand != "")
					{
						if(pidsToRead.size() > 0)
						{
						}
					}
				}				
				else
				{					
					wait_time();					
				}	
			} 
		}		
		
		/**
		 * Moves cyclically through pidsToRead from pid_index's position; if pid_index is absent,
		 * indexOf gives -1 and the step lands on position 0. Example: with list [12, 13, 5] and
		 * pid_index 5 the rotation wraps to 12, and currentCommand becomes "01" plus PID 12's
		 * command.
		 */
		private void selectNextPID()
		{
			if(pidsToRead.size() == 0)
				return;
			
			//buscamos la posicion del pid actual en la lista
			int index = pidsToRead.indexOf(pid_index);			
			
			if(index == pidsToRead.size()-1)
				index = 0;
			else
				index++;
			
			pid_index = pidsToRead.get(index);
			
			currentCommand = "01" + pids.getCommand(pid_index);			
		}
	}
}
