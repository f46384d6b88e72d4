// Stand-in for the separate local user-manager service the web server signs users in with (tokens, user list, operation logs).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the three calls the web server makes, on 127.0.0.1:
 * <ul>
 * <li>PUT /framework/api/v1.0/users/token/ (header Authorization = token): the user of the token,
 * {"status":0,"info":"success","data":{"id","username","role"}}; 401 {"detail":...} for an unknown token;</li>
 * <li>GET /framework/api/v1.0/users/ (header Authorization = token): all users,
 * {"status":0,"info":"success","data":{"totalcount":n,"users":[...]}}; 401 for an unknown token;</li>
 * <li>POST /framework/api/v1.0/log/operation_logs/: appends the operation log to the log file, one JSON object a
 * line; 401 for an unknown token (the log is still recorded, marked not accepted).</li>
 * </ul>
 * Users and their tokens are kept in a properties file, one user a line: {@code token=id,username,role}
 * (role ROLE_ADMIN or ROLE_USER). A missing file is created with an admin and a user with random tokens.
 * <p>
 * Usage: {@code java stubs/user-manager/UserManagerStub.java [--port 18082] [--users work/um/users.properties]
 * [--log work/um/operation_logs.jsonl] [--ini work/install.ini] [--secure-dir work/secure]}
 * <br>--ini writes HTTP_PORT=port into the ini file the server reads (devkit.config.path);
 * --secure-dir checks that the "random" file named by each operation log exists there (and removes it).
 */
public class UserManagerStub {
    private static final String TOKEN_PATH = "/framework/api/v1.0/users/token/";

    private static final String USERS_PATH = "/framework/api/v1.0/users/";

    private static final String LOG_PATH = "/framework/api/v1.0/log/operation_logs/";

    private static final Pattern RANDOM = Pattern.compile("\"random\"\\s*:\\s*\"([^\"]*)\"");

    private final Map<String, String[]> usersByToken = new LinkedHashMap<>();

    private final Path logFile;

    private final Path secureDir;

    UserManagerStub(Path usersFile, Path logFile, Path secureDir) throws IOException {
        this.logFile = logFile;
        this.secureDir = secureDir;
        if (!Files.exists(usersFile)) {
            createDefaultUsers(usersFile);
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        for (String token : props.stringPropertyNames()) {
            String[] user = props.getProperty(token).split(",");
            if (user.length != 3) {
                throw new IllegalArgumentException("bad user line for token " + token + ": id,username,role expected");
            }
            usersByToken.put(token, new String[] {user[0].trim(), user[1].trim(), user[2].trim()});
        }
        if (logFile.getParent() != null) {
            Files.createDirectories(logFile.getParent());
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(opts.getOrDefault("--port", "18082"));
        Path users = Paths.get(opts.getOrDefault("--users", "work/um/users.properties"));
        Path log = Paths.get(opts.getOrDefault("--log", "work/um/operation_logs.jsonl"));
        Path secure = opts.containsKey("--secure-dir") ? Paths.get(opts.get("--secure-dir")) : null;
        UserManagerStub stub = new UserManagerStub(users, log, secure);

        if (opts.containsKey("--ini")) {
            Path ini = Paths.get(opts.get("--ini"));
            if (ini.getParent() != null) {
                Files.createDirectories(ini.getParent());
            }
            Files.writeString(ini, "HTTP_PORT=" + port + System.lineSeparator(), StandardCharsets.UTF_8);
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext(TOKEN_PATH, stub::token);
        server.createContext(USERS_PATH, stub::users);
        server.createContext(LOG_PATH, stub::operationLog);
        server.start();
        System.out.println("user manager stand-in on 127.0.0.1:" + port + ", users from " + users.toAbsolutePath()
            + ", operation logs to " + log.toAbsolutePath());
        stub.usersByToken.forEach((token, user) ->
            System.out.println("  " + user[1] + " (" + user[2] + ") token: " + token));
    }

    private static void createDefaultUsers(Path usersFile) throws IOException {
        if (usersFile.getParent() != null) {
            Files.createDirectories(usersFile.getParent());
        }
        String content = "# token=id,username,role" + System.lineSeparator()
            + randomToken() + "=1,admin,ROLE_ADMIN" + System.lineSeparator()
            + randomToken() + "=2,user1,ROLE_USER" + System.lineSeparator()
            + randomToken() + "=3,user2,ROLE_USER" + System.lineSeparator();
        Files.writeString(usersFile, content, StandardCharsets.UTF_8);
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private String[] userOf(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null) {
            return null;
        }
        String[] user = usersByToken.get(token.trim());
        if (user == null && token.startsWith("JWT ")) {
            user = usersByToken.get(token.substring(4).trim());
        }
        return user;
    }

    private void token(HttpExchange exchange) throws IOException {
        readBody(exchange);
        if (!"PUT".equals(exchange.getRequestMethod()) || !TOKEN_PATH.equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "{\"detail\":\"not found\"}");
            return;
        }
        String[] user = userOf(exchange);
        if (user == null) {
            send(exchange, 401, "{\"detail\":\"invalid token\"}");
            return;
        }
        send(exchange, 200, "{\"status\":0,\"info\":\"success\",\"data\":" + userJson(user) + "}");
    }

    private void users(HttpExchange exchange) throws IOException {
        readBody(exchange);
        if (!"GET".equals(exchange.getRequestMethod()) || !USERS_PATH.equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "{\"detail\":\"not found\"}");
            return;
        }
        if (userOf(exchange) == null) {
            send(exchange, 401, "{\"detail\":\"invalid token\"}");
            return;
        }
        List<String> users = new ArrayList<>();
        usersByToken.values().forEach(user -> users.add(userJson(user)));
        send(exchange, 200, "{\"status\":0,\"info\":\"success\",\"data\":{\"totalcount\":" + users.size()
            + ",\"users\":[" + String.join(",", users) + "]}}");
    }

    private void operationLog(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        if (!"POST".equals(exchange.getRequestMethod()) || !LOG_PATH.equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "{\"detail\":\"not found\"}");
            return;
        }
        String[] user = userOf(exchange);
        Boolean isRandomFound = null;
        Matcher matcher = RANDOM.matcher(body);
        if (secureDir != null && matcher.find()) {
            Path random = secureDir.resolve(matcher.group(1)).normalize();
            isRandomFound = random.startsWith(secureDir.normalize()) && Files.isRegularFile(random);
            if (isRandomFound) {
                Files.deleteIfExists(random);
            }
        }
        boolean isAccepted = user != null && !Boolean.FALSE.equals(isRandomFound);
        String line = "{\"time\":\"" + Instant.now() + "\",\"user\":" + (user == null ? "null" : quote(user[1]))
            + ",\"accepted\":" + isAccepted + (isRandomFound == null ? "" : ",\"randomFound\":" + isRandomFound)
            + ",\"log\":" + (body.isBlank() ? "null" : body.trim()) + "}" + System.lineSeparator();
        synchronized (this) {
            try (Writer writer = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                writer.write(line);
            }
        }
        if (user == null) {
            send(exchange, 401, "{\"detail\":\"invalid token\"}");
        } else if (!isAccepted) {
            send(exchange, 403, "{\"detail\":\"permission check file not found\"}");
        } else {
            send(exchange, 200, "{\"status\":0,\"info\":\"success\"}");
        }
    }

    private static String userJson(String[] user) {
        return "{\"id\":" + quote(user[0]) + ",\"username\":" + quote(user[1]) + ",\"role\":" + quote(user[2]) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
