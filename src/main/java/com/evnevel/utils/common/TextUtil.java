/*
 * Strips diacritics from text in three steps: it decomposes the text, drops every combining mark
 * except the tilde, and recomposes it.
 */
package com.evnevel.utils.common;

import java.text.Normalizer;

public class TextUtil {

    /**
     * Removes accents and diaeresis ("Cádiz" gives "Cadiz", "Lleida" stays). The ñ is kept.
     */
    public static String removeTildes(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        // U+0300..U+036F are the combining marks; U+0303 is the tilde of the ñ.
        String stripped = decomposed.replaceAll("[\\u0300-\\u0302\\u0304-\\u036f]", "");
        // Recomposition joins the kept U+0303 back onto its n, so "ñ" is a single character again.
        return Normalizer.normalize(stripped, Normalizer.Form.NFC);
    }
}
