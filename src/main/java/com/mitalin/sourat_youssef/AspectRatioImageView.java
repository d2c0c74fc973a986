/*
 * An ImageView that, while being measured, sizes itself to keep its drawable's aspect ratio: it
 * can scale by the available width, by the available height, or fit inside both. Before scaling it
 * can shrink the available space to a fraction of an ancestor view's size, which it finds by
 * walking up the parent chain. The constructor reads all settings once from XML attributes into
 * final fields, and onMeasure is the only code that uses them. Without a drawable, or with no
 * scale mode set, measurement falls back to plain ImageView behaviour.
 */
package com.mitalin.sourat_youssef;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * This helper class performs the following tasks:
 *
 * 1) Allows fixed scaling by width, height, or fit-in-frame
 * 2) Can limit the frame size to a ratio of an ancestor view's width/height.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Both flags come from one bit-mask attribute: bit 1 scales by width, bit 2 scales by height,
     * and with both set the image fits the frame.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;

    /** view ID of the ancestor element whose width/height limits the size of this element.
     * Set to -1 to use this imageView's frame to determine desired size. */
    private final int ratioTargetId;

    /** width/height ratios applied to the target element's width/height. */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        // Delegates with defStyle 0, so only the attribute set and theme supply the values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
            StyleResources.StyleableAttributes.AspectRatioImageView,
            defStyle,
            0);

        // scale = 1 sets only useWidthRatio, 2 sets only useHeightRatio, and 3 sets both; the
        // default 0 leaves ImageView's own measurement in place.
        this.useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_scale, 0) & 1) == 1;
        this.useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_scale, 0) & 2) == 2;
        this.ratioTargetId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, View.NO_ID);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every value has already been copied into a final field, so the TypedArray can be
        // released here.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int paddingTotalWidth = getPaddingLeft() + getPaddingRight();
        int paddingTotalHeight = getPaddingTop() + getPaddingBottom();
        
        // Space left for the drawable itself; padding is added back when the final spec is built.
        double containerWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingTotalWidth;
        double containerHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTotalHeight;

        // The ancestor search runs only when a target id is given and at least one ratio differs
        // from 1.0; with both ratios at 1.0 the frame is used as-is.
        if (this.ratioTargetId != View.NO_ID &&
            (this.widthRatio != 1.0 || this.heightRatio != 1.0))
        {
            // get container size corrections

            // The walk ends at the root, whose parent is not a View.
            for (View view = (getParent() instanceof View ? (View)getParent() : null); view != null;
                 view = (view.getParent() instanceof View ? (View)view.getParent() : null))
            {
                // The first ancestor with a matching id wins; if none matches, the container size
                // is left unchanged.
                if (view.getId() == this.ratioTargetId)
                {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams == null)
                    {
                        break;
                    }
                    
                    // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                    // are negative, so the ancestor's last measured width is used instead.
                    // Example: width 1000, widthRatio 0.5 and padding 20 give a desired width of
                    // 480.
                    double desiredWidth =
                        layoutParams.width > 0 ?
                            layoutParams.width * this.widthRatio :
                            view.getMeasuredWidth() * this.widthRatio;
                    
                    double desiredHeight =
                        layoutParams.height > 0 ?
                            layoutParams.height * this.heightRatio :
                            view.getMeasuredHeight() * this.heightRatio;
                    
                    desiredWidth -= paddingTotalWidth;
                    desiredHeight -= paddingTotalHeight;
                    
                    // we decrease container width/height if requested width/height is less

                    if (desiredWidth > 0.0 && containerWidth > desiredWidth)
                    {
                        containerWidth = desiredWidth;
                    }

                    if (desiredHeight > 0.0 && containerHeight > desiredHeight)
                    {
                        containerHeight = desiredHeight;
                    }
                    
                    break;
                }
            }
        }

        // scale to fit based on aspect ratio

        Drawable drawable = getDrawable();

        if (drawable == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (this.useWidthRatio && this.useHeightRatio)
        {
            // fit

            double drawWidth = drawable.getIntrinsicWidth();
            double drawHeight = drawable.getIntrinsicHeight();

            if (drawWidth <= 0.0 || drawHeight <= 0.0)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The smaller scale makes both sides fit. Example: a 400x300 container and a 200x100
            // drawable give scales 2 and 3, so scale 2 and an exact 400x200 plus padding.
            double widthScale = Math.abs(containerWidth / drawWidth);
            double heightScale = Math.abs(containerHeight / drawHeight);
            double scale = Math.min(widthScale, heightScale);

            // Adding 0.5 before the int cast rounds to the nearest pixel.
            super.onMeasure(
                MeasureSpec.makeMeasureSpec((int)(drawWidth * scale + 0.5) + paddingTotalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int)(drawHeight * scale + 0.5) + paddingTotalHeight, MeasureSpec.EXACTLY));
        }
        else if (this.useWidthRatio)
        {
            // scale by width

            double drawWidth = drawable.getIntrinsicWidth();

            if (drawWidth <= 0.0)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The width spec passes through unchanged and only the height is derived. Example:
            // container width 300 and a 150x100 drawable give scale 2, so an exact height of 200
            // plus padding.
            double scale = (containerWidth / drawWidth);

            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicHeight() * scale + 0.5) + paddingTotalHeight, MeasureSpec.EXACTLY));

        }
        else if (this.useHeightRatio)
        {
            // scale by height

            double drawHeight = drawable.getIntrinsicHeight();

            if (drawHeight <= 0.0)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Mirror of the width case: the height spec is kept and the width is derived from the
            // drawable's intrinsic width.
            double scale = (containerHeight / drawHeight);

            super.onMeasure(
                MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * scale + 0.5) + paddingTotalWidth, MeasureSpec.EXACTLY),
                heightMeasureSpec);

        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
