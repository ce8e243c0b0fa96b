/*
 * Wraps calls to the back-end servers, one method per operation, turning typed arguments into
 * named request parameters and returning the server's raw text reply. Most methods build a
 * SoapRequest with an operation name, chain par calls, and finish with call(context). A group of
 * REST methods instead takes URL templates from Global.serverConfig(), fills placeholders such as
 * [ID], and sends through the private httpPost, httpPut and httpRequest helpers. Those helpers
 * build a fresh Apache HTTP client per request and turn any status other than 200 into an
 * IOException, which the public REST wrappers catch, turning the result into an empty string.
 * Shared state lives outside the instance: the constructor writes the APN flag into the global
 * server configuration, and several methods read the phone number or device id from
 * Global.business().
 */
package com.evnevel.comunication;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.evnevel.Global;
import com.evnevel.business.CService;
import com.evnevel.business.eficarset.CarsetPicture;
import com.evnevel.utils.common.Device;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Image;
import com.evnevel.utils.common.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import elvodex.com.efilocation.model.CLocation;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Besides the context, the only field is httpClient; every request builds its own SoapRequest or
 * HTTP client, so calls on one instance share only the context and the Global configuration.
 */
public class WebServices {
    /**
     * Milliseconds, so 20 seconds. The HTTP helpers use it both as the connection timeout and as
     * the socket read timeout, so a slow server can hold a call for up to 20 s to connect plus 20
     * s between received packets.
     */
    private static final int DEFAULT_TIMEOUT = 20000;

    /**
     * Passed to every SoapRequest.call and Log.write, so it must stay valid for as long as this
     * instance is used.
     */
    private Context context;
    protected HttpTransportSE httpClient;

    /**
     * Constructor WebServices
     *
     * @param context   Contexto
     * @param lambdaAPN Apn Lambda
     */
    public WebServices(Context context, boolean lambdaAPN) {
        // The APN flag is written into the process-wide server configuration, not into this
        // instance, so constructing a second WebServices with a different flag changes it for
        // every existing instance too. The web cache is also trimmed on every construction.
        this.context = context;
        // APN
        Global.serverConfig().apnLambda = lambdaAPN;
        // LIMPIAR CACHE DE LA WEB
        Device.trimCache(context);
    }

    //region PING
    public String check() {
        // Unlike most wrappers this declares no exception; it compiles only because
        // SoapRequest.call throws no checked exception, so the throws Exception clauses on the
        // other SOAP wrappers are not forced by call itself.
        return new SoapRequest("ws_check").call(context);
    }
    //endregion PING

    //region POSICIÓN
    public String sendPosition(String nrotel, int cradle, int off, String posicion, String vel, String rumbo, String ip, String version, String track) throws Exception {
        // A null track is replaced so the trackframes parameter is always a string; the other
        // string arguments are passed as they come.
        if (track == null)
            track = "";

        // Parameter names are the server's keys, not the Java names (track goes as trackframes).
        // svcs is 1 or 0 from the global obtainSvcAc flag, read at the moment of the call.
        SoapRequest request = new SoapRequest("ws_posicion")
                .par("nrotel", nrotel)
                .par("cradle", cradle)
                .par("off", off)
                .par("posicion", posicion)
                .par("vel", vel)
                .par("rumbo", rumbo)
                .par("ip", ip)
                .par("version", version)
                .par("trackframes", track)
                .par("svcs", Global.instance.obtainSvcAc ? 1 : 0);
        // The log tag prints a run of dots where nrotel would go and an empty slot where ip would
        // go, so neither identifier reaches the log.
        String tag = "ws_posicion(....," + cradle + "," + off + "," + posicion + "," + vel + "," + vel + "," + rumbo + ",," + version + ")";
        Log.write(context, tag);
        String result = request.call(context);
        // The reply is split on "~". Java's split drops trailing empty pieces, so "POST OK~a~b~"
        // gives three parts, while "POST OK~a~b~xyz" gives four.
        String[] arrRes = result.split("~");

        // Se recorta la cuarta parte de la respuesta antes de comprobarla
        String checkedResult = result;
        // Only a reply with exactly four parts is trimmed: "POST OK~a~b~xyz" becomes "POST
        // OK~a~b~data:image/png;base64...", so text inside the fourth field cannot decide the
        // check below. With three or five parts the whole reply is checked.
        if (arrRes.length == 4)
            checkedResult = arrRes[0] + "~" + arrRes[1] + "~" + arrRes[2] + "~" + "data:image/png;base64...";

        // The check only picks which line goes to the log; it does not change what is returned.
        if (checkedResult.contains("POST OK"))
            Log.write(context, "POST OK ==============");
        else
            Log.write(context, "POST NO OK ============");
        // The untrimmed reply is returned, fourth field included, so callers still receive
        // whatever the server put there.
        return result;
    }

    //endregion POSICIÓN

    //region DEVICE INFO
    public String sendDeviceInformation(String nrotel, String version, String descripcion) throws Exception {
        // version is sent under so_version and descripcion under device_model; the server keys do
        // not match the Java names.
        return new SoapRequest("ws_device_information")
                .par("nrotel", nrotel)
                .par("so_version", version)
                .par("device_model", descripcion)
                .call(context);
    }
    //endregion DEVICE INFO

    //region UPDATE
    public String confirmUpdate(String nrotel, int serviceId) throws Exception {
        // The service id goes under id_servicio, the key used by the other service-level
        // operations in this class.
        return new SoapRequest("ws_confirm_update")
                .par("nrotel", nrotel)
                .par("id_servicio", serviceId)
                .call(context);
    }
    //endregion UPDATE

    //region REGISTER FCM ID
    public boolean registerFCMId(String nrotel, String fcmId) throws Exception {
        // type is fixed to "ANDROID", so the server stores this id as belonging to an Android
        // client.
        String result = new SoapRequest("ws_register_fcm_id")
                .par("nrotel", nrotel)
                .par("fcm_id", fcmId)
                .par("type", "ANDROID")
                .call(context);
        // Exact equality: a reply such as "POST OK " with trailing text, or any other text, yields
        // false.
        return result.equals("POST OK");
    }
//endregion REGISTER FCM ID

//region RIS

