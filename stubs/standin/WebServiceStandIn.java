package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app's web service, for tests and the start command (StartApp): an HTTP
 * server on loopback that answers the JSON the app posts through WebServiceClient to
 * base + "/" + serviceName + suffix, in the reply shape the app parses (ResultCode, ErrorMsg,
 * ErrorCode, ResultValue as a JSON array string, Result_tx_header as a JSON object string,
 * s_msg_ver). It keeps its accounts, sessions, uploads, deliveries and error reports in memory.
 * Written from the app's own senders and reply parsers only.
 */
public final class WebServiceStandIn {

    private static final String[] TICKETS = {"UserServerTicketId", "ReqTicketId", "ReTicketId", "InTicketId",
            "GetDbTicketId", "FileUpTicketId", "FileDownTicketId", "ChatUpTicketId", "ChatDownTicketId",
            "CheckTicketId", "CrossCheckTicketId"};
    // request fields that are transport, not part of the message handed on to the addressee
    private static final Set<String> TRANSPORT = new LinkedHashSet<>(Arrays.asList("app_data", "MethodName",
            "TicketId", "enc_TicketId", "AccessKey", "MethodVersion", "ServiceVersion", "AppName", "AppVersion", "OS",
            "Platform", "Hwid", "TOKEN", "ENC_TOKEN", "Checksum", "EMode", "Email", "ConID", "s_part_num",
            "s_total_part", "s_batch_num", "s_msg_ver"));
    // a download whose rows are longer goes out in parts of this many characters, one per call
    private static final int PART = 3000;

    private final HttpServer server;
    private final Map<String, JSONObject> accounts = new HashMap<>();   // "email|org" -> account
    private final Map<String, String> signUpKeys = new HashMap<>();     // org -> its sign-up key
    private final Map<String, JSONObject> sessions = new HashMap<>();   // ticket -> identity
    private final Map<String, Map<Integer, JSONObject>> parts = new HashMap<>();
    private final List<JSONObject> uploads = new ArrayList<>();
    private final Map<String, JSONObject> deliveries = new HashMap<>(); // download tx id -> delivery
    private final List<JSONObject> errorLogs = new ArrayList<>();
    private int serial;

