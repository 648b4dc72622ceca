// Part of the backend stand-in (see Backend): the paths of account tab, sign-in, points, vouchers, balance, collection.
// Tables: signIns (userId, createDate yyyy-MM-dd), integrals (userId, type "0" daily login, "1".."3" news,
// "4" exchange; intergralNum, createDate: the points history), goldItems (the points shop: vuType "1" physical
// reward with physicalClassificationId, physcialName, merchantsImg, address, instructions, itemIcon,
// useDirections; "0" top-up card with cardClassificationId, denomination; both integral, stock, endDate),
// vouchers (voucherId, userId, vuType, classificationId, state "0" unused / "1" used, endDate, cardNumber or
// denomination), orders (orderNumber, userId, type "1" make-up cards / "2" top-up / "3" tip, payType,
// payMoney, cardNum or newsId, payState "0" unpaid / "1" paid, createDate). The user row keeps balance,
// goldCoins, cardVoucherNum (unused vouchers) and retroactiveCard (make-up cards).
package backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the wallet request paths in memory. register binds each path on Backend to a handler
 * that reads and changes rows of the shared Store, and the handler replies with a Backend.code
 * object. Spending points, make-up cards or vouchers changes the user row in place, and
 * countVouchers recounts the unused vouchers after one is made or spent. order() makes an order
 * unpaid; balancePay.do then takes the sum from the balance and calls paid(), which adds make-up
 * cards or an admires row. Dates are compared as yyyy-MM-dd text from day(), so text order matches
 * date order.
 */
class WalletApi {

    static final String SYS = "ChangjiService/system/", MAIN = "ChangjiService/main/";
    /** Price of one make-up card in yuan. */
    static final BigDecimal CARD_PRICE = new BigDecimal("1.00");