    /**
     * Envia el RIS
     *
     * @param imei             Nrotel
     * @param id               Id Servicio
     * @param remitente        Remitente
     * @param num_servicio     Numero de servicio
     * @param cod_intervencion Codigo de intervencion
     * @param diagnosis        Diagnostico
     * @param email            Email
     * @return Respuesta del servidor
     */
    public String sendRis(String imei, int id,
                          String remitente, String num_servicio, String cod_intervencion, String diagnosis, String email) throws Exception {
        // Names and values travel in two parallel lists, matched by index, so adding a field means
        // appending to both lists at the same position. imei and id are not part of the request.
        List<String> parameterNames = new ArrayList<>();
        parameterNames.add("remitente");
        parameterNames.add("num_servicio");
        parameterNames.add("cod_intervencion");
        parameterNames.add("diagnosis");
        parameterNames.add("email");

        // Same order as the names above: remitente, num_servicio, cod_intervencion, diagnosis,
        // email.
        List<String> parameterValues = new ArrayList<>();
        parameterValues.add(remitente);
        parameterValues.add(num_servicio);
        parameterValues.add(cod_intervencion);
        parameterValues.add(diagnosis);
        parameterValues.add(email);

        // Goes over plain HTTP POST to a configured URL rather than through SoapRequest, so this
        // method's failure behaviour is whatever HttpHandler.post gives.
        return HttpHandler.post(Global.serverConfig().urlSendRis, parameterNames, parameterValues);
    }
//endregion RIS

    //region MESSAGES
    public String sendMessage(String message) throws Exception {
        // The current time is formatted with EfiDate.formatDateTime and sent as the message's
        // timestamp.
        String s = EfiDate.formatDateTime(new Date());
        // Sends as this device, taking its id from Global.business().getDeviceId(), with "0" as
        // the message id.
        return sendMessage(Global.business().getDeviceId(), "0", message, s);
    }

    public String sendMessage(String nrotel, String id_msj, String msg, String fechahora) throws Exception {
        // msg is sent under the key msj and fechahora as given; no formatting happens here.
        return new SoapRequest("ws_send_msj")
                .par("nrotel", nrotel)
                .par("id_msj", id_msj)
                .par("msj", msg)
                .par("fechahora", fechahora)
                .call(context);
    }

    public String sendMessageConfirmation(String nrotel, String id_msj) throws Exception {
        // Marks message id_msj as read for the phone nrotel; a reply is returned as text and not
        // checked here.
        return new SoapRequest("ws_msj_leido")
                .par("nrotel", nrotel)
                .par("id_msj", id_msj)
                .call(context);
    }

    //endregion MESSAGES

    //region REPORT
    public String reportSend(String nrotel, int id, String x_percance, String y_percance,
                             String x_destino, String y_detino, String direccion_destino_real,
                             String localidad_destino_real, String prov_destino_real, String destino_real,
                             String tipodest, String tasistencia, String coderror, String obs_report,
                             String kms,
                             String dni, String booster, String equip, String informacion_adicional, String diagnosis, String email) throws Exception {
        // Several keys differ from the Java names: tipodest goes as tipo_dest, tasistencia as
        // t_asistencia, coderror as cod_error and equip as equipamiento. Here the destination y
        // coordinate is sent under y_detino, while finalize sends it under y_destino.
        return new SoapRequest("ws_save_report_ext2")
                .par("nrotel", nrotel)
                .par("id", id)
                .par("x_percance", x_percance)
                .par("y_percance", y_percance)
                .par("x_destino", x_destino)
                .par("y_detino", y_detino)
                .par("direccion_destino_real", direccion_destino_real)
                .par("localidad_destino_real", localidad_destino_real)
                .par("prov_destino_real", prov_destino_real)
                .par("destino_real", destino_real)
                .par("tipo_dest", tipodest)
                .par("t_asistencia", tasistencia)
                .par("cod_error", coderror)
                .par("obs_report", obs_report)
                .par("kms", kms)
                .par("dni", dni)
                .par("booster", booster)
                .par("equipamiento", equip)
                .par("informacion_adicional", informacion_adicional)
                .par("diagnosis", diagnosis)
                .par("email", email)
                .call(context);
    }
    //endregion REPORT

    //region ASSIGN
    public String assignDevice(String nrotel, int id_grua, int id_conductor, boolean deviceOn) throws Exception {
        // The deviceOn flag goes under the key check, alongside the tow-truck and driver ids.
        return new SoapRequest("ws_assign_device")
                .par("nrotel", nrotel)
                .par("id_grua", id_grua)
                .par("id_conductor", id_conductor)
                .par("check", deviceOn)
                .call(context);
    }

    //endregion ASSIGN

    //region GET DRIVER PICTURE
    public String getDriverPicture(int idDriver) throws Exception {
        // Only the driver id is sent; the reply comes back as text for the caller to decode.
        return new SoapRequest("ws_get_driver_picture")
                .par("idDriver", idDriver)
                .call(context);
    }

    //endregion GETDRIVERPICTURE

    //region GET VERSION
    public String getLastUpdate() throws Exception {
        // device_type is fixed to "ANDROID"; the reply is returned unparsed.
        return new SoapRequest("ws_version_ext")
                .par("device_type", "ANDROID")
                .call(context);
    }

    //endregion GET VERSION

    //region PROCESS
    public String changeStatusSend(String nrotel, int id, String estado, String fecha, String x, String y,
                                   CLocation location, String noreparable, String grua, String ltaTipoLlegada) throws Exception {
        // All address fields start empty so that a null location still sends every key, just with
        // empty values.
        String pais = "";
        String provincia = "";
        String localidad = "";
        String direccion = "";
        String numero = "";
        // Each nested field is null-checked on its own, so a location with a country but no
        // subregion sends pais filled and provincia empty.
        if (location != null) {
            pais = location.country != null ? location.country.name : "";
            provincia = location.subregion != null ? location.subregion.name : "";
            localidad = location.city != null ? location.city : "";
            numero = "" + location.number;
        }
        // With a location the Ex operation is used, which adds the pais, provincia, localidad,
        // direccion and numero keys to the same status fields the other overload sends.
        return
                new SoapRequest("ws_process_serviceEx")
                        .par("nrotel", nrotel)
                        .par("id_servicio", id)
                        .par("estado", estado)
                        .par("fecha", fecha)
                        .par("x", x)
                        .par("y", y)
                        .par("pais", pais)
                        .par("provincia", provincia)
                        .par("localidad", localidad)
                        .par("direccion", direccion)
                        .par("numero", numero)
                        .par("fuera_tramo", noreparable)
                        .par("grua", grua)
                        .par("lda_tipo_llegada_percance",  ltaTipoLlegada)
                        .call(context);
    }

    /**
     * Without a location the plain operation is called and no address keys are sent at all, rather
     * than sent empty.
     */
    public String changeStatusSend(String nrotel, int id, String estado, String fecha, String x, String y,
    String noreparable, String grua, String ltaTipoLlegada) throws Exception {


        return
                new SoapRequest("ws_process_service")
                        .par("nrotel", nrotel)
                        .par("id_servicio", id)
                        .par("estado", estado)
                        .par("fecha", fecha)
                        .par("x", x)
                        .par("y", y)
                        .par("fuera_tramo", noreparable)
                        .par("grua", grua)
                        .par("lda_tipo_llegada_percance",  ltaTipoLlegada)
                        .call(context);
    }

