/*
 * Stand-in for the game's PHP server (game-server.example and game-api.example), both the new
 * scripts the api tasks post to (newAccount.php, signIn.php, ..., getNearby.php) and the older
 * scripts of Portal, Main and AccountManagement (checkplayer.php, ..., infect.php). It listens on
 * port 80 of the address the game's host name has (the hosts file in stubs/ points both host names
 * at 127.0.0.1) inside the JVM and keeps one
 * in-memory store of players, viruses and infections for both families; every answer is computed
 * from what was posted and stored. No persistence, no ban or rate-limit logic.
 *
 * What the lead should know:
 * - infect.php answers HTTP 204 with no body. Main's infection loop reuses one Apache
 *   DefaultHttpClient and never reads this answer; HttpClient 4.5 refuses the next request on that
 *   client while an unread body holds its single connection, and a 204 carries no entity.
 * - The older scripts are read by their callers as ISO-8859-1, so their answers are sent in that
 *   charset (characters beyond it as JSON \\u escapes); the new scripts answer in UTF-8.
 * - Every infection holds one slot 1..5 of its carrier (the older game's five slots): infect.php
 *   names it, the new scripts take the lowest slot free at the time. An infection is active while
 *   now < time + lifespan of its virus type; a player with 5 active infections is full.
 * - Times come from System.currentTimeMillis(); when this class is loaded in a Robolectric sandbox
 *   that is the sandbox clock, the same one the app sees.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class GameServer {

    private static final String[] TYPE_NAMES = {"None", "Common Cold", "Influenza", "Measles"};
    private static final int[] RADIUS = {0, 10, 5, 2};      // miles
    private static final int[] LIFESPAN = {0, 24, 48, 72};  // hours
    private static final double EARTH_RADIUS = 3958.8;      // miles
    private static final long HOUR = 3600000L;
    private static final int SLOTS = 5;
    private static final String LATEST_VERSION = "1.0";

    private static GameServer instance;

    private static final class Player {
        int id;
        String username, password, email, optIn, key;
        Double lat, lng;
        long locTime;    // last location report, 0 = none
        long seen;       // last location report or setplayeractive.php
        int virus;       // current virus id, 0 = none
    }

    private static final class Virus {
        int id, owner, type;
        String name, wind, humidity;
        long created;
    }

    private static final class Infection {
        int carrier, virus, infector, slot;
        double lat, lng;
        long time;
    }

    private static final class Reply {
        int code = 200;
        String body = "";
        boolean plain;   // text/plain (the bare `null`)
        boolean latin1;  // older scripts
    }

    private final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
    private final Map<Integer, Virus> viruses = new LinkedHashMap<Integer, Virus>();
    private final List<Infection> infections = new ArrayList<Infection>();
    private final List<String> calls = new ArrayList<String>();
    private final Map<String, Map<String, String>> posts = new HashMap<String, Map<String, String>>();
    private final SecureRandom random = new SecureRandom();
    private int nextPlayer = 1, nextVirus = 1;
    private HttpServer http;

    private GameServer() {
    }

    /** Starts the server once per JVM on the game host's port 80; later calls return the running one. */
    public static synchronized GameServer start() {
        if (instance == null) {
            final GameServer server = new GameServer();
            try {
                HttpServer http = server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("game-api.example"), 80), 0);
                http.createContext("/", server::serve);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "GameServer");
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
            } catch (Exception e) {
                throw new RuntimeException("GameServer could not listen on game-api.example:80", e);
            }
            instance = server;
        }
        return instance;
    }

    /** Stops the running server, so the game's hosts can't be reached until the next start(). */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance = null;
        }
    }

    /** Empties the store and the record of calls. */
    public synchronized void reset() {
        players.clear();
        viruses.clear();
        infections.clear();
        calls.clear();
        posts.clear();
        nextPlayer = 1;
        nextVirus = 1;
    }

    /** Names of the scripts posted to, in order, e.g. "signIn.php". */
    public synchronized List<String> calls() {
        return new ArrayList<String>(calls);
    }

    /** The form fields of the last post to script, or null when there was none. */
    public synchronized Map<String, String> lastPost(String script) {
        Map<String, String> fields = posts.get(script);
        return fields == null ? null : new LinkedHashMap<String, String>(fields);
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String script = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> fields = readForm(ex);
            Reply reply;
            synchronized (this) {
                calls.add(script);
                posts.put(script, fields);
                reply = handle(script, fields);
            }
            if (reply.code == 204) {
                ex.sendResponseHeaders(204, -1);
            } else {
                String charset = reply.latin1 ? "ISO-8859-1" : "UTF-8";
                String text = reply.latin1 ? escapeBeyondLatin1(reply.body) : reply.body;
                byte[] bytes = text.getBytes(charset);
                ex.getResponseHeaders().set("Content-Type",
                        (reply.plain ? "text/plain" : "application/json") + "; charset=" + charset);
                ex.sendResponseHeaders(reply.code, bytes.length);
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> readForm(HttpExchange ex) throws Exception {
        String charset = "UTF-8";
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase(Locale.US).startsWith("charset=")) {
                    charset = part.substring(8).trim().replace("\"", "");
                }
            }
        }
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        for (String form : new String[]{query, new String(buf.toByteArray(), StandardCharsets.ISO_8859_1)}) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
            }
        }
        return fields;
    }

    private Reply handle(String script, Map<String, String> f) {
        long now = System.currentTimeMillis();
        switch (script) {
            case "newAccount.php": return newAccount(f);
            case "signIn.php": return signIn(f);
            case "resetPassword.php": return resetPassword(f);
            case "newVirus.php": return newVirus(f, now);
            case "updateUser.php": return updateUser(f, now);
            case "infectUser.php": return infectUser(f, now);
            case "updateAndInfect.php": return updateAndInfect(f, now);
            case "getGameStats.php": return getGameStats(f, now);
            case "getInfections.php": return getInfections(f, now);
            case "getInfectionsGiven.php": return getInfectionsGiven(f, now);
            case "getNearby.php": return getNearby(f, now);
            case "checkplayer.php": return checkplayer(f);
            case "checkvirus.php": return checkvirus(f);
            case "createplayerv092.php": return createplayer(f);
            case "addvirus.php": return addvirus(f, now);
            case "setplayeractive.php": return setplayeractive(f, now);
            case "checkpassword.php": return checkpassword(f);
            case "updateplayer.php": return updateplayer(f);
            case "updatetype.php": return updatetype(f);
            case "getdbstats.php": return getdbstats(now);
            case "locationupdate.php": return locationupdate(f, now);
            case "countyourvirus.php": return countyourvirus(f, now);
            case "getclosestplayer.php": return getclosestplayer(f);
            case "getinfections.php": return getinfections(f, now);
            case "getcleanhosts.php": return getcleanhosts(f, now);
            case "infect.php": return infect(f, now);
            default:
                Reply r = new Reply();
                r.code = 404;
                r.plain = true;
                r.body = "Not Found";
                return r;
        }
    }

    // ------------------------------------------------------------------ new scripts

    private Reply newAccount(Map<String, String> f) {
        if (byName(f.get("username")) != null) {
            return result("username taken");
        }
        Player p = newPlayer(f.get("username"), f.get("password"));
        p.email = value(f.get("email"));
        p.optIn = value(f.get("opt_in"));
        return json(obj("result", "success", "login_key", p.key, "user_id", p.id));
    }

    private Reply signIn(Map<String, String> f) {
        Player p = f.containsKey("user_id") ? players.get(toInt(f.get("user_id"))) : byName(f.get("username"));
        if (p == null) {
            return result("username not found");
        }
        if (!p.password.equals(value(f.get("password")))) {
            return result("incorrect password");
        }
        p.key = newKey();
        List<Object> list = new ArrayList<Object>();
        for (Virus v : viruses.values()) {
            if (v.owner == p.id) {
                list.add(obj("virus_id", v.id, "virus_name", v.name, "virus_type", TYPE_NAMES[v.type],
                        "wind_type", v.wind, "humidity_type", v.humidity, "virus_type_id", v.type,
                        "radius", RADIUS[v.type], "lifespan", LIFESPAN[v.type]));
            }
        }
        return json(obj("result", "success", "latest_version", LATEST_VERSION, "login_key", p.key,
                "user_id", p.id, "username", p.username, "current_virus_id", p.virus, "viruses", arr(list)));
    }

    private Reply resetPassword(Map<String, String> f) {
        Player p = byName(f.get("username"));
        if (p == null) {
            return result("username not found");
        }
        if (p.email == null || p.email.trim().isEmpty()) {
            return result("email not found");
        }
        return result("success");
    }

    private Reply newVirus(Map<String, String> f, long now) {
        Player p = auth(f);
        if (p == null) {
            return result("UNAUTHORIZED");
        }
        int type = toInt(f.get("virus_type_id"));
        String name = value(f.get("virus_name")).trim();
        if (type < 1 || type > 3 || name.isEmpty()) {
            return result("ERROR");
        }
        if (!virusesNamed(name).isEmpty()) {
            return result("virusname taken");
        }
        Virus v = newVirus(p, name, type, value(f.get("wind_type")), value(f.get("humidity_type")), now);
        return json(obj("result", "success", "virus_id", v.id, "radius", RADIUS[type], "lifespan", LIFESPAN[type]));
    }

    /** A mutation: a new strain copying the virus with the changed fields becomes current. */
    private Reply updateUser(Map<String, String> f, long now) {
        Player p = auth(f);
        if (p == null) {
            return result("UNAUTHORIZED");
        }
        Virus base = viruses.get(toInt(f.get("virus_id")));
        if (base == null || base.owner != p.id) {
            base = viruses.get(p.virus);
        }
        int type = toInt(f.get("new_virus_type_id"));
        if (base == null || type < 0 || type > 3) {
            return result("ERROR");
        }
        String name = value(f.get("new_virus_name")).trim();
        if (!name.isEmpty()) {
            for (Virus other : virusesNamed(name)) {
                if (other.owner != p.id) {
                    return result("virusname taken");
                }
            }
        }
        String wind = value(f.get("wind_type"));
        String humidity = value(f.get("humidity_type"));
        Virus v = newVirus(p, name.isEmpty() ? base.name : name, type == 0 ? base.type : type,
                wind.isEmpty() ? base.wind : wind, humidity.isEmpty() ? base.humidity : humidity, now);
        return json(obj("result", "success", "radius", RADIUS[v.type], "lifespan", LIFESPAN[v.type], "virus_id", v.id));
    }

    /** primary y: infects to_infect with virus_id; n: with the viruses the user carries. */
    private Reply infectUser(Map<String, String> f, long now) {
        Player p = auth(f);
        if (p == null) {
            return result("UNAUTHORIZED");
        }
        Player target = players.get(toInt(f.get("to_infect")));
        if (target == null || target == p) {
            return result("ERROR");
        }
        Double lat = toDouble(f.get("lat")), lng = toDouble(f.get("lng"));
        if (lat == null || lng == null) {
            lat = target.lat != null ? target.lat : p.lat;
            lng = target.lng != null ? target.lng : p.lng;
        }
        List<Virus> list = new ArrayList<Virus>();
        if ("y".equals(f.get("primary_infection"))) {
            Virus v = viruses.get(toInt(f.get("virus_id")));
            if (v != null) {
                list.add(v);
            }
        } else {
            list.addAll(carried(p, now));
        }
        if (list.isEmpty()) {
            return result("ERROR");
        }
        for (Virus v : list) {
            if (v.owner == target.id || carries(target, v.id, now)) {
                continue;
            }
            if (freeSlot(target, now) == 0) {
                return result("ERROR");
            }
            infect(target, v, p.id, lat == null ? 0 : lat, lng == null ? 0 : lng, now);
        }
        return result("success");
    }

    private Reply updateAndInfect(Map<String, String> f, long now) {
        Player p = auth(f);
        if (p == null) {
            return result("UNAUTHORIZED");
        }
        if (!locate(p, f.get("lat"), f.get("lng"), now)) {
            return result("ERROR");
        }
        List<Object> primary = new ArrayList<Object>();
        Virus own = viruses.get(p.virus);
        if (own != null) {
            for (Player target : reachable(p, own, now)) {
                infect(target, own, p.id, target.lat, target.lng, now);
                primary.add(target.username);
            }
        }
        Set<Object> secondary = new LinkedHashSet<Object>();
        for (Virus v : carried(p, now)) {
            for (Player target : reachable(p, v, now)) {
                infect(target, v, p.id, target.lat, target.lng, now);
                secondary.add(target.username);
            }
        }
        int total = 0;
        if (own != null) {
            for (Player q : players.values()) {
                if (carries(q, own.id, now)) {
                    total++;
                }
            }
        }
        return json(obj("result", "success", "infected_users", arr(primary),
                "secondary_infection_alerts", arr(new ArrayList<Object>(secondary)), "active_infected_total", total));
    }

    private Reply getGameStats(Map<String, String> f, long now) {
        Player p = auth(f);
        if (p == null) {
            return result("UNAUTHORIZED");
        }
        String type = value(f.get("type"));
        if (type.equals("active")) {
            int users = 0, active = 0;
            for (Player q : players.values()) {
                if (q.seen > now - 24 * HOUR) {
                    users++;
                }
            }
            for (Infection i : infections) {
                if (isActive(i, now)) {
                    active++;
                }
            }
            return json(obj("result", "success", "active_users", users, "active_infections", active));
        }
        if (type.equals("user_infection_count")) {
            int weekly = 0, overall = 0;
            for (Infection i : infections) {
                if (viruses.get(i.virus).owner == p.id) {
                    overall++;
                    if (i.time >= now - 7 * 24 * HOUR) {
                        weekly++;
                    }
                }
            }
            return json(obj("result", "success", "weekly_infections", weekly, "overall_infections", overall));
        }
        if (type.equals("weekly_leaderboard")) {
            final Map<Integer, Integer> weekly = new HashMap<Integer, Integer>();
            for (Infection i : infections) {
                if (i.time >= now - 7 * 24 * HOUR) {
                    Integer count = weekly.get(i.virus);
                    weekly.put(i.virus, count == null ? 1 : count + 1);
                }
            }
            List<Object> pairs = new ArrayList<Object>();
            for (int t = 1; t <= 3; t++) {
                List<Virus> ranked = new ArrayList<Virus>();
                for (Virus v : viruses.values()) {
                    if (v.type == t && weekly.containsKey(v.id)) {
                        ranked.add(v);
                    }
                }
                if (ranked.isEmpty()) {
                    continue;
                }
                Collections.sort(ranked, new Comparator<Virus>() {
                    public int compare(Virus a, Virus b) {
                        int c = weekly.get(b.id).compareTo(weekly.get(a.id));
                        return c != 0 ? c : Integer.compare(a.id, b.id);
                    }
                });
                List<Object> rows = new ArrayList<Object>();
                for (Virus v : ranked.subList(0, Math.min(10, ranked.size()))) {
                    rows.add(obj("virus_name", v.name, "user_id", v.owner, "virus_id", v.id,
                            "weekly_infections", weekly.get(v.id)));
                }
                pairs.add(TYPE_NAMES[t]);
                pairs.add(arr(rows));
            }
            return json(obj("result", "success", "leaderboard", obj(pairs.toArray())));
        }
        return result("ERROR");
    }

    private Reply getInfections(Map<String, String> f, long now) {
        Player p = auth(f);
        if (p == null) {
            return result("UNAUTHORIZED");
        }
        List<Object> rows = new ArrayList<Object>();
        for (Infection i : activeOn(p, now)) {
            Virus v = viruses.get(i.virus);
            Player owner = players.get(v.owner);
            rows.add(obj("virus_name", v.name, "username", owner == null ? "" : owner.username,
                    "strain_id", v.id, "time", i.time / 1000, "virus_type_id", v.type, "lifespan", LIFESPAN[v.type]));
        }
        return json(obj("result", "success", "infections", arr(rows)));
    }

    private Reply getInfectionsGiven(Map<String, String> f, long now) {
        Player p = auth(f);
        if (p == null) {
            return result("UNAUTHORIZED");
        }
        int infector = toInt(f.get("infector_id"));
        if (infector == 0) {
            infector = p.id;
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<Object> rows = new ArrayList<Object>();
        for (Infection i : infections) {
            if (isActive(i, now) && viruses.get(i.virus).owner == infector) {
                rows.add(obj("username", players.get(i.carrier).username, "lat", i.lat, "lng", i.lng,
                        "time", utc.format(new Date(i.time))));
            }
        }
        return json(obj("result", "success", "infections", arr(rows)));
    }

    private Reply getNearby(Map<String, String> f, long now) {
        Player p = auth(f);
        if (p == null) {
            return result("UNAUTHORIZED");
        }
        String type = value(f.get("type"));
        if (!type.equals("all") && !type.equals("closest")) {
            return result("ERROR");
        }
        locate(p, f.get("lat"), f.get("lng"), now);
        List<Object> rows = new ArrayList<Object>();
        if (p.lat != null) {
            List<Player> others = byDistance(p.username, p.lat, p.lng);
            for (Player q : others) {
                double d = miles(p.lat, p.lng, q.lat, q.lng);
                if (type.equals("all") ? d > 50 : !rows.isEmpty()) {
                    break;
                }
                Virus v = viruses.get(q.virus);
                String status = p.virus != 0 && carries(q, p.virus, now) ? "infected"
                        : activeOn(q, now).size() >= SLOTS ? "full" : "uninfected";
                rows.add(obj("lat", q.lat, "lng", q.lng, "distance", d, "username", q.username,
                        "virus_name", v == null ? "" : v.name, "virus_type_id", v == null ? 0 : v.type, "type", status));
            }
        }
        return json(obj("result", "success", "users", arr(rows)));
    }

    // ------------------------------------------------------------------ older scripts

    private Reply checkplayer(Map<String, String> f) {
        Player p = byName(f.get("username"));
        return p == null ? nothing() : old(arr(list(obj("username", p.username))));
    }

    private Reply checkvirus(Map<String, String> f) {
        List<Virus> named = virusesNamed(value(f.get("virusname")));
        return named.isEmpty() ? nothing() : old(arr(list(obj("virusname", named.get(0).name))));
    }

    /** Creates the player, or brings an existing (early adopter's) account up to date. */
    private Reply createplayer(Map<String, String> f) {
        Player p = byName(f.get("username"));
        if (p == null) {
            p = newPlayer(f.get("username"), f.get("password"));
        } else if (f.containsKey("password")) {
            p.password = value(f.get("password"));
        }
        if (f.containsKey("email")) {
            p.email = value(f.get("email"));
        }
        if (f.containsKey("newsletter")) {
            p.optIn = value(f.get("newsletter"));
        }
        return old(arr(list(obj("username", p.username))));
    }

    private Reply addvirus(Map<String, String> f, long now) {
        Player p = byName(f.get("username"));
        int type = typeByName(f.get("virustype"));
        String name = value(f.get("virusname")).trim();
        if (p == null || type == 0 || name.isEmpty()) {
            return nothing();
        }
        Virus v = newVirus(p, name, type, "", "", now);
        return old(arr(list(obj("virusname", v.name))));
    }

    private Reply setplayeractive(Map<String, String> f, long now) {
        Player p = byName(f.get("username"));
        if (p == null) {
            return nothing();
        }
        p.seen = now;
        return old(arr(list(obj("username", p.username))));
    }

    private Reply checkpassword(Map<String, String> f) {
        Player p = byName(f.get("username"));
        return old(p == null ? arr(list()) : arr(list(obj("password", p.password))));
    }

    private Reply updateplayer(Map<String, String> f) {
        Player p = byName(f.get("oldusername"));
        String name = value(f.get("newusername")).trim();
        Player holder = byName(name);
        if (p == null || name.isEmpty() || (holder != null && holder != p)) {
            return nothing();
        }
        p.username = name;
        return old(arr(list(obj("username", p.username))));
    }

    private Reply updatetype(Map<String, String> f) {
        Player p = byName(f.get("username"));
        int type = typeByName(f.get("newvirustype"));
        Virus v = p == null ? null : viruses.get(p.virus);
        if (v == null || type == 0) {
            return nothing();
        }
        v.type = type;
        return old(arr(list(obj("virustype", TYPE_NAMES[type]))));
    }

    private Reply getdbstats(long now) {
        int active = 0;
        int[] slots = new int[SLOTS + 1];
        for (Player q : players.values()) {
            if (q.seen > now - 24 * HOUR) {
                active++;
            }
        }
        for (Infection i : infections) {
            if (isActive(i, now)) {
                slots[i.slot]++;
            }
        }
        List<Object> rows = list(obj("totalplayers", String.valueOf(players.size())),
                obj("totalactiveplayers", String.valueOf(active)));
        for (int k = 1; k <= SLOTS; k++) {
            rows.add(obj("totalinfections" + k, slots[k]));
        }
        return old(arr(rows));
    }

    private Reply locationupdate(Map<String, String> f, long now) {
        Player p = byName(f.get("username"));
        if (p == null || !locate(p, f.get("lat"), f.get("lng"), now)) {
            return nothing();
        }
        return old(arr(list(obj("username", p.username))));
    }

    private Reply countyourvirus(Map<String, String> f, long now) {
        String name = value(f.get("virusname"));
        int[] slots = new int[SLOTS + 1];
        int total = 0;
        for (Infection i : infections) {
            if (viruses.get(i.virus).name.equalsIgnoreCase(name)) {
                total++;
                if (isActive(i, now)) {
                    slots[i.slot]++;
                }
            }
        }
        List<Object> rows = new ArrayList<Object>();
        for (int k = 1; k <= SLOTS; k++) {
            rows.add(obj("yourtotal" + k, slots[k]));
        }
        rows.add(obj("total", total));
        return old(arr(rows));
    }

    private Reply getclosestplayer(Map<String, String> f) {
        Player p = byName(f.get("username"));
        Double lat = toDouble(f.get("lat")), lng = toDouble(f.get("lng"));
        if ((lat == null || lng == null) && p != null) {
            lat = p.lat;
            lng = p.lng;
        }
        List<Object> rows = new ArrayList<Object>();
        if (lat != null && lng != null) {
            List<Player> others = byDistance(value(f.get("username")), lat, lng);
            if (!others.isEmpty()) {
                Player q = others.get(0);
                Virus v = viruses.get(q.virus);
                rows.add(obj("distance", String.valueOf(miles(lat, lng, q.lat, q.lng)), "username", q.username,
                        "virustype", v == null ? "" : TYPE_NAMES[v.type]));
            }
        }
        return old(arr(rows));
    }

    /** One row of the five slots; a player not on record has five empty ones. */
    private Reply getinfections(Map<String, String> f, long now) {
        Player p = byName(f.get("username"));
        Virus[] slots = slotViruses(p, now);
        List<Object> pairs = new ArrayList<Object>();
        for (int k = 1; k <= SLOTS; k++) {
            pairs.add("infectionname" + k);
            pairs.add(slots[k] == null ? "EMPTY" : slots[k].name);
        }
        for (int k = 1; k <= SLOTS; k++) {
            pairs.add("infectiontype" + k);
            pairs.add(slots[k] == null ? "EMPTY" : TYPE_NAMES[slots[k].type]);
        }
        return old(arr(list(obj(pairs.toArray()))));
    }

    private Reply getcleanhosts(Map<String, String> f, long now) {
        String name = value(f.get("virusname"));
        Double lat = toDouble(f.get("lat")), lng = toDouble(f.get("lng"));
        List<Object> rows = new ArrayList<Object>();
        if (lat != null && lng != null) {
            for (Player q : byDistance(value(f.get("username")), lat, lng)) {
                Virus own = viruses.get(q.virus);
                if ((own != null && own.name.equalsIgnoreCase(name)) || carriesName(q, name, now)) {
                    continue;
                }
                Virus[] slots = slotViruses(q, now);
                List<Object> pairs = list("username", q.username);
                for (int k = 1; k <= SLOTS; k++) {
                    pairs.add("infectionname" + k);
                    pairs.add(slots[k] == null ? "EMPTY" : slots[k].name);
                }
                pairs.addAll(list("lat", String.valueOf(q.lat), "lng", String.valueOf(q.lng),
                        "virusname", own == null ? "" : own.name, "distance", miles(lat, lng, q.lat, q.lng)));
                rows.add(obj(pairs.toArray()));
            }
        }
        return old(arr(rows));
    }

    /** Puts the named virus in the named slot of the target if that slot is free; answers 204. */
    private Reply infect(Map<String, String> f, long now) {
        Reply r = new Reply();
        r.code = 204;
        Player target = byName(f.get("username"));
        List<Virus> named = virusesNamed(value(f.get("infectionname")));
        String slotName = value(f.get("infectionslot"));
        int slot = slotName.startsWith("infectionname") ? toInt(slotName.substring(13)) : 0;
        Double lat = toDouble(f.get("lat")), lng = toDouble(f.get("lng"));
        if (target == null || named.isEmpty() || slot < 1 || slot > SLOTS || slotViruses(target, now)[slot] != null) {
            return r;
        }
        Virus v = named.get(named.size() - 1);
        if (v.owner == target.id || carriesName(target, v.name, now)) {
            return r;
        }
        long time = now;
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            time = utc.parse(value(f.get("time"))).getTime();
        } catch (Exception ignored) {
        }
        Infection i = infect(target, v, v.owner, lat == null ? 0 : lat, lng == null ? 0 : lng, time);
        i.slot = slot;
        return r;
    }

    // ------------------------------------------------------------------ store

    private Player newPlayer(String username, String password) {
        Player p = new Player();
        p.id = nextPlayer++;
        p.username = value(username);
        p.password = value(password);
        p.email = "";
        p.optIn = "";
        p.key = newKey();
        players.put(p.id, p);
        return p;
    }

    private Virus newVirus(Player owner, String name, int type, String wind, String humidity, long now) {
        Virus v = new Virus();
        v.id = nextVirus++;
        v.owner = owner.id;
        v.name = name;
        v.type = type;
        v.wind = wind;
        v.humidity = humidity;
        v.created = now;
        viruses.put(v.id, v);
        owner.virus = v.id;
        return v;
    }

    /** Records an infection in the carrier's lowest free slot (callers check there is one). */
    private Infection infect(Player carrier, Virus v, int infector, double lat, double lng, long time) {
        Infection i = new Infection();
        i.carrier = carrier.id;
        i.virus = v.id;
        i.infector = infector;
        i.lat = lat;
        i.lng = lng;
        i.time = time;
        i.slot = freeSlot(carrier, time);
        infections.add(i);
        return i;
    }

    private String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The player named by user_id when login_key is that player's key, else null. */
    private Player auth(Map<String, String> f) {
        Player p = players.get(toInt(f.get("user_id")));
        return p != null && p.key.equals(f.get("login_key")) ? p : null;
    }

    private boolean locate(Player p, String lat, String lng, long now) {
        Double la = toDouble(lat), ln = toDouble(lng);
        if (la == null || ln == null) {
            return false;
        }
        p.lat = la;
        p.lng = ln;
        p.locTime = now;
        p.seen = now;
        return true;
    }

    private Player byName(String username) {
        for (Player p : players.values()) {
            if (p.username.equals(username)) {
                return p;
            }
        }
        return null;
    }

    /** Viruses with this name, ignoring case, oldest first. */
    private List<Virus> virusesNamed(String name) {
        List<Virus> list = new ArrayList<Virus>();
        for (Virus v : viruses.values()) {
            if (v.name.equalsIgnoreCase(name)) {
                list.add(v);
            }
        }
        return list;
    }

    private static int typeByName(String name) {
        for (int t = 1; t <= 3; t++) {
            if (TYPE_NAMES[t].equalsIgnoreCase(value(name))) {
                return t;
            }
        }
        return 0;
    }

    private boolean isActive(Infection i, long now) {
        return now < i.time + LIFESPAN[viruses.get(i.virus).type] * HOUR;
    }

    private List<Infection> activeOn(Player p, long now) {
        List<Infection> list = new ArrayList<Infection>();
        for (Infection i : infections) {
            if (i.carrier == p.id && isActive(i, now)) {
                list.add(i);
            }
        }
        return list;
    }

    /** The distinct viruses the player actively carries. */
    private List<Virus> carried(Player p, long now) {
        Set<Virus> set = new LinkedHashSet<Virus>();
        for (Infection i : activeOn(p, now)) {
            set.add(viruses.get(i.virus));
        }
        return new ArrayList<Virus>(set);
    }

    private boolean carries(Player p, int virus, long now) {
        for (Infection i : activeOn(p, now)) {
            if (i.virus == virus) {
                return true;
            }
        }
        return false;
    }

    private boolean carriesName(Player p, String name, long now) {
        for (Infection i : activeOn(p, now)) {
            if (viruses.get(i.virus).name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** Index 1..5: the virus of the active infection in that slot, or null; all null for no player. */
    private Virus[] slotViruses(Player p, long now) {
        Virus[] slots = new Virus[SLOTS + 1];
        if (p != null) {
            for (Infection i : activeOn(p, now)) {
                slots[i.slot] = viruses.get(i.virus);
            }
        }
        return slots;
    }

    private int freeSlot(Player p, long now) {
        Virus[] slots = slotViruses(p, now);
        for (int k = 1; k <= SLOTS; k++) {
            if (slots[k] == null) {
                return k;
            }
        }
        return 0;
    }

    /** Other located players within the virus radius of p who can catch it now. */
    private List<Player> reachable(Player p, Virus v, long now) {
        List<Player> list = new ArrayList<Player>();
        for (Player q : players.values()) {
            if (q != p && q.lat != null && q.id != v.owner
                    && miles(p.lat, p.lng, q.lat, q.lng) <= RADIUS[v.type]
                    && !carries(q, v.id, now) && freeSlot(q, now) != 0) {
                list.add(q);
            }
        }
        return list;
    }

    /** Located players other than the one named, nearest first. */
    private List<Player> byDistance(String except, final double lat, final double lng) {
        List<Player> list = new ArrayList<Player>();
        for (Player q : players.values()) {
            if (q.lat != null && !q.username.equals(except)) {
                list.add(q);
            }
        }
        Collections.sort(list, new Comparator<Player>() {
            public int compare(Player a, Player b) {
                return Double.compare(miles(lat, lng, a.lat, a.lng), miles(lat, lng, b.lat, b.lng));
            }
        });
        return list;
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(value(s).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Double toDouble(String s) {
        try {
            double d = Double.parseDouble(value(s).trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ JSON

    /** JSON text already built (an object or array), inserted as it is. */
    private static final class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }
    }

    private static Reply result(String code) {
        return json(obj("result", code));
    }

    private static Reply json(Raw body) {
        Reply r = new Reply();
        r.body = body.text;
        return r;
    }

    private static Reply old(Raw body) {
        Reply r = json(body);
        r.latin1 = true;
        return r;
    }

    /** The older scripts' bare `null`: no such player or virus. */
    private static Reply nothing() {
        Reply r = new Reply();
        r.body = "null";
        r.plain = true;
        r.latin1 = true;
        return r;
    }

    private static List<Object> list(Object... items) {
        List<Object> list = new ArrayList<Object>();
        Collections.addAll(list, items);
        return list;
    }

    /** An object from name, value, name, value, ... */
    private static Raw obj(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(quote(String.valueOf(pairs[i]))).append(':').append(encode(pairs[i + 1]));
        }
        return new Raw(sb.append('}').toString());
    }

    private static Raw arr(List<Object> items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(encode(items.get(i)));
        }
        return new Raw(sb.append(']').toString());
    }

    private static String encode(Object v) {
        if (v instanceof Raw) {
            return ((Raw) v).text;
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? "0" : v.toString();
        }
        return quote(v == null ? "" : v.toString());
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** Characters beyond ISO-8859-1 (only ever inside JSON strings) as \\u escapes. */
    private static String escapeBeyondLatin1(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0xff) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
