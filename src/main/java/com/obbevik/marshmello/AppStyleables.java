package com.obbevik.marshmello;

/**
 * The app's styleable attribute arrays.
 */
public final class AppStyleables {
    private AppStyleables() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /**
         * AspectRatioImageView's attributes: 0 flags, 1 height ratio, 2 ancestor id, 3 width ratio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
