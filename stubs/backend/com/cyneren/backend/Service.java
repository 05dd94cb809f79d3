// Stand-in for the app's server: the Service.svc endpoints of BaseApi, the media and photo uploads,
// get-file.aspx, the user photos and Parse's installation save, all answered from in-memory state.
package com.cyneren.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's server calls from in-memory maps and lists, with no persistence, so all users,
 * friendships, follows, favourites, messages, uploads and installations last only as long as the
 * object. handle holds one lock for each request and routes it by path to the Service.svc switch,
 * the file download, the user photos or the Parse handler. Each branch returns JSON or throws a
 * Reply that carries an HTTP code or raw bytes. Many calls need the token that registering or
 * logging in returned. get-file.aspx serves a message's media only after its bytes were uploaded
 * under the mediaid that composing returned.
 */
class Service {

    /** An answer other than 200 JSON: an HTTP error or raw bytes. */
    static class Reply extends RuntimeException {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            super(null, null, false, false);
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply(int code) {
            this(code, "application/json; charset=utf-8", ("{\"result\":\"error\",\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    static class User {
        String id, first, last, email, password, token, country, city = "", bio = "", fb = "", tw = "", installation;

        String name() {
            return first + " " + last;
        }
    }

    /** One friendship or request; status pending (from asked to), confirmed or rejected (to refused from). */
    static class Link {
        String from, to, status;
    }

    /** One composed message as one recipient gets it. */
    static class Msg {
        String id, from, to, toName, text, teaser, mediaType, mediaId;
        long queue, submitted;
        int recipients;
        Set<String> readBy = new HashSet<>(), deletedBy = new HashSet<>(), likers = new HashSet<>();
    }

    private static final AtomicLong SEQ = new AtomicLong(new java.util.Random().nextLong() >>> 16);
    private static final String FOLLOWERS = "Followers";

    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final List<String[]> follows = new ArrayList<>();
    private final Set<String> favs = new HashSet<>();
    private final Map<String, LinkedList<String>> recents = new HashMap<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final List<String[]> invites = new ArrayList<>();
    private final Map<String, JSONObject> installations = new HashMap<>();

    static String newId() {
        return String.format("%08x%016x", Backend.now() / 1000, SEQ.incrementAndGet());
    }

    /** Answers one request; path is the raw path, query the raw query. */
    synchronized Object handle(String method, String path, String query, byte[] body) throws JSONException {
        if (path.startsWith("/Service.svc/")) {
            return service(method, seg(path.substring("/Service.svc/".length())), body);
        }
        if (path.equals("/get-file.aspx")) {
            return getFile(query(query));
        }
        if (path.startsWith("/bkt-appusers/") && path.endsWith(".jpg")) {
            byte[] photo = photos.get(path.substring("/bkt-appusers/".length(), path.length() - 4));
            if (photo == null) throw new Reply(404);
            return new Reply(200, "image/jpeg", photo);
        }
        if (path.startsWith("/1/")) {
            return parse(method, path, body);
        }
        return null;
    }

    String installationOf(String userId) {
        User u = users.get(userId);
        return u == null ? null : u.installation;
    }

    // ---------------------------------------------------------------- Service.svc

    private Object service(String method, String[] s, byte[] body) throws JSONException {
        String p = String.join("/", s);
        JSONObject in = method.equals("POST") && !p.startsWith("users/upload/") && !p.startsWith("messages/upload/") ? json(body) : null;
        switch (s[0]) {
        case "parse":
            need(s, 3);
            User d = users.get(s[1]);
            if (d == null) throw new Reply(404);
            d.installation = s[2];
            return result("paired");
        case "follow":
            if (s.length == 1) return follow(in.getJSONObject("follow"));
            need(s, 4);
            if (s[1].equals("status")) {
                User me = auth(s[2], s[3]);
                return result(follows(me.id, s[4]) ? "following" : "not_following");
            }
            User of = user(s[2]);
            boolean followers = s[1].equals("getfollowers");
            List<User> list = new ArrayList<>();
            for (String[] f : follows) {
                if (f[followers ? 1 : 0].equals(of.id)) list.add(users.get(f[followers ? 0 : 1]));
            }
            return users(null, page(list, num(s[3]), num(s[4])));
        case "users":
            return users(s, in, body);
        case "messages":
            return messages(s, in, body);
        default:
            throw new Reply(404);
        }
    }

    private Object users(String[] s, JSONObject in, byte[] body) throws JSONException {
        need(s, 1);
        switch (s[1]) {
        case "add": {
            JSONObject n = in.getJSONObject("newUser");
            String email = n.optString("Email").trim();
            if (byEmail(email) != null) return result("email_exists");
            if (email.isEmpty() || n.optString("Password").isEmpty()) return result("invalid");
            User u = new User();
            u.id = newId();
            u.token = UUID.randomUUID().toString().replace("-", "");
            u.first = n.optString("Firstname");
            u.last = n.optString("Lastname");
            u.email = email;
            u.password = n.optString("Password");
            u.country = n.optString("Country");
            u.fb = n.optString("FacebookId");
            u.tw = n.optString("TwitterId");
            users.put(u.id, u);
            return login("registered", u);
        }
        case "facebooklogin":
        case "twitterlogin": {
            boolean fb = s[1].equals("facebooklogin");
            String sid = in.getJSONObject(fb ? "facebookUser" : "twitterUser").optString(fb ? "FacebookId" : "TwitterId");
            for (User u : users.values()) {
                if (!sid.isEmpty() && sid.equals(fb ? u.fb : u.tw)) return login("logged_in", u);
            }
            return result("not_registered");
        }
        case "login": {
            JSONObject l = in.getJSONObject("user");
            User u = byEmail(l.optString("Email").trim());
            if (u == null) return result("not_registered");
            if (!u.password.equals(l.optString("Password"))) return result("wrong_password");
            return login("logged_in", u);
        }
        case "update": {
            JSONObject f = in.getJSONObject("updateUser");
            User u = auth(f.optString("UserId"), f.optString("Token"));
            String email = f.optString("Email", u.email).trim();
            User other = byEmail(email);
            if (email.isEmpty() || (other != null && other != u)) return result("email_exists");
            u.email = email;
            u.first = f.optString("Firstname", u.first);
            u.last = f.optString("Lastname", u.last);
            u.bio = f.optString("Bio", u.bio);
            u.city = f.optString("City", u.city);
            u.country = f.optString("Country", u.country);
            u.password = f.optString("Password", u.password);
            return login("user_updated", u);
        }
        case "upload": {
            need(s, 3);
            User u = auth(s[2], s[3]);
            photos.put(u.id, body);
            return result("uploaded");
        }
        case "getpublicdetails": {
            need(s, 3);
            User u = users.get(s[2]);
            User viewer = users.get(s[3]);
            JSONArray a = new JSONArray();
            if (u != null) {
                JSONObject o = user(viewer, u);
                if (viewer == u) o.put("email", u.email);
                a.put(o);
            }
            return a;
        }
        case "getdetails": {
            need(s, 3);
            User u = auth(s[2], s[3]);
            return new JSONArray().put(user(u, u).put("email", u.email).put("token", u.token));
        }
        case "resetpassword":
            need(s, 2);
            return result(byEmail(s[2]) != null ? "email_sent" : "email_not_found");
        case "refer": {
            JSONObject r = in.getJSONObject("refer");
            User u = user(r.optString("UserId"));
            invites.add(new String[] {u.id, r.optString("FriendName"), r.optString("FriendEmail")});
            return result("email_sent");
        }
        case "makefav": {
            JSONObject f = in.getJSONObject("fav");
            User u = auth(f.optString("UserId"), f.optString("Token"));
            User friend = user(f.optString("FriendId"));
            boolean fav = Boolean.parseBoolean(f.optString("Fav"));
            if (fav) favs.add(u.id + ">" + friend.id);
            else favs.remove(u.id + ">" + friend.id);
            return result(fav ? "fav" : "unfav").put("fav", fav);
        }
        case "checkcontacts": {
            JSONArray list = in.getJSONArray("listUsers");
            JSONArray a = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.getJSONObject(i);
                User who = byEmail(c.optString("Email").trim());
                String status = who == null ? "not_friends" : rel(c.optString("UserId"), who.id);
                a.put(new JSONObject().put("name", c.optString("Name")).put("email", c.optString("Email"))
                        .put("userid", who == null ? "" : who.id).put("status", status.equals("confirmed") ? "friends" : status));
            }
            return a;
        }
        case "getrecentandfav": {
            need(s, 3);
            User u = auth(s[2], s[3]);
            List<User> recent = new ArrayList<>(), fav = new ArrayList<>();
            for (String id : recents.getOrDefault(u.id, new LinkedList<>())) recent.add(users.get(id));
            for (User f : users.values()) {
                if (favs.contains(u.id + ">" + f.id)) fav.add(f);
            }
            return new JSONObject().put("recent", users(u, recent)).put("fav", users(u, fav));
        }
        case "mayknow": {
            need(s, 5);
            User u = users.get(s[2]);
            List<User> list = new ArrayList<>();
            for (User o : users.values()) {
                if (o == u || (u != null && link(u.id, o.id) != null)) continue;
                if (o.country.equalsIgnoreCase(s[3]) || (u != null && mutual(u, o))) list.add(o);
            }
            return users(u, page(list, num(s[4]), num(s[5])));
        }
        case "usersfriend":
            need(s, 3);
            return users(null, friends(user(s[3]).id, "confirmed"));
        case "friend":
            return friend(s);
        default:
            throw new Reply(404);
        }
    }

    private Object friend(String[] s) throws JSONException {
        need(s, 3);
        if (s[2].equals("search")) {
            need(s, 4);
            String q = s[3].toLowerCase(Locale.US);
            User viewer = users.get(s[4]);
            List<User> list = new ArrayList<>();
            for (User o : users.values()) {
                if (o != viewer && (o.name().toLowerCase(Locale.US).contains(q) || o.email.equalsIgnoreCase(q))) list.add(o);
            }
            return users(viewer, list);
        }
        need(s, 4);
        User me = auth(s[3], s[4]);
        switch (s[2]) {
        case "get":
            need(s, 5);
            return users(me, friends(me.id, s[5]));
        case "getall": {
            List<User> list = friends(me.id, "need_confirmation");
            list.addAll(friends(me.id, "confirmed"));
            return users(me, list);
        }
        case "status":
            need(s, 5);
            return result(rel(me.id, s[5]));
        case "request": {
            need(s, 5);
            User f = user(s[5]);
            Link l = link(me.id, f.id);
            if (f == me) throw new Reply(400);
            if (l != null && l.status.equals("pending") && l.from.equals(f.id)) {
                l.status = "confirmed";
            } else if (l == null || l.status.equals("rejected")) {
                links.remove(l);
                l = new Link();
                l.from = me.id;
                l.to = f.id;
                l.status = "pending";
                links.add(l);
            }
            return result(rel(me.id, f.id));
        }
        case "action": {
            need(s, 6);
            Link l = link(me.id, s[5]);
            if (l == null || !l.status.equals("pending") || !l.to.equals(me.id)) return result(rel(me.id, s[5]));
            l.status = s[6].equals("accept") ? "confirmed" : "rejected";
            return result(l.status);
        }
        case "remove":
            need(s, 5);
            links.remove(link(me.id, s[5]));
            favs.remove(me.id + ">" + s[5]);
            return result("not_friends");
        default:
            throw new Reply(404);
        }
    }

    private Object follow(JSONObject f) throws JSONException {
        User me = auth(f.optString("UserId"), f.optString("Token"));
        User other = user(f.optString("FollowingId"));
        boolean follow = f.optString("Action").equals("follow");
        for (String[] pair : follows) {
            if (pair[0].equals(me.id) && pair[1].equals(other.id)) {
                follows.remove(pair);
                break;
            }
        }
        if (follow && other != me) follows.add(new String[] {me.id, other.id});
        return result(follow && other != me ? "now_following" : "not_following");
    }

    private Object messages(String[] s, JSONObject in, byte[] body) throws JSONException {
        need(s, 1);
        long now = Backend.now();
        switch (s[1]) {
        case "add":
            return compose(in.getJSONObject("message"), now);
        case "upload": {
            need(s, 3);
            Msg m = first(x -> x.mediaId.equals(s[2]) && !x.mediaId.isEmpty() && !x.mediaType.equals("imoji"));
            if (m == null) throw new Reply(404);
            files.put(s[2], body);
            fileTypes.put(s[2], s[3].equals("jpg") ? "image/jpeg" : s[3].equals("mp3") ? "audio/mpeg" : "video/mp4");
            return result("uploaded");
        }
        case "unread": {
            need(s, 4);
            User me = auth(s[3], s[4]);
            return new JSONObject().put("count", select(m -> inbox(m, me) && m.queue <= now && !m.readBy.contains(me.id), false).size());
        }
        case "readall": {
            need(s, 3);
            User me = auth(s[2], s[3]);
            for (Msg m : select(m -> inbox(m, me) && m.queue <= now, false)) m.readBy.add(me.id);
            return result("read");
        }
        case "read": {
            need(s, 5);
            User me = auth(s[2], s[3]);
            Msg m = msg(s[4]);
            if (s[5].equals("read")) m.readBy.add(me.id);
            else if (s[5].equals("unread")) m.readBy.remove(me.id);
            else if (s[5].equals("delete")) m.deletedBy.add(me.id);
            else throw new Reply(400);
            return result(s[5]);
        }
        case "delete": {
            need(s, 4);
            User me = auth(s[2], s[3]);
            Msg m = msg(s[4]);
            if (!m.from.equals(me.id)) throw new Reply(403);
            msgs.remove(m);
            return result("deleted");
        }
        case "fav": {
            need(s, 5);
            User me = auth(s[2], s[3]);
            Msg m = msg(s[4]);
            if (!m.likers.remove(me.id)) m.likers.add(me.id);
            return new JSONObject().put("result", m.likers.size());
        }
        case "discover":
            need(s, 4);
            return list(null, m -> m.to.equals(FOLLOWERS), s[2], s[3], s[4], now);
        case "forfollowers":
            need(s, 5);
            return list(null, m -> m.to.equals(FOLLOWERS) && m.from.equals(s[2]), s[3], s[4], s[5], now);
        case "get":
            break;
        default:
            throw new Reply(404);
        }
        need(s, 6);
        if (s[2].equals("received")) {
            need(s, 7);
            User me = auth(s[3], s[4]);
            return list(me, m -> inbox(m, me), s[5], s[6], s[7], now);
        }
        if (s[2].equals("conversation")) {
            need(s, 7);
            User me = auth(s[3], s[4]);
            String f = s[5];
            JSONArray a = new JSONArray();
            for (Msg m : page(select(m -> m.queue <= now && !m.deletedBy.contains(me.id)
                    && (m.from.equals(me.id) && m.to.equals(f) || m.from.equals(f) && m.to.equals(me.id)), true), num(s[7]), num(s[6]))) {
                a.put(msg(me, m, now));
            }
            return a;
        }
        User me = auth(s[2], s[3]);
        boolean future = s[4].equals("future");
        JSONArray a = new JSONArray();
        for (Msg m : page(select(m -> m.from.equals(me.id) && (m.queue > now) == future, !future), num(s[5]), num(s[6]))) {
            a.put(msg(me, m, now));
        }
        return a;
    }

    /** A "now" (due, newest first) or "future" (soonest first) list, paged by limit then skip. */
    private JSONArray list(User viewer, Predicate<Msg> which, String type, String limit, String skip, long now) throws JSONException {
        boolean future = type.equals("future");
        JSONArray a = new JSONArray();
        for (Msg m : page(select(m -> which.test(m) && (m.queue > now) == future, !future), num(skip), num(limit))) {
            a.put(msg(viewer, m, now));
        }
        return a;
    }

    private Object compose(JSONObject c, long now) throws JSONException {
        User me = auth(c.optString("SenderId"), c.optString("Token"));
        String media = c.optString("Media", "text");
        String type = media.contains("|") ? media.substring(0, media.indexOf('|')) : media;
        String mediaId = media.contains("|") ? media.substring(media.indexOf('|') + 1)
                : type.equals("image") || type.equals("audio") || type.equals("video") ? newId() : "";
        long queue = now;
        if (!c.optString("QueueDate", "now").equals("now")) {
            try {
                queue = new SimpleDateFormat("yyyy MM dd kk:mm:ssZZ", Locale.US).parse(c.getString("QueueDate")).getTime();
            } catch (ParseException e) {
                throw new Reply(400);
            }
        }
        List<Msg> made = new ArrayList<>();
        for (String r : c.optString("RecipientId").split(",")) {
            r = r.trim();
            User to = users.get(r);
            if (to == null && !r.equals(FOLLOWERS) && !r.contains("@")) continue;
            Msg m = new Msg();
            m.id = newId();
            m.from = me.id;
            m.to = r;
            m.toName = to == null ? r : to.name();
            m.text = c.optString("Message");
            m.teaser = c.optString("Teaser");
            m.mediaType = type;
            m.mediaId = mediaId;
            m.queue = queue;
            m.submitted = now;
            made.add(m);
            if (to != null && to != me) {
                LinkedList<String> recent = recents.computeIfAbsent(me.id, k -> new LinkedList<>());
                recent.remove(to.id);
                recent.addFirst(to.id);
                if (recent.size() > 10) recent.removeLast();
            }
        }
        if (made.isEmpty()) throw new Reply(400);
        for (Msg m : made) m.recipients = made.size();
        msgs.addAll(made);
        return result("submitted").put("mediaid", mediaId);
    }

    private JSONObject msg(User viewer, Msg m, long now) throws JSONException {
        boolean hidden = m.queue > now && (viewer == null || !viewer.id.equals(m.from));
        boolean read = viewer != null && viewer.id.equals(m.from) ? !m.readBy.isEmpty() : viewer != null && m.readBy.contains(viewer.id);
        User from = users.get(m.from);
        return new JSONObject().put("_id", new JSONObject().put("$oid", m.id))
                .put("senderid", m.from).put("sendername", from.name())
                .put("recipientid", m.to).put("recipientname", m.toName)
                .put("message", hidden ? "" : m.text).put("teaser", m.teaser)
                .put("mediatype", m.mediaType).put("mediaid", hidden ? "" : m.mediaId)
                .put("recipients", m.recipients)
                .put("status", !m.deletedBy.isEmpty() ? "delete" : m.queue > now ? "future" : "sent")
                .put("read", read).put("fav", m.likers.size())
                .put("queuedate", new JSONObject().put("$date", m.queue))
                .put("submitted", new JSONObject().put("$date", m.submitted));
    }

    private boolean inbox(Msg m, User me) {
        return !m.deletedBy.contains(me.id)
                && (m.to.equals(me.id) || m.to.equalsIgnoreCase(me.email) || m.to.equals(FOLLOWERS) && follows(me.id, m.from));
    }

    private List<Msg> select(Predicate<Msg> which, boolean newestFirst) {
        List<Msg> list = new ArrayList<>();
        for (Msg m : msgs) {
            if (which.test(m)) list.add(m);
        }
        Comparator<Msg> byQueue = Comparator.comparingLong(m -> m.queue);
        list.sort(newestFirst ? byQueue.reversed() : byQueue);
        return list;
    }

    private Msg first(Predicate<Msg> which) {
        for (Msg m : msgs) {
            if (which.test(m)) return m;
        }
        return null;
    }

    private Msg msg(String id) {
        Msg m = first(x -> x.id.equals(id));
        if (m == null) throw new Reply(404);
        return m;
    }

    // ---------------------------------------------------------------- get-file.aspx, Parse

    /** f=video: the video's JSON path; anything else: the file's bytes. Only for whom may see it. */
    private Object getFile(Map<String, String> q) throws JSONException {
        String id = q.getOrDefault("m", "");
        String uid = q.getOrDefault("uid", "");
        User me = users.get(uid);
        if (me != null && !me.token.equals(q.get("tkn"))) me = null;
        User viewer = me;
        long now = Backend.now();
        Msg m = first(x -> !id.isEmpty() && x.mediaId.equals(id) && (viewer != null && x.from.equals(viewer.id)
                || x.queue <= now && (x.to.equals(FOLLOWERS) || viewer != null && inbox(x, viewer))));
        if (m == null || !files.containsKey(id)) throw new Reply(m == null ? 403 : 404);
        if (q.getOrDefault("f", "").equals("video")) {
            return new JSONObject().put("url", String.format("https://files.messaging.example/get-file.aspx?m=%s&f=file&uid=%s&tkn=%s",
                    id, uid, q.getOrDefault("tkn", "")));
        }
        return new Reply(200, fileTypes.get(id), files.get(id));
    }

    /** Parse's REST API: an installation save gets an objectId; other calls an empty object. */
    private Object parse(String method, String path, byte[] body) throws JSONException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = iso.format(new java.util.Date(Backend.now()));
        if (path.equals("/1/classes/_Installation") && method.equals("POST")) {
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            installations.put(id, json(body));
            return new Reply(201, "application/json; charset=utf-8",
                    new JSONObject().put("objectId", id).put("createdAt", date).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/1/classes/_Installation/") && method.equals("PUT")) {
            JSONObject saved = installations.get(path.substring("/1/classes/_Installation/".length()));
            if (saved == null) throw new Reply(404);
            JSONObject change = json(body);
            for (java.util.Iterator<String> k = change.keys(); k.hasNext(); ) {
                String key = k.next();
                saved.put(key, change.get(key));
            }
            return new JSONObject().put("updatedAt", date);
        }
        // Any other Parse path or method, such as a query or a push, gets 200 with an empty object
        // here. Parse answers a query with a results array and a push with a result flag.
        return new JSONObject();
    }

    // ---------------------------------------------------------------- users

    private JSONObject login(String result, User u) throws JSONException {
        return result(result).put("userid", u.id).put("firstname", u.first).put("lastname", u.last).put("email", u.email)
                .put("token", u.token).put("facebookid", u.fb).put("twitterid", u.tw).put("country", u.country).put("city", u.city);
    }

    /** A user as JsonParser.parseUserWithIdObject reads it; status and fav relative to the viewer. */
    private JSONObject user(User viewer, User u) throws JSONException {
        JSONObject o = new JSONObject().put("_id", new JSONObject().put("$oid", u.id))
                .put("firstname", u.first).put("lastname", u.last).put("city", u.city).put("country", u.country)
                .put("bio", u.bio).put("facebookid", u.fb).put("twitterid", u.tw)
                .put("followers", count(1, u.id)).put("following", count(0, u.id))
                .put("friends", friends(u.id, "confirmed").size());
        if (viewer != null && viewer != u) {
            String rel = rel(viewer.id, u.id);
            o.put("status", rel.equals("confirmed") ? "friends" : rel).put("fav", favs.contains(viewer.id + ">" + u.id));
        }
        return o;
    }

    private JSONArray users(User viewer, List<User> list) throws JSONException {
        JSONArray a = new JSONArray();
        for (User u : list) a.put(user(viewer, u));
        return a;
    }

    /** The users related to id: confirmed friends, need_confirmation (asked id) or pending (id asked). */
    private List<User> friends(String id, String status) {
        List<User> list = new ArrayList<>();
        for (Link l : links) {
            String other = l.from.equals(id) ? l.to : l.to.equals(id) ? l.from : null;
            if (other != null && rel(id, other).equals(status)) list.add(users.get(other));
        }
        return list;
    }

    /** The friendship state from a's side, in the words the app compares. */
    private String rel(String a, String b) {
        Link l = link(a, b);
        if (l == null) return "not_friends";
        if (l.status.equals("confirmed")) return "confirmed";
        if (l.status.equals("pending")) return l.from.equals(a) ? "pending" : "need_confirmation";
        return l.from.equals(a) ? "rejected" : "not_friends";
    }

    private Link link(String a, String b) {
        for (Link l : links) {
            if (l.from.equals(a) && l.to.equals(b) || l.from.equals(b) && l.to.equals(a)) return l;
        }
        return null;
    }

    private boolean mutual(User a, User b) {
        for (User f : friends(a.id, "confirmed")) {
            if (rel(f.id, b.id).equals("confirmed")) return true;
        }
        return false;
    }

    private boolean follows(String follower, String followed) {
        for (String[] f : follows) {
            if (f[0].equals(follower) && f[1].equals(followed)) return true;
        }
        return false;
    }

    private int count(int side, String id) {
        int n = 0;
        for (String[] f : follows) {
            if (f[side].equals(id)) n++;
        }
        return n;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) throw new Reply(404);
        return u;
    }

    /** The user whose id and token these are; anything else is refused. */
    private User auth(String id, String token) {
        User u = users.get(id);
        if (u == null || !u.token.equals(token)) throw new Reply(401);
        return u;
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject result(String word) throws JSONException {
        return new JSONObject().put("result", word);
    }

    private static JSONObject json(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Reply(400);
        }
    }

    private static <T> List<T> page(List<T> list, int skip, int limit) {
        return new ArrayList<>(list.subList(Math.min(skip, list.size()), Math.min(skip + limit, list.size())));
    }

    private static int num(String s) {
        try {
            return Math.max(0, Integer.parseInt(s));
        } catch (NumberFormatException e) {
            throw new Reply(400);
        }
    }

    private static void need(String[] s, int last) {
        if (s.length <= last) throw new Reply(404);
    }

    /** Path segments, each percent-decoded ("+" kept, as in e-mail addresses). */
    private static String[] seg(String path) {
        String[] s = path.split("/", -1);
        for (int i = 0; i < s.length; i++) s[i] = URLDecoder.decode(s[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        return s;
    }

    static Map<String, String> query(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
