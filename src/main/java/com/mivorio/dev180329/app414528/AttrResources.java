package com.mivorio.dev180329.app414528;

/**
 * Attribute sets read by the app's custom views, in the ascending id order obtainStyledAttributes needs.
 */
public final class AttrResources {
    public static final class Styleable {
        /** aspectFlags, heightRatio, parentId, widthRatio: AspectRatioImageView's indices 0 to 3. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
