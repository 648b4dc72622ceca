// Part of the backend stand-in (see Backend): the paths of classroom, exams, grades, videos, services, discover, recommend.
package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ClassApi {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(final Backend b) {
        final Store s = b.store;
        b.on("ChangjiService/class/categorys.do", r ->
                Backend.code(100).put("results", new JSONArray(s.table("classCategories"))));
        b.on("ChangjiService/system/ketangBanner.do", r -> {
            List<JSONObject> banners = s.where("classBanners", "categoryId", r.get("categoryId"));
            return banners.isEmpty() ? Backend.code(101) : Backend.code(100).put("results", new JSONArray(banners));
        });
        b.on("ChangjiService/class/learningStuff.do", r -> page(s.where("stuffs", "categoryId", r.get("categoryId")), r));
        b.on("ChangjiService/class/StuffInfo.do", r -> {
            JSONObject stuff = s.find("stuffs", "stuffId", r.get("stuffId"));
            if (stuff == null) {
                return Backend.code(101);
            }
            JSONObject info = new JSONObject().put("content", stuff.getString("content"))
                    .put("type", stuff.getString("type")).put("Img", stuff.optString("img"));
            return Backend.code(100).put("results", new JSONArray().put(info));
        });
        b.on("ChangjiService/class/submitLearningTime.do", r -> {
            if (s.find("users", "userId", r.get("userId")) == null || s.find("stuffs", "stuffId", r.get("stuffId")) == null) {
                return Backend.code(101);
            }
            s.add("studies", new JSONObject().put("userId", r.get("userId")).put("stuffId", r.get("stuffId"))
                    .put("time", Double.parseDouble(r.get("time"))).put("startDate", r.get("startDate"))
                    .put("endDate", r.get("endDate")));
            return Backend.code(100);
        });
        b.on("ChangjiService/class/getSevenDaysTime.do", r -> {
            Map<String, List<JSONObject>> days = byDay(s.where("studies", "userId", r.get("userId")), "startDate");
            JSONArray week = new JSONArray();
            for (int i = 6; i >= 0; i--) {
                String day = LocalDate.now().minusDays(i).toString();
                double sum = 0;
                for (JSONObject study : days.getOrDefault(day, new ArrayList<>())) {
                    sum += study.getDouble("time");
                }
                week.put(new JSONObject().put("date", day).put("hours", hours(sum)));
            }
            return Backend.code(100).put("results", week);
        });
        b.on("ChangjiService/class/getLearningRecord.do", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (Map.Entry<String, List<JSONObject>> day
                    : byDay(s.where("studies", "userId", r.get("userId")), "startDate").entrySet()) {
                // one card a day per item, with the hours spent on it that day
                Map<String, Double> spent = new TreeMap<>();
                for (JSONObject study : day.getValue()) {
                    spent.merge(study.getString("stuffId"), study.getDouble("time"), Double::sum);
                }
                JSONArray cards = new JSONArray();
                for (Map.Entry<String, Double> e : spent.entrySet()) {
                    JSONObject stuff = s.find("stuffs", "stuffId", e.getKey());
                    cards.put(new JSONObject().put("stuffId", e.getKey()).put("img", stuff.optString("img"))
                            .put("title", stuff.getString("title")).put("time", hours(e.getValue())));
                }
                out.add(new JSONObject().put("shijian", day.getKey()).put("stuffList", cards));
            }
            return page(out, r);
        });
        b.on("ChangjiService/class/testpaper.do", r -> page(s.table("papers"), r));
        b.on("ChangjiService/class/getQuestions.do", r ->
                Backend.code(100).put("results", new JSONArray(s.where("questions", "paperId", r.get("paperId")))));
        b.on("ChangjiService/class/submit.do", r -> {
            if (s.find("users", "userId", r.get("userId")) == null || s.find("papers", "paperId", r.get("paperId")) == null
                    || r.get("score").isEmpty()) {
                return Backend.code(101);
            }
            s.add("grades", new JSONObject().put("userId", r.get("userId")).put("paperId", r.get("paperId"))
                    .put("score", r.get("score")).put("createDate", LocalDateTime.now().format(TIME)));
            return Backend.code(100);
        });
        b.on("ChangjiService/system/woExamination.do", r -> {
            List<JSONObject> out = new ArrayList<>();
            for (Map.Entry<String, List<JSONObject>> day
                    : byDay(s.where("grades", "userId", r.get("userId")), "createDate").entrySet()) {
                JSONArray exams = new JSONArray();
                for (JSONObject grade : day.getValue()) {
                    JSONObject paper = s.find("papers", "paperId", grade.getString("paperId"));
                    exams.put(new JSONObject(grade.toString()).put("title", paper.getString("title"))
                            .put("img", paper.optString("img")).put("time", paper.getString("time")));
                }
                out.add(new JSONObject().put("shijian", day.getKey()).put("stuffList", exams));
            }
            return page(out, r);
        });
        b.on("ChangjiService/system/getVideoList.do", r -> page(s.where("videos", "categoryId", r.get("categoryId")), r));
        b.on("ChangjiService/system/cityService.do", r ->
                Backend.code(100).put("results", new JSONArray(s.table("cityServices"))));
        b.on("ChangjiService/system/faxianBanner.do", r -> page(s.table("finds"), r));
        b.on("ChangjiService/system/shareReward.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            if (u == null) {
                return Backend.code(101);
            }
            // a user is rewarded for the first shares of each day only
            JSONObject rule = s.table("shareGift").isEmpty() ? new JSONObject() : s.table("shareGift").get(0);
            String today = LocalDate.now().toString();
            int given = 0;
            for (JSONObject reward : s.where("shareRewards", "userId", u.getString("userId"))) {
                given += reward.getString("createDate").startsWith(today) ? 1 : 0;
            }
            if (given >= rule.optInt("timesPerDay")) {
                return Backend.code(102);
            }
            int gold = rule.optInt("gold");
            u.put("goldCoins", String.valueOf(Integer.parseInt(u.optString("goldCoins", "0")) + gold));
            // the points history (WalletApi's integrals table) shows it as a share, type "3"
            s.add("integrals", new JSONObject().put("userId", u.getString("userId")).put("type", "3")
                    .put("intergralNum", String.valueOf(gold)).put("createDate", LocalDateTime.now().format(TIME).substring(0, 16)));
            s.add("shareRewards", new JSONObject().put("userId", u.getString("userId")).put("gold", gold)
                    .put("createDate", LocalDateTime.now().format(TIME)));
            return Backend.code(100);
        });
    }

    /** Page page of pageSize rows (as posted) in results. */
    static JSONObject page(List<JSONObject> rows, Backend.Request r) throws JSONException {
        return Backend.code(100).put("results", Store.page(rows, r.num("page", 1), r.num("pageSize", 8)));
    }

    /** The rows grouped by the day ("yyyy-MM-dd") their date field starts with, newest day first. */
    static Map<String, List<JSONObject>> byDay(List<JSONObject> rows, String field) {
        Map<String, List<JSONObject>> days = new TreeMap<>((x, y) -> y.compareTo(x));
        for (JSONObject row : rows) {
            days.computeIfAbsent(row.optString(field).substring(0, 10), k -> new ArrayList<>()).add(row);
        }
        return days;
    }

    /** Hours to at most two decimals, as "1.5" or "0". */
    static String hours(double h) {
        return new BigDecimal(h).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
