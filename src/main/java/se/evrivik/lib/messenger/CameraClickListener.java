/*
 * Handles a tap on the camera button by requesting photo permissions.
 */
package se.evrivik.lib.messenger;

import android.view.View;

class CameraClickListener implements View.OnClickListener {
    final SendMessageFragment owner;

    CameraClickListener(SendMessageFragment self) {
        this.owner = self;
    }

    @Override
    public void onClick(View view) {
        // With no free attachment slot, the tap is ignored.
        if (this.owner.hasEmptyAttachmentSlot()) {
            this.owner.requestPhotoPermissions();
        }
    }
}
