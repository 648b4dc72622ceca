// Part of the backend stand-in (see Backend): the paths of disclosures, my disclosures, my comments.
// Tables: momentCategories (categoryId, categoryName); moments (momentId, userId, categoryId, content,
// address, imgs = comma-separated file names, video, videoImg, createDate, state "0" under review /
// "1" approved / "2" rejected, refuseMsg, viewNum); momentLikes (momentId, userId); momentComments
// (commentId, momentId, userId, content, createDate, state as for moments). New posts and comments
// wait for review (state "0"), as the app tells its user; only approved ones are listed and counted.
// BenefitApi adds its public-benefit moments (welfare "1", no category or state) to the same tables; their
// detail is answered here too.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DiscloseApi {

    static void register(final Backend b) {
        final Store s = b.store;
        b.on("ChangjiService/moment/choseCategory.do", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : s.table("momentCategories")) {
                out.put(new JSONObject().put("categoryId", c.getString("categoryId"))
                        .put("categoryName", c.getString("categoryName")));
            }
            return Backend.code(100).put("results", out);
        });
        b.on("ChangjiService/moment/momentListData.do", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : newest(s.where("moments", "categoryId", r.get("categoryId")))) {
                if ("1".equals(m.optString("state"))) {
                    rows.add(m);
                }
            }
            JSONArray out = new JSONArray();
            JSONArray page = Store.page(rows, r.num("page", 1), r.num("pageSize", 8));
            for (int i = 0; i < page.length(); i++) {
                JSONObject m = page.getJSONObject(i);
                out.put(moment(s, m, r.get("userId")).put("imgList", imgList(m))
                        .put("commentNum", String.valueOf(approved(s, m).size())));
            }
            return Backend.code(100).put("results", out);
        });
        b.on("ChangjiService/moment/likeMoment.do", r -> {
            JSONObject m = s.find("moments", "momentId", r.get("momentId"));
            if (m == null || s.find("users", "userId", r.get("userId")) == null) {
                return Backend.code(102);
            }
            for (JSONObject like : s.where("momentLikes", "momentId", m.getString("momentId"))) {
                if (like.getString("userId").equals(r.get("userId"))) {
                    s.table("momentLikes").remove(like);
                    return Backend.code(101);
                }
            }
            s.add("momentLikes", new JSONObject().put("momentId", m.getString("momentId")).put("userId", r.get("userId")));
            return Backend.code(100);
        });
        b.on("ChangjiService/moment/getMomentDetail.do", r -> {
            JSONObject m = s.find("moments", "momentId", r.get("momentId"));
            if (m == null) {
                return Backend.code(101);
            }
            m.put("viewNum", m.optInt("viewNum") + 1);
            JSONArray comments = new JSONArray();
            for (JSONObject c : newest(approved(s, m))) {
                comments.put(new JSONObject().put("commentId", c.getString("commentId"))
                        .put("icon", icon(s, c.getString("userId")))
                        .put("userName", userName(s, c.getString("userId")))
                        .put("createDate", c.getString("createDate")).put("content", c.getString("content")));
            }
            JSONObject d = moment(s, m, r.get("userId")).put("imgs", String.join(",", names(m)))
                    .put("viewNum", String.valueOf(m.getInt("viewNum"))).put("commentList", comments);
            d.put("likedNum", d.remove("likeNum"));
            return Backend.code(100).put("results", new JSONArray().put(d));
        });
        b.on("ChangjiService/moment/toTweet.do", r -> {
            if (s.find("users", "userId", r.get("userId")) == null || r.get("content").isEmpty()
                    || s.find("momentCategories", "categoryId", r.get("categoryId")) == null) {
                return Backend.code(101);
            }
            boolean video = !r.get("Video").isEmpty();
            StringBuilder imgs = new StringBuilder();
            for (int i = 0; !video && r.form.containsKey("Img" + i); i++) {
                imgs.append(i == 0 ? "" : ",").append(r.get("Img" + i));
            }
            s.add("moments", new JSONObject().put("momentId", s.newId()).put("userId", r.get("userId"))
                    .put("categoryId", r.get("categoryId")).put("content", r.get("content"))
                    .put("address", r.get("address")).put("imgs", imgs.toString()).put("video", r.get("Video"))
                    .put("videoImg", video ? r.get("Img0") : "").put("createDate", now())
                    .put("state", "0").put("refuseMsg", "").put("viewNum", 0));
            return Backend.code(100);
        });
        b.on("ChangjiService/moment/addMomentComment.do", r -> {
            if (s.find("users", "userId", r.get("userId")) == null || r.get("content").isEmpty()
                    || s.find("moments", "momentId", r.get("momentId")) == null) {
                return Backend.code(101);
            }
            JSONObject c = s.add("momentComments", new JSONObject().put("commentId", s.newId())
                    .put("momentId", r.get("momentId")).put("userId", r.get("userId"))
                    .put("content", r.get("content")).put("createDate", now()).put("state", "0"));
            return Backend.code(100).put("commentId", c.getString("commentId"));
        });
        b.on("ChangjiService/system/myMoment.do", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : newest(s.where("moments", "userId", r.get("userId")))) {
                if (m.optString("state").equals(r.get("state"))) {
                    rows.add(m);
                }
            }
            JSONArray out = new JSONArray();
            JSONArray page = Store.page(rows, r.num("page", 1), r.num("pageSize", 8));
            for (int i = 0; i < page.length(); i++) {
                JSONObject m = page.getJSONObject(i);
                JSONObject c = s.find("momentCategories", "categoryId", m.optString("categoryId"));
                out.put(moment(s, m, r.get("userId")).put("imgList", imgList(m))
                        .put("category", c == null ? "" : c.getString("categoryName"))
                        .put("refuseMsg", m.optString("refuseMsg")));
            }
            return Backend.code(100).put("results", out);
        });
        b.on("ChangjiService/system/myMomentComment.do", r -> {
            JSONArray out = new JSONArray();
            JSONArray page = Store.page(newest(s.where("momentComments", "userId", r.get("userId"))),
                    r.num("page", 1), r.num("pageSize", 8));
            for (int i = 0; i < page.length(); i++) {
                JSONObject c = page.getJSONObject(i);
                JSONObject m = s.find("moments", "momentId", c.getString("momentId"));
                List<String> imgs = m == null ? new ArrayList<String>() : names(m);
                out.put(new JSONObject().put("momentId", c.getString("momentId")).put("content", c.getString("content"))
                        .put("icon", m == null ? "" : !m.optString("videoImg").isEmpty() ? m.getString("videoImg")
                                : imgs.isEmpty() ? "" : imgs.get(0))
                        .put("momentTXT", m == null ? "" : m.getString("content"))
                        .put("state", c.getString("state")).put("createDate", c.getString("createDate")));
            }
            return Backend.code(100).put("results", out);
        });
        // The page a shared link opens (an HTML page, not JSON): where to get the app.
        b.on("ChangjiService/system/jumpXz.do", r ->
                "<html><head><meta charset=\"UTF-8\"></head><body><p>下载客户端查看更多爆料</p></body></html>");
        b.on("ChangjiService/system/myNewsComment.do", r -> myComments(s, r, "newsId", "news", "newsId", "newsId"));
        b.on("ChangjiService/system/mySpecialComment.do", r -> myComments(s, r, "specialId", "news", "newsId", "newsId"));
        b.on("ChangjiService/system/myVoteComment.do", r -> myComments(s, r, "voteId", "votes", "voteId", "voteId"));
    }

    /**
     * The user's comments on one kind of item (rows of NewsApi's comments table holding the key
     * field), each with the item's title and first image from its table (whose id field is itemId;
     * a topic is a row of news); the item's id goes out under outKey.
     */
    static JSONObject myComments(Store s, Backend.Request r, String key, String items, String itemId, String outKey)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : newest(s.where("comments", "userId", r.get("userId")))) {
            if (!c.optString(key).isEmpty()) {
                rows.add(c);
            }
        }
        JSONArray out = new JSONArray();
        JSONArray page = Store.page(rows, r.num("page", 1), r.num("pageSize", 8));
        for (int i = 0; i < page.length(); i++) {
            JSONObject c = page.getJSONObject(i);
            JSONObject item = s.find(items, itemId, c.getString(key));
            out.put(new JSONObject().put(outKey, c.getString(key)).put("content", c.getString("content"))
                    .put("icon", item == null ? "" : item.optString("img").split(",")[0])
                    .put("title", item == null ? "" : item.optString("title"))
                    .put("state", c.optString("state", "1")).put("createDate", c.optString("createDate")));
        }
        return Backend.code(100).put("results", out);
    }

    /** The fields the list, the detail and "my disclosures" share, as the viewer (userId) sees them. */
    static JSONObject moment(Store s, JSONObject m, String userId) throws JSONException {
        String id = m.getString("momentId");
        boolean liked = false;
        for (JSONObject like : s.where("momentLikes", "momentId", id)) {
            liked |= like.getString("userId").equals(userId);
        }
        List<String> imgs = names(m);
        return new JSONObject().put("momentId", id).put("icon", icon(s, m.getString("userId")))
                .put("userName", userName(s, m.getString("userId"))).put("createDate", m.getString("createDate"))
                .put("content", m.getString("content")).put("address", m.optString("address"))
                .put("video", m.optString("video")).put("videoImg", m.optString("videoImg"))
                .put("isLiked", liked ? "red" : "gray")
                .put("likeNum", String.valueOf(s.where("momentLikes", "momentId", id).size()))
                .put("shareTitle", m.getString("content").length() > 20 ? m.getString("content").substring(0, 20)
                        : m.getString("content"))
                .put("shareIntroduce", m.getString("content"))
                .put("shareImg", !m.optString("videoImg").isEmpty() ? m.getString("videoImg")
                        : imgs.isEmpty() ? "" : imgs.get(0));
    }

    /** The approved comments of a moment, in store order. */
    static List<JSONObject> approved(Store s, JSONObject m) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : s.where("momentComments", "momentId", m.getString("momentId"))) {
            if ("1".equals(c.optString("state"))) {
                out.add(c);
            }
        }
        return out;
    }

    /** The moment's image file names (BenefitApi's public-benefit moments keep them in imgList). */
    static List<String> names(JSONObject m) {
        List<String> out = new ArrayList<>();
        JSONArray list = m.optJSONArray("imgList");
        for (int i = 0; list != null && i < list.length(); i++) {
            out.add(list.optJSONObject(i).optString("img"));
        }
        for (String n : m.optString("imgs").split(",")) {
            if (!n.isEmpty()) {
                out.add(n);
            }
        }
        return out;
    }

    static JSONArray imgList(JSONObject m) throws JSONException {
        JSONArray out = new JSONArray();
        for (String n : names(m)) {
            out.put(new JSONObject().put("img", n));
        }
        return out;
    }

    /** The name shown for a user: the nickname, else the phone number. */
    static String userName(Store s, String userId) {
        JSONObject u = s.find("users", "userId", userId);
        if (u == null) {
            return "";
        }
        return u.optString("userName").isEmpty() ? u.optString("mobile") : u.optString("userName");
    }

    static String icon(Store s, String userId) {
        JSONObject u = s.find("users", "userId", userId);
        return u == null ? "" : u.optString("icon");
    }

    /** Newest first by createDate; among equal dates, the later added first. */
    static List<JSONObject> newest(List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<>(rows);
        Collections.reverse(out);
        Collections.sort(out, (x, y) -> y.optString("createDate").compareTo(x.optString("createDate")));
        return out;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
