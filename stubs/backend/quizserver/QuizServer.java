/*
 * Stand-in for the app's backend server, which can't be had here: a small working HTTPS server on
 * 127.0.0.1:443 with its own question bank (questions.json), settings (settings.json) and image
 * files (images/), all beside this file. A JVM hosts file (hosts) points the app's two server
 * names at it, and its own keystore (quiz.p12) is the client's trust store too. Each POST is
 * answered by its "action" form field; reports are appended to target/backend-reports.log and kept
 * in memory for the tests.
 */
package quizserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class QuizServer {

    public static final Path DATA = Paths.get("stubs", "backend");
    public static final String IMAGE_PATH = "/projects/lta/TrafficTheoryTest/";
    public static final String FILE_PATH = "https://www.quizhost.example" + IMAGE_PATH;
    private static final Path REPORT_LOG = Paths.get("target", "backend-reports.log");
    private static final int TEST_SIZE = 50;

    /** Each report received, as "ACTION input". */
    public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<>());
    /** How many POSTs have been answered. */
    public static final AtomicInteger ANSWERED = new AtomicInteger();
    /** The serials of the last question set sent, in the order sent. */
    public static volatile List<String> lastQuestionSet = Collections.emptyList();

    private static JSONArray bank;
    private static JSONObject settings;
    private static boolean started;

    private QuizServer() {
    }

    /** Starts the server once; a port already bound by another copy of this class counts as running. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        bank = new JSONArray(read("questions.json"));
        settings = new JSONObject(read("settings.json"));
        char[] password = "quizpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DATA.resolve("quiz.p12").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", QuizServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "QuizServer");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        } catch (BindException alreadyRunning) {
            System.out.println("QuizServer: 127.0.0.1:443 is already bound, taken as running");
        }
        started = true;
    }

    /** The settings the server sends, as read from settings.json. */
    public static JSONObject settings() {
        return settings;
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(IMAGE_PATH)) {
                Path image = DATA.resolve("images").resolve(Paths.get(path.substring(IMAGE_PATH.length())).getFileName().toString());
                if (Files.isRegularFile(image)) {
                    reply(exchange, 200, "image/png", Files.readAllBytes(image));
                } else {
                    reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer = answer(form.get("action"), form.getOrDefault("input", ""));
            if (answer == null) {
                reply(exchange, 400, "text/plain", ("Unknown action: " + form.get("action")).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            }
            ANSWERED.incrementAndGet();
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String answer(String action, String input) throws Exception {
        if ("GET_ANDROID_CONFIG".equals(action)) {
            JSONObject config = new JSONObject(settings.toString());
            config.put("totalNumberOfQuestionsInServer", bank.length());
            return config.toString();
        }
        if ("RETRIEVE_BTT_TEST_QUESTIONS".equals(action)) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < bank.length(); i++) {
                order.add(i);
            }
            Collections.shuffle(order);
            JSONArray result = new JSONArray();
            List<String> serials = new ArrayList<>();
            for (int index : order.subList(0, Math.min(TEST_SIZE, order.size()))) {
                JSONObject question = new JSONObject(bank.getJSONObject(index).toString());
                question.remove("test_fixed_date");
                result.put(question);
                serials.add(question.getString("test_sn"));
            }
            lastQuestionSet = serials;
            return new JSONObject().put("filePath", FILE_PATH).put("result", result).toString();
        }
        if ("GET_QUESTION_ONLY".equals(action)) {
            String serial = new JSONObject(input).optString("test_sn");
            for (int i = 0; i < bank.length(); i++) {
                if (bank.getJSONObject(i).getString("test_sn").equals(serial)) {
                    return bank.getJSONObject(i).toString();
                }
            }
            return new JSONObject().put("status", "ERROR").put("message", "No question " + serial).toString();
        }
        if ("REPORT_SYSTEM_ERROR".equals(action) || "POST_ERROR_IN_QUESTION_WITH_IMAGE".equals(action)
                || "INSERT_ADVERTISEMENT_STATUS".equals(action)) {
            String report = action + " " + input;
            REPORTS.add(report);
            Files.createDirectories(REPORT_LOG.getParent());
            Files.write(REPORT_LOG, (report.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return new JSONObject().put("status", "OK").toString();
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
