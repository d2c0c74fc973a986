package com.mitalin.sourat_youssef;

/**
 * The styleable attribute arrays that views read.
 */
final class StyleResources
{
	private StyleResources()
	{
	}

	static final class StyleableAttributes
	{
		/** Indices: 0 scale flags (1 width, 2 height, 3 fit), 1 heightRatio, 2 ratio target id, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private StyleableAttributes()
		{
		}
	}
}
