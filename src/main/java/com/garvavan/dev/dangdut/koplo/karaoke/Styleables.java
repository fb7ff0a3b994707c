package com.garvavan.dev.dangdut.koplo.karaoke;

/**
 * The styleable attribute sets of the app's own views.
 */
final class Styleables
{
    private Styleables()
    {
    }

    static final class Styleable
    {
        /** fitMode, heightRatio, targetView, widthRatio, at indices 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable()
        {
        }
    }
}
