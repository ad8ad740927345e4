/*
 * Picks which asset folder serves a file, preferring a locale-specific variant, by testing whether
 * the file can be opened from the app's assets.
 */
package com.milerio.android.terms;

import android.content.Context;

import com.milerio.android.TApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetUtils {

	public static boolean existsAsset(Context context, String asset) {
		boolean fileExist = false;
		try {
			// Opening the stream is the existence test: an IOException means the asset is missing.
			InputStream stream = context.getAssets().open(asset);
			stream.close();
			fileExist = true;
		}
		catch (IOException exception) {
			// do nothing
		}
		return fileExist;
	}

	public static String getHtmlFolder(Context context, String filename) {
		return findFolder(context, "html", filename);
	}

	public static String findFolder(Context context, String folderName, String filename) {

		List<String> candidates = new ArrayList<String>();
		// The order sets priority: for "html" and tag "de" the candidates are "html-de/", "html/",
		// then "html-en/".
		candidates.add(folderName + "-" + TApplication.getLocaleTag() + "/");
		candidates.add(folderName + "/");
		candidates.add(folderName + "-en/");

		for (String candidate : candidates) {
			if (AssetUtils.existsAsset(context, candidate + filename)) {
				return candidate;
			}
		}

		// This is returned even when no candidate holds the file.
		return folderName + "/";
	}

	public static String getAssetsUrl() {
		return "file:///android_asset/";
	}

}
