package se.evrivik.lib.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Helpers for media files and content URIs.
 */
public class MediaHelper
{
    /**
     * Kind of a media file.
     */
    public enum MediaKind
    {
        Image("image/jpeg");

        final String mimeType;

        MediaKind(String mimeType)
        {
            this.mimeType = mimeType;
        }
    }

    private MediaHelper()
    {
    }

    /**
     * Lets the media scanner add a new file, so that it shows in the gallery.
     *
     * @param context  Context.
     * @param file     The file.
     * @param kind     Kind of the file.
     * @param listener Called when the scan is done; may be null.
     */
    public static void scanMediaFile(Context context, File file, MediaKind kind,
            MediaScannerConnection.OnScanCompletedListener listener)
    {
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
                new String[] { kind.mimeType }, listener);
    }

    /**
     * @return True if the device has a camera.
     */
    public static boolean hasCamera(Context context)
    {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * @return The MIME type of the content, or the default if it is not known.
     */
    public static String getMimeType(Context context, Uri uri, String defaultType)
    {
        String type = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            type = context.getContentResolver().getType(uri);
        else
        {
            final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (extension != null)
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type != null ? type : defaultType;
    }

    /**
     * @return The display name (file name) of the content, or null if it is not known.
     */
    public static String getDisplayName(Context context, Uri uri)
    {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return uri.getLastPathSegment();

        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
                    null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Opens the content for reading.
     */
    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException
    {
        return context.getContentResolver().openInputStream(uri);
    }
}