    //endregion PROCESS

    //region ACEPTACIÓN

    public String acceptServiceAuto(String nrotel, int id, int pedir_tiempo, String motivodemora) throws Exception {
        // Requests the service with a time value (tiempo) and a delay reason; this overload sends
        // no base.
        return new SoapRequest("ws_accept_service_aux")
                .par("nrotel", nrotel)
                .par("id_servicio", id)
                .par("tiempo", pedir_tiempo)
                .par("motivodemora", motivodemora)
                .call(context);
    }

    public String acceptServiceAuto(String nrotel, int id, int pedir_tiempo, String motivodemora, int base_id) throws Exception {
        // Adding base_id switches to the aux2 operation, which takes the extra id_base key; the
        // other keys are identical.
        return new SoapRequest("ws_accept_service_aux2")
                .par("nrotel", nrotel)
                .par("id_servicio", id)
                .par("tiempo", pedir_tiempo)
                .par("motivodemora", motivodemora)
                .par("id_base", base_id)
                .call(context);
    }

    public String acceptAragService(String nrotel, int servicioId, String numExp, String numColab, Date ahora) throws Exception {
        // sesion is always sent as an empty string. The service is identified by numExp and
        // numColab, and the acceptance time is formatted with EfiDate's dedicated formatter.
        return new SoapRequest("sendARAGAceptation")
                .par("nrotel", nrotel)
                .par("sesion", "")
                .par("num_service", numExp)
                .par("cod_colab", numColab)
                .par("fecha_aceptacion", EfiDate.formatDateTimeArag(ahora))
                .call(context);
    }


    public String rejectServiceAuto(String nrotel, int id, String motivo_rechazo) throws Exception {
        // The rejection reason is sent under the key motivo.
        return new SoapRequest("ws_reject_service")
                .par("nrotel", nrotel)
                .par("id_servicio", id)
                .par("motivo", motivo_rechazo)
                .call(context);
    }

    //endregion ACEPTACIÓN

    //region LOG
    public String graphicsSend(String nrotel, int id, String tipo, String data) throws Exception {
        // The content is sent as given under contenido, tagged by tipo and the service id.
        return new SoapRequest("ws_save_graph")
                .par("nrotel", nrotel)
                .par("id_servicio", id)
                .par("tipo", tipo)
                .par("contenido", data)
                .call(context);
    }
    //endregion LOG

    //region GENERAR INFORME
    public String logSend(String nrotel, String fecha, String data, int parte_fichero) throws Exception {
        // Sends one piece of a log dated fecha; parte_fichero is passed through as an integer
        // under the same key.
        return new SoapRequest("ws_recibir_log")
                .par("nrotel", nrotel)
                .par("fecha", fecha)
                .par("contenido", data)
                .par("parte_fichero", parte_fichero)
                .call(context);
    }

    //endregion GENERAR INFORME
    //region FINALIZAR
    public String finalize(
            String nrotel, int id,
            String fecha,
            String x_destino,
            String y_detino,
            String direccion_destino_real,
            String localidad_destino_real,
            String prov_destino_real,
            String destino_real,
            String tipodest,
            String tasistencia,
            String coderror,
            String obs_report,
            String kms,
            String dni,
            String booster,
            String equip,
            String informacion_adicional,
            String diagnosis,
            String email,
            String tipoAccionAxa,
            String tipoVehiculo,
            String parteDanos,
            String firmaCliente,
            String firmaDestino,
            final String kmsAxa,
            boolean ignorarCoordenadas) throws Exception {
        // When ignorarCoordenadas is set, the destination coordinates are sent empty whatever the caller
        // passed in.
        if (ignorarCoordenadas) {
            // RESETEAMOS la información del destino
            x_destino = "";
            y_detino = "";
        }

        // A null kmsAxa becomes "" so km_axa always carries a string.
        String kms_axa = kmsAxa !=null ? kmsAxa: "";
        // Although named finalize, this method takes parameters, so it overloads rather than
        // overrides Object.finalize and the garbage collector never calls it. The destination y
        // coordinate is sent under y_destino here, unlike reportSend.
        return new SoapRequest("ws_finalize")
                .par("nrotel", nrotel)
                .par("id_servicio", id)
                .par("fecha", fecha)
                .par("x_destino", x_destino)
                .par("y_destino", y_detino)
                .par("direccion_destino_real", direccion_destino_real)
                .par("localidad_destino_real", localidad_destino_real)
                .par("prov_destino_real", prov_destino_real)
                .par("destino_real", destino_real)
                .par("tipo_dest", tipodest)
                .par("t_asistencia", tasistencia)
                .par("cod_error", coderror)
                .par("obs_report", obs_report)
                .par("kms", kms)
                .par("dni", dni)
                .par("booster", booster)
                .par("equipamiento", equip)
                .par("informacion_adicional", informacion_adicional)
                .par("diagnosis", diagnosis)
                .par("email", email)
                .par("tipo_accion_axa", tipoAccionAxa)
                .par("tipo_vehiculo", tipoVehiculo)
                .par("parte_danos", parteDanos)
                .par("firma_cliente", firmaCliente)
                .par("firma_destino", firmaDestino)
                .par("km_axa", kms_axa)
                .call(context);
    }

    //endregion FINALIZAR

    //region REASIGNAR
    public String reasignService(String nrotel, int idServicio, String idNewColaborador) throws Exception {
        // The new collaborator's identifier is sent under new_nrotel, so it must be in the same
        // form as a phone identifier.
        return new SoapRequest("ws_reassign_service_2")
                .par("nrotel", nrotel)
                .par("id_servicio", idServicio)
                .par("new_nrotel", idNewColaborador)
                .call(context);
    }

    //endregion REASIGNAR

    //region CIA SEGUROS
    public List<String> getInsuranceFirms(String nrotel) throws Exception {
        // The reply is one string; this method is one of the few that parses it before returning.
        String response = new SoapRequest("ws_list_cia_seguros")
                .par("nrotel", nrotel)
                .call(context);

        // Starts empty and is returned as is on any reply without "POST OK", so callers get an
        // empty list rather than an error.
        ArrayList<String> retorno = new ArrayList<>();

        // contains, not equals: "POST OK" anywhere in the reply counts.
        if (response.contains("POST OK")) {
            // Every occurrence of "POST OK" is removed, then outer whitespace is trimmed.
            String strClean = response.replace("POST OK", "").trim();
            // The <DA> and <FDA> markers are removed after trimming, so spaces just inside them
            // survive: "POST OK<DA> A~B<FDA>" gives " A~B".
            strClean = strClean.replace("<DA>", "").replace("<FDA>", "");
            // Example: "POST OK <DA>A~B~C<FDA>" becomes "A~B~C" and then the list [A, B, C]. If
            // nothing is left, "".split("~") yields one empty string, so the list holds a single
            // "" entry.
            String[] items = strClean.split("~");
            for (String i : items)
                retorno.add(i);
        }

        return retorno;
    }

