package com.evnevel.business.tecofisa;

/**
 * Contenedor del objeto de la localizacion
 * 
 */
public class CTecofisaLocationContainer {

    /**
     * Final, so the wrapped location is fixed once constructed; there is no getter.
     */
    private final CTecofisaLocation location;

    public CTecofisaLocationContainer(CTecofisaLocation location) {
        this.location = location;
    }
}
