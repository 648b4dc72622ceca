// Part of the backend stand-in (see Backend): the paths of public benefit, moments, rankings, my service, my publish, votes.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tables: welfares (activities: welfareId, img, title, introduce, place, areaName, orgName, serviceObj,
 * wantedNum, state "1".."5", time = hours, longitude, latitude, startDate, endDate, signStartTime,
 * signEndTime), welfareJoins (welfareId, userId, signed 0/1), welfareBanners, shuoshuoBanners,
 * organizations (departmentName, type "1" 公益组织 / "2" 州直), personalWelfares (what users declare),
 * moments (welfare "1" marks the benefit ones; imgs = comma-separated names, as the disclosure paths keep
 * them), momentLikes, momentComments, votes (voteId, title,
 * content, type, options [{id, txt}]), voteAnswers (voteId, userId, id), comments (voteId, ...).
 */
class BenefitApi {

    static void register(final Backend b) {
        final Store s = b.store;
        b.on("ChangjiService/system/yesIdo.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            if (u == null) {
                return Backend.code(101);
            }
            u.put("isActor", 1);
            return Backend.code(100);
        });
        b.on("ChangjiService/welfare/getDepartmentList.do", r ->
                Backend.code(100).put("cityAndDepList", new JSONArray(s.table("cities"))));
        b.on("ChangjiService/system/saveMyInfo.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            if (u == null || r.get("realName").isEmpty() || r.get("department").isEmpty()) {
                return Backend.code(101);
            }
            u.put("realName", r.get("realName")).put("sex", r.get("sex")).put("departmentId", r.get("department"))
                    .put("department", AccountApi.departmentName(s, r.get("department")))
                    .put("isActor", 1).put("completeInfo", 1);
            return Backend.code(100);
        });
        b.on("ChangjiService/system/welfareBanner.do", r ->
                Backend.code(100).put("results", new JSONArray(s.table("welfareBanners"))));
        b.on("ChangjiService/system/shuoshuoBanner.do", r ->
                Backend.code(100).put("results", new JSONArray(s.table("shuoshuoBanners"))));
        b.on("ChangjiService/system/publicActivities.do", r -> {
            List<JSONObject> rows = new ArrayList<>();
            int hours = 0;
            for (JSONObject w : s.table("welfares")) {
                rows.add(listRow(s, w));
                hours += w.optInt("time") * signed(s, w.getString("welfareId"));
            }
            return Backend.code(100).put("totleTime", hours)
                    .put("peopleNum", s.where("users", "isActor", "1").size())
                    .put("results", Store.page(rows, r.num("page", 1), r.num("pageSize", 8)));
        });
        b.on("ChangjiService/system/actParticulars.do", r -> {
            JSONObject w = s.find("welfares", "welfareId", r.get("welfareId"));
            if (w == null) {
                return Backend.code(101);
            }
            JSONObject j = join(s, w.getString("welfareId"), r.get("userId"));
            JSONObject out = new JSONObject(w.toString()).put("peopleNum", s.where("welfareJoins", "welfareId",
                    w.getString("welfareId")).size())
                    .put("baomingState", j == null ? 0 : 1).put("qiandaoState", j == null ? 0 : j.optInt("signed"));
            return Backend.code(100).put("results", new JSONArray().put(out));
        });
        b.on("ChangjiService/system/signup.do", r -> {
            JSONObject w = s.find("welfares", "welfareId", r.get("welfareId"));
            if (w == null || !volunteer(s, r.get("userId")) || !"2".equals(w.optString("state"))) {
                return Backend.code(102);
            }
            if (join(s, r.get("welfareId"), r.get("userId")) == null) {
                if (s.where("welfareJoins", "welfareId", r.get("welfareId")).size() >= w.optInt("wantedNum")) {
                    return Backend.code(101);
                }
                s.add("welfareJoins", new JSONObject().put("welfareId", r.get("welfareId"))
                        .put("userId", r.get("userId")).put("signed", 0));
            }
            return Backend.code(100);
        });
        // Checking in needs a sign-up; the distance is checked by the app.
        b.on("ChangjiService/system/qiandao.do", r -> {
            JSONObject j = join(s, r.get("welfareId"), r.get("userId"));
            if (j == null || !volunteer(s, r.get("userId"))) {
                return Backend.code(101);
            }
            j.put("signed", 1);
            return Backend.code(100);
        });
        b.on("ChangjiService/welfare/toTweet.do", r -> {
            if (s.find("users", "userId", r.get("userId")) == null || r.get("content").trim().isEmpty()) {
                return Backend.code(101);
            }
            boolean video = !r.get("Video").isEmpty();
            StringBuilder imgs = new StringBuilder();
            for (int i = 0; !video && r.form.containsKey("Img" + i); i++) {
                imgs.append(i == 0 ? "" : ",").append(r.get("Img" + i));
            }
            s.add("moments", new JSONObject().put("momentId", s.newId()).put("userId", r.get("userId"))
                    .put("welfare", "1").put("content", r.get("content")).put("address", r.get("address"))
                    .put("imgs", imgs.toString()).put("video", r.get("Video"))
                    .put("videoImg", video ? r.get("Img0") : "").put("createDate", NewsApi.now()).put("viewNum", 0));
            return Backend.code(100);
        });
        // Newest first; type "2" only the user's own.
        b.on("ChangjiService/welfare/momentListData.do", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : s.where("moments", "welfare", "1")) {
                if ("2".equals(r.get("type")) && !m.optString("userId").equals(r.get("userId"))) {
                    continue;
                }
                String id = m.getString("momentId");
                JSONObject u = s.find("users", "userId", m.optString("userId"));
                JSONArray imgList = new JSONArray();
                for (String img : m.optString("imgs").split(",")) {
                    if (!img.isEmpty()) {
                        imgList.put(new JSONObject().put("img", img));
                    }
                }
                int comments = 0;
                for (JSONObject c : s.where("momentComments", "momentId", id)) {
                    comments += "1".equals(c.optString("state")) ? 1 : 0;
                }
                rows.add(0, new JSONObject().put("momentId", id).put("content", m.optString("content"))
                        .put("address", m.optString("address")).put("createDate", m.optString("createDate"))
                        .put("video", m.optString("video")).put("videoImg", m.optString("videoImg"))
                        .put("imgList", imgList).put("userName", u == null ? "" : u.optString("userName"))
                        .put("icon", u == null ? "" : u.optString("icon"))
                        .put("isLiked", liked(s, id, r.get("userId")) ? "red" : "gray")
                        .put("likeNum", String.valueOf(s.where("momentLikes", "momentId", id).size()))
                        .put("commentNum", String.valueOf(comments)));
            }
            return Backend.code(100).put("results", Store.page(rows, r.num("page", 1), r.num("pageSize", 8)));
        });
        b.on("ChangjiService/welfare/personalRank.do", r ->
                Backend.code(100).put("results", Store.page(people(s), r.num("page", 1), r.num("pageSize", 8))));
        b.on("ChangjiService/welfare/areaRank.do", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : s.table("cities")) {
                rows.add(totals(s, "areaName", c.getString("areaName")).put("areaName", c.getString("areaName")));
            }
            return Backend.code(100).put("results", new JSONArray(ranked(rows)));
        });
        b.on("ChangjiService/welfare/organizationRank.do", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject o : s.where("organizations", "type", r.get("type"))) {
                String name = o.getString("departmentName");
                rows.add(totals(s, "orgName", name).put("departmentName", name));
            }
            return Backend.code(100).put("results", Store.page(ranked(rows), r.num("page", 1), r.num("pageSize", 8)));
        });
        // The user's hours (from the activities checked in) and place in the personal ranking.
        b.on("ChangjiService/system/myWelfareInfo.do", r -> {
            JSONObject me = new JSONObject().put("num", "0").put("rank", "");
            for (JSONObject p : people(s)) {
                if (p.getString("userId").equals(r.get("userId"))) {
                    me.put("num", p.getString("time")).put("rank", p.getString("rank"));
                }
            }
            return Backend.code(100).put("results", new JSONArray().put(me));
        });
        // state "1" 已报名 (activity not started yet), "2" 进行中, "3" 已结束.
        b.on("ChangjiService/system/myWelfareService.do", r -> {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject j : s.where("welfareJoins", "userId", r.get("userId"))) {
                JSONObject w = s.find("welfares", "welfareId", j.optString("welfareId"));
                int st = w == null ? 0 : w.optInt("state");
                if (w != null && String.valueOf(st <= 3 ? 1 : st - 2).equals(r.get("state"))) {
                    mine.add(listRow(s, w));
                }
            }
            return Backend.code(100).put("results", Store.page(mine, r.num("page", 1), r.num("pageSize", 5)));
        });
        b.on("ChangjiService/welfare/personalWelfare.do", r -> {
            if (s.find("users", "userId", r.get("userId")) == null || r.get("title").trim().isEmpty()) {
                return Backend.code(101);
            }
            s.table("personalWelfares").add(0, new JSONObject().put("id", s.newId()).put("userId", r.get("userId"))
                    .put("title", r.get("title")).put("startDate", r.get("startDate")).put("endDate", r.get("endDate"))
                    .put("time", r.get("time")).put("introduce", r.get("introduce")).put("address", r.get("place"))
                    .put("imgList", imgList(r)));
            return Backend.code(100);
        });
        b.on("ChangjiService/system/myIssue.do", r -> Backend.code(100).put("results",
                Store.page(s.where("personalWelfares", "userId", r.get("userId")), r.num("page", 1), r.num("pageSize", 5))));
        b.on("ChangjiService/system/myIssueInfo.do", r -> {
            JSONObject p = s.find("personalWelfares", "id", r.get("id"));
            return p == null ? Backend.code(101) : Backend.code(100).put("results", new JSONArray().put(p));
        });
        b.on("ChangjiService/system/voteItem.do", r -> {
            JSONObject v = s.find("votes", "voteId", r.get("voteId"));
            if (v == null) {
                return Backend.code(101);
            }
            JSONArray others = new JSONArray();
            for (JSONObject o : s.table("votes")) {
                if (o != v) {
                    others.put(new JSONObject().put("voteId", o.getString("voteId")).put("title", o.optString("title")));
                }
            }
            // Comments show once approved (state "1"), newest first.
            JSONArray comments = new JSONArray();
            List<JSONObject> cs = s.where("comments", "voteId", v.getString("voteId"));
            Collections.reverse(cs);
            for (JSONObject c : cs) {
                if (!"1".equals(c.optString("state"))) {
                    continue;
                }
                JSONObject u = s.find("users", "userId", c.optString("userId"));
                comments.put(new JSONObject().put("icon", u == null ? "" : u.optString("icon"))
                        .put("userName", u == null ? "" : u.optString("userName"))
                        .put("createDate", c.optString("createDate")).put("comment", c.optString("content")));
            }
            boolean voted = !r.get("userId").isEmpty() && voted(s, v, r.get("userId"));
            return Backend.code(100).put("voteTitle", v.optString("title")).put("type", v.optInt("type", 1))
                    .put("answerNum", String.valueOf(voters(s, v).size())).put("isVoted", voted ? 2 : 1)
                    .put("selectList", results(s, v, "txt")).put("titleList", others).put("commentList", comments);
        });
        b.on("ChangjiService/system/selectOptions.do", r -> {
            JSONObject v = s.find("votes", "voteId", r.get("voteId"));
            String[] ids = r.get("idStr").isEmpty() ? new String[0] : r.get("idStr").split(",");
            if (v == null || ids.length == 0 || s.find("users", "userId", r.get("userId")) == null
                    || voted(s, v, r.get("userId")) || (v.optInt("type", 1) == 1 && ids.length > 1)) {
                return Backend.code(101);
            }
            for (String id : new LinkedHashSet<>(Arrays.asList(ids))) {
                s.add("voteAnswers", new JSONObject().put("voteId", r.get("voteId"))
                        .put("userId", r.get("userId")).put("id", id.trim()));
            }
            return Backend.code(100).put("selectList", results(s, v, "content"));
        });
        // The web page VoteInfo shows above the options: the vote's title and description.
        b.on("ChangjiService/system/vote.do", r -> {
            JSONObject v = s.find("votes", "voteId", r.get("voteId"));
            return "<html><head><meta charset=\"utf-8\"></head><body><h3>"
                    + (v == null ? "" : NewsApi.escape(v.optString("title"))) + "</h3><p>"
                    + (v == null ? "" : NewsApi.escape(v.optString("content"))) + "</p></body></html>";
        });
    }

    /** An activity as the lists show it. */
    static JSONObject listRow(Store s, JSONObject w) throws JSONException {
        String id = w.getString("welfareId");
        return new JSONObject().put("welfareId", id).put("img", w.optString("img")).put("title", w.optString("title"))
                .put("place", w.optString("place")).put("state", w.optString("state"))
                .put("startTime", w.optString("startDate")).put("endTime", w.optString("endDate"))
                .put("peopleNum", String.valueOf(s.where("welfareJoins", "welfareId", id).size()));
    }

    /** Only volunteers with a complete profile may sign up and check in. */
    static boolean volunteer(Store s, String userId) {
        JSONObject u = s.find("users", "userId", userId);
        return u != null && u.optInt("isActor") == 1 && u.optInt("completeInfo") == 1;
    }

    static JSONObject join(Store s, String welfareId, String userId) {
        for (JSONObject j : s.where("welfareJoins", "welfareId", welfareId)) {
            if (j.optString("userId").equals(userId)) {
                return j;
            }
        }
        return null;
    }

    /** How many of an activity's volunteers checked in. */
    static int signed(Store s, String welfareId) {
        int n = 0;
        for (JSONObject j : s.where("welfareJoins", "welfareId", welfareId)) {
            n += j.optInt("signed");
        }
        return n;
    }

    /** The volunteers ranked by the hours of the activities they checked in at. */
    static List<JSONObject> people(Store s) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject u : s.where("users", "isActor", "1")) {
            int num = 0, time = 0;
            for (JSONObject j : s.where("welfareJoins", "userId", u.getString("userId"))) {
                JSONObject w = s.find("welfares", "welfareId", j.optString("welfareId"));
                if (w != null && j.optInt("signed") == 1) {
                    num++;
                    time += w.optInt("time");
                }
            }
            rows.add(new JSONObject().put("userId", u.getString("userId")).put("userName", u.optString("userName"))
                    .put("realName", u.optString("realName")).put("icon", u.optString("icon"))
                    .put("num", num).put("time", time));
        }
        return ranked(rows);
    }

    /** num = activities whose field has the value; time = the volunteer hours checked in on them. */
    static JSONObject totals(Store s, String field, String value) throws JSONException {
        int time = 0;
        List<JSONObject> ws = s.where("welfares", field, value);
        for (JSONObject w : ws) {
            time += w.optInt("time") * signed(s, w.getString("welfareId"));
        }
        return new JSONObject().put("num", ws.size()).put("time", time);
    }

    /** Sorts by hours then projects, most first, and numbers the ranks from "1". */
    static List<JSONObject> ranked(List<JSONObject> rows) throws JSONException {
        Collections.sort(rows, (a, c) -> a.optInt("time") != c.optInt("time") ? c.optInt("time") - a.optInt("time")
                : c.optInt("num") - a.optInt("num"));
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i);
            row.put("rank", String.valueOf(i + 1)).put("num", row.optString("num")).put("time", row.optString("time"));
        }
        return rows;
    }

    static boolean liked(Store s, String momentId, String userId) {
        for (JSONObject l : s.where("momentLikes", "momentId", momentId)) {
            if (l.optString("userId").equals(userId)) {
                return true;
            }
        }
        return false;
    }

    static Set<String> voters(Store s, JSONObject v) throws JSONException {
        Set<String> users = new LinkedHashSet<>();
        for (JSONObject a : s.where("voteAnswers", "voteId", v.getString("voteId"))) {
            users.add(a.optString("userId"));
        }
        return users;
    }

    static boolean voted(Store s, JSONObject v, String userId) throws JSONException {
        return voters(s, v).contains(userId);
    }

    /** Each option with its share of all answers, in percent, its text under the given key. */
    static JSONArray results(Store s, JSONObject v, String textKey) throws JSONException {
        List<JSONObject> answers = s.where("voteAnswers", "voteId", v.getString("voteId"));
        JSONArray options = v.optJSONArray("options");
        JSONArray out = new JSONArray();
        for (int i = 0; options != null && i < options.length(); i++) {
            String id = options.getJSONObject(i).getString("id");
            int n = 0;
            for (JSONObject a : answers) {
                n += a.optString("id").equals(id) ? 1 : 0;
            }
            out.put(new JSONObject().put("id", id).put(textKey, options.getJSONObject(i).optString("txt"))
                    .put("percent", String.valueOf(answers.isEmpty() ? 0 : Math.round(n * 100f / answers.size()))));
        }
        return out;
    }

    /** The uploaded pictures Img0, Img1, ... as [{img}]. */
    static JSONArray imgList(Backend.Request r) throws JSONException {
        JSONArray imgs = new JSONArray();
        for (int i = 0; r.form.containsKey("Img" + i); i++) {
            imgs.put(new JSONObject().put("img", r.get("Img" + i)));
        }
        return imgs;
    }
}