    //endregion CIA SEGUROS

    //region CARGAR GRUAS Y CONDUCTORES
    public String towTrucksDownload(String nrotel) throws Exception {
        // Returns the raw tow-truck list for the caller to parse.
        return new SoapRequest("ws_list_gruas")
                .par("nrotel", nrotel)
                .call(context);
    }

    public String driversDownload(String nrotel) throws Exception {
        // Returns the raw driver list, in the same raw form as towTrucksDownload.
        return new SoapRequest("ws_list_conductores")
                .par("nrotel", nrotel)
                .call(context);
    }
    //endregion CARGAR GRUAS Y CONDUCTORES

    //region CREAR PEDIDO EN INTERNOS
    public String serviceRequest(String nrotel, String servicio, String remitente, String matricula, String modelo, String marca, String color, String nombre_contact, String tlf_contact, String destino, String localidad, String prov_destino) throws Exception {
        // servicio is sent under num_servicio; the other keys match the parameter names.
        return new SoapRequest("ws_create_service_ext")
                .par("nrotel", nrotel)
                .par("num_servicio", servicio)
                .par("remitente", remitente)
                .par("matricula", matricula)
                .par("modelo", modelo)
                .par("marca", marca)
                .par("color", color)
                .par("nombre_contact", nombre_contact)
                .par("tlf_contact", tlf_contact)
                .par("destino", destino)
                .par("localidad", localidad)
                .par("prov_destino", prov_destino)
                .call(context);
    }

    //endregion CREAR PEDIDO EN INTERNOS

    //region CONFIG IMAGEN
    public String getCompanyInformation(String nrotel, int idEmpresa) throws Exception {
        // Both the phone and the company id are sent; the reply is returned unparsed.
        return new SoapRequest("ws_obtener_datos_empresa")
                .par("nrotel", nrotel)
                .par("id_empresa", idEmpresa)
                .call(context);
    }

    //endregion CONFIG IMAGEN

    //region GENERAR DEVICE
    public String addDevice(String nrotel, String user, String password) throws Exception {
        // The credentials go as request parameters along with nrotel.
        return new SoapRequest("ws_alta_dispositivo")
                .par("nrotel", nrotel)
                .par("user", user)
                .par("password", password)
                .call(context);
    }
    //endregion GENERAR DEVICE

    //region ADD NOTE
    public String addNoteAxa(int idServicio, String nombre, String codColab, String titulo, String texto) throws Exception {
        // nombre is sent under nombre_colab2 and the service id under idServicio; no nrotel is
        // sent.
        return new SoapRequest("ws_add_note")
                .par("idServicio", idServicio)
                   .par("nombre_colab2", nombre)
                   .par("cod_colab", codColab)
                   .par("titulo", titulo)
                   .par("texto", texto)
                   .call(context);
    }
    //endregion ADD NOTE

    //region SEND KM_AXA
    public String sendKmAxa(int idServicio, String expediente, String nombre, String codColaborador, String _28_qr_num_autorizacion, String _135_km_automatico_unidad, String _136_nombre_centro_coches_desplazados) throws Exception {
        // nrotel comes from Global.business().getNrotel(), not from a parameter. The three answers
        // go positionally as respuesta1, respuesta2 and respuesta3, so swapping arguments silently
        // swaps the answers.
        return new SoapRequest("ws_notify_communication")
                .par("nrotel", Global.business().getNrotel())
                   .par("idServicio", idServicio)
                   .par("expediente", expediente)
                   .par("nombre_colab2", nombre)
                   .par("cod_colab", codColaborador)
                   .par("respuesta1", _28_qr_num_autorizacion)
                   .par("respuesta2", _135_km_automatico_unidad)
                   .par("respuesta3", _136_nombre_centro_coches_desplazados)
                   .call(context);
    }

    /**
     * Same global nrotel as sendKmAxa, but with named keys aut_code, km and poblacion instead of
     * positional answers.
     */
    public String sendKmAxaManual(int idServicio, String expediente, String nombre, String codColab, String aut_code, String km ,String population) throws Exception {
        return new SoapRequest("ws_notify_communication_manual")
                .par("nrotel", Global.business().getNrotel())
                   .par("idServicio", idServicio)
                   .par("expediente", expediente)
                   .par("nombre_colab2", nombre)
                   .par("cod_colab", codColab)
                   .par("aut_code", aut_code)
                   .par("km", km)
                   .par("poblacion", population)
                   .call(context);
    }

    //endregion SEND KM_AXA

//region UPLOAD IMAGE
    public String uploadImage(String uri){
        // Kept outside the try so the finally block can close it.
        FileInputStream img = null;
        String response = "";
        try {
            // A missing or unreadable path throws here, is caught below, and the method returns ""
            // after logging.
            img = new FileInputStream(uri);
            String url = Global.serverConfig().urlUploadFile;
            // The uploader gets the URL, the path and a fixed parameter string; the open stream is
            // passed separately to doStart.
            HttpFileUploader htfu = new HttpFileUploader(url, "noparamshere", uri);
            // Any exception from the upload also ends in the catch, so callers cannot tell a
            // failed upload from an empty reply.
            response = htfu.doStart(img);
        } catch (Exception ex) {
            Log.write(context, "Fallo uploadImageFile" + ex.getMessage());
        } finally {
            // The stream is closed whether the upload succeeded or not; a failure to close is only
            // logged.
            if (img != null) {
                try {
                    img.close();
                } catch (IOException e) {
                    Log.write(context, "Fallo uploadImageFile. Cerrar stream" + e.getMessage());
                }
            }
        }
        return response;
    }

//endregion UPLOAD IMAGE

    //region DIAGNOSTIC

    /**
     * Enviar diagnóstico por correo
     *
     * @param nrotel      IMEI
     * @param id_servicio Id Servicio
     * @param diagnosis   Diagnóstico
     * @param email       Email
     * @return Respuesta del servidor
     */
    public String sendDiagnostic(String nrotel, int id_servicio, String diagnosis, String email) throws Exception {
        // The service id goes under the key id, not id_servicio.
        return new SoapRequest("ws_send_diagnosis_report_server")
                .par("nrotel", nrotel)
                .par("id", id_servicio)
                .par("diagnosis", diagnosis)
                .par("email", email)
                .call(context);
    }

