/*
 * Stand-in for the outside servers that the program calls: the keyword suggestion service
 * (suggestqueries.google.com), LinkedIn's OAuth 1.0a and share API (api.linkedin.com) and Tumblr's
 * post API (api.tumblr.com). It is not those services: it listens on 127.0.0.1:443 with the
 * certificate in stub.p12, the JVM reaches it through the hosts file and truststore.p12 beside it,
 * and it logs every call on standard output.
 *
 * Start: java stubs/StubServer.java   (from the project's root)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final Path DIR = Path.of(System.getProperty("stubs.dir", "stubs"));
    static final AtomicLong POST_IDS = new AtomicLong(1000);
    static List<String> words;

    public static void main(String[] args) throws Exception {
        words = Files.readAllLines(DIR.resolve("words.txt"));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(DIR.resolve("stub.p12").toFile()), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stand-in listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> oauth = oauthParameters(exchange.getRequestHeaders().getFirst("Authorization"));
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " oauth_token=" + oauth.get("oauth_token"));
            // Suggestions are built from the fixed list in words.txt by suggestionsFor, not from
            // real search data as the public suggestion service does.
            if (path.equals("/complete/search")) {
                String query = parameters(exchange.getRequestURI().getRawQuery()).getOrDefault("q", "");
                String suggestions = suggestionsFor(query).stream().map(StubServer::quote).collect(Collectors.joining(","));
                reply(exchange, 200, "application/json", "[" + quote(query) + ",[" + suggestions + "]]");
            } else if (path.equals("/uas/oauth/requestToken")) {
                String token = issue("rt");
                System.out.println("Approval page: https://api.linkedin.com/uas/oauth/authenticate?oauth_token=" + token);
                reply(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + sign("secret" + token) + "&oauth_callback_confirmed=true");
            } else if (path.equals("/uas/oauth/authenticate")) {
                String token = parameters(exchange.getRequestURI().getRawQuery()).get("oauth_token");
                String page = issued(token, "rt") ? "Your code: <b id=\"code\">" + sign("code" + token) + "</b>" : "Unknown request token";
                reply(exchange, 200, "text/html", "<html><body>" + page + "</body></html>");
            } else if (path.equals("/uas/oauth/accessToken")) {
                String token = oauth.get("oauth_token");
                // Only the token's own hash and the verifier derived from it are checked. The
                // oauth_signature and consumer key are ignored, unlike an OAuth 1.0a server, which
                // rejects a request whose signature does not verify.
                if (!issued(token, "rt") || !sign("code" + token).equals(oauth.get("oauth_verifier"))) {
                    reply(exchange, 401, "text/plain", "oauth_problem=verifier_rejected");
                    return;
                }
                String accessToken = issue("at");
                reply(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=" + sign("secret" + accessToken));
            } else if (path.equals("/v1/people/~/shares")) {
                // Any token made by issue("at") passes here, again without checking the request
                // signature.
                if (!issued(oauth.get("oauth_token"), "at")) {
                    reply(exchange, 401, "application/json", "{\"status\":401,\"message\":\"Invalid access token\"}");
                    return;
                }
                System.out.println("LinkedIn share: " + body);
                long id = POST_IDS.incrementAndGet();
                reply(exchange, 201, "application/json", "{\"updateKey\":\"UPDATE-" + id + "\",\"updateUrl\":\"https://www.linkedin.com/updates?topic=" + id + "\"}");
            } else if (path.matches("/v2/blog/[^/]+/post")) {
                System.out.println("Tumblr post: " + multipartFields(body));
                reply(exchange, 201, "application/json", "{\"meta\":{\"status\":201,\"msg\":\"Created\"},\"response\":{\"id\":" + POST_IDS.incrementAndGet() + "}}");
            } else {
                reply(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** The query's last word completed with the listed words, or, when none completes it, the query followed by each. */
    static List<String> suggestionsFor(String query) {
        String head = query.substring(0, query.lastIndexOf(' ') + 1);
        String last = query.substring(head.length()).toLowerCase();
        List<String> completed = words.stream().filter(w -> w.startsWith(last) && !w.equals(last)).map(w -> head + w).collect(Collectors.toList());
        if (!completed.isEmpty() || last.length() < 2) {
            return completed;
        }
        return words.stream().limit(10).map(w -> query + " " + w).collect(Collectors.toList());
    }

    /** A token is a random part and its signature, so the stand-in knows its own tokens after a restart. */
    static String issue(String kind) throws Exception {
        String random = kind + UUID.randomUUID().toString().replace("-", "");
        return random + "-" + sign(random);
    }

    static boolean issued(String token, String kind) throws Exception {
        return token != null && token.startsWith(kind) && token.endsWith("-" + sign(token.substring(0, token.lastIndexOf('-'))));
    }

    static String sign(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("curation stand-in:" + text).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest, 0, 4);
    }

    static Map<String, String> oauthParameters(String header) {
        Map<String, String> result = new HashMap<>();
        Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
        while (matcher.find()) {
            result.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
        }
        return result;
    }

    static Map<String, String> parameters(String query) {
        Map<String, String> result = new HashMap<>();
        Stream.of(query == null ? new String[0] : query.split("&")).map(p -> p.split("=", 2)).filter(p -> p.length == 2)
                .forEach(p -> result.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8)));
        return result;
    }

    static Map<String, String> multipartFields(String body) {
        Map<String, String> result = new HashMap<>();
        Matcher matcher = Pattern.compile("name=\"([^\"]+)\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
        while (matcher.find()) {
            result.put(matcher.group(1), matcher.group(2));
        }
        return result;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
