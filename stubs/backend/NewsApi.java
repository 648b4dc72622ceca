// Part of the backend stand-in (see Backend): the paths of home, news channels, articles, topics, search.
// Tables: banners (categoryId "" = home), categories (type "1" news / "2" other section, sticky "1" = fixed,
// isDefault "1" = chosen for users who saved no choice), userChannels (userId, type, idStr), news (type "1"
// one image, "2" images, "3" a topic; an article of a topic has specialId and itemName), comments (newsId,
// specialId or voteId; state "0" waits for review, "1" is shown), likes, collections, reads, hotWords,
// videoCategories, votes (BenefitApi's data), admires (userId, newsId, money: the tips on an article). Points earned
// here go to the user's goldCoins with an integrals row (type "1" reading, "2" comment, "3" share).
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NewsApi {

    static final String SYS = "ChangjiService/system/";

    static void register(final Backend b) {
        final Store s = b.store;
        b.on(SYS + "shouyeBanner.do", r -> Backend.code(100).put("results", banners(s, "")));
        b.on(SYS + "getBanner.do", r -> {
            JSONArray a = banners(s, r.get("categoryId"));
            return a.length() == 0 ? Backend.code(101) : Backend.code(100).put("results", a);
        });
        b.on(SYS + "home.do", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject c : channels(s, r.get("userId"), r.get("type"))) {
                a.put(category(c));
            }
            return Backend.code(100).put("results", a);
        });
        b.on(SYS + "getAllCategory.do", r -> {
            JSONArray sticky = new JSONArray(), chosen = new JSONArray(), rest = new JSONArray();
            List<JSONObject> mine = channels(s, r.get("userId"), r.get("type"));
            for (JSONObject c : mine) {
                (isSticky(c) ? sticky : chosen).put(category(c));
            }
            for (JSONObject c : s.where("categories", "type", r.get("type"))) {
                if (!mine.contains(c)) {
                    rest.put(category(c));
                }
            }
            return Backend.code(100).put("results", sticky).put("results2", chosen).put("results3", rest);
        });
        b.on(SYS + "changeNewsChannel.do", r -> {
            String type = r.get("type");
            if (s.find("users", "userId", r.get("userId")) == null || type.isEmpty()) {
                return Backend.code(101);
            }
            List<String> ids = r.get("idStr").isEmpty() ? new ArrayList<>() : Arrays.asList(r.get("idStr").split(","));
            for (String id : ids) {
                JSONObject c = s.find("categories", "categoryId", id);
                if (c == null || !type.equals(c.optString("type")) || isSticky(c)) {
                    return Backend.code(101);
                }
            }
            JSONObject row = userChannels(s, r.get("userId"), type);
            if (row == null) {
                row = s.add("userChannels", new JSONObject().put("userId", r.get("userId")).put("type", type));
            }
            row.put("idStr", r.get("idStr"));
            return Backend.code(100);
        });
        b.on(SYS + "homeNews.do", r -> {
            List<String> ids = new ArrayList<>();
            for (JSONObject c : channels(s, r.get("userId"), "1")) {
                ids.add(c.getString("categoryId"));
            }
            List<JSONObject> hot = new ArrayList<>();
            for (JSONObject n : s.table("news")) {
                if (ids.contains(n.optString("categoryId"))) {
                    hot.add(n);
                }
            }
            hot.sort((x, y) -> y.optInt("viewNum") - x.optInt("viewNum"));
            return list(s, hot, r);
        });
        b.on(SYS + "news.do", r -> list(s, newest(s.where("news", "categoryId", r.get("categoryId"))), r));
        b.on(SYS + "search.do", r -> {
            String word = r.get("content").trim();
            if (word.isEmpty()) {
                return Backend.code(101);
            }
            if (r.num("page", 1) <= 1) {
                JSONObject h = s.find("hotWords", "word", word);
                if (h == null) {
                    h = s.add("hotWords", new JSONObject().put("word", word));
                }
                h.put("count", String.valueOf(h.optInt("count") + 1));
            }
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject n : s.table("news")) {
                if (n.optString("title").toLowerCase().contains(word.toLowerCase())) {
                    found.add(n);
                }
            }
            return list(s, newest(found), r);
        });
        b.on(SYS + "getHotWords.do", r -> {
            List<JSONObject> words = new ArrayList<>(s.table("hotWords"));
            words.sort((x, y) -> y.optInt("count") - x.optInt("count"));
            JSONArray a = new JSONArray();
            for (int i = 0; i < words.size() && i < 10; i++) {
                a.put(new JSONObject().put("word", words.get(i).getString("word")));
            }
            return Backend.code(100).put("results", a);
        });
        b.on(SYS + "getVideoCategory.do", r -> Backend.code(100).put("results", new JSONArray(s.table("videoCategories"))));
        b.on(SYS + "voteList.do", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject v : s.table("votes")) {
                a.put(new JSONObject().put("voteId", v.getString("voteId")).put("title", v.optString("title"))
                        .put("img", v.optString("img")));
            }
            return Backend.code(100).put("results", a);
        });
        b.on(SYS + "newsInfo.do", r -> {
            JSONObject n = s.find("news", "newsId", r.get("newsId"));
            if (n == null) {
                return Backend.code(101);
            }
            String userId = r.get("userId");
            JSONObject user = s.find("users", "userId", userId);
            // type "1" is a reading: it counts a view, and the first reading of an article earns a gold coin.
            if ("1".equals(r.get("type"))) {
                n.put("viewNum", String.valueOf(n.optInt("viewNum") + 1));
                if (user != null && !has(s, "reads", userId, "newsId", n.getString("newsId"))) {
                    s.add("reads", new JSONObject().put("userId", userId).put("newsId", n.getString("newsId")));
                    gold(s, user, "1", 1);
                }
            }
            JSONArray tippers = new JSONArray();
            for (JSONObject t : s.where("admires", "newsId", n.getString("newsId"))) {
                JSONObject u = s.find("users", "userId", t.optString("userId"));
                tippers.put(new JSONObject().put("money", t.optString("money", "0"))
                        .put("icon", u == null ? "" : u.optString("icon")));
            }
            JSONArray related = new JSONArray();
            for (JSONObject o : newest(s.where("news", "categoryId", n.optString("categoryId")))) {
                if (related.length() < 3 && o != n && !"3".equals(o.optString("type")) && !n.optString("categoryId").isEmpty()) {
                    related.put(new JSONObject().put("newsId", o.getString("newsId")).put("img", o.optString("img"))
                            .put("title", o.optString("title")).put("viewNum", o.optString("viewNum", "0"))
                            .put("commentNum", commentNum(s, o)).put("createDate", o.optString("createDate")));
                }
            }
            JSONObject info = new JSONObject().put("newsId", n.getString("newsId")).put("title", n.optString("title"))
                    .put("recommendList", related)
                    .put("isCollected", has(s, "collections", userId, "newsId", n.getString("newsId")) ? "1" : "0")
                    .put("commentResults", comments(s, "newsId", n.getString("newsId"), userId))
                    .put("shareImg", n.optString("img")).put("shareTitle", n.optString("title"))
                    .put("shareIntroduce", n.optString("introduce"));
            return Backend.code(100).put("iosShareUrl", b.url() + page(n)).put("userList", tippers)
                    .put("results", new JSONArray().put(info));
        });
        b.on(SYS + "specialInfo.do", r -> {
            JSONObject t = s.find("news", "newsId", r.get("newsId"));
            if (t == null || !"3".equals(t.optString("type"))) {
                return Backend.code(101);
            }
            String id = t.getString("newsId");
            List<String> names = new ArrayList<>();
            JSONArray items = new JSONArray();
            for (JSONObject n : s.where("news", "specialId", id)) {
                int i = names.indexOf(n.optString("itemName"));
                if (i < 0) {
                    names.add(n.optString("itemName"));
                    items.put(new JSONObject().put("itemName", n.optString("itemName")).put("shareImg", t.optString("img"))
                            .put("shareTitle", t.optString("title")).put("shareIntroduce", t.optString("introduce"))
                            .put("newsList", new JSONArray()));
                    i = names.size() - 1;
                }
                items.getJSONObject(i).getJSONArray("newsList").put(new JSONObject().put("newsId", n.getString("newsId"))
                        .put("newsImg", n.optString("img").split(",")[0]).put("title", n.optString("title"))
                        .put("viewNum", n.optString("viewNum", "0")).put("commentNum", commentNum(s, n))
                        .put("createDate", n.optString("createDate")));
            }
            return Backend.code(100).put("title", t.optString("title")).put("introduce", t.optString("introduce"))
                    .put("img", t.optString("img")).put("iosShareUrl", "/" + page(t).substring(15))
                    .put("isCollected", has(s, "collections", r.get("userId"), "specialId", id) ? 1 : 0)
                    .put("commentResults", comments(s, "specialId", id, r.get("userId"))).put("itemList", items);
        });
        b.on(SYS + "like.do", r -> {
            JSONObject c = s.find("comments", "commentId", r.get("commentId"));
            if (c == null || s.find("users", "userId", r.get("userId")) == null) {
                return Backend.code(102);
            }
            JSONObject like = mine(s, "likes", r.get("userId"), "commentId", r.get("commentId"));
            if (like != null) {
                s.table("likes").remove(like);
                return Backend.code(101);
            }
            s.add("likes", new JSONObject().put("userId", r.get("userId")).put("commentId", r.get("commentId")));
            return Backend.code(100);
        });
        b.on(SYS + "collect.do", r -> {
            String field = r.form.containsKey("specialId") ? "specialId" : "newsId";
            JSONObject n = s.find("news", "newsId", r.get(field));
            if (n == null || s.find("users", "userId", r.get("userId")) == null
                    || "specialId".equals(field) != "3".equals(n.optString("type"))) {
                return Backend.code(102);
            }
            JSONObject c = mine(s, "collections", r.get("userId"), field, r.get(field));
            if (c != null) {
                s.table("collections").remove(c);
                return Backend.code(101);
            }
            s.add("collections", new JSONObject().put("userId", r.get("userId")).put(field, r.get(field))
                    .put("createDate", now()));
            return Backend.code(100);
        });
        b.on(SYS + "addComment.do", r -> {
            JSONObject user = s.find("users", "userId", r.get("userId"));
            String field = r.form.containsKey("specialId") ? "specialId" : r.form.containsKey("voteId") ? "voteId" : "newsId";
            boolean known = "voteId".equals(field) ? s.find("votes", "voteId", r.get(field)) != null
                    : s.find("news", "newsId", r.get(field)) != null;
            if (user == null || !known || r.get("content").trim().isEmpty()) {
                return Backend.code(101);
            }
            String id = s.newId();
            s.add("comments", new JSONObject().put("commentId", id).put("userId", r.get("userId"))
                    .put(field, r.get(field)).put("content", r.get("content")).put("createDate", now()).put("state", "0"));
            gold(s, user, "2", 1);
            return Backend.code(100).put("commentId", id);
        });
        b.on(SYS + "pageShare.do", r -> {
            JSONObject user = s.find("users", "userId", r.get("userId"));
            if (user == null) {
                return Backend.code(101);
            }
            gold(s, user, "3", 2);
            return Backend.code(100);
        });
        // The article page the detail screen shows in its web view (an HTML page, not JSON).
        b.on("ChangjiService/national/recipeData.do", r -> {
            JSONObject n = s.find("news", "newsId", r.get("newsId"));
            return "<html><head><meta charset=\"UTF-8\"></head><body>"
                    + (n == null ? "" : "<h3>" + escape(n.optString("title")) + "</h3><p>"
                    + escape(n.optString("createDate")) + "</p><p>" + escape(n.optString("content", n.optString("introduce")))
                    + "</p>") + "</body></html>";
        });
    }

    /** A list path's answer: the rows' page, as the list screens read them. */
    static JSONObject list(Store s, List<JSONObject> rows, Backend.Request r) throws JSONException {
        JSONArray page = Store.page(rows, r.num("page", 1), r.num("pageSize", 8));
        JSONArray out = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject n = page.getJSONObject(i);
            JSONObject row = new JSONObject().put("newsId", n.getString("newsId")).put("type", n.optString("type", "1"))
                    .put("img", n.optString("img")).put("title", n.optString("title"))
                    .put("viewNum", n.optString("viewNum", "0")).put("commentNum", commentNum(s, n))
                    .put("createDate", n.optString("createDate"));
            if ("3".equals(n.optString("type"))) {
                row.put("specialId", n.getString("newsId"));
            }
            out.put(row);
        }
        return Backend.code(100).put("results", out);
    }

    static List<JSONObject> newest(List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<>(rows);
        out.sort((x, y) -> y.optString("createDate").compareTo(x.optString("createDate")));
        return out;
    }

    static JSONArray banners(Store s, String categoryId) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject x : s.where("banners", "categoryId", categoryId)) {
            a.put(new JSONObject().put("img", x.optString("img")).put("linkUrl", x.optString("linkUrl"))
                    .put("title", x.optString("title")).put("shareDescription", x.optString("shareDescription")));
        }
        return a;
    }

    static boolean isSticky(JSONObject c) {
        return "1".equals(c.optString("sticky"));
    }

    static JSONObject category(JSONObject c) throws JSONException {
        return new JSONObject().put("categoryId", c.getString("categoryId")).put("name", c.optString("name"));
    }

    static JSONObject userChannels(Store s, String userId, String type) {
        for (JSONObject row : s.where("userChannels", "userId", userId)) {
            if (type.equals(row.optString("type"))) {
                return row;
            }
        }
        return null;
    }

    /** The user's channels of a type: the fixed ones, then the saved choice in order (or the default ones). */
    static List<JSONObject> channels(Store s, String userId, String type) {
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> all = s.where("categories", "type", type);
        for (JSONObject c : all) {
            if (isSticky(c)) {
                out.add(c);
            }
        }
        JSONObject saved = userId.isEmpty() ? null : userChannels(s, userId, type);
        if (saved == null) {
            for (JSONObject c : all) {
                if (!isSticky(c) && "1".equals(c.optString("isDefault"))) {
                    out.add(c);
                }
            }
        } else if (!saved.optString("idStr").isEmpty()) {
            for (String id : saved.optString("idStr").split(",")) {
                JSONObject c = s.find("categories", "categoryId", id);
                if (c != null && !out.contains(c)) {
                    out.add(c);
                }
            }
        }
        return out;
    }

    /** The shown (reviewed) comments on an item, with the user's like state. */
    static JSONArray comments(Store s, String field, String id, String userId) throws JSONException {
        JSONArray a = new JSONArray();
        List<JSONObject> rows = new ArrayList<>(s.where("comments", field, id));
        for (int i = rows.size() - 1; i >= 0; i--) {
            JSONObject c = rows.get(i);
            if (!"1".equals(c.optString("state"))) {
                continue;
            }
            JSONObject u = s.find("users", "userId", c.optString("userId"));
            String cid = c.getString("commentId");
            a.put(new JSONObject().put("commentId", cid).put("icon", u == null ? "" : u.optString("icon"))
                    .put("userName", u == null ? "" : u.optString("userName")).put("createDate", c.optString("createDate"))
                    .put("comment", c.optString("content"))
                    .put("likeNum", String.valueOf(s.where("likes", "commentId", cid).size()))
                    .put("isLiked", mine(s, "likes", userId, "commentId", cid) != null ? "red" : "gray"));
        }
        return a;
    }

    static String commentNum(Store s, JSONObject n) {
        String field = "3".equals(n.optString("type")) ? "specialId" : "newsId";
        int count = 0;
        for (JSONObject c : s.where("comments", field, n.optString("newsId"))) {
            if ("1".equals(c.optString("state"))) {
                count++;
            }
        }
        return String.valueOf(count);
    }

    /** The user's row of a table whose field has the value, or null. */
    static JSONObject mine(Store s, String table, String userId, String field, String value) {
        for (JSONObject row : s.where(table, "userId", userId)) {
            if (row.optString(field).equals(value)) {
                return row;
            }
        }
        return null;
    }

    static boolean has(Store s, String table, String userId, String field, String value) {
        return !userId.isEmpty() && mine(s, table, userId, field, value) != null;
    }

    /** Adds points to the user and writes the history row: type "1" reading, "2" comment, "3" share. */
    static void gold(Store s, JSONObject user, String type, int add) throws JSONException {
        user.put("goldCoins", String.valueOf(Integer.parseInt(user.optString("goldCoins", "0")) + add));
        s.add("integrals", new JSONObject().put("userId", user.getString("userId")).put("type", type)
                .put("intergralNum", String.valueOf(add)).put("createDate", now()));
    }

    /** The item's web page, from the server root. */
    static String page(JSONObject n) throws JSONException {
        return "ChangjiService/national/recipeData.do?newsId=" + n.getString("newsId");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static String escape(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