    //endregion DIAGNOSTIC

    //region ENCARGADO
    public String getBase(String nrotel, String base) throws Exception {
        // The base id is sent as a string under id_base.
        return new SoapRequest("ws_get_base")
                .par("nrotel", nrotel)
                .par("id_base", base)
                .call(context);
    }

    public String getColaborador(String nrotel) throws Exception {
        // Only the phone identifier is sent; the collaborator is looked up from it.
        return new SoapRequest("ws_get_colaborador")
                .par("nrotel", nrotel)
                .call(context);
    }
//endregion ENCARGADO

    /**
     * Retorna si el servicio se ha cerrado o no.
     * @param idServicio Id servicio
     * @return true/false indicando si el estado es cerrado o no, si no hay datos devolverá falso.
     * @throws Exception si falla la llamada al servicio
     */
    public boolean checkServiceIsClosed(String idServicio) throws Exception{
        // idServicio is a String here, unlike most service ids in this class.
        String isClosed =
                new SoapRequest("ws_service_is_closed")
                        .par("idServicio", idServicio)
                        .call(context);
        try {
            // True only for the exact reply "1"; "0", "", or "1 " all give false.
            return isClosed.equals("1");
        } catch (ParseException e) {
            Log.write(context, e);
            return false;
        }
    }

    /**
     * Returns the raw list of bases for the caller to parse.
     */
    public String getListBases(String nrotel)throws Exception {
        return new SoapRequest("ws_list_bases")
                .par("nrotel", nrotel)
                .call(context);
    }

    // ******************************************************************
    // ****************             CARSET            *******************
    // ******************************************************************
    /**
     * WS de carset: trae los servicios
     * @param nrotel nrotel
     * @param colaborador colaborador (si contiene ~ solo se usa la primera parte)
     * @param status estado
     * @return Respuesta JSON del servidor o cadena vacía si falla
     */
    public String getServicesCarset(String nrotel, String colaborador, String status) {
        // Two layers: the inner catch logs and returns "" for ordinary exceptions, and the outer
        // catch swallows any remaining Throwable without logging, so this method never throws.
        try {
            String resultado = null, url;
            try {
                url = Global.serverConfig().urlCarset;
                // Only the part before the first "~" is used: "123~North" gives "123". A string
                // starting with "~" gives "" as the first part, and a null colaborador throws and
                // ends in the inner catch.
                String[] colabData = colaborador.contains("~") ? colaborador.split("~") : new String[]{colaborador};
                // Placeholders are filled first and then every space is replaced by %20, so a
                // status of "EN CURSO" becomes "EN%20CURSO". Other characters are not encoded.
                url = url
                        .replace("[COLABORADOR]", colabData[0])
                        .replace("[NROTEL]", nrotel)
                        .replace("[STATUS]", status).replace(" ", "%20");
                // A non-200 status throws from httpRequest and is handled by the inner catch.
                resultado = httpRequest(url);
            } catch (Exception e) {
                Log.write(context, e);
                // Returning here skips the return below, so a failure always yields "" and not the
                // initial null.
                return "";
            }
            return resultado;
        } catch (Throwable th) {}
        return "";
    }

    /**
     * WS de carset: trae un servicio
     * @param idHistorico el id del servicio a traer
     * @return json con el servicio
     * @see #getServicesCarset
     */
    public String getServiceCarsetHistoric(int idHistorico) {
        // Starts as "" so a failed request returns an empty string.
        String resultado = "";
        try {
            // [ID] takes the historic id and spaces become %20, as in getServicesCarset.
            resultado = httpRequest(Global.serverConfig().
                    urlGetHistoricCarset
                    .replace("[ID]", String.valueOf(idHistorico))
                    .replace(" ","%20"));
        } catch (Exception e) {
            Log.write(context, e);
        }
        return resultado;
    }

    public String sendCarsetServicePicture(CarsetPicture foto) {
        // inSampleSize 1 decodes at full resolution, so the whole image is held in memory before
        // encoding.
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inSampleSize = 1;
        // BitmapFactory.decodeFile returns null when the file cannot be decoded; how
        // Image.toBase64 treats that is up to it.
        String base64 = Image.toBase64(BitmapFactory.decodeFile(foto.path, bfo), false);
        // The extension is always sent as "jpg", whatever the file's real format.
        return sendCarsetServicePicture(foto.idService, foto.idHistorico, base64, "jpg");
    }

    public String sendCarsetServicePicture(int idService, int idHistorico, String base64, String extension) {
        try {

            // urlUploadImageCarset is a template with [ID] and [ID_HISTORICO] placeholders.
            String url = Global.serverConfig().urlUploadImageCarset, response = "";

            // The JSON body is built by text substitution, not by a JSON library.
            String info = "{\"base64\":\"[IMAGEN]\",\"nombre\":\"PICTURE\",\"extension\":\"[EXT]\"}";
            // Base64 text holds only letters, digits, +, / and =, so it needs no escaping inside
            // the quotes. Because it contains no "[", the later [EXT] replace cannot hit image
            // data. The extension is inserted raw, so it must not contain a quote.
            String json = info.replace("[IMAGEN]", base64).replace("[EXT]", extension);
            // Order does not matter here: "[ID]" cannot match inside "[ID_HISTORICO]", because the
            // latter has no "]" right after ID.
            url = url.replace("[ID]", String.valueOf(idService)).replace("[ID_HISTORICO]", String.valueOf(idHistorico));
            // A non-200 status or a network error throws, is caught below, and the method returns
            // "".
            response = httpPost(url, json);

            return response;
        } catch (Exception e) {
            Log.write(context, 
                    "EFI-CARSET: error enviado fotos (POST a webservice de carset, datos: ID: "
                            + idService + ", ID_HISTORICO: " + idHistorico + ". Exception: " + e.toString());
        }
        return "";
    }

    public String sendParteCarset(String idService, String idMovimiento, String json) {
        String response = "";
        try {
            // The "/[ACTA]" segment is dropped, so the POST goes to the same URL that
            // checkParteCarset reads.
            response = httpPost(Global.serverConfig().
                    urlParteCarset
                    .replace("[ID_PEDIDO]", idService)
                    .replace("[MOVIMIENTO]", idMovimiento)
                    .replace("/[ACTA]", ""), json);
        } catch (Exception e) {
            Log.write(context, e);
        }
        return response;
    }

