/*
 * Picks a logger backend once, when the class loads: if android.util.Log can be loaded it
 * reflectively creates the Android factory, otherwise the JSE one, and it falls back to
 * SimpleLogger if that creation fails. getLogger then asks the chosen factory for a logger for
 * each tag.
 */
package com.milerio.commons.logger;

public class LoggerFactory {
    private static LoggerFactory INSTANCE = new LoggerFactory();
    private LoggerFactory.Factory logger;

    private LoggerFactory() {
        String fname;
        if (this.findLogClass("android.util.Log") != null) {
            fname = "com.milerio.android.logger.AndroidLoggerFactory";
        } else {
            fname = "com.milerio.jse.logger.JSELoggerFactory";
        }

        this.logger = this.createAndroidLogger(fname);
        // Fall back to console output when no factory could be loaded
        if (this.logger == null) {
            this.logger = new SimpleLogger();
        }

    }

    // Loads the factory class named by fname
    private LoggerFactory.Factory createAndroidLogger(String fname) {
        LoggerFactory.Factory factory = null;

        try {
            // The class needs a public no-argument constructor; a missing class, or one that does
            // not implement Factory, ends in the catch and yields null.
            factory = (LoggerFactory.Factory) Class.forName(fname).newInstance();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return factory;
    }

    private Class<?> findLogClass(String name) {
        try {
            return Class.forName("android.util.Log");
        } catch (Throwable e) {
            return null;
        }
    }

    public static Logger2 getLogger(String name) {
        return INSTANCE.logger.withTag(name);
    }

    public interface Factory {
        Logger2 withTag(String tag);
    }
}
