/*
 * Starts a local test backend loaded from stubs/backend/data, points the app's base addresses at
 * it, then opens Launch under Robolectric and follows up to four screens. For each screen it idles
 * the main looper until that screen starts another activity or four seconds pass. It then prints
 * the visible text of the screen's view tree and builds the started activity as the next screen.
 * Nothing is asserted; the printed text is the whole result.
 */
package com.belvaren.zscj;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.zscj.activities.Launch;
import com.belvaren.zscj.data.Define;

import java.io.File;

import backend.Backend;
import backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app from Launch against the backend stand-in (with the data
 * of stubs/backend/data) and prints the text each screen shows, following the screens it opens.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(0, Store.load(new File("stubs/backend/data")));
        // Both base addresses and the image address are set before Launch is built, so the
        // screen's first requests already go to the local backend; images are fetched under its
        // upload/ path.
        Define.BASEURL = Define.BASEADDR = backend.url();
        Define.BASE_IMG_ADDR = backend.url() + "upload/";
        Activity screen = Robolectric.buildActivity(Launch.class).setup().get();
        // At most four screens are followed; the loop ends sooner when a screen starts nothing
        // within its wait.
        for (int step = 0; step < 4; step++) {
            Intent next = null;
            // Each wait polls every 20 ms for up to 4000 ms, and idling the main looper runs
            // queued main-thread work such as posted delays and callbacks, so a screen that opens
            // its successor only after some delay is still caught.
            for (long end = System.currentTimeMillis() + 4000; next == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(screen).getNextStartedActivity();
                Thread.sleep(20);
            }
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            // The screen is printed before this check, so the last screen, the one that started
            // nothing, still has its text shown.
            if (next == null) {
                break;
            }
            // The next activity is built from the class name in the started intent and is given
            // that same intent, so its extras reach it.
            screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                    next.getComponent().getClassName()), next).setup().get();
        }
        backend.stop();
    }

    /**
     * Walks the tree depth first; a view that is GONE or INVISIBLE is skipped together with its
     * whole subtree, and a TextView with empty text prints nothing.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
