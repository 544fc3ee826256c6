/*
 * Sizes an ImageView so its content follows the drawable's aspect ratio, within limits read once
 * from XML attributes in the constructor. onMeasure starts from the spec sizes minus padding and
 * can shrink them to a ratio of a matching ancestor's size. It then hands exact specs built from
 * the drawable's intrinsic proportions to ImageView's own measuring. With no drawable, no fit
 * flag, or a non-positive intrinsic dimension, the incoming specs pass through unchanged.
 */
package com.lorlavio.tflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int refViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index into the styleable array. A refViewId of -1 and ratios of 1
        // are the defaults, and together they skip the ancestor search in onMeasure.
        TypedArray array = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the fit flags selects width, bit 2 selects height.
        this.fitWidth = (array.getInt(0,0) & 1) == 1;
        this.fitHeight = (array.getInt(0,0) & 2) == 2;
        this.refViewId = array.getResourceId(2, -1);
        this.widthRatio = array.getFloat(3, 1);
        this.heightRatio = array.getFloat(1, 1);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMsm = MeasureSpec.getMode(widthMeasureSpec);
        int heightMsm = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get the total padding left and right, and heights and widths to be used when calculating
        // the actual image height and width.
        int containerPadding;
        containerPadding = getPaddingLeft() + getPaddingRight();

        int viewHeightPadding = getPaddingTop() + getPaddingBottom();

        // At this point the original image's dimensions are ignored.
        double optDesiredWidth = MeasureSpec.getSize(widthMeasureSpec) - containerPadding;
        double optDesiredHeight = MeasureSpec.getSize(heightMeasureSpec) - viewHeightPadding;

        // If there's a reference view by which we can determine an optimum width or height, use
        // that instead of the available space.
        if (-1 != this.refViewId && (1.0 != this.widthRatio || 1.0 != this.heightRatio)) {
            View rootView = this.getParent() instanceof View ? (View)this.getParent() : null;
            while (null != rootView) {
                if (this.refViewId == rootView.getId()) {
                    ViewGroup.LayoutParams refParams = rootView.getLayoutParams();
                    if (null != refParams) {
                        double tmpWidth, tmpHeight;

                        // Use the layout size when it is set, otherwise the measured size.

                        if (refParams.width > 0) {
                            tmpWidth = (refParams.width * this.widthRatio) - containerPadding;
                        } else {
                            tmpWidth = (rootView.getMeasuredWidth() * this.widthRatio) - containerPadding;
                        }

                        if (refParams.height > 0) {
                            tmpHeight = (refParams.height * this.heightRatio) - viewHeightPadding;
                        } else {
                            tmpHeight = (rootView.getMeasuredHeight() * this.heightRatio) - viewHeightPadding;
                        }

                        // Set the desired sizes, but don't make them bigger than the available
                        // space.
                        if (tmpWidth > 0 && optDesiredWidth > tmpWidth) {
                            optDesiredWidth = tmpWidth;
                        }
                        if (tmpHeight > 0 && optDesiredHeight > tmpHeight) {
                            optDesiredHeight = tmpHeight;
                        }
                    }

                    break;
                }
                rootView = rootView.getParent() instanceof View ? (View)rootView.getParent() : null;
            }
        }

        Drawable drawable = this.getDrawable();
        if (null != drawable) {
            // The drawable is scaled uniformly by the smaller fit factor so it fits both desired
            // sizes. Example: desired 300x400 and intrinsic 100x200 give factors 3 and 2, so the
            // content is 200x400. The +0.5 rounds to nearest at the int cast, and padding is added
            // back.
            if (this.fitWidth && this.fitHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double wScale = Math.abs(optDesiredWidth / intrinsicWidth);
                    double hScale = Math.abs(optDesiredHeight / intrinsicHeight);
                    double scale = Math.min(wScale, hScale);

                    intrinsicWidth *= scale;
                    intrinsicHeight *= scale;
                    intrinsicWidth += 0.5;
                    intrinsicHeight += 0.5;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) intrinsicWidth + containerPadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) intrinsicHeight + viewHeightPadding,
                                    MeasureSpec.EXACTLY));
                }
            } else if (this.fitWidth) {
                // The width spec is kept and the height is forced to desiredWidth*h/w. Example:
                // desired width 300 and intrinsic 100x50 give 150 plus vertical padding.
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (0 >= intrinsicWidth) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + optDesiredWidth * intrinsicHeight / intrinsicWidth) + viewHeightPadding,
                                    MeasureSpec.EXACTLY));
                }
            } else if (this.fitHeight) {
                // This mirrors the width case: desired height 200 and intrinsic 40x80 force a
                // width of 100 plus horizontal padding.
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (0 >= intrinsicHeight) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + optDesiredHeight * intrinsicWidth / intrinsicHeight) + containerPadding,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
