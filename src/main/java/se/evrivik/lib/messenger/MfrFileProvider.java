package se.evrivik.lib.messenger;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class MfrFileProvider
        extends androidx.core.content.FileProvider
{
    /**
     * Creates a URI for the file using the application's provider authority.
     */
    public static Uri getUriForFile( Context c, File file )
    {
        // The authority is the package name with the resource string appended. FileProvider throws
        // if no provider declares this authority.
        return androidx.core.content.FileProvider.getUriForFile(
                c,
                c.getApplicationContext().getPackageName() + c.getString( R.string.mfr_fileprovider_authority ),
                file);
    }
}
