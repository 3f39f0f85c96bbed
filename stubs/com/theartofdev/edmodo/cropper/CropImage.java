package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for Android-Image-Cropper's CropImage (the library is not served here): builds the intent
 * of CropImageActivity, which lets the user pick an image, crops it to the requested shape and
 * returns the new image's uri, and reads that activity's result back.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result that CropImageActivity returned in data, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    /** The crop options; each setter returns the builder. */
    public static final class ActivityBuilder {
        final Bundle options = new Bundle();

        ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putString("guidelines", guidelines.name());
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            options.putString("cropShape", cropShape.name());
            return this;
        }

        public ActivityBuilder setActivityMenuIconColor(int color) {
            options.putInt("menuIconColor", color);
            return this;
        }

        public ActivityBuilder setAllowRotation(boolean allow) {
            options.putBoolean("allowRotation", allow);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fix) {
            options.putBoolean("fixAspectRatio", fix);
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allow) {
            options.putBoolean("allowFlipping", allow);
            return this;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean enabled) {
            options.putBoolean("multiTouch", enabled);
            return this;
        }

        public ActivityBuilder setBorderLineColor(int color) {
            options.putInt("borderLineColor", color);
            return this;
        }

        public ActivityBuilder setBorderCornerColor(int color) {
            options.putInt("borderCornerColor", color);
            return this;
        }

        public ActivityBuilder setGuidelinesColor(int color) {
            options.putInt("guidelinesColor", color);
            return this;
        }

        public ActivityBuilder setBackgroundColor(int color) {
            options.putInt("backgroundColor", color);
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            options.putCharSequence("cropTitle", title);
            return this;
        }

        /**
         * The options are copied into the intent without any check; the library validates its crop
         * options when it builds the intent and throws on invalid values.
         */
        public Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class).putExtra(EXTRA_OPTIONS, new Bundle(options));
        }
    }

    /** The cropped image's uri, or the error that stopped the crop. */
    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }
}
