/*
 * Callback from the bitmap load task: when a bitmap arrives, the attachment cell redraws its
 * image.
 */
package se.evrivik.lib.messenger;

import android.graphics.Bitmap;

class ImageLoadListener implements BitmapLoadTask.BitmapCallback {
    final SendMessageAttachmentCell cell;

    ImageLoadListener(SendMessageAttachmentCell cell) {
        this.cell = cell;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        cell.refreshImage();
    }
}
