package com.talmebex.music.smratdev;

/**
 * The styleables that custom views read.
 */
final class ViewAttributes {

    private ViewAttributes() {
    }

    static final class Styleable {
        /**
         * Indexes: 0 aspectRatioFlags, 1 heightRatio, 2 ratioParentId, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
