/*
 * Looks up theme attributes. resolveAttrId returns the resource id an attribute refers to, and
 * resolveTheme builds a copy of a context's theme with a style applied on top. The colour getters
 * read a single attribute through obtainStyledAttributes and fall back to a caller-given value
 * when it is absent or not a colour. A theme from resolveTheme can be passed straight to
 * getPrimaryTextColor or getSecondaryTextColor.
 */
package com.mivorio.dev677517.app711689;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id a theme attribute refers to (for example the style named by toolbar_theme),
	 * or 0 when the context's theme does not set it.
	 */
	public static int resolveAttrId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true follows attribute references through to the resource they end at.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context's theme with the given style laid over it, as a theme overlay would be.
	 */
	public static Resources.Theme resolveTheme(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// Copying first leaves the caller's theme untouched; only the copy receives the style.
		theme.setTo(context.getTheme());
		// force true lets the style's values replace those already set in the copied theme.
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour (android:textColorPrimary, its default state for a colour
	 * list), or -1 when the theme has none.
	 */
	public static int getPrimaryTextColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	/**
	 * The theme's secondary text colour (android:textColorSecondary), or fallback when the theme
	 * has none.
	 */
	public static int getSecondaryTextColor(Resources.Theme theme, int fallback)
	{
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour a theme attribute of the context's theme holds, or 0 when it is not set.
	 */
	public static int resolveColor(Context context, int attr)
	{
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback)
	{
		// A one-element attribute array, so the requested colour is at index 0.
		TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
		try
		{
			// A colour state list yields its default colour, and an unset attribute yields
			// fallback.
			return a.getColor(0, fallback);
		}
		catch (UnsupportedOperationException | Resources.NotFoundException e)
		{
			// the attribute refers to something that is not a colour
			return fallback;
		}
		finally
		{
			// Recycled in finally, also when fallback comes from the catch, because the TypedArray
			// must be given back after use.
			a.recycle();
		}
	}
}
