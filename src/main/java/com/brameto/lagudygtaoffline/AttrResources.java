package com.brameto.lagudygtaoffline;

/**
 * Styleable arrays of the app's custom views.
 */
public final class AttrResources {
    private AttrResources() {
    }

    public static final class Styleable {
        /**
         * Indices: 0 match flags, 1 height ratio, 2 reference view, 3 width ratio (attrs.xml).
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
