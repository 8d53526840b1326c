package com.dravabex.diamondplatnumzsongs;

/**
 * Receives taps on a photo of the gallery grid.
 */
public interface PhotoClickListener {

    void onPhotoSelected(int imageId);
}