    static void register(final Backend b) {
        final Store s = b.store;
        b.on(SYS + "signInInfo.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            if (u == null) {
                return Backend.code(101);
            }
            JSONArray dates = new JSONArray();
            for (JSONObject d : s.where("signIns", "userId", r.get("userId"))) {
                dates.put(new JSONObject().put("createDate", d.getString("createDate")));
            }
            return Backend.code(100).put("signDateList", dates)
                    .put("todaySignNum", String.valueOf(s.where("signIns", "createDate", day(0)).size()))
                    .put("yesterdaySignNum", String.valueOf(s.where("signIns", "createDate", day(-1)).size()))
                    .put("retroactiveCard", u.optString("retroactiveCard", "0"));
        });
        // type "1" signs today; "0" signs a past day and spends a make-up card (103: none left).
        b.on(SYS + "saveSignIn.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            String date = r.get("signDate");
            boolean today = "1".equals(r.get("type"));
            if (u == null || (today ? !date.equals(day(0)) : !date.matches("\\d{4}-\\d\\d-\\d\\d") || date.compareTo(day(0)) >= 0)) {
                return Backend.code(101);
            }
            if (s.where("signIns", "userId", r.get("userId")).stream().anyMatch(d -> date.equals(d.optString("createDate")))) {
                return Backend.code(102);
            }
            if (!today) {
                if (u.optInt("retroactiveCard") <= 0) {
                    return Backend.code(103);
                }
                u.put("retroactiveCard", String.valueOf(u.optInt("retroactiveCard") - 1));
            }
            s.add("signIns", new JSONObject().put("userId", r.get("userId")).put("createDate", date));
            return Backend.code(100);
        });
        b.on(MAIN + "userIntegralDetail.do", r -> Backend.code(100).put("idList",
                Store.page(newest(s.where("integrals", "userId", r.get("userId"))), r.num("page", 1), r.num("pageSize", 10))));
        b.on(MAIN + "findActivityAll.do", r -> {
            JSONArray items = new JSONArray();
            String end = "";
            for (JSONObject i : s.table("goldItems")) {
                if (i.optString("endDate").compareTo(day(0)) >= 0) {
                    items.put(i);
                    end = i.optString("endDate").compareTo(end) > 0 ? i.optString("endDate") : end;
                }
            }
            return Backend.code(100).put("itemList", items).put("endDate", end);
        });
        b.on(MAIN + "findActivityDetail.do", r -> {
            JSONObject v = s.find("vouchers", "voucherId", r.get("physicalVoucherId"));
            String cls = v != null ? v.optString("classificationId") : r.get("physicalClassificationId");
            JSONObject i = cls.isEmpty() ? null : s.find("goldItems", "physicalClassificationId", cls);
            if (i == null) {
                return Backend.code(101);
            }
            JSONObject out = Backend.code(100);
            for (String f : new String[]{"physcialName", "address", "instructions", "endDate", "merchantsImg", "itemIcon", "useDirections", "integral"}) {
                out.put(f, i.optString(f));
            }
            return v == null ? out : out.put("endDate", v.optString("endDate")).put("cardNumber", v.optString("cardNumber"));
        });
        // 101: no such running item or user, 102: too few points, 103: none left.
        b.on(MAIN + "saveActivityUser.do", r -> {
            JSONObject u = s.find("users", "userId", r.get("userId"));
            boolean physical = "1".equals(r.get("type"));
            JSONObject i = s.find("goldItems", physical ? "physicalClassificationId" : "cardClassificationId", r.get("classificationId"));
            if (u == null || i == null || r.get("classificationId").isEmpty() || i.optString("endDate").compareTo(day(0)) < 0) {
                return Backend.code(101);
            }
            if (u.optInt("goldCoins") < i.optInt("integral")) {
                return Backend.code(102);
            }
            if (i.optInt("stock") <= 0) {
                return Backend.code(103);
            }
            i.put("stock", i.optInt("stock") - 1);
            u.put("goldCoins", String.valueOf(u.optInt("goldCoins") - i.optInt("integral")));
            s.add("integrals", new JSONObject().put("userId", u.getString("userId")).put("type", "4")
                    .put("intergralNum", i.optString("integral"))
                    .put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
            JSONObject v = new JSONObject().put("voucherId", s.newId()).put("userId", u.getString("userId"))
                    .put("vuType", physical ? "1" : "0").put("classificationId", r.get("classificationId"))
                    .put("state", "0").put("endDate", i.optString("endDate"));
            s.add("vouchers", physical ? v.put("cardNumber", "SW" + v.getString("voucherId"))
                    : v.put("denomination", i.optString("denomination")));
            countVouchers(s, u);
            return Backend.code(100);
        });
        b.on(SYS + "userCardVoucher.do", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject v : s.where("vouchers", "userId", r.get("userId"))) {
                JSONObject c = new JSONObject().put("state", state(v)).put("vuType", v.optString("vuType"))
                        .put("endDate", v.optString("endDate"));
                if ("1".equals(v.optString("vuType"))) {
                    JSONObject i = s.find("goldItems", "physicalClassificationId", v.optString("classificationId"));
                    c.put("physicalVoucherId", v.getString("voucherId")).put("physcialName", i == null ? "" : i.optString("physcialName"))
                            .put("merchantsImg", i == null ? JSONObject.NULL : i.opt("merchantsImg"));
                } else {
                    c.put("cardVoucherId", v.getString("voucherId")).put("denomination", v.optString("denomination"));
                }
                list.put(c);
            }
            return Backend.code(100).put("cvList", list);
        });
        // Spends an unused, unexpired top-up card (type "0") on the owner's balance.
        b.on(SYS + "useCardVoucher.do", r -> {
            JSONObject v = s.find("vouchers", "voucherId", r.get("voucherId"));
            JSONObject u = v == null ? null : s.find("users", "userId", v.optString("userId"));
            if (u == null || !"0".equals(r.get("type")) || !"0".equals(v.optString("vuType")) || !"0".equals(state(v))) {
                return Backend.code(101);
            }
            v.put("state", "1");
            u.put("balance", money(u.optString("balance", "0")).add(money(v.optString("denomination"))).toPlainString());
            countVouchers(s, u);
            return Backend.code(100);
        });
        // The three orders: each answers its orderNumber and the sum to pay; balancePay.do pays cards and tips, a
        // payment service (whose notice this stand-in never gets) pays top-ups.
        b.on(SYS + "saveUserOrderCard.do", r -> {
            int n = r.get("signInCardNum").matches("\\d{1,4}") ? Integer.parseInt(r.get("signInCardNum")) : 0;
            return n <= 0 ? Backend.code(101).put("msg", "购买张数有误")
                    : order(s, r, "1", CARD_PRICE.multiply(new BigDecimal(n)), "cardNum", String.valueOf(n));
        });
        b.on(SYS + "saveUserOrderRecharge.do", r -> order(s, r, "2", money(r.get("rechargeMoney")), null, null));
        b.on(SYS + "saveUserOrderAward.do", r -> s.find("news", "newsId", r.get("newsId")) == null ? Backend.code(101).put("msg", "文章不存在")
                : order(s, r, "3", money(r.get("money")), "newsId", r.get("newsId")));
        // Pays an unpaid make-up card or tip order from the balance: 101 no such order, 102 too little balance.
        b.on(SYS + "balancePay.do", r -> {
            JSONObject o = s.find("orders", "orderNumber", r.get("orderNumber"));
            JSONObject u = o == null ? null : s.find("users", "userId", o.optString("userId"));
            if (u == null || !"0".equals(o.optString("payState")) || "2".equals(o.optString("type")) || !"0".equals(r.get("payType"))) {
                return Backend.code(101).put("msg", "订单不存在或已支付");
            }
            BigDecimal left = money(u.optString("balance", "0")).subtract(money(o.optString("payMoney")));
            if (left.signum() < 0) {
                return Backend.code(102).put("msg", "余额不足，请先充值");
            }
            u.put("balance", left.toPlainString());
            o.put("payType", "0");
            paid(s, o, u);
            return Backend.code(100).put("balance", left.toPlainString());
        });
        b.on(SYS + "getBillingDetails.do", r -> Backend.code(100).put("userOrderList",
                Store.page(newest(s.where("orders", "userId", r.get("userId"))), r.num("page", 1), r.num("pageSize", 8))));
        b.on(SYS + "myCollection.do", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : newest(s.where("collections", "userId", r.get("userId")))) {
                boolean topic = c.has("specialId");
                JSONObject n = s.find("news", "newsId", c.optString(topic ? "specialId" : "newsId"));
                if (n == null) {
                    continue;
                }
                JSONObject row = new JSONObject().put("title", n.optString("title")).put("img", n.optString("img"));
                rows.add(topic ? row.put("type", "3").put("specialId", n.getString("newsId"))
                        : row.put("type", "2".equals(n.optString("type")) ? "2" : "1").put("newsId", n.getString("newsId"))
                        .put("viewNum", n.optString("viewNum", "0")).put("commentNum", NewsApi.commentNum(s, n))
                        .put("createDate", n.optString("createDate")));
            }
            return Backend.code(100).put("results", Store.page(rows, r.num("page", 1), r.num("pageSize", 8)));
        });
    }

    /** Makes an unpaid order of the posting user; 101 (with msg) for an unknown user, pay type or a sum not above 0. */
    static JSONObject order(Store s, Backend.Request r, String type, BigDecimal sum, String field, String value) throws JSONException {
        if (s.find("users", "userId", r.get("userId")) == null || !r.get("payType").matches("[012]") || sum.signum() <= 0) {
            return Backend.code(101).put("msg", "下单失败：用户、支付方式或金额有误");
        }
        String number = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + s.newId();
        JSONObject o = new JSONObject().put("orderNumber", number).put("userId", r.get("userId")).put("type", type)
                .put("payType", r.get("payType")).put("payMoney", sum.toPlainString()).put("payState", "0")
                .put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        s.add("orders", field == null ? o : o.put(field, value));
        return Backend.code(100).put("orderNumber", number).put("payMoney", sum.toPlainString());
    }

    /** Marks the order paid and gives what it bought: make-up cards or the tip on the article. */
    static void paid(Store s, JSONObject o, JSONObject u) throws JSONException {
        o.put("payState", "1");
        if ("1".equals(o.optString("type"))) {
            u.put("retroactiveCard", String.valueOf(u.optInt("retroactiveCard") + o.optInt("cardNum")));
        } else {
            s.add("admires", new JSONObject().put("userId", u.getString("userId")).put("newsId", o.optString("newsId"))
                    .put("money", o.optString("payMoney")));
        }
    }

    static void countVouchers(Store s, JSONObject u) throws JSONException {
        int n = 0;
        for (JSONObject v : s.where("vouchers", "userId", u.getString("userId"))) {
            n += "0".equals(state(v)) ? 1 : 0;
        }
        u.put("cardVoucherNum", String.valueOf(n));
    }

    /** "0" unused, "1" used, "2" expired (unused past its end date). */
    static String state(JSONObject v) {
        return "0".equals(v.optString("state")) && v.optString("endDate").compareTo(day(0)) < 0 ? "2" : v.optString("state");
    }

    /** A sum of money with two decimals; 0 for text that is no number. */
    static BigDecimal money(String t) {
        try {
            return new BigDecimal(t.trim()).setScale(2, BigDecimal.ROUND_DOWN);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** The day offset from today, as yyyy-MM-dd. */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static List<JSONObject> newest(List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<>(rows);
        Collections.reverse(out);
        return out;
    }
}
