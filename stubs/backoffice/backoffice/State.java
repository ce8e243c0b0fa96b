// Stand-in for the dispatch centre's back office (EvneVel's server), which can't be had here: the state it keeps,
// in memory, seeded from the plain data file stubs/backoffice-data.json, and the rules by which the device's calls
// and the control centre change it. Every method is called with the State's lock held (synchronized on it).
package backoffice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class State {

    static final String HOST = "http://127.0.0.1:8080";
    static final Gson GSON = new GsonBuilder().create();

    static final class Device {
        String nrotel;
        int collab, truck, driver, guard;
        boolean svcs;
        String position = "", speed = "", bearing = "", version = "", soVersion = "", model = "", fcm = "", availability = "";
        final List<String> track = new ArrayList<>();
        long lastSeen;
        final Deque<String> outbox = new ArrayDeque<>();      // sections handed over once: NCS, GGASIG, NPL
    }

    static final class Svc {
        int id, collab;
        String device;                                        // assigned device, null when none
        final Set<String> offeredTo = new LinkedHashSet<>();  // devices asked to estimate it
        char state;                                           // code of ServiceState ("l10iertfaps")
        JsonObject doc;                                       // the CService JSON sent to the device
        boolean nsvcPending, usvcPending, closed;
        final List<Map<String, String>> history = new ArrayList<>();
        Map<String, String> report, acceptance;
        String rejection;
    }

    static final class Msg {
        int id;
        String device, text, fechahora;
        boolean toDevice, confirmed;
    }

    static final class Hito {
        String name;
        int id;
        final List<String> files = new ArrayList<>();
    }

    static final class Pedido {
        int id, collab;
        String status, ticket;
        JsonObject doc;
        final List<Hito> hitos = new ArrayList<>();
        final Map<String, String> partes = new LinkedHashMap<>();      // RECOGIDA / ENTREGA -> html
        final Map<String, String> payloads = new LinkedHashMap<>();    // what the form sent
    }

    JsonObject config;
    final Map<Integer, JsonObject> collabs = new LinkedHashMap<>(), companies = new LinkedHashMap<>(),
            trucks = new LinkedHashMap<>(), drivers = new LinkedHashMap<>(), bases = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<Integer, Svc> services = new LinkedHashMap<>();
    final Map<Integer, Msg> messages = new LinkedHashMap<>();
    final Map<Integer, Pedido> pedidos = new LinkedHashMap<>();
    final Map<String, JsonObject> codes = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();           // served at /files/<name>
    final Map<String, String> sessions = new LinkedHashMap<>();        // token -> nrotel
    final List<Map<String, String>> calls = new ArrayList<>();         // every SOAP call: "op" + its params
    final List<Map<String, String>> ris = new ArrayList<>();
    JsonArray rejectReasons, cancelReasons;
    int nextService = 3001, nextMsg = 1, nextHito = 9101, nextPedido = 6001;

    // ---------------------------------------------------------------- seed

    static Path dataFile() {
        String p = System.getProperty("backoffice.data");
        if (p != null)
            return Paths.get(p);
        for (Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path f = dir.resolve("stubs/backoffice-data.json");
            if (Files.exists(f))
                return f;
        }
        throw new IllegalStateException("stubs/backoffice-data.json not found (set -Dbackoffice.data)");
    }

    static State load() throws IOException {
        String text = new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8);
        // {{now+MINUTES:pattern}} -> that time in that SimpleDateFormat pattern
        Matcher m = Pattern.compile("\\{\\{now([+-]\\d+)?:([^}]*)\\}\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            long minutes = m.group(1) == null ? 0 : Long.parseLong(m.group(1).replace("+", ""));
            SimpleDateFormat f = new SimpleDateFormat(m.group(2));
            if (m.group(2).endsWith("'Z'"))
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
            String when = f.format(new Date(System.currentTimeMillis() + minutes * 60000L));
            m.appendReplacement(sb, Matcher.quoteReplacement(when));
        }
        m.appendTail(sb);
        JsonObject d = JsonParser.parseString(sb.toString()).getAsJsonObject();
        State st = new State();
        st.config = d.getAsJsonObject("config");
        st.rejectReasons = d.getAsJsonArray("axaRejectReasons");
        st.cancelReasons = d.getAsJsonArray("axaCancelReasons");
        for (JsonElement e : d.getAsJsonArray("collaborators")) st.collabs.put(i(e, "id"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("companies")) st.companies.put(i(e, "id"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("towTrucks")) st.trucks.put(i(e, "id"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("drivers")) st.drivers.put(i(e, "id"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("bases")) st.bases.put(Integer.parseInt(s(e, "b_id")), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("diagnosticCodes")) st.codes.put(s(e, "code").toUpperCase(), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> f : d.getAsJsonObject("files").entrySet())
            st.files.put(f.getKey(), Base64.getMimeDecoder().decode(f.getValue().getAsString()));
        for (JsonElement e : d.getAsJsonArray("devices")) {
            Device dv = st.register(s(e, "nrotel"), i(e, "collaboratorId"));
            dv.truck = i(e, "truckId");
            dv.driver = i(e, "driverId");
            dv.guard = i(e, "guard");
        }
        for (JsonElement e : d.getAsJsonArray("services")) {
            JsonObject o = e.getAsJsonObject();
            Svc sv = st.newService(o.getAsJsonObject("doc"), i(o, "collaboratorId"));
            sv.state = s(o, "state").charAt(0);
            if (o.has("device")) {
                sv.device = s(o, "device");
                sv.nsvcPending = true;
            }
            if (o.has("offeredTo"))
                for (JsonElement n : o.getAsJsonArray("offeredTo")) sv.offeredTo.add(n.getAsString());
            sv.closed = o.has("closed") && o.get("closed").getAsBoolean();
        }
        for (JsonElement e : d.getAsJsonArray("updates"))
            st.update(i(e, "serviceId"), e.getAsJsonObject().getAsJsonObject("set"));
        for (JsonElement e : d.getAsJsonArray("messages"))
            st.message(s(e, "device"), s(e, "text"));
        for (JsonElement e : d.getAsJsonArray("carset")) {
            JsonObject o = e.getAsJsonObject();
            Pedido p = st.newPedido(o.getAsJsonObject("doc"), i(o, "collaboratorId"));
            if (o.has("hitos"))
                for (JsonElement h : o.getAsJsonArray("hitos")) {
                    Hito hito = st.hito(p, s(h, "name"), i(h, "id_historico"));
                    for (JsonElement f : h.getAsJsonObject().getAsJsonArray("files")) {
                        String name = f.getAsString();
                        if (!st.files.containsKey(name))
                            st.files.put(name, name.endsWith(".pdf") ? Docs.pdf("EvneVel - " + name, "Pedido " + p.doc.get("number").getAsString())
                                    : Docs.png(64, 48, name.startsWith("acta_") ? 0x3366cc : 0x999999));
                        hito.files.add(HOST + "/files/" + name);
                    }
                }
            if (o.has("partes"))
                for (Map.Entry<String, JsonElement> pa : o.getAsJsonObject("partes").entrySet())
                    p.partes.put(pa.getKey(), pa.getValue().getAsString());
        }
        return st;
    }

    // ---------------------------------------------------------------- helpers

    static String s(JsonElement o, String k) {
        JsonElement v = o.getAsJsonObject().get(k);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    static int i(JsonElement o, String k) {
        String v = s(o, k);
        return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
    }

    /** A field of a "~"-separated record: no separators nor markers inside. */
    static String field(String v) {
        return v == null ? "" : v.replace("~", "-").replace("<", "(").replace(">", ")").replace("POST OK", "POST-OK");
    }

    Device register(String nrotel, int collab) {
        Device d = devices.get(nrotel);
        if (d == null) {
            d = new Device();
            d.nrotel = nrotel;
            devices.put(nrotel, d);
        }
        d.collab = collab;
        return d;
    }

    Svc newService(JsonObject doc, int collab) {
        Svc s = new Svc();
        s.id = doc.has("id") && doc.get("id").getAsInt() > 0 ? doc.get("id").getAsInt() : nextService++;
        nextService = Math.max(nextService, s.id + 1);
        doc.addProperty("id", s.id);
        s.doc = doc;
        s.collab = collab;
        s.state = 'p';
        services.put(s.id, s);
        return s;
    }

    Pedido newPedido(JsonObject doc, int collab) {
        Pedido p = new Pedido();
        p.id = doc.has("id") && doc.get("id").getAsInt() > 0 ? doc.get("id").getAsInt() : nextPedido++;
        nextPedido = Math.max(nextPedido, p.id + 1);
        doc.addProperty("id", p.id);
        if (!doc.has("number"))
            doc.addProperty("number", "CS-" + p.id);
        p.status = doc.has("status") ? doc.get("status").getAsString() : "PENDANT";
        p.doc = doc;
        p.collab = collab;
        pedidos.put(p.id, p);
        return p;
    }

    Hito hito(Pedido p, String name, int id) {
        for (Hito h : p.hitos)
            if (h.name.equals(name) && (id == 0 || h.id == id))
                return h;
        Hito h = new Hito();
        h.name = name;
        h.id = id > 0 ? id : nextHito++;
        nextHito = Math.max(nextHito, h.id + 1);
        p.hitos.add(h);
        return h;
    }

    Msg message(String nrotel, String text) {
        Msg m = new Msg();
        m.id = nextMsg++;
        m.device = nrotel;
        m.text = text;
        m.toDevice = true;
        m.fechahora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        messages.put(m.id, m);
        return m;
    }

    String session(String nrotel) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, nrotel);
        return token;
    }

    Map<String, String> record(String op, Map<String, String> params) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("op", op);
        r.putAll(params);
        r.put("at", String.valueOf(System.currentTimeMillis()));
        calls.add(r);
        return r;
    }

    // ---------------------------------------------------------------- control centre

    /** Sets a service's fields and, once the device has the service, sends it a USVC for it. */
    void update(int id, JsonObject fields) {
        Svc s = services.get(id);
        for (Map.Entry<String, JsonElement> f : fields.entrySet())
            s.doc.add(f.getKey(), f.getValue());
        s.usvcPending = s.device != null;
    }

    /** The control centre (or the server's rules) sets a state; a device that already has the service is told by NCS. */
    void changeState(int id, char code) {
        Svc s = services.get(id);
        if (s.state == 's' && code != 's')
            for (String n : s.offeredTo)                       // the devices asked to estimate it drop it
                if (devices.containsKey(n))
                    devices.get(n).outbox.add("<NCS>" + id + "~" + code + "<FNCS>");
        s.state = code;
        if (s.device != null && devices.containsKey(s.device)) {
            if (s.nsvcPending && code != 'a' && code != '0')
                return;                                        // the pending NSVC carries the new state
            if (!s.nsvcPending)
                devices.get(s.device).outbox.add("<NCS>" + id + "~" + code + "<FNCS>");
        }
        if (code == 'a' || code == '0') {
            s.offeredTo.clear();
            s.nsvcPending = false;
            s.usvcPending = false;
            s.device = null;
        }
    }

    /** The device itself rejected or cancelled the service: it is no longer assigned, and the device needs no NCS. */
    void drop(Svc s, char code) {
        s.state = code;
        s.device = null;
        s.nsvcPending = false;
        s.usvcPending = false;
    }

    /** Assigns a service to a device: the device gets it as a pending service (NSVC) at its next poll. */
    void assign(Svc s, String nrotel) {
        if (s.device != null && !s.device.equals(nrotel) && !s.nsvcPending && devices.containsKey(s.device))
            devices.get(s.device).outbox.add("<NCS>" + s.id + "~a<FNCS>");   // the former holder drops it
        withdrawOffer(s, nrotel);
        s.device = nrotel;
        s.state = 'p';
        s.doc.addProperty("operar", "Ejecucion");
        s.nsvcPending = true;
        Device d = devices.get(nrotel);
        if (d != null)
            s.collab = d.collab;
    }

    /** An estimate offer is taken: the other devices it was offered to drop it (NCS cancelled). */
    void withdrawOffer(Svc s, String taker) {
        for (String n : s.offeredTo)
            if (!n.equals(taker) && devices.containsKey(n))
                devices.get(n).outbox.add("<NCS>" + s.id + "~a<FNCS>");
        s.offeredTo.clear();
    }

    /** Puts a truck and driver on a device, told by GGASIG; a device that held that truck loses it. */
    void setTruck(String nrotel, int truckId, int driverId, boolean notify) {
        for (Device other : devices.values())
            if (!other.nrotel.equals(nrotel) && ((truckId != 0 && other.truck == truckId) || (driverId != 0 && other.driver == driverId))) {
                other.truck = other.truck == truckId ? 0 : other.truck;
                other.driver = other.driver == driverId ? 0 : other.driver;
                other.outbox.add("<GGASIG>" + ggasig(other) + "<FGGASIG>");
            }
        Device d = devices.get(nrotel);
        d.truck = truckId;
        d.driver = driverId;
        if (notify)
            d.outbox.add("<GGASIG>" + ggasig(d) + "<FGGASIG>");
    }

    // ---------------------------------------------------------------- views the device parses

    String truckDisplay(Device d) {
        JsonObject t = trucks.get(d.truck);
        return t == null ? "" : field(s(t, "number") + " - " + s(t, "plate"));
    }

    String driverDisplay(Device d) {
        JsonObject c = drivers.get(d.driver);
        return c == null ? "" : field(s(c, "nick") + " (" + s(c, "code") + ")");
    }

    String ggasig(Device d) {
        String truck = d.driver == 0 ? "" : truckDisplay(d);
        JsonObject c = drivers.get(d.driver);
        return truck + "~" + (truck.isEmpty() ? "" : driverDisplay(d)) + "~" + (truck.isEmpty() || c == null ? "" : s(c, "picture"));
    }

    /** The CService JSON of a service, with its current state as ServiceState's number. */
    String serviceJson(Svc s) {
        s.doc.addProperty("id", s.id);
        s.doc.addProperty("state", "l10iertfaps".indexOf(s.state));
        // Gson escapes < > as \u003c \u003e by default; "POST OK" is hidden the same way, so no marker appears
        return GSON.toJson(s.doc).replace("POST OK", "POST\\u0020OK");
    }

    String usvc(Svc s) {
        String[] keys = {"number", "", "dateTimeLocated", "deferred", "dateTimeFinalized", "address", "incidentGPSPositionX",
                "incidentGPSPositionY", "vehicleModel", "vehicleBrand", "vehiclePlate", "contactName", "contactTelephone"};
        StringBuilder r = new StringBuilder(String.valueOf(s.id));
        for (String k : keys)
            r.append('~').append(k.isEmpty() ? "" : field(s(s.doc, k)));
        return r.toString();
    }

    String svcac(Svc s) {
        Device d = s.device == null ? null : devices.get(s.device);
        JsonObject t = d == null ? null : trucks.get(d.truck);
        String[] keys = {"number", "locSiniestro", "vehicleBrand", "vehicleModel", "vehicleColor", "vehiclePlate", "contactTelephone", "contactName"};
        StringBuilder r = new StringBuilder(String.valueOf(s.id));
        for (String k : keys)
            r.append('~').append(field(s(s.doc, k)));
        String company = field(s(s.doc, "company"));
        return r.append('~').append(t == null ? 0 : i(t, "number")).append('~').append(field(s(s.doc, "operar")))
                .append('~').append(s.state).append('~').append(company.isEmpty() ? "-" : company).toString();
    }

    /** ws_posicion: records the position and hands the device what is new for it. */
    String poll(Map<String, String> p) {
        Device d = devices.get(p.get("nrotel"));
        if (d == null)
            return "E1";
        d.position = p.get("posicion");
        d.speed = p.get("vel");
        d.bearing = p.get("rumbo");
        d.version = p.get("version");
        d.svcs = "1".equals(p.get("svcs"));
        d.lastSeen = System.currentTimeMillis();
        if (!p.get("trackframes").isEmpty())
            d.track.add(p.get("trackframes"));
        StringBuilder r = new StringBuilder("POST OK");
        if (d.guard > 0)
            r.append(' ').append(d.guard);
        while (!d.outbox.isEmpty())
            r.append(d.outbox.poll());
        for (Svc s : services.values()) {
            if (s.nsvcPending && d.nrotel.equals(s.device))
                r.append("<NSVC>").append(serviceJson(s)).append("<FNSVC>");
            else if (s.usvcPending && d.nrotel.equals(s.device))
                r.append("<USVC>").append(usvc(s)).append("<FUSVC>");
            if (s.state == 's' && s.offeredTo.contains(d.nrotel))
                r.append("<NSVCA>").append(serviceJson(s)).append("<FNSVCA>");
            if (d.svcs && s.collab == d.collab && "afs0".indexOf(s.state) < 0)
                r.append("<NSVCAC>").append(svcac(s)).append("<FNSVCAC>");
        }
        for (Msg m : messages.values())
            if (m.toDevice && !m.confirmed && d.nrotel.equals(m.device))
                r.append("<NMSJ>").append(m.id).append('~').append(field(m.text)).append("<FNMSJ>");
        return r.toString();
    }

    // ---------------------------------------------------------------- service states

    /** Order of the states a service goes through; r and t may come in either order. */
    static int rank(char c) {
        switch (c) {
            case 's': return 0;
            case 'p': return 1;
            case 'l': return 2;
            case '1': return 3;
            case 'i': return 4;
            case 'e': return 5;
            case 'r':
            case 't': return 6;
            case 'f': return 7;
            default: return 8;                                 // '0' rejected, 'a' cancelled
        }
    }

    /** ws_process_service[Ex] and ws_finalize: "POST OK", "E4:<state the server holds>" or "E3". */
    String status(String nrotel, int id, char code, Map<String, String> params) {
        Svc s = services.get(id);
        if (s == null || s.device == null || !s.device.equals(nrotel) || s.state == 'a' || s.state == '0') {
            Device d = devices.get(nrotel);
            if (d != null && s != null && !nrotel.equals(s.device))
                d.outbox.add("<NCS>" + id + "~a<FNCS>");
            return "E3";
        }
        if (code == '0' ? rank(s.state) > rank('1') : rank(code) < rank(s.state))
            return "E4:" + s.state;
        Map<String, String> h = new LinkedHashMap<>(params);
        h.put("estado", String.valueOf(code));
        h.put("receivedAt", String.valueOf(System.currentTimeMillis()));
        s.history.add(h);
        s.nsvcPending = false;
        if (code == 'f')
            s.report = params;
        if (code == '0')
            drop(s, '0');
        else
            s.state = code;
        return "POST OK";
    }

    /** Tow truck status for ws_list_gruas: 0 no device, 1 free, 2 on a service not yet located, 3 located. */
    int truckStatus(int truckId) {
        for (Device d : devices.values())
            if (d.truck == truckId) {
                int st = 1;
                for (Svc s : services.values())
                    if (d.nrotel.equals(s.device))
                        st = Math.max(st, s.state == 'i' ? 2 : "ert".indexOf(s.state) >= 0 ? 3 : 1);
                return st;
            }
        return 0;
    }

    Device holder(int truckId) {
        for (Device d : devices.values())
            if (d.truck == truckId)
                return d;
        return null;
    }
}
