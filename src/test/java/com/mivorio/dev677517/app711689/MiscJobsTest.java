/*
 * Robolectric checks of four small jobs: the mail intent Email25456 fires, the Glide module
 * declared in the manifest, how AspectRatioImageView sizes itself from its drawable and a named
 * ancestor, and that Audio229614's list drops its adapter on destroy. Each test builds its own
 * views or screen on the shared test Application. Each asserts only on what the framework records,
 * such as the next started activity or the measured sizes.
 */
package com.mivorio.dev677517.app711689;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    /**
     * The Robolectric Application; the mail test reads its started activities and all tests take
     * strings and resources from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void emailOpensTheComposerWithTheAppsAddressSubjectAndText() {
        new Email25456().runIntent(app);

        // runIntent starts the composer through the Application, so the intent is read from the
        // Application's shadow, not from an activity.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String address = app.getString(R.string.Email25456_address);
        // The address must travel both as the mailto URI and as the EXTRA_EMAIL array, and both
        // are checked against the same string resource.
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(address, mail.getData().getSchemeSpecificPart());
        assertArrayEquals(new String[] {address}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.Email25456_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.Email25456_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifest() {
        // Glide's ManifestParser reads the GlideModule entries from the manifest's meta-data;
        // exactly one, of type GlideConfiguration, must be found.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void aspectRatioImageViewKeepsItsDrawablesRatioCappedByTheAncestor() {
        // scaleWidth|scaleHeight lets the view scale on both axes, and ratioSource names the
        // ancestor whose size, times heightRatio and widthRatio, caps the result.
        AspectRatioImageView image = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "scaleWidth|scaleHeight")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.widthRatio, "1.0")
                .addAttribute(R.attr.ratioSource, "@id/contentAdLayout")
                .build());
        // A 200x100 bitmap gives the drawable a 2:1 width to height ratio.
        image.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout ancestor = new FrameLayout(app);
        // The ancestor carries the id that ratioSource points to, two levels above the image.
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Measuring the ancestor measures parent and image in turn, and the image finds the
        // ancestor's 400x300 size through its own parents.
        ancestor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

        // 200x100 fits 400 wide (scale 2) but only 0.5 * 300 = 150 high (scale 1.5).
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());

        // Shown in a window with no such ancestor, only the given limits apply.
        parent.removeView(image);
        // In an activity window no view carries contentAdLayout, so the ancestor cap drops out.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(image);
        // Width exactly 400 and height at most 300: 400 / 2 = 200 high, which fits under 300, so
        // 400x200 is expected.
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(200, image.getMeasuredHeight());
    }

    @Test
    public void theScreensListDropsItsAdapterWhenTheScreenIsDestroyed() {
        // The service is bound before the screen is set up, as the screen tests here do.
        Host.bound();
        ActivityController<Audio229614> screen = Robolectric.buildActivity(Audio229614.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());

        // The full lifecycle down to destroy is what makes DetachingRecyclerView let go of its
        // adapter.
        screen.pause().stop().destroy();

        assertNull(list.getAdapter());
    }
}
