/*
 * STAND-IN, NOT THE GAME'S SERVER. A small local stand-in for the ByteBeasts multiplayer backend,
 * for playing and testing on one machine. It speaks the client's wire protocol
 * (at.solmerel.bytebeasts.multiplayer.MultiplayerClient) over HTTPS on localhost:
 * health, room_create, room_join, room_ready, room_state (revisions, UNCHANGED), battle_action
 * (USE_MOVE, FOCUS, SWAP, FORFEIT, deduplicated by player and sequence), room_leave, and 401 for
 * a token that is no longer valid. Turn rules are deliberately plain: a move deals its power as
 * damage and costs its stamina; a beast at 0 HP is knocked out and the next one comes in; a team
 * with no beast left loses. The stand-in knows no game data, so a move's power and cost come from
 * its name (see Move), every beast has the same HP and stamina, and move type and role are sent
 * empty so the client keeps its own.
 *
 * Its TLS certificate (CN and SAN localhost) is made with keytool each time it starts, and the
 * trust store holding it is written next to it; the game's JVM trusts it with
 *   -Djavax.net.ssl.trustStore=<dir>/standin-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Run (plain JDK 17, no build needed):
 *   java stubs/mpstub/StandInServer.java [--port 8443] [--dir <folder>] [--turn-seconds 60] [--team-budget 12]
 * --port 0 picks a free port. It prints one line "READY https://localhost:<port>/ trustStore=<path>",
 * then one line per request. Point the game at it with "multiplayerApiUrl": "https://localhost:<port>/"
 * in savegame.json.
 */
package mpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    static final String STORE_PASSWORD = "changeit";
    static final int PROTOCOL = 2;
    static final int MAX_HP = 60;
    static final int MAX_STAMINA = 30;
    static final int FOCUS_GAIN = 12;
    static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final String[] FIELDS = {"ember", "aqua", "flora", "static", "mystic"};

    final Map<String, Room> rooms = new HashMap<>();
    final Map<String, Player> byToken = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final int turnSeconds;
    final int teamBudget;
    HttpsServer server;
    File trustStore;

    public StandInServer(int turnSeconds, int teamBudget) {
        this.turnSeconds = turnSeconds;
        this.teamBudget = teamBudget;
    }

    public static void main(String[] args) throws Exception {
        int port = 8443;
        int turn = 60;
        int budget = 12;
        File dir = new File(System.getProperty("java.io.tmpdir"), "bytebeasts-standin");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--dir" -> dir = new File(args[i + 1]);
                case "--turn-seconds" -> turn = Integer.parseInt(args[i + 1]);
                case "--team-budget" -> budget = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer stub = new StandInServer(turn, budget);
        stub.start(port, dir);
        System.out.println("READY https://localhost:" + stub.port() + "/ trustStore=" + stub.trustStore.getAbsolutePath());
    }

    /** Makes the certificate and trust store in {@code dir}, then serves HTTPS on localhost. */
    public void start(int port, File dir) throws Exception {
        dir.mkdirs();
        File keyStore = new File(dir, "standin-server.p12");
        trustStore = new File(dir, "standin-truststore.p12");
        File cert = new File(dir, "standin.pem");
        keyStore.delete();
        trustStore.delete();
        cert.delete();
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.getPath(),
                "-storepass", STORE_PASSWORD, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", STORE_PASSWORD);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String action = "";
        try {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            action = query.getOrDefault("action", "");
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> body = text.isBlank() ? new HashMap<>() : asMap(new Json(text).value());
            String token = ex.getRequestHeaders().getFirst("X-ByteBeasts-Player-Token");
            if (token == null) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            }
            synchronized (this) {
                reply = dispatch(action, query, body, token);
            }
        } catch (RuntimeException e) {
            reply = error(400, "BAD_REQUEST");
        }
        byte[] bytes = json(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(action + " -> " + reply.status + " " + reply.body.get("type"));
    }

    Reply dispatch(String action, Map<String, String> query, Map<String, Object> body, String token) {
        switch (action) {
            case "health": {
                Map<String, Object> m = message("HEALTH");
                m.put("apiVersion", "standin-1");
                m.put("minClientProtocol", PROTOCOL);
                m.put("pollAfterMs", 1000);
                m.put("turnSeconds", turnSeconds);
                m.put("teamPowerBudget", teamBudget);
                m.put("teamMaxUltimate", 1);
                return new Reply(200, m);
            }
            case "room_create": {
                Player p = newPlayer(body);
                if (p.team.isEmpty()) return error(400, "TEAM_EMPTY");
                Room room = new Room();
                do {
                    StringBuilder code = new StringBuilder();
                    for (int i = 0; i < 5; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                    room.code = code.toString();
                } while (rooms.containsKey(room.code));
                room.field = FIELDS[random.nextInt(FIELDS.length)];
                rooms.put(room.code, room);
                return seat(room, p);
            }
            case "room_join": {
                String code = str(body.get("roomCode")).toUpperCase(Locale.ROOT);
                Room room = rooms.get(code);
                if (room == null) return error(404, "ROOM_NOT_FOUND");
                if (room.players.size() >= 2 || !room.phase.equals("WAITING")) return error(409, "ROOM_FULL");
                Player p = newPlayer(body);
                if (p.team.isEmpty()) return error(400, "TEAM_EMPTY");
                return seat(room, p);
            }
            default:
                break;
        }
        Player me = byToken.get(token == null ? "" : token);
        if (me == null) return error(401, "TOKEN_INVALID");
        Room room = me.room;
        checkTimeout(room);
        switch (action) {
            case "room_state": {
                long since = query.containsKey("sinceRevision") ? Long.parseLong(query.get("sinceRevision")) : -1L;
                // A resume asks for the full state (sinceRevision=0) and numbers its commands from 1 again.
                if (since == 0L) me.lastSequence = 0L;
                if (since == room.revision) {
                    Map<String, Object> m = message("UNCHANGED");
                    m.put("revision", room.revision);
                    m.put("actionSecondsRemaining", secondsLeft(room));
                    return new Reply(200, m);
                }
                return ok("STATE", room);
            }
            case "room_ready": {
                if (!room.phase.equals("WAITING") && !room.phase.equals("READY_CHECK")) return error(409, "ALREADY_STARTED");
                me.ready = Boolean.TRUE.equals(body.get("ready"));
                room.revision++;
                if (room.players.size() == 2 && room.players.get(0).ready && room.players.get(1).ready) {
                    room.phase = "IN_BATTLE";
                    room.activePlayerId = room.players.get(0).id;
                    room.deadline = System.currentTimeMillis() + turnSeconds * 1000L;
                    event(room, "BATTLE_STARTED", room.activePlayerId);
                }
                return ok("ROOM", room);
            }
            case "battle_action":
                return battleAction(room, me, body);
            case "room_leave": {
                leave(room, me);
                return new Reply(200, message("LEFT"));
            }
            default:
                return error(400, "UNKNOWN_ACTION");
        }
    }

    Reply battleAction(Room room, Player me, Map<String, Object> body) {
        long sequence = num(body.get("sequence"));
        // A resent command (same player, same or older sequence) changes nothing and gets the
        // current state back.
        if (sequence > 0 && sequence <= me.lastSequence) {
            Reply r = ok("ACTION", room);
            r.body.put("duplicate", true);
            return r;
        }
        if (!room.phase.equals("IN_BATTLE")) return error(409, "NOT_IN_BATTLE");
        String command = str(body.get("command")).toUpperCase(Locale.ROOT);
        int index = (int) num(body.get("index"));
        Player foe = room.opponentOf(me);
        if (!command.equals("FORFEIT") && !me.id.equals(room.activePlayerId)) return error(409, "NOT_YOUR_TURN");
        BeastSt mine = me.active();
        switch (command) {
            case "USE_MOVE": {
                if (index < 0 || index >= mine.moves.size()) return error(400, "INVALID_MOVE");
                Move move = mine.moves.get(index);
                if (mine.stamina < move.cost) return error(409, "NOT_ENOUGH_STAMINA");
                mine.stamina -= move.cost;
                BeastSt target = foe.active();
                int damage = Math.min(target.hp, move.power);
                target.hp -= damage;
                Map<String, Object> e = event(room, "USE_MOVE", me.id);
                e.put("lastEventMove", move.name);
                e.put("lastEventDamage", damage);
                e.put("lastEventTargetPlayerId", foe.id);
                e.put("lastEventTargetBeastId", target.id);
                if (target.hp <= 0) {
                    target.knockedOut = true;
                    int next = foe.firstStanding();
                    if (next < 0) {
                        finish(room, me, "KO");
                    } else {
                        foe.active = next;
                        e.put("lastEventAutoSwapBeastId", foe.team.get(next).id);
                    }
                }
                break;
            }
            case "FOCUS": {
                int gain = Math.min(FOCUS_GAIN, mine.maxStamina - mine.stamina);
                mine.stamina += gain;
                event(room, "FOCUS", me.id).put("lastEventGain", gain);
                break;
            }
            case "SWAP": {
                if (index < 0 || index >= me.team.size() || index == me.active || me.team.get(index).knockedOut) {
                    return error(400, "INVALID_SWAP");
                }
                me.active = index;
                event(room, "SWAP", me.id).put("lastEventSwapBeastId", me.team.get(index).id);
                break;
            }
            case "FORFEIT":
                event(room, "FORFEIT", me.id);
                finish(room, foe, "FORFEIT");
                break;
            default:
                return error(400, "UNKNOWN_COMMAND");
        }
        me.lastSequence = sequence;
        if (room.phase.equals("IN_BATTLE")) passTurn(room);
        return ok("ACTION", room);
    }

    void checkTimeout(Room room) {
        if (!room.phase.equals("IN_BATTLE") || System.currentTimeMillis() < room.deadline) return;
        event(room, "TIMEOUT", room.activePlayerId);
        passTurn(room);
    }

    void passTurn(Room room) {
        Player current = room.player(room.activePlayerId);
        room.activePlayerId = room.opponentOf(current).id;
        room.deadline = System.currentTimeMillis() + turnSeconds * 1000L;
    }

    void finish(Room room, Player winner, String reason) {
        room.phase = "FINISHED";
        room.winnerPlayerId = winner.id;
        room.finishReason = reason;
        room.activePlayerId = "";
        room.deadline = 0L;
    }

    void leave(Room room, Player me) {
        byToken.remove(me.token);
        me.left = true;
        room.revision++;
        if (room.phase.equals("IN_BATTLE")) {
            event(room, "LEFT", me.id);
            finish(room, room.opponentOf(me), "LEFT");
        } else if (!room.phase.equals("FINISHED")) {
            room.players.remove(me);
            room.phase = "WAITING";
            for (Player p : room.players) p.ready = false;
        }
        boolean anyone = false;
        for (Player p : room.players) anyone |= !p.left;
        if (!anyone) rooms.remove(room.code);
    }

    /** Starts a new event at a new revision; the caller adds its details. */
    Map<String, Object> event(Room room, String type, String actor) {
        room.revision++;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("lastEventType", type);
        e.put("lastEventRevision", room.revision);
        e.put("lastEventActorPlayerId", actor);
        room.event = e;
        return e;
    }

    Reply seat(Room room, Player p) {
        p.room = room;
        room.players.add(p);
        byToken.put(p.token, p);
        room.revision++;
        if (room.players.size() == 2) room.phase = "READY_CHECK";
        Reply r = ok("ROOM", room);
        r.body.put("roomCode", room.code);
        r.body.put("playerId", p.id);
        r.body.put("playerToken", p.token);
        r.body.put("pollAfterMs", 1000);
        return r;
    }

    Player newPlayer(Map<String, Object> body) {
        Player p = new Player();
        p.id = "p-" + UUID.randomUUID().toString().substring(0, 8);
        p.token = UUID.randomUUID().toString();
        String name = str(body.get("displayName")).trim();
        p.name = name.isEmpty() ? "Hunter" : name.substring(0, Math.min(18, name.length()));
        Map<String, Object> loadouts = body.get("loadouts") instanceof Map ? asMap(body.get("loadouts")) : Map.of();
        if (body.get("team") instanceof List<?> team) {
            for (Object id : team) {
                String beastId = str(id);
                if (beastId.isBlank() || p.team.size() >= 3) continue;
                BeastSt b = new BeastSt();
                b.id = beastId;
                if (loadouts.get(beastId) instanceof List<?> moves) {
                    for (Object m : moves) {
                        if (!str(m).isBlank() && b.moves.size() < 4) b.moves.add(new Move(str(m)));
                    }
                }
                if (b.moves.isEmpty()) b.moves.add(new Move("Core Strike"));
                p.team.add(b);
            }
        }
        return p;
    }

    int secondsLeft(Room room) {
        if (!room.phase.equals("IN_BATTLE")) return 0;
        return (int) Math.max(1L, (room.deadline - System.currentTimeMillis() + 999L) / 1000L);
    }

    Reply ok(String type, Room room) {
        Map<String, Object> m = message(type);
        m.put("revision", room.revision);
        m.put("snapshot", snapshot(room));
        return new Reply(200, m);
    }

    Map<String, Object> snapshot(Room room) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("roomCode", room.code);
        s.put("revision", room.revision);
        s.put("phase", room.phase);
        s.put("activePlayerId", room.activePlayerId);
        s.put("winnerPlayerId", room.winnerPlayerId);
        s.put("finishReason", room.finishReason);
        s.put("actionSecondsRemaining", secondsLeft(room));
        s.put("turnSeconds", turnSeconds);
        s.put("arenaField", room.field);
        s.putAll(room.event);
        List<Object> players = new ArrayList<>();
        for (Player p : room.players) {
            Map<String, Object> pm = new LinkedHashMap<>();
            pm.put("playerId", p.id);
            pm.put("displayName", p.name);
            pm.put("ready", p.ready);
            pm.put("left", p.left);
            pm.put("activeTeamIndex", p.active);
            List<Object> team = new ArrayList<>();
            for (BeastSt b : p.team) {
                Map<String, Object> bm = new LinkedHashMap<>();
                bm.put("beastId", b.id);
                bm.put("hp", b.hp);
                bm.put("maxHp", b.maxHp);
                bm.put("stamina", b.stamina);
                bm.put("maxStamina", b.maxStamina);
                bm.put("knockedOut", b.knockedOut);
                List<Object> moves = new ArrayList<>();
                for (Move mv : b.moves) {
                    Map<String, Object> mm = new LinkedHashMap<>();
                    mm.put("name", mv.name);
                    // Empty type and role: the stand-in doesn't know them, the client keeps its own.
                    mm.put("type", "");
                    mm.put("role", "");
                    mm.put("power", mv.power);
                    mm.put("cost", mv.cost);
                    moves.add(mm);
                }
                bm.put("moves", moves);
                team.add(bm);
            }
            pm.put("team", team);
            players.add(pm);
        }
        s.put("players", players);
        return s;
    }

    static Map<String, Object> message(String type) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        return m;
    }

    static Reply error(int status, String code) {
        Map<String, Object> m = message("ERROR");
        m.put("code", code);
        return new Reply(status, m);
    }

    // ---- state ----

    static final class Room {
        String code;
        long revision;
        String phase = "WAITING";
        String activePlayerId = "";
        String winnerPlayerId = "";
        String finishReason = "";
        String field = "";
        long deadline;
        Map<String, Object> event = new LinkedHashMap<>();
        final List<Player> players = new ArrayList<>();

        Player player(String id) {
            for (Player p : players) if (p.id.equals(id)) return p;
            return null;
        }

        Player opponentOf(Player me) {
            for (Player p : players) if (p != me) return p;
            return me;
        }
    }

    static final class Player {
        String id, token, name;
        Room room;
        boolean ready, left;
        int active;
        long lastSequence;
        final List<BeastSt> team = new ArrayList<>();

        BeastSt active() {
            return team.get(active);
        }

        int firstStanding() {
            for (int i = 0; i < team.size(); i++) if (!team.get(i).knockedOut) return i;
            return -1;
        }
    }

    static final class BeastSt {
        String id;
        int hp = MAX_HP, maxHp = MAX_HP, stamina = MAX_STAMINA, maxStamina = MAX_STAMINA;
        boolean knockedOut;
        final List<Move> moves = new ArrayList<>();
    }

    /** Power 12 to 28 in steps of 4, picked by the move's name; the cost is half the power. */
    static final class Move {
        final String name;
        final int power, cost;

        Move(String name) {
            this.name = name;
            this.power = 12 + Math.floorMod(name.toUpperCase(Locale.ROOT).hashCode(), 5) * 4;
            this.cost = power / 2;
        }
    }

    record Reply(int status, Map<String, Object> body) {}

    // ---- JSON (just what the protocol needs) ----

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("not an object");
        return (Map<String, Object>) o;
    }

    static String str(Object o) {
        return o instanceof String s ? s : "";
    }

    static long num(Object o) {
        return o instanceof Number n ? n.longValue() : -1L;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
        if (o instanceof Map<?, ?> m) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (b.length() > 1) b.append(',');
                b.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (o instanceof List<?> l) {
            StringBuilder b = new StringBuilder("[");
            for (Object v : l) {
                if (b.length() > 1) b.append(',');
                b.append(json(v));
            }
            return b.append(']').toString();
        }
        return String.valueOf(o);
    }

    /** A small JSON reader: objects, arrays, strings, numbers (as Long or Double), booleans, null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    m.put(key, value());
                    skip();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char esc = s.charAt(i++);
                        switch (esc) {
                            case 'n' -> b.append('\n');
                            case 'r' -> b.append('\r');
                            case 't' -> b.append('\t');
                            case 'b' -> b.append('\b');
                            case 'f' -> b.append('\f');
                            case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                            default -> b.append(esc);
                        }
                    } else {
                        b.append(ch);
                    }
                }
                i++;
                return b.toString();
            }
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.parseDouble(n) : (Object) Long.parseLong(n);
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }
    }
}
