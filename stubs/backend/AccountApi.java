// Part of the backend stand-in (see Backend): the paths of start, login and account.
package backend;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountApi {

    /** The user row's field holding the uid bound for a platform: 1 Weibo, 2 WeChat, 3 QQ. */
    static String platformField(String platform) {
        return "1".equals(platform) ? "weiboUID" : "2".equals(platform) ? "wxUID" : "qqUID";
    }

    static void register(final Backend b) {
        final Store s = b.store;
        b.on("ChangjiService/system/AD.do", r ->
                Backend.code(100).put("results", new JSONArray(s.table("ads"))));
        b.on("ChangjiService/system/loginCheck.do", r -> {
            JSONObject u = s.find("users", "mobile", r.get("loginName"));
            if (u == null || !u.optString("pwd").equals(r.get("pwd"))) {
                return Backend.code(101);
            }
            return Backend.code(100).put("userId", u.getString("userId"))
                    .put("isActor", u.optInt("isActor")).put("completeInfo", u.optInt("completeInfo"));
        });
        b.on("ChangjiService/system/enroll.do", r -> {
            if (r.get("mobile").isEmpty() || s.find("users", "mobile", r.get("mobile")) != null) {
                return Backend.code(101);
            }
            JSONObject u = s.add("users", new JSONObject().put("userId", s.newId())
                    .put("mobile", r.get("mobile")).put("pwd", r.get("pwd")));
            return Backend.code(100).put("userId", u.getString("userId"));
        });
        b.on("ChangjiService/system/thirdPartyLogin.do", r -> {
            JSONObject u = r.get("UID").isEmpty() ? null
                    : s.find("users", platformField(r.get("platform")), r.get("UID"));
            return u == null ? Backend.code(101) : Backend.code(100).put("userId", u.getString("userId"));
        });
        b.on("ChangjiService/system/getPersonalData.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            if (u == null) {
                return Backend.code(101);
            }
            JSONObject p = new JSONObject(u.toString());
            p.remove("pwd");
            for (String f : new String[]{"balance", "goldCoins", "cardVoucherNum"}) {
                p.put(f, u.optString(f, "0"));
            }
            p.put("cityAndDepList", new JSONArray(s.table("cities")));
            return Backend.code(100).put("results", new JSONArray().put(p));
        });
        b.on("ChangjiService/system/savePersonalData.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            if (u == null) {
                return Backend.code(101);
            }
            for (String f : new String[]{"userName", "realName", "sex", "isMember"}) {
                u.put(f, r.get(f));
            }
            if (!r.get("department").isEmpty()) {
                u.put("departmentId", r.get("department")).put("department", departmentName(s, r.get("department")));
            }
            if (r.form.containsKey("Img0")) {
                u.put("icon", r.get("Img0"));
            }
            return Backend.code(100);
        });
        b.on("ChangjiService/system/getVersion.do", r -> {
            List<JSONObject> versions = s.table("versions");
            JSONObject newest = versions.isEmpty() ? null : versions.get(versions.size() - 1);
            if (newest != null && compare(newest.getString("version"), r.get("version")) > 0) {
                return Backend.code(102).put("version", newest.getString("version"))
                        .put("msg", newest.optString("msg")).put("url", newest.getString("url"));
            }
            return Backend.code(100).put("version", r.get("version")).put("msg", "");
        });
        // The "SMS" the app asks for: kept in the sms table when its signature matches.
        b.on("ChangjiService/system/yanzhengma.do", r -> {
            String sign = "appkey=" + r.get("appkey") + ",appsecret=" + r.get("appsecret") + ",version="
                    + r.get("version") + ",platform=" + r.get("platform") + ",mobile=" + r.get("mobile")
                    + ",code=" + r.get("code");
            if (r.get("mobile").isEmpty() || !md5(sign).equals(r.get("vercode"))) {
                return Backend.code(101);
            }
            s.add("sms", new JSONObject().put("mobile", r.get("mobile")).put("code", r.get("code")));
            return Backend.code(100);
        });
        b.on("ChangjiService/system/savePassword.do", r -> {
            JSONObject u = s.find("users", "mobile", r.get("mobile"));
            if (u == null || r.get("newPwd").isEmpty()) {
                return Backend.code(101);
            }
            u.put("pwd", r.get("newPwd"));
            return Backend.code(100);
        });
        b.on("ChangjiService/system/changePassword.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            if (u == null || !u.optString("pwd").equals(r.get("oldPwd")) || r.get("newPwd").isEmpty()) {
                return Backend.code(101);
            }
            u.put("pwd", r.get("newPwd"));
            return Backend.code(100);
        });
        // Binds the uid to the user with that phone, who is made (nickname, avatar) if there is none.
        b.on("ChangjiService/system/bindingTPLogin.do", r -> {
            String field = platformField(r.get("platform"));
            JSONObject owner = s.find("users", field, r.get("UID"));
            JSONObject u = s.find("users", "mobile", r.get("mobile"));
            if (r.get("mobile").isEmpty() || r.get("UID").isEmpty() || !r.get("platform").matches("[123]")
                    || owner != null && owner != u) {
                return Backend.code(101);
            }
            if (u == null) {
                u = s.add("users", new JSONObject().put("userId", s.newId()).put("mobile", r.get("mobile"))
                        .put("userName", r.get("nickName")).put("icon", r.get("Img0")));
            }
            u.put(field, r.get("UID"));
            return Backend.code(100);
        });
        b.on("ChangjiService/system/SAM.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            if (u == null) {
                return Backend.code(101);
            }
            return Backend.code(100).put("mobile", u.optString("mobile"))
                    .put("weiboUID", bound(u, "1")).put("wxUID", bound(u, "2")).put("qqUID", bound(u, "3"));
        });
        b.on("ChangjiService/system/Unpinless.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            if (u == null || bound(u, r.get("platform")) == 0) {
                return Backend.code(101);
            }
            u.remove(platformField(r.get("platform")));
            return Backend.code(100);
        });
        b.on("ChangjiService/system/aboutUs.do", r -> s.table("about").isEmpty() ? Backend.code(101)
                : Backend.code(100).put("results", new JSONArray().put(s.table("about").get(0))));
        b.on("ChangjiService/system/systemMessage.do", r -> Backend.code(100).put("results",
                Store.page(s.table("messages"), r.num("page", 1), r.num("pageSize", 8))));
        b.on("ChangjiService/system/systemMessageInfo.do", r -> {
            JSONObject m = s.find("messages", "messageId", r.get("messageId"));
            return m == null ? Backend.code(101) : Backend.code(100).put("message", m.optString("message"));
        });
    }

    /** 1 when the user has a uid bound for the platform, else 0. */
    static int bound(JSONObject u, String platform) {
        return platform.matches("[123]") && !u.optString(platformField(platform)).isEmpty() ? 1 : 0;
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** The city and name of the department with that id, as the work unit shows, from the cities table, or "". */
    static String departmentName(Store s, String id) throws org.json.JSONException {
        for (JSONObject city : s.table("cities")) {
            JSONArray deps = city.getJSONArray("departmentList");
            for (int i = 0; i < deps.length(); i++) {
                if (deps.getJSONObject(i).optString("departmentId").equals(id)) {
                    return city.getString("areaName") + deps.getJSONObject(i).getString("depName");
                }
            }
        }
        return "";
    }

    /** Compares dotted version names part by part as numbers. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
