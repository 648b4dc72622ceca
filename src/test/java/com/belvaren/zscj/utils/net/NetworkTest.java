package com.belvaren.zscj.utils.net;

import com.belvaren.zscj.BackendTest;
import com.belvaren.zscj.data.Define;
import com.belvaren.zscj.utils.others.BaseDataService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

public class NetworkTest extends BackendTest {

    @Test
    public void registeredUserLogsInAndWrongPasswordIsRefused() throws Exception {
        JSONObject reg = BaseDataService.userRegister("13900000009", "secret1");
        assertEquals(100, reg.getInt("code"));
        assertNotEquals(100, BaseDataService.userRegister("13900000009", "other1").getInt("code"));

        JSONObject login = BaseDataService.userLogin("13900000009", "secret1");
        assertEquals(100, login.getInt("code"));
        // Login must return the id given at registration.
        assertEquals(reg.getString("userId"), login.getString("userId"));
        assertNotEquals(100, BaseDataService.userLogin("13900000009", "wrong").getInt("code"));
    }

    @Test
    public void fileSentAsTypeFileIsServedBack() throws Exception {
        String id = user("13900000008", "secret1").getString("userId");
        File icon = File.createTempFile("icon", ".jpg");
        // The bytes include 0xff, a zero, CR LF and "--", which are not valid UTF-8 and resemble a
        // multipart delimiter, so the upload has to be carried and split as raw bytes.
        byte[] bytes = {1, 2, 3, (byte) 0xff, 0, '\r', '\n', '-', '-'};
        Files.write(icon.toPath(), bytes);

        assertEquals(100, BaseDataService.savePersonalInfo(id, icon.getPath(), "昵称", "", "1", "0", "")
                .getInt("code"));
        JSONObject me = BaseDataService.getPersonalInfo(id).getJSONArray("results").getJSONObject(0);
        assertEquals("昵称", me.getString("userName"));
        // The profile's icon field holds the name the file was stored under, and the file is
        // fetched from the image address.
        InputStream in = new URL(Define.BASE_IMG_ADDR + me.getString("icon")).openStream();
        byte[] back = new byte[64];
        int n = in.read(back);
        in.close();
        // Only the n bytes read are compared, since the 64-byte buffer leaves room beyond the 9
        // sent.
        assertArrayEquals(bytes, java.util.Arrays.copyOf(back, n));
    }

    @Test
    public void stoppedServerGivesNetConnectionException() throws Exception {
        backend.stop();
        try {
            BaseDataService.userLogin("13900000009", "secret1");
            // Reached only if no exception was thrown.
            fail();
        } catch (NetConnectionException expected) {
        }
    }
}
