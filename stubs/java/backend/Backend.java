/*
 * Stand-in for the app's own REST server (the one behind com.welmeria.app.connection), which is
 * not here. It does the real work in memory, with the JDK's HTTP server and Gson: API keys,
 * accounts and access tokens, groups and their members with each one's flags, messages, POIs,
 * positions, and uploaded images, which it serves back with their thumbnails. It answers the
 * paths, headers and JSON names that the app's connection classes and models use.
 *
 *     java -cp <classes and Gson> backend.Backend [port]     (the README has the command)
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class Backend {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Backend listening on http://localhost:" + port + "/");
    }

    /**
     * Starts a server on this machine's loopback address.
     */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    private final HttpServer mServer;
    /**
     * Where the links it "mails" point.
     */
    private final String mBase;
    private final SecureRandom mRandom = new SecureRandom();

    private final Map<String, String> mKeysByDevice = new HashMap<>();
    private final Set<String> mKeys = new HashSet<>();
    private final Map<String, Account> mTokens = new HashMap<>();
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Group> mGroups = new LinkedHashMap<>();
    private final Map<String, Poi> mPois = new LinkedHashMap<>();
    private final Map<String, Media> mMedia = new HashMap<>();

    private Backend(int port) throws IOException {
        mBase = "http://localhost:" + port + "/";
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Forgets everything, as a new server would.
     */
    public synchronized void reset() {
        mKeysByDevice.clear();
        mKeys.clear();
        mTokens.clear();
        mAccounts.clear();
        mGroups.clear();
        mPois.clear();
        mMedia.clear();
    }

    // ---------------------------------------------------------------- data

    static class Media {
        String id;
        byte[] original, medium, large;
    }

    static class Account {
        String hash, email, password, fbUid, userName, birthday, gender, confirmCode;
        String emailConfirmed = "";
        Media img;
        List<String> lastCoordinates;
        String lastDate;
        final Set<String> visibleTo = new HashSet<>();
    }

    static class Attender {
        String hash, email, regDate;
        Account user;
        boolean admin, system;
        boolean visible = true, showMap = true;
    }

    static class Group {
        String hash, name, regDate, lastMessageDate;
        /** "system", "systemTemporarilyVisible" or null; chat and pois: "system", "nobody" or null */
        String visibility, chat, pois;
        int visibilityDeltaTime;
        boolean anonymous, pairGroup;
        boolean searchable = true;
        Media avatar;
        final List<Attender> attenders = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();

        Attender attenderOf(Account a) {
            for (Attender at : attenders) {
                if (at.user == a) {
                    return at;
                }
            }
            return null;
        }

        Attender admin() {
            for (Attender at : attenders) {
                if (at.admin) {
                    return at;
                }
            }
            return null;
        }
    }

    static class Message {
        String hash, regDate, text;
        Account user;
        Media media;
    }

    static class Poi {
        String hash, name, description, street, regDate;
        List<String> loc;
        Group group;
        Account user;
        Media avatar;
    }

    static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One request: its method, path segments, query, body and the caller (once known).
     */
    class Req {
        final HttpExchange ex;
        final String method;
        final String[] path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        Account me;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            path = p.isEmpty() ? new String[0] : p.split("/");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int i = pair.indexOf('=');
                    query.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
                }
            }
            body = readAll(ex.getRequestBody());
        }

        String seg(int i) {
            return i < path.length ? path[i] : null;
        }

        JsonElement json() {
            try {
                return new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new HttpError(400, "Body is no JSON");
            }
        }

        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject()) {
                throw new HttpError(400, "Body is no JSON object");
            }
            return e.getAsJsonObject();
        }

        /**
         * This server's own address, for the URLs of the images it serves.
         */
        String base() {
            return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        }
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req r = new Req(ex);
            Object result = route(r);
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = "image/jpeg";
            } else if (result instanceof String) {
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else {
                out = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            out = error.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(Req r) {
        String top = r.seg(0);
        if (top == null) {
            throw new HttpError(404, "No such path");
        }
        // Images and the confirmation link are opened without the app's headers.
        if (top.equals("images") && r.method.equals("GET")) {
            return image(r);
        }
        if (top.equals("account") && "confirm".equals(r.seg(1)) && r.method.equals("GET")) {
            return confirm(r.seg(2));
        }
        if (top.equals("apikeys") && r.method.equals("POST")) {
            return createApiKey(r);
        }
        String key = r.ex.getRequestHeaders().getFirst("x-api-key");
        if (key == null || !mKeys.contains(key)) {
            throw new HttpError(403, "Unknown API key");
        }
        if (top.equals("account") && !"resendConfirmationEmail".equals(r.seg(1))) {
            return account(r);
        }
        r.me = mTokens.get(r.ex.getRequestHeaders().getFirst("x-access-token"));
        if (r.me == null) {
            throw new HttpError(401, "Unknown access token");
        }
        switch (top) {
            case "account":
                return resendConfirmation(r);
            case "users":
                return users(r);
            case "groups":
                return groups(r);
            case "pois":
                return pois(r);
            case "images":
                return upload(r);
            default:
                throw new HttpError(404, "No such path");
        }
    }

    // ---------------------------------------------------------------- keys and accounts

    private JsonObject createApiKey(Req r) {
        String device = str(r.obj(), "unique");
        String key = device == null ? null : mKeysByDevice.get(device);
        if (key == null) {
            key = newHash();
            mKeys.add(key);
            if (device != null) {
                mKeysByDevice.put(device, key);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("apiKey", key);
        return o;
    }

    private JsonObject account(Req r) {
        String what = r.seg(1) == null ? "" : r.seg(1);
        if (what.equals("login") && r.method.equals("DELETE")) {
            mTokens.remove(r.ex.getRequestHeaders().getFirst("x-access-token"));
            return new JsonObject();
        }
        if (!r.method.equals("POST")) {
            throw new HttpError(404, "No such path");
        }
        JsonObject b = r.obj();
        switch (what) {
            case "register":
                return session(register(b), r);
            case "login":
                return session(login(b), r);
            case "forgot":
                Account a = byEmail(str(b, "email"));
                if (a == null) {
                    throw new HttpError(404, "Unknown e-mail");
                }
                System.out.println("[mail to " + a.email + "] reset your password: " + mBase + "account/reset/" + newHash());
                return new JsonObject();
            default:
                throw new HttpError(404, "No such path");
        }
    }

    private Account register(JsonObject b) {
        Account a = new Account();
        if ("facebook".equals(str(b, "provider"))) {
            a.fbUid = str(b, "uid");
            if (a.fbUid == null || byFacebook(a.fbUid) != null) {
                throw new HttpError(409, "This Facebook account is registered already");
            }
            // the provider has checked who the user is
            a.emailConfirmed = "1";
        } else {
            a.email = lower(str(b, "email"));
            a.password = str(b, "password");
            if (a.email == null || !a.email.contains("@") || a.password == null || a.password.length() < 5) {
                throw new HttpError(400, "An e-mail and a password of 5 characters or more are needed");
            }
            if (byEmail(a.email) != null) {
                throw new HttpError(409, "This e-mail is registered already");
            }
            a.userName = a.email.substring(0, a.email.indexOf('@'));
        }
        a.hash = newHash();
        mAccounts.put(a.hash, a);
        if (a.email != null) {
            sendConfirmation(a);
        }
        return a;
    }

    private Account login(JsonObject b) {
        Account a;
        if ("facebook".equals(str(b, "provider"))) {
            a = byFacebook(str(b, "uid"));
        } else {
            a = byEmail(str(b, "email"));
            if (a != null && (a.password == null || !a.password.equals(str(b, "password")))) {
                a = null;
            }
        }
        if (a == null) {
            throw new HttpError(401, "Wrong e-mail or password");
        }
        return a;
    }

    private JsonObject session(Account a, Req r) {
        String token = newHash() + newHash();
        mTokens.put(token, a);
        JsonObject o = new JsonObject();
        o.addProperty("encode", token);
        o.add("user", user(a, a, r));
        return o;
    }

    private void sendConfirmation(Account a) {
        a.confirmCode = newHash();
        System.out.println("[mail to " + a.email + "] confirm your e-mail: " + mBase + "account/confirm/" + a.confirmCode);
    }

    /**
     * "Sends" the confirmation e-mail again; the path names the caller, by hash or by e-mail.
     */
    private JsonObject resendConfirmation(Req r) {
        String who = r.seg(2);
        if (!r.method.equals("PUT") || !"resendConfirmationEmail".equals(r.seg(1)) || who == null) {
            throw new HttpError(404, "No such path");
        }
        if (!who.equals(r.me.hash) && !decode(who).equalsIgnoreCase(String.valueOf(r.me.email))) {
            throw new HttpError(403, "Not your account");
        }
        if (r.me.email == null) {
            throw new HttpError(400, "This account has no e-mail");
        }
        sendConfirmation(r.me);
        return new JsonObject();
    }

    private String confirm(String code) {
        for (Account a : mAccounts.values()) {
            if (a.confirmCode != null && a.confirmCode.equals(code)) {
                a.emailConfirmed = "1";
                return "Your e-mail is confirmed.";
            }
        }
        throw new HttpError(404, "Unknown confirmation");
    }

    /**
     * The confirmation link the server last "mailed" to this address.
     */
    public synchronized String confirmationLink(String email) {
        Account a = byEmail(email);
        return a == null || a.confirmCode == null ? null : mBase + "account/confirm/" + a.confirmCode;
    }

    // ---------------------------------------------------------------- users

    private JsonObject users(Req r) {
        String hash = r.seg(1);
        if (hash == null) {
            if (r.method.equals("GET") && "lastposition".equals(r.query.get("schema"))) {
                return map(r);
            }
            throw new HttpError(404, "No such path");
        }
        Account target = mAccounts.get(hash);
        if (target == null) {
            throw new HttpError(404, "Unknown user");
        }
        String what = r.seg(2);
        if (what == null && r.method.equals("PUT")) {
            return updateProfile(r, own(r, target));
        }
        if ("profile".equals(what) && r.method.equals("GET")) {
            return profile(r, target);
        }
        if ("visibleto".equals(what) && r.method.equals("POST")) {
            Account other = mAccounts.get(str(r.obj(), "user"));
            if (other == null) {
                throw new HttpError(404, "Unknown user");
            }
            own(r, target).visibleTo.add(other.hash);
            return new JsonObject();
        }
        if ("positions".equals(what) && r.method.equals("POST")) {
            Account me = own(r, target);
            JsonElement list = r.json();
            if (!list.isJsonArray()) {
                throw new HttpError(400, "Positions come as a list");
            }
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject p = e.getAsJsonObject();
                String date = str(p, "regDate") == null ? now() : str(p, "regDate");
                if (me.lastDate == null || date.compareTo(me.lastDate) >= 0) {
                    me.lastCoordinates = strings(p.getAsJsonArray("coordinates"));
                    me.lastDate = date;
                }
            }
            return new JsonObject();
        }
        throw new HttpError(404, "No such path");
    }

    private JsonObject updateProfile(Req r, Account me) {
        JsonObject b = r.obj();
        if (str(b, "userName") != null) me.userName = str(b, "userName");
        if (str(b, "birthday") != null) me.birthday = str(b, "birthday");
        if (str(b, "gender") != null) me.gender = str(b, "gender");
        if (str(b, "password") != null) me.password = str(b, "password");
        if (str(b, "image") != null) me.img = media(str(b, "image"));
        return user(me, me, r);
    }

    private JsonObject profile(Req r, Account target) {
        JsonObject u = user(target, r.me, r);
        JsonArray common = new JsonArray();
        for (Group g : mGroups.values()) {
            if (g.attenderOf(target) != null && g.attenderOf(r.me) != null) {
                common.add(g.hash);
                if (g.pairGroup) {
                    u.addProperty("pairGroup", g.hash);
                }
            }
        }
        u.add("groups", common);
        u.addProperty("canSeeMe", String.valueOf(r.me.visibleTo.contains(target.hash)));
        return u;
    }

    /**
     * The users the caller sees: itself, those visible in a group where the caller shows members
     * on the map, and those who let the caller see them; each with its last position.
     */
    private JsonObject map(Req r) {
        JsonArray list = new JsonArray();
        for (Account a : mAccounts.values()) {
            if (a.lastCoordinates == null) {
                continue;
            }
            JsonArray shared = new JsonArray();
            boolean seen = a == r.me || a.visibleTo.contains(r.me.hash);
            boolean anonymous = !seen;
            for (Group g : mGroups.values()) {
                Attender mine = g.attenderOf(r.me);
                Attender theirs = g.attenderOf(a);
                if (mine != null && theirs != null) {
                    shared.add(g.hash);
                    if (mine.showMap && theirs.visible) {
                        seen = true;
                        anonymous &= g.anonymous;
                    }
                }
            }
            if (seen) {
                JsonObject u = user(a, r.me, r);
                u.add("groups", shared);
                u.addProperty("isAnonymous", String.valueOf(anonymous));
                JsonObject last = new JsonObject();
                last.add("coordinates", array(a.lastCoordinates));
                last.addProperty("regDate", a.lastDate);
                u.add("lastPosition", last);
                if (anonymous) {
                    u.remove("username");
                    u.remove("img");
                }
                list.add(u);
            }
        }
        return with("usuarios", list);
    }

    // ---------------------------------------------------------------- groups

    private JsonObject groups(Req r) {
        String hash = r.seg(1);
        if (hash == null) {
            if (r.method.equals("GET")) {
                return r.query.containsKey("attender") ? menu(r) : findGroups(r);
            }
            if (r.method.equals("POST")) {
                return "attenders".equals(r.query.get("schema")) ? pairGroup(r) : createGroup(r);
            }
            throw new HttpError(404, "No such path");
        }
        Group g = mGroups.get(hash);
        if (g == null) {
            throw new HttpError(404, "Unknown group");
        }
        String what = r.seg(2);
        if (what == null) {
            requireAdmin(g, r.me);
            if (r.method.equals("PUT")) {
                g.name = str(r.obj(), "name");
                return nameOf(g);
            }
            if (r.method.equals("DELETE")) {
                mGroups.remove(g.hash);
                mPois.values().removeIf(p -> p.group == g);
                return with("users", new JsonArray());
            }
        } else if (what.equals("attenders")) {
            return attenders(r, g);
        } else if (what.equals("messages")) {
            return messages(r, g);
        }
        throw new HttpError(404, "No such path");
    }

    private JsonObject menu(Req r) {
        JsonArray list = new JsonArray();
        for (Group g : mGroups.values()) {
            Attender me = g.attenderOf(r.me);
            if (me != null) {
                list.add(groupMenu(g, me, r));
            }
        }
        return with("grupos", list);
    }

    private JsonObject groupMenu(Group g, Attender me, Req r) {
        JsonObject o = nameOf(g);
        o.addProperty("visibility", g.visibility);
        o.addProperty("regDate", g.regDate);
        o.addProperty("anonymous", g.anonymous);
        o.addProperty("public", g.searchable);
        o.addProperty("searchable", g.searchable);
        o.addProperty("lastMessageDate", g.lastMessageDate);
        o.addProperty("attenderHash", me.hash);
        o.add("avatar", mediaJson(g.avatar, r));
        o.addProperty("canICreateMessage", allowed(g.chat, me));
        Attender admin = g.admin();
        o.add("admin", admin == null || admin.user == null ? JsonNull.INSTANCE : user(admin.user, r.me, r));
        o.addProperty("canICreatePOI", allowed(g.pois, me));
        o.addProperty("attenderRegDate", me.regDate);
        o.addProperty("pairGroup", g.pairGroup);
        o.addProperty("chat", g.chat);
        o.addProperty("pois", g.pois);
        o.addProperty("isSystem", me.system);
        o.addProperty("isShowedInMap", me.showMap);
        o.addProperty("iamVisible", me.visible);
        o.addProperty("visibleRequired", g.visibility != null);
        o.addProperty("visibilityDeltaTime", g.visibilityDeltaTime);
        return o;
    }

    private JsonObject createGroup(Req r) {
        String name = str(r.obj(), "name");
        if (name == null || name.trim().isEmpty()) {
            throw new HttpError(400, "A group needs a name");
        }
        Group g = newGroup(name);
        join(g, r.me, true);
        return nameOf(g);
    }

    /**
     * The private group of the caller and one other user; the existing one if there is one.
     */
    private JsonObject pairGroup(Req r) {
        JsonObject b = r.obj();
        Account other = mAccounts.get(str(b, "user"));
        if (other == null || other == r.me) {
            throw new HttpError(404, "Unknown user");
        }
        for (Group g : mGroups.values()) {
            if (g.pairGroup && g.attenderOf(r.me) != null && g.attenderOf(other) != null) {
                return nameOf(g);
            }
        }
        Group g = newGroup(str(b, "name"));
        g.pairGroup = true;
        g.searchable = false;
        join(g, r.me, true);
        join(g, other, false);
        return nameOf(g);
    }

    /**
     * Searchable groups: by text in the name (s), or the n nearest to lat/lng, where a group is as
     * near as the nearest of its members' last positions and its POIs.
     */
    private JsonObject findGroups(Req r) {
        List<Group> found = new ArrayList<>();
        final Map<Group, Double> distance = new HashMap<>();
        String text = r.query.get("s");
        for (Group g : mGroups.values()) {
            if (!g.searchable) {
                continue;
            }
            if (text != null) {
                if (g.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                    found.add(g);
                }
            } else if (r.query.containsKey("lat")) {
                double lat = num(r.query.get("lat")), lng = num(r.query.get("lng"));
                double best = Double.MAX_VALUE;
                for (Attender at : g.attenders) {
                    if (at.user != null && at.user.lastCoordinates != null) {
                        best = Math.min(best, km(lat, lng, at.user.lastCoordinates));
                    }
                }
                for (Poi p : mPois.values()) {
                    if (p.group == g) {
                        best = Math.min(best, km(lat, lng, p.loc));
                    }
                }
                if (best < Double.MAX_VALUE) {
                    distance.put(g, best);
                    found.add(g);
                }
            }
        }
        found.sort((a, b) -> Double.compare(distance.getOrDefault(a, 0.0), distance.getOrDefault(b, 0.0)));
        int n = r.query.containsKey("n") ? (int) num(r.query.get("n")) : found.size();
        JsonArray list = new JsonArray();
        for (Group g : found.subList(0, Math.min(n, found.size()))) {
            list.add(nameOf(g));
        }
        return with("grupos", list);
    }

    private JsonObject attenders(Req r, Group g) {
        Attender mine = g.attenderOf(r.me);
        String attenderHash = r.seg(3);
        if (attenderHash == null) {
            if (r.method.equals("GET")) {
                if (mine == null) {
                    throw new HttpError(403, "Not a member");
                }
                return attenderList(g.attenders, g, r);
            }
            if (r.method.equals("POST")) {
                JsonElement b = r.json();
                return b.isJsonArray() ? invite(r, g, b.getAsJsonArray()) : joinByInvitation(r, g, b.getAsJsonObject());
            }
            throw new HttpError(404, "No such path");
        }
        Attender target = null;
        for (Attender at : g.attenders) {
            if (at.hash.equals(attenderHash)) {
                target = at;
            }
        }
        if (target == null) {
            throw new HttpError(404, "Unknown member");
        }
        if (r.method.equals("PUT")) {
            if (target != mine) {
                throw new HttpError(403, "Not your membership");
            }
            JsonObject b = r.obj();
            boolean visible = Boolean.parseBoolean(str(b, "visible"));
            if (visible != target.visible && g.visibility != null && !target.system) {
                throw new HttpError(403, "The visibility in this group is fixed");
            }
            target.visible = visible;
            target.showMap = Boolean.parseBoolean(str(b, "showMap"));
            return new JsonObject();
        }
        if (r.method.equals("DELETE")) {
            if (target != mine && (mine == null || !mine.admin)) {
                throw new HttpError(403, "Only the administrator removes others");
            }
            g.attenders.remove(target);
            return attenderList(g.attenders, g, r);
        }
        throw new HttpError(404, "No such path");
    }

    /**
     * Adds members by e-mail: any one by a member, or the caller itself to a searchable group.
     */
    private JsonObject invite(Req r, Group g, JsonArray invitees) {
        boolean member = g.attenderOf(r.me) != null;
        List<Attender> added = new ArrayList<>();
        for (JsonElement e : invitees) {
            String email = lower(str(e.getAsJsonObject(), "user"));
            if (email == null) {
                throw new HttpError(400, "An invitee needs an e-mail");
            }
            Account a = byEmail(email);
            if (!member && !(a == r.me && g.searchable)) {
                throw new HttpError(403, "Not a member");
            }
            Attender at = a == null ? null : g.attenderOf(a);
            if (at == null) {
                for (Attender pending : g.attenders) {
                    if (pending.user == null && email.equals(pending.email)) {
                        at = pending;
                    }
                }
            }
            if (at == null) {
                at = a == null ? join(g, null, false) : join(g, a, false);
                at.email = email;
                if (a == null) {
                    System.out.println("[mail to " + email + "] you are invited to " + g.name);
                }
            }
            added.add(at);
        }
        return attenderList(added, g, r);
    }

    private JsonObject joinByInvitation(Req r, Group g, JsonObject b) {
        if (!"true".equals(str(b, "invite"))) {
            throw new HttpError(400, "No invitation");
        }
        if (g.attenderOf(r.me) == null) {
            Attender pending = null;
            for (Attender at : g.attenders) {
                if (at.user == null && r.me.email != null && r.me.email.equals(at.email)) {
                    pending = at;
                }
            }
            if (pending != null) {
                pending.user = r.me;
            } else {
                join(g, r.me, false);
            }
        }
        return with("group", nameOf(g));
    }

    private JsonObject attenderList(List<Attender> attenders, Group g, Req r) {
        JsonArray list = new JsonArray();
        for (Attender at : attenders) {
            JsonObject o = new JsonObject();
            o.addProperty("hash", at.hash);
            o.add("user", at.user == null ? JsonNull.INSTANCE : user(at.user, r.me, r));
            o.addProperty("email", at.user == null ? at.email : at.user.email);
            o.addProperty("isAdmin", at.admin);
            o.addProperty("isVisible", at.visible);
            o.addProperty("isShowMap", at.showMap);
            o.addProperty("isSystem", at.system);
            o.addProperty("isChat", allowed(g.chat, at));
            o.add("group", nameOf(g));
            list.add(o);
        }
        return with("users", list);
    }

    private JsonObject messages(Req r, Group g) {
        Attender mine = g.attenderOf(r.me);
        if (mine == null) {
            throw new HttpError(403, "Not a member");
        }
        if (r.method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (Message m : g.messages) {
                list.add(message(m, g, r));
            }
            return with("messages", list);
        }
        if (r.method.equals("POST")) {
            if (!allowed(g.chat, mine)) {
                throw new HttpError(403, "You may not write in this group");
            }
            JsonObject b = r.obj();
            Message m = new Message();
            m.hash = newHash();
            m.regDate = now();
            m.text = str(b, "text");
            m.user = r.me;
            String image = str(b, "image");
            m.media = image == null || image.isEmpty() ? null : media(image);
            if (m.text == null && m.media == null) {
                throw new HttpError(400, "A message needs a text or an image");
            }
            g.messages.add(m);
            g.lastMessageDate = m.regDate;
            return message(m, g, r);
        }
        throw new HttpError(404, "No such path");
    }

    private JsonObject message(Message m, Group g, Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", m.hash);
        o.addProperty("regDate", m.regDate);
        o.addProperty("text", m.text);
        o.add("user", user(m.user, r.me, r));
        o.add("media", mediaJson(m.media, r));
        JsonObject group = new JsonObject();
        group.addProperty("hash", g.hash);
        o.add("group", group);
        return o;
    }

    // ---------------------------------------------------------------- POIs

    private JsonObject pois(Req r) {
        String hash = r.seg(1);
        if (hash == null) {
            if (r.method.equals("POST")) {
                Poi p = new Poi();
                p.hash = newHash();
                p.regDate = now();
                p.user = r.me;
                return poi(fillPoi(p, r), r);
            }
            if (r.method.equals("GET")) {
                return poiList(r);
            }
            throw new HttpError(404, "No such path");
        }
        Poi p = mPois.get(hash);
        if (p == null) {
            throw new HttpError(404, "Unknown POI");
        }
        Attender admin = p.group == null ? null : p.group.admin();
        if (p.user != r.me && (admin == null || admin.user != r.me)) {
            throw new HttpError(403, "Only its creator or the group's administrator");
        }
        if (r.method.equals("PUT")) {
            return poi(fillPoi(p, r), r);
        }
        if (r.method.equals("DELETE")) {
            mPois.remove(hash);
            return new JsonObject();
        }
        throw new HttpError(404, "No such path");
    }

    private Poi fillPoi(Poi p, Req r) {
        JsonObject b = r.obj();
        p.name = str(b, "name");
        p.description = str(b, "description");
        p.street = str(b, "street");
        p.loc = strings(b.getAsJsonArray("loc"));
        if (p.name == null || p.loc == null || p.loc.size() != 2) {
            throw new HttpError(400, "A POI needs a name and a position");
        }
        String group = str(b, "group");
        p.group = group == null ? null : mGroups.get(group);
        if (group != null && (p.group == null || p.group.attenderOf(r.me) == null)) {
            throw new HttpError(403, "Not a member of that group");
        }
        if (str(b, "image") != null) {
            p.avatar = media(str(b, "image"));
        }
        mPois.put(p.hash, p);
        return p;
    }

    /**
     * ?mine=1: the caller's; ?group=: that group's; ?groupAttender=me: those of the caller's
     * groups (and with mine=1, the caller's too).
     */
    private JsonObject poiList(Req r) {
        boolean mine = "1".equals(r.query.get("mine"));
        String group = r.query.get("group");
        boolean ofMyGroups = "me".equals(r.query.get("groupAttender"));
        if (group != null && (mGroups.get(group) == null || mGroups.get(group).attenderOf(r.me) == null)) {
            throw new HttpError(403, "Not a member");
        }
        JsonArray list = new JsonArray();
        for (Poi p : mPois.values()) {
            boolean own = p.user == r.me;
            boolean inGroup = p.group != null && p.group.hash.equals(group);
            boolean inMine = p.group != null && p.group.attenderOf(r.me) != null;
            if (group != null ? inGroup : ofMyGroups ? inMine || (mine && own) : mine && own) {
                list.add(poi(p, r));
            }
        }
        return with("pois", list);
    }

    private JsonObject poi(Poi p, Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", p.hash);
        o.addProperty("name", p.name);
        o.addProperty("description", p.description);
        o.addProperty("street", p.street);
        o.addProperty("regDate", p.regDate);
        o.add("loc", array(p.loc));
        if (p.group != null) {
            Attender me = p.group.attenderOf(r.me);
            o.add("group", me != null ? groupMenu(p.group, me, r) : nameOf(p.group));
        }
        o.add("user", user(p.user, r.me, r));
        o.add("avatar", mediaJson(p.avatar, r));
        return o;
    }

    // ---------------------------------------------------------------- images

    private JsonObject upload(Req r) {
        if (!r.method.equals("POST") || r.seg(1) != null) {
            throw new HttpError(404, "No such path");
        }
        String type = r.ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            throw new HttpError(400, "A multipart body is needed");
        }
        byte[] data = part(r.body, type.substring(b + 9).replace("\"", ""), "file");
        Media m = new Media();
        m.id = newHash();
        m.original = data;
        m.medium = thumbnail(data, 200);
        m.large = thumbnail(data, 800);
        mMedia.put(m.id, m);
        JsonObject o = (JsonObject) mediaJson(m, r);
        o.addProperty("file", m.id);
        return o;
    }

    /**
     * The bytes of the named part of a multipart/form-data body.
     */
    private static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String chunk : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int head = chunk.indexOf("\r\n\r\n");
            if (head > 0 && chunk.substring(0, head).contains("name=\"" + name + "\"")) {
                String content = chunk.substring(head + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new HttpError(400, "No part named " + name);
    }

    /**
     * The image scaled to this width at most, as a JPEG; the bytes themselves when they are no
     * image this server can read.
     */
    private static byte[] thumbnail(byte[] data, int width) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) {
                return data;
            }
            int w = Math.min(width, src.getWidth());
            int h = Math.max(1, src.getHeight() * w / src.getWidth());
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            return data;
        }
    }

    /**
     * images/{id}, images/{id}/medium, images/{id}/large
     */
    private byte[] image(Req r) {
        Media m = mMedia.get(r.seg(1));
        if (m == null) {
            throw new HttpError(404, "Unknown image");
        }
        String size = r.seg(2);
        return "medium".equals(size) ? m.medium : "large".equals(size) ? m.large : m.original;
    }

    private Media media(String id) {
        Media m = mMedia.get(id);
        if (m == null) {
            throw new HttpError(400, "Unknown image " + id);
        }
        return m;
    }

    private JsonElement mediaJson(Media m, Req r) {
        if (m == null) {
            return JsonNull.INSTANCE;
        }
        String url = r.base() + "images/" + m.id;
        JsonObject o = new JsonObject();
        o.addProperty("hash", m.id);
        o.addProperty("original", url);
        JsonObject t = new JsonObject();
        t.addProperty("medium", url + "/medium");
        t.addProperty("large", url + "/large");
        o.add("thumbnails", t);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject user(Account a, Account viewer, Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", a.hash);
        o.addProperty("username", a.userName);
        o.add("img", mediaJson(a.img, r));
        boolean visible = false;
        for (Group g : mGroups.values()) {
            Attender at = g.attenderOf(a);
            visible |= at != null && at.visible;
        }
        o.addProperty("visible", String.valueOf(visible));
        if (a == viewer || sharesGroup(a, viewer)) {
            o.addProperty("email", a.email);
            o.addProperty("birthday", a.birthday);
            o.addProperty("gender", a.gender);
        }
        if (a == viewer) {
            o.addProperty("emailConfirmed", a.emailConfirmed);
        }
        return o;
    }

    private boolean sharesGroup(Account a, Account b) {
        for (Group g : mGroups.values()) {
            if (g.attenderOf(a) != null && g.attenderOf(b) != null) {
                return true;
            }
        }
        return false;
    }

    private Account own(Req r, Account target) {
        if (target != r.me) {
            throw new HttpError(403, "Not your account");
        }
        return target;
    }

    /**
     * A group's rule for writing or adding POIs: anyone (null), system members ("system") or
     * nobody ("nobody").
     */
    private static boolean allowed(String rule, Attender at) {
        return rule == null || ("system".equals(rule) && at.system);
    }

    private void requireAdmin(Group g, Account a) {
        Attender at = g.attenderOf(a);
        if (at == null || !at.admin) {
            throw new HttpError(403, "Only the administrator");
        }
    }

    private Group newGroup(String name) {
        Group g = new Group();
        g.hash = newHash();
        g.name = name;
        g.regDate = now();
        mGroups.put(g.hash, g);
        return g;
    }

    private Attender join(Group g, Account a, boolean admin) {
        Attender at = new Attender();
        at.hash = newHash();
        at.user = a;
        at.admin = admin;
        at.regDate = now();
        g.attenders.add(at);
        return at;
    }

    private static JsonObject with(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private JsonObject nameOf(Group g) {
        JsonObject o = new JsonObject();
        o.addProperty("hash", g.hash);
        o.addProperty("name", g.name);
        return o;
    }

    private Account byEmail(String email) {
        for (Account a : mAccounts.values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private Account byFacebook(String uid) {
        for (Account a : mAccounts.values()) {
            if (a.fbUid != null && a.fbUid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    private static double km(double lat, double lng, List<String> coordinates) {
        double dLat = Math.toRadians(num(coordinates.get(0)) - lat);
        double dLng = Math.toRadians(num(coordinates.get(1)) - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(num(coordinates.get(0)))) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            throw new HttpError(400, "Not a number: " + s);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<String> strings(JsonArray a) {
        if (a == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (JsonElement e : a) {
            list.add(e.getAsString());
        }
        return list;
    }

    private static JsonArray array(List<String> list) {
        return new Gson().toJsonTree(list).getAsJsonArray();
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private String newHash() {
        byte[] bytes = new byte[12];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
