/*
 * Base activity that wires the standard screen setup into the lifecycle. onCreate calls the
 * subclass's setContentView, adopts R.id.toolbar as the action bar and turns on Up. onPostCreate
 * reads the toolbar colours for onToolbarSwatchReady. onResume schedules a one-shot delayed
 * callback on a main-thread Handler, which onPause and onDestroy withdraw. ParentResolver finds Up
 * targets by asking the PackageManager which listed class names are declared activities of this
 * package.
 */
package com.mivorio.dev677517.app711689;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. onCreate asks the subclass for its content view, installs the
 * layout's toolbar (R.id.toolbar) as the action bar, and offers Up when a parent screen from
 * getParentClassNamesArray is declared in the app. Once the subclass has built its views, it
 * reports the toolbar colours through onToolbarSwatchReady, and shortly after the first resume it
 * calls onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * How long after the first resume onDelayedAdLoad runs.
	 */
	private static final long AD_LOAD_DELAY_MS = 1000;

	private final Handler		handler = new Handler(Looper.getMainLooper());
	private Toolbar				toolbar;
	/**
	 * Set when onDelayedAdLoad has run; it never resets, so the callback runs at most once per
	 * activity instance.
	 */
	private boolean				adLoadDone;

	private final Runnable		delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			// A finishing screen skips the load and leaves the flag unset.
			if (!adLoadDone && !isFinishing())
			{
				adLoadDone = true;
				onDelayedAdLoad();
			}
		}
	};

	/**
	 * Sets the screen's content view. onCreate calls it before anything else, so views can be
	 * looked up right after super.onCreate.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			View view = findViewById(R.id.toolbar);
			// A layout without R.id.toolbar, or with another view type under that id, leaves
			// toolbar null and keeps whatever action bar the theme gives.
			if (view instanceof Toolbar)
			{
				toolbar = (Toolbar)view;
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// Detail screens get Up without the PackageManager lookup, thanks to the
			// short-circuit; other screens get it only when findParent finds a declared parent.
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	/**
	 * Runs after the subclass onCreate has returned, so the views it inflated (for example a
	 * ViewStub's content) are in place when the swatch callback looks them up.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Both colours stay -1 when there is no toolbar, and the background stays -1 when it is
		// not a ColorDrawable, such as a gradient or an image.
		int backgroundColor = -1;
		int foregroundColor = -1;
		if (toolbar != null)
		{
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable)
			{
				backgroundColor = ((ColorDrawable)background).getColor();
			}
			foregroundColor = ThemeUtils.getPrimaryTextColor(toolbar.getContext().getTheme());
		}
		onToolbarSwatchReady(backgroundColor, foregroundColor);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Once the load has run, resuming again schedules nothing.
		if (!adLoadDone)
		{
			// Removing first keeps at most one pending run, even when onResume comes twice before
			// the delay ends.
			handler.removeCallbacks(delayedAdLoad);
			handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
		}
	}

	@Override
	protected void onPause()
	{
		// A pause before the delay ends puts the load off until the next resume.
		handler.removeCallbacks(delayedAdLoad);
		super.onPause();
	}

	/**
	 * Up goes to the first declared parent screen; a detail screen without one just closes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Up prefers a declared parent even on detail screens; only without one does a detail
			// screen fall back to finishing.
			ComponentName parent = ParentResolver.findParent(this);
			if (parent != null)
			{
				Intent intent = new Intent().setComponent(parent);
				// With CLEAR_TOP and SINGLE_TOP, a parent already in the task has the screens
				// above it cleared and receives the intent in onNewIntent instead of being
				// recreated.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
			if (isDetailActivity())
			{
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finishes the options menu that the subclass has inflated. The base adds no items of its own,
	 * whatever addCommonItems says, and returns true so the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
	{
		return true;
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Whether onCreate installs the layout's toolbar as the action bar.
	 */
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called once, after onCreate, with the toolbar's background and text colours; -1 for either
	 * means the toolbar has no such colour (or there is no toolbar).
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
	}

	/**
	 * Called once, a short while after the screen first resumes, when a banner may be loaded.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Class names of the screens Up may lead to, most preferred first.
	 */
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	/**
	 * Whether one of getParentClassNamesArray is a screen of this app, so Up is offered.
	 */
	protected boolean isParentReachable()
	{
		return ParentResolver.findParent(this) != null;
	}

	/**
	 * A detail screen offers Up even without a parent; Up then closes it.
	 */
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * True when the screen colours the window itself. The base leaves the window to the theme
	 * either way.
	 */
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected String getActivityTitleForAnalytics()
	{
		CharSequence title = getTitle();
		return title != null ? title.toString() : getClass().getSimpleName();
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Activity";
	}

	@Override
	protected void onDestroy()
	{
		// Drops a still pending run, so the runnable, which refers to this activity, is not kept
		// in the main queue after destroy.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Tells whether an activity's parent screens can be reached. Stateless, so one instance can be
	 * shared.
	 */
	public static class ParentResolver
	{
		/**
		 * True when the activity is a MivorioActivity and one of its parent class names (other
		 * than its own) is an activity declared in the app. The key names the caller's navigation
		 * style; every style uses the same parent list.
		 */
		public boolean isReachable(Activity activity, String key)
		{
			// Screens that are not MivorioActivity have no parent list, so they are never
			// reachable; key does not affect the answer.
			return activity instanceof MivorioActivity && findParent((MivorioActivity)activity) != null;
		}

		/**
		 * The first parent class name that the package manager knows as an activity of this app,
		 * or null.
		 */
		static ComponentName findParent(MivorioActivity activity)
		{
			String[] names = activity.getParentClassNamesArray();
			if (names == null)
			{
				return null;
			}
			PackageManager pm = activity.getPackageManager();
			for (String name : names)
			{
				// A leading dot is resolved against the package name, as in the manifest.
				if (name != null && name.startsWith("."))
				{
					name = activity.getPackageName() + name;
				}
				// Empty names and the screen's own class are skipped, so a screen never lists
				// itself as its Up target.
				if (name == null || name.length() == 0 || name.equals(activity.getClass().getName()))
				{
					continue;
				}
				// The component is built in this app's package, so only classes declared by this
				// app can resolve.
				ComponentName component = new ComponentName(activity, name);
				try
				{
					// getActivityInfo throws NameNotFoundException for a class that is not a
					// declared activity; getting info back proves it is declared.
					pm.getActivityInfo(component, 0);
					return component;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// not declared in this app; try the next name
				}
			}
			return null;
		}
	}
}
