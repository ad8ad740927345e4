package com.milerio.android.terms;

import android.text.Html;
import android.text.Spanned;

/**
 * Utilities to handle common HTML-related jobs
 */
public class HtmlUtils {

    /**
     * @param html
     *            the HTML string
     * @return The {@link Spanned} result object
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY on API 24+ gives the same result as the old single-argument call.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ? Html.fromHtml(html,
                Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }
}
