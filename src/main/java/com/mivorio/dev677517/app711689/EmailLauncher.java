/*
 * Builds a mailto ACTION_SENDTO intent with recipient, subject and body, starts it, and handles
 * the case where no app can take it.
 */
package com.mivorio.dev677517.app711689;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the user's e-mail app with a message ready to send.
 */
public final class EmailLauncher
{
	private EmailLauncher()
	{
	}

	/**
	 * A context that is not an Activity starts the composer in a new task. Without an e-mail app
	 * a toast says so.
	 */
	public static void send(Context context, String address, String subject, String text)
	{
		// A mailto URI on ACTION_SENDTO matches only apps that handle e-mail; the address also
		// goes in EXTRA_EMAIL, as the array that extra expects.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (!(context instanceof Activity))
		{
			// A non-Activity context has no task to put the composer in, so Android requires
			// FLAG_ACTIVITY_NEW_TASK there.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(context, R.string.error_no_email_app, Toast.LENGTH_LONG).show();
		}
	}
}
