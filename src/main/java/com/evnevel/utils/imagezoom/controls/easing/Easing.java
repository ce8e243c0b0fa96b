/*
 * Contract for easing curves: each method maps elapsed time within duration to a value that starts
 * at begin and moves by change.
 */
package com.evnevel.utils.imagezoom.controls.easing;

public interface Easing {
    public double easeIn(double time, double begin, double change,
                         double duration);

    public double easeInOut(double time, double begin, double change,
                            double duration);

    public double easeOut(double time, double begin, double change,
                          double duration);

}