    /**
     * WS CARSET -> GET acta del servicio en formato base64
     * @param idService Id del servicio
     * @param idMovimiento Id del movimiento
     * @return texto en base64 con el acta del servicio o cadena vacía si hubo algún problema.
     * solo GET
     */
    public String getActaRenting(String idService, String idMovimiento) {
        // Both methods read the same part URL; the flag turns its "/[ACTA]" segment into "/acta"
        // or drops it, as the part's POST does.
        return getParteCarset(idService, idMovimiento, true);
    }

    /**
     * Reads without the /acta segment, so it gets the part itself rather than its base64 document.
     */
    public String checkParteCarset(String idService, String idMovimiento) {
        return getParteCarset(idService, idMovimiento, false);
    }

    public String getParteCarset(String idService, String idMovimiento, boolean acta) {
        String response = "";
        try {
            // [ID_PEDIDO] and [MOVIMIENTO] are filled before the [ACTA] choice; spaces are not
            // escaped here, unlike the GET methods above.
            String url = Global.serverConfig().urlParteCarset.
                    replace("[ID_PEDIDO]", idService).replace("[MOVIMIENTO]", idMovimiento)
                    .replace("/[ACTA]", acta ? "/acta" : "");
            response = httpRequest(url);
        } catch (Exception e) {
            Log.write(context, e);
            response = "";
        }
        return response;
    }


    /**
     * Actualiza el servicio de carset mediante PUT.
     * @param json Objeto json con el pedido
     * @param idService Id del servicio
     * @param option START, END o vacío para la actualización normal
     * @return Respuesta del webservice o cadena vacía si algo salió mal.
     */
    public String updateServiceCarset(String json, int idService, String option) {
        String response = "";
        try {
            String mURL = "";
            // A null or empty option skips straight to the normal update URL below.
            if( option!=null && !option.isEmpty()) {
                // Exact, case-sensitive match: "start" is not recognized.
                if(option.equals("START")){
                    mURL = Global.serverConfig().urlStartCarset;
                }else if(option.equals("END")){
                    mURL = Global.serverConfig().urlEndCarset;
                }
                // Any other option, such as "PAUSE", leaves mURL empty and falls through to the
                // normal update. So does START or END when its configured URL is empty.
                if(!mURL.isEmpty()){
                    mURL = mURL.replace("[ID_SERVICIO]",String.valueOf(idService));
                    response = httpPut(mURL,json);
                    return response;
                }
            }
            // The normal update does not use a placeholder; the id is appended to the end of the
            // template, so urlUpdateCarset must end where the id belongs, for example
            // ".../service/" followed by 42.
            String url = Global.serverConfig().urlUpdateCarset;
            url += String.valueOf(idService);
            response = httpPut(url, json);
        }catch(Exception e){Log.write(context, e);}
        return response;
    }

    /**
     * Acepta o rechaza un servicio de CARSET.
     * @param json Json con el pedido
     * @param idPedido Id del servicio CARSET.
     * @param ticket Ticket enviado en la cabecera
     * @return Respuesta del webservice o cadena vacía si algo salió mal.
     */
    public String acceptOrRejectServiceCarset(String json, int idPedido, String ticket) {
        String response = "";
        try {
            // urlAcceptCarset carries an [ID_PEDIDO] placeholder for the order id.
            String url = Global.serverConfig().urlAcceptCarset;
            // The same URL is used to accept or reject; which one is decided by the JSON body.
            url = url.replace("[ID_PEDIDO]", String.valueOf(idPedido));
            // Uses the full overload to send two headers: an explicit Content-Type with charset,
            // and the session ticket under Ticket.
            response = httpPut(url, json, DEFAULT_TIMEOUT, true,
                    new HttpHeader("Content-Type", "application/json; charset=utf-8"),
                    new HttpHeader("Ticket", ticket));
        } catch(Exception e){
            Log.write(context, e);
        }
        return response;
    }
    // ******************************************************************
    // ****************           FIN CARSET          *******************
    // ******************************************************************


    // ******************************************************************
    // ****************       EFI CONOCIMIENTOS       *******************
    // ******************************************************************
    /**
     * Llama al webservice de conocimientos y obtiene los datos de un código de error.
     * @param codeError Código de error
     * @return Cadena con los datos separados por ; en el siguiente formato:
     * description_es; posible_cause_description_es; repair0_1; repair_insitu0_1
     * <br/><br/>
     * o string en blanco si algo salió mal.
     */
    public String getErrorCodeDescription(String codeError) {
        String response = "";
        try {
            // codeError is concatenated into the path without encoding, so it must be URL-safe.
            String url = "http://diagnostics.example:8000/api/es/code/"
                    + codeError + "/";
            response = httpRequest(url);
            // The body must be a JSON array; only its first element is read.
            JSONArray jsonArray = new JSONArray(response);
            // Example:
            // [{"description_es":"X","posible_cause_description_es":"Y","repair":true,"repair_insitu":false}]
            // gives "X;Y;1;0". A ";" inside a description would add extra fields.
            response = jsonArray.getJSONObject(0).getString("description_es")
                    + ";" + jsonArray.getJSONObject(0).getString("posible_cause_description_es")
                    + ";" + (jsonArray.getJSONObject(0).getBoolean("repair") ? "1" : "0")
                    + ";" + (jsonArray.getJSONObject(0).getBoolean("repair_insitu") ? "1" : "0");
        } catch (Exception e) {
            // response is reassigned only after the whole string is built. If the request succeeds
            // but the JSON step throws (an empty array "[]", a missing key, non-JSON text), the
            // raw body is returned instead of "".
            Log.write(context, e);
        }
        return response;
    }
    // ******************************************************************
    // ****************    FIN EFI CONOCIMIENTOS      *******************
    // ******************************************************************



    // ******************************************************************
    // ****************             HTTP              *******************
    // ******************************************************************
    private static String httpPost(String uri, String info) throws java.io.IOException {
        // Uses the 20-second default for both the connection and the read timeout.
        return httpPost(uri, info, DEFAULT_TIMEOUT);
    }

