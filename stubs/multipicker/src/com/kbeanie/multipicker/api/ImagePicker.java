// Stand-in for the MultiPicker library (com.kbeanie:multipicker), which is not served: only what the app calls.
package com.kbeanie.multipicker.api;

import androidx.fragment.app.Fragment;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.core.ImagePickerImpl;

public class ImagePicker extends ImagePickerImpl {
    /** Picker.PICK_IMAGE_DEVICE */
    public static final int PICK_IMAGE_DEVICE = 3111;

    public ImagePicker(Fragment fragment) {
        super(fragment, PICK_IMAGE_DEVICE);
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    public void pickImage() {
        pick("image/*");
    }
}
