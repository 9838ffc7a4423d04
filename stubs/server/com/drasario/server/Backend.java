/*
 * Stands in for the app's backend web services (accounts, general, users nearest, messages, tracks, storage)
 * and for the Google geocoding and translation hosts. State lives in memory, is seeded from seed.json and
 * every answer is computed from it. Subscriptions stay unpaid.
 */
package com.drasario.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;

final class Backend {
    static final String SEED = "com/drasario/server/seed.json";
    static final String ERROR_IMAGE = "d7206f7a-dbd2-485d-8477-68cb2d5d302d";
    static final long TICKS_AT_EPOCH = 621355968000000000L;
    static final int CHATS_PAGE = 20;
    static final String[] ROLES = {"Active", "Active/Versatile", "Versatile", "Passive/Versatile", "Passive"};
    static final String[] ROLE_FLAGS = {"showActiveGuys", "showActiveVersGuys", "showVersGuys", "showPassiveVersGuys", "showPassiveGuys"};

    static class Photo { int number; String filename; int rating; }

    static class Boy {
        int uid, age = -1, idleMinutes;
        String udid = "", secureUdid = "", username = "", tagLine = "", instagram = "", twitter = "", role = "",
                language = "en", locale = "", deviceToken = "", phoneToken = "";
        double height = -1, weight = -1, lat = -1, lon = -1;
        boolean online = true, travelling, banned, deleted;
        long lastSeen, tracksSeen;
        transient int pageFrom;
        List<Photo> photos = new ArrayList<>();
        Set<Integer> favourites = new TreeSet<>(), blocked = new TreeSet<>();
    }

    static class Msg {
        int uid, from, to, minutesAgo;
        String type = "text", value = "";
        boolean read, delivered;
        long sent, activity;
        Set<Integer> hiddenFor = new TreeSet<>();
    }

    static class Track { int from, to, minutesAgo; String track; long when; }
    static class Place { String name, address; double lat, lng; }
    static class Offer { String code, promoText; }

    static class State {
        boolean closed;
        String faq = "";
        JsonObject closedDetails = new JsonObject();
        JsonArray skus = new JsonArray();
        List<Offer> offers = new ArrayList<>();
        List<Place> places = new ArrayList<>();
        List<Boy> boys = new ArrayList<>();
        List<Msg> messages = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
    }

    private final Gson gson = new Gson();
    private State s;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> videos = new HashSet<>();
    private long clock;

