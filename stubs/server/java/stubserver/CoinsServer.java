package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the YoWin coins server behind h5.app.example, h5.offers.example and
 * h5.rewards.example (the three hosts reach the one stub listener; routes go by path). It keeps
 * users, their coins and the state of each offer per user in memory, and reads the offers from
 * stubs/data/offers.json. Every /api reply is {code (0 = ok), message, data}.
 *
 * An offer's state for a user goes "" → "clicked" (the user's tracking link was opened, /track) →
 * "installed" → "rewarded" (the advertiser's postbacks, /postback) → "completed" (the reward was
 * claimed, /api/new/task/download/increase). It only moves forward, one step at a time.
 */
public class CoinsServer {
    public static final int OK = 0;
    /** The request lacks a field it needs, or a field is not valid. */
    public static final int BAD_REQUEST = 1001;
    /** The uid, token and sid headers do not name a registered user. */
    public static final int NOT_LOGGED_IN = 1002;
    /** No such bundle or offer. */
    public static final int UNKNOWN_OFFER = 1003;
    /** The offer is not in the state that the call needs (e.g. a claim before "rewarded"). */
    public static final int WRONG_STATE = 1004;
    /** The offer's reward was already paid to this user. */
    public static final int ALREADY_CLAIMED = 1005;

    /** The offer states, in order of progress. */
    public static final List<String> STATES = List.of("", "clicked", "installed", "rewarded", "completed");

    /** Coins per USD and rupees per USD, as app.common.UnitConverter has them (units 0 and 2). */
    static final double COINS_PER_USD = 100.0;
    static final double INR_PER_USD = 74.907;

    public static class User {
        public final String uid;
        public final String token;
        public final String sid;
        public final long registerTime;
        public String country;
        public String lan;
        public int timeZone;
        public long coins;
        public boolean newcomerPaid;
        /** offerId → state; an offer not in the map is "". */
        public final Map<String, String> states = new HashMap<>();

        User(String uid, String token, String sid, long registerTime) {
            this.uid = uid;
            this.token = token;
            this.sid = sid;
            this.registerTime = registerTime;
        }

        public String state(String offerId) {
            return states.getOrDefault(offerId, "");
        }
    }

    private final JsonObject registerSettings;
    /** bundle → its offers, in file order. */
    private final Map<String, List<JsonObject>> bundles = new LinkedHashMap<>();
    /** offerId → offer, over all bundles. */
    private final Map<String, JsonObject> offers = new HashMap<>();
    private final Map<String, User> usersBySid = new HashMap<>();
    private final Map<String, User> usersByUid = new HashMap<>();
    private long nextUid = 100001;

