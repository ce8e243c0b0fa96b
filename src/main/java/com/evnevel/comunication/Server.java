/*
 * Queues outgoing frames for the server, sends them one at a time, and turns the server's replies
 * into business events. Several methods only add a Frame to the frames queue; processQueue later
 * sends the head while the connection reports itself connected, removes it on success and passes
 * it to throwEvents. The accept, reject, finalize, status-change and position calls send at once
 * and return or inspect the reply instead. sendPosition hands its reply to obtainIncomingDatas,
 * which rebuilds the tag stream as XML, sets guard and guardAdv, and passes each kind of record to
 * Global.business().
 */
package com.evnevel.comunication;

import android.content.Context;

import com.evnevel.Global;
import com.evnevel.business.CBase;
import com.evnevel.business.CCompany;
import com.evnevel.business.CDriver;
import com.evnevel.business.CMessageIn;
import com.evnevel.business.CMessageOut;
import com.evnevel.business.CRisToSend;
import com.evnevel.business.CService;
import com.evnevel.business.CServiceAc;
import com.evnevel.business.CTowTruck;
import com.evnevel.business.ServiceState;
import com.evnevel.utils.common.EfiDate;
import com.evnevel.utils.common.Log;
import com.evnevel.utils.common.Xml;
import com.evnevel.utils.connection.Connection;
import com.evnevel.utils.gps.TrackingManager;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import elvodex.com.efilocation.model.CLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {

    /**
     * Only its isConnected() is used here: processQueue waits while it is false, and isQueueReady
     * requires it.
     */
    private Connection notificator;

    private WebServices webServices;
    /**
     * Set from the last reply handled by obtainIncomingDatas, where guardAdv implies guard, or
     * through setGuard; setGuard and setAdvGuard change the two flags independently.
     */
    private boolean guard;
    private boolean guardAdv;
    /**
     * FIFO of pending frames. processQueue only peeks at the head, so a frame stays queued until
     * it is sent without an "E9" reply or checkQueue drops it after a failure.
     */
    private Queue<Frame> frames = new LinkedList<Frame>();
    /**
     * Wall-clock milliseconds around the last Send() in processQueue; their difference is stored
     * in the frame with setTime.
     */
    private long msStart = 0;
    private long msStop = 0;
    /**
     * Frame at the head that processQueue is sending in the current pass.
     */
    private Frame frame;

    public boolean getGuard() {
        return this.guard;
    }

    public boolean getGuardAdv(){
        return this.guardAdv;
    }

    /**
     * Field separator inside each record of the server's replies; the incoming-data parsers below
     * split on the same literal "~".
     */
    public static final String WS_DATA_SEPARATOR = "~";


    /**
     * lambdaApn is passed unchanged to the WebServices instance that performs the direct requests
     * made by this class.
     */
    public Server(Context ctx, Connection notificator, boolean lambdaApn) {


        this.notificator = notificator;
        webServices = new WebServices(ctx, lambdaApn);

    }

    /**
     * Only enqueues; nothing is sent until processQueue runs. This frame type is in the checkQueue
     * list, so a failed send drops it and it is not retried.
     */
    public void sendDeviceInformation(String sessionKey, String soVersion, String model) {

        FrameDeviceInformation frameDeviceInformation = new FrameDeviceInformation(sessionKey, soVersion, model);
        frames.add(frameDeviceInformation);
    }

    /**
     * On success throwEvents parses the reply with readBasesFromJson and reports the resulting map
     * to the business layer.
     */
    public void downloadBasesInformation(String sessionKey) {

        FrameBases frameBases = new FrameBases(sessionKey);
        frames.add(frameBases);
    }

    /**
     * On success the raw reply goes to the CBase constructor and is reported as the information
     * for one base.
     */
    public void downloadBaseInformation(String sessionKey, int idBase) {

        FrameBase frameBase = new FrameBase(sessionKey, idBase);
        frames.add(frameBase);

    }

    /**
     * Queued. Its class is not in the checkQueue list, so after a failed send it stays at the head
     * and is retried on the next pass; throwEvents raises no event for it.
     */
    public void confirmUpdate(String sessionKey, int idUpdate) {
        FrameConfirmUpdate frameConfirmUpdate = new FrameConfirmUpdate(sessionKey, idUpdate);
        frames.add(frameConfirmUpdate);
    }

    /**
     * Sent at once, bypassing the queue, and the raw reply is returned for the caller to
     * interpret.
     */
    public String sendAcceptAutoService(String sessionKey, int idService, int minutes, String delayMotive, int idBase) {
        FrameAcceptAutoService frameAcceptAutoService = new FrameAcceptAutoService(sessionKey, idService, minutes, delayMotive, idBase);

        return frameAcceptAutoService.Send();
    }

    /**
     * Queued. FrameAcceptAragService is not in the checkQueue list, so a failed send keeps it
     * queued for retry and does not drop it.
     */
    public void sendAcceptAragService(String sessionKey, int idService, String file, String codColab, Date acceptanceDate) {
        FrameAcceptAragService frameAcceptAragService = new FrameAcceptAragService(sessionKey, idService, file, codColab, acceptanceDate);

        frames.add(frameAcceptAragService);
    }

    /**
     * Queued, and like the accept above it is retried after a failure because its class is not in
     * the checkQueue list.
     */
    public void sendGraphic(String sessionKey, int idService, String category, String comment) {
        FrameGraphics frameGraphics = new FrameGraphics(sessionKey, idService, category, comment);
        frames.add(frameGraphics);
    }

    /**
     * Queued. FrameReport is in the checkQueue list, so a failed send drops it, and throwEvents
     * has no branch for it, so a successful send raises no event.
     */
    public void sendReport(String sessionKey, int idService, String incidentPositionX, String incidentPositionY,
                           String destinePositionX, String destinePositionY,String destineRealAdress, String destineRealTown,
                           String destineRealProvince, String destineReal, String destineType, String asistanceType,
                           String errorCodes, String comments, String kms, String dni,
                           String booster, String equipament,String destineRealAdditionalInformation,String jsonDiagnostic,String emailReport) {
        FrameReport frameReport = new FrameReport(sessionKey, idService, incidentPositionX, incidentPositionY,
                                     destinePositionX, destinePositionY,destineRealAdress,destineRealTown,
                                     destineRealProvince,destineReal,destineType,asistanceType,
                                     errorCodes,comments,kms,dni,
                                     booster, equipament,destineRealAdditionalInformation,jsonDiagnostic,emailReport);

        frames.add(frameReport);
    }

    /**
     * Sent at once. The result is true only when the reply contains "POST OK"; any other reply,
     * including an error code, gives false.
     */
    public Boolean sendRejectAutoService(String sessionKey, int idService, String reason) {
        FrameRejectAutoService frameRejectAutoService = new FrameRejectAutoService(sessionKey, idService, reason);
        String sended=frameRejectAutoService.Send();

        if (sended.contains("POST OK")){
            return true;
        }
        else
            return  false;
    }

    /**
     * Asks the web service directly. An "E2" reply returns an empty CCompany with default fields.
     * Any other reply is read as one <EMPRESA> record of at least twelve "~"-separated fields;
     * e.g. "<EMPRESA>5~Name~C01~...~Legal</EMPRESA>" gives id 5, name "Name" and code "C01".
     * String.split drops trailing empty fields, so a record whose last fields are empty yields a
     * shorter array and an index exception that reaches the caller.
     */
    public CCompany getCompanyInformation(String sessionKey, int idCompany) throws  Exception{

        CCompany company = new CCompany();
        String companyInformation = webServices.getCompanyInformation(sessionKey,idCompany);
        if (!companyInformation.equals("E2")){
            String[] companyArray = companyInformation.replace("<EMPRESA>","").replace("</EMPRESA>","").split(WS_DATA_SEPARATOR);
            company.id = Integer.parseInt(companyArray[0]);
            company.name = companyArray[1];
            company.code = companyArray[2];
            company.cif = companyArray[3];
            company.tlf = companyArray[4];
            company.tlf2 =companyArray[5];
            company.fax = companyArray[6];
            company.email = companyArray[7];
            company.address = companyArray[8];
            company.town = companyArray[9];
            company.city = companyArray[10];
            company.legalName = companyArray[11];
            // The thirteenth field, the logo URL, is optional; when it is present and non-empty
            // the image is downloaded here.
            if(companyArray.length>12){
                company.logoTypeUrl = companyArray[12];
                if (!company.logoTypeUrl.equals(""))
                    HttpImageDownloader.DownloadBitmap(company.logoTypeUrl);
            }
        }
        return company;
    }

    /**
     * A reply without "POST OK" yields an empty list. Otherwise the text after the marker is a run
     * of records "<G>idDevice~status~id[~number~nick~plate]<FG>", consumed from the front: each
     * pass parses the text up to the first <FG> and then removes that record, so the next record
     * comes first. The loop stops when the text is empty or no <FG> is left.
     */
    public ArrayList<CTowTruck> downloadTowTrucks(Context ctx, String sessionKey) throws Exception {
        ArrayList<CTowTruck> result = new ArrayList<>();

        String towTrucksInformation = webServices.towTrucksDownload(sessionKey);

        if (towTrucksInformation.contains("POST OK")) {
            towTrucksInformation = towTrucksInformation.replace("POST OK", "").trim();

            while (!towTrucksInformation.isEmpty()) {
                if (towTrucksInformation.indexOf("<FG>" ) > -1) {
                    String data = towTrucksInformation.substring(0, towTrucksInformation.indexOf("<FG>")).replace("<G>", "");
                    String[] towTruckDetails = data.split(WS_DATA_SEPARATOR);

                    CTowTruck towTruck = new CTowTruck();

                    towTruck.idDevice = towTruckDetails[0];
                    towTruck.status = towTruckDetails[1];
                    // A non-numeric tow truck id is logged and the id keeps its default, so the
                    // truck is still added. A non-numeric number at index 3 is not caught and ends
                    // the whole download.
                    try {
                        towTruck.id = Integer.parseInt(towTruckDetails[2]);
                    }
                    catch (Exception e) {
                        Log.write(ctx, "Error parseando id de grua: " + e.toString());
                    }

                    if (towTruckDetails.length > 3) {
                        towTruck.number = Integer.parseInt(towTruckDetails[3]);
                    }

                    if (towTruckDetails.length > 4) {
                        towTruck.nick = towTruckDetails[4];
                    }

                    if (towTruckDetails.length > 5) {
                        towTruck.plate = towTruckDetails[5];
                    }

                    result.add(towTruck);

                    // String.replace removes every occurrence, so identical records later in the
                    // reply are removed as well and that truck is added only once.
                    towTrucksInformation = towTrucksInformation.replace("<G>" + data + "<FG>", "");
                } else {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Uses the same layout as downloadTowTrucks, with <C>...<FC> records of id~code~nick, and
     * returns an empty list when the reply lacks "POST OK". A non-numeric id, or a record with
     * fewer than three fields, throws out of the method and the drivers already parsed are lost.
     */
    public ArrayList<CDriver> downloadDrivers(String sessionKey) throws Exception {
        ArrayList<CDriver> result = new ArrayList<>();

        String driversInformation = webServices.driversDownload(sessionKey);

        if (driversInformation.contains("POST OK")) {
            driversInformation = driversInformation.replace("POST OK", "").trim();

            while (!driversInformation.isEmpty()) {
                if (driversInformation.indexOf("<FC>") > -1) {
                    String data = driversInformation.substring(0, driversInformation.indexOf("<FC>")).replace("<C>", "").replace("<FC>", "");
                    String[] driverDetails = data.split(WS_DATA_SEPARATOR);

                    CDriver driver = new CDriver();

                    driver.id = Integer.parseInt(driverDetails[0]);
                    driver.code = driverDetails[1];
                    driver.nick = driverDetails[2];

                    result.add(driver);

                    // Removes this record and any identical copy, so the next pass starts at the
                    // following <C>.
                    driversInformation = driversInformation.replace("<C>" + data + "<FC>", "");
                } else {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Sends the closing report at once, outside the queue, and returns the raw reply;
     * ignorarCoordenadas is passed through to the frame.
     */
    public String finalize(String sessionKey, int idService, String date,
                           String destinePositionX, String destinePositionY, String destineRealAdress, String destineRealTown,
                           String destineRealProvince, String destineReal, String destineType, String asistanceType,
                           String errorCodes, String comments, String kms, String dni,
                           String booster, String equipament, String destineRealAdditionalInformation,
                           String jsonDiagnostic, String emailReport, String tipoAccionAxa, String vehicleReportType,
                           String damageReport, String clientSignature, String destineSignature, String kmAxa, boolean ignorarCoordenadas) {

        FrameFinalize frameFinalize = new FrameFinalize(sessionKey, idService,date,destinePositionX,destinePositionY,destineRealAdress,destineRealTown,destineRealProvince,destineReal,destineType,asistanceType,errorCodes,comments,kms,dni,booster,equipament,destineRealAdditionalInformation,jsonDiagnostic,emailReport,tipoAccionAxa,vehicleReportType,damageReport,clientSignature,destineSignature,kmAxa, ignorarCoordenadas);

        return frameFinalize.Send();
    }

    /**
     * Sends one position frame directly, with the current tracking JSON, then processes any
     * incoming data in the reply before updating frame and registration state. Returns true
     * whenever no exception is raised; an exception calls onFrameFailed and is rethrown.
     */
    public boolean sendPosition(Context ctx, String sessionKey, int cradle, int off, String position, String speed, String course, String ip, String version ) throws  Exception {
        try {
            Global.business().onFrameStart(ctx);

            String jsonTrack = TrackingManager.getJson();

            FramePosition frame = new FramePosition(sessionKey, position, speed, course, cradle, off, ip, version, jsonTrack);
            frame.Send();

            String datas = frame.response;

            // Incoming services, messages and status changes are dispatched before the onFrameSent
            // and registration calls below.
            obtainIncomingDatas(ctx, datas);

            // A reply containing "POST OK" marks the device as registered; otherwise an "E1"
            // anywhere in the reply marks it as not registered. Both non-OK branches end in
            // onFrameSent, whether or not frame.ex is set.
            if (datas.indexOf("POST OK") >= 0) {
                Global.business().onFrameSent(ctx);
                Global.business().onDeviceRegistered();
            }
            else if (frame.ex != null) {
                if (datas.indexOf("E1") >= 0) {
                    Global.business().onDeviceNotRegistered(ctx);
                }
                Global.business().onFrameSent(ctx);
            }
            else {
                if (datas.indexOf("E1") >= 0) {
                    Global.business().onDeviceNotRegistered(ctx);
                }
                Global.business().onFrameSent(ctx);
            }

            return true;

        } catch (Exception ex) {
            // Also reached when obtainIncomingDatas throws on a malformed record, after
            // onFrameStart has already been called.
            Global.business().onFrameFailed(ctx);

            throw ex;
        }
    }

    /**
     * Parses the tagged payload that follows "POST OK" in a server reply. The server opens each
     * record with a tag such as <NSVC> and closes it with an F-prefixed opening tag such as
     * <FNSVC>. A reply without "POST OK" is only logged.
     */
    public void obtainIncomingDatas(Context ctx, String datas) throws Exception {
        // The replacements below expect Escape to produce the &lt;TAG&gt; form; only the listed
        // record tags are restored, so any other markup in the data stays as text.
        datas = Xml.Escape(datas);

        datas = datas.replaceAll("&lt;NSVC&gt;", "<NSVC>");
        datas = datas.replaceAll("&lt;NMSJ&gt;", "<NMSJ>");
        datas = datas.replaceAll("&lt;NCS&gt;", "<NCS>");
        datas = datas.replaceAll("&lt;NPL&gt;", "<NPL>");
        datas = datas.replaceAll("&lt;USVC&gt;", "<USVC>");
        datas = datas.replaceAll("&lt;NSVCA&gt;", "<NSVCA>");
        // The NSVCAC tag is restored as <NSVAC> and its end tag as <FNSVAC> further down, so both
        // halves meet at the </NSVAC> conversion below.
        datas = datas.replaceAll("&lt;NSVCAC&gt;", "<NSVAC>");
        datas = datas.replaceAll("&lt;GGASIG&gt;", "<GGASIG>");
        datas = datas.replaceAll("&lt;FNSVC&gt;", "<FNSVC>");
        datas = datas.replaceAll("&lt;FNMSJ&gt;", "<FNMSJ>");
        datas = datas.replaceAll("&lt;FNCS&gt;", "<FNCS>");
        datas = datas.replaceAll("&lt;FNPL&gt;", "<FNPL>");
        datas = datas.replaceAll("&lt;FUSVC&gt;", "<FUSVC>");
        datas = datas.replaceAll("&lt;FNSVCA&gt;", "<FNSVCA>");
        datas = datas.replaceAll("&lt;FNSVCAC&gt;", "<FNSVAC>");
        datas = datas.replaceAll("&lt;FGGASIG&gt;", "<FGGASIG>");

        // Default log text. It is replaced, not extended, when NSVC records arrive, and NSVCA ids
        // are appended to whichever text is current.
        String servicesLog = " SERVICIOS ENTRANTES: ";

        if (datas.indexOf("POST OK") > -1) {
            // guardAdv needs "POST OK 2"; guard is set by "POST OK 1" or by guardAdv. Any other
            // "POST OK" reply clears both.
            guardAdv = datas.contains("POST OK 2");
            guard = datas.contains("POST OK 1") || guardAdv;

            // The longer forms are removed before the bare marker so that "POST OK 1" leaves no
            // stray "1" in the payload.
            datas = datas.replaceAll("POST OK 1", "");
            datas = datas.replaceAll("POST OK 0", "");
            datas = datas.replaceAll("POST OK", "");
            datas = datas.trim();

            // Wrapping the payload in a root element and turning each F-prefixed tag into a
            // closing tag gives a well-formed document; e.g. "<NSVC>{...}<FNSVC>" becomes
            // "<NewDatas><NSVC>{...}</NSVC></NewDatas>".
            datas = "<NewDatas>" + datas + "</NewDatas>";
            datas = datas.replaceAll("<FNSVC>", "</NSVC>");
            datas = datas.replaceAll("<FNMSJ>", "</NMSJ>");
            datas = datas.replaceAll("<FNCS>", "</NCS>");
            datas = datas.replaceAll("<FNPL>", "</NPL>");
            datas = datas.replaceAll("<FUSVC>", "</USVC>");
            datas = datas.replaceAll("<FNSVCA>", "</NSVCA>");
            datas = datas.replaceAll("<FNSVAC>", "</NSVAC>");
            datas = datas.replaceAll("<FGGASIG>", "</GGASIG>");

            // Each getter returns the record strings for one tag, or null when that tag did not
            // occur.
            NewDatas newDatas = (NewDatas) Xml.deserialize(datas, NewDatas.class);

            // The order of these checks fixes the order of handling: status changes are applied
            // before new services, messages and updates from the same reply.
            if (newDatas.getNcs() != null) {
                getNcs(ctx, newDatas);
            }

            if (newDatas.getNsvc() != null) {
                servicesLog = getNsvc(ctx, newDatas);
            }

            if (newDatas.getNsvca() != null) {
                servicesLog = getNsvca(ctx, newDatas, servicesLog);
            }

            if (newDatas.getNmsg() != null) {
                getNmsg(ctx, newDatas);
            }

            if (newDatas.getNpl() != null) {
                getNpl(newDatas);
            }

            if (newDatas.getUsvc() != null) {
                getUsvc(ctx, newDatas);
            }

            if (newDatas.getSvcac() != null){
                getSvcac(ctx,newDatas);
            }

            if(newDatas.getGgasig() != null){
                getGgasig(ctx,newDatas);
            }

        }

        // Logged for every reply, including those without "POST OK", with the guard value from the
        // last reply that had one.
        Log.write(ctx, "====> RECIBIENDO DATOS ===> G.Guardia: " + guard + " ===> [" + servicesLog + "]");
    }

    /**
     * Each record has thirteen "~"-separated fields: id, number, city, brand, model, colour,
     * plate, phone, contact name, gCode, operate, status and company. A shorter record, or a
     * non-numeric id or gCode, throws and stops the batch, so no record from this reply is
     * delivered.
     */
    private void getSvcac(Context ctx, NewDatas newDatas) throws Exception {
        List<CServiceAc> svcac = new ArrayList<CServiceAc>();

        for (String datasSvcac : newDatas.getSvcac()) {
            CServiceAc serviceAC = new CServiceAc();


            serviceAC.id = Integer.parseInt(datasSvcac.split("~")[0]);
            serviceAC.number = datasSvcac.split("~")[1];
            serviceAC.incidentCity = datasSvcac.split("~")[2];
            serviceAC.vehicleBrand = datasSvcac.split("~")[3];
            serviceAC.vehicleModel = datasSvcac.split("~")[4];
            serviceAC.vehicleColor = datasSvcac.split("~")[5];
            serviceAC.vehiclePlate = datasSvcac.split("~")[6];
            serviceAC.contactTelephone = datasSvcac.split("~")[7];
            serviceAC.contactName=datasSvcac.split("~")[8];
            serviceAC.gCode=Integer.parseInt(datasSvcac.split("~")[9]);
            serviceAC.operate=datasSvcac.split("~")[10];
            serviceAC.status=datasSvcac.split("~")[11];
            serviceAC.company=datasSvcac.split("~")[12];

            svcac.add(serviceAC);
        }

        // The collected records are delivered in one call, and only when at least one was parsed.
        if (!svcac.isEmpty()) {
            Global.business().onNewIncomingServiceAc(ctx,svcac);
        }
    }

    /**
     * Each update record is split on "~" and only the fields present are copied; index 2 is
     * skipped. E.g. "12~A-3" sets only id 12 and number "A-3". Each update is passed on
     * separately. An empty record still splits into one empty field, so parseInt throws.
     */
    private void getUsvc(Context ctx, NewDatas newDatas) throws Exception {
        for (String datasUSVC : newDatas.getUsvc()) {
            CService service = new CService();
            String[] split = datasUSVC.split("~");
            if (split.length > 0) {
                service.id = Integer.parseInt(split[0]);
            }
            if (split.length > 1) {
                service.number = split[1];
            }
            if (split.length > 3) {
                service.dateTimeLocated = split[3];
            }
            if (split.length > 4) {
                service.deferred = split[4];
            }
            if (split.length > 5) {
                service.dateTimeFinalized = split[5];
            }
            if (split.length > 6) {
                service.address = split[6];
            }
            if (split.length > 7) {
                service.incidentGPSPositionX = split[7];
            }
            if (split.length > 8) {
                service.incidentGPSPositionY = split[8];
            }
            if (split.length > 9) {
                service.vehicleModel = split[9];
            }
            if (split.length > 10) {
                service.vehicleBrand = split[10];
            }
            if (split.length > 11) {
                service.vehiclePlate = split[11];
            }
            if (split.length > 12) {
                service.contactName = split[12];
            }
            if (split.length > 13) {
                service.contactTelephone = split[13];
            }

            Global.business().onUpdateService(ctx, service);
        }
    }

    /**
     * Each record is "id~state". The state text is converted with ServiceState.Parse and the
     * change is applied, then the same service object, which carries only its id, is forwarded
     * with two zero arguments.
     */
    private void getNcs(Context ctx, NewDatas newDatas) throws Exception {
        for (String datasNCS : newDatas.getNcs()) {
            CService service = new CService();
            service.id = Integer.parseInt(datasNCS.split("~")[0]);

            ServiceState status = ServiceState.Parse(datasNCS.split("~")[1]);

            Global.business().onNewChangeStatusService(ctx, service, status);
            Global.business().sendServiceToTecofisaTask(ctx, service, 0, 0);
        }
    }

    /**
     * Each NSVC record is a JSON CService. The ids are collected as "id, " for the log line in
     * obtainIncomingDatas, and each service is passed on individually.
     */
    private String getNsvc(Context ctx, NewDatas newDatas) throws Exception {
        String servicesLog = "";

        for (String datasNSVC : newDatas.getNsvc()) {
            CService service = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().fromJson(datasNSVC, CService.class);

            servicesLog += service.id + ", ";

            // The real destination place and type start as copies of the dispatched ones.
            service.realDestinePlace = service.destinePlace;
            service.realDestineType = service.destineType;

            // destineAddress is split on commas: the first two parts form the address, the third
            // is the town and the fourth the province. E.g. "Main St, 4, Town, Prov" gives "Main
            // St, 4", "Town" and "Prov", trimmed so that they match the form's lists. destineAddress
            // must not be null.
            if (service.destineAddress.split(",").length >= 2) {
                service.realDestineAddress = service.destineAddress.split(",")[0] + "," + service.destineAddress.split(",")[1];
            }

            if (service.destineAddress.split(",").length >= 3) {
                service.realDestineTown = service.destineAddress.split(",")[2].trim();
            }

            if (service.destineAddress.split(",").length >= 4) {
                service.realDestineProvince = service.destineAddress.split(",")[3].trim();
            }

            Global.business().onNewIncomingService(ctx, service);
        }

        return servicesLog;
    }

    /**
     * Parses NSVCA records as JSON CService objects, as getNsvc does, but delivers them together
     * as automatic services and appends their ids to the log text passed in.
     */
    private String getNsvca(Context ctx, NewDatas newDatas, String servicesLog) throws Exception {
        List<CService> services = new ArrayList<CService>();

        for (String datasNSVCA : newDatas.getNsvca()) {
            CService service = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().fromJson(datasNSVCA, CService.class);

            servicesLog += service.id + ", ";

            services.add(service);
        }

        if (services.size() > 0) {
            Global.business().onNewIncomingAutomaticService(ctx, services);
        }

        return servicesLog;
    }

    /**
     * Each record is "id~text". The text stops at the next "~", so a message containing that
     * character is cut there. The timestamp is the local time of receipt, not a value from the
     * server.
     */
    private void getNmsg(Context ctx, NewDatas newDatas) throws Exception {
        for (String data : newDatas.getNmsg()) {
            CMessageIn message = new CMessageIn();
            message.id = Integer.parseInt(data.split("~")[0]);
            message.text = data.split("~")[1];
            message.dateTimeMessage = EfiDate.formatDateTime(new Date());

            Global.business().onNewIncomingMessage(ctx, message);
        }
    }

    /**
     * Each NPL record is passed on unparsed as a log request.
     */
    private void getNpl(NewDatas newDatas) {
        for (String data : newDatas.getNpl()) {
            Global.business().onLogRequest(data);
        }
    }

    //Procesa los datos de gruista/grua asignados a un servicio
    private void getGgasig(Context ctx, NewDatas newDatas){
        for (String dataGGASIG : newDatas.getGgasig()){
            // Each record is "driver~truck~ident"; missing parts become empty strings. Driver and
            // truck are trimmed, the ident is not.
            String strGruista = (dataGGASIG.split("~").length>0) ? dataGGASIG.split("~")[0].trim(): "", strGrua= (dataGGASIG.split("~").length >1)? dataGGASIG.split("~")[1].trim() : "" , strIdent = (dataGGASIG.split("~").length >2)? dataGGASIG.split("~")[2] : "";

            // A failure for one assignment is logged and the loop goes on with the next record.
            try {
                Global.business().onAssignedTowAndDriver(strGruista, strGrua, strIdent);
            } catch (Exception e) {
                Log.write(ctx, "Error obteniendo nuevos datos de grua/gruista: " + e.toString());
            }
        }
    }

    /**
     * Sends the status change directly and returns the raw reply.
     */
    public String sendChangeStatus(Context ctx, String sessionKey,int idService, String status, String dateTime, String positionX, String positionY, CLocation location, String fueraTramo, String ldaTipoLlegadaPercance) {

        FrameStatusChange frameStatusChange = new FrameStatusChange(ctx,sessionKey, idService, status, dateTime, positionX, positionY, location, fueraTramo,ldaTipoLlegadaPercance);

        return frameStatusChange.Send();
    }

    /**
     * Queued. On success throwEvents rebuilds a CRisToSend from the frame's fields and reports it
     * as sent; a failed send drops it through checkQueue.
     */
    public void sendRis(Context ctx, String sessionKey, int idService, String sender, String expedient, String intervention, String json, String email) {
        FrameRis frameRis = new FrameRis(ctx,sessionKey, idService, sender, expedient, intervention, json, email);

        frames.add(frameRis);
    }

    /**
     * Queued. On success a CMessageOut with id 0 and the frame's date and text is reported as
     * sent.
     */
    public void sendMessage(String sessionKey, String title, String body, Date date) {
        FrameMessage frameMessage = new FrameMessage(sessionKey, title, body, date);

        frames.add(frameMessage);
    }

    /**
     * Queued. The id stays as text and is parsed to an int only in throwEvents, so a non-numeric
     * id throws there after the frame has already left the queue.
     */
    public void sendMessageConfirmation(String sessionKey, String idMessage) {
        FrameMessageConfirmation frameMessageConfirmation = new FrameMessageConfirmation(sessionKey, idMessage);

        frames.add(frameMessageConfirmation);
    }

    /**
     * Raises the business event for a frame that processQueue has just removed after a successful
     * send. The checks are independent ifs, so a frame that matches none of them raises no event.
     */
    private void throwEvents(Context ctx, Frame frame) throws Exception {
        if (frame instanceof FrameBases) {
            Map<Integer, CBase> items = readBasesFromJson(ctx, frame.response);
            Global.business().onBasesListDownloaded(items);
        }

        if (frame instanceof FrameBase) {
            CBase item = new CBase(ctx, frame.response);
            Global.business().onBaseInformationDownloaded(item);
        }

        if (frame instanceof FrameRis) {
            FrameRis frameRis = (FrameRis) frame;
            CRisToSend ris = new CRisToSend(frameRis.getIdService(), frameRis.getSender(), frameRis.getExpedient(), frameRis.getIntervention(), frameRis.getJson(), frameRis.getEmail());

            Global.business().onRisSent(ris);
        }

        if (frame instanceof FrameMessage) {
            FrameMessage frameMessage = (FrameMessage) frame;

            CMessageOut message = new CMessageOut(0, EfiDate.formatDateTime(frameMessage.getDateTime()), frameMessage.getText());

            Global.business().onMessageSent(message);
        }

        if (frame instanceof FrameMessageConfirmation) {
            FrameMessageConfirmation frameMessageConfirmation = (FrameMessageConfirmation) frame;

            CMessageIn message = new CMessageIn();
            message.id = Integer.parseInt(frameMessageConfirmation.getIdMessage());

            Global.business().onIncomingMessageConfirmed(message);
        }

        //Si la respuesta es E3 el servicio se da por cancelado
        if (frame instanceof FrameStatusChange){
            // An "E3" reply means the service was canceled on the server, so the local state
            // becomes canceled and not the status that was sent.
            if (frame.getResponse().equals("E3")){
                CService service = new CService();
                service.id = frame.getIdService();

                ServiceState status = ServiceState.canceled;
                Global.business().onNewChangeStatusService(ctx, service, status);
            }
            else {
                CService service = new CService();
                service.id = frame.getIdService();

                // Otherwise the event carries the status the frame sent, parsed back from the
                // frame's own text and not from the reply.
                ServiceState status = ServiceState.Parse(((FrameStatusChange) frame).getServiceStatus());

                Global.business().onChangeStatusServiceSent(service, status);
            }
        }

        // A sent finalize frame marks the report as sent and also records the finalized status.
        if (frame instanceof FrameFinalize) {
            CService service = new CService();
            service.id = frame.getIdService();

            Global.business().onReportServiceSent(service);

            ServiceState status = ServiceState.finalized;

            Global.business().onChangeStatusServiceSent(service, status);
        }

        // E2 reports the service as already accepted and E3 as canceled; any other reply raises no
        // event.
        if (frame instanceof FrameAcceptAutoService) {
            if (frame.getResponse().equals("E2")) {
				CService service = new CService();
				service.id = frame.getIdService();
				Global.business().onServiceAlreadyAccepted(ctx, service);
			}
            else if (frame.getResponse().equals("E3")){
                CService service = new CService();
                service.id = frame.getIdService();

                ServiceState status = ServiceState.canceled;
                Global.business().onNewChangeStatusService(ctx, service, status);
            }
        }
    }

    /**
     * True only when the queue exists and holds no frames; unlike isQueueReady it ignores the
     * connection.
     */
    public boolean isEmpty() {
        return frames != null && frames.isEmpty();
    }

    public boolean isQueueReady() {
        return !frames.isEmpty() && notificator.isConnected();
    }

    /**
     * Blocks the caller until the queue is empty and pauses one second after each pass, including
     * passes where the connection is down and nothing is sent. An exception from throwEvents or
     * the sleep ends the loop and leaves the remaining frames queued.
     */
    public void processQueue(Context ctx) throws Exception {
        while (!frames.isEmpty()) {

            if (notificator.isConnected()) {
                // The head is peeked, not removed, so a failed frame stays first unless checkQueue
                // drops it.
                frame = frames.peek();

                Global.business().onFrameStart(ctx);

                msStart = System.currentTimeMillis();

                frame.Send();

                msStop = System.currentTimeMillis();

                frame.setTime((msStop - msStart));

                if (frame.getFrameStatus() == FrameStatus.Sent) {
                    // An "E9" reply counts as a failure even though the send itself completed.
                    if (frame.getResponse().equals("E9")) {
                        frame.setFrameStatus(FrameStatus.NoSent);

                        Global.business().onFrameFailed(ctx);

                        // Frames of the types in the checkQueue list are discarded; the others
                        // stay at the head and are sent again on the next pass.
                        checkQueue(frame);
                    } else {
                        // Removed before throwEvents runs, so an exception while raising the event
                        // does not cause the frame to be sent again.
                        frames.poll();

                        throwEvents(ctx, frame);

                        Global.business().onFrameSent(ctx);
                    }
                } else {
                    checkQueue(frame);
                    Global.business().onFrameFailed(ctx);
                }
            }

            Thread.sleep(1000);
        }
    }

    /**
     * Drops the head frame when its exact class is in the list; subclasses do not match because
     * the comparison uses ==. The head is the frame just tried, because processQueue peeked it
     * without removing it.
     */
    private void checkQueue(Frame frame) {
        for (Class itemClass : new Class[]{
                FrameDeviceInformation.class,
                FramePosition.class,
                FrameMessage.class,
                FrameMessageConfirmation.class,
                FrameRis.class,
                FrameReport.class,
                FrameBase.class,
                FrameBases.class,
                FrameReasingService.class,
                FrameStatusChange.class,
                FrameFinalize.class}) {

            if (frame.getClass() == itemClass) {
                frames.poll();
                break;
            }
        }
    }

    /**
     * Expects an object with a "bases" array and throws JSONException otherwise. Bases are keyed
     * by id, so a later entry with the same id replaces an earlier one.
     */
    private Map<Integer, CBase> readBasesFromJson(Context ctx, String json) throws JSONException {
        Map<Integer, CBase> result = new HashMap<Integer, CBase>();

        JSONObject jsonObject = new JSONObject(json);
        JSONArray jsonArray = jsonObject.getJSONArray("bases");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);

            CBase base = new CBase(ctx, jsonObj);
            result.put(base.id, base);
        }

        return result;
    }

    public WebServices getWebServices() {
        return this.webServices;
    }

    public void setGuard(boolean guard) {
        this.guard = guard;
    }

    public void setAdvGuard(boolean guardAdv){
        this.guardAdv = guardAdv;
    }
}
