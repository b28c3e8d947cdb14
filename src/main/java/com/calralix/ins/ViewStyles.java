package com.calralix.ins;

/** The styleable attribute arrays that the custom views read. */
final class ViewStyles {
    private ViewStyles() {
    }

    static final class Styleable {
        /** keepAspect (flags), ratioHeight, ratioParent, ratioWidth: aapt sorts them in that order. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
