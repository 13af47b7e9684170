/*
 * Stand-in for the app's web API, which nothing serves here. A small HTTP server on 127.0.0.1,
 * started by the tests and by README's start command, that answers every URL ApiUrls builds in the
 * JSON shapes the app reads. Every answer is computed from the request and from stubs/data.json,
 * whose dates are given relative to today; images are plain generated placeholders.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    private static final String SESSION_COOKIE = "EARONE_SESSION";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter QUERY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter PLAY_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final DateTimeFormatter SENT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter SHOWCASE_DAY = DateTimeFormatter.ofPattern("EEEE dd MMMM yyyy", Locale.US);

    /** One play of one version of a song on one broadcaster. */
    private static final class Play {
        int id;
        JSONObject song;
        String versionId;
        JSONObject broadcaster;
        LocalDateTime time;
        double score;
    }

    /** A song's total over a set of plays. */
    private static final class Ranked {
        JSONObject song;
        double score;
        int spins;
    }

    static {
        // read when HttpServer is first used: a request not read within a second is dropped, so an
        // https attempt on this plain http server fails at once instead of holding a client thread
        System.setProperty("sun.net.httpserver.maxReqTime", "1");
    }

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> songs = new LinkedHashMap<>();
    private final Map<String, JSONObject> songOfVersion = new HashMap<>();
    private final Map<String, JSONObject> broadcasters = new LinkedHashMap<>();
    private final Map<String, JSONObject> artists = new HashMap<>();
    private final List<Play> plays = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> recipients = new LinkedHashMap<>();
    private final Map<String, Integer> served = new HashMap<>();
    private final Map<String, Map<String, String>> lastQuery = new HashMap<>();

    private StandInServer(Path dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        for (JSONObject song : objects(data.getJSONArray("songs"))) {
            songs.put(song.getString("id"), song);
            for (JSONObject version : objects(song.getJSONArray("versions"))) {
                songOfVersion.put(version.getString("id"), song);
            }
        }
        for (JSONObject broadcaster : objects(data.getJSONArray("broadcasters"))) {
            broadcasters.put(broadcaster.getString("id"), broadcaster);
        }
        for (JSONObject artist : objects(data.getJSONArray("artists"))) {
            artists.put(artist.getString("id"), artist);
        }
        LocalDate today = LocalDate.now();
        for (JSONObject rotation : objects(data.getJSONArray("plays"))) {
            JSONArray days = rotation.getJSONArray("days");
            for (int i = 0; i < days.length(); i++) {
                Play play = new Play();
                play.id = plays.size() + 1;
                play.versionId = rotation.getString("version");
                play.song = songOfVersion.get(play.versionId);
                play.broadcaster = broadcasters.get(rotation.getString("broadcaster"));
                play.time = today.plusDays(days.getInt(i)).atTime(LocalTime.parse(rotation.getString("time")));
                play.score = rotation.getDouble("score");
                plays.add(play);
            }
        }
        for (JSONObject recipient : objects(data.getJSONArray("recipients"))) {
            recipients.put(recipient.getString("player"), recipient);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // one thread per exchange: a client that connects before sending its request must not
        // hold up the others
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Starts the stand-in on the given port (0: a free one) with the data of stubs/data.json. */
    public static StandInServer start(int port) throws IOException, JSONException {
        StandInServer standIn = new StandInServer(Path.of("stubs", "data.json"), port);
        standIn.server.start();
        return standIn;
    }

    /** The base address ApiUrls must be given to reach this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** How many requests for the path have been answered. */
    public synchronized int served(String path) {
        return served.getOrDefault(path, 0);
    }

    /** The query of the last request for the path. */
    public synchronized Map<String, String> lastQuery(String path) {
        return lastQuery.get(path);
    }

    public void stop() {
        server.stop(0);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        served.merge(path, 1, Integer::sum);
        try {
            if (path.startsWith("images/")) {
                send(exchange, 200, "image/png", placeholder(path));
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            lastQuery.put(path, query);
            JSONObject answer = answer(exchange, path, query);
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(HttpExchange exchange, String path, Map<String, String> query) throws JSONException {
        JSONObject user = sessions.get(sessionId(exchange));
        switch (path) {
            case "login": return login(exchange, query);
            case "logout": return logout(exchange);
            case "account": return user == null ? loginRequired() : account(user, "logged in");
            case "banner": return banner();
            case "sanremo/banner": return sanremoBanner();
            case "artists/featured": return featuredArtists();
            case "artists/firstplays": return firstPlays();
            case "news": return news();
            case "charts/week": return weekChart(query.get("genre"), Integer.parseInt(query.get("limit")));
            case "charts/showcase": return showcase();
            case "charts/radiodate": return radiodate();
            case "charts/realtime": return realtime();
            case "charts/sanremo": return sanremo("tracks");
            case "charts/sanremo_new": return sanremo("new_tracks");
            case "broadcasters": return broadcasterList(Comparator.comparing(b -> b.optString("name")));
            case "broadcasters/groups": return broadcasterList(
                    Comparator.<JSONObject>comparingInt(b -> b.optInt("priority")).thenComparing(b -> b.optString("name")));
            default: break;
        }
        if (user == null) {
            return path.startsWith("songs/") || path.startsWith("whoplays") || path.startsWith("notifications")
                    || path.startsWith("recipients/") ? loginRequired() : null;
        }
        switch (path) {
            case "songs/search": return search(query);
            case "songs/versions": return versions(query.get("song"));
            case "songs/position": return position(query);
            case "whoplays": return whoPlays(query);
            case "whoplays/details": return whoPlaysDetails(query);
            case "notifications": return notifications(query.get("player"));
            case "recipients/search": return searchRecipient(query.get("player"));
            case "recipients/enable": return enableRecipient(user, query);
            case "recipients/disable": return disableRecipient(query.get("player"));
            default: return null;
        }
    }

    // ---- sessions

    private static String sessionId(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject status(boolean success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message)
                .put("time", LocalDateTime.now().format(SENT_TIME));
    }

    private static JSONObject loginRequired() throws JSONException {
        return status(false, "login required");
    }

    private static LocalDate expiry(JSONObject user) {
        return LocalDate.now().plusDays(user.optInt("expires_in_days"));
    }

    private JSONObject login(HttpExchange exchange, Map<String, String> query) throws JSONException {
        for (JSONObject user : objects(data.getJSONArray("users"))) {
            if (user.getString("username").equalsIgnoreCase(query.getOrDefault("username", ""))
                    && user.getString("password").equals(query.get("password"))) {
                if (expiry(user).isBefore(LocalDate.now())) {
                    return status(false, "account expired");
                }
                String id = UUID.randomUUID().toString();
                sessions.put(id, user);
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/");
                return account(user, "login successful");
            }
        }
        return status(false, "wrong username or password");
    }

    private JSONObject logout(HttpExchange exchange) throws JSONException {
        sessions.remove(sessionId(exchange));
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Max-Age=0; Path=/");
        return status(true, "logged out");
    }

    private JSONObject account(JSONObject user, String message) throws JSONException {
        JSONObject result = new JSONObject()
                .put("Email", user.getString("username"))
                .put("user_id", user.getString("user_id"))
                .put("username", user.getString("username"))
                .put("first_name", user.getString("first_name"))
                .put("last_name", user.getString("last_name"))
                .put("broadcast_name", user.getString("broadcast_name"))
                .put("company_name", user.getString("company_name"))
                .put("end_date", expiry(user).atTime(23, 59, 59).format(SENT_TIME))
                .put("ip", "127.0.0.1")
                .put("web_client", "android");
        return status(true, message).put("result", result);
    }

    // ---- plays and rankings

    private List<Play> plays(Predicate<Play> filter) {
        LocalDateTime now = LocalDateTime.now();
        return plays.stream().filter(p -> !p.time.isAfter(now) && filter.test(p)).collect(Collectors.toList());
    }

    private static Predicate<Play> between(LocalDateTime from, LocalDateTime to) {
        return p -> !p.time.isBefore(from) && !p.time.isAfter(to);
    }

    private static Predicate<Play> between(Map<String, String> query) {
        return between(LocalDateTime.parse(query.get("from"), QUERY_TIME), LocalDateTime.parse(query.get("to"), QUERY_TIME));
    }

    private static Predicate<Play> ofVersions(String ids) {
        List<String> versions = Arrays.asList(ids.split(","));
        return p -> versions.contains(p.versionId);
    }

    /** Songs by total score of the given plays, highest first. */
    private static List<Ranked> rank(List<Play> plays) {
        Map<JSONObject, Ranked> totals = new LinkedHashMap<>();
        for (Play play : plays) {
            Ranked ranked = totals.computeIfAbsent(play.song, song -> new Ranked());
            ranked.song = play.song;
            ranked.score += play.score;
            ranked.spins++;
        }
        List<Ranked> ranking = new ArrayList<>(totals.values());
        ranking.sort(Comparator.comparingDouble((Ranked r) -> -r.score).thenComparing(r -> r.song.optString("title")));
        return ranking;
    }

    private static int positionOf(List<Ranked> ranking, JSONObject song) {
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).song == song) {
                return i + 1;
            }
        }
        return 0;
    }

    private static String oneDecimal(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    private String cover(JSONObject song, int size) {
        return baseUrl() + "images/cover_" + song.optString("id") + "_" + size + ".png";
    }

    private JSONObject chartSong(JSONObject song) throws JSONException {
        return new JSONObject()
                .put("artist", song.getString("artist"))
                .put("title", song.getString("title"))
                .put("label", song.getString("label"))
                .put("cover", cover(song, 100))
                .put("coverbig", cover(song, 400))
                .put("radiodate", LocalDate.now().plusDays(song.getInt("radio_date")).format(DAY));
    }

    private static JSONObject items(List<JSONObject> items) throws JSONException {
        return new JSONObject().put("items", new JSONArray(items));
    }

    private static JSONObject records(List<JSONObject> records) throws JSONException {
        return status(true, "").put("result", new JSONObject().put("records", new JSONArray(records)));
    }

    /** The broadcasters a genre's chart counts, and the songs it ranks. */
    private static Predicate<Play> genre(String genre) {
        String kind = genre.endsWith("tv") ? "tv" : "radio";
        String songGenre = genre.startsWith("indie") ? "indie" : genre.equals("generaltv") ? "" : genre;
        return p -> p.broadcaster.optString("type").equals(kind)
                && (songGenre.isEmpty() || p.song.optJSONArray("genres").toString().contains("\"" + songGenre + "\""));
    }

    /**
     * The chart of the last whole Friday-to-Thursday week, with each song's trend against the week
     * before.
     */
    private JSONObject weekChart(String genre, int limit) throws JSONException {
        LocalDate friday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.FRIDAY)).minusDays(7);
        Predicate<Play> counted = genre(genre == null ? "" : genre);
        List<Ranked> week = rank(plays(counted.and(between(friday.atStartOfDay(), friday.plusDays(7).atStartOfDay().minusSeconds(1)))));
        List<Ranked> before = rank(plays(counted.and(between(friday.minusDays(7).atStartOfDay(), friday.atStartOfDay().minusSeconds(1)))));
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < week.size() && (limit <= 0 || i < limit); i++) {
            Ranked ranked = week.get(i);
            int previous = positionOf(before, ranked.song);
            String trend = previous == 0 ? "new" : previous > i + 1 ? "up" : previous < i + 1 ? "down" : "same";
            items.add(chartSong(ranked.song)
                    .put("curpos", String.valueOf(i + 1))
                    .put("prevpos", previous == 0 ? "" : String.valueOf(previous))
                    .put("score", oneDecimal(ranked.score))
                    .put("trendimagelabel", String.valueOf(i + 1))
                    .put("trendimage", baseUrl() + "images/trend_" + trend + ".png"));
        }
        return items(items);
    }

    /** Songs that reached the radio in the last two weeks, newest first, with a store link. */
    private JSONObject showcase() throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject song : songsByRadioDate(-14, 0)) {
            items.add(0, chartSong(song).put("diffpos", song.getString("shop")));
        }
        return items(items);
    }

    /** Songs that reach the radio from today on, by radio date, with the day the rows are grouped by. */
    private JSONObject radiodate() throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject song : songsByRadioDate(0, Integer.MAX_VALUE)) {
            items.add(chartSong(song)
                    .put("showcasedate", LocalDate.now().plusDays(song.getInt("radio_date")).format(SHOWCASE_DAY))
                    .put("diffpos", song.getString("shop")));
        }
        return items(items);
    }

    private List<JSONObject> songsByRadioDate(int fromDay, int toDay) {
        return songs.values().stream()
                .filter(s -> s.optInt("radio_date") >= fromDay && s.optInt("radio_date") <= toDay)
                .sorted(Comparator.comparingInt((JSONObject s) -> s.optInt("radio_date")).thenComparing(s -> s.optString("title")))
                .collect(Collectors.toList());
    }

    /** The chart of the last seven days. */
    private JSONObject realtime() throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        List<Ranked> ranking = rank(plays(between(now.minusDays(7), now)));
        List<JSONObject> records = new ArrayList<>();
        for (int i = 0; i < ranking.size(); i++) {
            JSONObject song = ranking.get(i).song;
            records.add(new JSONObject()
                    .put("Pos", String.valueOf(i + 1))
                    .put("SongId", song.getJSONArray("versions").getJSONObject(0).getString("id"))
                    .put("SongAliasId", song.getString("id"))
                    .put("Artist", song.getString("artist"))
                    .put("Title", song.getString("title"))
                    .put("Label", song.getString("label"))
                    .put("CoverUrl", cover(song, 100))
                    .put("Spins", String.valueOf(ranking.get(i).spins))
                    .put("Score", String.format(Locale.US, "%.3f", ranking.get(i).score))
                    .put("RadioDate", LocalDate.now().plusDays(song.getInt("radio_date")).format(DAY)));
        }
        return new JSONObject().put("records", new JSONArray(records));
    }

    /**
     * The Festival's songs ranked by their plays since its start; a song nobody played has no
     * score. The trend counts the plays of the last two days, up to four.
     */
    private JSONObject sanremo(String list) throws JSONException {
        JSONObject festival = data.getJSONObject("sanremo");
        LocalDate start = LocalDate.now().minusDays(festival.getInt("start_days_ago"));
        List<Ranked> ranking = rank(plays(between(start.atStartOfDay(), LocalDateTime.now())));
        List<JSONObject> tracks = new ArrayList<>();
        for (JSONObject entry : objects(festival.getJSONArray(list))) {
            JSONObject song = songs.get(entry.getString("song"));
            JSONObject track = new JSONObject()
                    .put("songId", song.getString("id"))
                    .put("exhibitionDay", entry.getString("exhibition_day"));
            int position = positionOf(ranking, song);
            if (position > 0) {
                Ranked ranked = ranking.get(position - 1);
                long recent = plays(between(LocalDateTime.now().minusDays(2), LocalDateTime.now())).stream()
                        .filter(p -> p.song == song).count();
                track.put("scoreNow", oneDecimal(ranked.score)).put("spinsNow", String.valueOf(ranked.spins))
                        .put("trend", Math.min(4, recent));
            }
            JSONObject artist = artists.get(song.getString("artist_id"));
            JSONObject photo = new JSONObject().put("100", baseUrl() + artist.getString("photo"))
                    .put("400", baseUrl() + artist.getString("photo"));
            JSONObject artwork = new JSONObject().put("100", cover(song, 100)).put("200", cover(song, 200))
                    .put("400", cover(song, 400)).put("1000", cover(song, 1000));
            track.put("track", new JSONObject()
                    .put("artist", song.getString("artist"))
                    .put("artistUrl", artist.getString("url"))
                    .put("artistPhotoUrl", photo)
                    .put("artworkUrl", artwork)
                    .put("title", song.getString("title"))
                    .put("label", song.getString("label"))
                    .put("songAliasId", song.getString("id"))
                    .put("radioDate", LocalDate.now().plusDays(song.getInt("radio_date")).format(DAY)));
            tracks.add(track);
        }
        // ranked tracks first, in chart order, then the ones without plays
        tracks.sort(Comparator.comparingInt(t -> {
            int position = positionOf(ranking, songs.get(t.optString("songId")));
            return position == 0 ? Integer.MAX_VALUE : position;
        }));
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).put("position", tracks.get(i).has("scoreNow") ? String.valueOf(i + 1) : "");
        }
        return status(true, "").put("result", new JSONObject()
                .put("startDate", start.format(DAY))
                .put("extraInfo", festival.getString("extra_info"))
                .put("tracks", new JSONArray(tracks)));
    }

    // ---- home

    private JSONObject banner() throws JSONException {
        JSONObject banner = data.getJSONObject("banner");
        return items(Collections.singletonList(new JSONObject()
                .put("url", baseUrl() + banner.getString("image"))
                .put("link", banner.getString("link"))));
    }

    /** Visible while the Festival runs. */
    private JSONObject sanremoBanner() throws JSONException {
        JSONObject festival = data.getJSONObject("sanremo");
        int day = festival.getInt("start_days_ago");
        return new JSONObject().put("result", new JSONObject()
                .put("imageUrl", baseUrl() + festival.getString("banner"))
                .put("isVisible", day >= 0 && day < festival.getInt("days_visible")));
    }

    private JSONObject artistItem(JSONObject song) throws JSONException {
        JSONObject artist = artists.get(song.getString("artist_id"));
        return new JSONObject()
                .put("artistId", artist.getString("id"))
                .put("artist", artist.getString("name"))
                .put("title", song.getString("title"))
                .put("coverUrl", cover(song, 400))
                .put("artistUrl", artist.getString("url"))
                .put("photoUrl", baseUrl() + artist.getString("photo"));
    }

    /** The artists with the highest score of the last seven days, each with their best song. */
    private JSONObject featuredArtists() throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        List<JSONObject> items = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Ranked ranked : rank(plays(between(now.minusDays(7), now)))) {
            if (!seen.contains(ranked.song.getString("artist_id")) && items.size() < 6) {
                seen.add(ranked.song.getString("artist_id"));
                items.add(artistItem(ranked.song));
            }
        }
        return items(items);
    }

    /** The songs whose first play is the most recent. */
    private JSONObject firstPlays() throws JSONException {
        Map<JSONObject, LocalDateTime> first = new HashMap<>();
        for (Play play : plays(p -> true)) {
            first.merge(play.song, play.time, (a, b) -> a.isBefore(b) ? a : b);
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject song : first.keySet().stream()
                .sorted(Comparator.comparing((JSONObject s) -> first.get(s)).reversed()).limit(6)
                .collect(Collectors.toList())) {
            items.add(artistItem(song));
        }
        return items(items);
    }

    private JSONObject news() throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject news : objects(data.getJSONArray("news"))) {
            items.add(new JSONObject()
                    .put("id", news.getString("id"))
                    .put("link", news.getString("link"))
                    .put("title", news.getString("title"))
                    .put("content", news.getString("content"))
                    .put("image", baseUrl() + "images/news_" + news.getString("id") + ".png")
                    .put("imagesmall", baseUrl() + "images/news_" + news.getString("id") + "_small.png")
                    .put("date", LocalDate.now().minusDays(news.getInt("days_ago")).format(DAY)));
        }
        items.sort(Comparator.comparing((JSONObject n) -> n.optString("date")).reversed());
        return items(items);
    }

    // ---- broadcasters, search and who plays

    private JSONObject broadcaster(JSONObject broadcaster) throws JSONException {
        return new JSONObject()
                .put("BroadcasterId", broadcaster.getString("id"))
                .put("BroadcasterName", broadcaster.getString("name"))
                .put("Priority", String.valueOf(broadcaster.getInt("priority")))
                .put("LogoUrl", baseUrl() + "images/logo_" + broadcaster.getString("id") + ".png");
    }

    private JSONObject broadcasterList(Comparator<JSONObject> order) throws JSONException {
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject broadcaster : broadcasters.values().stream().sorted(order).collect(Collectors.toList())) {
            records.add(broadcaster(broadcaster).put("ViewOrder", String.valueOf(records.size() + 1)));
        }
        return records(records);
    }

    private JSONObject playRecord(Play play) throws JSONException {
        return new JSONObject()
                .put("PlayonId", String.valueOf(play.id))
                .put("SongId", play.versionId)
                .put("SongAliasId", play.song.getString("id"))
                .put("Artist", play.song.getString("artist"))
                .put("Title", play.song.getString("title"))
                .put("Label", play.song.getString("label"))
                .put("CoverUrl", cover(play.song, 100))
                .put("BroadcasterName", play.broadcaster.getString("name"))
                .put("DataPlay", play.time.format(PLAY_TIME))
                .put("Score", oneDecimal(play.score));
    }

    private JSONObject playRecords(List<Play> found, int max) throws JSONException {
        found.sort(Comparator.comparing((Play p) -> p.time).reversed());
        List<JSONObject> records = new ArrayList<>();
        for (Play play : found.subList(0, Math.min(max, found.size()))) {
            records.add(playRecord(play));
        }
        return records.isEmpty() ? status(true, "no records") : records(records);
    }

    private static boolean matches(String value, String wanted) {
        return wanted == null || wanted.isEmpty() || value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
    }

    /** Plays whose artist, title and label contain the given texts, in a range and on the given broadcasters. */
    private JSONObject search(Map<String, String> query) throws JSONException {
        String ids = query.getOrDefault("broadcasters", "");
        List<String> wanted = ids.isEmpty() ? null : Arrays.asList(ids.split(","));
        List<Play> found = plays(between(query).and(p -> matches(p.song.optString("artist"), query.get("artist"))
                && matches(p.song.optString("title"), query.get("title"))
                && matches(p.song.optString("label"), query.get("label"))
                && (wanted == null || wanted.contains(p.broadcaster.optString("id")))));
        return playRecords(found, Integer.parseInt(query.getOrDefault("max", "500")));
    }

    /** "All versions" first, then each version of the song. */
    private JSONObject versions(String songId) throws JSONException {
        List<JSONObject> records = new ArrayList<>();
        JSONObject song = songs.get(songId);
        if (song != null) {
            records.add(new JSONObject().put("SongId", "0").put("Title", "All versions"));
            for (JSONObject version : objects(song.getJSONArray("versions"))) {
                records.add(new JSONObject().put("SongId", version.getString("id")).put("Title", version.getString("title")));
            }
        }
        return records(records);
    }

    /** The broadcasters that played the given versions in the range, most spins first. */
    private JSONObject whoPlays(Map<String, String> query) throws JSONException {
        Map<JSONObject, double[]> totals = new LinkedHashMap<>();
        for (Play play : plays(between(query).and(ofVersions(query.getOrDefault("songs", ""))))) {
            double[] total = totals.computeIfAbsent(play.broadcaster, b -> new double[2]);
            total[0]++;
            total[1] += play.score;
        }
        List<JSONObject> records = new ArrayList<>();
        for (Map.Entry<JSONObject, double[]> entry : totals.entrySet().stream()
                .sorted(Comparator.comparingDouble((Map.Entry<JSONObject, double[]> e) -> -e.getValue()[0])
                        .thenComparingDouble(e -> -e.getValue()[1]))
                .collect(Collectors.toList())) {
            records.add(broadcaster(entry.getKey())
                    .put("Spins", String.valueOf((int) entry.getValue()[0]))
                    .put("Score", oneDecimal(entry.getValue()[1])));
        }
        return records(records);
    }

    private JSONObject whoPlaysDetails(Map<String, String> query) throws JSONException {
        List<String> ids = Arrays.asList(query.getOrDefault("broadcasters", "").split(","));
        return playRecords(plays(between(query).and(ofVersions(query.getOrDefault("songs", "")))
                .and(p -> ids.contains(p.broadcaster.optString("id")))), Integer.MAX_VALUE);
    }

    /** The song's place among all songs by score in the range. */
    private JSONObject position(Map<String, String> query) throws JSONException {
        List<Ranked> ranking = rank(plays(between(query)));
        int position = positionOf(ranking, songs.get(query.get("song")));
        JSONObject result = new JSONObject().put("pos", position == 0 ? "" : String.valueOf(position));
        if (position == 0) {
            result.put("message", "Not played in this period");
        } else {
            Ranked ranked = ranking.get(position - 1);
            result.put("message", String.format(Locale.US, "%d of %d songs played, %s points from %d plays",
                    position, ranking.size(), oneDecimal(ranked.score), ranked.spins));
        }
        return status(true, "").put("result", result);
    }

    // ---- notifications

    private JSONObject notifications(String player) throws JSONException {
        JSONObject recipient = recipients.get(player);
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject sent : objects(data.getJSONArray("notifications"))) {
            if (recipient != null && sent.getString("player").equals(player)) {
                records.add(new JSONObject()
                        .put("recipient", recipient.getString("phone"))
                        .put("datainvio", LocalDate.now().minusDays(sent.getInt("days_ago"))
                                .atTime(LocalTime.parse(sent.getString("time"))).format(SENT_TIME))
                        .put("alerttitle", sent.getString("title"))
                        .put("alerttext", sent.getString("text")));
            }
        }
        records.sort(Comparator.comparing((JSONObject n) -> n.optString("datainvio")).reversed());
        return records(records);
    }

    private JSONObject searchRecipient(String player) throws JSONException {
        JSONObject recipient = recipients.get(player);
        if (recipient == null) {
            return status(true, "recipient not found");
        }
        return status(true, "recipient exists").put("result", new JSONObject()
                .put("idutente", recipient.getString("user_id"))
                .put("idonesignal", player)
                .put("email", recipient.getString("email"))
                .put("nome", recipient.getString("first_name"))
                .put("cognome", recipient.getString("last_name"))
                .put("recipient", recipient.getString("phone"))
                .put("giorniconsentiti", recipient.getString("days_allowed")));
    }

    private JSONObject enableRecipient(JSONObject user, Map<String, String> query) throws JSONException {
        String[] fields = {"player", "first_name", "last_name", "email", "phone", "time_start", "time_end", "days", "songs"};
        for (String field : fields) {
            if (query.getOrDefault(field, "").isEmpty()) {
                return status(false, "missing " + field);
            }
        }
        boolean known = recipients.containsKey(query.get("player"));
        recipients.put(query.get("player"), new JSONObject()
                .put("player", query.get("player"))
                .put("user_id", user.getString("user_id"))
                .put("first_name", query.get("first_name"))
                .put("last_name", query.get("last_name"))
                .put("email", query.get("email"))
                .put("phone", query.get("phone"))
                .put("days_allowed", query.get("days"))
                .put("time_start", query.get("time_start"))
                .put("time_end", query.get("time_end"))
                .put("songs", query.get("songs")));
        return status(true, known ? "contact was updated" : "contact was added");
    }

    private JSONObject disableRecipient(String player) throws JSONException {
        JSONObject recipient = recipients.get(player);
        if (recipient == null || recipient.getString("days_allowed").equals("0")) {
            return status(true, "recipient do not exist or is already disabled");
        }
        recipient.put("days_allowed", "0");
        return status(true, "recipient disabled");
    }

    /** A plain square in a colour taken from the image's name. */
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
