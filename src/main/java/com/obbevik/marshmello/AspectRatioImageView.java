/*
 * Keeps an ImageView's size in step with its drawable's aspect ratio. The constructor reads the
 * layout attributes once into final fields. onMeasure then works out the content box from the
 * measure specs minus padding, and may shrink it to a fraction of a chosen ancestor's size. The
 * flags decide which side is derived from the other, or whether both sides are fitted. The result
 * goes to super.onMeasure as EXACTLY specs, with the padding added back.
 */
package com.obbevik.marshmello;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * When set, the height comes from the available width; with heightDriven as well, the image is
     * scaled to fit both bounds.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;
    /**
     * Holds -1 when the attribute is absent, and then no ancestor is searched.
     */
    private final int parentId;
    /**
     * Each ratio is the fraction of the matched ancestor's size that this view may use; both
     * default to 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The TypedArray is recycled once the values have been copied into fields, so it must not
        // be read after that point.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // aspectFlags is a bit set: 1 means width-driven and 2 means height-driven. With both set,
        // the image fits inside both bounds; with neither, ImageView measures normally.
        widthDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        heightDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Padding is taken off here so the scaling works on the content box, and it is added back
        // when the exact specs are built.
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();

        // Ensure that measured dimensions are not greater than acceptable maximums
        double maxWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        // getSize ignores the spec mode, so AT_MOST and EXACTLY sizes are both treated as an upper
        // bound.
        double maxHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // The ancestor is looked up only when an id is set and at least one ratio differs from 1,
        // so an id with both ratios at 1 has no effect.
        if ((parentId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
            ViewParent parent = getParent();

            // Walks up the parent chain and stops at the first view whose id matches; if none
            // matches, the bounds stay as the specs gave them.
            while (parent != null) {
                View ancestor = (View)parent;

                if (ancestor.getId() == parentId) {
                    ViewGroup.LayoutParams lp = ancestor.getLayoutParams();

                    if (lp != null) {
                        // A fixed layout size (positive) is preferred; MATCH_PARENT and
                        // WRAP_CONTENT are not positive, so the ancestor's last measured size is
                        // used instead. Example: lp.width 400, widthRatio 0.5, paddingX 20 gives
                        // 400*0.5-20 = 180.
                        double ancestorMaxWidth = (lp.width > 0 ? lp.width : ancestor.getMeasuredWidth()) * widthRatio - paddingX;
                        double ancestorMaxHeight = (lp.height > 0 ? lp.height : ancestor.getMeasuredHeight()) * heightRatio - paddingY;

                        // Ancestor bounds can only tighten the limits, and a result of zero or
                        // less is ignored.
                        if ((ancestorMaxWidth > 0) && (maxWidth > ancestorMaxWidth)) {
                            maxWidth = ancestorMaxWidth;
                        }

                        if ((ancestorMaxHeight > 0) && (maxHeight > ancestorMaxHeight)) {
                            maxHeight = ancestorMaxHeight;
                        }
                    }

                    break;
                }

                parent = ancestor.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            // Scales by the smaller of the two ratios so both sides fit. Example: bounds 300x300
            // and intrinsic 600x400 give ratioX 0.5 and ratioY 0.75; 0.5 is used, so the content
            // is 300x200.
            if (widthDriven && heightDriven) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, such as a plain colour, so they fall
                // back to normal ImageView measuring.
                boolean invalidSize = ((intrinsicWidth <= 0) || (intrinsicHeight <= 0));

                if (invalidSize) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                } else {
                    double ratioX = Math.abs(maxWidth / intrinsicWidth);
                    double ratioY = Math.abs(maxHeight / intrinsicHeight);

                    double ratio = Math.min(ratioX, ratioY);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(ratio * intrinsicWidth + 0.5) + paddingX, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(ratio * intrinsicHeight + 0.5) + paddingY, MeasureSpec.EXACTLY));
                }

            } else if (widthDriven) { // Use width
                double intrinsicWidth = drawable.getIntrinsicWidth();

                boolean invalidSize = (intrinsicWidth <= 0);

                if (invalidSize) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                } else {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // The incoming width spec is passed through unchanged and only the height is
                    // forced. Example: maxWidth 300 and intrinsic 600x400 give 300*400/600 = 200.
                    double desiredHeight = maxWidth * intrinsicHeight / intrinsicWidth;

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(desiredHeight + 0.5) + paddingY, MeasureSpec.EXACTLY));
                }

            } else if (heightDriven) { // Use height
                double intrinsicHeight = drawable.getIntrinsicHeight();

                boolean invalidSize = (intrinsicHeight <= 0);

                if (invalidSize) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                } else {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width-driven case, with the height spec kept and the width
                    // forced to maxHeight * intrinsicWidth / intrinsicHeight.
                    double desiredWidth = maxHeight * intrinsicWidth / intrinsicHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(desiredWidth + 0.5) + paddingX, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
