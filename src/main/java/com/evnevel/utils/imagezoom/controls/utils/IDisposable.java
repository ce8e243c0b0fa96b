package com.evnevel.utils.imagezoom.controls.utils;

/**
 * Contract for objects that must release their listeners before being dropped.
 */
public interface IDisposable {
    /**
     * Must remove all event listeners from the object and its descendants to
     * allow garbage collection.
     */
    public void dispose();
}
