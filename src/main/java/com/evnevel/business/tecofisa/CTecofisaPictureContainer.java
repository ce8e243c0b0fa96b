/*
 * Wraps one CTecofisaPicture in a private field that has no accessor.
 */
package com.evnevel.business.tecofisa;

public class CTecofisaPictureContainer {

    private CTecofisaPicture picture;

    public CTecofisaPictureContainer(CTecofisaPicture picture) {
        this.picture = picture;
    }
}
