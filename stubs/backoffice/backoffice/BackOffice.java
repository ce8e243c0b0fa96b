// Stand-in for the dispatch centre's back office (EvneVel's server), which can't be had here. A small working
// replacement that runs in the test JVM, beside the app:
//
//   http://127.0.0.1:8080   SOAP at /evnevel/device/ws_soap_root_v135/webservices.php (Soap), and the plain HTTP side
//                           (Web): POST /ris, POST /upload, /carset/... (Carset REST API), /files/<name> (logo, partes,
//                           actas, pictures), /carset/formulario_parte.html, /frontend/cerrarAxa/, /frontend/venta_bateria.
//   http://127.0.0.1:8000   the OBD code lookup GET /api/es/code/<CODE>/ (the app asks diagnostics.example:8000).
//   http://127.0.0.1:80     the same pages for the app's fixed http hosts (app.tracking.example, ...) when port 80 is free.
//   smtp 127.0.0.1:587      GreenMail, user sender@mailer.example / YOUR_SMTP_PASSWORD (what Mail.java sends with).
// The fixed host names resolve to 127.0.0.1 through stubs/hosts, given to the test JVM as -Djdk.net.hosts.file.
// The state is kept in memory, seeded from stubs/backoffice-data.json (or -Dbackoffice.data=<file>); see State.
//
// Life cycle: start() starts everything once and is idempotent. The instance is kept in statics, so it is per class
// loader; a start() from another class loader (another Robolectric sandbox) first stops the instance that a previous
// loader left running (its owner thread, named "backoffice-owner", stops it when interrupted) and then starts afresh.
// stop() stops it; reset() puts the seed state back (and empties the mailboxes) while the servers keep running.
// The HTTP dispatcher and SMTP threads are not daemons: a JVM that does not end with System.exit (surefire does) calls stop().
//
// What a device's position poll (ws_posicion) gets: "E1" for an unknown nrotel (any string, "" too), else "POST OK"
// (+ " <guard>") followed by NCS, GGASIG and NPL sections once each, NSVC for each service assigned to it until the device
// answers it with a status (ws_process_service / ws_finalize), USVC after that until ws_confirm_update, NSVCA for each
// service offered to it until it accepts or rejects, NMSJ for each message until ws_msj_leido, and NSVCAC (its company's
// open services) while it reports svcs=1. An accepted estimate waits, in state p, for the control centre's assign().
//
// Seed (stubs/backoffice-data.json): collaborators 1 GRUASDEMO/demo (Carset), 2 GRUASLDA/demo (LDA), 3 GRUASTECO/demo
// (Tecofisa); devices 356938035643809 (the host's IMEI, Host.IMEI: collaborator 1, truck 101 - 1234ABC, driver Juan (J01),
// guard truck), DEVICE-B, LDA-1, TECO-1; services 1001 MAPFRE (p), 1002 AXA (i, deferred), 1003 RACE (f), 1004 AXA (f, not
// closed), 1005 MUTUA (p, deferred), 1006 LDA (p), each on device "", that is no device's, until assign(); 1007 for TECO-1;
// estimate 2001 PELAYO, and messages 1, 2, for "" too (no device gets them); an update of 1001 (for the device it is given to);
// Carset orders 5001 PENDANT, 5002 ACCEPTED (acta), 5003 START, 5004 END, 5005 ACCEPTED (manual); OBD codes P0300, P0171,
// P0420, P0562, U0100. New services are numbered from 3001, messages after the seed's.
//
// The control centre's side, for the start and the tests (ids are service ids unless named otherwise):
//   int    newService(String cserviceJson, String nrotel)  a new service assigned to a device (NSVC at its next poll)
//   void   assign(int id, String nrotel)                   (re)assign an existing service, e.g. an accepted estimate
//   void   updateService(int id, String fieldsJson)         change fields; the device gets a USVC once it has the service
//   void   changeState(int id, char code)                  server-side state ("l10iertfaps"); the device gets an NCS
//   void   cancel(int id)                                  changeState(id, 'a')
//   int    offerEstimate(String cserviceJson, String... nrotels)   a service to estimate (NSVCA) -> service id
//   int    sendMessage(String nrotel, String text)          a message to the device (NMSJ) -> message id
//   void   setTruck(String nrotel, int truckId, int driverId)   truck/driver of a device, told by GGASIG (0, 0 = none)
//   void   setGuard(String nrotel, int guard)               0 none, 1 guard truck, 2 advanced guard ("POST OK n")
//   void   setLatestVersion(String version)                 what ws_version_ext answers (the newest app version)
//   void   requestLogs(String nrotel)                       an NPL section at the next poll
//   void   registerDevice(String nrotel, int collaboratorId) / removeDevice(String nrotel)
//   void   closeAxaService(int id)                          as the AXA closing page does (ws_service_is_closed -> "1")
//   int    createCarsetOrder(String pedidoJson)             a Carset order of collaborator 1 (status PENDANT unless given)
// Reads for the tests:
//   String serviceState(int id) (state code, null if unknown), String serviceDevice(int id), String serviceJson(int id),
//   List<Map<String,String>> serviceHistory(int id) (the status changes received), Map<String,String> finalizeReport(int id),
//   Map<String,String> acceptance(int id), String rejection(int id),
//   List<Map<String,String>> calls(String op) (every SOAP call of that operation, its params by name, plus "at"),
//   List<String> messagesFrom(String nrotel), boolean messageConfirmed(int messageId),
//   List<Map<String,String>> ris(), byte[] file(String name) / List<String> files(String prefix) (uploads are "pictures/<name>",
//   Carset pictures "carset/<name>"), boolean isRegistered(String nrotel),
//   int[] deviceTruckAndDriver(String nrotel), String carsetStatus(int pedidoId), String carsetJson(int pedidoId),
//   List<String> carsetFiles(int pedidoId, String hitoName), String carsetParte(int pedidoId, String movimiento),
//   String carsetTicket(int pedidoId), MimeMessage[] mails() (what reached the SMTP server).
package backoffice;

