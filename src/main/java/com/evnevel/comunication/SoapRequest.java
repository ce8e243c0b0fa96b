/*
 * Builds one SOAP 1.1 call against the configured namespace. Parameters are added with chained par
 * calls, then call logs the request, posts it to the configured web-service URL and returns the
 * response text. Failures never escape call; they are logged and yield an empty string, so callers
 * cannot tell an error from an empty reply.
 */
package com.evnevel.comunication;

import android.content.Context;

import com.evnevel.Global;
import com.evnevel.utils.common.Log;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapRequest {

  private SoapObject soapObject;
  private String methodName;

  public SoapRequest(String methodName) {
    this.methodName = methodName;
    this.soapObject = new SoapObject(Global.serverConfig().NAMESPACE, methodName);
  }

  /**
   * Returns this so parameters can be chained; properties are sent in the order they are added.
   */
  public SoapRequest par(String id, Object value) {
    soapObject.addProperty(id, value);
    return this;
  }

  public String call(Context appContext) {

    log(appContext);

    // Example: namespace "urn:x" and method "ws_ping" give the action "urn:x/#ws_ping".
    String action = Global.serverConfig().NAMESPACE + "/#" + methodName;
    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    envelope.dotNet = false;
    envelope.setOutputSoapObject(soapObject);

    String response = "";

    try {
      response = callSoapActionRequest(appContext, action, envelope);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return response;
  }

  private String callSoapActionRequest(Context appContext, String action, SoapSerializationEnvelope envelope) throws Exception {

    String response = "";

    try {

      HttpTransportSE httpTransportSE = new HttpTransportSE(Global.serverConfig().WS_URL, Global.serverConfig().HTTP_TIME_OUT);

      httpTransportSE.call(action, envelope);
      response = envelope.getResponse().toString();
      httpTransportSE.getServiceConnection().disconnect();

      // The reply to ws_get_colaborador is written to the log as "----" instead of its content.
      if (methodName.equals("ws_get_colaborador")) {
        Log.write(appContext, "Respuesta de " + methodName + ": " + "----");
      } else {
        Log.write(appContext, "Respuesta de " + methodName + ": " + response);
      }

    } catch (Exception e) {
      Log.write(appContext, "callSoapActionRequest (" + action + "): " + e);
    }

    return response;
  }

  private void log(Context appContext) {

    String log = "Llamando a " + methodName + " [";

    for (int i = 0; i < soapObject.getPropertyCount(); i++) {

      if (i > 0) {
        log += " | ";
      }

      PropertyInfo propertyInfo = soapObject.getPropertyInfo(i);

      // Values of the nrotel and device parameters are logged as "???". Every other value goes
      // through String.valueOf, so a null value prints as "null".
      String property = !propertyInfo.getName().equals("nrotel") && !propertyInfo.getName().equals("device") ?
        String.valueOf(propertyInfo.getValue()) : "???";

      log += propertyInfo.getName() + ": " + property;
    }

    log += "]";

    Log.write(appContext, log);
  }

}
