/*
 * Stands in for the capture builder: only stillShot changes what start does, and it picks between
 * the platform's photo and video capture intents.
 */
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Stand-in for the MaterialCamera library, which is not served; the camera is a device. The
 * builder keeps only whether a still photo is wanted, and start asks the platform camera for a
 * photo or a video, answering to the caller's request code.
 */
public class MaterialCamera {

    private final Activity activity;
    private boolean stillShot;

    public MaterialCamera(Activity activity) {
        this.activity = activity;
    }

    public MaterialCamera stillShot() {
        stillShot = true;
        return this;
    }

    public void start(int requestCode) {
        // Unlike the library, which opens its own capture activity shaped by the builder's
        // settings, this hands the request to whatever camera app answers the platform intent, so
        // every other setter is ignored.
        String action = stillShot ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE;
        activity.startActivityForResult(new Intent(action), requestCode);
    }

    public MaterialCamera labelRetry(int label) { return this; }

    public MaterialCamera labelConfirm(int label) { return this; }

    public MaterialCamera qualityProfile(int profile) { return this; }

    public MaterialCamera allowRetry(boolean allow) { return this; }

    public MaterialCamera autoSubmit(boolean autoSubmit) { return this; }

    public MaterialCamera primaryColorAttr(int attr) { return this; }

    public MaterialCamera showPortraitWarning(boolean show) { return this; }

    public MaterialCamera defaultToFrontFacing(boolean frontFacing) { return this; }

    public MaterialCamera retryExits(boolean exits) { return this; }

    public MaterialCamera restartTimerOnRetry(boolean restart) { return this; }

    public MaterialCamera continueTimerInPlayback(boolean continueTimer) { return this; }

    public MaterialCamera videoEncodingBitRate(int rate) { return this; }

    public MaterialCamera audioEncodingBitRate(int rate) { return this; }

    public MaterialCamera videoFrameRate(int rate) { return this; }

    public MaterialCamera videoPreferredHeight(int height) { return this; }

    public MaterialCamera videoPreferredAspect(float aspect) { return this; }

    public MaterialCamera maxAllowedFileSize(long size) { return this; }

    public MaterialCamera iconRecord(int icon) { return this; }

    public MaterialCamera iconStop(int icon) { return this; }

    public MaterialCamera iconFrontCamera(int icon) { return this; }

    public MaterialCamera iconRearCamera(int icon) { return this; }

    public MaterialCamera iconPlay(int icon) { return this; }

    public MaterialCamera iconPause(int icon) { return this; }

    public MaterialCamera iconRestart(int icon) { return this; }

    public MaterialCamera audioDisabled(boolean disabled) { return this; }
}