    private WebServiceStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts a stand-in on a free loopback port. */
    public static WebServiceStandIn start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        WebServiceStandIn standIn = new WebServiceStandIn(http);
        http.createContext("/", standIn::exchange);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return standIn;
    }

    /** The base URL to put in PREF_WS_URL_MAIN. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The uploads kept so far (their fields, app_data joined from its parts). */
    public synchronized List<JSONObject> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The error reports (ERRORLOG, and d_confirmed notices with an error_message) kept so far. */
    public synchronized List<JSONObject> errorLogs() {
        return new ArrayList<>(errorLogs);
    }

    /** The download tx ids whose delivery a d_confirmed has confirmed. */
    public synchronized Set<String> confirmed() {
        Set<String> done = new LinkedHashSet<>();
        for (Map.Entry<String, JSONObject> delivery : deliveries.entrySet()) {
            if (delivery.getValue().optBoolean("confirmed")) done.add(delivery.getKey());
        }
        return done;
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] out;
        int status = 200;
        try {
            JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String service = ex.getRequestURI().getPath().replaceAll("^/+", "").split("/")[0];
            synchronized (this) {
                out = answer(service, in).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 400;
            out = ("not JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String service, JSONObject in) throws JSONException {
        String method = in.optString("MethodName");
        String action = in.optString("msg_action");
        if ("d_confirmed".equals(action)) return confirm(in);
        switch (service) {
            case "ws_User_Security_":
                return security(method, in, data(in));
            case "ws_TingTongLog_":
                if (!"ERRORLOG".equals(method)) return reply(in, "unknown method " + method, null);
                errorLogs.add(whole(in));
                return reply(in, null, new JSONArray());
            case "ws_DownloadSmallData_":
            case "ws_UploadSmallData_":
            case "ws_UploadDownloadLanData_":
            case "ws_FileData_":
                if ("WS_GET_DOWNLOAD_DATA".equals(method) || "download_small_data".equalsIgnoreCase(action)
                        || "small_data".equalsIgnoreCase(action)) {
                    return download(in);
                }
                return upload(in);
            default:
                return reply(in, "no such service " + service, null);
        }
    }

    // ---- user security ----

    private JSONObject security(String method, JSONObject in, JSONObject data) throws JSONException {
        // a request the app relays as its system user carries the caller in the original_* fields
        boolean relayed = in.has("original_packagename");
        String email = (relayed ? in.optString("original_cuacc").trim() : first(in, data, "Email", "s_cuacc")).toLowerCase();
        String org = relayed ? in.optString("original_orgcode").trim() : first(in, data, "OrgCode", "s_orgcode");
        String password = first(in, data, "Password", "pw");
        JSONObject account = accounts.get(email + "|" + org);
        if (email.isEmpty() || org.isEmpty()) return reply(in, "No such account (e-Mail).", null);
        if ("SIGN_UP".equals(method)) {
            String key = first(in, data, "s_signup_key");
            if (account != null) return reply(in, "Account already exists.", null);
            if (password.length() < 3) return reply(in, "No password.", null);
            if (signUpKeys.containsKey(org) && !signUpKeys.get(org).equals(key)) return reply(in, "Invalid sign-up key.", null);
            signUpKeys.putIfAbsent(org, key);
            account = new JSONObject().put("s_cuacc", email).put("s_orgcode", org).put("pw", password)
                    .put("s_contact_id", first(in, data, "s_contact_id", "ConID")).put("skid", id("cu"))
                    .put("orgs", new JSONArray().put(org));
            accounts.put(email + "|" + org, account);
            return reply(in, null, new JSONArray().put(new JSONObject().put("s_cuacc", email).put("s_orgcode", org).put("status", "1")));
        }
        if (account == null) return reply(in, "No such account (e-Mail).", null);
        switch (method) {
            case "SIGN_IN":
            case "VALIDATE_USER":
                if (!account.getString("pw").equals(password)) return reply(in, "Email and password don't match.", null);
                return reply(in, null, new JSONArray().put("SIGN_IN".equals(method) ? signIn(account, in) : new JSONObject().put("status", "1")));
            case "FORGOT_PASSWORD":
                // the reset key would go out by e-mail
                account.put("reset_key", id("rk"));
                return reply(in, null, new JSONArray());
            case "CHANGE_PASSWORD":
                String newPassword = first(in, data, "s_new_pwd");
                if (!account.getString("pw").equals(password)) return reply(in, "Wrong password.", null);
                if (newPassword.length() < 3) return reply(in, "No new password.", null);
                account.put("pw", newPassword);
                return reply(in, null, new JSONArray());
            case "CHANGE_SIGN_UP_KEY_METHOD":
                String newKey = first(in, data, "s_signup_key");
                if (newKey.isEmpty()) return reply(in, "No sign-up key.", null);
                signUpKeys.put(org, newKey);
                return reply(in, null, new JSONArray());
            case "REGISTER_TO":
            case "UNREGISTER_FROM":
                return register(method, account, in, data);
            default:
                return reply(in, "unknown method " + method, null);
        }
    }

    private JSONObject signIn(JSONObject account, JSONObject in) throws JSONException {
        String org = account.getString("s_orgcode");
        JSONObject identity = new JSONObject().put("s_cuacc", account.getString("s_cuacc")).put("s_orgcode", org)
                .put("package_name", in.optString("package_name")).put("s_contact_id", account.optString("s_contact_id"));
        JSONObject row = new JSONObject(identity.toString()).put("status", "1").put("err_msg", "")
                .put("user_id_for_qr", account.getString("skid")).put("cuacc_skid", account.getString("skid"))
                .put("org_skid", "org-" + org).put("dbsuffix", "_" + Math.abs(org.hashCode() % 1000))
                .put("xsactsuffix", "_x" + Math.abs(org.hashCode() % 1000)).put("hardware_number", in.optString("Hwid"))
                .put("role_list", "member").put("wait_confirm", "0");
        for (String ticket : TICKETS) {
            String value = id("t");
            row.put(ticket, value);
            sessions.put(value, identity);
        }
        return row;
    }

    private JSONObject register(String method, JSONObject account, JSONObject in, JSONObject data) throws JSONException {
        String target = first(in, data, "target_orgcode");
        JSONArray orgs = account.getJSONArray("orgs");
        int at = -1;
        for (int i = 0; i < orgs.length(); i++) if (orgs.getString(i).equals(target)) at = i;
        if ("REGISTER_TO".equals(method)) {
            if (!signUpKeys.containsKey(target)) return reply(in, "No such organization " + target, null);
            if (!signUpKeys.get(target).equals(first(in, data, "s_signup_key"))) return reply(in, "Invalid sign-up key.", null);
            if (at < 0) orgs.put(target);
        } else {
            if (at <= 0) return reply(in, "Not registered to " + target, null);
            orgs.remove(at);
        }
        return reply(in, null, new JSONArray().put(new JSONObject().put("target_orgcode", target).put("status", "1")));
    }

    // ---- uploads, downloads and their confirmation ----

    private JSONObject upload(JSONObject in) throws JSONException {
        String txId = in.optString("tx_id");
        int total = Integer.parseInt(in.optString("s_total_part", "1"));
        Map<Integer, JSONObject> got = parts.computeIfAbsent(txId, k -> new TreeMap<>());
        got.put(Integer.parseInt(in.optString("s_part_num", "0")), in);
        if (got.size() == total) {
            parts.remove(txId);
            StringBuilder appData = new StringBuilder();
            for (JSONObject part : got.values()) appData.append(part.optString("app_data"));
            JSONObject item = new JSONObject(in.toString()).put("app_data", appData.toString());
            JSONObject sender = sender(in);
            item.put("sender", sender);
            uploads.add(item);
        }
        return reply(in, null, new JSONArray());
    }

    private JSONObject download(JSONObject in) throws JSONException {
        JSONObject me = sender(in);
        String who = me.getString("s_cuacc") + "|" + me.getString("s_orgcode") + "|" + me.getString("package_name");
        for (JSONObject item : uploads) {
            if (!addressedTo(item, me)) continue;
            JSONObject row;
            try {
                row = new JSONObject(item.optString("app_data"));
            } catch (JSONException e) {
                row = new JSONObject().put("app_data", item.optString("app_data"));
            }
            String rows = new JSONArray().put(row).toString();
            int total = (rows.length() + PART - 1) / PART;
            JSONObject handed = item.optJSONObject("handed");
            if (handed == null) item.put("handed", handed = new JSONObject());
            JSONObject to = handed.optJSONObject(who);
            if (to == null) {
                handed.put(who, to = new JSONObject().put("tx_id", id("dl")).put("next", 0));
                deliveries.put(to.getString("tx_id"), new JSONObject().put("to", who).put("upload", item.optString("tx_id")));
            }
            int part = to.getInt("next");
            if (part >= total) continue;
            to.put("next", part + 1);
            String txId = to.getString("tx_id");
            JSONObject header = new JSONObject();
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!TRANSPORT.contains(key) && !key.equals("sender") && !key.equals("handed")) header.put(key, item.get(key));
            }
            JSONObject from = item.getJSONObject("sender");
            header.put("tx_id", txId).put("tx_type", "download").put("origin_tx_id", item.optString("tx_id"))
                    .put("s_source_cuacc", from.getString("s_cuacc")).put("s_source_orgcode", from.getString("s_orgcode"))
                    .put("s_source_package_name", from.getString("package_name"))
                    .put("s_cuacc", me.getString("s_cuacc")).put("s_orgcode", me.getString("s_orgcode"))
                    .put("s_contact_id", me.optString("s_contact_id")).put("package_name", me.getString("package_name"))
                    .put("server_download_key", txId);
            if (total == 1) return reply(in, null, rows, header);
            // a part: its number (from 0) and count beside ResultValue, which holds that part's text
            return reply(in, null, rows.substring(part * PART, Math.min(rows.length(), (part + 1) * PART)), header)
                    .put("s_part_num", String.valueOf(part)).put("s_total_part", String.valueOf(total));
        }
        return reply(in, null, new JSONArray());
    }

    private JSONObject confirm(JSONObject in) throws JSONException {
        JSONObject data = data(in);
        if (!first(in, data, "error_message").isEmpty()) {
            errorLogs.add(whole(in));
            return reply(in, null, new JSONArray());
        }
        JSONObject delivery = deliveries.get(in.optString("origin_tx_id"));
        if (delivery == null) return reply(in, "No such delivery " + in.optString("origin_tx_id"), null);
        delivery.put("confirmed", true);
        return reply(in, null, new JSONArray().put(new JSONObject().put("origin_tx_id", in.optString("origin_tx_id"))));
    }

    // the account a message comes from: its ticket's session, else the identity it names
    private JSONObject sender(JSONObject in) throws JSONException {
        JSONObject session = sessions.get(in.optString("TicketId"));
        if (session != null) return session;
        JSONObject data = data(in);
        return new JSONObject().put("s_cuacc", first(in, data, "s_cuacc", "Email")).put("s_orgcode", first(in, data, "s_orgcode"))
                .put("package_name", first(in, data, "package_name", "AppName")).put("s_contact_id", first(in, data, "s_contact_id", "ConID"));
    }

    // to the s_dest_* named, else to the other accounts of the sender's org
    private static boolean addressedTo(JSONObject item, JSONObject me) throws JSONException {
        JSONObject from = item.getJSONObject("sender");
        String org = item.optString("s_dest_orgcode", from.getString("s_orgcode"));
        String cuacc = item.optString("s_dest_cuacc");
        String pkg = item.optString("s_dest_package_name");
        if (!org.equalsIgnoreCase(me.getString("s_orgcode"))) return false;
        if (!pkg.isEmpty() && !pkg.equals(me.getString("package_name"))) return false;
        if (!cuacc.isEmpty()) return cuacc.equalsIgnoreCase(me.getString("s_cuacc"));
        return !from.getString("s_cuacc").equalsIgnoreCase(me.getString("s_cuacc"));
    }

    // ---- replies ----

    private static JSONObject reply(JSONObject in, String error, JSONArray rows) throws JSONException {
        return reply(in, error, rows, new JSONObject());
    }

    /** error null: ResultCode "1" with rows (an array, or the text of a part); otherwise "-1", the error and no rows. */
    private static JSONObject reply(JSONObject in, String error, Object rows, JSONObject header) throws JSONException {
        if (!header.has("tx_id")) header.put("tx_id", in.optString("tx_id"));
        if (!header.has("msg_action")) header.put("msg_action", in.optString("msg_action"));
        return new JSONObject().put("ResultCode", error == null ? "1" : "-1").put("ErrorMsg", error == null ? "" : error)
                .put("ErrorCode", error == null ? "0" : "-1").put("ResultValue", (rows == null ? new JSONArray() : rows).toString())
                .put("Result_tx_header", header.toString()).put("s_msg_ver", "msg_ver1");
    }

    // ---- helpers ----

    private static JSONObject data(JSONObject in) {
        try {
            return new JSONObject(in.optString("app_data", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONObject whole(JSONObject in) throws JSONException {
        return new JSONObject(in.toString()).put("app_data", data(in));
    }

    // the first non-empty value of the keys, looked up in the request, then in its app_data
    private static String first(JSONObject in, JSONObject data, String... keys) {
        for (String key : keys) {
            String value = in.optString(key).trim();
            if (value.isEmpty()) value = data.optString(key).trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    private String id(String prefix) {
        return prefix + "-" + (++serial) + "-" + UUID.randomUUID().toString().substring(0, 8);
    }
}
