// Stand-in for the dispatch centre's back office (EvneVel's server), which can't be had here: the documents it
// generates. A one-page PDF for partes, a plain PNG for actas, and the Carset parte form page the app fills in.
package backoffice;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Docs {

    private Docs() {
    }

    /** A valid one-page PDF (Helvetica) with a title and lines of text. */
    static byte[] pdf(String title, String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 790 Td 20 TL (" + pdfText(title) + ") Tj /F1 11 Tf");
        for (String l : lines)
            if (!l.isEmpty())
                text.append(" T* (").append(pdfText(l)).append(") Tj");
        text.append(" ET");
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>",
                "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets)
            pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : c < 0x20 || c > 0xff ? "?" : String.valueOf(c));
        return b.toString();
    }

    /** A valid PNG of one colour (0xRRGGBB). */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++)
                        z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * The Carset parte form (ParteFormActivity): the app replaces the line //[SCOPE.ORDER] by "$scope.order = <order>;",
     * calls caller() for the filled form (null while incomplete) and getOrderJson() for the order to keep as a draft.
     */
    static final String PARTE_FORM = "<!DOCTYPE html>\n<html><head><meta charset='utf-8'><title>Parte Carset</title>\n<script>\n"
            + "var $scope = {};\n"
            + "//[SCOPE.ORDER]\n"
            + "function field(n) { return document.getElementById(n).value; }\n"
            + "function getOrderJson() { var o = $scope.order || {}; o.km = parseInt(field('km'), 10) || o.km; o.observations = field('observaciones'); return o; }\n"
            + "function caller() {\n"
            + "  if (!field('km') || !field('receptor')) return null;\n"
            + "  return {pedido: ($scope.order || {}).id, km: field('km'), receptor: field('receptor'), dni: field('dni'), observaciones: field('observaciones')};\n"
            + "}\n"
            + "</script></head>\n<body>\n<h1>Parte</h1>\n"
            + "<p>Kilómetros <input id='km' type='number'></p>\n<p>Receptor <input id='receptor'></p>\n<p>DNI <input id='dni'></p>\n"
            + "<p>Observaciones <textarea id='observaciones'></textarea></p>\n"
            + "<script>if ($scope.order) { document.getElementById('km').value = $scope.order.km || ''; }</script>\n"
            + "</body></html>\n";
}
