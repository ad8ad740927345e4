/*
 * Reads a boolean flag from the app resources that tells whether the about box is shown as HTML.
 */
package com.milerio.android;

import android.content.Context;
import android.content.res.Resources;

import com.milerio.android.res.AppResources;

public class AboutBoxUtil {

    public static boolean isAboutBoxAsHtml(Context ctx) {
        Resources res = ctx.getResources();
        return res.getBoolean(AppResources.BoolIds.commons_aboutbox_as_html);
    }
}
