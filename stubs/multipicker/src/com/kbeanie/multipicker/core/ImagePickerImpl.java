// Stand-in for the MultiPicker library (com.kbeanie:multipicker), which is not served: only what the app calls.
package com.kbeanie.multipicker.core;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.util.Collections;

public abstract class ImagePickerImpl extends PickerManager {
    protected ImagePickerCallback callback;

    protected ImagePickerImpl(Fragment fragment, int requestCode) {
        super(fragment, requestCode);
    }

    /** Takes the picker's result and hands the image to the callback. */
    public void submit(Intent data) {
        if (callback == null) return;
        // This runs on the calling thread, unlike the library, which processes in the background.
        try {
            ChosenImage image = new ChosenImage();
            image.setOriginalPath(copyPicked(data).getAbsolutePath());
            callback.onImagesChosen(Collections.singletonList(image));
        } catch (Exception e) {
            callback.onError(String.valueOf(e.getMessage()));
        }
    }
}
