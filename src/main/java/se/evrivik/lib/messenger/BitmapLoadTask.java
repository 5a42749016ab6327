package se.evrivik.lib.messenger;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

import se.evrivik.lib.common.log.Logger;

/**
 * Loads a bitmap from the specified {@link Context} and {@link Uri}
 * reference. The image is sampled down, scaled so that it covers the target
 * width and height while keeping its aspect ratio, and optionally cropped to
 * exactly the target size. Any orientation stored with the image is applied.
 */
public class BitmapLoadTask extends AsyncTask<Void,Void,Bitmap>
{
    final private Uri uri;
    final private Context context;
    private int targetWidth;
    private int targetHeight;
    private boolean finished;
    private boolean cropToFit;

    public BitmapLoadTask(Context  context, Uri uri, int targetWidth, int targetHeight, boolean cropToFit )
    {
        super();
        this.context = context;
        this.uri = uri;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.cropToFit = cropToFit;
    }

    /**
     * The bitmap callback listener
     */
    private BitmapCallback listener;

    /**
     * A simple callback interface for receiving the loaded {@link Bitmap} after it has
     * finished loading.
     */
    public interface BitmapCallback
    {
        /**
         * Handle the loaded bitmap.
         */
        void onBitmapLoaded( Bitmap bitmap );
    }

    /**
     * @return The {@link ContentResolver} of the context.
     */
    private ContentResolver getContentResolver()
    { return context.getContentResolver(); }

    /**
     * Set the bitmap callback listener. If the task has already loaded the bitmap,
     * the callback will be issued immediately.
     */
    public void setListener( BitmapCallback listener )
    {
        this.listener = listener;
        // Calls back at once, on the caller's thread, only after onPostExecute has run; get() then
        // returns without waiting.
        if(finished)
        { listener.onBitmapLoaded( getResult() ); }
    }

    /**
     * @return True if the loading has completed or been cancelled, false otherwise.
     */
    public boolean isDone()
    { return finished || isCancelled(); }

    /**
     * Decodes and scales the bitmap to the target size.
     * @return A scaled bitmap that matches the target size.
     */
    private Bitmap decodeScaled( Uri uri ) throws FileNotFoundException
    {
        // Only the header is read here, so the sample size can be chosen before any pixels are
        // held in memory.
        final Rect bounds = readBounds( uri );
        // Integer division rounds each ratio down, and the smaller one is used, so the sampled
        // image still covers the target. Example: 4000x3000 to 1000x1000 gives min(4, 3) = 3. The
        // decoder rounds this down to a power of two, 2, giving 2000x1500. A source smaller than
        // the target gives 0, which the decoder treats as 1.
        int sampleSize = Math.min(bounds.width() / this.targetWidth,bounds.height() / this.targetHeight);
        Bitmap bitmap = decodeSampled(uri, sampleSize );
        if(bitmap == null)
        { return null; }
        // An exact match is returned as is, with no scaled copy.
        if( bitmap.getWidth() == this.targetWidth && bitmap.getHeight() == this.targetHeight)
        { return bitmap; }
        return scaleBitmap( bitmap, this.targetWidth, this.targetHeight );
    }

    /**
     * @return The resulting bitmap from the image decoding process or null if the decoding
     * failed for some reason.
     */
    public Bitmap getResult()
    {
        // get() blocks until the background work ends. Cancellation, interruption or an exception
        // in the task all yield null.
        try
        { return get(); }
        catch(Exception e)
        {
            Logger.error("Error retrieving resulting bitmap from image loader." );
            return null;
        }
    }

    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected Bitmap doInBackground( Void... params )
    {
        try
        {
            // Decode the bitmap from the URI
            final Bitmap decoded = decodeScaled(this.uri);
            if( decoded == null )
            {
                Logger.error("Failed decoding image data of uri: " + this.uri );
                return null;
            }

            // Apply any matrix transformations required, like image rotation
            final Matrix matrix = getMatrixForUri(uri, context );
            // With no rotation or mirroring, the decoded bitmap is returned without making another
            // copy.
            if (matrix.isIdentity())
            { return decoded; }

            // Filtering is on so that rotated or mirrored pixels are interpolated.
            return Bitmap.createBitmap( decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true );
        }
        catch ( FileNotFoundException e )
        {
            Logger.error("Error loading image from uri: " + this.uri, e );
            return null;
        }

    }

    /**
     * Creates a matrix that describes any transformation that should be
     * applied in order to display the bitmap correctly.
     *
     * @return A matrix for the uri
     */
    public static Matrix getMatrixForUri(Uri uri, Context context)
    {
        // Get the scheme
        final String scheme = uri.getScheme();

        // Handle content image reference
        if ( ContentResolver.SCHEME_CONTENT.equals(scheme))
        { return getOrientationFromContent( uri, context ); }

        // Handle file image reference
        if(ContentResolver.SCHEME_FILE.equals(scheme))
        { return getOrientationFromFile(uri.getPath()); }

        // Handle unknown image reference
        Logger.warn("Unhandled uri scheme: " + scheme );
        // An unknown scheme gives an identity matrix, so the image is shown without any change.
        return new Matrix();
    }

