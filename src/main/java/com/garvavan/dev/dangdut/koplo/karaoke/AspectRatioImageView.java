package com.garvavan.dev.dangdut.koplo.karaoke;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} subclass which attempts to fit a child image view to
 * a parent layout as much as possible, while also maintaining the aspect
 * ratio of the resource image.
 */
public class AspectRatioImageView extends ImageView
{
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // fitMode is a bit mask: 1 fits width, 2 fits height, 3 fits both. The default 0 measures
        // like a plain ImageView.
        final int fitMode = a.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
        fitWidth = (fitMode & 1) == 1;
        fitHeight = (fitMode & 2) == 2;
        // -1 means no target view. Both ratios default to 1.0.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Recycle only after every value has been read. The TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int wmode = MeasureSpec.getMode(widthMeasureSpec);
        final int hmode = MeasureSpec.getMode(heightMeasureSpec);
        final int wvalue = MeasureSpec.getSize(widthMeasureSpec);
        final int hvalue = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content space left after padding. It can be 0 or negative for an UNSPECIFIED spec or
        // large padding.
        double limitWidth = (double) (MeasureSpec.getSize(widthMeasureSpec)) - paddingWidth;
        double limitHeight = (double) (MeasureSpec.getSize(heightMeasureSpec)) - paddingHeight;

        // Check to see if the caller specified a target view to resize to.
        if (targetViewId != -1 && (this.widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Starting with the immediate parent, search for a target view
            View view = (View) getParent();
            // The search runs only when a ratio differs from 1.0. If no ancestor has the id, the
            // limits from the measure spec stay.
            while (view != null)
            {
                if (view.getId() == targetViewId)
                {
                    // Found the target view. Check to see if we can use view parameters.
                    // When the target view has a fixed size, we want to use the view's
                    // parameters instead of its measured size.
                    final ViewGroup.LayoutParams targetLayoutParams = view.getLayoutParams();
                    if (targetLayoutParams != null)
                    {
                        // Found view parameters. Use those.
                        final double desiredWidth = targetLayoutParams.width > 0
                                ? ((double) targetLayoutParams.width * this.widthRatio) - paddingWidth
                                : ((double) view.getMeasuredWidth() * this.widthRatio) - paddingWidth;

                        // A positive layout height means a fixed size. MATCH_PARENT and
                        // WRAP_CONTENT fall back to the measured height. Example: height 400,
                        // ratio 0.5, padding 20 gives 180.
                        final double desiredHeight = targetLayoutParams.height > 0
                                ? ((double) targetLayoutParams.height * this.heightRatio) - paddingHeight
                                : ((double) view.getMeasuredHeight() * this.heightRatio) - paddingHeight;

                        // If the desired width or height are not greater than 0, the target
                        // view likely specified 'wrap_content', so the limit is left as is.
                        if (desiredWidth > 0D && limitWidth > desiredWidth)
                            limitWidth = desiredWidth;
                        if (desiredHeight > 0D && limitHeight > desiredHeight)
                            limitHeight = desiredHeight;
                    }
                    // Stops at the first ancestor with the id, even if it has no layout params.
                    break;
                }
                view = (View) view.getParent();
            }
        }

        final Drawable d = getDrawable();
        // Drawables without an intrinsic size report -1, so the positive checks below fall back to
        // default measuring.
        double width = d != null ? d.getIntrinsicWidth() : 0;
        double height = d != null ? d.getIntrinsicHeight() : 0;

        if (d != null && (fitWidth || fitHeight))
        {
            // Handle the case when both fit width and fit height are set.
            if (fitWidth && fitHeight)
            {
                if (width > 0 && height > 0)
                {
                    // The smaller factor keeps the image inside both limits. Example: a 200x100
                    // image with limits 400x100 gives factors 2 and 1, so the result is 200x100.
                    double widthMulti = Math.abs(limitWidth / width);
                    double heightMulti = Math.abs(limitHeight / height);
                    widthMulti = Math.min(widthMulti, heightMulti);

                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    final int finalWidth = (int) ((width * widthMulti) + 0.5D);
                    final int finalHeight = (int) ((height * widthMulti) + 0.5D);

                    final int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth + paddingWidth, MeasureSpec.EXACTLY);
                    final int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight + paddingHeight, MeasureSpec.EXACTLY);

                    super.onMeasure(finalWidthMeasureSpec, finalHeightMeasureSpec);
                    return;
                }
            }
            // Handle when we only want to fit width
            else if (fitWidth)
            {
                if (width > 0)
                {
                    // The spec width is kept and the height follows the image ratio. Example:
                    // limit 400 and a 200x100 image give 200. Padding is added back below.
                    final double calculatedHeight = (limitWidth * height) / width;
                    final int finalHeight = (int) ((calculatedHeight + 0.5D));
                    final int finalHeightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight + paddingHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, finalHeightMeasureSpec);
                    return;
                }
            }
            // Handle when we only want to fit height
            else if (fitHeight)
            {
                if (height > 0)
                {
                    // The spec height is kept and the width follows the image ratio, mirroring the
                    // fit-width case.
                    final double calculatedWidth = (limitHeight * width) / height;
                    final int finalWidth = (int) ((calculatedWidth + 0.5D));
                    final int finalWidthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth + paddingWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(finalWidthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            // Reached when the dimension needed for the chosen mode is not positive.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
