/*
 * Robolectric tests of how AspectRatioImageView measures itself. They cover the About logo in its
 * row, a view fitted by width, and a view fitted to half the size of a target view named by id.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * Builds an EXACTLY measure spec, the kind a parent passes when it fixes a size.
     */
    private static int exactly(int size)
    {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aboutLogoFitsBothLimits()
    {
        final AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        final View logo = about.findViewById(R.id.app_logo);
        // density converts dp to pixels, so the expected size holds for whatever screen density
        // the test runs with.
        final float density = about.getResources().getDisplayMetrics().density;
        // A 96dp square drawn in a 120dp high row is limited by the height.
        assertEquals(Math.round(120 * density), logo.getMeasuredHeight());
        assertEquals(logo.getMeasuredHeight(), logo.getMeasuredWidth());
    }

    @Test
    public void fitWidthFollowsTheImageRatioAndTargetViewLimits()
    {
        final AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        final AspectRatioImageView wide = new AspectRatioImageView(about, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width").build());
        wide.setImageResource(R.drawable.app_icon);
        wide.measure(exactly(200), exactly(50));
        // With fitMode width, the width spec decides: the square icon's ratio makes the height
        // 200, beyond the 50 the height spec offered.
        assertEquals(200, wide.getMeasuredWidth());
        assertEquals(200, wide.getMeasuredHeight());

        final FrameLayout target = new FrameLayout(about);
        target.setId(R.id.about_content);
        // These layout params give the target its 300x100 size; the view below names this target
        // by its id.
        target.setLayoutParams(new FrameLayout.LayoutParams(300, 100));
        final AspectRatioImageView half = new AspectRatioImageView(about, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "width|height")
                .addAttribute(R.attr.targetView, "@id/about_content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        half.setImageResource(R.drawable.app_icon);
        target.addView(half);
        // These specs are the target's full size, yet the result is a quarter of it in one
        // direction and half in the other, showing that the ratios and the image shape decided.
        half.measure(exactly(300), exactly(100));
        // Half the target is 150x50, so the square image is 50 on each side.
        assertEquals(50, half.getMeasuredWidth());
        assertEquals(50, half.getMeasuredHeight());
    }
}