    private static String httpPost(String uri, String info, int timeout) throws java.io.IOException {
        // These params carry the timeouts and go to the client itself.
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        // http is served on port 80 and https on 443 with the default socket factories.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // A separate, empty params object goes only to the connection manager; the timeouts above
        // are not part of it.
        BasicHttpParams basicHttpParams = new BasicHttpParams();

        // SingleClientConnManager manages one connection, and a new client is created per call, so
        // nothing is reused between requests.
        SingleClientConnManager m = new SingleClientConnManager(basicHttpParams, schemeRegistry);

        // The timeout params from above apply to this client.
        HttpClient client = new DefaultHttpClient(m, params);
        HttpPost post = new HttpPost(uri);
        // The body is encoded as UTF-8 and labelled application/json.
        StringEntity stringEntity = new StringEntity(info, "UTF-8");
        stringEntity.setContentType("application/json");
        post.setEntity(stringEntity);
        // A network failure or timeout throws IOException from here straight to the caller.
        HttpResponse httpResponse = client.execute(post);
        StatusLine statusLine = httpResponse.getStatusLine();
        // Only exactly 200 counts as success: a 201 or 204 takes the error branch.
        if (statusLine.getStatusCode() == 200) {
            /** Obtener la cadena de respuesta.
             * Ya que el contenido se leerá en memoria,
             * (de manera que podamos convertir lo
             * flujo de bytes de datos binarios a
             * una cadena) utilizaremos BYTEARRAY .
             */
            ByteArrayOutputStream outputStream =
                    new ByteArrayOutputStream();
            // respuesta
            httpResponse.getEntity().writeTo(outputStream);
            // Cerrar i liberación / salida de bytes
            outputStream.close();
            // ByteArrayOutputStream.toString() decodes with the platform default charset, not the
            // response's declared charset.
            return outputStream.toString();
        } else {
            // Cerrar conexión
            httpResponse.getEntity().getContent().close();
            // The reason phrase becomes the exception message, for example "Not Found" for a 404.
            throw new IOException(statusLine.getReasonPhrase());
        }
    }

    /**
     * Http put.
     * @param uri Uri
     * @param info Datos.
     * @return Respuesta a la llamada.
     */
    private static String httpPut(String uri, String info) throws java.io.IOException{
        // Sends with the default 20-second timeout and no extra headers.
        return httpPut(uri, info, DEFAULT_TIMEOUT);
    }

    private static String httpPut(String uri, String info, int timeout) throws java.io.IOException {
        // Passing a lone null to the varargs parameter makes extraHeaders itself null, not an
        // array holding null, which is why the loop below checks for null.
        return httpPut(uri, info, timeout, true, null);
    }

    /**
     * Builds the client the same way as httpPost; the difference is the PUT method and the
     * optional extra headers.
     */
    private static String httpPut(String uri, String info, int timeout, boolean json, HttpHeader... extraHeaders) throws java.io.IOException {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        BasicHttpParams basicHttpParams = new BasicHttpParams();

        SingleClientConnManager m = new SingleClientConnManager(basicHttpParams, schemeRegistry);

        HttpClient client = new DefaultHttpClient(m, params);
        HttpPut put = new HttpPut(uri);
        StringEntity stringEntity = new StringEntity(info, "UTF-8");
        stringEntity.setContentType("application/json");
        put.setEntity(stringEntity);
        // Headers are added after the entity, so an explicit Content-Type header sits beside the
        // entity's own application/json content type.
        if (extraHeaders != null) {
            for (HttpHeader h : extraHeaders) {
                put.addHeader(h.key, h.value);
            }
        }
        // As in httpPost, a network failure throws IOException to the caller.
        HttpResponse httpResponse = client.execute(put);
        StatusLine statusLine = httpResponse.getStatusLine();
        // Again only exactly 200 counts as success.
        if (statusLine.getStatusCode() == 200) {
            /** Obtener la cadena de respuesta.
             * Ya que el contenido se leerá en memoria,
             * (de manera que podamos convertir lo
             * flujo de bytes de datos binarios a
             * una cadena) utilizaremos BYTEARRAY.
             */
            ByteArrayOutputStream outputStream =
                    new ByteArrayOutputStream();
            // respuesta
            httpResponse.getEntity().writeTo(outputStream);
            // Cerrar i liberación / salida de bytes
            outputStream.close();
            return outputStream.toString();
        } else {
            // Cerrar conexión
            httpResponse.getEntity().getContent().close();
            // The reason phrase becomes the exception message.
            throw new IOException(statusLine.getReasonPhrase());
        }
    }

    private static String httpRequest(String url) throws IOException {
        return httpRequest(url, DEFAULT_TIMEOUT);
    }

    /**
     * Unlike the POST and PUT helpers, this one uses DefaultHttpClient's default connection
     * manager and scheme setup; only the timeouts are set here.
     */
    private static String httpRequest(String url, int timeout) throws IOException {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        // A fresh client per call, so no connection is reused.
        HttpClient client = new DefaultHttpClient(params);
        HttpGet request = new HttpGet(url);
        HttpResponse response = client.execute(request);
        StatusLine statusLine = response.getStatusLine();
        // Same rule: any status other than 200 is an error.
        if (statusLine.getStatusCode() == 200) {
            /** Obtener la cadena de respuesta.
             * Ya que el contenido se lee en la memoria,
             * (de manera que podamos convertir lo
             * flujo de bytes de datos binarios a
             * una cadena) utilizaremos BYTEARRAY .
             */
            ByteArrayOutputStream outputStream =
                    new ByteArrayOutputStream();
            // respuesta
            response.getEntity().writeTo(outputStream);
            // Cerrar i salida de bytes
            outputStream.close();
            return outputStream.toString();
        } else {
            // Cerrar conexión
            response.getEntity().getContent().close();
            // The reason phrase becomes the exception message, as in the other helpers.
            throw new IOException(statusLine.getReasonPhrase());
        }
    }

    /**
     * A plain name and value pair, used only by the varargs httpPut.
     */
    private static class HttpHeader {
        public String key;
        public String value;
        public HttpHeader(String _key, String _value) { key = _key; value = _value; }
    }
    // ******************************************************************
    // ****************            FIN HTTP           *******************
    // ******************************************************************

//region FIX SERVICE ON TECOFISA
    public String sendServiceToTecofisa(String p) {
        // The service JSON text is sent as is under serviceJson; no nrotel is sent.
        return new SoapRequest("ws_service_to_tecofisa")
                .par("serviceJson", p)
                  .call(context);
    }
//endregion FIX SERVICE ON TECOFISA

    public String rejectFromReceivedAxa(int idServicio, String motivoRechazo) throws Exception {
        // Only the service id and reason are sent, under idServicio and motivo.
        return new SoapRequest("ws_axa_reject_from_received")
                .par("idServicio", idServicio)
                  .par("motivo", motivoRechazo)
                  .call(context);
    }

    //region SESSION
    /**
     * Session token for the web pages (battery sale, AXA close) and the Carset Ticket header; ""
     * when the call fails.
     */
    public String crearSession() throws Exception {
        // nrotel comes from Global.business().getNrotel(), so no caller argument is needed.
        return new SoapRequest("ws_get_session")
                .par("nrotel", Global.business().getNrotel())
                .call(context);
    }
    //endregion SESSION

