// Part of the backend stand-in (see Backend): the paths of area G1: start, login and account.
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
    }

    /** The name of the department with that id, from the cities table, or "". */
    static String departmentName(Store s, String id) throws org.json.JSONException {
        for (JSONObject city : s.table("cities")) {
            JSONArray deps = city.getJSONArray("departmentList");
            for (int i = 0; i < deps.length(); i++) {
                if (deps.getJSONObject(i).optString("departmentId").equals(id)) {
                    return deps.getJSONObject(i).getString("depName");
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
