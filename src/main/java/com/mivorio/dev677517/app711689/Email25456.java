/*
 * Reads a recipient address, subject and body from string resources and passes them to
 * EmailLauncher.send.
 */
package com.mivorio.dev677517.app711689;

import android.content.Context;
import android.content.res.Resources;

public class Email25456  {

    public void runIntent(Context context) {

        // Resources are read through the application context, but the caller's own context goes to
        // the launcher.
        Context app = context.getApplicationContext();
        Resources resources = app.getResources();
        String address = resources.getString(R.string.Email25456_address);
        String subject = resources.getString(R.string.Email25456_subject);
        String text = resources.getString(R.string.Email25456_text);
        EmailLauncher.send(context, address, subject, text);

    }

}
