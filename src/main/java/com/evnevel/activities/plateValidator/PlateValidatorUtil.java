/*
 * Compares OCR text with the current service's plate after reducing both to upper-case letters and
 * digits.
 */
package com.evnevel.activities.plateValidator;

import com.evnevel.Global;

import java.util.Locale;

public class PlateValidatorUtil {

    /**
     * True when the text read by the OCR is the plate of the current service. Both are compared
     * in upper case with everything but letters and digits removed, so "1234 abc" and "1234-ABC"
     * match the plate "1234ABC".
     */
    public static boolean checkCorrectPlate(String detectedText) {
        String plate = normalize(Global.business().currentService.vehiclePlate);
        return plate.equals(normalize(detectedText));
    }

    private static String normalize(String text) {
        // Locale.US keeps case mapping independent of the device language; letters outside A-Z,
        // such as Ñ, are removed.
        return text.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    }
}
