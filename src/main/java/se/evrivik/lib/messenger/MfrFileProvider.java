package se.evrivik.lib.messenger;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class MfrFileProvider
        extends b.d.a.b_2
{
    /**
     * Creates a URI for the file using the application's provider authority.
     */
    public static Uri getUriForFile( Context c, File file )
    {
        return b.d.a.b_2.a(
                c,
                c.getApplicationContext().getPackageName() + c.getString( StringIds.mfr_fileprovider_authority ),
                file);
    }
}
