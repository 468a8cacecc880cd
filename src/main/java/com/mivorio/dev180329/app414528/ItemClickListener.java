package com.mivorio.dev180329.app414528;

/**
 * Told of a tap on a list or grid item, with the item's adapter position (-1 when it has none).
 */
public interface ItemClickListener {
    /**
     * position may be -1; check it before indexing.
     */
    void onPhotoClick(int position);
}
