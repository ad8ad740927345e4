package com.milerio.android.terms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic file utilities
 */
public class FileUtils {

    /** The file paths on external storage root */
    private static class StorageDirs {
        /**
         * Created lazily by getInstance(); there is no locking, so two threads racing here may
         * each build an instance, and the last write wins.
         */
        private static StorageDirs instance;

        /**
         * Field initializers run before a subclass constructor, so DownloadStorageDirs sees these
         * defaults and may then overwrite downloadRoot.
         */
        private String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        private String downloadRoot = externalRoot + "/Download";

        File inDownloadDir(String relByteQueuePath) {
            return new File(downloadRoot, relByteQueuePath);
        }

        File inExternalDir(String relByteQueuePath) {
            return new File(externalRoot, relByteQueuePath);
        }

        /**
         * The DownloadStorageDirs variant is used only from API 8; any Throwable thrown while
         * building it falls back to the plain defaults, so this method never throws.
         */
        static StorageDirs getInstance() {
            if (null == instance) {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                        // getExternalStoragePublicDirectory not available prior to Android 2.2 only use primary
                        instance = new StorageDirs();
                    } else {
                        // getExternalStoragePublicDirectory available since Android 2.2
                        instance = new DownloadStorageDirs();
                    }
                } catch (Throwable thr) {
                    // Never fail
                    instance = new StorageDirs();
                }
            }
            return instance;
        }
    }

    private static class DownloadStorageDirs extends StorageDirs {
        @SuppressWarnings("deprecation")
        private DownloadStorageDirs() {
            File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The public Downloads directory replaces the default only if it exists and differs
            // from "<external root>/Download"; otherwise the default stays.
            if (download.exists() && !download.getAbsolutePath().equals(super.downloadRoot)) {
                // Replace download path anyway if exists, but path is not same
                super.downloadRoot = download.getAbsolutePath();
            }
        }
    }

    /**
     * Reads all bytes from an input stream and writes them to an output stream.
     * 
     * @param in
     *            the input stream to read from
     * @param out
     *            the output stream to write to
     * @throws IOException
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are always closed, even when the copy throws, and close failures are
        // ignored. Callers must not use either stream afterwards.
        try {
            // Transfer bytes from in to out
            byte[] buffer = new byte[1024];
            int len;
            // Stops on a read of 0 or -1; for a blocking stream that means end of input.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Close streams
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { /* ignore */
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) { /* ignore */
                }
            }
        }
    }

    /**
     * Copies the content given by URI into a file. Both streams are closed afterwards.
     * 
     * @param context
     *            the application context {@link Context}
     * @param srcFile
     *            The source {@link Uri}
     * @param targetFile
     *            The target file {@link File}
     * @throws IOException
     *             if the content cannot be read or written
     */
    public static void copyUriToFile(Context context, Uri srcFile, File targetFile) throws IOException {
        // If openInputStream returns null, copy closes only the output and then fails with a
        // NullPointerException, leaving an empty target file.
        copy(context.getContentResolver().openInputStream(srcFile), new FileOutputStream(targetFile));
    }

    /**
     * Copies a file location into another file.
     * 
     * @param srcFile
     *            the original file {@link File}
     * @param targetFile
     *            the copy {@link File}
     * @throws IOException
     */
    public static void copyFile(File srcFile, File targetFile) throws IOException {
        // If the FileOutputStream constructor throws, the FileInputStream already opened is never
        // closed.
        copy(new FileInputStream(srcFile), new FileOutputStream(targetFile));
    }

    /**
     * Moves a file location into another. Try to rename file. If not possible, copy-and-delete.
     * 
     * @param srcFile
     *            The source {@link File}
     * @param targetFile
     *            The taget {@link File}
     * @throws IOException
     */
    public static void moveFile(File srcFile, File targetFile) throws IOException {
        // renameTo can fail across file systems, so the fallback copies and then deletes the
        // source; if the delete fails, the copy is removed so only one file remains.
        if (!srcFile.renameTo(targetFile)) {

            // Copy
            copyFile(srcFile, targetFile);

            // Remove original file
            if (!srcFile.delete()) {
                // Remove the copied file
                targetFile.delete();

                // .. and signal error
                throw new IOException("Cannot remove the file '" + srcFile.getAbsolutePath() + "'");
            }
        }
    }

    /**
     * Moves a file location into another.
     * 
     * @param srcFilePath
     *            the original file {@link File}
     * @param targetFilePath
     *            the target location {@link File}
     * @throws IOException
     */
    public static void moveFile(String srcFilePath, String targetFilePath) throws IOException {

        // Move with *java.io.File* instances
        moveFile(new File(srcFilePath), new File(targetFilePath));
    }

    /**
     * Creates all the necessary parent directories of a file and optionally the file itself
     * 
     * @param absoluteFilePath
     *            The file to create
     * @param create
     *            true to also create the file
     * @exception IOException
     *                if the file can't be created
     */
    public static void createFile(String absoluteFilePath, boolean create) throws IOException {

        File file = new File(absoluteFilePath);
        File dir = file.getParentFile();
        // A bare file name has no parent, so no directory is created for it.
        if (dir != null) {
            // Create parent directory
            dir.mkdirs();
            // The mkdirs result is ignored because it returns false when the directory already
            // exists; isDirectory is the real check.
            if (!dir.isDirectory()) {
                throw new IOException("Cannot create directory '" + dir.getAbsolutePath() + "'.");
            }
        }

        // createNewFile returns false if the file already exists, so an existing file counts as an
        // error here.
        if (create) {
            // At this point we have a good path
            if (!file.createNewFile()) {
                throw new IOException("Cannot create file '" + file.getAbsolutePath() + "'.");

            } else if (!file.isFile()) {

                throw new IOException("Cannot create file '" + file.getAbsolutePath() + "'.");
            }
        }
    }

    public static File getDownloadFile(String fileName) {
        return StorageDirs.getInstance().inDownloadDir(fileName);
    }

    public static File getExternalFile(String fileName) {
        return StorageDirs.getInstance().inExternalDir(fileName);
    }

    public static File getInternalFile(Context ctx, String fileName) {
        return new File(ctx.getFilesDir(), fileName);
    }

    /**
     * Creates and returns the application folder on external storage.
     * 
     * @param ctx
     *            the application {@link TApplication application context}
     * @return The application folder {@link File file}
     * @throws IOException
     *             if the folder cannot be created
     */
    public static File getAppDownloadDir(TApplication ctx) throws IOException {
        // The folder sits under the external storage root, not under the download directory,
        // despite the method name.
        File dir = StorageDirs.getInstance().inExternalDir(ctx.getProductFolderName());
        dir.mkdirs();
        // Same pattern as createFile: mkdirs may return false for an existing folder, so only the
        // final isDirectory result counts.
        if (!dir.isDirectory()) {
            throw new IOException(ctx.getString(AppResources.StringIds.commons_message_fileutil_cannot_create_dir,
                    ctx.getProductFolderName()));
        }
        return dir;
    }

    /**
     * Gets the {@link File} with the given name in the application folder. Creates the folder if it does not exist.
     * 
     * @param ctx
     *            the application {@link TApplication application context}
     * @param fileName
     *            The file name {@link String file name}
     * @return The {@link File file} in the application folder
     * @throws IOException
     */
    public static File getAppDownloadFile(TApplication ctx, String fileName) throws IOException {
        File dir = getAppDownloadDir(ctx);

        return new File(dir, fileName);
    }

    /**
     * Returns null for a null URI or a URI without a scheme. From KitKat, "content" URIs go
     * through document resolution, which may copy the content into the cache and return that
     * copy's path.
     */
    public static String getPathFromUri(Context ctx, Uri uri) {
        final String scheme = (null != uri) ? uri.getScheme() : null;

        String path = null;
        if (null != scheme) {
            // The scheme is matched case-sensitively here but case-insensitively in the next
            // branch, so "CONTENT" on KitKat+ falls through to queryDataColumn.
            if (scheme.equals("content") && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)) {
                path = getDocumentPath(ctx, uri);

            } else if (scheme.equalsIgnoreCase("content")) {
                path = queryDataColumn(ctx, uri, null, null);

            } else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
                path = uri.getPath();

            } else {
                // For other schemes, opaque URIs have no path, so the full URI string is returned
                // instead.
                path = uri.getPath();
                if (null == path) {
                    path = uri.toString();
                }
            }
        }

        return path;
    }

    /**
     * Opens a file picker to select a specific file by the user
     * 
     * @param activity
     *            The calling activity
     * @param requestCode
     *            The request code to recognize the result in {@link Activity#onActivityResult(int, int, Intent)}
     * @param mimeType
     *            the mime type of the file to pick e.g. {@code application/*+xml}.
     */
    public static void openFilePicker(final Activity activity, final int requestCode, String mimeType) {
        // Any failure to start the chooser, such as no activity handling it, shows a dialog
        // offering a store page for a file manager.
        try {
            if (null == mimeType || mimeType.isEmpty()) {
                mimeType = "*/*";
            }

            Intent openGetContent = new Intent(Intent.ACTION_GET_CONTENT);
            openGetContent.setType(mimeType);
            openGetContent.addCategory(Intent.CATEGORY_OPENABLE);

            // Offered as an extra initial choice in the chooser next to the standard GET_CONTENT
            // targets.
            Intent extraOpenMyFiles = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            extraOpenMyFiles.putExtra("CONTENT_TYPE", mimeType);

            Intent pickOpenIntent = Intent.createChooser(openGetContent, null);
            pickOpenIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { extraOpenMyFiles });

            activity.startActivityForResult(pickOpenIntent, requestCode);

        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(AppResources.StringIds.commons_preferences_import_preferences_no_file_explorer_dialog_title);
            builder.setMessage(AppResources.StringIds.commons_preferences_import_preferences_no_file_explorer_dialog_message);
            builder.setPositiveButton(
                    AppResources.StringIds.commons_preferences_import_preferences_no_file_explorer_dialog_yes,
                    (dialog, id) -> openStoreLink(activity, dialog, id))
                    .setNegativeButton(
                            AppResources.StringIds.commons_preferences_import_preferences_no_file_explorer_dialog_no,
                            (dialog, id) -> cancelDialog(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private static void openStoreLink(Activity act, DialogInterface dialog, int id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.rhmsoft.fm&hl=en"));
        act.startActivity(intent);
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Gets the corresponding path to a file from the given content:// URI
     * 
     * @param context
     *            The current context
     * @param uri
     *            The request file (a content:// URI)
     * @return The path to the file (possibly a copy in the cache), or null if failed to get a path
     */
    private static String getDocumentPath(Context context, Uri uri) {
        boolean supportedUri = DocumentsContract.isDocumentUri(context, uri);
        String path = null;
        if (supportedUri) {
            if (isExternalStorageDocument(uri)) {
                // Internal or external storage
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document id has the form "<volume>:<relative path>"; if there is no ':',
                // split[1] throws ArrayIndexOutOfBoundsException.
                final String[] split = docId.split(":");
                final String type = split[0];
                final String relativePath = split[1];

                if ("primary".equalsIgnoreCase(type)) {
                    path = Environment.getExternalStorageDirectory() + "/" + relativePath;
                } else {
                    // Volumes other than "primary" are assumed to be mounted under
                    // /storage/<volume id>.
                    path = "/storage/" + type + "/" + relativePath;
                }

            } else if (isDriveDocument(uri)) {
                // Google Drive: copy the content to the cache
                path = copyToCache(context, uri);

            } else if (isDownloadsDocument(uri)) {
                // Downloads
                final String id = DocumentsContract.getDocumentId(uri);
                if (null != id) {
                    path = null;
                    // A "raw:" id already carries an absolute path after the 4-character prefix,
                    // e.g. "raw:/sdcard/a.pdf" gives "/sdcard/a.pdf".
                    if (id.startsWith("raw:")) {
                        path = id.substring(4);
                    } else if (Build.VERSION.SDK_INT < 29) {
                        String[] contentUriPrefixesToTry = new String[] { "content://downloads/public_downloads",
                                "content://downloads/my_downloads" };
                        for (String contentUriPrefix : contentUriPrefixesToTry) {
                            if (null == path) {
                                final Uri contentUriDownload = ContentUris.withAppendedId(Uri.parse(contentUriPrefix),
                                        Long.valueOf(id));
                                path = queryDataColumn(context, contentUriDownload, null, null);
                            }
                        }
                    }
                    // If every lookup fails, a copy in the cache is used so the caller still gets
                    // a readable path.
                    if (null == path) {
                        path = copyToCache(context, uri);
                    }
                }

            } else if (isMediaDocument(uri)) {
                // Media
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                final String id = split[1];

                Uri mediaUri = null;
                // Types other than image, video and audio leave mediaUri null, and the path stays
                // null.
                if ("image".equals(type)) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] { id };
                if (null != mediaUri) {
                    path = queryDataColumn(context, mediaUri, selection, selectionArgs);
                }
            }

        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Query the data column, else copy the content to the cache
            String contentPath = queryDataColumn(context, uri, null, null);
            if (null == contentPath) {
                contentPath = copyToCache(context, uri);
            }
            path = contentPath;

        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }

        return path;
    }

    /**
     * @param uri
     *            The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri
     *            The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri
     *            The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri
     *            the URI to check
     * @return {@code true} if the URI is Google Drive
     */
    private static boolean isDriveDocument(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }

    /**
     * Query a column to get a value from ContentProvider
     * 
     * @param context
     *            the context
     * @param uri
     *            the Uri to query
     * @param selection
     *            the selection statement
     * @param selectionArgs
     *            the selection arguments
     * @return The column value. Null if error occured.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;

        if (null != uri) {
            Cursor cursor = null;
            final String column = "_data";
            final String[] projection = { column };

            try {
                // The _data column holds a file-system path. Providers may not offer it, and then
                // this returns null or throws, and the exception is swallowed.
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (null != cursor && cursor.moveToFirst()) {
                    final int column_index = cursor.getColumnIndexOrThrow(column);
                    path = cursor.getString(column_index);
                }
            } catch (Exception e) {
                // No path available
            } finally {
                if (null != cursor)
                    cursor.close();
            }
        }

        return path;
    }

    /**
     * Copies to the device's cache directory the related file refered to by the given URI
     * 
     * @param context
     *            {@link Context application context}
     * @param uri
     *            the Uri referencing a file to copy
     * @return The absolute path to the cache file. Null if any error occurred.
     */
    static private String copyToCache(Context context, Uri uri) {

        String name = getDisplayName(context, uri);
        if (null != name) {
            // Keeps only the last path segment so the display name cannot point outside the cache
            // directory.
            name = new File(name).getName();
        }
        // Empty, "." and ".." names would resolve to a directory, so a fixed name is used instead.
        if (null == name || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            name = "tempfile";
        }

        // A cache file with the same name is overwritten on each copy.
        File tempFile = new File(context.getCacheDir(), name);

        String path = null;
        try {
            // On IOException the result is null, and a partial file may stay in the cache.
            copyUriToFile(context, uri, tempFile);
            path = tempFile.getAbsolutePath();
        } catch (IOException e) {
        }
        return path;
    }

    /**
     * Gets the display name of the given Uri
     * 
     * @param ctx
     *            a valid context
     * @param uri
     *            the request Uri
     * @return The display name (may be null)
     */
    private static String getDisplayName(Context ctx, Uri uri) {
        // Only queries when the provider reports a MIME type. If DISPLAY_NAME is missing (index
        // -1) or the cursor is empty, null is returned, and the cursor is always closed.
        if (null != ctx.getContentResolver().getType(uri)) {
            Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
            if (null != c) {
                try {
                    int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0 && c.moveToFirst()) {
                        return c.getString(nameIndex);
                    }
                } finally {
                    c.close();
                }
            }
        }

        return null;
    }
}
