/*
 * Downloads image bytes in the background, decodes them into a Bitmap downsampled toward a
 * requested size, and shows the outcome in an ImageView. The static display method picks a
 * placeholder or the decoded bitmap from the loader's state, registers an observer and starts the
 * task if it has not run yet. Observers are notified when the task finishes, or when it is
 * cancelled before fetching because the URI is null. decode runs on the background thread, while
 * the observer list and the loaded flag are used from the UI-thread callbacks.
 */
package se.evrivik.lib.common.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import se.evrivik.lib.common.log.Logger;

public class BitmapLoader extends UriLoader<Bitmap>
{
    /**
     * Set only in onPostExecute, which AsyncTask skips for a cancelled task, so isFinished also
     * checks isCancelled.
     */
    private boolean loaded;

    /**
     * A value of -1 here or in requestedWidth leaves that side unconstrained; decode then borrows
     * the other side's scale factor.
     */
    private final int requestedHeight;

    private final int requestedWidth;
    /**
     * addObserver keeps entries unique; notifyObservers iterates over a copy, so observers may
     * remove themselves while being notified.
     */
    private final List<LoaderObserver> observers = new ArrayList<LoaderObserver>();

    public BitmapLoader(Uri uri, int requestedWidth, int requestedHeight)
    {
        this(uri, requestedWidth, requestedHeight, null, null);
    }

    public BitmapLoader(Uri uri, int requestedWidth, int requestedHeight, HttpRequestListener httpRequestListener, LoadListener requestCallback)
    {
        // The null LoadCallback means UriLoader.onPostExecute reports to nobody; completion
        // reaches callers only through the observers.
        super(uri, null, httpRequestListener, requestCallback);
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
    }

    public static void display(BitmapLoader loader, ImageView view,
            ImageOptions options, LoaderObserver observer)
    {
        // A missing loader shows the empty image if one is set, otherwise clears the view.
        if (loader == null)
        {
            if (options.emptyResId > 0)
                view.setImageResource(options.emptyResId);
            else
                view.setImageBitmap(null);
        }
        else if (loader.isCancelled())
        {
            // A cancelled loader prefers the empty image over the error image, the reverse of the
            // order used when a finished loader has no bitmap.
            if (options.emptyResId > 0)
                view.setImageResource(options.emptyResId);
            else if (options.errorResId > 0)
                view.setImageResource(options.errorResId);
            else
                view.setImageBitmap(null);
        }
        else if (loader.isFinished())
        {
            // The cancelled case is handled above, so the task has completed and get() returns
            // without waiting; a null bitmap means the fetch or the decode produced nothing.
            Bitmap bmp = loader.getResult();
            if (bmp != null)
                view.setImageBitmap(bmp);
            else if (options.errorResId > 0)
                view.setImageResource(options.errorResId);
            else if (options.emptyResId > 0)
                view.setImageResource(options.emptyResId);
            else
                view.setImageBitmap(null);
        }
        else
        {
            if (options.loadingResId > 0)
                view.setImageResource(options.loadingResId);
            else
                view.setImageBitmap(null);

            if (observer != null){
                // The observer is called back from onPostExecute, or from onPreExecute when the
                // URI is null.
                loader.addObserver(observer);
            }

            // Only a PENDING task is executed because AsyncTask refuses a second execute; for a
            // running loader this call only shows the loading image and adds the observer.
            if (loader.getStatus() == AsyncTask.Status.PENDING){
                loader.execute((Void) null);
            }
        }
    }

    @Override
    protected Bitmap decode(byte[] bytes)
    {
        if (bytes == null)
            return null;

        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            // The first pass reads only the image dimensions, without allocating pixels.
            Rect r = readBounds(byteStream);
            int width = r.width();
            int height = r.height();

            // Integer division gives the shrink factor per side. For a 1000x800 image and a
            // 250x200 request both factors are 4. With width -1 and height 200, scaleY is 4 and
            // scaleX is then set to it; with both -1 the factor is 1. An image smaller than
            // requested gives 0, which BitmapFactory treats like 1.
            int scaleX = requestedWidth != -1 ? width / requestedWidth : 1;
            int scaleY = requestedHeight != -1 ? height / requestedHeight
                    : scaleX;
            if (requestedWidth == -1)
                scaleX = scaleY;
                
            // ByteArrayInputStream resets to its mark, which defaults to position 0, so the second
            // pass rereads from the start after the bounds pass consumed the stream.
            byteStream.reset();
            // Using the smaller factor keeps both sides at least as large as requested: a 1000x800
            // image with a 250x400 request gives factors 4 and 2 and decodes with 2, giving
            // 500x400.
            return decodeSampled(byteStream, Math.min(scaleX, scaleY));
        }
        catch (IllegalStateException e)
        {
            Logger.warn("Error loading bitmap from data, uri: " + getUri(), e);
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory while decoding is caught, so the task completes with a null
            // bitmap instead of failing on the worker thread.
            Logger.warn("Error loading bitmap from data, uri: " + getUri(), e);
        }

        return null;
    }

    protected Bitmap decodeSampled(InputStream byteArrayInputStream,
            int inSampleSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;

        return BitmapFactory.decodeStream(byteArrayInputStream, null, options);
    }

    private Rect readBounds(InputStream stream)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; the returned bitmap is null and ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        Rect r = new Rect();
        r.top = 0;
        r.bottom = options.outHeight;
        r.left = 0;
        r.right = options.outWidth;
        return r;
    }

    public void addObserver(LoaderObserver observerPartialView)
    {
        // Adding the same observer twice keeps one entry, but an observer added after loading is
        // called at once in either case, so it does not wait for a notification that already
        // happened.
        if (!observers.contains(observerPartialView))
            observers.add(observerPartialView);
        if (loaded) observerPartialView.onLoaderUpdate(this);
    }

    public void removeObserver(LoaderObserver observerPartialView)
    {
        observers.remove(observerPartialView);
    }

    private void notifyObservers()
    {
        for (LoaderObserver observer : new ArrayList<LoaderObserver>(observers))
        {
            observer.onLoaderUpdate(this);
        }
    }

    public Bitmap getResult()
    {
        try
        {
            // Blocks until the task completes; a cancelled or failed task throws, which is
            // reported as a null bitmap.
            return get();
        }
        catch (Exception e)
        {
            Logger.warn("Error retrieving resulting bitmap from image loader.");
            return null;
        }
    }

    public boolean isFinished()
    {
        return loaded || isCancelled();
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        super.onPostExecute(result);
        // Set before notifying so observers see isFinished() as true and display shows the result.
        loaded = true;
        notifyObservers();
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Cancelling here stops the load before any fetch; observers are notified and find
        // isCancelled() true.
        if (getUri() == null){
            cancel(true);
            notifyObservers();
        }
    }

    public static interface LoaderObserver
    {
        void onLoaderUpdate(BitmapLoader loader);
    }

    /**
     * Resource ids of 0 or less count as unset, and display then clears the view instead.
     */
    public static class ImageOptions
    {
        private int errorResId;

        private int loadingResId;

        private int emptyResId;

        public ImageOptions setEmptyResId(int resId)
        {
            emptyResId = resId;
            return this;
        }
    }
}
