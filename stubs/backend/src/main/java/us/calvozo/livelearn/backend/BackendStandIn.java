/*
 * Stand-in for the LiveLearn REST backend, which can't be had here. It is not the real server: it
 * keeps everything in memory and serves, under http://127.0.0.1:PORT/api/backend/, the calls the
 * app makes. Accounts are seeded from the classpath resource /backend-seed.json and added by
 * registration; sign-in hands out random access and refresh tokens, and access tokens expire after
 * --token-seconds. Lessons and their chat messages are created, stored, checked and changed by the
 * calls. The classroom calls give join data with a LiveKit-style HS256 token (signed with
 * --livekit-secret), speaking permission, ending a lesson and the subscribed identities.
 * Subscription status always answers unpaid: only tests set an account's "has_access", which
 * "is_vip" follows. The update check offers an APK only when --apk names a file (with
 * --apk-version-code and --apk-version-name).
 *
 * Run: mvn -q test-compile exec:java -Dexec.args="--port 8000"  (see README.md)
 */
package us.calvozo.livelearn.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory stand-in for the LiveLearn backend; start it with [start] or [main].
 */
public final class BackendStandIn {
    private static final String PREFIX = "/api/backend/";
    private static final String BAD_TOKEN = "Given token not valid for any token type";

    /** An answer: thrown for errors, returned for successes. */
    private static final class Reply extends Exception {
        final int code; final Object body;
        Reply(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    /** A lesson's public JSON plus its chat and speaking state. */
    private static final class Lesson {
        final JSONObject json; final List<JSONObject> messages = new ArrayList<>();
        boolean conversation = true, everyoneSpeaks;
        final Map<String, Boolean> speaking = new HashMap<>();
        Lesson(JSONObject json) { this.json = json; }
    }

    private record Grant(String email, long expires) {}

    private final HttpServer server;
    private final long tokenMillis;
    private final String secret;
    private final Path apk; private final int apkCode; private final String apkName;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>(); // by lower-case email
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Lesson> lessons = new LinkedHashMap<>();
    private final JSONArray subjects, plans;
    private int nextAccountId = 1, nextLessonId = 1, nextMessageId = 1;

    private BackendStandIn(Map<String, String> opt) throws Exception {
        tokenMillis = Long.parseLong(opt.getOrDefault("--token-seconds", "300")) * 1000L;
        secret = opt.getOrDefault("--livekit-secret", "livelearn-stand-in-secret");
        apk = opt.containsKey("--apk") ? Paths.get(opt.get("--apk")) : null;
        if (apk != null && !Files.isRegularFile(apk)) throw new IllegalArgumentException("No APK file at " + apk);
        apkCode = Integer.parseInt(opt.getOrDefault("--apk-version-code", "0"));
        apkName = opt.getOrDefault("--apk-version-name", "");
        JSONObject seed;
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/backend-seed.json")) {
            if (in == null) throw new IOException("backend-seed.json is not on the classpath");
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray seeded = seed.getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject a = seeded.getJSONObject(i);
            addAccount(a.getString("email"), a.getString("password"), a.optString("phone_number"), a.optString("role", "student"), a.optBoolean("is_staff"))
                .put("first_name", a.optString("first_name")).put("last_name", a.optString("last_name"));
        }
        subjects = seed.getJSONArray("subjects");
        plans = seed.getJSONArray("plans");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.getOrDefault("--port", "8000"))), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server. Args: --port N (0 = any free port, default 8000), --token-seconds N
     * (access-token lifetime, default 300), --apk FILE --apk-version-code N --apk-version-name NAME,
     * --livekit-secret S.
     */
    public static BackendStandIn start(String... args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) throw new IllegalArgumentException("Expected --name value pairs, got " + args[i]);
            opt.put(args[i], args[i + 1]);
        }
        return new BackendStandIn(opt);
    }

    /** The port the server listens on. */
    public int port() { return server.getAddress().getPort(); }

    /** Stops the server at once. */
    public void stop() { server.stop(0); }

    /** The live stored account for this email (null if none); tests may change it, e.g. "has_access". */
    public JSONObject account(String email) {
        synchronized (this) { return accounts.get(email.trim().toLowerCase(Locale.ROOT)); }
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn backend = start(args);
        System.out.println("LiveLearn stand-in backend on http://127.0.0.1:" + backend.port() + "/api/backend");
    }

    private JSONObject addAccount(String email, String password, String phone, String role, boolean staff) throws Exception {
        String key = email.trim().toLowerCase(Locale.ROOT);
        JSONObject a = new JSONObject().put("id", String.valueOf(nextAccountId++)).put("email", key).put("first_name", "")
            .put("last_name", "").put("phone_number", phone).put("role", role).put("is_staff", staff).put("has_access", false);
        accounts.put(key, a);
        passwords.put(key, password);
        return a;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String route = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : null;
            while (route != null && route.endsWith("/")) route = route.substring(0, route.length() - 1);
            if (route == null) throw fail(404, "Not found.");
            if (route.equals("app/latest.apk") && apk != null) {
                need(ex.getRequestMethod(), "GET");
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, Files.size(apk));
                try (OutputStream out = ex.getResponseBody()) { Files.copy(apk, out); }
                return;
            }
            reply = route(ex, ex.getRequestMethod(), route);
        } catch (Reply r) {
            reply = r;
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "{\"detail\": " + JSONObject.quote("Server error: " + e) + "}");
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private Reply route(HttpExchange ex, String method, String route) throws Exception {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject in;
        try { in = raw.isBlank() ? new JSONObject() : new JSONObject(raw); } catch (Exception e) { throw fail(400, "JSON parse error"); }
        switch (route) {
            case "auth/register": need(method, "POST"); return register(in);
            case "auth/token": need(method, "POST"); return signIn(in);
            case "auth/token/refresh": need(method, "POST"); return refresh(in);
            case "app/latest": need(method, "GET"); return latest();
            case "app/latest.apk": throw fail(404, "No update is available.");
            default: break;
        }
        JSONObject me = caller(ex);
        switch (route) {
            case "auth/me":
                if (method.equals("PATCH")) {
                    for (String k : new String[] {"first_name", "last_name", "phone_number"}) if (in.opt(k) != null) me.put(k, in.optString(k).trim());
                } else need(method, "GET");
                return ok(200, profile(me));
            case "payments/subscription/status": {
                need(method, "GET");
                boolean paid = me.optBoolean("has_access");
                return ok(200, new JSONObject().put("has_access", paid).put("is_vip", paid)
                    .put("subscription", paid ? new JSONObject().put("ends_on", me.optString("ends_on")) : JSONObject.NULL).put("plans", plans));
            }
            case "classrooms/subjects": need(method, "GET"); return ok(200, subjects);
            case "classrooms/lessons":
                if (method.equals("POST")) return createLesson(me, in);
                need(method, "GET");
                JSONArray list = new JSONArray();
                for (Lesson l : lessons.values()) list.put(l.json);
                return ok(200, list);
            default: break;
        }
        String[] p = route.split("/");
        if (p.length != 4 || !p[0].equals("classrooms") || !p[1].equals("lessons")) throw fail(404, "Not found.");
        Lesson l = lessons.get(p[2]);
        if (l == null) throw fail(404, "Lesson not found.");
        boolean owner = l.json.optString("teacher").equals(me.optString("id"));
        boolean moderator = owner || me.optString("role").equals("admin") || me.optBoolean("is_staff");
        switch (p[3]) {
            case "messages": return method.equals("POST") ? postMessage(l, me, owner, in) : messages(method, l, me);
            case "join": need(method, "GET"); return join(l, me, owner);
            case "speaking": {
                need(method, "POST");
                if (!moderator) throw fail(403, "Only the lesson's teacher can change speaking permission.");
                String who = in.optString("identity").trim();
                if (who.isEmpty()) throw fields("identity", "This field is required.");
                boolean allow = in.optBoolean("allow");
                if (who.equals("*")) { l.everyoneSpeaks = allow; l.speaking.clear(); } else l.speaking.put(who, allow);
                return ok(200, new JSONObject().put("identity", who).put("allow", allow));
            }
            case "end":
                need(method, "POST");
                if (!moderator) throw fail(403, "Only the lesson's teacher can end the lesson.");
                l.json.put("status", "ended").put("ends_at", iso(Instant.now()));
                return ok(200, l.json);
            case "subscribed-identities": {
                need(method, "POST");
                JSONArray asked = in.optJSONArray("identities"), paid = new JSONArray();
                for (int i = 0; asked != null && i < asked.length(); i++) {
                    for (JSONObject a : accounts.values()) if (a.optString("id").equals(asked.optString(i)) && a.optBoolean("has_access")) paid.put(a.optString("id"));
                }
                return ok(200, new JSONObject().put("identities", paid));
            }
            default: throw fail(404, "Not found.");
        }
    }

    private Reply register(JSONObject in) throws Exception {
        String email = in.optString("email").trim().toLowerCase(Locale.ROOT), password = in.optString("password");
        JSONObject errors = new JSONObject();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) errors.put("email", new JSONArray().put("Enter a valid email address."));
        else if (accounts.containsKey(email)) errors.put("email", new JSONArray().put("An account with this email already exists."));
        if (password.isEmpty()) errors.put("password", new JSONArray().put("This field may not be blank."));
        if (errors.length() > 0) throw new Reply(400, errors);
        return ok(201, profile(addAccount(email, password, in.optString("phone_number").trim(), "student", false)));
    }

    private Reply signIn(JSONObject in) throws Exception {
        String email = in.optString("email").trim().toLowerCase(Locale.ROOT);
        if (!accounts.containsKey(email) || !passwords.get(email).equals(in.optString("password"))) {
            throw fail(401, "No active account found with the given credentials");
        }
        String refresh = newToken();
        refreshTokens.put(refresh, email);
        return ok(200, new JSONObject().put("access", newAccess(email)).put("refresh", refresh));
    }

    private Reply refresh(JSONObject in) throws Exception {
        String email = refreshTokens.get(in.optString("refresh"));
        if (email == null) throw fail(401, "Token is invalid or expired");
        return ok(200, new JSONObject().put("access", newAccess(email)));
    }

    private Reply latest() throws Exception {
        if (apk == null) return ok(200, new JSONObject());
        return ok(200, new JSONObject().put("version_code", apkCode).put("version_name", apkName)
            .put("apk_url", "http://127.0.0.1:" + port() + PREFIX + "app/latest.apk"));
    }

    private Reply createLesson(JSONObject me, JSONObject in) throws Exception {
        if (!me.optString("role").equals("teacher") && !me.optString("role").equals("admin")) throw fail(403, "Only teachers can start lessons.");
        boolean general = in.optBoolean("is_general_meeting");
        JSONObject subject = null;
        for (int i = 0; !general && i < subjects.length(); i++) {
            JSONObject s = subjects.getJSONObject(i);
            if (in.opt("subject") != JSONObject.NULL && String.valueOf(s.opt("id")).equals(in.optString("subject"))) subject = s;
        }
        if (!general && subject == null) throw fields("subject", "Choose a valid subject.");
        int minutes = in.optInt("duration_minutes");
        if (minutes <= 0) throw fields("duration_minutes", "Ensure this value is greater than 0.");
        Instant start;
        try { start = in.optString("starts_at").isBlank() ? Instant.now() : Instant.parse(in.optString("starts_at")); }
        catch (Exception e) { throw fields("starts_at", "Enter a valid date/time."); }
        String id = String.valueOf(nextLessonId++);
        JSONObject lesson = new JSONObject().put("id", id).put("title", in.optString("title"))
            .put("subject", subject == null ? JSONObject.NULL : subject.opt("id")).put("subject_name", subject == null ? "" : subject.optString("name"))
            .put("teacher", me.optString("id")).put("teacher_name", displayName(me))
            .put("starts_at", iso(start)).put("ends_at", iso(start.plus(minutes, ChronoUnit.MINUTES))).put("duration_minutes", minutes)
            .put("is_free", in.optBoolean("is_free")).put("is_general_meeting", general).put("status", "scheduled")
            .put("topic", in.optString("topic")).put("subtopic", in.optString("subtopic"));
        lessons.put(id, new Lesson(lesson));
        return ok(201, lesson);
    }

    private Reply messages(String method, Lesson l, JSONObject me) throws Exception {
        need(method, "GET");
        JSONArray list = new JSONArray();
        for (JSONObject m : l.messages) list.put(message(m, me));
        return ok(200, new JSONObject().put("messages", list).put("conversation_enabled", l.conversation));
    }

    private Reply postMessage(Lesson l, JSONObject me, boolean owner, JSONObject in) throws Exception {
        if (in.optString("action").equals("set_conversations")) {
            if (!owner) throw fail(403, "Only the lesson's teacher can turn the conversation on or off.");
            l.conversation = in.optBoolean("enabled");
            return ok(200, new JSONObject().put("conversation_enabled", l.conversation));
        }
        if (!l.conversation && !owner) throw fail(403, "The teacher has turned off the conversation.");
        String text = in.optString("text").trim();
        if (text.isEmpty()) throw fields("text", "This field may not be blank.");
        JSONObject m = new JSONObject().put("id", String.valueOf(nextMessageId++)).put("sender", me.optString("email"))
            .put("text", text).put("kind", in.optString("kind").isBlank() ? "normal" : in.optString("kind"));
        l.messages.add(m);
        return ok(201, message(m, me));
    }

    /** A stored message as the given caller sees it. */
    private JSONObject message(JSONObject m, JSONObject me) throws Exception {
        return new JSONObject().put("id", m.optString("id")).put("sender_name", displayName(accounts.get(m.optString("sender"))))
            .put("text", m.optString("text")).put("kind", m.optString("kind")).put("is_mine", m.optString("sender").equals(me.optString("email")));
    }

    private Reply join(Lesson l, JSONObject me, boolean owner) throws Exception {
        Instant end = Instant.parse(l.json.optString("ends_at"));
        if (l.json.optString("status").equals("ended") || !Instant.now().isBefore(end)) throw fail(400, "This lesson has ended.");
        String identity = me.optString("id"), role = me.optString("role");
        // Unlike a LiveKit access token, which also carries the API key as "iss" and which a
        // LiveKit server uses to find the signing secret, these claims hold only sub, name, the
        // room grant and exp, and the token is signed with the secret alone, so a real LiveKit
        // server would refuse it.
        JSONObject claims = new JSONObject().put("sub", identity).put("name", displayName(me))
            .put("video", new JSONObject().put("room", "lesson-" + l.json.optString("id")).put("roomJoin", true))
            .put("exp", Instant.now().getEpochSecond() + 6 * 3600);
        boolean access = l.json.optBoolean("is_free") || l.json.optBoolean("is_general_meeting")
            || role.equals("teacher") || role.equals("admin") || me.optBoolean("has_access");
        return ok(200, new JSONObject().put("url", "ws://127.0.0.1:7880").put("token", jwt(claims))
            .put("role", owner ? "teacher" : "student").put("identity", identity).put("name", displayName(me))
            .put("can_speak", owner || l.speaking.getOrDefault(identity, l.everyoneSpeaks)).put("subscription_active", access));
    }

    /** HS256 JWT, base64url without padding, as LiveKit access tokens are. */
    private String jwt(JSONObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return signed + "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signed-in account of a live access token, else 401. */
    private JSONObject caller(HttpExchange ex) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        Grant grant = accessTokens.get(token);
        if (grant != null && grant.expires() <= System.currentTimeMillis()) { accessTokens.remove(token); grant = null; }
        if (grant == null) throw fail(401, BAD_TOKEN);
        return accounts.get(grant.email());
    }

    private String newAccess(String email) {
        String token = newToken();
        accessTokens.put(token, new Grant(email, System.currentTimeMillis() + tokenMillis));
        return token;
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject profile(JSONObject a) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : new String[] {"id", "email", "first_name", "last_name", "phone_number", "role"}) out.put(k, a.optString(k));
        return out.put("is_staff", a.optBoolean("is_staff"));
    }

    /** "first last" trimmed, else the email's local part. */
    private static String displayName(JSONObject a) {
        String name = (a.optString("first_name") + " " + a.optString("last_name")).trim();
        return name.isEmpty() ? a.optString("email").split("@")[0] : name;
    }

    private static String iso(Instant at) { return at.truncatedTo(ChronoUnit.SECONDS).toString(); }

    private static void need(String method, String allowed) throws Exception {
        if (!method.equals(allowed)) throw fail(405, "Method \"" + method + "\" not allowed.");
    }

    private static Reply ok(int code, Object body) { return new Reply(code, body); }

    private static Reply fail(int code, String detail) throws Exception { return new Reply(code, new JSONObject().put("detail", detail)); }

    private static Reply fields(String field, String message) throws Exception { return new Reply(400, new JSONObject().put(field, new JSONArray().put(message))); }
}
