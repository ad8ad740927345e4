/*
 * Bridges the Logger2 interface onto android.util.Log. Each method compares the level held by the
 * owning AndroidLoggerFactory against a fixed threshold, from 0 for trace up to 5 for fatal. It
 * formats the message only when arguments are given and writes it under this logger's tag. The
 * level lives on the factory rather than on the logger, so every logger built by the same factory
 * is switched together, and setLevel on any one of them changes them all.
 */
package com.milerio.android.logger;

import android.util.Log;

import com.milerio.commons.logger.Logger2;

public class AndroidLogger implements Logger2 {

    /**
     * Shared source of the current level; it is read on every call, so a change made after
     * construction takes effect immediately.
     */
    private AndroidLoggerFactory factory;
    private String tag;


    /**
     * Protected so that instances come from AndroidLoggerFactory.withTag, which passes itself as
     * the factory.
     */
    protected AndroidLogger(AndroidLoggerFactory factory, String tag) {
        super();

        this.tag = tag;
        this.factory = factory;
    }

    @Override
    public void debug(String pattern, Object... args) {
        if (factory.level <= 1) {
            String msg = pattern;
            // Formatting is skipped when no arguments are passed, so a message containing a
            // literal % is logged verbatim instead of going through String.format.
            if (args.length != 0) {
                msg = String.format(pattern, args);
            }

            Log.d(tag, msg);
        }
    }

    @Override
    public void debug(String pattern, Throwable t, Object... args) {
        if (factory.level <= 1) {
            String msg = pattern;
            if (args.length != 0) {
                msg = String.format(pattern, args);
            }

            Log.d(tag, msg, t);
        }
    }

    @Override
    public boolean isEnabled() {
        // Reports whether debug output passes, meaning level 0 or 1; isLoggable below uses the
        // info threshold of 2 instead.
        return factory.level <= 1;
    }

    @Override
    public void info(String pattern, Object... args) {
        if (factory.level <= 2) {
            String msg = pattern;
            if (args.length != 0) {
                msg = String.format(pattern, args);
            }

            Log.i(tag, msg);
        }
    }

    @Override
    public boolean isLoggable() {
        return factory.level <= 2;
    }

    @Override
    public void error(String pattern, Object... args) {
        if (factory.level <= 4) {
            String msg = pattern;
            if (args.length != 0) {
                msg = String.format(pattern, args);
            }

            Log.e(tag, msg);
        }
    }

    @Override
    public void error(String pattern, Throwable t, Object... args) {
        if (factory.level <= 4) {
            String msg = pattern;
            if (args.length != 0) {
                msg = String.format(pattern, args);
            }

            Log.e(tag, msg, t);
        }
    }

    @Override
    public void fatal(String pattern, Object... args) {
        if (factory.level <= 5) {
            String msg = pattern;
            if (args.length != 0) {
                msg = String.format(pattern, args);
            }

            // fatal messages are logged as errors
            Log.e(tag, msg);
        }
    }

    @Override
    public void fatal(String pattern, Throwable t, Object... args) {
        if (factory.level <= 5) {
            String msg = pattern;
            if (args.length != 0) {
                msg = String.format(pattern, args);
            }

            // fatal messages are logged as errors
            Log.e(tag, msg, t);
        }
    }

    @Override
    public void trace(String pattern, Object... args) {
        // Only level 0 lets trace through, and it is written with Android's verbose priority.
        if (factory.level <= 0) {
            String msg = pattern;
            if (args.length != 0) {
                msg = String.format(pattern, args);
            }

            Log.v(tag, msg);
        }
    }

    @Override
    public void warn(String pattern, Object... args) {
        if (factory.level <= 3) {
            String msg = pattern;
            if (args.length != 0) {
                msg = String.format(pattern, args);
            }

            Log.w(tag, msg);
        }
    }

    @Override
    public void warn(String pattern, Throwable t, Object... args) {
        if (factory.level <= 3) {
            String msg = pattern;
            if (args.length != 0) {
                msg = String.format(pattern, args);
            }

            Log.w(tag, msg, t);
        }
    }

    @Override
    public void setLevel(short level) {
        // Writes the factory's field, so the new level applies to every logger sharing that
        // factory, not just this one.
        factory.level = level;
    }

}