    public CoinsServer(Path offersFile) throws IOException {
        JsonObject data = StubServer.readJson(offersFile);
        registerSettings = data.getAsJsonObject("register");
        for (Map.Entry<String, JsonElement> bundle : data.getAsJsonObject("bundles").entrySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement element : bundle.getValue().getAsJsonArray()) {
                JsonObject offer = element.getAsJsonObject();
                String offerId = offer.get("offerId").getAsString();
                if (offers.put(offerId, offer) != null) {
                    throw new IllegalStateException("offerId " + offerId + " appears twice in " + offersFile);
                }
                list.add(offer);
            }
            bundles.put(bundle.getKey(), list);
        }
    }

    /** Adds the coins server's routes to the stub server's listener. */
    public void register(HttpServer server) {
        server.createContext("/api/user/register", api(this::registerUser));
        server.createContext("/api/balance/withdraw/info", api(this::balance));
        server.createContext("/api/new/task/download/offers", api(this::offers));
        server.createContext("/api/new/task/download/increase", api(this::increase));
        server.createContext("/api/user/newUserPop", api(this::newUserPop));
        server.createContext("/track/", this::track);
        server.createContext("/postback/", this::postback);
    }

    // ---- what tests may read or do directly ----

    public synchronized User userBySid(String sid) {
        return usersBySid.get(sid);
    }

    public synchronized User userByUid(String uid) {
        return usersByUid.get(uid);
    }

    /** The state of one offer for one user ("" when untouched). */
    public synchronized String state(String uid, String offerId) {
        User user = usersByUid.get(uid);
        return user == null ? null : user.state(offerId);
    }

    /**
     * Moves the offer one step on, to state, for that user, as the tracking link and the
     * postbacks do. Returns null when done, else the reason it was refused.
     */
    public synchronized String advance(String uid, String offerId, String state) {
        User user = usersByUid.get(uid);
        if (user == null) {
            return "unknown uid " + uid;
        }
        if (!offers.containsKey(offerId)) {
            return "unknown offer " + offerId;
        }
        int target = STATES.indexOf(state);
        if (target < 1 || target > STATES.indexOf("rewarded")) {
            return "unknown state " + state;
        }
        String current = user.state(offerId);
        if (STATES.indexOf(current) != target - 1) {
            return "offer " + offerId + " is \"" + current + "\", not \"" + STATES.get(target - 1) + "\"";
        }
        user.states.put(offerId, state);
        System.out.println("coins server: uid " + uid + " offer " + offerId + " -> " + state);
        return null;
    }

    /** The cash text of a coin amount: coins → USD → rupees, two decimals. */
    public static String balanceText(long coins) {
        return String.format(Locale.US, "%.2f", coins / COINS_PER_USD * INR_PER_USD);
    }

    // ---- /api routes ----

    private interface ApiCall {
        /** Answers the call: the reply's code, message and data. */
        JsonObject answer(HttpExchange exchange, JsonObject body);
    }

    /** POST only, a JSON object body; the reply is always a JSON object. */
    private HttpHandler api(ApiCall call) {
        return exchange -> {
            String context = exchange.getHttpContext().getPath();
            if (!context.equals(exchange.getRequestURI().getPath())) {
                StubServer.send(exchange, 404, reply(BAD_REQUEST, "no such path", null).toString());
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                StubServer.send(exchange, 405, reply(BAD_REQUEST, "POST only", null).toString());
                return;
            }
            JsonObject body;
            try {
                body = JsonParser.parseString(StubServer.body(exchange)).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                StubServer.send(exchange, 400, reply(BAD_REQUEST, "body is not a JSON object", null).toString());
                return;
            }
            JsonObject answer;
            synchronized (this) {
                answer = call.answer(exchange, body);
            }
            System.out.println("coins server " + context + " uid=" + header(exchange, "uid") + " -> " + answer);
            StubServer.send(exchange, 200, answer.toString());
        };
    }

    /**
     * A sid seen for the first time makes a new user (newUser true) with a new uid and token; a
     * sid seen before gives the same user back (newUser false), with country, lan and timeZone
     * taken from this request.
     */
    private JsonObject registerUser(HttpExchange exchange, JsonObject body) {
        String sid = text(body, "sid");
        if (sid.isEmpty()) {
            sid = header(exchange, "sid");
        }
        if (sid.isEmpty()) {
            return reply(BAD_REQUEST, "sid is required", null);
        }
        int timeZone;
        try {
            timeZone = Integer.parseInt(text(body, "timeZone"));
        } catch (NumberFormatException e) {
            return reply(BAD_REQUEST, "timeZone must be minutes, got \"" + text(body, "timeZone") + "\"", null);
        }
        User user = usersBySid.get(sid);
        boolean newUser = user == null;
        if (newUser) {
            user = new User(String.valueOf(nextUid++), UUID.randomUUID().toString().replace("-", ""), sid,
                    System.currentTimeMillis());
            usersBySid.put(sid, user);
            usersByUid.put(user.uid, user);
        }
        user.country = text(body, "country");
        user.lan = text(body, "lang");
        user.timeZone = timeZone;

        JsonObject setting = new JsonObject();
        setting.add("currencySymbol", registerSettings.get("currencySymbol"));
        setting.addProperty("country", user.country);
        setting.addProperty("lan", user.lan);
        setting.addProperty("timeZone", String.valueOf(user.timeZone));
        JsonObject data = new JsonObject();
        data.addProperty("uid", user.uid);
        data.addProperty("token", user.token);
        data.addProperty("country", user.country);
        data.addProperty("lan", user.lan);
        data.addProperty("timeZone", user.timeZone);
        data.addProperty("registerTime", user.registerTime);
        data.addProperty("newUser", newUser);
        data.add("setting", setting);
        data.add("newUserRewardAmount", registerSettings.get("newUserRewardAmount"));
        return reply(OK, "ok", data);
    }

    private JsonObject balance(HttpExchange exchange, JsonObject body) {
        User user = user(exchange, body);
        if (user == null) {
            return reply(NOT_LOGGED_IN, "invalid uid, token or sid", null);
        }
        return reply(OK, "ok", balanceData(user));
    }

    /**
     * The offers of the body's bundle with this user's state and tracking link; with campaign,
     * only that offer of the bundle.
     */
    private JsonObject offers(HttpExchange exchange, JsonObject body) {
        User user = user(exchange, body);
        if (user == null) {
            return reply(NOT_LOGGED_IN, "invalid uid, token or sid", null);
        }
        String bundle = text(body, "bundle");
        List<JsonObject> list = bundles.get(bundle);
        if (list == null) {
            return reply(UNKNOWN_OFFER, "unknown bundle \"" + bundle + "\"", null);
        }
        String campaign = text(body, "campaign");
        JsonArray data = new JsonArray();
        for (JsonObject offer : list) {
            String offerId = offer.get("offerId").getAsString();
            if (campaign.isEmpty() || campaign.equals(offerId)) {
                JsonObject item = offer.deepCopy();
                String tracking = offer.get("trackingURL").getAsString();
                item.addProperty("trackingURL", tracking + (tracking.contains("?") ? "&" : "?") + "uid=" + user.uid);
                item.addProperty("state", user.state(offerId));
                data.add(item);
            }
        }
        if (!campaign.isEmpty() && data.size() == 0) {
            return reply(UNKNOWN_OFFER, "no offer " + campaign + " in bundle " + bundle, null);
        }
        return reply(OK, "ok", data);
    }

    /** Pays a "rewarded" offer's revenue once; the offer becomes "completed". */
    private JsonObject increase(HttpExchange exchange, JsonObject body) {
        User user = user(exchange, body);
        if (user == null) {
            return reply(NOT_LOGGED_IN, "invalid uid, token or sid", null);
        }
        String taskId = text(body, "taskId");
        JsonObject offer = offers.get(taskId);
        if (offer == null) {
            return reply(UNKNOWN_OFFER, "unknown task \"" + taskId + "\"", null);
        }
        String state = user.state(taskId);
        if (state.equals("completed")) {
            return reply(ALREADY_CLAIMED, "the reward of task " + taskId + " was already claimed", null);
        }
        if (!state.equals("rewarded")) {
            return reply(WRONG_STATE, "task " + taskId + " is not finished yet (state \"" + state + "\")", null);
        }
        long reward = offer.get("revenue").getAsLong();
        user.coins += reward;
        user.states.put(taskId, "completed");
        JsonObject data = balanceData(user);
        data.addProperty("taskId", taskId);
        data.addProperty("reward", reward);
        return reply(OK, "ok", data);
    }

    /** The newcomer reward (newUserRewardAmount coins), paid once to each user. */
    private JsonObject newUserPop(HttpExchange exchange, JsonObject body) {
        User user = user(exchange, body);
        if (user == null) {
            return reply(NOT_LOGGED_IN, "invalid uid, token or sid", null);
        }
        if (user.newcomerPaid) {
            return reply(ALREADY_CLAIMED, "the newcomer reward was already claimed", null);
        }
        user.newcomerPaid = true;
        user.coins += registerSettings.get("newUserRewardAmount").getAsLong();
        return reply(OK, "ok", balanceData(user));
    }

    // ---- the links outside the app ----

    /**
     * GET /track/<offerId>?uid=<uid>: the offer's tracking link, opened in the browser. It marks
     * the offer "clicked" for that user (when it was untouched) and redirects to the landing page.
     */
    private void track(HttpExchange exchange) throws IOException {
        String offerId = exchange.getRequestURI().getPath().substring("/track/".length());
        String uid = StubServer.query(exchange).getOrDefault("uid", "");
        String landing;
        synchronized (this) {
            JsonObject offer = offers.get(offerId);
            if (offer == null || !usersByUid.containsKey(uid)) {
                StubServer.send(exchange, 404, reply(UNKNOWN_OFFER, "unknown offer or uid", null).toString());
                return;
            }
            if (usersByUid.get(uid).state(offerId).isEmpty()) {
                advance(uid, offerId, "clicked");
            }
            landing = offer.get("landingPage").getAsString();
        }
        exchange.getResponseHeaders().set("Location", landing);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * GET or POST /postback/<offerId>?uid=<uid>&state=installed|rewarded: the advertiser's report
     * that the user installed the app, or finished the trial. Each moves the offer one step on.
     */
    private void postback(HttpExchange exchange) throws IOException {
        String offerId = exchange.getRequestURI().getPath().substring("/postback/".length());
        Map<String, String> query = StubServer.query(exchange);
        String uid = query.getOrDefault("uid", "");
        String state = query.getOrDefault("state", "");
        JsonObject answer;
        synchronized (this) {
            String refused = advance(uid, offerId, state);
            if (refused == null) {
                JsonObject data = new JsonObject();
                data.addProperty("uid", uid);
                data.addProperty("offerId", offerId);
                data.addProperty("state", state);
                answer = reply(OK, "ok", data);
            } else {
                answer = reply(WRONG_STATE, refused, null);
            }
        }
        StubServer.send(exchange, 200, answer.toString());
    }

    // ---- helpers ----

    /**
     * The user named by the uid header, when the token and sid headers are that user's and the
     * body's uid (if any) is the same; else null.
     */
    private User user(HttpExchange exchange, JsonObject body) {
        User user = usersByUid.get(header(exchange, "uid"));
        if (user == null
                || !user.token.equals(header(exchange, "token"))
                || !user.sid.equals(header(exchange, "sid"))) {
            return null;
        }
        String bodyUid = text(body, "uid");
        return bodyUid.isEmpty() || bodyUid.equals(user.uid) ? user : null;
    }

    private static JsonObject balanceData(User user) {
        JsonObject userCoin = new JsonObject();
        userCoin.addProperty("convertible", user.coins);
        JsonObject data = new JsonObject();
        data.addProperty("balanceAmount", balanceText(user.coins));
        data.add("userCoin", userCoin);
        return data;
    }

    private static JsonObject reply(int code, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** A body field as text; a missing or null field is "". */
    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
