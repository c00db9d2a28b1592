/*
 * Stand-in for the lodge's servers (server.example, phonebook-server.example, backend.example),
 * which can't be had here: a small HTTPS server on 127.0.0.1:443 that answers the app's calls from
 * lodge.json beside it. Every call checks the username and password and answers [] when they are
 * wrong; names and details go out encrypted with the app's MCrypt cipher, key and IV, as hex.
 * Event answers and push tokens are printed and appended to the record file.
 *
 * java -cp ANDROID_ALL_JAR stubs/server/LodgeServer.java KEYSTORE PASSWORD RECORD_FILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class LodgeServer {

    // The key and IV that the app's MCrypt decrypts with.
    static final byte[] KEY = "draveto.adana.k1".getBytes(StandardCharsets.UTF_8);
    static final byte[] IV = "adanaLocaIV16byt".getBytes(StandardCharsets.UTF_8);
    static final Locale TURKISH = Locale.forLanguageTag("tr");
    static final Map<String, String> HOSTS = Map.of(
            "/api/login", "server.example", "/api/getBB", "server.example",
            "/api/getEvents", "server.example", "/api/getBlood", "server.example",
            "/api/getHouses", "server.example", "/api/getStatic", "server.example",
            "/api/phonebookSearch", "phonebook-server.example", "/api/getMember2", "phonebook-server.example",
            "/api/eventResponse", "backend.example", "/api/push", "backend.example");

    static JSONObject data;
    static Path records;

    public static void main(String[] args) throws Exception {
        data = new JSONObject(Files.readString(Path.of("stubs/server/lodge.json")));
        records = Path.of(args[2]);
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", LodgeServer::handle);
        server.start();
        System.out.println("stub server: listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            // One listener stands for all three hosts, so the Host header alone picks which paths
            // answer, and a path asked of the wrong host gets 404.
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            String type = "application/json; charset=utf-8";
            if (host.equals("phonebook-server.example") && path.startsWith("/photos/")) {
                body = photo(path.substring(8).replaceFirst("\\.jpg$", ""));
                type = "image/jpeg";
            } else if (host.equals("server.example") && path.startsWith("/files/")) {
                body = pdf("https://server.example" + path);
                type = "application/pdf";
            } else if (host.equals(HOSTS.get(path))) {
                Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
                form.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                body = api(path, form).toString().getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    static JSONArray api(String path, Map<String, String> form) throws Exception {
        JSONArray out = new JSONArray();
        if (!signedIn(form.get("username"), form.get("password"))) {
            return out;
        }
        JSONArray members = data.getJSONArray("members");
        switch (path) {
            case "/api/login": {
                JSONArray menu = new JSONArray();
                for (int i = 0; i < data.getJSONArray("menu").length(); i++) {
                    menu.put(new JSONObject().put("baslik", data.getJSONArray("menu").getString(i)));
                }
                JSONArray uyeler = new JSONArray();
                for (int i = 0; i < members.length(); i++) {
                    uyeler.put(listed(members.getJSONObject(i)));
                }
                out.put(new JSONObject().put("menu", menu).put("events", data.getJSONArray("invitations"))
                        .put("duyurular", data.getJSONArray("bulletins")).put("uyeler", uyeler));
                return out;
            }
            case "/api/getBB":
                return data.getJSONArray("bulletins");
            case "/api/getHouses":
                return data.getJSONArray("houses");
            case "/api/getEvents": {
                YearMonth month = YearMonth.now();
                JSONArray events = data.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    int day = Math.min(event.getInt("day"), month.lengthOfMonth());
                    out.put(new JSONObject().put("konu", event.getString("konu")).put("aciklama", event.getString("aciklama"))
                            .put("tarih", month.atDay(day) + " " + event.getString("time")));
                }
                return out;
            }
            case "/api/getStatic": {
                JSONArray statics = data.getJSONArray("statics");
                for (int i = 0; i < statics.length(); i++) {
                    JSONObject page = statics.getJSONObject(i);
                    if (page.getString("id").equals(form.get("staticId"))) {
                        out.put(new JSONObject().put("baslik", page.getString("baslik")).put("icerik", page.getString("icerik")));
                    }
                }
                return out;
            }
            case "/api/eventResponse":
                record("eventResponse: " + form.get("username") + " answered event " + form.get("eventId") + " with " + form.get("response"));
                return out.put(new JSONObject().put("result", "OK"));
            case "/api/push":
                record("push: " + form.get("username") + " registered " + form.get("platform") + " token " + form.get("pushToken"));
                return out.put(new JSONObject().put("result", "OK"));
        }
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            String name = m.getString("ad") + " " + m.getString("soyad");
            if (path.equals("/api/getBlood")) {
                out.put(new JSONObject().put("id", m.getInt("id")).put("ad", m.getString("ad"))
                        .put("soyad", m.getString("soyad")).put("kan", m.getString("kan")));
            } else if (path.equals("/api/phonebookSearch")
                    && name.toLowerCase(TURKISH).contains(form.getOrDefault("search", "").toLowerCase(TURKISH))) {
                out.put(listed(m));
            } else if (path.equals("/api/getMember2") && String.valueOf(m.getInt("id")).equals(form.get("id"))) {
                JSONArray detay = new JSONArray();
                for (int j = 0; j < m.getJSONArray("detay").length(); j++) {
                    JSONObject row = m.getJSONArray("detay").getJSONObject(j);
                    detay.put(new JSONObject().put("c1", row.getString("c1")).put("c2", encrypt(row.getString("c2")))
                            .put("t", row.getString("t")));
                }
                out.put(new JSONObject().put("adsoyad", encrypt(name)).put("mid", encrypt(m.getString("mid"))).put("detay", detay));
            }
        }
        return out;
    }

    static boolean signedIn(String username, String password) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(username) && user.getString("password").equals(password)) {
                return true;
            }
        }
        return false;
    }

    /** A member as the phonebook lists it: id, with name and surname encrypted. */
    static JSONObject listed(JSONObject member) throws Exception {
        return new JSONObject().put("id", member.getInt("id"))
                .put("ad", encrypt(member.getString("ad"))).put("soyad", encrypt(member.getString("soyad")));
    }

    static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return HexFormat.of().formatHex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static synchronized void record(String line) throws IOException {
        System.out.println("stub server: " + line);
        Files.writeString(records, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** A member's photo: a 75x100 JPEG in a colour made from the member's mid, or null for none. */
    static byte[] photo(String mid) throws Exception {
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("mid").equals(mid)) {
                BufferedImage image = new BufferedImage(75, 100, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(0x404040 | (mid.hashCode() & 0x7F7F7F)));
                g.fillRect(0, 0, 75, 100);
                g.setColor(Color.WHITE);
                g.fillOval(20, 15, 35, 40);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                return jpeg.toByteArray();
            }
        }
        return null;
    }

    /** A one-page PDF naming the bulletin whose link this is, or null for none. */
    static byte[] pdf(String link) throws Exception {
        JSONArray bulletins = data.getJSONArray("bulletins");
        for (int i = 0; i < bulletins.length(); i++) {
            JSONObject bulletin = bulletins.getJSONObject(i);
            if (bulletin.getString("link").equals(link)) {
                String text = bulletin.getString("konu").replaceAll("[^ -~]", "?").replaceAll("[()\\\\]", "");
                String stream = "BT /F1 18 Tf 40 100 Td (" + text + ") Tj ET";
                String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                        "<</Type/Page/Parent 2 0 R/MediaBox[0 0 420 200]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                        "<</Length " + stream.length() + ">>stream\n" + stream + "\nendstream",
                        "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
                StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
                StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
                for (int n = 0; n < objects.length; n++) {
                    xref.append(String.format("%010d 00000 n \n", pdf.length()));
                    pdf.append(n + 1).append(" 0 obj\n").append(objects[n]).append("\nendobj\n");
                }
                int start = pdf.length();
                pdf.append(xref).append("trailer<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
                return pdf.toString().getBytes(StandardCharsets.US_ASCII);
            }
        }
        return null;
    }
}
