/*
 * Stand-in for the provider's portal, for local runs and tests of the app. It serves the app's
 * login, account, usage, logout, top-up, voucher, bill download and ad requests from the accounts
 * in accounts.json (path from -Dportal.data), on 127.0.0.1 only: HTTP on port 80 and HTTPS on port
 * 443 (-Dportal.http.port, -Dportal.https.port; keystore from -Dportal.keystore, password
 * -Dportal.keystore.password). Point the portal host names at 127.0.0.1 with
 * -Djdk.net.hosts.file=stubs/hosts. Sessions, applied top-ups and used vouchers live in memory for
 * the life of the JVM; the data file is never written.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalServer {

    private static final long GB = 1073741824L;
    private static final long DAY = 86400L;
    private static final String API = "/android/v204/";
    /** The bill download keeps the older API version, as the app asks for it. */
    private static final String BILL = "/android/v203/app/bill.php";

    private static boolean started;
    private static HttpServer[] servers;

    /** Lower-cased username to account. */
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Lower-cased username to that user's current session key. */
    private static final Map<String, String> sessions = new HashMap<>();
    /** Ad id to ad (id, colour, link, duration). */
    private static final Map<String, JSONObject> ads = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private PortalServer() {
    }

    /** One account: fixed details from the data file plus the state requests change. */
    private static final class Account {
        final JSONObject data;
        long spareCents;
        long usedCents;
        final BigDecimal gbPerDollar;
        /** Recurring and top-up entries by name, with END/START already as epoch seconds. */
        final Map<String, JSONObject> recurring = new LinkedHashMap<>();
        final Map<String, JSONObject> topups = new LinkedHashMap<>();
        /** Voucher code (upper-cased) to GB; removed once used. */
        final Map<String, BigDecimal> vouchers = new LinkedHashMap<>();

        Account(JSONObject data, long now) throws JSONException {
            this.data = data;
            spareCents = cents(data.optString("SPARE", "0"));
            usedCents = cents(data.optString("USED", "0"));
            gbPerDollar = new BigDecimal(data.optString("GB_PER_DOLLAR", "1"));
            JSONObject rec = data.optJSONObject("RECURRING");
            for (Iterator<String> it = rec == null ? null : rec.keys(); it != null && it.hasNext(); ) {
                String name = it.next();
                JSONObject e = rec.getJSONObject(name);
                JSONObject out = new JSONObject();
                out.put("USAGEALERTGROUP", e.optString("USAGEALERTGROUP"));
                out.put("END", String.valueOf(now + e.optLong("END_IN_DAYS", 30) * DAY));
                out.put("QUOTA", String.valueOf(e.optLong("QUOTA")));
                out.put("USAGE", String.valueOf(e.optLong("USAGE")));
                out.put("THRESHOLD", e.optString("THRESHOLD", "0"));
                recurring.put(name, out);
            }
            JSONObject top = data.optJSONObject("TOPUPS");
            for (Iterator<String> it = top == null ? null : top.keys(); it != null && it.hasNext(); ) {
                String name = it.next();
                JSONObject e = top.getJSONObject(name);
                topups.put(name, topupEntry(e.optString("TYPE", "topup"), e.optString("EXPIRED", "0"),
                        now - e.optLong("START_DAYS_AGO", 0) * DAY, now + e.optLong("END_IN_DAYS", 30) * DAY,
                        e.optLong("BYTES_PROVISIONED"), e.optLong("BYTES_REMAINING")));
            }
            JSONObject v = data.optJSONObject("VOUCHERS");
            for (Iterator<String> it = v == null ? null : v.keys(); it != null && it.hasNext(); ) {
                String code = it.next();
                vouchers.put(code.trim().toUpperCase(Locale.ROOT), new BigDecimal(v.getString(code)));
            }
        }

        String s(String key) {
            return data.optString(key, "");
        }

        String money(String key) {
            return fmt(cents(data.optString(key, "0")));
        }

        /** Adds a top-up entry named base plus the first free number (or base alone if numbered is false and free). */
        void addTopup(String base, boolean numbered, String type, long bytes) throws JSONException {
            long now = System.currentTimeMillis() / 1000;
            String name = numbered ? base + " 1" : base;
            for (int n = 2; topups.containsKey(name); n++) {
                name = base + " " + n;
            }
            topups.put(name, topupEntry(type, "0", now, now + 30 * DAY, bytes, bytes));
        }
    }

    private static JSONObject topupEntry(String type, String expired, long start, long end,
                                         long provisioned, long remaining) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("EXPIRED", expired);
        out.put("START", String.valueOf(start));
        out.put("END", String.valueOf(end));
        out.put("TYPE", type);
        out.put("BYTES_PROVISIONED", String.valueOf(provisioned));
        out.put("BYTES_REMAINING", String.valueOf(remaining));
        return out;
    }

    private static long cents(String amount) {
        return new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP).unscaledValue().longValueExact();
    }

    private static String fmt(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    // ---------------------------------------------------------------- start-up

    /** Starts the portal once per class loader; a port already served by another instance counts as running. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            loadData(System.getProperty("portal.data", "stubs/portal/accounts.json"));
            int httpPort = Integer.getInteger("portal.http.port", 80);
            int httpsPort = Integer.getInteger("portal.https.port", 443);
            HttpServer http = bind(httpPort, false);
            HttpsServer https = (HttpsServer) bind(httpsPort, true);
            if (https != null) {
                try {
                    https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                } catch (Exception e) {
                    https.stop(0);
                    if (http != null) {
                        http.stop(0);
                    }
                    throw new IllegalStateException("portal: cannot load keystore "
                            + System.getProperty("portal.keystore", "target/portal.jks") + ": " + e, e);
                }
            }
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "portal-worker");
                t.setDaemon(true);
                return t;
            });
            servers = new HttpServer[] {http, https};
            for (HttpServer server : servers) {
                if (server == null) {
                    continue;
                }
                server.createContext("/", PortalServer::handle);
                server.setExecutor(pool);
                // The dispatcher thread inherits daemon status from the thread that starts it.
                Thread starter = new Thread(server::start, "portal-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
            }
            started = true;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("portal: cannot start: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("portal: interrupted while starting", e);
        }
    }

    /** Stops serving, as when the portal is out of reach; start() serves again. */
    public static synchronized void stop() {
        for (HttpServer server : servers) {
            if (server != null) {
                server.stop(0);
            }
        }
        started = false;
    }

    /** Binds 127.0.0.1:port, or returns null if something already listens there. */
    private static HttpServer bind(int port, boolean secure) throws IOException {
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        try {
            return secure ? HttpsServer.create(addr, 0) : HttpServer.create(addr, 0);
        } catch (BindException e) {
            try (Socket probe = new Socket()) {
                probe.connect(addr, 1000);
            } catch (IOException notListening) {
                throw e;
            }
            System.err.println("portal: 127.0.0.1:" + port + " already served, assuming another portal instance");
            return null;
        }
    }

    /** The TLS context the portal serves HTTPS with, from its keystore. */
    public static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("portal.keystore.password", "changeit").toCharArray();
        // Detects PKCS12 or JKS from the file itself.
        KeyStore ks = KeyStore.getInstance(new File(System.getProperty("portal.keystore", "target/portal.jks")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void loadData(String path) throws IOException, JSONException {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis() / 1000;
        accounts.clear();
        ads.clear();
        JSONArray list = root.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            accounts.put(a.getString("USERNAME").trim().toLowerCase(Locale.ROOT), new Account(a, now));
        }
        JSONArray adList = root.optJSONArray("ads");
        for (int i = 0; adList != null && i < adList.length(); i++) {
            JSONObject ad = adList.getJSONObject(i);
            ads.put(ad.getString("id"), ad);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("portal: listening on 127.0.0.1 http " + Integer.getInteger("portal.http.port", 80)
                + ", https " + Integer.getInteger("portal.https.port", 443));
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- routing

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals(API + "app/ads.php") && (method.equals("GET") || method.equals("POST"))) {
                send(ex, 200, "application/json", adsJson().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/ads/") && path.endsWith(".png") && method.equals("GET")) {
                byte[] png = adImage(path.substring(5, path.length() - 4));
                if (png != null) {
                    send(ex, 200, "image/png", png);
                } else {
                    notFound(ex);
                }
                return;
            }
            if (path.equals(BILL) && method.equals("GET")) {
                byte[] pdf = bill(parseForm(ex.getRequestURI().getRawQuery()));
                if (pdf != null) {
                    send(ex, 200, "application/pdf", pdf);
                } else {
                    notFound(ex);
                }
                return;
            }
            if (!method.equals("POST")) {
                notFound(ex);
                return;
            }
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String key = ex.getRequestHeaders().getFirst("key");
            JSONObject answer;
            synchronized (PortalServer.class) {
                switch (path) {
                    case API + "portal/login.php":
                        answer = login(form);
                        break;
                    case API + "portal/loader.php":
                        answer = loader(form, key);
                        break;
                    case API + "portal/data.php":
                    case API + "app/data.php":
                        answer = usage(form, key);
                        break;
                    case API + "nimbus/logout.php":
                        answer = logout(form, key);
                        break;
                    case API + "app/topup.php":
                        answer = topup(form, key, "topup");
                        break;
                    case API + "app/topupdetailed.php":
                        answer = topup(form, key, "1".equals(form.get("Peak")) ? "Peak" : "Off-Peak");
                        break;
                    case API + "app/voucher.php":
                        answer = voucher(form, key);
                        break;
                    default:
                        answer = null;
                }
            }
            if (answer == null) {
                notFound(ex);
            } else {
                send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", ("portal error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes the URL-encoded values, keeping text that is not valid encoding as it is. */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body == null ? new String[0] : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(decode(name), decode(value));
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- answers

    private static JSONObject indicator(String indicator, String message) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("INDICATOR", indicator);
        if (message != null) {
            response.put("MESSAGE", message);
        }
        return new JSONObject().put("RESPONSE", response);
    }

    private static String userKey(Map<String, String> form) {
        String u = form.get("Username");
        return u == null ? "" : u.trim().toLowerCase(Locale.ROOT);
    }

    /** The account whose current session key is the given one, or null. */
    private static Account session(Map<String, String> form, String key) {
        String user = userKey(form);
        Account account = accounts.get(user);
        if (account == null || key == null || key.isEmpty() || !key.equals(sessions.get(user))) {
            return null;
        }
        return account;
    }

    private static JSONObject login(Map<String, String> form) throws JSONException {
        Account account = accounts.get(userKey(form));
        if (account == null || !account.s("PASSWORD").equals(form.get("Password"))) {
            return indicator("E", "Invalid username or password");
        }
        byte[] raw = new byte[20];
        random.nextBytes(raw);
        StringBuilder key = new StringBuilder();
        for (byte b : raw) {
            key.append(String.format("%02x", b));
        }
        sessions.put(userKey(form), key.toString());
        JSONObject answer = indicator("S", null);
        answer.getJSONObject("RESPONSE").put("KEY", key.toString());
        return answer;
    }

    private static JSONObject logout(Map<String, String> form, String key) throws JSONException {
        if (session(form, key) == null) {
            return indicator("E", null);
        }
        sessions.remove(userKey(form));
        return indicator("S", null);
    }

    private static JSONObject loader(Map<String, String> form, String key) throws JSONException {
        Account a = session(form, key);
        if (a == null) {
            return indicator("E", null);
        }
        JSONObject answer = indicator("S", null);
        answer.put("USERDETAILS", new JSONObject()
                .put("FULLNAME", a.s("FULLNAME"))
                .put("USERNAME", a.s("USERNAME")));
        answer.put("PLANDETAILS", new JSONObject()
                .put("PARENTNAME", a.s("PARENTNAME"))
                .put("STATUS", a.s("STATUS"))
                .put("SERVICECLASS", a.s("SERVICECLASS")));
        JSONObject offer = a.data.optJSONObject("TOPUP");
        // The offer stands only while the spare credit covers its price.
        boolean offered = offer != null && "1".equals(offer.optString("STATUS"))
                && cents(offer.optString("DOLLAR", "0")) <= a.spareCents;
        answer.put("TOPUP", new JSONObject()
                .put("STATUS", offered ? "1" : "0")
                .put("GB", offer == null ? "" : offer.optString("GB"))
                .put("DOLLAR", offer == null ? "" : offer.optString("DOLLAR")));
        answer.put("BILLS", new JSONObject().put("DUEDATE", due(a)));
        answer.put("ACCOUNT", new JSONObject()
                .put("CURRENTEMAIL", a.s("EMAIL"))
                .put("ACCOUNTNO", a.s("ACCOUNTNO"))
                .put("BILLGROUPID", a.s("BILLGROUPID")));
        answer.put("CREDIT", new JSONObject()
                .put("ACCOUNTNO", a.s("ACCOUNTNO"))
                .put("CREDITRATING", a.money("CREDITRATING"))
                .put("SPARE", fmt(a.spareCents))
                .put("USED", fmt(a.usedCents))
                .put("BOND", a.money("BOND"))
                .put("DEBT", a.money("DEBT"))
                .put("FUTUREDEBT", a.money("FUTUREDEBT")));
        return answer;
    }

    private static String due(Account a) {
        return LocalDate.now().plusDays(a.data.optLong("DUE_IN_DAYS", 14))
                .format(DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.ENGLISH));
    }

    private static JSONObject usage(Map<String, String> form, String key) throws JSONException {
        Account a = session(form, key);
        if (a == null) {
            return indicator("E", null);
        }
        JSONObject recurring = new JSONObject();
        long quota = 0;
        long used = 0;
        for (Map.Entry<String, JSONObject> e : a.recurring.entrySet()) {
            recurring.put(e.getKey(), new JSONObject(e.getValue().toString()));
            quota += Long.parseLong(e.getValue().getString("QUOTA"));
            used += Long.parseLong(e.getValue().getString("USAGE"));
        }
        recurring.put("TOTAL", new JSONObject().put("QUOTA", String.valueOf(quota)).put("USAGE", String.valueOf(used)));
        JSONObject topup = new JSONObject();
        long provisioned = 0;
        long remaining = 0;
        for (Map.Entry<String, JSONObject> e : a.topups.entrySet()) {
            topup.put(e.getKey(), new JSONObject(e.getValue().toString()));
            if ("0".equals(e.getValue().getString("EXPIRED"))) {
                provisioned += Long.parseLong(e.getValue().getString("BYTES_PROVISIONED"));
                remaining += Long.parseLong(e.getValue().getString("BYTES_REMAINING"));
            }
        }
        topup.put("TOTAL", new JSONObject()
                .put("BYTES_PROVISIONED", String.valueOf(provisioned))
                .put("BYTES_REMAINING", String.valueOf(remaining)));
        JSONObject data = new JSONObject().put("RECURRING", recurring).put("TOPUP", topup);
        return new JSONObject().put("SMILE", new JSONObject().put("DATA", data));
    }

    private static JSONObject topup(Map<String, String> form, String key, String type) throws JSONException {
        Account a = session(form, key);
        if (a == null) {
            return indicator("E", "Session expired, please login again");
        }
        BigDecimal amount;
        try {
            amount = new BigDecimal(form.getOrDefault("Amount", "").trim());
        } catch (NumberFormatException e) {
            return indicator("E", "Invalid amount");
        }
        if (amount.signum() <= 0) {
            return indicator("E", "Invalid amount");
        }
        long priceCents;
        long bytes;
        String what;
        if (a.s("SERVICECLASS").equalsIgnoreCase("PostPay7") && amount.compareTo(BigDecimal.ONE) == 0) {
            JSONObject offer = a.data.optJSONObject("TOPUP");
            if (offer == null || !"1".equals(offer.optString("STATUS"))) {
                return indicator("E", "Top up offer not available");
            }
            BigDecimal gb = new BigDecimal(offer.optString("GB", "0"));
            priceCents = cents(offer.optString("DOLLAR", "0"));
            bytes = gb.multiply(BigDecimal.valueOf(GB)).setScale(0, RoundingMode.HALF_UP).longValueExact();
            what = gb.stripTrailingZeros().toPlainString() + " GB for $" + fmt(priceCents);
        } else {
            switch (a.s("SERVICECLASS").toUpperCase(Locale.ROOT)) {
                case "POSTPAY4":
                    amount = roundUp(amount, 1);
                    break;
                case "POSTPAY5":
                    amount = roundUp(amount, type.equals("Peak") ? 1 : 4);
                    break;
                case "POSTPAY14":
                    amount = roundUp(amount, 10);
                    break;
                case "POSTPAY27":
                case "POSTPAY28":
                    if (amount.remainder(BigDecimal.valueOf(5)).signum() != 0) {
                        return indicator("E", "Top up amount must be a multiple of $5.00");
                    }
                    break;
                case "POSTPAY36": case "POSTPAY37": case "POSTPAY38": case "POSTPAY39": case "POSTPAY40":
                case "POSTPAY44": case "POSTPAY45": case "POSTPAY46":
                    String dollars = amount.stripTrailingZeros().toPlainString();
                    if (!Arrays.asList("5", "10", "20", "50", "100").contains(dollars)) {
                        return indicator("E", "Top up amount can only be $5, $10, $20, $50 or $100");
                    }
                    break;
                default:
            }
            priceCents = amount.setScale(2, RoundingMode.HALF_UP).unscaledValue().longValueExact();
            if (priceCents <= 0) {
                return indicator("E", "Invalid amount");
            }
            bytes = amount.multiply(a.gbPerDollar).multiply(BigDecimal.valueOf(GB))
                    .setScale(0, RoundingMode.HALF_UP).longValueExact();
            what = "$" + fmt(priceCents);
        }
        if (priceCents > a.spareCents) {
            return indicator("E", "Insufficient credit");
        }
        a.spareCents -= priceCents;
        a.usedCents += priceCents;
        a.addTopup(type.equals("topup") ? "Topup" : type + " Topup", true, type, bytes);
        return indicator("S", "Top up of " + what + " successful");
    }

    /** The amount rounded up to the next multiple of step dollars. */
    private static BigDecimal roundUp(BigDecimal amount, int step) {
        BigDecimal size = BigDecimal.valueOf(step);
        return amount.divide(size, 0, RoundingMode.CEILING).multiply(size);
    }

    private static JSONObject voucher(Map<String, String> form, String key) throws JSONException {
        Account a = session(form, key);
        if (a == null) {
            return indicator("E", "Session expired, please login again");
        }
        String code = form.getOrDefault("Voucher", "").trim().toUpperCase(Locale.ROOT);
        BigDecimal gb = a.vouchers.remove(code);
        if (code.isEmpty() || gb == null) {
            return indicator("E", "Invalid voucher");
        }
        long bytes = gb.multiply(BigDecimal.valueOf(GB)).setScale(0, RoundingMode.HALF_UP).longValueExact();
        a.addTopup("Voucher " + code, false, "Prepaid Topup", bytes);
        return indicator("S", "Voucher " + code + " redeemed: " + gb.stripTrailingZeros().toPlainString() + " GB added");
    }

    // ---------------------------------------------------------------- bill

    /** The bill of the account with that account number and bill group as a one-page PDF, or null. */
    private static byte[] bill(Map<String, String> query) {
        Account a = null;
        synchronized (PortalServer.class) {
            for (Account each : accounts.values()) {
                if (each.s("ACCOUNTNO").equals(query.get("ACCOUNTNO"))
                        && each.s("BILLGROUPID").equals(query.get("BILLGROUPID"))) {
                    a = each;
                }
            }
        }
        if (a == null) {
            return null;
        }
        String[] lines = {"Bill", "Name: " + a.s("FULLNAME"), "Account number: " + a.s("ACCOUNTNO"),
                "Bill group: " + a.s("BILLGROUPID"), "Current bill: $" + a.money("DEBT"), "Due date: " + due(a)};
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 72 760 Td 20 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >>"
                    + " /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n"
                    + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- ads

    private static String adsJson() throws JSONException {
        JSONArray list = new JSONArray();
        synchronized (PortalServer.class) {
            for (JSONObject ad : ads.values()) {
                list.put(new JSONObject()
                        .put("IMAGE", "http://apps.telco.example/ads/" + ad.getString("id") + ".png")
                        .put("LINK", ad.optString("link"))
                        .put("DURATION", ad.optString("duration")));
            }
        }
        return new JSONObject().put("ADS", list).toString();
    }

    /** A 320x50 banner filled with the ad's colour, or null for an unknown ad. */
    private static byte[] adImage(String id) throws IOException {
        String colour;
        synchronized (PortalServer.class) {
            JSONObject ad = ads.get(id);
            if (ad == null) {
                return null;
            }
            colour = ad.optString("colour", "#808080");
        }
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, 320, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
