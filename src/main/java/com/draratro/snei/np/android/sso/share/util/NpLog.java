package com.draratro.snei.np.android.sso.share.util;

import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.logging.Log;

/**
 * Wrapper class for logging routines. Logger delegate must be initialized by
 * client code.
 * 
 */
public class NpLog {
    /**
     * While logger is null, every short-form method below is a silent no-op.
     */
    public static Log logger = null;

    /**
     * Logging arbitrary message.
     */
    public static void d(String tag, String msg) {
        if (null != logger) {
            logger.debug(formatMessage(tag, msg));
        }
    }

    /**
     * Logging arbitrary message and throwable.
     */
    public static void d(String tag, String msg, Throwable th) {
        if (null != logger) {
            logger.debug(formatMessage(tag, msg), th);
        }
    }
    
    /**
     * Logging error message.
     */
    public static void e(String tag, String msg) {
        if (null != logger) {
            logger.error(formatMessage(tag, msg));
        }
    }

    /**
     * Logging info message.
     */
    public static void i(String tag, String msg) {
        if (null != logger) {
            logger.info(formatMessage(tag, msg));
        }
    }

    /**
     * Logging trace message.
     */
    public static void v(String tag, String msg) {
        if (null != logger) {
            logger.trace(formatMessage(tag, msg));
        }
    }

    /**
     * Logging warning message.
     */
    public static void w(String tag, String msg) {
        if (null != logger) {
            logger.warn(formatMessage(tag, msg));
        }
    }

    /**
     * Logging warning message with a throwable.
     */
    public static void w(String tag, String msg, Throwable th) {
        if (null != logger) {
            logger.warn(formatMessage(tag, msg), th);
        }
    }

    public static final LogWriter traceLogger = new LogWriter() {
        @Override
        public void write(String tag, String msg) {
            v(tag, msg);
        }
    };
    
    public static final LogWriter debugLogger = new LogWriter() {
        @Override
        public void write(String tag, String msg) {
            d(tag, msg);
        }
    };
    
    public static final LogWriter infoLogger = new LogWriter() {
        @Override
        public void write(String tag, String msg) {
            i(tag, msg);
        }
    };
    
    public static final LogWriter warnLogger = new LogWriter() {
        @Override
        public void write(String tag, String msg) {
            w(tag, msg);
        }
    };
    
    public static final LogWriter errorLogger = new LogWriter() {
        @Override
        public void write(String tag, String msg) {
            e(tag, msg);
        }
    };
    
    private interface LogWriter {
        void write(String tag, String msg);
    }
    
    /**
     * A null msg logs only the caller location, and null formatData appends msg verbatim. Varargs
     * callers passing no data get an empty array, not null, so msg still goes through
     * String.format. A literal '%' must then be written as "%%", and a mismatched format throws.
     */
    public static void dispatch(LogWriter logger, Object tag, StackTraceElement callerElement, String msg, Object... formatData) {
        String tagString = resolveTag(tag, callerElement);
        if(null == msg) {
            logger.write(tagString, formatLocation(callerElement));
        }
        else if(null == formatData) {
            logger.write(tagString, formatLocation(callerElement) + msg);
        }
        else {
            logger.write(tagString, formatLocation(callerElement) + String.format(msg, formatData));
        }
    }
    
    /**
     * Logs a formatted debug message.
     * 
     * @param tag the tag
     * @param msg the message, can be a format string
     * @param formatData optional data for message formatting
     */
    public static void debug(String tag, String msg, Object... formatData) {
        dispatch(debugLogger, tag, getCallerElement(), msg, formatData);
    }
    
    /**
     * Logs a formatted debug message.
     * 
     * @param tag the tag, can typically pass a class instance, None if null
     * @param msg the message, can be a format string
     * @param formatData optional data for message formatting
     */
    public static void debug(Object tag, String msg, Object... formatData) {
        dispatch(debugLogger, tag, getCallerElement(), msg, formatData);
    }
    
    /**
     * Logs a formatted error message.
     * 
     * @param tag the tag
     * @param msg the message, can be a format string
     * @param formatData optional data for message formatting
     */
    public static void error(String tag, String msg, Object... formatData) {
        dispatch(errorLogger, tag, getCallerElement(), msg, formatData);
    }
    
    /**
     * Logs a formatted trace message.
     * 
     * @param tag the tag
     * @param msg the message, can be a format string
     * @param formatData optional data for message formatting
     */
    public static void trace(String tag, String msg, Object... formatData) {
        dispatch(traceLogger, tag, getCallerElement(), msg, formatData);
    }
    
    public static String format(String msg, Object... formatData) {
        return String.format(msg, formatData);
    }
    
    /**
     * Produces "[tag] msg"; a null or empty tag gives "[] msg".
     */
    public static String formatMessage(String tag, String msg) {
        StringBuilder b = new StringBuilder();
        b.append("[");
        if (!TextUtils.isEmpty(tag)) {
            b.append(tag);
        }
        b.append("] ").append(msg);
        return b.toString();
    }
    
    /**
     * Frames before the first NpLog frame, such as getStackTrace itself, are skipped. The caller
     * is the first frame after that run of NpLog frames. Returns null if no NpLog frame is found.
     */
    public static StackTraceElement getCallerElement() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        if (stackTrace == null) {
            return null;
        }
        
        // Matching is on the exact class name, so nested classes such as NpLog$1 count as callers.
        String thisClassName = NpLog.class.getName();
        
        boolean foundIt = false;

        // The caller is the first frame after the frames of this class.
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement e = stackTrace[i];
            String nextClassName = e.getClassName();
            if (foundIt) {
                // We've got the caller
                if(!thisClassName.equals(nextClassName)) {
                    return e;
                }
            } else if (thisClassName.equals(nextClassName)) {
                foundIt = true;
            }
        }

        return null;
    }
    
    public static String formatLocation(StackTraceElement callerElement) {
        if(null == callerElement) {
            return "";
        }
        
        StringBuilder builder = new StringBuilder();
        builder.append("[L").append(callerElement.getLineNumber()).append("] ")
            .append(callerElement.getMethodName())
            .append(": ");
        
        return builder.toString();
    }
    
    /**
     * "a.b.C" gives "C"; a name without a dot is returned whole.
     */
    public static String simpleClassName(String className) {
        if(null == className) {
            return null;
        }
        
        int dotIndex = className.lastIndexOf(".");
        if(dotIndex < 0) {
            dotIndex = 0;
        }
        else {
            dotIndex += 1;
        }
        return className.substring(dotIndex);
    }
    
    /**
     * A String is used as-is, even when empty. A Class gives its simple name, and any other object
     * gives its class's simple name. A null tag falls back to the caller's class or "".
     */
    public static String resolveTag(Object tag, StackTraceElement callerElement) {
        String tagString = "";
        if(tag instanceof String) {
            tagString = (String) tag;
        }
        else if(tag instanceof Class<?>) {
            tagString = ((Class<?>)tag).getSimpleName();
        }
        else if(null != tag) {
            tagString = tag.getClass().getSimpleName();
        }
        else if(null == callerElement) {
            tagString = "";
        }
        else {
           tagString = simpleClassName(callerElement.getClassName());
        }
        
        return tagString;
    }
}
