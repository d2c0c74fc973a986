/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 drawable: each case builds the
 * view from attributes, measures it with an exact 400 px width and at most 300 px of height, and
 * compares the "width x height" result string.
 */
package com.mitalin.sourat_youssef;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * One activity per test instance supplies the context and the window the view can be placed
	 * in.
	 */
	private final Activity activity = Robolectric.setupActivity(MainActivity.class);

	/** Inflates the view with the given attributes and a 200x100 image, in the target or else in the window, measures it in 400x300 and returns width x height. */
	private String measure(String scale, String widthRatio, boolean inTarget)
	{
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
		if (scale != null)
			attrs.addAttribute(R.attr.scale, scale);
		if (widthRatio != null)
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioTarget, "@id/recycler");
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		FrameLayout target = new FrameLayout(activity);
		target.setId(R.id.recycler);
		// This 300 px layout width is what the ratio is applied to.
		target.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
		if (inTarget)
			target.addView(view);
		else
			activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void scalesByWidthHeightOrToFit()
	{
		assertEquals("400x200", measure("width", null, false));
		assertEquals("600x100", measure("height", null, false));
		assertEquals("400x200", measure("fit", null, false));
		// With no scale the height stays at the drawable's 100 px while the width takes the full
		// 400 px.
		assertEquals("400x100", measure(null, null, false));
	}

	@Test
	public void ratioTargetLimitsTheFrame()
	{
		// Half of the 300 px target leaves 150 px of width for the image
		assertEquals("150x75", measure("fit", "0.5", true));
		// Outside the target the ratio has no effect, and the view measures as with fit alone.
		assertEquals("400x200", measure("fit", "0.5", false));
	}
}
