/*
 * Cubic easing curves that move a value from begin to begin + change as time runs to duration.
 * Time is first divided by duration, so time equal to duration gives begin + change.
 */
package com.evnevel.utils.imagezoom.controls.easing;

public class Cubic implements Easing {
    public double easeIn(double time, double begin, double change,
                         double duration) {
        return change * (time /= duration) * time * time + begin;
    }

    public double easeInOut(double time, double begin, double change,
                            double duration) {
        // In-out halves the period. For example, time 5, duration 10, change 100 and begin 0 give
        // 50, the midpoint. The same inputs give 12.5 from easeIn and 87.5 from easeOut.
        if ((time /= duration / 2) < 1)
            return change / 2 * time * time * time + begin;
        return change / 2 * ((time -= 2) * time * time + 2) + begin;
    }

    public double easeOut(double time, double begin, double change,
                          double duration) {
        return change * ((time = time / duration - 1) * time * time + 1)
                + begin;
    }
}
