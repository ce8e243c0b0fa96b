package com.evnevel.utils;

import android.support.v4.content.FileProvider;

/**
 * Esta clase extiende de {@link FileProvider} para compartir los ficheros de la App.
 *
 */
public class EfiFileProvider  extends FileProvider {
    /**
     * Must equal the authority this provider is registered under in the manifest.
     */
    public static final String FILEPROVIDER_AUTHORITY = "com.evnevel.utils.EfiFileProvider";
}