    @Override
    protected void onPostExecute( Bitmap result )
    {
        // setListener reads this flag to decide whether to call back at once.
        finished = true;
        if( listener != null )
        { listener.onBitmapLoaded( result ); }
    }

    /**
     * Scales the passed in bitmap so that it covers the target width and height,
     * cropping it to the target size if requested.
     */
    Bitmap scaleBitmap( Bitmap input, int targetWidth, int targetHeight )
    {
        final double widthRatio = ((double)targetWidth)/input.getWidth();
        final double heightRatio = ((double)targetHeight)/input.getHeight();

        // The larger ratio makes both sides at least the target. Example: 2000x1500 to 1000x1000
        // has ratios 0.5 and 0.667. Scaling by 0.667 gives 1333x1000.
        final double scale = Math.max(widthRatio,heightRatio);

        final int scaledWidth = (int)Math.round(input.getWidth()*scale);
        final int scaledHeight = (int)Math.round(input.getHeight()*scale);

        final Bitmap result = Bitmap.createScaledBitmap(input,scaledWidth,scaledHeight,false);
        if(!cropToFit)
        { return result; }

        // Centres the crop. In the example above left = (1333-1000)/2 = 166 and top = 0. Math.max
        // keeps the offset from going below zero.
        final int left = Math.max(0,(scaledWidth-targetWidth)/2);
        final int top = Math.max(0,(scaledHeight-targetHeight)/2);

        return Bitmap.createBitmap( result, left, top, targetWidth, targetHeight );
    }

    /**
     * Sample the image with the incoming sample size.
     * @param uri The URI to load the image from
     * @param sampleSize The sample size to use
     */
    private Bitmap decodeSampled( Uri uri, int sampleSize ) throws FileNotFoundException
    {
        final BitmapFactory.Options descriptor = new BitmapFactory.Options();
        descriptor.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream( getContentResolver().openInputStream( uri ), null, descriptor );
    }

    /**
     * Reads the bounds for the image inside the uri.
     * @param uri The URI to load the image from
     * @return A rect where the size is described
     */
    private Rect readBounds( Uri uri ) throws FileNotFoundException
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // In this mode the decoder returns no bitmap and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream( getContentResolver().openInputStream(uri), null, options);
        Rect bounds = new Rect();
        bounds.top = 0;
        bounds.bottom = options.outHeight;
        bounds.left = 0;
        bounds.right = options.outWidth;
        return bounds;
    }

    /**
     * Gets the orientation of a content URI
     * @return An oriented matrix
     */
    public static Matrix getOrientationFromContent( Uri input, Context c )
    {
        final Matrix result = new Matrix();
        final ContentResolver resolver = c.getContentResolver();
        // Only the orientation column is asked for, so it is column 0 whenever the cursor has a
        // column.
        final Cursor cursor = resolver.query( input, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null );
        if(cursor == null)
        {
            Logger.warn("Failed opening DB cursor for uri: " + input );
            return result;
        }

        int orientation = 0;
        // An empty cursor or one with no columns leaves orientation at 0, which gives an identity
        // matrix.
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            if(cursor.getColumnCount() > 0 )
            { orientation = cursor.getInt(0); }
        }
        cursor.close();

        // The MediaStore value is in degrees and is applied as a rotation.
        if(orientation != 0)
        { result.postRotate(orientation); }

        return result;
    }

    /**
     * Gets the orientation from the JPEG image exif metadata.
     */
    public static Matrix getOrientationFromFile( String  path )
    {
        Matrix result = new Matrix();

        int orientation = 0;
        // A missing tag gives ORIENTATION_UNDEFINED (0). A read error leaves 0. Both fall into the
        // first case below.
        try
        { orientation = new ExifInterface(path).getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED); }
        catch( IOException e )
        { Logger.warn("Error parsing image header in JPEG file: " + path, e); }

        switch(orientation)
        {
            case 0:
            case ExifInterface.ORIENTATION_NORMAL :
            { break; }

            case ExifInterface.ORIENTATION_ROTATE_90 :
            {
                result.postRotate(90);
                break;
            }

            case ExifInterface.ORIENTATION_ROTATE_180 :
            {
                result.postRotate(180);
                break;
            }

            case ExifInterface.ORIENTATION_ROTATE_270 :
            {
                // Rotating by -90 degrees is the same as rotating by 270 degrees.
                result.postRotate(-90);
                break;
            }

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL :
            { result.preScale(-1.0f,1.0f);
                break;
            }

            case ExifInterface.ORIENTATION_FLIP_VERTICAL :
            { result.preScale(1.0f,-1);
                break;
            }

            case ExifInterface.ORIENTATION_TRANSPOSE :
            {
                // Mirror horizontally, then rotate 90 degrees
                result.preScale( -1.0f, 1.0f );
                result.postRotate(90);
                break;
            }

            case ExifInterface.ORIENTATION_TRANSVERSE :
            {
                // Mirror vertically, then rotate 90 degrees
                result.preScale( 1.0f, -1.0f );
                result.postRotate(90);
                break;
            }

            default:
            {
                Logger.info("Unhandled EXIF orientation value: " + orientation );
            }
        }

        return result;
    }
}
