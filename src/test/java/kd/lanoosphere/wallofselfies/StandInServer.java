package kd.lanoosphere.wallofselfies;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import kd.lanoosphere.wallofselfies.beans.Category;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Starts the stand-in API server (stubs/wos_server.py) once per test JVM on a free port of
 * 127.0.0.1, points the wos.urlBase setting at it, and offers the few calls tests use to set up
 * their data and wait for the app's asynchronous answers.
 */
public final class StandInServer {

    private static int users;

    private StandInServer() {
    }

    /** The server's base URL; starts it on first use. Call before the app touches WoSDatas. */
    public static synchronized String url() {
        String url = System.getProperty("wos.urlBase");
        if (url != null) {
            return url;
        }
        try {
            new File("target").mkdirs();
            final Process p = new ProcessBuilder("python3", "stubs/wos_server.py", "--port", "0")
                    .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/wos-server.log")))
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            String line = out.readLine();
            if (line == null || !line.startsWith("listening on ")) {
                throw new IllegalStateException("stand-in server did not start: " + line);
            }
            Thread drain = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                    }
                } catch (Exception ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            url = line.substring("listening on ".length()).trim();
            System.setProperty("wos.urlBase", url);
            return url;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON call to the server as another client would make it; answers the parsed body. */
    public static JSONObject call(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Token token=\"" + token + "\"");
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(b);
        }
        String s = b.toString(StandardCharsets.UTF_8);
        return new JSONObject(s.isEmpty() ? "{}" : s);
    }

    /**
     * Registers a new user by email (the password is sent as its SHA-256 hex, as the app does) under
     * a name made unique for this JVM, and answers the server's {"user", "categories"}.
     */
    public static JSONObject register(String name, String password) throws Exception {
        String username = name + (++users);
        JSONObject body = new JSONObject()
                .put("username", username).put("displayName", name + " Name")
                .put("email", username + "@example.org").put("password", WoShHelper.toSHA256(password))
                .put("country", "France").put("town", "Lyon").put("lang", "FR");
        return call("POST", "/api/register", body, null);
    }

    /** Registers a user and signs the app in as it, as a login answer does; answers its user JSON. */
    public static JSONObject signIn(String name) throws Exception {
        JSONObject answer = register(name, "secret");
        WOS.user = new User(answer.getJSONObject("user"));
        WOS.categories = new LinkedList<Category>();
        JSONArray categories = answer.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            WOS.categories.add(new Category(categories.getJSONObject(i).getJSONObject("category")));
        }
        return answer.getJSONObject("user");
    }

    /**
     * Stops the category walls that a MainActivity of this test started: the app cancels their
     * cycles only when the views leave the window, which a test's activity never does unless it is
     * destroyed, so they would go on downloading through the app's one HTTP client during later
     * tests; a cycle whose list is empty stops at its next turn.
     */
    public static void stopCategoryWalls() {
        for (Category c : WOS.categories) {
            c.getImages().clear();
        }
    }

    /** A small PNG picture of one colour. */
    public static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Uploads a small picture as a selfie of the user in a category, with a description. */
    public static JSONObject upload(JSONObject user, String categoryId, String description, byte[] picture) throws Exception {
        String boundary = "----wos" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"user_id", user.getString("id")}, {"category_id", categoryId}, {"comments", description}};
        for (String[] f : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(picture);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(url() + "/api/selfies").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Token token=\"" + user.getString("token") + "\"");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toByteArray());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        c.getInputStream().transferTo(b);
        return new JSONObject(b.toString(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, as the app's HTTP answers arrive. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
