/*
 * Robolectric tests of publishing a disclosure from the Disclose board. They cover the guest
 * prompt, the order of input checks, the category popup, pictures taken from the static
 * Bimp.tempSelectBitmap, a place returned by Locator, and a video read through the Videos provider
 * and Robolectric's media shadows. Each test ends by checking the stored moments row.
 * openPublish() logs in and builds the publish screen; pickCategory() and chooser() open its
 * popups, started() polls for the next started intent, and file() makes small temp files.
 */
package com.belvaren.zscj.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.views.SelectPictures.activity.AlbumActivity;
import com.belvaren.zscj.views.SelectPictures.util.Bimp;
import com.belvaren.zscj.views.SelectPictures.util.ImageItem;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import static com.belvaren.zscj.activities.DiscloseTest.category;
import static com.belvaren.zscj.activities.DiscloseTest.openList;
import static com.belvaren.zscj.activities.DiscloseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishDiscloseTest extends BackendTest {

    private static Intent started(Activity from) throws Exception {
        // A one-element array lets the lambda store the intent it polled; waitFor repeats until
        // one is queued.
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
        return i[0];
    }

    private static File file(String name) throws Exception {
        // The suffix runs from the first dot, so "clip.mp4" gives ".mp4"; each file holds three
        // bytes.
        File f = File.createTempFile(name, name.substring(name.indexOf('.')));
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    /** From the board's publish button, logged in, to the publish screen with its categories loaded. */
    private ActivityController<PublishDisclose> openPublish(String userId) throws Exception {
        ActivityController<Disclose> board = Robolectric.buildActivity(Disclose.class);
        openList(board);
        // The user id is set only after the board has loaded, so the board itself opens as a
        // guest.
        UserInfo.USER_ID = userId;
        board.get().findViewById(R.id.publishDisclose).performClick();
        ActivityController<PublishDisclose> c = Robolectric.buildActivity(PublishDisclose.class, started(board.get())).setup();
        // Waits until the publish screen's latest dialog is no longer showing before it is used.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The permissions are granted after setup, so they apply to the later taps for camera,
        // storage and location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        return c;
    }

    private static void pickCategory(PublishDisclose p, int i) {
        p.findViewById(R.id.selectClass).performClick();
        // The popup's content view is the category ListView itself; index i picks the i-th loaded
        // category.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private static View chooser(PublishDisclose p, int id) {
        p.findViewById(R.id.selectImgOrVideo).performClick();
        // In these tests yesOrMale in this popup leads to pictures and noOrFemale to a video.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void picturesAndPlaceArePublishedForReviewAndListedUnderMyDisclosures() throws Exception {
        String me = user("13900000001", "pw").getString("userId");
        category(store, "1", "社会");
        category(store, "2", "交通");
        DiscloseTest.moment(store, me, "1", "旧爆料", "1", "", "2026-12-01 10:00:00");

        ActivityController<Disclose> board = Robolectric.buildActivity(Disclose.class);
        openList(board);
        board.get().findViewById(R.id.publishDisclose).performClick();
        // The first tap comes before any login, so the board asks the guest to log in.
        assertEquals("登录后可发布爆料，是否去登录?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ActivityController<PublishDisclose> c = openPublish(me);
        PublishDisclose p = c.get();
        p.findViewById(R.id.commitButton).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) p.findViewById(R.id.inputContent)).setText("路口积水严重");
        // "路口积水严重" is six characters, so the counter reads "6/300".
        assertEquals("6/300", ((TextView) p.findViewById(R.id.currentTextCount)).getText().toString());
        p.findViewById(R.id.commitButton).performClick();
        assertEquals("请选择爆料类别", ShadowToast.getTextOfLatestToast());
        pickCategory(p, 1);
        assertEquals("交通", ((Button) p.findViewById(R.id.selectClass)).getText().toString());

        chooser(p, R.id.yesOrMale).performClick();
        assertEquals(AlbumActivity.class.getName(), started(p).getComponent().getClassName());
        // Fills the static list that the album screen would fill; the pause and resume that follow
        // make the screen rebuild its thumbnails from it.
        Bimp.tempSelectBitmap.add(new ImageItem(file("a.jpg").getPath()));
        Bimp.tempSelectBitmap.add(new ImageItem(file("b.jpg").getPath()));
        c.pause().resume();
        assertEquals(2, ((ViewGroup) p.findViewById(R.id.imgContainer)).getChildCount());
        p.findViewById(R.id.addImg).performClick();
        assertEquals(AlbumActivity.class.getName(), started(p).getComponent().getClassName());
        // 2 + 8 gives 10 selected items, yet the container holds 9 and addImg is hidden; the
        // stored row also lists 9 images.
        for (int i = 0; i < 8; i++) {
            Bimp.tempSelectBitmap.add(new ImageItem(file("c.jpg").getPath()));
        }
        c.pause().resume();
        assertEquals(9, ((ViewGroup) p.findViewById(R.id.imgContainer)).getChildCount());
        assertEquals(View.GONE, p.findViewById(R.id.addImg).getVisibility());

        p.findViewById(R.id.showLocate).performClick();
        Intent locate = started(p);
        assertEquals(Locator.class.getName(), locate.getComponent().getClassName());
        // The chosen place comes back in the "selectedPoint" extra and is shown as-is.
        shadowOf(p).receiveResult(locate, Activity.RESULT_OK, new Intent().putExtra("selectedPoint", "昌吉市延安路"));
        assertEquals("昌吉市延安路", ((TextView) p.findViewById(R.id.locationShow)).getText().toString());

        p.findViewById(R.id.commitButton).performClick();
        waitFor(p::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        JSONObject m = store.where("moments", "content", "路口积水严重").get(0);
        assertEquals("2", m.getString("categoryId"));
        assertEquals("昌吉市延安路", m.getString("address"));
        assertEquals(9, m.getString("imgs").split(",").length);
        // State "0" means pending review, and the row appears under the second tab of MyDisclose.
        assertEquals("0", m.getString("state"));

        MyDisclose mine = Robolectric.buildActivity(MyDisclose.class).setup().get();
        mine.findViewById(R.id.tab2).performClick();
        ListView pending = MyDiscloseTest.list(mine, 1);
        assertEquals("路口积水严重", text(pending.getAdapter().getView(0, null, pending), R.id.content));
        assertEquals("交通", text(pending.getAdapter().getView(0, null, pending), R.id.categoryName));
    }

    /** The media store's row for a picked video. */
    public static class Videos extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "_data", "duration", "_size"});
            // Values follow the column order above: id 5, title, file path, duration 3000, size 3.
            c.addRow(new Object[]{5, "clip", path, 3000, 3});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void pickedVideoIsPreviewedAndPublishedWithItsCover() throws Exception {
        String me = user("13900000001", "pw").getString("userId");
        category(store, "1", "社会");
        DiscloseTest.moment(store, me, "1", "旧爆料", "1", "", "2026-12-01 10:00:00");
        Videos.path = file("clip.mp4").getPath();
        Robolectric.setupContentProvider(Videos.class, "media");
        Bitmap frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Registers width, height, duration and a frame for this path, so the screen can read the
        // clip's size and build a cover image.
        ShadowMediaMetadataRetriever.addMetadata(Videos.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(Videos.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        ShadowMediaMetadataRetriever.addMetadata(Videos.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2");
        ShadowMediaMetadataRetriever.addFrame(Videos.path, 1000, frame);

        ActivityController<PublishDisclose> c = openPublish(me);
        PublishDisclose p = c.get();
        ((EditText) p.findViewById(R.id.inputContent)).setText("视频爆料");
        pickCategory(p, 0);
        chooser(p, R.id.noOrFemale).performClick();
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the source dialog opens an ACTION_PICK request, answered below with the
        // provider's video URI.
        source.getWindow().getDecorView().findViewById(R.id.confirm).performClick();
        Intent pick = started(p);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/5")));

        ViewGroup videos = (ViewGroup) p.findViewById(R.id.videoContainer);
        // Once a video is picked, addVideo is hidden.
        assertEquals(View.GONE, p.findViewById(R.id.addVideo).getVisibility());
        // The last child of the container is the picked video; tapping it opens ShowVideo with the
        // file path.
        videos.getChildAt(videos.getChildCount() - 1).performClick();
        Intent show = started(p);
        assertEquals(ShowVideo.class.getName(), show.getComponent().getClassName());
        assertEquals(Videos.path, show.getStringExtra("videoPath"));
        // Builds ShowVideo with the started intent so that screen also starts from it.
        Robolectric.buildActivity(ShowVideo.class, show).setup();

        p.findViewById(R.id.commitButton).performClick();
        waitFor(p::isFinishing);
        JSONObject m = store.where("moments", "content", "视频爆料").get(0);
        assertTrue(m.getString("video").endsWith(".mp4"));
        // The stored row names an .mp4 video and a cover ending in "videoImg.jpg", with an empty
        // imgs field.
        assertTrue(m.getString("videoImg").endsWith("videoImg.jpg"));
        assertEquals("", m.getString("imgs"));
    }
}
