// Stand-in for the dispatch centre's back office (EvneVel's server), which can't be had here: its SOAP web service
// at /evnevel/device/ws_soap_root_v135/webservices.php. The method is the local name of the Body's first element,
// its parameters the local names of that element's children; the reply is one <return> holding the text that
// WebServices, Server, Business and the screens parse (see shared/notes/protocol.md §4).
package backoffice;

import backoffice.State.Device;
import backoffice.State.Msg;
import backoffice.State.Svc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Soap implements HttpHandler {

    private final State st;

    Soap(State st) {
        this.st = st;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = "", ns = "urn:evnevel-ws", reply;
        int code = 200;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
            Element call = firstElement(body);
            method = call.getLocalName();
            if (call.getNamespaceURI() != null)
                ns = call.getNamespaceURI();
            Map<String, String> p = new LinkedHashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    p.put(n.getLocalName(), n.getTextContent());
            synchronized (st) {
                st.record(method, p);
                reply = call(method, new Params(p));
            }
        } catch (Exception | Error e) {
            code = 500;
            reply = null;
            e.printStackTrace();
            method = e.toString();
        }
        String env = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + (reply == null
                ? "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(method) + "</faultstring></soap:Fault>"
                : "<ns:" + method + "Response xmlns:ns=\"" + esc(ns) + "\"><return>" + esc(reply) + "</return></ns:" + method + "Response>")
                + "</soap:Body></soap:Envelope>";
        Web.send(ex, code, "text/xml; charset=utf-8", env.getBytes(StandardCharsets.UTF_8));
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        throw new IllegalArgumentException("empty SOAP Body");
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray())
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') b.append(c);
            }
        return b.toString();
    }

    /** Parameters by name; a missing one reads as "". */
    static final class Params {
        final Map<String, String> map;

        Params(Map<String, String> map) {
            this.map = map;
        }

        String s(String k) {
            String v = map.get(k);
            return v == null ? "" : v;
        }

        int i(String k) {
            try {
                return Integer.parseInt(s(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private String call(String op, Params p) throws Exception {
        String nrotel = p.s("nrotel");
        Device dev = st.devices.get(nrotel);
        switch (op) {
            // ------------------------------------------------ device, registration, session
            case "ws_alta_dispositivo": {
                if (dev != null)
                    return "E1";
                for (JsonObject c : st.collabs.values())
                    if (State.s(c, "name").equalsIgnoreCase(p.s("user")) && State.s(c, "password").equals(p.s("password"))) {
                        st.register(nrotel, State.i(c, "id"));
                        return "POST OK";
                    }
                return "E2";
            }
            case "ws_get_colaborador": {
                if (dev == null)
                    return "E1";
                JsonObject c = st.collabs.get(dev.collab);
                String r = "POST OK " + State.field(State.s(c, "name")) + "~" + State.field(State.s(c, "password")) + "~" + flag(c, "carset")
                        + "~" + flag(c, "lda") + "~" + flag(c, "tecofisa");
                if (dev.truck != 0 && dev.driver != 0) {
                    r += "~" + st.truckDisplay(dev) + "~" + st.driverDisplay(dev);
                    String pic = State.s(st.drivers.get(dev.driver), "picture");
                    if ("SI".equals(flag(c, "lda")) && !pic.isEmpty())
                        r += "~" + pic;
                }
                return r;
            }
            case "ws_device_information":
                if (dev != null) {
                    dev.soVersion = p.s("so_version");
                    dev.model = p.s("device_model");
                }
                return "POST OK";
            case "ws_register_fcm_id":
                if (dev != null)
                    dev.fcm = p.s("fcm_id");
                return "POST OK";
            case "ws_version_ext":
                return State.s(st.config, "latestVersion");
            case "ws_get_session":
                return st.session(nrotel);
            case "ws_posicion":
                for (String k : new String[]{"posicion", "vel", "rumbo", "version", "trackframes", "svcs"})
                    p.map.putIfAbsent(k, "");
                p.map.put("nrotel", nrotel);
                return st.poll(p.map);

            // ------------------------------------------------ services
            case "ws_process_service":
            case "ws_process_serviceEx":
                return st.status(nrotel, p.i("id_servicio"), p.s("estado").isEmpty() ? 'l' : p.s("estado").charAt(0), p.map);
            case "ws_finalize":
                return st.status(nrotel, p.i("id_servicio"), 'f', p.map);
            case "ws_accept_service_aux":
            case "ws_accept_service_aux2": {
                Svc s = st.services.get(p.i("id_servicio"));
                if (s == null || s.state == 'a' || s.state == '0')
                    return "E3";
                if (s.state != 's')                            // accepted already: by this device, or by another
                    return nrotel.equals(s.device) ? "POST OK" : s.device != null ? "E2" : "E3";
                s.acceptance = p.map;
                st.withdrawOffer(s, nrotel);
                s.device = nrotel;
                s.state = 'p';
                if (p.i("id_base") > 0)
                    s.doc.addProperty("idBase", p.i("id_base"));
                s.doc.addProperty("stimatedTime", String.valueOf(p.i("tiempo")));
                return "POST OK";
            }
            case "ws_reject_service": {
                Svc s = st.services.get(p.i("id_servicio"));
                if (s == null)
                    return "E3";
                s.rejection = p.s("motivo");
                if (s.state == 's') {
                    s.offeredTo.remove(nrotel);
                    if (s.offeredTo.isEmpty())
                        s.state = '0';
                } else if (nrotel.equals(s.device))
                    st.drop(s, '0');
                return "POST OK";
            }
            case "ws_axa_reject_from_received": {
                Svc s = st.services.get(p.i("idServicio"));
                if (s == null)
                    return "E3";
                s.rejection = p.s("motivo");
                st.drop(s, '0');
                return "POST OK";
            }
            case "ws_axa_cancel_service": {
                Svc s = st.services.get(p.i("idServicio"));
                if (s == null || s.state == 'a')
                    return "E3";
                s.rejection = p.s("motivo");
                st.drop(s, 'a');
                return "POST OK";
            }
            case "ws_confirm_update": {
                Svc s = st.services.get(p.i("id_servicio"));
                if (s != null)
                    s.usvcPending = false;
                return "POST OK";
            }
            case "ws_reassign_service_2": {
                Svc s = st.services.get(p.i("id_servicio"));
                String to = p.s("new_nrotel");
                if (s == null || !nrotel.equals(s.device) || to.equals(nrotel) || "af".indexOf(s.state) >= 0)
                    return "E5";
                Device target = st.devices.get(to);
                if (target == null || target.truck == 0)
                    return "E4";
                s.device = null;                               // the caller deletes it itself
                st.assign(s, to);
                return "POST OK";
            }
            case "ws_create_service_ext": {
                if (dev == null)
                    return "E1";
                if (p.s("num_servicio").trim().isEmpty() || p.s("remitente").trim().isEmpty())
                    return "E7";
                JsonObject doc = new JsonObject();
                doc.addProperty("number", p.s("num_servicio"));
                doc.addProperty("company", p.s("remitente"));
                doc.addProperty("business", p.s("remitente"));
                doc.addProperty("entidad", "");
                doc.addProperty("deferred", "INMEDIATO");
                doc.addProperty("vehiclePlate", p.s("matricula"));
                doc.addProperty("vehicleModel", p.s("modelo"));
                doc.addProperty("vehicleBrand", p.s("marca"));
                doc.addProperty("vehicleColor", p.s("color"));
                doc.addProperty("contactName", p.s("nombre_contact"));
                doc.addProperty("contactTelephone", p.s("tlf_contact"));
                doc.addProperty("destinePlace", p.s("destino"));
                doc.addProperty("destineAddress", p.s("destino") + ", , " + p.s("localidad") + ", " + p.s("prov_destino"));
                doc.addProperty("companyId", State.i(st.collabs.get(dev.collab), "companyId"));
                doc.addProperty("idBase", 0);
                doc.addProperty("manual", 1);
                Svc s = st.newService(doc, dev.collab);
                st.assign(s, nrotel);
                return "POST OK";
            }
            case "ws_service_is_closed": {
                Svc s = st.services.get(p.i("idServicio"));
                return s != null && s.closed ? "1" : "0";
            }
            case "ws_get_service_distances":
                return distances(st.services.get(p.i("id_servicio")));
            case "ws_calculate_distances": {
                double km = road(p.s("lat1"), p.s("lng1"), p.s("lat2"), p.s("lng2"));
                return km < 0 ? "" : "{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"" + km1(km) + " km\"}}]}]}";
            }
            case "ws_calculate_distance_matrix": {
                double a = road(p.s("lat1"), p.s("lng1"), p.s("lat2"), p.s("lng2")), b = road(p.s("lat2"), p.s("lng2"), p.s("lat3"), p.s("lng3"));
                return a < 0 || b < 0 ? "" : km1(a + b);
            }
            case "ws_axa_change_date": {
                Svc s = st.services.get(p.i("idServicio"));
                if (s == null)
                    return "E3";
                s.doc.addProperty("deferredDateTime", p.s("fecha") + " " + p.s("hora"));
                s.doc.addProperty("deferred", p.s("tipo_intervencion"));
                return "POST OK";
            }
            case "ws_notify_communication": {
                Svc s = st.services.get(p.i("idServicio"));
                if (s == null)
                    return "E1";
                s.doc.addProperty("estadoSolicitudKm", "PENDIENTE");
                return "POST OK";
            }
            case "ws_notify_communication_manual": {
                Svc s = st.services.get(p.i("idServicio"));
                if (s != null)
                    s.doc.addProperty("estadoSolicitudKm", "ACEPTADO_TFNO");
                return "POST OK";
            }
            case "ws_get_motivos_rechazo_axa":
                return reasons(st.rejectReasons);
            case "ws_get_motivos_cancelacion_axa":
                return reasons(st.cancelReasons);

            // ------------------------------------------------ messages
            case "ws_send_msj": {
                Msg m = new Msg();
                m.id = st.nextMsg++;
                m.device = nrotel;
                m.text = p.s("msj");
                m.fechahora = p.s("fechahora");
                st.messages.put(m.id, m);
                if (dev != null && m.text.startsWith("SYSTEM_MSG:"))
                    dev.availability = m.text.substring("SYSTEM_MSG:".length());
                return "POST OK";
            }
            case "ws_msj_leido": {
                Msg m = st.messages.get(p.i("id_msj"));
                if (m != null && m.toDevice)
                    m.confirmed = true;
                return "POST OK";
            }

            // ------------------------------------------------ trucks, drivers, bases, company
            case "ws_list_gruas": {
                if (dev == null)
                    return "E1";
                StringBuilder r = new StringBuilder("POST OK");
                for (JsonObject t : st.trucks.values())
                    if (State.i(t, "collaboratorId") == dev.collab) {
                        Device h = st.holder(State.i(t, "id"));
                        JsonObject c = h == null ? null : st.drivers.get(h.driver);
                        r.append("<G>").append(h == null ? "" : State.field(h.nrotel)).append('~').append(st.truckStatus(State.i(t, "id")))
                                .append('~').append(State.i(t, "id")).append('~').append(State.i(t, "number")).append('~')
                                .append(c == null ? "" : State.field(State.s(c, "nick"))).append('~').append(State.field(State.s(t, "plate"))).append("<FG>");
                    }
                return r.toString();
            }
            case "ws_list_conductores": {
                if (dev == null)
                    return "E1";
                StringBuilder r = new StringBuilder("POST OK");
                for (JsonObject c : st.drivers.values())
                    if (State.i(c, "collaboratorId") == dev.collab)
                        r.append("<C>").append(State.i(c, "id")).append('~').append(State.field(State.s(c, "code"))).append('~')
                                .append(State.field(State.s(c, "nick"))).append("<FC>");
                return r.toString();
            }
            case "ws_assign_device": {
                JsonObject t = st.trucks.get(p.i("id_grua")), c = st.drivers.get(p.i("id_conductor"));
                if (dev == null || t == null || c == null || State.i(t, "collaboratorId") != dev.collab || State.i(c, "collaboratorId") != dev.collab)
                    return "E2";
                Device h = st.holder(p.i("id_grua"));
                if ("true".equals(p.s("check")) && h != null && h != dev && h.driver != 0 && h.driver != p.i("id_conductor")) {
                    JsonObject busy = st.drivers.get(h.driver);
                    return "BUSY:" + State.i(t, "id") + "~" + State.field(State.s(busy, "name")) + "~" + State.field(State.s(busy, "code"));
                }
                st.setTruck(nrotel, p.i("id_grua"), p.i("id_conductor"), false);
                return "POST OK";
            }
            case "ws_get_driver_picture": {
                JsonObject c = st.drivers.get(p.i("idDriver"));
                return c == null ? "" : State.s(c, "picture");
            }
            case "ws_list_bases":
            case "ws_get_base": {
                JsonArray list = new JsonArray();
                for (JsonObject b : st.bases.values())
                    if ((dev == null || State.i(b, "collaboratorId") == dev.collab) && (op.equals("ws_list_bases") || State.s(b, "b_id").equals(p.s("id_base")))) {
                        JsonObject o = b.deepCopy();
                        o.remove("collaboratorId");
                        list.add(o);
                    }
                JsonObject r = new JsonObject();
                r.add("bases", list);
                return State.GSON.toJson(r);
            }
            case "ws_obtener_datos_empresa": {
                JsonObject e = st.companies.get(p.i("id_empresa"));
                if (e == null)
                    return "E2";
                StringBuilder r = new StringBuilder("<EMPRESA>").append(State.i(e, "id"));
                for (String k : new String[]{"name", "code", "cif", "tlf", "tlf2", "fax", "email", "address", "town", "city", "legalName"})
                    r.append('~').append(State.field(State.s(e, k)));
                if (!State.s(e, "logo").isEmpty())
                    r.append('~').append(State.HOST).append("/files/").append(State.s(e, "logo"));
                return r.append("</EMPRESA>").toString();
            }
            case "ws_list_cia_seguros": {
                if (dev == null)
                    return "E1";
                StringBuilder r = new StringBuilder();
                for (JsonElement n : st.collabs.get(dev.collab).getAsJsonArray("insurers"))
                    r.append(r.length() == 0 ? "" : "~").append(State.field(n.getAsString()));
                return "POST OK <DA>" + r + "<FDA>";
            }

            // ------------------------------------------------ reports and mail
            case "ws_send_damage_part_mail": {
                String to = p.s("destinatario").trim();
                if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return "E1";
                BackOffice.mail(to, "Parte de daños del servicio " + p.i("idServicio"), "Se adjunta el parte de daños del servicio " + p.i("idServicio") + ".",
                        java.util.Base64.getMimeDecoder().decode(p.s("pdfBase64")), "parte_danos_" + p.i("idServicio") + ".pdf");
                return "POST OK";
            }
            case "ws_service_to_tecofisa":
            case "ws_check":
            case "ws_save_report_ext2":
            case "ws_save_graph":
            case "ws_recibir_log":
            case "ws_save_damage_part":
            case "ws_send_diagnosis_report_server":
            case "ws_add_note":
            case "sendARAGAceptation":
            case "ws_axa_timeout_history":
            case "ws_axa_auto_arrival":
                return "POST OK";                              // recorded in calls
            default:
                throw new IllegalArgumentException("unknown operation " + op);
        }
    }

    private static String flag(JsonObject c, String k) {
        return "SI".equals(State.s(c, k)) ? "SI" : "NO";
    }

    private static String reasons(JsonArray list) {
        StringBuilder r = new StringBuilder();
        for (JsonElement e : list)
            r.append(r.length() == 0 ? "" : "###").append(State.s(e, "code")).append("%%%").append(State.s(e, "text"));
        return r.toString();
    }

    /** Road distance in km, taken as the great-circle distance times 1.3; -1 when a coordinate is not a number. */
    static double road(String lat1, String lng1, String lat2, String lng2) {
        try {
            double a1 = Math.toRadians(Double.parseDouble(lat1)), a2 = Math.toRadians(Double.parseDouble(lat2));
            double dl = Math.toRadians(Double.parseDouble(lng2) - Double.parseDouble(lng1));
            double h = Math.pow(Math.sin((a2 - a1) / 2), 2) + Math.cos(a1) * Math.cos(a2) * Math.pow(Math.sin(dl / 2), 2);
            return 1.3 * 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String km1(double km) {
        return String.format(java.util.Locale.ROOT, "%.1f", km);
    }

    /** ws_get_service_distances: base -> incident, and base -> incident -> destination, as informed (seed) and real (track). */
    private String distances(Svc s) {
        if (s == null)
            return "";
        String ix = State.s(s.doc, "incidentGPSPositionX"), iy = State.s(s.doc, "incidentGPSPositionY");
        JsonObject base = st.bases.get(State.i(s.doc, "idBase"));
        double best = Double.MAX_VALUE;
        if (base == null)
            for (JsonObject b : st.bases.values()) {
                double d = road(State.s(b, "b_lat"), State.s(b, "b_lng"), iy, ix);
                if (State.i(b, "collaboratorId") == s.collab && d >= 0 && d < best) {
                    best = d;
                    base = b;
                }
            }
        if (base == null)
            return "";
        double toIncident = road(State.s(base, "b_lat"), State.s(base, "b_lng"), iy, ix);
        double toDestine = road(iy, ix, State.s(s.doc, "destineGPSPositionY"), State.s(s.doc, "destineGPSPositionX"));
        if (toIncident < 0)
            return "";
        double total = toIncident + Math.max(0, toDestine);
        JsonObject r = new JsonObject();
        r.addProperty("distanceBaseOriginInformed", km1(toIncident) + " km");
        r.addProperty("durationBaseOriginInformed", Math.round(toIncident * 1.2) + " min");
        r.addProperty("distanceBaseOriginReal", km1(toIncident) + " km");
        r.addProperty("durationBaseOriginReal", Math.round(toIncident * 1.2) + " min");
        r.addProperty("distanceTotalInformed", km1(total) + " km");
        r.addProperty("distanceTotalReal", km1(total) + " km");
        return State.GSON.toJson(r);
    }
}
