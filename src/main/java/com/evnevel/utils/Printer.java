/*
 * Builds the whole damage report as one ESC/POS byte stream in memory and writes it over a single
 * Bluetooth connection. The constructor picks the printer. printReport then assembles header text,
 * the damage sketch, the legal lines and the signature through text and image. send opens an
 * RFCOMM socket, writes the stream and closes the socket. getIsBluetoothEnabled and
 * getIsPrinterPaired let callers check before printing.
 */
package com.evnevel.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.evnevel.business.CCompany;
import com.evnevel.business.CService;
import com.evnevel.utils.common.Log;

import evnevel.com.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Prints the damage report on a paired Bluetooth printer (a bonded device of the imaging class),
 * through the Serial Port Profile, in ESC/POS: text in Windows-1252 and pictures as raster
 * images. The printer is looked up once, when the Printer is built.
 */
public class Printer {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Dots in a line of a 58 mm printer.
     */
    private static final int PAPER_WIDTH = 384;
    /**
     * Vehicle sketch by type: 0 car, 1 motorbike, 2 van.
     */
    private static final int[] VEHICLE_SKETCHES = new int[]{
            R.drawable.incident_report_tourism,
            R.drawable.incident_report_motorbike,
            R.drawable.incident_report_van
    };

    private static final byte[] INIT = new byte[]{0x1B, 0x40};
    private static final byte[] CODE_PAGE_1252 = new byte[]{0x1B, 0x74, 16};
    private static final byte[] FEED = new byte[]{0x1B, 0x64, 4};
    private static final String CHARSET = "windows-1252";
    private static final String SEPARATOR = "--------------------------------";

