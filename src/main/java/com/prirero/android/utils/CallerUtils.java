package com.prirero.android.utils;

import androidx.annotation.NonNull;

/**
 * Finds the calling class from the current thread's stack.
 */
public class CallerUtils {

    /**
     * @return class name of the caller's caller
     */
    @NonNull
    public static String getCallerCallerClassName() {
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        String callerClassName = null;
        for (int i = 1; i< stElements.length; i++) {
            StackTraceElement ste = stElements[i];

            boolean isThread = ste.getClassName().startsWith("java.lang.Thread");
            boolean isCurrentClass = ste.getClassName().equals(CallerUtils.class.getName());

            // Frames from java.lang.Thread and from this class are skipped, so the first frame
            // left is the direct caller. The first frame after it from a different class is the
            // caller's caller.
            if (isThread || isCurrentClass) {
                // Ignore current class and java.lang.Thread
            } else if (callerClassName==null) {
                // The caller is the first element in stack trace as we ignored current class and java.lang.Thread
                callerClassName=ste.getClassName();
            } else if (!callerClassName.equals(ste.getClassName())) {
                // This is the caller's caller
                return ste.getClassName();
            }
        }

        // Couldn't resolve caller's caller class
        return "";
    }

    /**
     *
     * @return if caller's caller class comes from application source code (com.prirero.android.*)
     */
    public static boolean isCallerPrireRoSourceCode() {
        // False when the caller's caller cannot be found, because the result is then an empty
        // string.
        return getCallerCallerClassName().startsWith("com.prirero.android");
    }

}
