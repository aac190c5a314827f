// Stand-in for the app's ten backend hosts (services, app-api, app-server, backend, api,
// mobile-topup, app-service, payments, charge-service and the crash-report host), which cannot be
// had here. One small in-memory server on 127.0.0.1 (HTTPS on 443 with stubs/stub.p12, HTTP on
// 80) that answers the endpoints the app calls, in the shapes the app parses, computing every
// answer from the request and its state. It takes no payment: an order stays unpaid unless a
// test's own call to markPaid(orderHash) marks it paid.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    private static final String ROOT = System.getProperty("basedir", System.getProperty("user.dir"));
    private static final String API = "/services/v3/EasyCharge/";
    private static final String CATALOGUE = "src/main/assets/assumptions/applicationInitializeDataNew.json";
    private static final String DEFAULT_DOWNLOAD_URL = "https://services.example/downloads/update.apk";
    private static final int PAGE_SIZE = 10;
    private static final Random RANDOM = new Random();

    private static boolean started;
    private static int minVersion, version;
    private static String downloadUrl;
    private static boolean active, refuseActivities;
    private static String activationMessage, productUrlRefusal;
    private static int nextUid, nextTicketId, crashReports;
    private static final Set<String> guestTokens = new HashSet<>();
    private static final Set<String> downHosts = new HashSet<>();
    private static final Map<String, String> userTokens = new HashMap<>(); // token -> cellphone
    private static final Map<String, String> fcmTokens = new HashMap<>(); // token -> FCM token
    private static final Map<String, String> codes = new HashMap<>(); // cellphone -> SMS code
    private static final Map<String, Integer> uids = new HashMap<>(); // cellphone -> uid
    private static final List<Map<String, String>> activities = new ArrayList<>();
    private static final List<Ticket> tickets = new ArrayList<>();
    private static final Map<String, Order> orders = new HashMap<>();
    private static Order lastOrder;

    static {
        reset();
    }

    private static class Ticket {
        int id;
        String owner, title, message, date;
        boolean closed;
    }

    private static class Order {
        Map<String, String> info; // the params received plus what the server worked out
        Map<String, String> receipt; // the paid result, without status, Type, refId and date
        boolean paid;
    }

    // ---- the API for tests ----

    /**
     * Binds port 443 (HTTPS) and port 80 (HTTP) of the address in stubs/hosts once per JVM.
     * Robolectric loads this class once per sandbox (test configuration): the ports serve the
     * copy, and so the state, of the sandbox that called start() last.
     */
    public static synchronized void start() {
        System.getProperties().put("stubserver.handler", (HttpHandler) StubServer::handle);
        if (started || System.getProperties().containsKey("stubserver.bound"))
            return;
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(ROOT, "stubs/stub.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(keys.getKeyManagers(), null, null);
            // Under Robolectric the first security provider is Conscrypt, whose EC parameters the
            // JDK's TLS code cannot set itself up with; so that code is set up without it.
            Provider conscrypt = Security.getProvider("Conscrypt");
            int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
            Security.removeProvider("Conscrypt");
            try {
                ssl.createSSLEngine();
            } finally {
                if (conscrypt != null)
                    Security.insertProviderAt(conscrypt, position);
            }
            // Listens where stubs/hosts sends the backend hosts.
            String address = new String(Files.readAllBytes(new File(ROOT, "stubs/hosts").toPath())).trim().split("\\s+")[0];
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", exchange -> ((HttpHandler) System.getProperties().get("stubserver.handler")).handle(exchange));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread thread = new Thread(r, "stub-server");
                    thread.setDaemon(true);
                    return thread;
                }));
                server.start();
            }
            started = true;
            System.getProperties().put("stubserver.bound", Boolean.TRUE);
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    /** Forgets every token, code, ticket, order and record, and restores the defaults. */
    public static synchronized void reset() {
        minVersion = 0;
        version = 0;
        downloadUrl = DEFAULT_DOWNLOAD_URL;
        active = true;
        activationMessage = "";
        refuseActivities = false;
        nextUid = 100;
        nextTicketId = 1000;
        crashReports = 0;
        guestTokens.clear();
        userTokens.clear();
        fcmTokens.clear();
        codes.clear();
        uids.clear();
        activities.clear();
        tickets.clear();
        orders.clear();
        lastOrder = null;
        downHosts.clear();
        productUrlRefusal = null;
    }

    /** While not null, getProductUrl answers an error with this message. */
    public static synchronized void refuseProductUrl(String message) {
        productUrlRefusal = message;
    }

    /** updateData of applicationInitializeDataNew; a null URL keeps the served update file. */
    public static synchronized void setUpdate(int minVersion, int version, String downloadUrl) {
        StubServer.minVersion = minVersion;
        StubServer.version = version;
        StubServer.downloadUrl = downloadUrl != null ? downloadUrl : DEFAULT_DOWNLOAD_URL;
    }

    /** activation of applicationInitializeDataNew (status false disables the app). */
    public static synchronized void setActivation(boolean status, String message) {
        active = status;
        activationMessage = message;
    }

    /** While true, updateUserActivity answers an error and records nothing. */
    public static synchronized void refuseActivities(boolean refuse) {
        refuseActivities = refuse;
    }

    /** Until reset(), the host takes each connection and closes it without answering. */
    public static synchronized void setDown(String host) {
        downHosts.add(host);
    }

    /** The activities received so far ({time, status}), oldest first. */
    public static synchronized List<Map<String, String>> receivedActivities() {
        return new ArrayList<>(activities);
    }

    /** The FCM token last sent with the given guest or user token, or null. */
    public static synchronized String fcmToken(String token) {
        return fcmTokens.get(token);
    }

    /** The code last "sent by SMS" to the cellphone, or null. */
    public static synchronized String verificationCode(String cellphone) {
        return codes.get(cellphone);
    }

    /** Closes a ticket, as support staff would; false if there is no such ticket. */
    public static synchronized boolean closeTicket(String ticketId) {
        for (Ticket ticket : tickets) {
            if (String.valueOf(ticket.id).equals(ticketId)) {
                ticket.closed = true;
                return true;
            }
        }
        return false;
    }

    /** The params of the last order and what the server made of them (orderHash, Type, price, paymentUrl, authority, paid), or null. */
    public static synchronized Map<String, String> lastOrder() {
        if (lastOrder == null)
            return null;
        Map<String, String> copy = new LinkedHashMap<>(lastOrder.info);
        copy.put("paid", String.valueOf(lastOrder.paid));
        return copy;
    }

    /** Marks an order paid, as a completed payment would; false if there is no such order. */
    public static synchronized boolean markPaid(String orderHash) {
        Order order = orders.get(orderHash);
        if (order == null)
            return false;
        if (!order.paid) {
            order.paid = true;
            order.receipt.put("refId", digits(10));
            order.receipt.put("date", now());
        }
        return true;
    }

    public static synchronized int crashReports() {
        return crashReports;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub server on 127.0.0.1:443 (https) and 127.0.0.1:80 (http)");
        Thread.currentThread().join();
    }

    // ---- requests ----

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0].toLowerCase();
            String path = exchange.getRequestURI().getPath();
            synchronized (StubServer.class) {
                if (downHosts.contains(host)) {
                    exchange.close();
                    return;
                }
            }
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", png(path.hashCode()));
            } else if (path.startsWith("/downloads/")) {
                send(exchange, 200, "application/octet-stream", ("stand-in file " + path + "\n").getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("payments.example") && path.startsWith("/pay/")) {
                payPage(exchange, path.substring("/pay/".length()));
            } else {
                JSONObject answer;
                synchronized (StubServer.class) {
                    try {
                        answer = route(host + path, params(exchange), exchange.getRequestHeaders());
                    } catch (IllegalArgumentException | JSONException e) {
                        answer = error(e.getMessage());
                    }
                }
                if (answer == null)
                    send(exchange, 404, "text/plain; charset=utf-8", ("no such endpoint: " + host + path).getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject route(String at, Map<String, String> p, Headers headers) throws JSONException {
        String token = bearer(headers);
        switch (at) {
            case "services.example" + API + "applicationInitializeDataNew":
                need(p, "webserviceId");
                return initializeData();
            case "services.example" + API + "drivingBillLastUpdate":
                need(p, "webserviceId");
                return success("lastUpdate", now());
            case "services.example" + API + "billInquiry":
                need(p, "webserviceId");
                return billInquiry(latinDigits(need(p, "billId")));
            case "services.example" + API + "drivingBillInquiry":
                need(p, "webserviceId");
                return drivingBillInquiry(latinDigits(need(p, "barcode")));
            case "app-api.example/api/verifyAsGuest": {
                String fcm = need(p, "fcmToken");
                need(p, "webserviceId");
                String guest = newToken();
                guestTokens.add(guest);
                fcmTokens.put(guest, fcm);
                return success("token", guest);
            }
            case "app-api.example/api/updateUserActivity":
                return updateUserActivity(token, p);
            case "app-server.example/api/updateFcmToken":
                if (!guestTokens.contains(token) && !userTokens.containsKey(token))
                    return error("توکن معتبر نیست");
                fcmTokens.put(token, need(p, "fcmToken"));
                return success();
            case "app-server.example/api/getTicketList":
                return ticketList(userTokens.get(token), p);
            case "backend.example/api/createTicket":
                return createTicket(userTokens.get(token), p);
            case "api.example" + API + "getProductUrl":
                return productUrl(p);
            case "mobile-topup.example/api/sendVerificationCode":
            case "app-service.example/api/sendVerificationCode":
                need(p, "webserviceId");
                codes.put(cellphone(p), String.format("%06d", RANDOM.nextInt(1000000)));
                return success();
            case "app-service.example/api/checkVerificationCode":
                return checkVerificationCode(p);
            case "payments.example" + API + "topup":
            case "payments.example" + API + "BuyProduct":
            case "payments.example" + API + "bill":
            case "payments.example" + API + "internetRecharge":
                return createOrder(at.substring(at.lastIndexOf('/') + 1), p);
            case "reports.example/crashes/report":
                crashReports++;
                return success();
            default:
                if (at.startsWith("charge-service.example" + API + "verify/")) {
                    Order order = orders.get(at.substring(at.lastIndexOf('/') + 1));
                    return order == null ? error("سفارش یافت نشد") : result(order);
                }
                return null;
        }
    }

    private static JSONObject initializeData() throws JSONException {
        File file = new File(ROOT, CATALOGUE);
        if (!file.exists())
            return error("اطلاعات برنامه در دسترس نیست");
        JSONObject data = new JSONObject(read(file));
        data.put("updateData", map("minVersion", minVersion, "version", version, "downloadURL", downloadUrl));
        data.put("activation", map("status", active, "message", activationMessage));
        return data;
    }

    private static JSONObject updateUserActivity(String token, Map<String, String> p) throws JSONException {
        if (!guestTokens.contains(token) && !userTokens.containsKey(token))
            return error("توکن معتبر نیست");
        if (refuseActivities)
            return error("ثبت فعالیت‌ها اکنون ممکن نیست");
        JSONArray list = new JSONArray(need(p, "activities"));
        if (list.length() > 10)
            return error("حداکثر ده فعالیت در هر درخواست");
        List<Map<String, String>> received = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Map<String, String> activity = new LinkedHashMap<>();
            activity.put("time", item.getString("time"));
            activity.put("status", item.getString("status"));
            received.add(activity);
        }
        activities.addAll(received);
        return success();
    }

    private static JSONObject ticketList(String owner, Map<String, String> p) throws JSONException {
        if (owner == null)
            return error(undefinedUser());
        String type = p.containsKey("type") ? p.get("type") : "";
        if (!type.equals("") && !type.equals("closed"))
            throw new IllegalArgumentException("type معتبر نیست");
        int page = Integer.parseInt(latinDigits(p.containsKey("pageNumber") ? p.get("pageNumber") : "1"));
        if (page < 1)
            throw new IllegalArgumentException("pageNumber معتبر نیست");
        List<Ticket> mine = new ArrayList<>();
        for (int i = tickets.size() - 1; i >= 0; i--) { // newest first
            Ticket ticket = tickets.get(i);
            if (ticket.owner.equals(owner) && ticket.closed == type.equals("closed"))
                mine.add(ticket);
        }
        JSONArray pageItems = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) {
            Ticket ticket = mine.get(i);
            pageItems.put(map("id", ticket.id, "type", "پشتیبانی", "title", ticket.title,
                    "status", ticket.closed ? "بسته" : "باز", "date", ticket.date, "showHint", false));
        }
        return success("tickets", pageItems, "totalPage", (mine.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private static JSONObject createTicket(String owner, Map<String, String> p) throws JSONException {
        if (owner == null)
            return error(undefinedUser());
        Ticket ticket = new Ticket();
        ticket.title = need(p, "title");
        ticket.message = need(p, "message");
        ticket.owner = owner;
        ticket.id = ++nextTicketId;
        ticket.date = now();
        tickets.add(ticket);
        return success("ticketId", String.valueOf(ticket.id));
    }

    private static JSONObject productUrl(Map<String, String> p) throws JSONException {
        need(p, "webserviceId");
        String productId = need(p, "productId");
        if (productUrlRefusal != null)
            return error(productUrlRefusal);
        JSONObject product = findById(catalogue(false), productId, null);
        if (product == null)
            return error("محصول یافت نشد");
        if (product != null && !latinDigits(product.getString("price")).equals("0"))
            return error("این محصول رایگان نیست");
        return success("downloadUrl", "https://api.example/downloads/" + encode(productId));
    }

    private static JSONObject checkVerificationCode(Map<String, String> p) throws JSONException {
        need(p, "webserviceId");
        String cellphone = cellphone(p);
        String code = latinDigits(need(p, "verificationCode"));
        if (!code.equals(codes.get(cellphone)))
            return error("کد تایید اشتباه است");
        codes.remove(cellphone);
        if (!uids.containsKey(cellphone))
            uids.put(cellphone, ++nextUid);
        int uid = uids.get(cellphone);
        String token = newToken();
        userTokens.put(token, cellphone);
        if (p.containsKey("fcmToken") && !p.get("fcmToken").equals(""))
            fcmTokens.put(token, p.get("fcmToken"));
        return success("token", token, "uid", String.valueOf(uid),
                "avatar", "https://app-service.example/images/avatar-" + uid + ".png");
    }

    // ---- bill and car-fine inquiries ----

    /** The bill with this id, for an amount worked out from the id, in this month's period. */
    private static JSONObject billInquiry(String billId) throws JSONException {
        if (!billId.matches("[0-9]{6,13}") || checkDigit(billId.substring(0, billId.length() - 1)) != billId.charAt(billId.length() - 1) - '0')
            return error("شناسه قبض معتبر نیست");
        long thousands = 10 + Long.parseLong(billId) % 490;
        return success("billId", billId, "paymentId", paymentId(billId, thousands), "amount", String.valueOf(thousands * 1000));
    }

    /** The car's unpaid fines, 0 to 3 worked out from its card barcode, each a bill of type 9. */
    private static JSONObject drivingBillInquiry(String barcode) throws JSONException {
        if (!barcode.matches("[0-9]{1,9}"))
            return error("بارکد معتبر نیست");
        long car = Long.parseLong(barcode);
        String[] cities = {"تهران", "اصفهان", "شیراز", "مشهد"};
        String[] kinds = {"توقف ممنوع", "سرعت غیر مجاز", "عبور از چراغ قرمز"};
        JSONArray fines = new JSONArray();
        for (int i = 1; i <= car % 4; i++) {
            String billBody = String.format("%09d", car) + i + "9";
            String billId = billBody + checkDigit(billBody);
            long thousands = 50 * (1 + (car + i) % 10);
            fines.put(map("city", cities[(int) ((car + i) % 4)], "district", "منطقه " + (1 + (car + i) % 22),
                    "type", i % 2 == 0 ? "دوربین" : "پلیس", "kind", kinds[(int) ((car + i) % 3)],
                    "amount", String.valueOf(thousands * 1000),
                    "dateTime", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(System.currentTimeMillis() - i * 86400000L)),
                    "billId", billId, "paymentId", paymentId(billId, thousands), "trackingCode", (int) (car % 100000) * 10 + i));
        }
        return success("fines", fines);
    }

    /** The amount in thousands of rials, the year's last digit and the month, then its check digit and the one over both ids. */
    private static String paymentId(String billId, long thousands) {
        String body = thousands + new SimpleDateFormat("yyMM").format(new Date()).substring(1);
        body += checkDigit(body);
        return body + checkDigit(Long.parseLong(billId) + body);
    }

    /** The bills' check digit: weights 2 to 7 from the rightmost digit; 11 less the remainder, 0 for 0 or 1. */
    private static int checkDigit(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, weight = 2; i >= 0; i--, weight = weight == 7 ? 2 : weight + 1)
            sum += (digits.charAt(i) - '0') * weight;
        return sum % 11 < 2 ? 0 : 11 - sum % 11;
    }

    // ---- orders and payment ----

    private static JSONObject createOrder(String endpoint, Map<String, String> p) throws JSONException {
        need(p, "webserviceId");
        need(p, "redirectUrl");
        String cellphone = cellphone(p);
        Map<String, String> receipt = new LinkedHashMap<>();
        String type;
        long price;
        if (endpoint.equals("topup")) {
            String operator = need(p, "type");
            if (!operator.matches("(MCI|MTN|RTL|WiMax|TAL)[!#]?"))
                throw new IllegalArgumentException("نوع شارژ معتبر نیست");
            type = "TopUp-" + operator;
            price = amount(need(p, "amount"), 500, 100000);
            receipt.put("type", type);
            receipt.put("cellphone", cellphone);
        } else if (endpoint.equals("BuyProduct")) {
            String productId = need(p, "productId");
            JSONObject product = findById(catalogue(false), productId, null);
            Matcher charge = Pattern.compile("(?:CC-)?(MCI|MTN|RTL)-([0-9]+)").matcher(latinDigits(productId).replace(",", ""));
            if (product != null) {
                type = productId;
                price = amount(product.getString("price"), 0, Long.MAX_VALUE);
                receipt.put("type", type);
                receipt.put("name", product.getString("name"));
            } else if (charge.matches()) {
                price = amount(charge.group(2), 1000, 100000);
                type = "CC-" + charge.group(1) + "-" + price;
                receipt.put("type", type);
            } else {
                throw new IllegalArgumentException("محصول یافت نشد");
            }
            receipt.put("pin", digits(16));
            receipt.put("serial", digits(12));
            receipt.put("count", "1");
        } else if (endpoint.equals("bill")) {
            String billId = latinDigits(need(p, "billId"));
            String paymentId = latinDigits(need(p, "paymentId"));
            if (!billId.matches("[0-9]{6,13}") || !paymentId.matches("[0-9]{6,13}"))
                throw new IllegalArgumentException("شناسه قبض یا پرداخت معتبر نیست");
            type = "Bill";
            price = amount(paymentId.substring(0, paymentId.length() - 5), 1, 1000000000) * 100;
            receipt.put("billType", billId.substring(billId.length() - 2, billId.length() - 1));
            receipt.put("billId", billId);
            receipt.put("paymentId", paymentId);
        } else {
            String packageId = need(p, "packageId");
            String[] operator = {""};
            JSONObject found = findById(catalogue(true), packageId, operator);
            if (found == null)
                throw new IllegalArgumentException("بسته یافت نشد");
            type = operator[0].equals("") ? "IN" : "IN-" + operator[0].toUpperCase();
            price = amount(found.getString("price"), 0, Long.MAX_VALUE);
            receipt.put("type", packageId);
            receipt.put("name", found.getString("name"));
            receipt.put("package_name", found.getString("name"));
            receipt.put("cellphone", cellphone);
        }
        receipt.put("price", String.valueOf(price));

        Order order = new Order();
        String orderHash = UUID.randomUUID().toString().replace("-", "");
        String authority = digits(20);
        order.info = new LinkedHashMap<>(p);
        order.info.put("orderHash", orderHash);
        order.info.put("Type", type);
        order.info.put("price", String.valueOf(price));
        order.info.put("paymentUrl", "https://payments.example/pay/" + orderHash);
        order.info.put("authority", authority);
        order.receipt = receipt;
        orders.put(orderHash, order);
        lastOrder = order;
        return success("orderHash", orderHash,
                "paymentInfo", map("url", order.info.get("paymentUrl"), "paymentGateway", map("authority", authority)));
    }

    /** The purchase result read by UriActivity (Base64 in data) and ResultsActivity (verify). */
    private static JSONObject result(Order order) throws JSONException {
        if (!order.paid)
            return map("status", "Failed", "errorMessage", "پرداخت انجام نشد");
        JSONObject result = map("status", "Success", "Type", order.info.get("Type"));
        for (Map.Entry<String, String> field : order.receipt.entrySet())
            result.put(field.getKey(), field.getValue());
        return result;
    }

    /** The payment page: sends the browser back to the app's redirectUrl with the result. */
    private static void payPage(HttpExchange exchange, String orderHash) throws IOException, JSONException {
        String json, redirectUrl;
        synchronized (StubServer.class) {
            Order order = orders.get(orderHash);
            if (order == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "no such order".getBytes(StandardCharsets.UTF_8));
                return;
            }
            json = result(order).toString();
            redirectUrl = order.info.get("redirectUrl");
        }
        String data = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Location", redirectUrl + (redirectUrl.contains("?") ? "&" : "?") + "data=" + encode(data));
        send(exchange, 302, "text/plain; charset=utf-8", new byte[0]);
    }

    // ---- helpers ----

    private static JSONObject success(Object... keysAndValues) throws JSONException {
        JSONObject answer = map("status", "Success");
        for (int i = 0; i < keysAndValues.length; i += 2)
            answer.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return answer;
    }

    private static JSONObject error(String message) throws JSONException {
        return map("status", "Error", "errorMessage", message);
    }

    private static JSONObject map(Object... keysAndValues) throws JSONException {
        JSONObject map = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String need(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.trim().equals(""))
            throw new IllegalArgumentException(name + " ارسال نشده است");
        return value.trim();
    }

    private static String cellphone(Map<String, String> p) {
        String cellphone = latinDigits(need(p, "cellphone"));
        if (!cellphone.matches("09[0-9]{9}"))
            throw new IllegalArgumentException("شماره موبایل معتبر نیست");
        return cellphone;
    }

    private static long amount(String text, long min, long max) {
        String value = latinDigits(text).replace(",", "");
        if (!value.matches("[0-9]{1,12}") || Long.parseLong(value) < min || Long.parseLong(value) > max)
            throw new IllegalArgumentException("مبلغ معتبر نیست");
        return Long.parseLong(value);
    }

    /** Persian and Arabic-Indic digits to ASCII ones. */
    private static String latinDigits(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9')
                c = (char) ('0' + c - '\u06F0');
            else if (c >= '\u0660' && c <= '\u0669')
                c = (char) ('0' + c - '\u0660');
            out.append(c);
        }
        return out.toString();
    }

    private static String bearer(Headers headers) {
        String value = headers.getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : "";
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    private static String digits(int count) {
        StringBuilder out = new StringBuilder();
        out.append(1 + RANDOM.nextInt(9));
        while (out.length() < count)
            out.append(RANDOM.nextInt(10));
        return out.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The products of the catalogue asset: the internet packages, or all the others. */
    private static JSONArray catalogue(boolean internetPackages) throws JSONException {
        JSONArray found = new JSONArray();
        File file = new File(ROOT, CATALOGUE);
        JSONArray products = file.exists() ? new JSONObject(read(file)).optJSONArray("products") : null;
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optString("key").equals("internetPackages") == internetPackages)
                found.put(product.opt("values"));
        }
        return found;
    }

    /** The first object under node with this id and a price; operator gets the mci/mtn/rtl key above it. */
    private static JSONObject findById(Object node, String id, String[] operator) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (id.equals(object.optString("id")) && object.has("price"))
                return object;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject found = findById(object.opt(key), id, operator);
                if (found != null) {
                    if (operator != null && key.matches("mci|mtn|rtl"))
                        operator[0] = key;
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject found = findById(((JSONArray) node).opt(i), id, operator);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The app's undefined_user text, read from its string resources. */
    private static String undefinedUser() {
        File[] files = new File(ROOT, "src/main/res/values").listFiles();
        Pattern pattern = Pattern.compile("<string\\s+name=\"undefined_user\"[^>]*>(.*?)</string>", Pattern.DOTALL);
        for (File file : files != null ? files : new File[0]) {
            Matcher matcher = pattern.matcher(file.getName().endsWith(".xml") ? read(file) : "");
            if (matcher.find()) {
                String text = matcher.group(1).replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
                if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\""))
                    text = text.substring(1, text.length() - 1);
                else
                    text = text.trim().replaceAll("\\s+", " ");
                return text.replace("\\'", "'").replace("\\\"", "\"").replace("\\n", "\n");
            }
        }
        return "undefined user";
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            body.write(buffer, 0, n);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String form = type == null || type.contains("x-www-form-urlencoded") ? body.toString("UTF-8") : "";
        for (String part : ((query != null ? query : "") + "&" + form).split("&")) {
            if (part.equals(""))
                continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A 48x48 PNG of one colour picked from seed. */
    private static byte[] png(int seed) throws IOException {
        int size = 48;
        byte[] pixel = {(byte) (64 + (seed & 0x7f)), (byte) (64 + (seed >> 8 & 0x7f)), (byte) (64 + (seed >> 16 & 0x7f))};
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
        for (int y = 0; y < size; y++) {
            deflater.write(0); // filter: none
            for (int x = 0; x < size; x++)
                deflater.write(pixel);
        }
        deflater.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(size);
        ihdr.writeInt(size);
        ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
