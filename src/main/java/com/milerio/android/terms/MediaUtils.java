package com.milerio.android.terms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.milerio.android.TApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Media/file-related utilities
 */
public class MediaUtils {

    /**
     * Gets a {@link File} for a newly created media file
     * 
     * @param type
     *            The type of the file (1 for image, 2 for video)
     * @param folderName
     *            The name of the folder into the public pictures directory
     * @return The new file {@link File}, or null for an unknown type
     * @throws IOException
     * @see Environment#getExternalStoragePublicDirectory(String)
     * @see Environment#DIRECTORY_PICTURES
     */
    public static File createMediaFile(int type, String folderName) throws IOException {
        // The directory is created if missing; an existing directory is reused.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                folderName);

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            throw new IOException("failed to create directory '" + mediaStorageDir.getPath() + "'");
        }

        // Names have second resolution, so two files of the same type created within one second
        // get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        File mediaFile;
        if (type == 1) {
            // Image
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == 2) {
            // Video
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Signals the media scanner internal content provider of the URI of a new (photo) file
     * 
     * @param ctx
     *            The current context
     * @param uri
     *            The uri containing the media file
     * @see Intent#ACTION_MEDIA_SCANNER_SCAN_FILE
     */
    public static void notifyMediaScanner(Context ctx, Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        ctx.sendBroadcast(mediaScanIntent);
    }

    /**
     * @param ctx
     *            the application context {@link Context}.
     * @param uri
     *            the image {@link Uri}
     * @param minikind
     *            true to request a thumbnail of mini size, otherwise use the smallest thumbnail.
     * @return The related {@link Bitmap image thumbnail} of the mini or micro size
     * @see MediaStore.Images.Thumbnails#MICRO_KIND
     * @see MediaStore.Images.Thumbnails#MINI_KIND
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getThumbnail(Context ctx, Uri uri, boolean minikind) {

        if (null == uri) {
            return null;
        }

        Bitmap bitmap = null;
        // Before KitKat the thumbnail is looked up by media id; from KitKat it is requested from
        // the document provider.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            long imageId = 0L;
            Cursor cursorId = null;
            try {
                // Query options and projection
                String[] projection = new String[] { MediaStore.Images.Media._ID };

                cursorId = ctx.getContentResolver().query(uri, projection, null, null, null);
                if (null != cursorId) {
                    final int columnIndex = cursorId.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    // An empty cursor leaves the id at 0; an id of 0 is treated as "not found".
                    if (cursorId.moveToFirst()) {
                        imageId = cursorId.getLong(columnIndex);
                    }
                }
            } finally {
                if (null != cursorId)
                    cursorId.close();
            }

            if (imageId != 0) {
                // Query thumbnails
                int kind = minikind ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(), imageId, kind, null);
            }
        } else {

            // Try to generate a thumbnail image from the given URI
            Point size = minikind ? new Point(512, 384) : new Point(96, 96);
            try {
                bitmap = DocumentsContract.getDocumentThumbnail(ctx.getContentResolver(), uri, size, null);
            } catch (Throwable e) {
                TApplication.logException("Error while getting document thumbnail", e);
            }
        }

        return bitmap;
    }

    /**
     * Asks the system to indexes the file path to update potentially removed media file
     * 
     * @param context
     *            the calling context {@link Context}
     * @param filePath
     *            file path
     * @see Intent#ACTION_MEDIA_SCANNER_SCAN_FILE
     */
    public static void scanFile(Context context, String filePath) {
        MediaScannerConnection.scanFile(context, new String[] { filePath }, null, null);
    }

    /**
     * Asks the system to indexes the files given by the related file paths.
     * 
     * @param context
     *            the calling context {@link Context}
     * @param filePaths
     *            the paths of the related files to scan
     * @see Intent#ACTION_MEDIA_SCANNER_SCAN_FILE
     */
    public static void scanFiles(Context context, final String[] filePaths) {
        MediaScannerConnection.scanFile(context, filePaths, null, null);
    }
}
