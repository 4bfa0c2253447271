/*
 * Stands in for the EPG web API that the app calls (MyProperties.BASE_URL + the paths in
 * ApiService): a small JDK-only HTTP server on 127.0.0.1 that computes every answer from
 * schedule.txt beside this file, whose day it lays on today and the next days (Europe/Berlin).
 *
 * Start it from the repo root:  java stubs/api/epgapi/EpgApiServer.java 8080
 * and point the app at it with the system property epg.api=http://127.0.0.1:8080/.
 * Tests start it in-process with EpgApiServer.start(0) and read baseUrl().
 */
package epgapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EpgApiServer {

    static final String SCHEDULE = "stubs/api/epgapi/schedule.txt";
    static final ZoneId ZONE = ZoneId.of("Europe/Berlin");
    static final int DAYS = 7;
    static final int NEXT = 4;
    static final int SUGGESTIONS = 6;
    static final String EMPTY_RESULT = "epg.selleren.empty";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Attribute names of the cells of a programme line in schedule.txt (cell 0 is its time). */
    static final String[] COLUMNS = {"", "title", "sub_title", "episode_num", "category", "sub_category", "date",
            "country", "desc", "critique", "director", "actor", "composer", "presenter", "csa", "rating", "img"};
    static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("title", "");
        DEFAULTS.put("category", "");
        DEFAULTS.put("date", "0");
        DEFAULTS.put("csa", "Tous publics");
        DEFAULTS.put("rating", "0");
    }

    private final HttpServer server;
    private final String baseUrl;
    private final List<Provider> providers = new ArrayList<>();
    private final List<Station> channels = new ArrayList<>();
    private final List<Airing> airings = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        EpgApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("EPG API stand-in on " + api.baseUrl() + " (Ctrl+C stops it)");
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port), schedule laid on today. */
    public static EpgApiServer start(int port) throws IOException {
        return new EpgApiServer(port);
    }

    private EpgApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        load();
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private static class Provider {
        String id, name, icon;
        final Map<String, String> numbers = new LinkedHashMap<>();
    }

    private static class Station {
        String name, icon;
        final List<String[]> day = new ArrayList<>();
    }

    private static class Airing {
        Station channel;
        LocalDateTime start, stop;
        final Map<String, String> fields = new LinkedHashMap<>();
    }

    private void load() throws IOException {
        for (String line : Files.readAllLines(Paths.get(SCHEDULE), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split("\\|", -1);
            for (int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
            if (cells[0].equals("provider")) {
                Provider provider = new Provider();
                provider.id = cells[1];
                provider.name = cells[2];
                provider.icon = image(cells[3]);
                for (String number : cells[4].split(",")) {
                    String[] pair = number.split("=");
                    provider.numbers.put(pair[0].trim(), pair[1].trim());
                }
                providers.add(provider);
            } else if (cells[0].equals("channel")) {
                Station channel = new Station();
                channel.name = cells[1];
                channel.icon = image(cells[2]);
                channels.add(channel);
            } else {
                channels.get(channels.size() - 1).day.add(cells);
            }
        }
        LocalDate today = LocalDate.now(ZONE);
        int showview = 100001;
        for (int d = 0; d < DAYS; d++) {
            LocalDate date = today.plusDays(d);
            for (int c = 0; c < channels.size(); c++) {
                List<String[]> day = channels.get(c).day;
                for (int i = 0; i < day.size(); i++) {
                    LocalDateTime start = date.atTime(LocalTime.parse(day.get(i)[0]));
                    LocalDateTime stop = i + 1 < day.size() ? date.atTime(LocalTime.parse(day.get(i + 1)[0]))
                            : date.plusDays(1).atStartOfDay();
                    String uid = (c + 1) + date.format(DateTimeFormatter.BASIC_ISO_DATE) + day.get(i)[0].replace(":", "");
                    airings.add(airing(channels.get(c), start, stop, uid, String.valueOf(showview++), day.get(i)));
                }
            }
        }
        airings.sort((a, b) -> a.start.compareTo(b.start));
    }

    private Airing airing(Station channel, LocalDateTime start, LocalDateTime stop, String uid, String showview, String[] cells) {
        Airing a = new Airing();
        a.channel = channel;
        a.start = start;
        a.stop = stop;
        a.fields.put("uid", uid);
        a.fields.put("showview", showview);
        for (int i = 1; i < COLUMNS.length; i++) {
            a.fields.put(COLUMNS[i], cells[i].isEmpty() ? DEFAULTS.get(COLUMNS[i]) : cells[i]);
        }
        a.fields.put("img", cells[16].isEmpty() ? null : image(cells[16]));
        a.fields.put("length", String.valueOf(Duration.between(start, stop).toMinutes()));
        a.fields.put("date_start", start.format(DAY));
        a.fields.put("heure_start", start.format(TIME));
        a.fields.put("heure_stop", stop.format(TIME));
        a.fields.put("start", start.format(DAY_TIME));
        return a;
    }

    /** The one programme sent for "nothing found": its title is the given one, the rest is filled. */
    private Airing blank(String title) {
        String[] cells = new String[COLUMNS.length];
        Arrays.fill(cells, "");
        cells[1] = title;
        LocalDateTime midnight = LocalDate.now(ZONE).atStartOfDay();
        return airing(channels.get(0), midnight, midnight, "0", "0", cells);
    }

    private String image(String colour) {
        return baseUrl + "img/" + colour + ".png";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("sql_date.php")) {
                send(exchange, 200, "text/plain; charset=UTF-8", String.valueOf(DAYS).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("img/[0-9a-fA-F]{6}\\.png")) {
                send(exchange, 200, "image/png", png(Integer.parseInt(path.substring(4, 10), 16)));
            } else {
                String xml = answer(path, query);
                if (xml == null) {
                    send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(String path, Map<String, String> q) {
        Set<String> names = names(q.get("channels"));
        String category = q.get("category");
        LocalDateTime now = LocalDateTime.now(ZONE);
        List<Airing> list = new ArrayList<>();
        switch (path) {
            case "sql_programmes.php":
            case "sql_programmes_soiree.php": {
                String time = q.get("timestart");
                LocalDateTime at = time == null || time.isEmpty() ? now : LocalDateTime.parse(time, DAY_TIME);
                for (Station c : channels) {
                    for (Airing a : airings) {
                        if (a.channel == c && names.contains(c.name) && !a.start.isAfter(at) && a.stop.isAfter(at)
                                && inCategory(a, category)) list.add(a);
                    }
                }
                return programmes(orEmpty(list), null);
            }
            case "sql_programmes_for_category.php": {
                LocalDate day = LocalDate.parse(q.get("timestart"), DAY);
                for (Airing a : airings) {
                    if (names.contains(a.channel.name) && a.start.toLocalDate().equals(day) && inCategory(a, category)) list.add(a);
                }
                return programmes(orEmpty(list), null);
            }
            case "sql_programme.php": {
                Airing a = byUid(q.get("uid"));
                return programmes(Collections.singletonList(a == null ? blank("") : a), provider(q.get("current_fai")));
            }
            case "sql_programmes_for_panel.php": {
                Airing programme = byUid(q.get("uid"));
                for (Airing a : airings) {
                    if (programme != null && a.channel == programme.channel
                            && a.start.toLocalDate().equals(programme.start.toLocalDate())) list.add(a);
                }
                return programmes(list, null);
            }
            case "sql_programmes_for_channel.php": {
                LocalDate day = LocalDate.parse(q.get("date_day"), DAY);
                for (Airing a : airings) {
                    if (a.channel.name.equals(q.get("channel_id")) && a.start.toLocalDate().equals(day)) list.add(a);
                }
                return programmes(list, null);
            }
            case "sql_programmes_next.php": {
                LocalDateTime after = LocalDateTime.parse(q.get("start"), DAY_TIME);
                for (Airing a : airings) {
                    if (list.size() < NEXT && a.channel.name.equals(q.get("channel_id")) && a.start.isAfter(after)) list.add(a);
                }
                return programmes(list, null);
            }
            case "sql_suggestion.php": {
                Set<String> uids = new HashSet<>(Arrays.asList(String.valueOf(q.get("uid")).split(",")));
                Set<String> titles = new HashSet<>();
                titles.add(q.get("title"));
                for (Airing a : airings) {
                    if (list.size() < SUGGESTIONS && names.contains(a.channel.name) && a.start.isAfter(now)
                            && inCategory(a, category) && !uids.contains(a.fields.get("uid"))
                            && titles.add(a.fields.get("title"))) list.add(a);
                }
                return programmes(list, null);
            }
            case "sql_search.php": {
                String text = String.valueOf(q.get("q")).toLowerCase(Locale.GERMANY);
                for (Airing a : airings) {
                    if (names.contains(a.channel.name) && a.stop.isAfter(now)
                            && a.fields.get("title").toLowerCase(Locale.GERMANY).contains(text)) list.add(a);
                }
                return programmes(orEmpty(list), null);
            }
            case "sql_categories.php": {
                Set<String> labels = new TreeSet<>();
                for (Airing a : airings) {
                    if (names.contains(a.channel.name)) labels.add(a.fields.get("category"));
                }
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<categories>\n");
                for (String label : labels) {
                    xml.append("<category");
                    attribute(xml, "label", label);
                    xml.append("/>\n");
                }
                return xml.append("</categories>\n").toString();
            }
            case "sql_channels.php":
            case "sql_channels_fai.php":
            case "sql_my_channels.php": {
                Provider provider = provider(q.get("current_fai"));
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channels>\n");
                for (Station c : channels) {
                    String number = provider == null ? null : provider.numbers.get(c.name);
                    if (path.equals("sql_channels_fai.php") && number == null) continue;
                    if (path.equals("sql_my_channels.php") && !names.contains(c.name)) continue;
                    channel(xml, c.name, c.name, c.icon, number);
                }
                return xml.append("</channels>\n").toString();
            }
            case "fai.xml": {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channels>\n");
                for (Provider p : providers) channel(xml, p.id, p.name, p.icon, null);
                return xml.append("</channels>\n").toString();
            }
            default:
                return null;
        }
    }

    private List<Airing> orEmpty(List<Airing> list) {
        return list.isEmpty() ? Collections.singletonList(blank(EMPTY_RESULT)) : list;
    }

    private static boolean inCategory(Airing a, String category) {
        return category == null || category.isEmpty() || category.equals(a.fields.get("category"));
    }

    private Airing byUid(String uid) {
        for (Airing a : airings) {
            if (a.fields.get("uid").equals(uid)) return a;
        }
        return null;
    }

    private Provider provider(String id) {
        for (Provider p : providers) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    /** Channel names joined by "||". */
    private static Set<String> names(String channels) {
        return channels == null ? Collections.<String>emptySet() : new HashSet<>(Arrays.asList(channels.split("\\|\\|")));
    }

    /** With a provider, each programme carries its channel's number there as canal. */
    private String programmes(List<Airing> list, Provider provider) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<programmes>\n");
        for (Airing a : list) {
            xml.append("<programme");
            for (Map.Entry<String, String> field : a.fields.entrySet()) attribute(xml, field.getKey(), field.getValue());
            if (provider != null) attribute(xml, "canal", provider.numbers.get(a.channel.name));
            xml.append(">");
            channel(xml, a.channel.name, a.channel.name, a.channel.icon, null);
            xml.append("</programme>\n");
        }
        return xml.append("</programmes>\n").toString();
    }

    private static void channel(StringBuilder xml, String id, String name, String icon, String canal) {
        xml.append("<channel");
        attribute(xml, "id", id);
        attribute(xml, "name", name);
        attribute(xml, "icon", icon);
        attribute(xml, "canal", canal);
        xml.append("/>\n");
    }

    private static void attribute(StringBuilder xml, String name, String value) {
        if (value == null) return;
        xml.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")).append('"');
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query;
    }

    /** A small plain PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
