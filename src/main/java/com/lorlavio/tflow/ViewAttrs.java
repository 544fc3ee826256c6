package com.lorlavio.tflow;

/** The styleable attribute arrays that the app's custom views read, handed on from R. */
final class ViewAttrs
{
    static final class Styleable
    {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