import backoffice.State.Device;
import backoffice.State.Hito;
import backoffice.State.Msg;
import backoffice.State.Pedido;
import backoffice.State.Svc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.internet.MimeMessage;

public final class BackOffice {

    public static final String HOST = State.HOST;
    public static final int PORT = 8080, OBD_PORT = 8000, SMTP_PORT = 587;
    public static final String SMTP_USER = "sender@mailer.example", SMTP_PASSWORD = "YOUR_SMTP_PASSWORD";
    private static final String OWNER = "backoffice-owner";

    private static State state;
    private static GreenMail greenMail;
    private static Thread owner;

    private BackOffice() {
    }

    static State state() {
        return state;
    }

    public static synchronized void start() {
        if (owner != null)
            return;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(OWNER)) {                   // left by another class loader
                t.interrupt();
                try {
                    t.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        try {
            state = State.load();
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backoffice-http");
                t.setDaemon(true);
                return t;
            });
            List<HttpServer> servers = new ArrayList<>();
            servers.add(server(PORT, pool, false));
            servers.add(server(OBD_PORT, pool, true));
            try {
                servers.add(server(80, pool, false));
            } catch (IOException portTaken) {
                System.err.println("backoffice: port 80 not available, the app's fixed http pages are not served: " + portTaken);
            }
            GreenMail mail = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            mail.setUser(SMTP_USER, SMTP_USER, SMTP_PASSWORD);
            mail.start();
            greenMail = mail;
            owner = new Thread(() -> {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException stop) {
                    // asked to stop
                }
                for (HttpServer s : servers)
                    s.stop(0);
                pool.shutdownNow();
                mail.stop();
            }, OWNER);
            owner.setDaemon(true);
            owner.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static HttpServer server(int port, ExecutorService pool, boolean obd) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.createContext("/", ex -> new Web(state(), obd).handle(ex));
        if (!obd)
            s.createContext("/evnevel/device/ws_soap_root_v135/webservices.php", ex -> new Soap(state()).handle(ex));
        s.setExecutor(pool);
        s.start();
        return s;
    }

    public static synchronized void stop() {
        if (owner == null)
            return;
        owner.interrupt();
        try {
            owner.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        owner = null;
        greenMail = null;
    }

    /** Puts the seed state back and empties the mailboxes; the servers keep running. */
    public static synchronized void reset() {
        start();
        try {
            State fresh = State.load();
            synchronized (state) {
                state = fresh;
            }
            greenMail.purgeEmailFromAllMailboxes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a mail through the SMTP server, as the back office does for a damage part (ws_send_damage_part_mail). */
    static void mail(String to, String subject, String body, byte[] attachment, String fileName) {
        GreenMailUtil.sendAttachmentEmail(to, "backoffice@evnevel.example", subject, body, attachment, "application/pdf", fileName,
                fileName, new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    }

    private static State st() {
        start();
        return state;
    }

    private static Svc svc(int id) {
        Svc s = st().services.get(id);
        if (s == null)
            throw new IllegalArgumentException("no service " + id);
        return s;
    }

    // ---------------------------------------------------------------- the control centre's side

    public static int newService(String cserviceJson, String nrotel) {
        State st = st();
        synchronized (st) {
            Device d = st.devices.get(nrotel);
            Svc s = st.newService(JsonParser.parseString(cserviceJson).getAsJsonObject(), d == null ? 1 : d.collab);
            st.assign(s, nrotel);
            return s.id;
        }
    }

    public static void assign(int id, String nrotel) {
        synchronized (st()) {
            st().assign(svc(id), nrotel);
        }
    }

    public static void updateService(int id, String fieldsJson) {
        synchronized (st()) {
            svc(id);
            st().update(id, JsonParser.parseString(fieldsJson).getAsJsonObject());
        }
    }

    public static void changeState(int id, char code) {
        if ("l10iertfaps".indexOf(code) < 0)
            throw new IllegalArgumentException("no state " + code);
        synchronized (st()) {
            svc(id);
            st().changeState(id, code);
        }
    }

    public static void cancel(int id) {
        changeState(id, 'a');
    }

    public static int offerEstimate(String cserviceJson, String... nrotels) {
        State st = st();
        synchronized (st) {
            Device d = nrotels.length == 0 ? null : st.devices.get(nrotels[0]);
            Svc s = st.newService(JsonParser.parseString(cserviceJson).getAsJsonObject(), d == null ? 1 : d.collab);
            s.state = 's';
            for (String n : nrotels)
                s.offeredTo.add(n);
            return s.id;
        }
    }

    public static int sendMessage(String nrotel, String text) {
        synchronized (st()) {
            return st().message(nrotel, text).id;
        }
    }

    public static void setTruck(String nrotel, int truckId, int driverId) {
        synchronized (st()) {
            if (!st().devices.containsKey(nrotel))
                throw new IllegalArgumentException("no device " + nrotel);
            st().setTruck(nrotel, truckId, driverId, true);
        }
    }

    public static void setGuard(String nrotel, int guard) {
        synchronized (st()) {
            st().devices.get(nrotel).guard = guard;
        }
    }

    public static void setLatestVersion(String version) {
        synchronized (st()) {
            st().config.addProperty("latestVersion", version);
        }
    }

    public static void requestLogs(String nrotel) {
        synchronized (st()) {
            st().devices.get(nrotel).outbox.add("<NPL>" + System.currentTimeMillis() + "<FNPL>");
        }
    }

    public static void registerDevice(String nrotel, int collaboratorId) {
        synchronized (st()) {
            st().register(nrotel, collaboratorId);
        }
    }

    public static void removeDevice(String nrotel) {
        synchronized (st()) {
            st().devices.remove(nrotel);
        }
    }

    public static void closeAxaService(int id) {
        synchronized (st()) {
            svc(id).closed = true;
        }
    }

    public static int createCarsetOrder(String pedidoJson) {
        synchronized (st()) {
            return st().newPedido(JsonParser.parseString(pedidoJson).getAsJsonObject(), 1).id;
        }
    }

    // ---------------------------------------------------------------- reads for the tests

    public static String serviceState(int id) {
        synchronized (st()) {
            Svc s = st().services.get(id);
            return s == null ? null : String.valueOf(s.state);
        }
    }

    public static String serviceDevice(int id) {
        synchronized (st()) {
            return svc(id).device;
        }
    }

    public static String serviceJson(int id) {
        synchronized (st()) {
            return st().serviceJson(svc(id));
        }
    }

    public static List<Map<String, String>> serviceHistory(int id) {
        synchronized (st()) {
            return new ArrayList<>(svc(id).history);
        }
    }

    public static Map<String, String> finalizeReport(int id) {
        synchronized (st()) {
            return svc(id).report;
        }
    }

    public static Map<String, String> acceptance(int id) {
        synchronized (st()) {
            return svc(id).acceptance;
        }
    }

    public static String rejection(int id) {
        synchronized (st()) {
            return svc(id).rejection;
        }
    }

    public static List<Map<String, String>> calls(String op) {
        List<Map<String, String>> r = new ArrayList<>();
        synchronized (st()) {
            for (Map<String, String> c : st().calls)
                if (c.get("op").equals(op))
                    r.add(c);
        }
        return r;
    }

    public static List<String> messagesFrom(String nrotel) {
        List<String> r = new ArrayList<>();
        synchronized (st()) {
            for (Msg m : st().messages.values())
                if (!m.toDevice && m.device.equals(nrotel))
                    r.add(m.text);
        }
        return r;
    }

    public static boolean messageConfirmed(int messageId) {
        synchronized (st()) {
            Msg m = st().messages.get(messageId);
            return m != null && m.confirmed;
        }
    }

    public static List<Map<String, String>> ris() {
        synchronized (st()) {
            return new ArrayList<>(st().ris);
        }
    }

    public static byte[] file(String name) {
        synchronized (st()) {
            return st().files.get(name);
        }
    }

    public static List<String> files(String prefix) {
        List<String> r = new ArrayList<>();
        synchronized (st()) {
            for (String n : st().files.keySet())
                if (n.startsWith(prefix))
                    r.add(n);
        }
        return r;
    }

    public static boolean isRegistered(String nrotel) {
        synchronized (st()) {
            return st().devices.containsKey(nrotel);
        }
    }

    public static int[] deviceTruckAndDriver(String nrotel) {
        synchronized (st()) {
            Device d = st().devices.get(nrotel);
            return d == null ? null : new int[]{d.truck, d.driver};
        }
    }

    public static String carsetStatus(int pedidoId) {
        synchronized (st()) {
            Pedido p = st().pedidos.get(pedidoId);
            return p == null ? null : p.status;
        }
    }

    public static String carsetJson(int pedidoId) {
        synchronized (st()) {
            JsonObject doc = st().pedidos.get(pedidoId).doc;
            return State.GSON.toJson(doc);
        }
    }

    public static List<String> carsetFiles(int pedidoId, String hitoName) {
        List<String> r = new ArrayList<>();
        synchronized (st()) {
            for (Hito h : st().pedidos.get(pedidoId).hitos)
                if (h.name.equals(hitoName))
                    r.addAll(h.files);
        }
        return r;
    }

    public static String carsetParte(int pedidoId, String movimiento) {
        synchronized (st()) {
            return st().pedidos.get(pedidoId).payloads.get(movimiento);
        }
    }

    public static String carsetTicket(int pedidoId) {
        synchronized (st()) {
            return st().pedidos.get(pedidoId).ticket;
        }
    }

    public static MimeMessage[] mails() {
        start();
        return greenMail.getReceivedMessages();
    }
}
