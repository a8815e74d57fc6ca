/*
 * Resolves the application's display name in two steps: a screen reads the label's resource id
 * once with getAppLabelRes, keeps it, and later passes it to getAppName, which prefers that string
 * resource and otherwise asks the package manager for the label.
 */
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
	 * The resource id of the application's label, which the screens keep and hand back to
	 * getAppName, or 0 when the label is not a resource.
	 */
	public static int getAppLabelRes(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The application's label. An id from getAppLabelRes is read as the label's string
	 * resource; 0, or an id that is not a string, falls back to the package manager's label.
	 */
	public static String getAppName(Context context, int labelRes)
	{
		if (labelRes != 0)
		{
			try
			{
				// getString throws Resources.NotFoundException for an id that does not resolve to
				// a string, and the catch turns that into the fallback.
				return context.getString(labelRes);
			}
			catch (Resources.NotFoundException e)
			{
				// not a string resource; use the package manager's label below
			}
		}
		ApplicationInfo info = context.getApplicationInfo();
		return String.valueOf(context.getPackageManager().getApplicationLabel(info));
	}
}
