/*
 * Shows one attachment slot of a message: with an image URI it displays the image and the delete
 * button, without one it shows the add button. The image comes from a BitmapLoadTask sized to the
 * cell's dimension resources; refreshImage starts the task when none exists and, once it is done
 * and not cancelled, fits and rounds the result into the image view. Views are looked up in
 * onFinishInflate, so setImage and the click listener setters need an inflated cell. onMeasure
 * keeps the cell at the aspect ratio of its minimum size.
 */
package se.evrivik.lib.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A layout for a cell that allows the user to add an attachment to a message.
 */
public class SendMessageAttachmentCell extends RelativeLayout
{

    private ImageView imageView;

    private View addButton;

    private View deleteButton;

    /** The URI of the image. */
    private Uri imageUri;

    /**
     * Set by setImage or created by startImageLoad; while it is null and an image URI exists,
     * refreshImage starts a new load.
     */
    private BitmapLoadTask imageLoader;


    public SendMessageAttachmentCell(Context context)
    {
        this(context, null);
    }


    public void setImage(final Uri imageUri, final BitmapLoadTask imageLoader)
    {
        this.imageUri = imageUri;
        // Passing a null loader with a non-null URI makes the following refresh start a fresh
        // load; a loader that is still running leaves the image empty until it is done.
        this.imageLoader = imageLoader;
        updateButtons();
    }


    void startImageLoad()
    {
        int w = getContext().getResources().getDimensionPixelSize(R.dimen.mfr_send_message_attachment_image_width);
        int h = getContext().getResources().getDimensionPixelSize(R.dimen.mfr_send_message_attachment_image_height);
        // The task is sized to the same width and height resources that give the cell's minimum
        // size.
        this.imageLoader  = new BitmapLoadTask(getContext(), getImageUri(), w, h, false);

        this.imageLoader.setListener(new ImageLoadListener(this));
        this.imageLoader.execute();
    }


    public BitmapLoadTask getImageLoader()
    {
        return this.imageLoader;
    }


    public Uri getImageUri()
    {
        return this.imageUri;
    }


    public SendMessageAttachmentCell(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    final void refreshImage()
    {
        Bitmap bitmap = null;
        // bitmap stays null when there is no URI, while the load is running, or after it was
        // cancelled, which clears the image view.
        if (hasImage())
        {
            if (this.imageLoader == null)
            {
                startImageLoad();
            }
            else if (!this.imageLoader.isCancelled() && this.imageLoader.isDone())
            {
                bitmap = this.imageLoader.getResult();
                int imagePadding = getResources().getDimensionPixelOffset(R.dimen.mfr_send_message_attachment_image_padding);
                // Padding comes off both sides, and the corner radius shrinks by one padding so
                // the image's corners follow the button's outer corners: a radius of 12 with a
                // padding of 4 gives 8, and it never goes below 0.
                int vPadding = imagePadding * 2;
                int hPadding = imagePadding * 2;
                float radius = getResources().getDimension(R.dimen.mfr_send_message_attachment_add_button_corner_radius);
                // Rounding is skipped until the view is wider and taller than the padding, in
                // which case the loaded bitmap is shown as it is.
                if (bitmap != null && imageView.getWidth() > hPadding && imageView.getHeight() > vPadding)
                bitmap = cropRounded(bitmap, imageView.getWidth() - hPadding, imageView.getHeight() - vPadding, Math.max(radius - imagePadding, 0.0F));
            }
        }
        imageView.setImageBitmap(bitmap);
    }


    private void updateButtons()
    {
        // Needs imageView, addButton and deleteButton, so it only works once onFinishInflate has
        // found them.
        refreshImage();
        deleteButton.setVisibility(hasImage() ? VISIBLE : GONE);
        addButton.setVisibility(hasImage() ? GONE : VISIBLE);
    }


    @Override
    protected int getSuggestedMinimumHeight()
    {
        return getContext().getResources().getDimensionPixelSize(R.dimen.mfr_send_message_attachment_image_height);
    }


    @Override
    protected int getSuggestedMinimumWidth()
    {
        return getContext().getResources().getDimensionPixelSize(R.dimen.mfr_send_message_attachment_image_width);
    }


    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        this.imageView = findViewById(MfrViewIds.image);
        this.addButton = findViewById(MfrViewIds.add_button);
        this.deleteButton = findViewById(MfrViewIds.delete_button);

        updateButtons();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int minWidth = getSuggestedMinimumWidth();
        // EXACTLY keeps the given width, AT_MOST caps it at the minimum width, and UNSPECIFIED
        // uses the minimum width.
        switch (MeasureSpec.getMode(widthMeasureSpec))
        {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                widthSize = Math.min(minWidth, widthSize);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                widthSize = minWidth;
        }

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int minHeight = getSuggestedMinimumHeight();
        switch (MeasureSpec.getMode(heightMeasureSpec))
        {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                heightSize = Math.min(minHeight, heightSize);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                heightSize = minHeight;
        }

        // The height follows the width to keep the minimum size's aspect ratio.
        double r = minWidth / (double) minHeight;

        // The height passed on is derived from the width: with a minimum size of 120 by 80 (r =
        // 1.5) and AT_MOST 100, the cell becomes 100 by 66 after truncation.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (widthSize / r), MeasureSpec.EXACTLY));
    }


    public void setAddClickListener(View.OnClickListener addClickListener)
    {
        // addButton is found in onFinishInflate, so this must be called on an inflated cell.
        this.addButton.setOnClickListener(new SendAttachmentClickListener(this, addClickListener));
    }


    public void setDeleteClickListener(View.OnClickListener deleteClickListener)
    {
        this.deleteButton.setOnClickListener(new SendAttachmentClickForwarder(this, deleteClickListener));
    }


    public SendMessageAttachmentCell(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    public boolean hasImage()
    {
        // A URI alone counts as having an image, whether or not its bitmap has loaded.
        return (getImageUri() != null);
    }


    public static Bitmap cropRounded(final Bitmap bitmapRgba, int targetWidth, int targetHeight, float radius)
    {
        // The target box shrinks to the bitmap's aspect ratio and the whole bitmap is scaled into
        // it, so nothing is cut off: a 400 by 200 bitmap (r = 2) into 100 by 100 gives a 100 by 50
        // output.
        double r = bitmapRgba.getWidth() / (double) bitmapRgba.getHeight();
        if((targetWidth / (double) targetHeight) > r)
        {
            targetWidth = (int)Math.round(targetHeight * r);
        }
        else
        {
            targetHeight = (int)Math.round(targetWidth / r);
        }

        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        final Rect src = new Rect(0,0, bitmapRgba.getWidth(), bitmapRgba.getHeight());
        final Rect dst = new Rect(0,0, targetWidth, targetHeight);
        final RectF rect = new RectF(dst);

        paint.setAntiAlias(true);
        paint.setColor(0xff424242);
        // This opaque rounded rectangle is the mask; only its coverage matters, since SRC_IN keeps
        // bitmap pixels only where it was drawn, which gives the rounded corners.
        canvas.drawRoundRect(rect, radius, radius, paint);

        // Draw the bitmap
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapRgba, src,dst, paint);

        return output;
    }

}
