// Stand-in for the app's two back ends (ApiServer and JiqooServer) and its web pages, on localhost:8765.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One HTTP server for the API (/api/...), the Jiqoo back end (/apps/...) and the web pages. The
 * data files are read by reset(); settings.properties is read again on every request. Everything
 * the app changes (devices, sign-ins, members, favourites, collaboration uses) and the record of
 * every request, which doubles as the app log, stay in memory until the next reset().
 */
public class StubServer {
    public static final int PORT = 8765;
    public static final String BASE_URL = "http://localhost:" + PORT + "/";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)\\}");

    private static HttpServer server;
    private static Path dataDir;

    private static final Map<String, String> overrides = new HashMap<>();
    private static final Map<String, List<Map<String, String>>> requests = new HashMap<>();
    private static final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    /** app_id -> jiqoo_id, filled by signing in on the card page or by bind(). */
    private static final Map<String, String> bindings = new HashMap<>();
    private static final List<Map<String, String>> colaboUses = new ArrayList<>();
    /** Paths answered with status 500 until the next reset(). */
    private static final Set<String> failing = new HashSet<>();
    private static List<Member> members;
    private static List<Favorite> favorites;
    private static List<Shop> shops;
    private static Options options;

    static class Member {
        String jiqoo_id;
        String password;
        String name;
        int points;
    }

    static class Favorite {
        String favorite_id;
        String user_id;
        String shop_id;
        String regist_date;
    }

    static class Shop {
        String shop_id;
        String shop_name;
        String zip;
        String pref;
        String city;
        String address1;
        String address2;
        String tel;
        String lat;
        String lng;
        String hours;
        List<String> facilities;
        List<String> other_facility;
        List<String> games;

        String address() {
            return pref + city + address1 + address2;
        }
    }

    static class Options {
        List<String> facility;
        List<String> game;
        /** Search flag key -> its label; the keys are the flags get_shop.php accepts. */
        Map<String, String> flag_names;
        /** Region name -> its prefectures. */
        Map<String, List<String>> regions;
    }

    /** A computed answer: status, content type and body. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("StubServer listening on " + BASE_URL + " with data in " + dataDir.toAbsolutePath());
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM; later calls do nothing. A copy of this class in another
     * class loader (a Robolectric sandbox with other settings) takes the port over from the last.
     */
    public static synchronized void start() {
        Object running = System.getProperties().get(HttpServer.class.getName());
        if (server != null && server == running) {
            return;
        }
        if (running != null) {
            ((HttpServer) running).stop(0);
        }
        dataDir = Paths.get(System.getProperty("stub.data", "stubs/server/data"));
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on port " + PORT, e);
        }
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.getProperties().put(HttpServer.class.getName(), server);
    }

    /**
     * Stops the server, as a back end that is down; start() brings it back.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            System.getProperties().remove(HttpServer.class.getName(), server);
            server = null;
        }
    }

    /**
     * Reloads members, favourites, shops and options from the data files and forgets everything
     * recorded since: devices, sign-ins, uses, requests and set() overrides.
     */
    public static synchronized void reset() {
        overrides.clear();
        requests.clear();
        devices.clear();
        bindings.clear();
        colaboUses.clear();
        failing.clear();
        members = readJson("members.json", new TypeToken<List<Member>>() { }.getType());
        favorites = readJson("favorites.json", new TypeToken<List<Favorite>>() { }.getType());
        shops = readJson("shops.json", new TypeToken<List<Shop>>() { }.getType());
        options = readJson("options.json", Options.class);
    }

    /**
     * Overrides one settings.properties value until reset(); a null value removes the override.
     */
    public static synchronized void set(String key, String value) {
        if (value == null) {
            overrides.remove(key);
        } else {
            overrides.put(key, value);
        }
    }

    /**
     * Answers every request on this path with status 500 and no body, as a failing back end.
     */
    public static synchronized void fail(String path) {
        failing.add(path);
    }

    /**
     * The parameters (query, form or JSON body) of every request received on this path so far.
     */
    public static synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> params : requests.getOrDefault(path, new ArrayList<>())) {
            list.add(new LinkedHashMap<>(params));
        }
        return list;
    }

    /**
     * The devices registered by setDevice: app_id -> the parameters of its last call.
     */
    public static synchronized Map<String, Map<String, String>> devices() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        devices.forEach((appId, params) -> copy.put(appId, new LinkedHashMap<>(params)));
        return copy;
    }

    /**
     * Binds an app ID to a member, as signing in on the card page does.
     */
    public static synchronized void bind(String appId, String jiqooId) {
        bindings.put(appId, jiqooId);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            synchronized (StubServer.class) {
                requests.computeIfAbsent(path, key -> new ArrayList<>()).add(params);
                reply = failing.contains(path) ? new Reply(500, "text/plain", new byte[0])
                        : route(exchange.getRequestMethod(), path, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply route(String method, String path, Map<String, String> p) throws IOException {
        Properties settings = settings();
        switch (path) {
            case "/api/setDevice":
                return setDevice(p);
            case "/api/getMainteVup":
                boolean maintenance = "1".equals(settings.getProperty("maintenance"));
                return json(api(map("maintenance", settings.getProperty("maintenance", "0"),
                        "current_version", settings.getProperty("current_version", "3.7.2"),
                        "message", settings.getProperty(maintenance ? "maintenance_message" : "version_message", ""),
                        "store_url", settings.getProperty("store_url", ""))));
            case "/api/getContentsTimes":
            case "/api/getContentsUrl":
                return contents(path.endsWith("Url"), p.get("contents_id"));
            case "/api/getAdInfo":
                return json(api(map("visible", settings.getProperty("ad_visible", "0"))));
            case "/api/getCouponCheck":
                if (blank(settings.getProperty("coupon_notification_id"))) {
                    return json(apiError("404", "お知らせはありません"));
                }
                return json(api(map("notification_id", settings.getProperty("coupon_notification_id"),
                        "ribon_title", settings.getProperty("coupon_ribon_title", ""))));
            case "/api/getPopupInfo":
                String scheduleId = settings.getProperty("popup_schedule_id", "");
                return json(api(map("popup_schedule_id", scheduleId,
                        "url", BASE_URL + "popup_image.png?popup_schedule_id=" + encode(scheduleId),
                        "title", settings.getProperty("popup_title", ""),
                        "message", settings.getProperty("popup_message", ""))));
            case "/api/getPopupUser":
            case "/api/setAppLog":
                // The request record (requests()) is the log of both; here they are only checked.
                String missing = path.endsWith("User") ? "popup_schedule_id" : "log_message";
                if (blank(p.get("app_id")) || blank(p.get(missing))) {
                    return json(apiError("400", "app_idまたは" + missing + "がありません"));
                }
                return json(api(null));
            case "/apps/fetch_login_jiqoo.php":
                String jiqooId = boundMember(p.get("imanaraID"));
                if (jiqooId == null) {
                    return json(jiqoo(0, "203", "ログインしていません"));
                }
                Map<String, Object> login = jiqoo(1, "", "");
                login.put("data", map("jiqoo_id", jiqooId));
                return json(login);
            case "/apps/favorite/list.php":
                return favoriteList(value(p, "user_id"));
            case "/apps/favorite/destroy.php":
                boolean removed = favorites.removeIf(f -> f.user_id.equals(p.get("user_id"))
                        && f.shop_id.equals(p.get("shop_id")));
                return json(removed ? jiqoo(1, "", "") : jiqoo(0, "404", "お気に入りが見つかりません"));
            case "/apps/shop/get_shop.php":
                return shops(p);
            case "/apps/shop/get_opt_data.php":
                List<Map<String, String>> facility = new ArrayList<>();
                options.facility.forEach(name -> facility.add(map("facility_name", name)));
                List<Map<String, String>> game = new ArrayList<>();
                options.game.forEach(name -> game.add(map("game_name", name)));
                return json(api(map("facility", facility, "game", game)));
            case "/apps/delete_withdrawal_jiqoo.php":
                return withdraw(value(p, "jiqoo_id"));
            case "/apps/colabo/use_regist.php":
                if (member(p.get("user_id")) == null || blank(p.get("item_id"))) {
                    return json(jiqoo(0, "404", "会員またはアイテムが見つかりません"));
                }
                colaboUses.add(map("user_id", p.get("user_id"), "item_id", p.get("item_id"), "regist_date", now()));
                return json(jiqoo(1, "", ""));
            case "/apps/colabo/use_delete.php":
                boolean deleted = colaboUses.removeIf(use -> use.get("user_id").equals(p.get("user_id")));
                return json(deleted ? jiqoo(1, "", "") : jiqoo(0, "404", "利用履歴がありません"));
            case "/popup_image.png":
                return new Reply(200, "image/png", png(640, 320, value(p, "popup_schedule_id").hashCode()));
            default:
                if (path.startsWith("/contents/") && path.endsWith(".zip")) {
                    return zip(path.substring("/contents/".length(), path.length() - ".zip".length()));
                }
                return page(method, path, p);
        }
    }

    private static Reply setDevice(Map<String, String> p) {
        if (blank(p.get("app_id"))) {
            return json(apiError("400", "app_idがありません"));
        }
        devices.put(p.get("app_id"), new LinkedHashMap<>(p));
        return json(api(null));
    }

    /**
     * The newest contents package is the folder of data/contents with the greatest name.
     */
    private static Reply contents(boolean url, String requested) throws IOException {
        String name = null;
        Path root = dataDir.resolve("contents");
        if (url && isPackage(requested)) {
            name = requested;
        } else if (Files.isDirectory(root)) {
            try (Stream<Path> folders = Files.list(root)) {
                name = folders.filter(Files::isDirectory).map(folder -> folder.getFileName().toString())
                        .max(String::compareTo).orElse(null);
            }
        }
        if (name == null) {
            return json(apiError("404", "コンテンツがありません"));
        }
        if (url) {
            return json(api(map("content_file", BASE_URL + "contents/" + name + ".zip")));
        }
        return json(api(map("contents_id", name, "content_file", name + ".zip")));
    }

    private static boolean isPackage(String name) {
        return name != null && Files.isDirectory(dataDir.resolve("contents").resolve(name));
    }

    /**
     * Zips data/contents/NAME with every entry under "NAME/".
     */
    private static Reply zip(String name) throws IOException {
        if (!isPackage(name)) {
            return notFound();
        }
        Path folder = dataDir.resolve("contents").resolve(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String relative = folder.relativize(file).toString().replace('\\', '/');
                zip.putNextEntry(new ZipEntry(name + "/" + relative));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return new Reply(200, "application/zip", bytes.toByteArray());
    }

    private static Reply favoriteList(String userId) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Favorite favorite : favorites) {
            Shop shop = shop(favorite.shop_id);
            if (favorite.user_id.equals(userId) && shop != null) {
                list.add(map("favorite_id", favorite.favorite_id, "user_id", favorite.user_id,
                        "shop_id", shop.shop_id, "shop_name", shop.shop_name, "regist_date", favorite.regist_date,
                        "zip", shop.zip, "pref", shop.pref, "city", shop.city, "address1", shop.address1,
                        "address2", shop.address2, "tel", shop.tel));
            }
        }
        Map<String, Object> reply = member(userId) == null
                ? jiqoo(0, "404", "会員が見つかりません") : jiqoo(1, "", "");
        reply.put("data", list);
        return json(reply);
    }

    /**
     * The shops matching every given condition, in data order.
     */
    private static Reply shops(Map<String, String> p) {
        String userId = value(p, "user_id");
        List<Map<String, String>> list = new ArrayList<>();
        for (Shop shop : shops) {
            if (matches(shop, p)) {
                list.add(map("shop_id", shop.shop_id, "shop_name", shop.shop_name, "zip", shop.zip,
                        "pref", shop.pref, "city", shop.city, "address1", shop.address1, "address2", shop.address2,
                        "tel", shop.tel, "lat", shop.lat, "lng", shop.lng,
                        "is_favorite_shop", isFavorite(userId, shop.shop_id) ? "1" : "0", "distance", ""));
            }
        }
        return json(api(list));
    }

    private static boolean matches(Shop shop, Map<String, String> p) {
        for (String flag : options.flag_names.keySet()) {
            if ("1".equals(p.get(flag)) && !shop.facilities.contains(flag)) {
                return false;
            }
        }
        // A list arrives as its toString, e.g. "[漫画, 駐車場]".
        String others = value(p, "other_facility").replaceAll("^\\[|\\]$", "");
        for (String other : others.split(",")) {
            if (!other.trim().isEmpty() && !shop.other_facility.contains(other.trim())) {
                return false;
            }
        }
        String address = value(p, "address").trim();
        if (!address.isEmpty() && !address.equals("全国")) {
            List<String> region = options.regions.get(address);
            if (region != null ? !region.contains(shop.pref) : !address.equals(shop.pref)) {
                return false;
            }
        }
        String game = value(p, "game").trim();
        if (!game.isEmpty() && !shop.games.contains(game)) {
            return false;
        }
        String word = value(p, "free_word").trim();
        return word.isEmpty() || shop.shop_name.contains(word) || shop.address().contains(word);
    }

    /**
     * Deletes the member with its favourites and uses, and signs out every app ID bound to it.
     */
    private static Reply withdraw(String jiqooId) {
        if (!members.removeIf(m -> m.jiqoo_id.equals(jiqooId))) {
            return json(jiqoo(0, "404", "会員が見つかりません"));
        }
        bindings.values().removeIf(jiqooId::equals);
        favorites.removeIf(f -> f.user_id.equals(jiqooId));
        colaboUses.removeIf(use -> use.get("user_id").equals(jiqooId));
        return json(jiqoo(1, "", ""));
    }

    /**
     * Serves data/web/NAME.html for /NAME.php or /NAME.html, with ${var} filled in from the
     * parameters and from the values computed here, all HTML-escaped.
     */
    private static Reply page(String method, String path, Map<String, String> p) throws IOException {
        Path web = dataDir.resolve("web");
        if (path.endsWith(".css")) {
            Path file = web.resolve(path.substring(1));
            return Files.isRegularFile(file)
                    ? new Reply(200, "text/css; charset=UTF-8", Files.readAllBytes(file)) : notFound();
        }
        String name = path.replaceFirst("\\.(php|html)$", "");
        Map<String, String> vars = new HashMap<>(p);
        Member member = member(boundMember(p.get("app_id")));
        if (member != null) {
            vars.put("member_name", member.name);
            vars.put("jiqoo_id", member.jiqoo_id);
            vars.put("card_number", member.jiqoo_id.replaceAll("(\\d{4})(?=\\d)", "$1-"));
            vars.put("points", String.valueOf(member.points));
        } else {
            vars.put("member_name", "ゲスト");
            vars.put("points", "0");
        }
        Properties settings = settings();
        switch (name) {
            case "/card":
                if ("POST".equals(method) && member == null) {
                    Member signIn = member(value(p, "member_id").replaceAll("[^0-9]", ""));
                    if (signIn != null && signIn.password.equals(p.get("password")) && !blank(p.get("app_id"))) {
                        bindings.put(p.get("app_id"), signIn.jiqoo_id);
                        return page("GET", path, map("app_id", p.get("app_id")));
                    }
                    vars.put("error", "会員番号またはパスワードが違います。");
                }
                if (member == null) {
                    name = "/card_login";
                }
                break;
            case "/coupon":
                vars.put("coupon_title", settings.getProperty("coupon_ribon_title", ""));
                break;
            case "/food_order/index":
                vars.put("tutorial_display", "true".equals(p.get("showTutorial")) ? "block" : "none");
                break;
            case "/colabo":
                String image = Base64.getEncoder().encodeToString(png(300, 180, 0x3366cc));
                vars.put("download_url", "garlaria://download?img=" + encode(image) + "&item_id=1");
                break;
            case "/popup":
                if (!value(p, "popup_schedule_id").equals(settings.getProperty("popup_schedule_id"))) {
                    return notFound();
                }
                vars.put("title", settings.getProperty("popup_title", ""));
                vars.put("detail", settings.getProperty("popup_detail", ""));
                vars.put("image_url", "/popup_image.png?popup_schedule_id=" + encode(p.get("popup_schedule_id")));
                break;
            case "/shop_detail":
                Shop shop = shop(p.get("shop_id"));
                if (shop == null) {
                    return notFound();
                }
                vars.putAll(map("shop_name", shop.shop_name, "zip", shop.zip, "address", shop.address(),
                        "tel", shop.tel, "hours", shop.hours, "lat", shop.lat, "lng", shop.lng,
                        "facilities", shop.facilities.stream().map(options.flag_names::get)
                                .collect(Collectors.joining("、")),
                        "other_facility", String.join("、", shop.other_facility),
                        "games", String.join("、", shop.games)));
                vars.put("favorite", isFavorite(value(p, "user_id"), shop.shop_id) ? "お気に入り登録済み" : "");
                break;
            default:
                break;
        }
        Path file = web.resolve(name.substring(1) + ".html");
        if (name.isEmpty() || !Files.isRegularFile(file)) {
            return notFound();
        }
        return html(200, fill(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), vars));
    }

    private static String fill(String template, Map<String, String> vars) {
        Matcher matcher = VAR.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(escape(vars.getOrDefault(matcher.group(1), ""))));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static Reply notFound() {
        return html(404, "<!DOCTYPE html><html lang=\"ja\"><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>404</title></head>"
                + "<body><p>ページが見つかりません。</p></body></html>");
    }

    /**
     * A PNG of one colour with a white band across it, encoded by hand so no AWT is needed.
     */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            boolean band = y > height * 2 / 5 && y < height * 3 / 5;
            for (int x = 0; x < width; x++) {
                raw.write(band ? 255 : (rgb >> 16) & 255);
                raw.write(band ? 255 : (rgb >> 8) & 255);
                raw.write(band ? 255 : rgb & 255);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        putInt(header, 0, width);
        putInt(header, 4, height);
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        byte[] check = new byte[4];
        putInt(check, 0, (int) crc.getValue());
        out.write(check);
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    /**
     * Query parameters, then the form fields or the JSON object of the body. JSON values become
     * strings, so the number 12 arrives as "12".
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("json")) {
            JsonElement json = body.isEmpty() ? null : JsonParser.parseString(body);
            if (json != null && json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
                    JsonElement element = entry.getValue();
                    params.put(entry.getKey(), element.isJsonNull() ? ""
                            : element.isJsonPrimitive() ? element.getAsString() : element.toString());
                }
            }
        } else {
            decodeForm(body, params);
        }
        return params;
    }

    private static void decodeForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("settings.properties"), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        settings.putAll(overrides);
        return settings;
    }

    private static <T> T readJson(String file, Type type) {
        try (Reader reader = Files.newBufferedReader(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + dataDir.resolve(file).toAbsolutePath(), e);
        }
    }

    private static String boundMember(String appId) {
        String jiqooId = appId == null ? null : bindings.get(appId);
        return member(jiqooId) == null ? null : jiqooId;
    }

    private static Member member(String jiqooId) {
        return members.stream().filter(m -> m.jiqoo_id.equals(jiqooId)).findFirst().orElse(null);
    }

    private static boolean isFavorite(String userId, String shopId) {
        return favorites.stream().anyMatch(f -> f.user_id.equals(userId) && f.shop_id.equals(shopId));
    }

    private static Shop shop(String shopId) {
        return shops.stream().filter(s -> s.shop_id.equals(shopId)).findFirst().orElse(null);
    }

    /** An ApiServer answer: Result true, an empty Error and, when given, Data. */
    private static Map<String, Object> api(Object data) {
        Map<String, Object> reply = map("Result", true, "Error", map("ErrorCode", "", "ErrorMessage", ""));
        if (data != null) {
            reply.put("Data", data);
        }
        return reply;
    }

    private static Map<String, Object> apiError(String code, String message) {
        return map("Result", false, "Error", map("ErrorCode", code, "ErrorMessage", message));
    }

    /** A Jiqoo answer: result 1 or 0 with error_code and error_message. */
    private static Map<String, Object> jiqoo(int result, String code, String message) {
        return map("result", result, "error_code", code, "error_message", message);
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... keysAndValues) {
        Map<String, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    private static Reply json(Object body) {
        return new Reply(200, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(int status, String body) {
        return new Reply(status, "text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String value(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd H:mm:ss").format(new Date());
    }
}
