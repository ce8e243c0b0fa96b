// Stand-in for the dispatch centre's back office (EvneVel's server), which can't be had here: its plain HTTP side.
// The RIS form POST, the picture upload (multipart), the Carset REST API, the file downloads (company logo, parte
// PDFs, actas, pictures), the pages the app's WebViews open, and (on port 8000) the OBD code lookup that the app
// fetches from diagnostics.example.
package backoffice;

import backoffice.State.Hito;
import backoffice.State.Pedido;
import backoffice.State.Svc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Web implements HttpHandler {

    private final State st;
    private final boolean obd;                                 // true: the diagnostics.example:8000 server

    Web(State st, boolean obd) {
        this.st = st;
        this.obd = obd;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        ex.close();
    }

    private static void text(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Object[] reply;
            synchronized (st) {
                reply = obd ? obd(ex.getRequestURI().getPath()) : route(ex, body);
            }
            if (reply == null)
                text(ex, 404, "text/plain", "not found");
            else if (reply[1] instanceof byte[])
                send(ex, 200, (String) reply[0], (byte[]) reply[1]);
            else
                text(ex, 200, (String) reply[0], (String) reply[1]);
        } catch (Exception | Error e) {
            e.printStackTrace();
            text(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** {content type, String or byte[] body}, or null for 404. */
    private Object[] route(HttpExchange ex, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String[] seg = path.replaceAll("^/+|/+$", "").split("/+");
        if (path.equals("/ris") && method.equals("POST")) {
            Map<String, String> f = fields(ex.getRequestHeaders().getFirst("Content-Type"), body);
            for (Svc s : st.services.values())
                if (State.s(s.doc, "number").equals(f.get("num_servicio")))
                    f.put("serviceId", String.valueOf(s.id));
            f.put("at", String.valueOf(System.currentTimeMillis()));
            st.ris.add(f);
            return new Object[]{"text/plain", "POST OK"};
        }
        if (path.equals("/upload") && method.equals("POST")) {
            Object[] file = upload(ex, body);
            String name = "pictures/" + file[0];
            st.files.put(name, (byte[]) file[1]);
            return new Object[]{"text/plain", State.HOST + "/files/" + name};
        }
        if (seg[0].equals("files") && seg.length > 1) {
            byte[] f = st.files.get(path.substring("/files/".length()));
            return f == null ? null : new Object[]{type(path), f};
        }
        if (seg[0].equals("carset"))
            return carset(ex, seg, q, body);
        switch (seg[0]) {
            case "frontend":
                if (path.startsWith("/frontend/cerrarAxa/cerrar")) {
                    int n = 0;
                    for (Svc s : st.services.values())
                        if (!q.getOrDefault("registro", "").isEmpty() && State.s(s.doc, "tipoPoliza").equals(q.get("registro"))) {
                            s.closed = true;
                            n++;
                        }
                    return html("Cierre AXA", n > 0 ? "<p id='resultado'>Servicio cerrado.</p>" : "<p id='resultado'>No hay servicio con ese registro.</p>");
                }
                if (path.startsWith("/frontend/cerrarAxa"))
                    return html("Cierre AXA", "<form action='" + State.HOST + "/frontend/cerrarAxa/cerrar' method='get'>"
                            + "<input type='hidden' name='registro' value='" + attr(q.get("registro")) + "'>"
                            + "<input type='hidden' name='token' value='" + attr(q.get("token")) + "'>"
                            + "<p>Registro " + attr(q.get("registro")) + (st.sessions.containsKey(q.get("token")) ? "" : " (sesión desconocida)") + "</p>"
                            + "<button id='cerrar' type='submit'>Cerrar servicio</button></form>");
                if (path.startsWith("/frontend/venta_bateria")) {
                    if (method.equals("POST"))
                        st.record("venta_bateria", form(new String(body, StandardCharsets.UTF_8)));
                    return html("Venta de batería", method.equals("POST") ? "<p id='resultado'>Venta registrada.</p>"
                            : "<form method='post' action='" + State.HOST + "/frontend/venta_bateria'>"
                            + "<input type='hidden' name='service_id' value='" + attr(q.get("service_id")) + "'>"
                            + "<input type='hidden' name='session_id' value='" + attr(q.get("session_id")) + "'>"
                            + "<p>Servicio " + attr(q.get("service_id")) + "</p>Modelo <input name='modelo'> Importe <input name='importe'>"
                            + " Foto <input type='file' name='foto' accept='image/*'><button type='submit'>Registrar venta</button></form>");
                }
                break;
            case "RACE":
                return html("RACE", "<p>Servicio RACE " + attr(seg.length > 2 ? seg[2] : "") + "</p><p>Servicio cerrado en el sistema de RACE.</p>");
            case "assist":
                return html("Control de servicios", "<form><p>Control de servicios</p>Usuario <input name='u'> Clave <input type='password' name='p'></form>");
            case "rechazoAutomatico":
                return html("Horario", "<p>Horario de rechazo automático</p>");
            case "":
                return html("EvneVel", "<p>Servidor local del centro de control (stand-in).</p>");
            default:
        }
        return null;
    }

    // ---------------------------------------------------------------- Carset

    private Object[] carset(HttpExchange ex, String[] seg, Map<String, String> q, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        if (seg.length == 2 && seg[1].equals("formulario_parte.html"))
            return new Object[]{"text/html", Docs.PARTE_FORM};
        if (seg.length < 2 || !seg[1].equals("pedidos"))
            return null;
        if (seg.length == 2 && method.equals("GET")) {
            String status = q.getOrDefault("status", "");
            JsonArray list = new JsonArray();
            for (Pedido p : st.pedidos.values()) {
                boolean inTab = status.equals("ACCEPTED") ? p.status.matches("PENDANT|PENDANT_CLIENT|ACCEPTED") : p.status.equals(status);
                if (inTab && State.s(st.collabs.get(p.collab), "name").equalsIgnoreCase(q.getOrDefault("colaborador", "")))
                    list.add(doc(p));
            }
            JsonObject r = new JsonObject();
            r.addProperty("fecha_ultima_actualizacion", utc(new Date()));
            r.add("cambios", list);
            return json(r);
        }
        Pedido p = st.pedidos.get(Integer.parseInt(seg[2]));
        String what = seg.length > 3 ? seg[3] : "";
        if (what.equals("historico") && seg.length == 4) {
            JsonArray list = new JsonArray();
            if (p != null)
                for (Hito h : p.hitos) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", h.name);
                    o.addProperty("id_historico", h.id);
                    JsonArray files = new JsonArray();
                    for (String f : h.files) {
                        JsonObject fo = new JsonObject();
                        fo.addProperty("file", f);
                        files.add(fo);
                    }
                    o.add("order_history_files", files);
                    list.add(o);
                }
            return json(list);
        }
        if (p == null)
            return null;
        if (what.equals("historico") && seg.length == 6 && seg[5].equals("imagenes") && method.equals("POST")) {
            Hito h = null;
            for (Hito x : p.hitos)
                if (x.id == Integer.parseInt(seg[4]))
                    h = x;
            if (h == null)
                return null;
            String b = new String(body, StandardCharsets.UTF_8);
            Matcher img = Pattern.compile("\"base64\"\\s*:\\s*\"([^\"]*)\"").matcher(b), ext = Pattern.compile("\"extension\"\\s*:\\s*\"([^\"]*)\"").matcher(b);
            if (!img.find())
                throw new IllegalArgumentException("no base64 in the body");
            String name = "carset/" + p.id + "_" + h.id + "_" + (h.files.size() + 1) + "." + (ext.find() ? ext.group(1) : "jpg");
            st.files.put(name, Base64.getMimeDecoder().decode(img.group(1).replace("\\n", "").replace("\\/", "/")));
            h.files.add(State.HOST + "/files/" + name);
            JsonObject r = new JsonObject();
            r.addProperty("file", State.HOST + "/files/" + name);
            return json(r);
        }
        if (what.equals("partes") && seg.length >= 5) {
            String mov = seg[4].toUpperCase();
            JsonObject r = new JsonObject();
            r.addProperty("status_code", 200);
            if (method.equals("POST")) {
                JsonElement sent = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (sent.isJsonPrimitive())
                    sent = JsonParser.parseString(sent.getAsString());
                p.payloads.put(mov, sent.toString());
                StringBuilder rows = new StringBuilder(), lines = new StringBuilder();
                if (sent.isJsonObject())
                    for (Map.Entry<String, JsonElement> e : sent.getAsJsonObject().entrySet())
                        if (e.getValue().isJsonPrimitive()) {
                            rows.append("<tr><td>").append(attr(e.getKey())).append("</td><td>").append(attr(e.getValue().getAsString())).append("</td></tr>");
                            lines.append(e.getKey()).append(": ").append(e.getValue().getAsString()).append('\n');
                        }
                String title = "Parte de " + mov + " - pedido " + State.s(p.doc, "number");
                p.partes.put(mov, "<html><head><meta charset='utf-8'></head><body><h1>" + attr(title) + "</h1><table>" + rows + "</table></body></html>");
                Hito h = st.hito(p, mov.equals("ENTREGA") ? "END" : "START", 0);
                String pdf = "parte_" + mov.toLowerCase() + "_" + p.id + ".pdf";
                st.files.put(pdf, Docs.pdf(title, lines.toString().split("\n")));
                attach(h, pdf);
                if (State.s(p.doc, "services").contains("ACTA_" + mov)) {
                    String acta = "acta_" + mov.toLowerCase() + "_" + p.id + ".png";
                    st.files.put(acta, Docs.png(64, 48, 0x3366cc));
                    attach(h, acta);
                }
            }
            r.addProperty("html", p.partes.getOrDefault(mov, ""));
            return json(r);
        }
        if (method.equals("PUT") && seg.length <= 4) {
            JsonObject sent = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            sent.addProperty("id", p.id);
            String status = sent.has("status") ? sent.get("status").getAsString() : p.status;
            if (what.equals("aceptacion")) {
                p.ticket = ex.getRequestHeaders().getFirst("Ticket");
                status = status.equals("ACCEPTED") ? "PENDANT_CLIENT" : status.equals("REJECTED") ? "REJECTED" : p.status;
            } else if (what.equals("start") || what.equals("end")) {
                status = what.toUpperCase();
                st.hito(p, status, 0);
            } else if (!what.isEmpty())
                return null;
            p.doc = sent;
            p.status = status;
            return json(doc(p));
        }
        return null;
    }

    private static void attach(Hito h, String file) {
        String url = State.HOST + "/files/" + file;
        if (!h.files.contains(url))
            h.files.add(url);
    }

    private static JsonObject doc(Pedido p) {
        p.doc.addProperty("status", p.status);
        return p.doc;
    }

    // ---------------------------------------------------------------- OBD codes (diagnostics.example:8000)

    private Object[] obd(String path) {
        Matcher m = Pattern.compile("^/api/es/code/([^/]+)/?$").matcher(path);
        JsonObject c = m.find() ? st.codes.get(m.group(1).toUpperCase()) : null;
        if (c == null)
            return null;
        JsonArray r = new JsonArray();
        r.add(c);
        return json(r);
    }

    // ---------------------------------------------------------------- parsing helpers

    private static Object[] json(JsonElement e) {
        return new Object[]{"application/json", State.GSON.toJson(e)};
    }

    private static Object[] html(String title, String body) {
        return new Object[]{"text/html", "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + body + "</body></html>"};
    }

    static String attr(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String type(String path) {
        return path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg"
                : path.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
    }

    private static String utc(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static Map<String, String> form(String s) {
        Map<String, String> r = new LinkedHashMap<>();
        if (s != null && !s.isEmpty())
            for (String kv : s.split("&")) {
                int e = kv.indexOf('=');
                r.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8),
                        e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
            }
        return r;
    }

    /** Fields of a form POST: multipart, JSON or urlencoded. */
    private static Map<String, String> fields(String type, byte[] body) {
        Map<String, String> r = new LinkedHashMap<>();
        if (type != null && type.startsWith("multipart/")) {
            for (Object[] part : multipart(type, body))
                r.put((String) part[0], new String((byte[]) part[2], StandardCharsets.UTF_8));
        } else if (type != null && type.contains("json")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                r.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        } else
            r.putAll(form(new String(body, StandardCharsets.UTF_8)));
        return r;
    }

    /** The parts of a multipart body, each {name, filename or null, bytes}. */
    private static java.util.List<Object[]> multipart(String type, byte[] body) {
        java.util.List<Object[]> parts = new java.util.ArrayList<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find())
            return parts;
        String s = new String(body, StandardCharsets.ISO_8859_1), b = "--" + bm.group(1);
        int pos = s.indexOf(b);
        while (pos >= 0 && !s.startsWith("--", pos + b.length())) {
            int start = s.indexOf("\r\n", pos + b.length()) + 2, next = s.indexOf("\r\n" + b, start);
            if (start < 2 || next < 0)
                break;
            String part = s.substring(start, next);
            int h = part.indexOf("\r\n\r\n");
            String headers = h < 0 ? "" : part.substring(0, h);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            parts.add(new Object[]{name.find() ? name.group(1) : "", file.find() ? file.group(1) : null,
                    part.substring(h < 0 ? 0 : h + 4).getBytes(StandardCharsets.ISO_8859_1)});
            pos = next + 2;
        }
        return parts;
    }

    /** {file name, bytes} of an upload: the first file part of a multipart body, else the raw body named by ?name= or X-File-Name. */
    private Object[] upload(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type"), name = null;
        byte[] data = body;
        if (type != null && type.startsWith("multipart/")) {
            java.util.List<Object[]> parts = multipart(type, body);
            for (Object[] part : parts)
                if (part[1] != null && name == null) {
                    name = (String) part[1];
                    data = (byte[]) part[2];
                }
            if (name == null && !parts.isEmpty()) {
                name = (String) parts.get(0)[0];
                data = (byte[]) parts.get(0)[2];
            }
        }
        if (name == null || name.isEmpty())
            name = form(ex.getRequestURI().getRawQuery()).getOrDefault("name", ex.getRequestHeaders().getFirst("X-File-Name"));
        if (name == null || name.isEmpty())
            name = "upload_" + (st.files.size() + 1) + ".jpg";
        return new Object[]{name.replaceAll(".*[/\\\\]", ""), data};
    }
}
