package com.mivorio.dev677517.app711689;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

/**
 * App-wide resource look-ups.
 */
public final class AppResources
{
	private AppResources()
	{
	}

	/**
	 * The token the screens keep and hand back to getAppName: the resource id of the
	 * application's label, or 0 when the label is not a resource.
	 */
	public static int getAccentColor(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The application's label. A token from getAccentColor is read as the label's string
	 * resource; 0, or an id that is not a string, falls back to the package manager's label.
	 */
	public static String getAppName(Context context, int token)
	{
		if (token != 0)
		{
			try
			{
				return context.getString(token);
			}
			catch (Resources.NotFoundException e)
			{
				// not a string resource; use the package manager's label below
			}
		}
		ApplicationInfo info = context.getApplicationInfo();
		return String.valueOf(context.getPackageManager().getApplicationLabel(info));
	}

	/**
	 * Attribute arrays for obtainStyledAttributes. Each array must be sorted by attribute id;
	 * res/values/attrs.xml declares the attributes in this order, so aapt numbers them so.
	 */
	public static final class Styleable
	{
		/**
		 * Indexes: 0 aspectMode, 1 heightRatio, 2 ratioSource, 3 widthRatio.
		 */
		public static final int[] AspectRatioImageView = {
			R.attr.aspectMode, R.attr.heightRatio, R.attr.ratioSource, R.attr.widthRatio
		};

		private Styleable()
		{
		}
	}
}
