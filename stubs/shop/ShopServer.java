// Stand-in for the shop back end that sells the app in China (WeChat Pay / Alipay orders and SMS
// sign-in), bound to 127.0.0.1 only. It answers the JSON endpoints that PaymentProvider and
// LoginActivity call, in the shapes they read. Orders stay unpaid: only markPaid, a test's own
// call, pays one. The sign-in code is made up per request; only the latest one for a number is
// accepted, once.
package shop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

public class ShopServer extends NanoHTTPD {
    /** The app ids under which the shop offers WeChat Pay and Alipay (/payTools.json). */
    public static final String WECHAT_APP_ID = "wx-standin";
    public static final String ALIPAY_APP_ID = "alipay-standin";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> customers = new ConcurrentHashMap<>();
    /** bizNo → order, in the order they came. */
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private int pageSize = 10;

    /** port 0: any free port. */
    public ShopServer(int port) {
        super("127.0.0.1", port);
    }

    /** The address for the setting prefShopUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The code the last /sms.json sent to this number (what the phone would show). */
    public String lastSmsCode(String mobileNo) {
        return smsCodes.get(mobileNo);
    }

    /** "UNPAID", "PAID", or null for no such order. */
    public synchronized String paymentStatus(String bizNo) {
        JSONObject order = orders.get(bizNo);
        return order == null ? null : order.getString("paymentStatus");
    }

    /** The payment arrived (a test's own call; nothing else pays). */
    public synchronized void markPaid(String bizNo) {
        orders.get(bizNo).fluentPut("paymentStatus", "PAID").put("gmtModified", System.currentTimeMillis());
    }

    /** Orders per /history.json page (the first page is the only one asked for). */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
        }
        Map<String, String> p = new HashMap<>();
        session.getParameters().forEach((k, v) -> p.put(k, v.get(0)));
        JSONObject reply;
        switch (session.getUri()) {
            case "/payTools.json":
                reply = ok(new JSONArray()
                        .fluentAdd(new JSONObject().fluentPut("id", WECHAT_APP_ID).fluentPut("payChannel", "WECHAT"))
                        .fluentAdd(new JSONObject().fluentPut("id", ALIPAY_APP_ID).fluentPut("payChannel", "ALIPAY")));
                break;
            case "/sms.json":
                smsCodes.put(p.get("mobileNo"), String.format("%06d", random.nextInt(1000000)));
                reply = ok(null);
                break;
            case "/auth.json":
                reply = auth(p.get("mobileNo"), p.get("authCode"));
                break;
            case "/order.json":
                reply = order(JSON.parseObject(files.get("postData")));
                break;
            case "/detail.json":
                reply = detail(p.get("bizNo"));
                break;
            case "/history.json":
                reply = history(p.get("customerIdentity"));
                break;
            default:
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json", reply.toJSONString());
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("code", "0").fluentPut("msg", "ok").fluentPut("data", data);
    }

    private static JSONObject error(String msg) {
        return new JSONObject().fluentPut("code", "1").fluentPut("msg", msg);
    }

    private JSONObject auth(String mobileNo, String authCode) {
        if (authCode == null || !smsCodes.remove(mobileNo, authCode)) {
            return error("wrong code");
        }
        String customerId = customers.computeIfAbsent(mobileNo, n -> "c" + (100000 + customers.size()));
        return ok(new JSONObject().fluentPut("customerId", customerId).fluentPut("mobileNo", mobileNo));
    }

    /** Takes the order (a repeated bizNo keeps the order it has) and answers what the pay app needs. */
    private synchronized JSONObject order(JSONObject request) {
        String bizNo = request.getString("bizNo");
        String channel = request.getString("payChannel");
        if (!customers.containsValue(request.getString("customerIdentity")) || bizNo == null) {
            return error("unknown customer");
        }
        orders.putIfAbsent(bizNo, new JSONObject().fluentPut("bizNo", bizNo)
                .fluentPut("customerIdentity", request.getString("customerIdentity"))
                .fluentPut("goodsTitle", request.getString("goodsTitle"))
                .fluentPut("amount", request.getLongValue("amount"))
                .fluentPut("paymentStatus", "UNPAID")
                .fluentPut("gmtModified", System.currentTimeMillis()));
        String nonce = Long.toHexString(random.nextLong());
        JSONObject pay = "WECHAT".equals(channel)
                ? new JSONObject().fluentPut("appid", WECHAT_APP_ID).fluentPut("partnerid", "standin")
                        .fluentPut("prepayid", "wx" + nonce).fluentPut("noncestr", nonce).fluentPut("package", "Sign=WXPay")
                        .fluentPut("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                : new JSONObject().fluentPut("app_id", ALIPAY_APP_ID).fluentPut("method", "alipay.trade.app.pay")
                        .fluentPut("biz_content", new JSONObject().fluentPut("out_trade_no", bizNo).toJSONString());
        return ok(pay.fluentPut("sign", Integer.toHexString(pay.toJSONString().hashCode())));
    }

    private synchronized JSONObject detail(String bizNo) {
        JSONObject order = orders.get(bizNo);
        return order == null ? error("no such order") : ok(order);
    }

    private synchronized JSONObject history(String customerId) {
        if (!customers.containsValue(String.valueOf(customerId))) {
            return error("unknown customer");
        }
        List<JSONObject> mine = new ArrayList<>();
        orders.values().stream().filter(o -> customerId.equals(o.getString("customerIdentity"))).forEach(mine::add);
        return ok(new JSONObject().fluentPut("totalCount", mine.size())
                .fluentPut("payOrderList", new JSONArray(new ArrayList<>(mine.subList(0, Math.min(pageSize, mine.size()))))));
    }
}
