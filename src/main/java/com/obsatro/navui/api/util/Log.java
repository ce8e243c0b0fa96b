package com.obsatro.navui.api.util;

//CHECKSTYLE:OFF
/**
 * Utility class for logging
 */
@SuppressWarnings("NAVUI_NO_CLASS_USE_ANDROID_UTIL_LOG")
public final class Log {

    public static final String LOG_INTERNAL_TAG = "Log";
    /**
     * Level switches are public and non-final so they can be changed at run time. Each logging
     * method checks its switch but writes the message either way.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean D = true;
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean E = true;
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean ENTRY = false;
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean EXIT = false;
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean I = true;
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean MEM = false;
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean V = false;
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean W = true;
    /**
     * Copied from D once, when the class is initialised. Changing D later does not change MSC.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean MSC = D;
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean P = false;

    /**
     * When true, calling a method whose switch is off throws instead of adding an error line.
     */
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean INVALID_LOG_EXCEPTION = false;
    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean JSON = false;

    @SuppressWarnings({"MS_SHOULD_BE_FINAL", "MS_CANNOT_BE_FINAL"})
    public static boolean REFLECTION_VERBOSE = false;

    /**
     * Static-only class. The AssertionError also blocks creating an instance through reflection.
     */
    private Log() {
        throw new AssertionError();
    }

    /**
     * Throwing here stops the caller before its own message is written. Otherwise an error line
     * goes out under the "Log" tag and the caller's message still follows it.
     */
    private static void failedValidityCheck(final String message) {
        if (INVALID_LOG_EXCEPTION) {
            throw new IllegalStateException(message);
        } else {
            android.util.Log.e(LOG_INTERNAL_TAG, message);
        }
    }

    /**
     * Send a verbose message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     */
    public static final void v(String tag, String msg) {
        // Callers are expected to test V first. A disabled switch only reports the misuse; it does
        // not suppress the message.
        if (!V) {
            failedValidityCheck("Trying to log when VERBOSE is disabled");
        }
        android.util.Log.v(tag, msg);
    }

    /**
     * Send a verbose message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     * @param tr
     *        An exception to log
     */
    public static final void v(String tag, String msg, Throwable tr) {
        if (!V) {
            failedValidityCheck("Trying to log when VERBOSE is disabled");
        }
        android.util.Log.v(tag, msg, tr);
    }

    /**
     * Send a debug message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     */
    public static final void d(String tag, String msg) {
        if (!D) {
            failedValidityCheck("Trying to log when DEBUG is disabled");
        }
        android.util.Log.d(tag, msg);
    }

    /**
     * Send a debug message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     * @param tr
     *        An exception to log
     */
    public static final void d(String tag, String msg, Throwable tr) {
        if (!D) {
            failedValidityCheck("Trying to log when DEBUG is disabled");
        }
        android.util.Log.d(tag, msg, tr);
    }

    /**
     * Send an info message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     */
    public static final void i(String tag, String msg) {
        if (!I) {
            failedValidityCheck("Trying to log when INFO is disabled");
        }
        android.util.Log.i(tag, msg);
    }

    /**
     * Send an info message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     * @param tr
     *        An exception to log
     */
    public static final void i(String tag, String msg, Throwable tr) {
        if (!I) {
            failedValidityCheck("Trying to log when INFO is disabled");
        }
        android.util.Log.i(tag, msg, tr);
    }

    /**
     * Send a warning message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     */
    public static final void w(String tag, String msg) {
        if (!W) {
            failedValidityCheck("Trying to log when WARNING is disabled");
        }
        android.util.Log.w(tag, msg);
    }

    /**
     * Send a warning message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     * @param tr
     *        An exception to log
     */
    public static final void w(String tag, String msg, Throwable tr) {
        if (!W) {
            failedValidityCheck("Trying to log when WARNING is disabled");
        }
        android.util.Log.w(tag, msg, tr);
    }

    /**
     * Send error message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     */
    public static final void e(String tag, String msg) {
        if (!E) {
            failedValidityCheck("Trying to log when ERROR is disabled");
        }
        android.util.Log.e(tag, msg);
    }

    /**
     * Send error message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     * @param tr
     *        An exception to log
     */
    public static final void e(String tag, String msg, Throwable tr) {

        if (!E) {
            failedValidityCheck("Trying to log when ERROR is disabled");
        }
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * Send an entry trace message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     */
    public static final void entry(String tag, String msg)  {
        // Entry and exit traces are written at debug level, prefixed "[>] " and "[<] ".
        if (!ENTRY) {
            failedValidityCheck("Trying to log when ENTRY is disabled");
        }
         android.util.Log.d(tag, "[>] " + msg);
    }

    /**
     * Send an exit trace message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     */
    public static final void exit(String tag, String msg) {
        if (!EXIT) {
            failedValidityCheck("Trying to log when EXIT is disabled");
        }
         android.util.Log.d(tag, "[<] " + msg);
    }

    /**
     * Send a message sequence chart message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param from
     *        The calling source of the message
     * @param to
     *        The destination that the message is sent to
     * @param label
     *        The message label
     */
    public static final void msc(String tag, String from, String to, String label) {
        if (!MSC) {
            failedValidityCheck("Trying to log when MSC is disabled");
        }
        // Example: from "A", to "B", label "x" on thread 1 named "main" gives: msc: A => B
        // [label="x[1,main]"];
        final Thread currentThread = Thread.currentThread();
         android.util.Log.d(tag, "msc: " + from + " => " + to + " [label=\"" + label + "[" + currentThread.getId() + ","
                    + currentThread.getName() + "]\"];");
    }

    /**
     * Send a programming error message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     */
    public static final void p(String tag, String msg) {
        // Programming-error messages are written at warning level.
        if (!P) {
            failedValidityCheck("Trying to log when PROGRAMMING ERROR is disabled");
        }
        android.util.Log.w(tag, msg);
    }

    /**
     * Send a memory usage message to the log
     *
     * @param tag
     *        Used to identify the source of log message
     * @param msg
     *        Log message
     */
    public static final void mem(final String tag, final String msg) {
        // Memory messages are written at debug level.
        if (!MEM) {
            failedValidityCheck("Trying to log when MEM is disabled");
        }
         android.util.Log.d(tag, "[<] " + msg);
    }

    /**
     * Returns true if a log statement with static counter should be displayed. This method returns true when count <=
     * firstN || (firstN < count < everyN AND count == 2^n ) || (everyN <= count AND count is a multiple of everyN).
     *
     * @param count
     *        number of times the statement was called
     * @param firstN
     *        the first n
     * @param everyN
     *        the value of every n
     * @return true if a log statement with static counter should be displayed
     */
    public static final boolean logWithBackoff(final int count, final int firstN, final int everyN) {
        // Example with firstN 3 and everyN 100: counts 1, 2, 3, 4, 8, 16, 32, 64, 100, 200 return
        // true; 5, 65 and 150 return false.
        boolean retval = false;

        // Clearing the sign bit keeps a counter that wrapped past Integer.MAX_VALUE non-negative.
        // Integer.MIN_VALUE becomes 0.
        final int c = count & 0x7fffffff;

        if (c <= firstN) {
            retval = true;
        } else if (c < everyN) {

            // True only for a power of two, or for 0.
            if ((c & (c - 1)) == 0) {
                retval = true;
            }
        } else if (c % everyN == 0) {
            retval = true;
        }
        return retval;
    }
}
//CHECKSTYLE:ON
