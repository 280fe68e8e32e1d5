// Stand-in for the MultiPicker library (com.kbeanie:multipicker), which is not served: only what the app calls.
package com.kbeanie.multipicker.api;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;
import com.kbeanie.multipicker.core.PickerManager;

import java.util.Collections;

public class FilePicker extends PickerManager {
    /** Picker.PICK_FILE */
    public static final int PICK_FILE = 7555;

    private FilePickerCallback callback;

    public FilePicker(Fragment fragment) {
        super(fragment, PICK_FILE);
    }

    public void setFilePickerCallback(FilePickerCallback callback) {
        this.callback = callback;
    }

    public void pickFile() {
        pick("*/*");
    }

    /** Takes the picker's result and hands the file to the callback. */
    public void submit(Intent data) {
        if (callback == null) return;
        try {
            ChosenFile file = new ChosenFile();
            // Sets only the path, where the library also fills name and type.
            file.setOriginalPath(copyPicked(data).getAbsolutePath());
            callback.onFilesChosen(Collections.singletonList(file));
        } catch (Exception e) {
            callback.onError(String.valueOf(e.getMessage()));
        }
    }
}
