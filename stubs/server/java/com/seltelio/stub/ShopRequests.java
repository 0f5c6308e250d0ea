/*
 * Stand-in backend: shop, pay and share requests, and the billing behind them. It holds the plan
 * prices, the enabled pay channels and the orders it took; an order is kept against the device
 * (and its account) and stays unpaid, and the payment check answers "not paid": nothing here
 * marks an order or an account paid.
 */
package com.seltelio.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopRequests {
    /** Plan gateway -> price (yuan, as a numeric string), as the shop lists them. */
    public static final Map<String, String> prices = new LinkedHashMap<>();
    /** Pay channel -> "1" enabled / "0" disabled. */
    public static final Map<String, String> channels = new LinkedHashMap<>();
    /** Orders taken, by order id. */
    public static final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Transaction hashes sent to the payment check, in order. */
    public static final List<String> paymentChecks = new CopyOnWriteArrayList<>();
    /** Whether the shop's poster is on. */
    public static boolean poster = true;
    /** While set, the poster reply waits (at most 2 s) until this is counted down: a slow reply. */
    public static volatile CountDownLatch posterHeld;

    static {
        String[] plans = {"S8", "32", "S33", "61", "S98", "155", "S375", "520",
                "P8", "13", "P33", "31", "P98", "79", "P375", "290"};
        for (int i = 0; i < plans.length; i += 2) {
            prices.put(plans[i], plans[i + 1]);
        }
        channels.put("alipay", "1");
        channels.put("usdt", "1");
        channels.put("card", "1");
    }

    /** One order: what was bought, by which device; paid only if test code says so. */
    public static class Order {
        public String id;
        public BackendServer.Device device;
        public String grade;
        public String days;
        public String value;
        public boolean paid;
    }

    static void register(BackendServer backend) {
        backend.on("act", request -> {
            CountDownLatch held = posterHeld;
            if (held != null) {
                held.await(2, TimeUnit.SECONDS);
            }
            return new JSONObject().put("state", poster ? 1 : 0).toString();
        });
        backend.on("priced2", request -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String> plan : prices.entrySet()) {
                list.put(new JSONObject().put("gateway", plan.getKey()).put("prices", plan.getValue()));
            }
            return BackendServer.gcmReply(list.toString(), request.getString("password"), request.getString("iv"));
        });
        backend.on("pay_unit", request -> {
            JSONObject unit = new JSONObject(channels).put("host", backend.host());
            return BackendServer.passwordReply(unit.toString(), request.getString("pnd"));
        });
        backend.on("orders", request -> {
            // Plain JSON whose password, session, fingerprint and android are RSA-encrypted one by one.
            String password = backend.rsaDecrypt(request.getString("password"));
            BackendServer.Device device = backend.devices.get(backend.rsaDecrypt(request.getString("session")));
            int state = 0;
            if (device != null && !orders.containsKey(request.getString("orders"))) {
                Order order = new Order();
                order.id = request.getString("orders");
                order.device = device;
                order.grade = request.getString("grade");
                order.days = request.getString("gods");
                order.value = request.getString("values");
                orders.put(order.id, order);
                state = 1;
            }
            return BackendServer.passwordReply(new JSONObject().put("state", state).toString(), password);
        });
        backend.on("address", request -> {
            BackendServer.Device device = backend.devices.get(request.optString("contant"));
            return device == null ? new JSONObject().put("state", 0).toString()
                    : new JSONObject().put("address", address(device.session)).toString();
        });
        backend.on("payment", request -> {
            String hash = request.optString("payments");
            paymentChecks.add(hash);
            return new JSONObject().put("payments", hash).put("paid", false).toString();
        });
        backend.on("shared", request -> {
            // The request names no account, so every device gets this machine's download link.
            String link = "http://" + backend.host() + "/syer/share";
            return BackendServer.gcmReply(new JSONObject().put("share", link).toString(),
                    request.getString("password"), request.getString("iv"));
        });
    }

    /** A TRC20-style receiving address for a session: "T" and 33 Base58 digits of its SHA-256. */
    public static String address(String session) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(session.getBytes(StandardCharsets.UTF_8));
        String digits = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        BigInteger n = new BigInteger(1, digest);
        StringBuilder address = new StringBuilder("T");
        for (int i = 0; i < 33; i++) {
            BigInteger[] qr = n.divideAndRemainder(BigInteger.valueOf(58));
            address.append(digits.charAt(qr[1].intValue()));
            n = qr[0];
        }
        return address.toString();
    }
}
