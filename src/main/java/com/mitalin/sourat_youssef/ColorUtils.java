package com.mitalin.sourat_youssef;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from themes.
 */
final class ColorUtils
{
	private ColorUtils()
	{
	}

	/**
	 * @return	The colour a theme attribute of the context resolves to.
	 */
	static int resolveColor(Context context, int attr)
	{
		TypedArray typedArray = context.obtainStyledAttributes(new int[]{attr});
		int color = typedArray.getColor(0, 0);
		typedArray.recycle();
		return color;
	}

	/**
	 * @return	The resource id a theme attribute of the context refers to, 0 when unset.
	 */
	static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/**
	 * @return	The primary and secondary text colours of the theme.
	 */
	static int[] getThemeColors(Context context, int themeId)
	{
		TypedArray typedArray = context.obtainStyledAttributes(themeId,
				new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
		int[] colors = {typedArray.getColor(0, 0), typedArray.getColor(1, 0)};
		typedArray.recycle();
		return colors;
	}

	static int getForegroundColor(int[] colors)
	{
		return colors[0];
	}

	/**
	 * @return	The active colour at the alpha of the secondary text colour.
	 */
	static int getInactiveColor(int[] colors, int activeColor)
	{
		return (activeColor & 0x00FFFFFF) | (colors[1] & 0xFF000000);
	}
}
