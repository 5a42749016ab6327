package se.evrivik.lib.mfr.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.mfr.transaction.Guid;
import se.evrivik.lib.mfr.transaction.Payload;
import se.evrivik.lib.mfr.transaction.Transaction;
import se.evrivik.lib.mfr.transaction.TransactionHandler;
import se.evrivik.lib.mfr.transaction.TransactionResult;

/**
 * Transaction encapsulating an image download request.
 *
 * @see ImagePlugin.ImageViewCallback
 * @see ImagePlugin.ImageListener
 * @see ImagePlugin.ImageResult
 */
public class ImagePlugin extends Transaction {
    /**
     * Null until a cached payload or a response carrying an ImageResult arrives through the
     * handler callbacks.
     */
    private ImageResult result;

    public ImagePlugin(Guid guid, Map<String, String> parms, List<TransactionHandler> handlers, CachePolicy cachePolicy) {
        super(guid, parms, handlers, cachePolicy);
    }

    public void setResult(ImageResult image) {
        this.result = image;
    }

    public ImageResult getResult() {
        return result;
    }

    /**
     * Listener for loaded images.
     */
    public interface ImageListener {
        void onImageLoaded(ImagePlugin plugin, ImageResult image);
    }

    /**
     * Transaction handler displaying downloaded images in an ImageView.
     */
    public static class ImageViewCallback implements TransactionHandler {
        private final int errorRes;
        private final int loadingRes;
        private final int emptyRes;
        private final ImageListener listener;
        private final View view;

        /**
         * Create a new image view callback.
         *
         * @param errorRes   Resource id for image to use if error occurred.
         * @param loadingRes Resource id for image to use while loading.
         * @param emptyRes   Resource id for image to use if response was empty.
         * @param listener   Listener for callback.
         */
        public ImageViewCallback(int errorRes, int loadingRes, int emptyRes, ImageListener listener) {
            this(errorRes, loadingRes, emptyRes, listener, null);
        }

        /**
         * Create a new image view callback.
         *
         * @param errorRes   Resource id for image to use if error occurred (0 if none).
         * @param loadingRes Resource id for image to use while loading (0 if none).
         * @param emptyRes   Resource id for image to use if response was empty (0 if none).
         * @param listener   Listener to call on result.
         * @param view       View to post result data to.
         */
        public ImageViewCallback(int errorRes, int loadingRes, int emptyRes, ImageListener listener, View view) {
            this.errorRes = errorRes;
            this.loadingRes = loadingRes;
            this.emptyRes = emptyRes;
            this.listener = listener;
            this.view = view;
        }

        /**
         * Update image view with bitmap.
         *
         * @param bitmap Bitmap to use (or null to clear the image).
         * @param view   View to apply bitmap to.
         */
        private void setBitmap(Bitmap bitmap, View view) {
            // Views that are not ImageViews are ignored.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(bitmap);
            }
        }

        /**
         * Update image view with resource.
         *
         * @param bitmapRes Resource id to use (or 0 if none).
         * @param view      View to apply bitmap to.
         */
        private void setResource(int bitmapRes, View view) {
            if (view instanceof ImageView) {
                // Resource id 0 clears the image instead of loading a resource.
                if (0 == bitmapRes) {
                    setBitmap(null, view);
                } else {
                    ((ImageView) view).setImageResource(bitmapRes);
                }
            }
        }

        /**
         * Update image view from plugin.
         *
         * @param view   Image view to update.
         * @param plugin Plugin to get image from.
         */
        public void bind(ImagePlugin plugin, ImageView view) {
            // A missing plugin shows the error image.
            if (null == plugin) {
                setResource(errorRes, view);
                return;
            }

            // State and result are read under the plugin's monitor. Code that changes them should
            // take the same lock, or bind may see a mix of old and new values.
            synchronized (plugin) {
                switch (plugin.getState()) {
                    case TX_INITIAL:
                        // Only a transaction still in TX_INITIAL is enqueued here. Later states
                        // only show progress or the result.
                        MfrApplication.getInstance().getNetworkClient().enqueue(plugin);
                        // falls through to show the loading state
                    case TX_PENDING:
                    case TX_EXECUTING:
                        // A result that arrived earlier, for example from cache, is shown while
                        // the request is still pending or running.
                        if (plugin.getResult() != null) {
                            setBitmap(plugin.getResult().getBitmap(), view);
                        } else {
                            setResource(loadingRes, view);
                        }
                        break;
                    case TX_COMPLETE:
                        if (plugin.getResult() != null) {
                            setBitmap(plugin.getResult().getBitmap(), view);
                        } else {
                            // A completed request that produced no image shows the empty image. An
                            // emptyRes of 0 clears the view.
                            setResource(emptyRes, view);
                        }
                        break;
                    case TX_DISCARDED:
                        setResource(errorRes, view);
                        break;
                    case TX_ON_HOLD:
                        // With no result the view keeps whatever it showed before.
                        if (plugin.getResult() != null) {
                            setBitmap(plugin.getResult().getBitmap(), view);
                        }
                        break;
                }
            }
        }

        @Override
        public boolean onStart(Transaction who) {
            // Always lets the transaction start.
            return true;
        }

        @Override
        public boolean onCachedData(Transaction who, Payload data) {
            // Payloads of any other type are ignored, and true is still returned.
            if (who instanceof ImagePlugin && data instanceof ImageResult) {
                ImagePlugin plugin = (ImagePlugin) who;
                ImageResult image = (ImageResult) data;
                plugin.setResult(image);
                // The view is null when the four-argument constructor was used. Then only the
                // listener is told.
                if (null != view) {
                    setBitmap(image.getBitmap(), view);
                }
                if (null != listener) {
                    listener.onImageLoaded(plugin, image);
                }
            }
            return true;
        }

        @Override
        public boolean onResponse(Transaction who, TransactionResult result) {
            if (who instanceof ImagePlugin) {
                ImagePlugin plugin = (ImagePlugin) who;
                // Responses without an ImageResult leave both the stored result and the view
                // unchanged.
                if (result != null && result.getData() instanceof ImageResult) {
                    final ImageResult image = (ImageResult) result.getData();
                    if (image == null) {
                        return true;
                    }

                    plugin.setResult(image);
                    if (null != view) {
                        // The bitmap is null when the bytes were null or could not be decoded.
                        // That case shows the empty image.
                        if (image.getBitmap() != null) {
                            setBitmap(image.getBitmap(), view);
                        } else {
                            setResource(emptyRes, view);
                        }
                    }
                    if (null != listener) {
                        listener.onImageLoaded(plugin, image);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onCancel(Transaction who) {
            // A cancel puts the loading image back and keeps the stored result.
            if (null != view) {
                setResource(loadingRes, view);
            }
            return true;
        }

    }

    /**
     * Result from downloading a image
     */
    public static class ImageResult implements Payload {
        private final byte[] data;
        private final Bitmap bitmap;

        /**
         * Decoding runs at once, on the calling thread. Null data or bytes that BitmapFactory
         * cannot decode leave the bitmap null.
         */
        public ImageResult(byte[] data) {
            this.data = data;
            if (null != data) {
                this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } else {
                bitmap = null;
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * Returns the same array that was given to the constructor.
         */
        public byte[] getData() {
            return this.data;
        }

    }
}
