/*
 * Reads the OS errno from a throwable. It returns 0 when the platform is older than API 21 or when
 * the throwable is not an ErrnoException.
 */
package com.milerio.stdio.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.system.ErrnoException;

public class ErrnoHelper {
    public static int getErrno(Throwable e) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }
        return Api21ErrnoHelper.getErrno(e);
    }

    /**
     * The nested class holds the ErrnoException reference and is reached only after the outer
     * version check has passed.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class Api21ErrnoHelper {
        public static int getErrno(Throwable e) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return 0;
            }
            // A null throwable or any other type fails the instanceof test and yields 0.
            int errno = 0;
            if (e instanceof ErrnoException) {
                errno = ((ErrnoException) e).errno;
            }
            return errno;
        }
    }

}
