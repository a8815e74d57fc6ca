/*
 * Keeps the ad banner area empty and hidden: loadBanner strips any views from the container and
 * collapses it, and resume does nothing, so screens can call both without checks.
 */
package com.mivorio.dev677517.app711689;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad stand-in: this build shows no ads. It only keeps the banner container empty and collapsed,
 * so the content above it takes the space.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/**
	 * A null container (the layout has none) is ignored.
	 */
	public static void loadBanner(Activity activity, LinearLayout container)
	{
		if (container == null)
		{
			return;
		}
		container.removeAllViews();
		// GONE rather than INVISIBLE, so the container also gives up its layout space.
		container.setVisibility(View.GONE);
	}

	/**
	 * Re-arms ads after the user returns to a screen. With no ads there is nothing to re-arm.
	 */
	public static void resume()
	{
	}
}
