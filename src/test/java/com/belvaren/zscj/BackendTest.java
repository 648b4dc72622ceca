package com.belvaren.zscj;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.data.UserInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in with an empty store for each test, points the app at it and clears
 * the app's static session, then lets a test drive the screens and wait for their worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected Store store;
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        store = new Store();
        backend = Backend.start(0, store);
        Define.BASEURL = backend.url();
        Define.BASEADDR = backend.url();
        Define.BASE_IMG_ADDR = backend.url() + "upload/";
        for (Field f : UserInfo.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
            }
        }
    }

    /**
     * Ends the test only when no thread runs the app's code (its screens' workers, or the image
     * loader and location stand-in on their behalf) and all they posted has run, so that none of
     * it reaches the next test.
     */
    @After
    public void stopBackend() throws Exception {
        waitForWorkers();
        // The Banner and loading-view timers stop only when their views leave the window, which
        // the test's activities never make them do. Removing the windows detaches them, so no tick
        // schedules a layout pass while the next test is still setting up its application.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
        backend.stop();
    }

    /** Waits until no thread runs the app's code and all it posted has run. */
    protected static void waitForWorkers() throws Exception {
        waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle() && !working());
    }

    /**
     * In the view holding a like button and its count at 9999, likes once so the count reads "1万";
     * then, with the like withdrawn on another device, likes again: the count still reads "1万".
     */
    protected void likeAgainOnTenThousand(View view, String table, String userId) throws Exception {
        TextView count = view.findViewById(R.id.praiseNum);
        view.findViewById(R.id.clickToPraise).performClick();
        waitFor(() -> count.getText().toString().equals("1万"));
        store.table(table).remove(store.find(table, "userId", userId));
        view.findViewById(R.id.clickToPraise).performClick();
        waitFor(() -> store.find(table, "userId", userId) != null);
        waitForWorkers();
        assertEquals("1万", count.getText().toString());
    }

    private static boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement e : t.getValue()) {
                String c = e.getClassName();
                if (c.startsWith("com.belvaren.") || c.startsWith("com.nostra13.") || c.startsWith("com.baidu.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the activity to start another one, checks its class and gives its intent. */
    protected static Intent started(final Activity from, Class<?> cls) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Waits for the activity to start another one, checks its class and creates it from that intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /** Waits until the latest toast says the text. */
    protected static void toast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Adds a user who logs in with the phone number and password. */
    protected JSONObject user(String mobile, String pwd) throws Exception {
        return store.add("users", new JSONObject().put("userId", store.newId()).put("mobile", mobile)
                .put("pwd", pwd).put("userName", "user" + mobile).put("balance", "0")
                .put("goldCoins", "0").put("cardVoucherNum", "0").put("isActor", 0).put("completeInfo", 0));
    }
}