    private Resources resources;
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    public Printer(Resources resources) {
        this.resources = resources;
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                // If several bonded devices are of the imaging class, the last one returned is
                // kept.
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    if (bluetoothClass != null && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                        printer = device;
                    }
                }
            }
        } catch (Exception e) {
            // Without the Bluetooth permission there is no printer to find.
            printer = null;
        }
    }

    /**
     * Reads the adapter's state on each call, while the printer itself was chosen only in the
     * constructor.
     */
    public boolean getIsBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean getIsPrinterPaired() {
        return printer != null;
    }

    /**
     * Prints the company, the service, the damage drawn on the sketch of vehicleType, the legal
     * texts ("~"-separated; the first is the authorisation, marked when given) and the client's
     * signature at the size of its pad (signatureWidth x signatureHeight), narrowed to the paper.
     */
    public void printReport(Context context, CService service, CCompany company, int vehicleType, String legalText,
                            boolean authorization, int signatureWidth, int signatureHeight) throws Exception {
        Log.write(context, "Imprimiendo parte de daños del servicio " + service.id + " en " + printer.getName());

        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // The two command prefixes go first, so every following line is printed under the same
        // setup and code page.
        report.write(INIT);
        report.write(CODE_PAGE_1252);

        text(report, "PARTE DE DAÑOS");
        text(report, company.legalName);
        text(report, company.address);
        text(report, "Tel: " + company.tlf);
        text(report, company.email);
        text(report, SEPARATOR);
        text(report, "Compañía: " + service.company);
        text(report, "Expediente: " + service.number);
        text(report, "Grúa: " + service.vanCode + " " + service.vanPlate);
        text(report, "Cliente: " + service.contactName);
        text(report, "DNI: " + service.contactDni);
        text(report, "Vehículo: " + service.vehicleBrand + " " + service.vehicleModel + " " + service.vehiclePlate);
        text(report, "Km: " + service.vehicleKms);
        text(report, "Origen: " + service.address);
        text(report, "Destino: " + service.destineAddress);
        text(report, SEPARATOR);

        image(report, damageSketch(service.damageReport, vehicleType));
        text(report, SEPARATOR);

        // For "Autorizo~Texto B" with authorization true this prints "[X] Autorizo" and then
        // "Texto B". An empty legalText still prints a lone "[ ] " line.
        String[] texts = legalText.split("~");
        text(report, (authorization ? "[X] " : "[ ] ") + texts[0]);
        for (int i = 1; i < texts.length; i++) {
            text(report, texts[i]);
        }

        Bitmap signature = decode(service.clientSignature);
        if (signature != null) {
            text(report, "Firma del cliente:");
            // The signature is first stretched to its pad size when both sizes are positive. image
            // then narrows it to the paper if it is wider; for example, 600 x 300 becomes 384 x
            // 192.
            if (signatureWidth > 0 && signatureHeight > 0) {
                signature = Bitmap.createScaledBitmap(signature, signatureWidth, signatureHeight, true);
            }
            image(report, signature);
        }
        report.write(FEED);

        // The report is built entirely in memory first, so a failure while building it sends
        // nothing.
        send(report.toByteArray());
    }

    private void send(byte[] data) throws IOException {
        // Discovery still running slows down the RFCOMM connection, so it is stopped first.
        adapter.cancelDiscovery();
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SPP_UUID);
        try {
            socket.connect();
            OutputStream output = socket.getOutputStream();
            output.write(data);
            output.flush();
        } finally {
            // The socket is closed even when connect or write fails; the exception still reaches
            // the caller of printReport.
            socket.close();
        }
    }

    /**
     * The vehicle sketch on white with the damage drawing over it, at the drawing's size (or half
     * a paper width high when nothing was drawn).
     */
    private Bitmap damageSketch(String damageReport, int vehicleType) {
        Bitmap damage = decode(damageReport);
        // Without a drawing the canvas is 384 x 192.
        int width = (damage != null) ? damage.getWidth() : PAPER_WIDTH;
        int height = (damage != null) ? damage.getHeight() : PAPER_WIDTH / 2;
        // Out-of-range types, such as -1 or 5, fall back to the car sketch.
        int sketchId = (vehicleType >= 0 && vehicleType < VEHICLE_SKETCHES.length) ? VEHICLE_SKETCHES[vehicleType] : VEHICLE_SKETCHES[0];

        Bitmap sketch = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sketch);
        canvas.drawColor(Color.WHITE);
        Drawable outline = resources.getDrawable(sketchId);
        // The outline is stretched to the canvas, so it always matches the size of the drawing and
        // the damage lines fall on it.
        outline.setBounds(0, 0, width, height);
        outline.draw(canvas);
        if (damage != null) {
            // Drawn last, at the top-left, so the damage marks cover the outline.
            canvas.drawBitmap(damage, 0, 0, null);
        }
        return sketch;
    }

    /**
     * A drawing of CanvasView.encode, or null when there is none.
     */
    private static Bitmap decode(String encoded) {
        if (encoded == null || encoded.equals("")) {
            return null;
        }
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not an image, and callers treat that
        // like no drawing.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void text(OutputStream output, String text) throws IOException {
        // Every line ends in a newline; characters that Windows-1252 cannot encode are replaced by
        // ?.
        output.write((text + "\n").getBytes(CHARSET));
    }

    /**
     * ESC/POS raster image (GS v 0), one bit a dot, dark and opaque pixels black. Pictures wider
     * than the paper are narrowed to it, keeping their proportions.
     */
    private static void image(OutputStream output, Bitmap bitmap) throws IOException {
        if (bitmap.getWidth() > PAPER_WIDTH) {
            // The height keeps the proportion, with at least one row: 768 x 400 becomes 384 x 200.
            int height = Math.max(1, bitmap.getHeight() * PAPER_WIDTH / bitmap.getWidth());
            bitmap = Bitmap.createScaledBitmap(bitmap, PAPER_WIDTH, height, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes: 300 dots take (300 + 7) / 8 = 38 bytes, and the last
        // byte has 4 unused bits left at 0.
        int bytesPerRow = (width + 7) / 8;
        // The header is mode 0, then bytes per row and height in dots, each written as low byte
        // then high byte; 48 bytes by 192 rows give 48, 0, 192, 0.
        output.write(new byte[]{0x1D, 0x76, 0x30, 0,
                (byte) (bytesPerRow % 256), (byte) (bytesPerRow / 256),
                (byte) (height % 256), (byte) (height / 256)});
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int dots = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < width) {
                        int pixel = bitmap.getPixel(x, y);
                        // A pixel is black when it is more than half opaque and its channel sum is
                        // under 384. Grey 127 (sum 381) prints, grey 128 (sum 384) does not, and
                        // transparent pixels stay white.
                        boolean dark = Color.alpha(pixel) > 127 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384;
                        if (dark) {
                            // The leftmost dot of each group of eight goes in the highest bit.
                            dots |= 0x80 >> bit;
                        }
                    }
                }
                output.write(dots);
            }
        }
        // The newline after the image moves printing to the line below it.
        output.write('\n');
    }
}