    synchronized void reset() {
        try (InputStream in = seedStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            s = gson.fromJson(r, State.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
        files.clear();
        videos.clear();
        long now = now();
        for (Boy b : s.boys) b.lastSeen = now - b.idleMinutes * 60000L;
        s.messages.sort(Comparator.comparingInt(m -> -m.minutesAgo));
        for (Msg m : s.messages) {
            m.uid = s.messages.indexOf(m) + 1;
            m.sent = m.activity = now - m.minutesAgo * 60000L;
        }
        for (Track t : s.tracks) t.when = now - t.minutesAgo * 60000L;
    }

    private static InputStream seedStream() throws Exception {
        InputStream in = Backend.class.getClassLoader().getResourceAsStream(SEED);
        return in != null ? in : Files.newInputStream(new File("stubs/server/" + SEED).toPath());
    }

    synchronized String dump() { return gson.toJson(s); }
    synchronized void setClosed(boolean closed) { s.closed = closed; }
    synchronized void setBanned(int uid, boolean banned) { Boy b = boy(uid); if (b != null) b.banned = banned; }
    synchronized String faq() { return s.faq; }

    /** One API call: the method is the last path segment. Returns the answer object, null for an unknown method. */
    synchronized Object call(String m, String path, Map<String, String> p, String body) {
        Boy me;
        switch (m) {
            case "CreateBoySecure": return createBoy(p, body);
            case "EditBoy": return editBoy(p, body);
            case "GetBoy":
                me = auth(p, "boyId");
                return me == null ? fail("unknown account") : ok(ownJson(me));
            case "DeleteBoy":
                me = auth(p, "boyId");
                if (me == null) return fail("unknown account");
                me.deleted = true;
                me.online = false;
                me.phoneToken = "";
                return ok("");
            case "DeletePhotoWithBoyIdAndPhotoNumber":
            case "MakePhotoPrivate":
            case "MakePhotoPublic": {
                me = auth(p, m.startsWith("Delete") ? "boyId" : "thisBoyId");
                Photo ph = me == null ? null : photo(me, num(p.get("photoNumber")));
                if (ph == null) return fail("no such photo");
                if (m.startsWith("Delete")) me.photos.remove(ph);
                else ph.rating = m.endsWith("Private") ? 10 : 0;
                return ok("");
            }
            case "RegisterWithDigitsId": {
                me = auth(p, "boyId");
                String token = p.getOrDefault("oauthEchoTokenAndSecret", "");
                if (me == null) return fail("unknown account");
                if (token.isEmpty() || token.equals("null")) return fail("invalid phone token");
                Boy owner = byToken(token);
                if (owner != null && owner != me) return fail("userShouldLogin");
                me.phoneToken = token;
                return ok("");
            }
            case "LoginWithDigitsId": {
                Boy b = byToken(p.getOrDefault("oauthEchoTokenAndSecret", ""));
                if (b == null) return fail("userShouldRegister");
                if (b.secureUdid.isEmpty()) b.secureUdid = UUID.randomUUID().toString();
                b.online = true;
                b.lastSeen = now();
                return ok(b.uid + "|" + b.secureUdid);
            }
            case "GetSubscriptionStatus":
                return auth(p, "boyId") == null ? fail("unknown account") : ok("none");
            case "AddSubscription":
                return fail("purchase not verified");
            case "ApplySubscriptionFreeUpgradeCode":
                return fail("invalid");
            case "GetSubscriptionSKUsAndroid": {
                if (auth(p, "boyId") == null) return fail("unknown account");
                String promo = "", code = p.getOrDefault("offerCode", "");
                for (Offer o : s.offers) if (!code.isEmpty() && o.code.equalsIgnoreCase(code)) promo = o.promoText;
                Map<String, Object> r = ok(s.skus);
                r.put("PromoText", promo);
                return r;
            }
            case "IsWorking": {
                boolean banned = false;
                for (Boy b : s.boys) banned |= !b.deleted && b.banned && matches(b, p.get("udid"));
                return map("Success", true, "Error", banned ? "banned" : s.closed ? "closed_textual_1" : "");
            }
            case "DoesElevatedProfileExist": {
                Boy b = boy(num(p.get("boyId")));
                return ok(b != null && !b.deleted && !b.secureUdid.isEmpty() && b.secureUdid.equals(p.get("udid")));
            }
            case "GetClosedDetails": return ok(s.closedDetails);
            case "GetBoyInRelationToOtherBoy": {
                me = auth(p, "thisBoyId");
                Boy that = boy(num(p.get("thatBoyId")));
                if (me == null) return fail("unknown account");
                if (that == null || that.deleted) return ok(map("Uid", 0));
                return ok(boyJson(that, me, me.lat, me.lon));
            }
            case "FavouriteBoy": case "UnfavouriteBoy": case "BlockBoy": case "UnblockBoy": {
                me = auth(p, "thisBoyId");
                Boy that = boy(num(p.get("thatBoyId")));
                if (me == null || that == null || that == me) return fail("unknown account");
                Set<Integer> set = m.contains("avourite") ? me.favourites : me.blocked;
                if (m.startsWith("Un")) set.remove(that.uid); else set.add(that.uid);
                return ok("");
            }
            case "RequestPrivates": {
                me = auth(p, "thisBoyId");
                Boy that = boy(num(p.get("thatBoyId")));
                if (me == null || that == null || that.deleted || that == me) return fail("unknown account");
                addMsg(me, that, "priva", "");
                return ok("");
            }
            case "GetRecentSentPhotos": {
                me = auth(p, "boyId");
                if (me == null) return fail("unknown account");
                LinkedHashSet<String> names = new LinkedHashSet<>();
                for (int i = s.messages.size() - 1; i >= 0; i--) {
                    Msg x = s.messages.get(i);
                    if (x.from == me.uid && x.type.equals("photo")) names.add(x.value.split("\\|")[0]);
                }
                List<Object> out = new ArrayList<>();
                for (String n : names) out.add(map("Filename", n));
                return ok(out);
            }
            case "GetIsOnlineBatch": {
                if (auth(p, "boyId") == null) return fail("unknown account");
                List<Integer> out = new ArrayList<>();
                for (String id : p.getOrDefault("boyIds", "").split("!")) {
                    Boy b = boy(num(id));
                    if (b != null && !b.deleted && b.online && !out.contains(b.uid)) out.add(b.uid);
                }
                return ok(out);
            }
            case "LogIn": case "LogOut":
                me = auth(p, "boyId");
                if (me == null) return fail("unknown account");
                me.online = m.equals("LogIn");
                return ok("");
            case "GetBoysNearest": case "GetFriendsNearest": case "GetBlockedNearest": case "GetGlobal":
                return people(m, p);
            case "GetTracks": return tracks(p);
            case "GetPositiveTracksCount": {
                me = auth(p, "thisBoyId");
                if (me == null) return fail("unknown account");
                int n = 0;
                for (Track t : s.tracks) if (t.to == me.uid && t.when > me.tracksSeen && !t.track.equals("view")) n++;
                return ok(n);
            }
            case "LeaveTrack": {
                me = auth(p, "thisBoyId");
                Boy that = boy(num(p.get("thatBoyId")));
                if (me == null || that == null || that == me) return fail("unknown account");
                String kind = p.getOrDefault("track", "view");
                s.tracks.removeIf(t -> t.from == me.uid && t.to == that.uid);
                if (!kind.equals("clear")) {
                    Track t = new Track();
                    t.from = me.uid;
                    t.to = that.uid;
                    t.track = kind;
                    t.when = now();
                    s.tracks.add(t);
                }
                return ok("");
            }
            case "PostMessage": return postMessage(p, body);
            case "GetConversationElevated": case "MarkConversationAsReadElevated": {
                me = auth(p, "thisBoyId");
                Boy that = boy(num(p.get("thatBoyId")));
                if (me == null || that == null) return fail("unknown account");
                List<Object> out = new ArrayList<>();
                for (Msg x : s.messages) {
                    if (!between(x, me.uid, that.uid) || x.hiddenFor.contains(me.uid)) continue;
                    if (x.to == me.uid && m.startsWith("Mark") && !x.read) { x.read = true; x.activity = now(); }
                    if (x.to == me.uid) x.delivered = true;
                    out.add(msgJson(x, boy(x.from)));
                }
                return ok(m.startsWith("Mark") ? "" : out);
            }
            case "GetChatsElevated": return chats(p);
            case "DeleteConversationElevated": {
                Boy a = boy(num(p.get("thisBoyId"))), b = boy(num(p.get("thatBoyId")));
                me = a != null && matches(a, p.get("udid")) ? a : b != null && matches(b, p.get("udid")) ? b : null;
                if (me == null || a == null || b == null) return fail("unknown account");
                for (Msg x : s.messages) if (between(x, a.uid, b.uid)) x.hiddenFor.add(me.uid);
                return ok("");
            }
            case "GetNewMessagesElevated": {
                me = auth(p, "thisBoyId");
                if (me == null) return fail("unknown account");
                long given = lng(p.get("latestActivityDateTicksApp")), latest = given;
                int unread = 0;
                List<Object> out = new ArrayList<>();
                for (Msg x : s.messages) {
                    if ((x.to != me.uid && x.from != me.uid) || x.hiddenFor.contains(me.uid)) continue;
                    if (x.to == me.uid && !x.read) unread++;
                    if (ticks(x.activity) > given) {
                        out.add(msgJson(x, boy(x.from)));
                        latest = Math.max(latest, ticks(x.activity));
                        if (x.to == me.uid) x.delivered = true;
                    }
                }
                Map<String, Object> r = ok(out);
                r.put("LatestActivityDateTicks", latest);
                r.put("UnreadMessagesCount", unread);
                return r;
            }
            case "GetNewMessagesForThisBoy": {
                me = auth(p, "thisBoyId");
                if (me == null) return fail("unknown account");
                List<Object> out = new ArrayList<>();
                for (Msg x : s.messages)
                    if (x.to == me.uid && !x.delivered && !x.hiddenFor.contains(me.uid)) out.add(msgJson(x, boy(x.from)));
                return ok(out);
            }
            case "MarkMessagesAsDeliveredWithBoyId": {
                me = auth(p, "boyId");
                if (me == null) return fail("unknown account");
                Set<Integer> uids = new HashSet<>();
                for (String u : p.getOrDefault("uids", "").split("!")) uids.add(num(u));
                for (Msg x : s.messages) if (x.to == me.uid && uids.contains(x.uid)) x.delivered = true;
                return ok("");
            }
            // Addresses are not geocoded here as the Google Geocoding API does: the lower-cased,
            // trimmed query is only matched against the seeded places, and a place is kept when
            // its address contains the query or the query contains its name.
            case "json": return path.contains("geocode") ? geocode(p.getOrDefault("address", "")) : null;
            case "v2": {
                List<Object> tr = new ArrayList<>();
                // Nothing is translated in this stub, unlike the Google Translation API: q comes
                // back unchanged with the target code in brackets before it, the source and key
                // parameters are ignored, and no detectedSourceLanguage is returned.
                tr.add(map("translatedText", "[" + p.getOrDefault("target", "") + "] " + p.getOrDefault("q", "")));
                return map("data", map("translations", tr));
            }
            default:
                if (!m.contains("DeviceToken")) return null;
                me = auth(p, p.containsKey("boyId") ? "boyId" : "thisBoyId");
                if (me == null) return fail("unknown account");
                me.deviceToken = p.getOrDefault("deviceToken", p.getOrDefault("token", ""));
                return ok("");
        }
    }

    /** A multipart upload: profile photo (photoNumber given), chat video (boyToId given) or chat photo. */
    synchronized Object upload(Map<String, String> p, byte[] data) {
        String name = p.getOrDefault("filename", ""), md5 = p.getOrDefault("md5", "");
        if (name.isEmpty() || data == null) return fail("no file");
        if (!md5.isEmpty() && !md5.equalsIgnoreCase(md5(data))) return fail("checksum mismatch");
        Boy me = p.containsKey("udid") ? auth(p, "boyId") : boy(num(p.get("boyId")));
        if (me == null || me.deleted) return fail("unknown account");
        if (p.containsKey("photoNumber")) {
            int n = num(p.get("photoNumber"));
            if (n < 1 || n > 10) return fail("bad photo number");
            me.photos.remove(photo(me, n));
            Photo ph = new Photo();
            ph.number = n;
            ph.filename = name;
            me.photos.add(ph);
            me.photos.sort(Comparator.comparingInt(x -> x.number));
        } else if (p.containsKey("boyToId")) {
            Boy to = boy(num(p.get("boyToId")));
            if (to == null || to.deleted || to.blocked.contains(me.uid)) return fail("cannot send");
            videos.add(name);
            addMsg(me, to, "video", name);
        }
        files.put(name, data);
        return ok(name);
    }

    /** Bytes of a stored upload, or null; placeholder names, seeded photos and video thumbnails give "image". */
    synchronized Object storage(String base, boolean video) {
        byte[] d = files.get(base);
        if (d != null && video == videos.contains(base)) return d;
        if (video) return null;
        boolean seeded = false;
        for (Boy b : s.boys) for (Photo ph : b.photos) seeded |= ph.filename.equals(base) && !files.containsKey(base);
        boolean marker = base.contains("nophoto") || base.contains("priva") || base.contains("unrat") || base.equals(ERROR_IMAGE);
        return d != null || seeded || marker ? "image" : null;
    }

    private Object createBoy(Map<String, String> p, String body) {
        JsonObject o = parse(body);
        String udid = p.getOrDefault("udid", "");
        if (o == null || udid.isEmpty()) return fail("bad request");
        Boy b = new Boy();
        for (Boy x : s.boys) b.uid = Math.max(b.uid, x.uid);
        b.uid = Math.max(b.uid + 1, 16000001); // new accounts are past the app's free-travel cutoff
        b.udid = udid;
        b.secureUdid = UUID.randomUUID().toString();
        b.lastSeen = now();
        apply(b, o);
        s.boys.add(b);
        return ok(map("Uid", b.uid, "IPhoneIdentifier", b.secureUdid, "Username", b.username));
    }

    private Object editBoy(Map<String, String> p, String body) {
        JsonObject o = parse(body);
        Boy b = o == null ? null : boy(o.has("Uid") ? o.get("Uid").getAsInt() : -1);
        if (b == null || b.deleted || !matches(b, p.get("udid"))) return fail("unknown account");
        apply(b, o);
        return ok("");
    }

    private static void apply(Boy b, JsonObject o) {
        b.username = str(o, "Username", b.username);
        b.tagLine = str(o, "TagLine", b.tagLine);
        b.instagram = str(o, "Instagram", b.instagram);
        b.twitter = str(o, "Twitter", b.twitter);
        b.role = str(o, "Role", b.role);
        b.language = str(o, "Language", b.language);
        b.locale = str(o, "Locale", b.locale);
        b.deviceToken = str(o, "DeviceToken", "").isEmpty() ? b.deviceToken : str(o, "DeviceToken", "");
        b.age = o.has("Age") ? o.get("Age").getAsInt() : b.age;
        b.height = o.has("Height") ? o.get("Height").getAsDouble() : b.height;
        b.weight = o.has("Weight") ? o.get("Weight").getAsDouble() : b.weight;
    }

    private Object postMessage(Map<String, String> p, String body) {
        JsonObject o = parse(body);
        Boy me = o == null || !o.has("BoyFromId") ? null : boy(o.get("BoyFromId").getAsInt());
        Boy to = o == null || !o.has("BoyToId") ? null : boy(o.get("BoyToId").getAsInt());
        if (me == null || me.deleted || !matches(me, p.get("udid"))) return fail("unknown account");
        me.lastSeen = now();
        if (to == null || to.deleted) return fail("unknown recipient");
        if (to.blocked.contains(me.uid)) return fail("blocked");
        Msg x = addMsg(me, to, str(o, "Type", "text"), str(o, "Value", ""));
        return ok(map("Filename", mainName(me), "Uid", x.uid));
    }

    private Object people(String m, Map<String, String> p) {
        Boy me = auth(p, "thisBoyId");
        if (me == null) return fail("unknown account");
        double lat = dbl(p.get("thisBoyLat")), lon = dbl(p.get("thisBoyLon"));
        boolean nearest = m.equals("GetBoysNearest");
        if (nearest && !"true".equals(p.get("isTravelling")) && lat != -1) { me.lat = lat; me.lon = lon; }
        if (lat == -1 && lon == -1) { lat = me.lat; lon = me.lon; }
        List<Boy> list = new ArrayList<>();
        for (Boy b : s.boys) {
            if (b.deleted || b.banned) continue;
            if (m.equals("GetBlockedNearest")) { if (me.blocked.contains(b.uid)) list.add(b); continue; }
            if (b.blocked.contains(me.uid)) continue;
            if (m.equals("GetFriendsNearest") && !me.favourites.contains(b.uid)) continue;
            if (nearest && !keep(me, b, p)) continue;
            list.add(b);
        }
        final double la = lat, lo = lon;
        Comparator<Boy> byDistance = Comparator.comparingDouble(b -> {
            double d = distance(b, la, lo);
            return d < 0 ? Double.MAX_VALUE : d;
        });
        if (m.equals("GetGlobal")) list.sort(Comparator.comparing((Boy b) -> !b.online).thenComparing(b -> -b.lastSeen));
        else if (nearest && "true".equals(p.get("showFavouritesAtTop")))
            list.sort(Comparator.comparing((Boy b) -> !me.favourites.contains(b.uid)).thenComparing(byDistance));
        else list.sort(byDistance);
        int howMany = p.containsKey("howMany") ? Math.max(1, num(p.get("howMany"))) : 50;
        int from = Math.min(list.size(), nearest && "true".equals(p.get("loadMore")) ? me.pageFrom : 0);
        int to = Math.min(list.size(), from + howMany);
        if (nearest) me.pageFrom = to;
        List<Object> out = new ArrayList<>();
        for (Boy b : list.subList(from, to)) out.add(boyJson(b, me, lat, lon));
        return ok(map("Boys", out, "ResultCount", list.size(), "ResultFrom", from, "ResultTo", to));
    }

    private boolean keep(Boy me, Boy b, Map<String, String> p) {
        if (b.lat == -1 && b.lon == -1) return false;
        if ("true".equals(p.get("hideGuysWhoAreOffline")) && !b.online) return false;
        if ("true".equals(p.get("hideGuysWhoAreBlocked")) && me.blocked.contains(b.uid)) return false;
        for (int i = 0; i < ROLES.length; i++)
            if (ROLES[i].equalsIgnoreCase(b.role) && "false".equals(p.get(ROLE_FLAGS[i]))) return false;
        int lower = num(p.get("lowerAgeLimit")), upper = num(p.get("upperAgeLimit"));
        return b.age < 0 || ((lower <= 0 || b.age >= lower) && (upper <= 0 || b.age <= upper));
    }

    private Object tracks(Map<String, String> p) {
        Boy me = auth(p, "thisBoyId");
        if (me == null) return fail("unknown account");
        double lat = dbl(p.get("thisBoyLat")), lon = dbl(p.get("thisBoyLon"));
        if (lat == -1 && lon == -1) { lat = me.lat; lon = me.lon; }
        List<Track> ts = new ArrayList<>();
        for (Track t : s.tracks) {
            Boy b = boy(t.from);
            if (t.to == me.uid && b != null && !b.deleted && !me.blocked.contains(b.uid)) ts.add(t);
        }
        ts.sort(Comparator.comparingLong(t -> -t.when));
        List<Object> out = new ArrayList<>();
        for (Track t : ts) {
            Map<String, Object> j = boyJson(boy(t.from), me, lat, lon);
            j.put("DtTrackLeft", date(t.when));
            j.put("Track", t.track);
            out.add(j);
        }
        me.tracksSeen = now();
        return ok(map("Boys", out, "ResultCount", out.size(), "ResultFrom", 0, "ResultTo", out.size()));
    }

    private Object chats(Map<String, String> p) {
        Boy me = auth(p, "thisBoyId");
        if (me == null) return fail("unknown account");
        Map<Integer, Msg> latest = new LinkedHashMap<>();
        Set<Integer> unread = new HashSet<>();
        for (int i = s.messages.size() - 1; i >= 0; i--) {
            Msg x = s.messages.get(i);
            if ((x.to != me.uid && x.from != me.uid) || x.hiddenFor.contains(me.uid)) continue;
            int other = x.from == me.uid ? x.to : x.from;
            latest.putIfAbsent(other, x);
            if (x.to == me.uid && !x.read) unread.add(other);
        }
        int pages = Math.max(1, num(p.get("pages")));
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Integer, Msg> e : latest.entrySet()) {
            if (out.size() == pages * CHATS_PAGE) break;
            Map<String, Object> j = msgJson(e.getValue(), boy(e.getKey()));
            j.put("IsRead", !unread.contains(e.getKey()));
            out.add(j);
        }
        return ok(out);
    }

    private Object geocode(String address) {
        String q = address.trim().toLowerCase(Locale.ROOT);
        List<Object> results = new ArrayList<>();
        for (Place pl : s.places) {
            if (q.isEmpty() || !(pl.address.toLowerCase(Locale.ROOT).contains(q) || q.contains(pl.name.toLowerCase(Locale.ROOT)))) continue;
            results.add(map("formatted_address", pl.address, "geometry", map("location", map("lat", pl.lat, "lng", pl.lng))));
        }
        // Each result carries only formatted_address and geometry.location, far fewer fields than
        // Google returns. A blank address gives ZERO_RESULTS here, where Google answers
        // INVALID_REQUEST.
        return map("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private Msg addMsg(Boy from, Boy to, String type, String value) {
        Msg x = new Msg();
        x.uid = s.messages.size() + 1;
        x.from = from.uid;
        x.to = to.uid;
        x.type = type;
        x.value = value;
        x.sent = x.activity = now();
        s.messages.add(x);
        return x;
    }

    private Map<String, Object> ownJson(Boy b) {
        List<Object> photos = new ArrayList<>();
        for (Photo ph : b.photos) photos.add(map("PhotoNumber", ph.number, "Filename", ph.filename, "Rating", ph.rating));
        return map("Uid", b.uid, "Username", b.username, "TagLine", b.tagLine, "Instagram", b.instagram,
                "Twitter", b.twitter, "Age", b.age, "Weight", b.weight, "Height", b.height, "Role", b.role,
                "Language", b.language, "Photos", photos);
    }

    private Map<String, Object> boyJson(Boy b, Boy me, double lat, double lon) {
        List<String> shown = shownPhotos(b, me);
        List<Object> photos = new ArrayList<>();
        for (String n : shown) photos.add(map("Filename", n));
        return map("Uid", b.uid, "Username", b.username, "TagLine", b.tagLine, "Instagram", b.instagram,
                "Twitter", b.twitter, "Age", b.age, "Weight", b.weight, "Height", b.height, "Role", b.role,
                "Distance", distance(b, lat, lon), "IsBlocked", me.blocked.contains(b.uid),
                "IsFavourite", me.favourites.contains(b.uid), "IsLoggedIn", b.online, "IsTravelling", b.travelling,
                "LastSeenOnline", lastSeen(b), "PhotoMain", map("Filename", shown.isEmpty() ? "nophoto" : shown.get(0)),
                "Photos", photos);
    }

    private Map<String, Object> msgJson(Msg x, Boy who) {
        return map("Uid", x.uid, "BoyFromId", x.from, "BoyToId", x.to, "IsRead", x.read, "Type", x.type,
                "Value", x.value, "Filename", who == null ? "nophoto" : mainName(who),
                "Username", who == null ? "" : who.username, "Language", who == null ? "" : who.language,
                "DtSent", date(x.sent));
    }

    /** Photo names as another user sees them: private (5-9) and locked (10) photos are hidden. */
    private static List<String> shownPhotos(Boy b, Boy viewer) {
        List<String> out = new ArrayList<>();
        for (Photo ph : b.photos) out.add(b == viewer || ph.rating < 5 ? ph.filename : "private" + b.uid + "_" + ph.number);
        return out;
    }

    private static String mainName(Boy b) {
        List<String> shown = shownPhotos(b, null);
        return shown.isEmpty() ? "nophoto" : shown.get(0);
    }

    private static String lastSeen(Boy b) {
        if (b.online) return "Online now";
        long min = Math.max(0, (System.currentTimeMillis() - b.lastSeen) / 60000);
        return min < 60 ? "Last seen " + min + " min ago" : min < 1440 ? "Last seen " + min / 60 + " h ago"
                : "Last seen " + min / 1440 + " days ago";
    }

    /** Miles between a user's location and a point, -1 when either is unknown. */
    static double distance(Boy b, double lat, double lon) {
        if ((b.lat == -1 && b.lon == -1) || (lat == -1 && lon == -1)) return -1;
        double dLat = Math.toRadians(lat - b.lat), dLon = Math.toRadians(lon - b.lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(b.lat)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 100) / 100.0;
    }

    private Boy auth(Map<String, String> p, String idKey) {
        Boy b = boy(num(p.get(idKey)));
        if (b == null || b.deleted || !matches(b, p.get("udid"))) return null;
        b.lastSeen = now();
        return b;
    }

    private static boolean matches(Boy b, String udid) {
        return udid != null && !udid.isEmpty() && (udid.equals(b.udid) || udid.equals(b.secureUdid));
    }

    private Boy boy(int uid) {
        for (Boy b : s.boys) if (b.uid == uid) return b;
        return null;
    }

    private Boy byToken(String token) {
        for (Boy b : s.boys) if (!b.deleted && !token.isEmpty() && token.equals(b.phoneToken)) return b;
        return null;
    }

    private static Photo photo(Boy b, int number) {
        for (Photo ph : b.photos) if (ph.number == number) return ph;
        return null;
    }

    private static boolean between(Msg x, int a, int b) {
        return (x.from == a && x.to == b) || (x.from == b && x.to == a);
    }

    private long now() { return clock = Math.max(System.currentTimeMillis(), clock + 1); }
    static long ticks(long ms) { return TICKS_AT_EPOCH + ms * 10000; }
    static String date(long ms) { return "/Date(" + ms + "+0000)/"; }

    static Map<String, Object> ok(Object value) { return map("Success", true, "Value", value); }
    static Map<String, Object> fail(String why) { return map("Success", false, "Value", why); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static JsonObject parse(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(JsonObject o, String k, String d) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? d : e.getAsString();
    }

    static int num(String v) {
        try { return Integer.parseInt(v.trim()); } catch (Exception e) { return -1; }
    }

    static long lng(String v) {
        try { return Long.parseLong(v.trim()); } catch (Exception e) { return 0; }
    }

    static double dbl(String v) {
        try { return Double.parseDouble(v.trim()); } catch (Exception e) { return -1; }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