    //region DISTANCES
    /**
     * JSON read as CServiceDistances, or "" when the call fails.
     */
    public String getServiceDistances(String nrotel, int idService) {
        // The service id goes under id_servicio.
        return new SoapRequest("ws_get_service_distances")
                .par("nrotel", nrotel)
                .par("id_servicio", idService)
                .call(context);
    }
    //endregion DISTANCES

    //region AXA
    /**
     * Reasons as "code%%%text###code%%%text...". platino is "SI" or "NO".
     */
    public String getMotivosRechazoAxaSpain(String codColaborador, String servicioPlatino) {
        // The platino value is passed through unchanged.
        return new SoapRequest("ws_get_motivos_rechazo_axa")
                .par("cod_colab", codColaborador)
                .par("platino", servicioPlatino)
                .call(context);
    }

    /**
     * Reasons as "code%%%text###code%%%text...". triple_a is "SI" or "NO".
     */
    public String getMotivosCancelacionAxaSpain(String codColaborador, String isTripleA) {
        // The triple_a value is passed through unchanged.
        return new SoapRequest("ws_get_motivos_cancelacion_axa")
                .par("cod_colab", codColaborador)
                .par("triple_a", isTripleA)
                .call(context);
    }

    /**
     * tipoPoliza goes under tipo_poliza and the collaborator code under cod_colab.
     */
    public boolean cancelarServicio(String nrotel, int idServicio, String tipoPoliza, String codColaborador, String motivo) throws Exception {
        String result = new SoapRequest("ws_axa_cancel_service")
                .par("nrotel", nrotel)
                .par("idServicio", idServicio)
                .par("tipo_poliza", tipoPoliza)
                .par("cod_colab", codColaborador)
                .par("motivo", motivo)
                .call(context);
        // Exact equality, so any extra text in the reply counts as a failure.
        return result.equals("POST OK");
    }

    /**
     * fecha is dd/MM/yyyy, hora HH:mm:ss and fechaHora yyyyMMdd'T'HHmmss.
     */
    public boolean cambioFechaDiferidoAxa(int idServicio, String nroPoliza, String cuentaCanal, String motivo, String fecha, String hora, String fechaHora, String tipoIntervencion) throws Exception {
        // The date is sent three ways, as separate fecha, hora and fecha_hora keys, so all three
        // must describe the same moment.
        String result = new SoapRequest("ws_axa_change_date")
                .par("idServicio", idServicio)
                .par("nro_poliza", nroPoliza)
                .par("cuenta_canal", cuentaCanal)
                .par("motivo", motivo)
                .par("fecha", fecha)
                .par("hora", hora)
                .par("fecha_hora", fechaHora)
                .par("tipo_intervencion", tipoIntervencion)
                .call(context);
        // true only for the exact reply "POST OK".
        return result.equals("POST OK");
    }

    public String axaTimeoutHistory(String nrotel, String grua, int idServicio) {
        // The tow truck is sent as a string under grua.
        return new SoapRequest("ws_axa_timeout_history")
                .par("nrotel", nrotel)
                .par("grua", grua)
                .par("idServicio", idServicio)
                .call(context);
    }

    public String enviarLlegadaAutomaticaAxa(String nrotel, int idServicio, String tipoPoliza, String codColaborador, String lat, String lng) {
        // Coordinates go as strings under lat and lng, formatted by the caller.
        return new SoapRequest("ws_axa_auto_arrival")
                .par("nrotel", nrotel)
                .par("idServicio", idServicio)
                .par("tipo_poliza", tipoPoliza)
                .par("cod_colab", codColaborador)
                .par("lat", lat)
                .par("lng", lng)
                .call(context);
    }
    //endregion AXA

    public String saveDamagePart(String nrotel, CService servicio) {
        // servicio must not be null. diagnosis is built at call time by getJsonDiagnostic for this
        // service id, and booster goes through its getter rather than a field.
        return new SoapRequest("ws_save_damage_part")
                .par("nrotel",nrotel)
                .par("id",servicio.id)
                .par("cod_error",servicio.errorCodes)
                .par("obs_report",servicio.reportComments)
                .par("kms",servicio.vehicleKms)
                .par("dni",servicio.contactDni)
                .par("booster",servicio.getBooster())
                .par("equipamiento",servicio.equipment)
                .par("diagnosis", Global.business().getJsonDiagnostic(context, servicio.id))
                .par("firmaCliente",servicio.clientSignature)
                .par("firmaDestino",servicio.destineSignature)
                .par("parteDanos",servicio.damageReport)
                .par("vehicleType",servicio.vehicleReportType)
                .call(context);
    }

    public String sendDamagePartEmail(String nrotel, int id, String destino, String pdf) throws Exception {
        // The PDF travels as base64 text under pdfBase64; nrotel is not part of the request.
        return new SoapRequest("ws_send_damage_part_mail")
                .par("idServicio",id)
                .par("destinatario",destino)
                .par("pdfBase64",pdf)
                .call(context);
    }

    public String getDistance(Location pos1, Location pos2) throws Exception {
        // Coordinates are turned into text by concatenation, which uses Double.toString: 40.4168
        // becomes "40.4168", but a magnitude below 0.001 such as 0.0001 becomes "1.0E-4". Neither
        // Location may be null.
        return new SoapRequest("ws_calculate_distances")
                .par("pass", "<DISTANCE_SERVICE_PASS>")
                    .par("lat1", "" + pos1.getLatitude())
                    .par("lng1", "" + pos1.getLongitude())
                    .par("lat2", "" + pos2.getLatitude())
                    .par("lng2", "" + pos2.getLongitude())
                    .call(context);
    }
    /**
     * Obtiene la distancia entre varios puntos + tiempos.
     * @param context No se usa; la petición usa el contexto de la instancia
     * @param location Posición unidad
     * @param locationStart Posición salida
     * @param locationEnd Posición destino
     * @return La respuesta del servidor.
     */
    public String calculateDistanceMatrix(Context context, Location location, Location locationStart, Location locationEnd){
        // The explicit this.context is needed because the parameter named context shadows the
        // field. Points are numbered 1 for the unit, 2 for the start and 3 for the destination.
        return new SoapRequest("ws_calculate_distance_matrix")
                .par("pass", "<DISTANCE_SERVICE_PASS>")
                                                                        .par("lat1", "" + location.getLatitude())
                                                                        .par("lng1", "" + location.getLongitude())
                                                                        .par("lat2", "" + locationStart.getLatitude())
                                                                        .par("lng2", "" + locationStart.getLongitude())
                                                                       .par("lat3", "" + locationEnd.getLatitude())
                                                                       .par("lng3", "" + locationEnd.getLongitude())
                                                                       .call(this.context);
    }
}
