/*
 * Installs the platform HTTP response cache in a directory under the app's cache storage, and
 * keeps its location and size limit in static fields. getDirectory and getMaxSize return those
 * values only after install has run; flush writes out the installed cache, if there is one.
 */
package se.evrivik.lib.common.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;

import se.evrivik.lib.common.log.Logger;

public class HttpCache
{
    private static File directory;

    private static long maxSize;

    public static void install(Context context, String uniqueName, long maxSize) throws IOException
    {
        if(uniqueName == null)
            uniqueName = "http";
        
        // A size of zero or less selects the default of 1024 * 1024 * 10 = 10,485,760 bytes.
        HttpCache.maxSize = maxSize <= 0 ? 1024 * 1024 * 10 : maxSize;
        HttpCache.directory = resolveDirectory(context, uniqueName);
        HttpResponseCache.install(HttpCache.directory, HttpCache.maxSize);
    }
    
    public static File getDirectory()
    {
        return directory;
    }
    
    public static long getMaxSize()
    {
        return maxSize;
    }

    private static boolean hasPermission(Context context, String permission){
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    public static void flush()
    {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null)
        {
            cache.flush();
        }
    }

    private static File resolveDirectory(Context context, String uniqueName)
    {
        File file = null;
        // The external cache is used only when WRITE_EXTERNAL_STORAGE is granted; a null from
        // getExternalCacheDir falls through to the internal cache.
        if (canUseExternalStorage(context))
        {
            file = context.getExternalCacheDir();
        }

        if (file == null)
        {
            file = context.getCacheDir();
        }
        
        if (file != null && uniqueName != null)
        {
            File subDir = new File(file, uniqueName);
            // mkdirs returns false when the directory already exists, so isDirectory accepts an
            // existing one.
            if (subDir.mkdirs() || subDir.isDirectory())
            {
                return subDir;
            }
            // Falls back to the cache root when the sub directory cannot be created.
            Logger.warn("Failed creating cache sub dir: " + subDir);
        }
        
        return file;
    }

    private static boolean canUseExternalStorage(Context context)
    {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
