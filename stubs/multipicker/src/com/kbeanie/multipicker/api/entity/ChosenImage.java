// Stand-in for the MultiPicker library (com.kbeanie:multipicker), which is not served: only what the app calls.
package com.kbeanie.multipicker.api.entity;

/**
 * Unlike the library's ChosenImage, this one holds no size or thumbnails.
 */
public class ChosenImage extends ChosenFile {
}
