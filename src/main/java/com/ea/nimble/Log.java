package com.ea.nimble;

/**
 * Writes to android.util.Log under the tag "Nimble" as "source>message", where the source is a
 * String tag or the simple class name of the calling object.
 */
public class Log {
    private static final String TAG = "Nimble";

    public static class Helper {
        public static void LOGPUBLICFUNC(Object source) {
            func(source);
        }

        public static void LOGFUNC(Object source) {
            func(source);
        }

        public static void LOGV(Object source, String format, Object... args) {
            write(android.util.Log.VERBOSE, source, format, args);
        }

        public static void LOGD(Object source, String format, Object... args) {
            write(android.util.Log.DEBUG, source, format, args);
        }

        public static void LOGW(Object source, String format, Object... args) {
            write(android.util.Log.WARN, source, format, args);
        }

        public static void LOGE(Object source, String format, Object... args) {
            write(android.util.Log.ERROR, source, format, args);
        }

        public static void LOGIS(String tag, String message) {
            write(android.util.Log.INFO, tag, message);
        }

        public static void LOGWS(String tag, String message) {
            write(android.util.Log.WARN, tag, message);
        }

        // Logs the name of the method that called LOGFUNC or LOGPUBLICFUNC.
        private static void func(Object source) {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                // Robolectric's instrumentation adds a "$$robo$$" copy frame under each method.
                if (!frame.getClassName().equals(Helper.class.getName()) && !frame.getMethodName().startsWith("$$robo$$")) {
                    write(android.util.Log.VERBOSE, source, frame.getMethodName() + "()");
                    return;
                }
            }
        }

        private static void write(int priority, Object source, String format, Object... args) {
            String name = source instanceof String ? (String)source : source.getClass().getSimpleName();
            String message = args.length > 0 ? String.format(format, args) : format;
            android.util.Log.println(priority, TAG, name + ">" + message);
        }
    }
}
