/*
 * Robolectric tests of the profile screen, run over the store from AccountBase. cities() seeds two
 * areas with departments and a logged-in user whose row is kept in me. Tests open the screen with
 * openLoaded() and edit text and choice rows with edit() and confirm(), which run a TextInfoInput
 * and hand its result back by hand. They pick a work unit on the wheel popup, save, and then read
 * the saved values from me and from a reopened screen.
 */
package com.belvaren.zscj.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RadioGroup;

import com.belvaren.zscj.R;
import com.belvaren.zscj.data.UserInfo;
import com.belvaren.zscj.views.widget.WheelView;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersonalInfoTest extends AccountBase {

    /**
     * The saved profile is read back from this object after the save.
     */
    JSONObject me;

    @Before
    public void cities() throws Exception {
        // Area order matters: wheel index 1 is the second area, whose only department has id 21.
        store.add("cities", new JSONObject().put("areaName", "昌吉市").put("departmentList", new JSONArray()
                .put(new JSONObject().put("depName", "市政府").put("departmentId", "11"))
                .put(new JSONObject().put("depName", "教育局").put("departmentId", "12"))));
        store.add("cities", new JSONObject().put("areaName", "阜康市").put("departmentList", new JSONArray()
                .put(new JSONObject().put("depName", "阜康市政府").put("departmentId", "21"))));
        // sex "1" displays as 男, and departmentId 12 matches 教育局 under the first area.
        me = user("13900000001", "secret1").put("userName", "老昵称").put("sex", "1").put("isMember", "0")
                .put("departmentId", "12").put("department", "昌吉市教育局");
        UserInfo.USER_ID = me.getString("userId");
    }

    static PersonalInfo openLoaded() throws Exception {
        final PersonalInfo a = open(PersonalInfo.class);
        // The phone text appears only once the asynchronous load is done, so this is the signal
        // that the other fields are filled as well.
        waitFor(() -> text(a, R.id.phone).equals("13900000001"));
        return a;
    }

    /** Taps the row, and gives the TextInfoInput it opens. */
    static TextInfoInput edit(PersonalInfo a, int row) throws Exception {
        click(a, row);
        return open(started(a, TextInfoInput.class), TextInfoInput.class);
    }

    /** Confirms the input and hands its result back to the profile screen. */
    static void confirm(PersonalInfo a, TextInfoInput input) {
        click(input, R.id.confirmButton);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // Takes the for-result request that edit() caused and delivers the input screen's result
        // intent with RESULT_OK.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(input).getResultIntent());
    }

    @Test
    public void editedProfileIsSavedAndShownAgain() throws Exception {
        PersonalInfo a = openLoaded();
        assertEquals("老昵称", text(a, R.id.nickName));
        assertEquals("男", text(a, R.id.sex));
        assertEquals("昌吉市教育局", text(a, R.id.company));

        TextInfoInput nick = edit(a, R.id.setNickName);
        assertEquals("老昵称", text(nick, R.id.inputContent));
        type(nick, R.id.inputContent, "新昵称");
        confirm(a, nick);
        TextInfoInput name = edit(a, R.id.setName);
        type(name, R.id.inputContent, "张三");
        confirm(a, name);
        TextInfoInput sex = edit(a, R.id.setSex);
        ((RadioGroup) sex.findViewById(R.id.selectRadio)).check(R.id.noOrFemale);
        confirm(a, sex);
        TextInfoInput member = edit(a, R.id.setPoliticsStatus);
        ((RadioGroup) member.findViewById(R.id.selectRadio)).check(R.id.yesOrMale);
        confirm(a, member);

        click(a, R.id.setCompany);
        View wheels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) wheels.findViewById(R.id.id_city)).setCurrentItem(1);
        click(wheels, R.id.pop_ok);
        assertEquals("阜康市阜康市政府", text(a, R.id.company));

        // Camera and storage permissions are granted before the portrait tap, so the tap opens the
        // source dialog directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(a, R.id.setPortrait);
        click(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.confirm);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a real 250×250 JPEG to the crop output path, so the crop result has an image to
        // load; a non-empty icon is expected after saving.
        FileOutputStream file = new FileOutputStream(out.getPath());
        Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, file);
        file.close();
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);

        click(a, R.id.saveButton);
        toast("保存成功");
        waitFor(a::isFinishing);
        assertEquals("新昵称", me.getString("userName"));
        assertEquals("张三", me.getString("realName"));
        assertEquals("0", me.getString("sex"));
        assertEquals("1", me.getString("isMember"));
        assertEquals("21", me.getString("departmentId"));
        // Every edited field must reach the stored row in a single save.
        assertFalse(me.getString("icon").isEmpty());

        PersonalInfo again = openLoaded();
        assertEquals("新昵称", text(again, R.id.nickName));
        assertEquals("张三", text(again, R.id.name));
        assertEquals("女", text(again, R.id.sex));
        assertEquals("是", text(again, R.id.politicsStatus));
        assertEquals("阜康市阜康市政府", text(again, R.id.company));
    }

    @Test
    public void workUnitWheelShowsItsNamesWhenTurned() throws Exception {
        PersonalInfo a = openLoaded();
        click(a, R.id.setCompany);
        // Runs pending main-thread work so the popup and its wheel are laid out before they are
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        WheelView city = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.id_city);
        for (int turn = 0; turn < 2; turn++) {
            city.setCurrentItem(turn);
            // The canvas matches the wheel's size; exactly two text draws are expected, each
            // starting inside the wheel's width, for both wheel positions.
            Canvas canvas = new Canvas(Bitmap.createBitmap(city.getWidth(), city.getHeight(), Bitmap.Config.ARGB_8888));
            city.draw(canvas);
            ShadowCanvas drawn = shadowOf(canvas);
            assertEquals(2, drawn.getTextHistoryCount());
            for (int i = 0; i < 2; i++) {
                float x = drawn.getDrawnTextEvent(i).x;
                assertTrue(x >= 0 && x < city.getWidth());
            }
        }
    }

    @Test
    public void savingANameKeepsTheWorkUnit() throws Exception {
        PersonalInfo a = openLoaded();
        TextInfoInput name = edit(a, R.id.setName);
        type(name, R.id.inputContent, "张三");
        confirm(a, name);
        click(a, R.id.saveButton);
        toast("保存成功");
        assertEquals("张三", me.getString("realName"));
        // Saving after a name edit must keep the original departmentId 12.
        assertEquals("12", me.getString("departmentId"));
    }

    @Test
    public void refusedSaveSaysSo() throws Exception {
        PersonalInfo a = openLoaded();
        TextInfoInput name = edit(a, R.id.setName);
        type(name, R.id.inputContent, "张三");
        confirm(a, name);
        // Removing the user's row makes the save request fail; the screen shows the failure and
        // stays open.
        store.table("users").remove(me);
        click(a, R.id.saveButton);
        toast("保存失败");
        assertFalse(a.isFinishing());
    }
}
