/*
 * Stand-in for the PinkfongID sign-in service (a server that can't be had here), on https at
 * localhost with the key store that the build makes, at the paths PinkfongIDConfig.setBaseUrl builds.
 * The sign-in page takes what the person would type as the query parameter "user".
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignInService {
    /** Seconds an access token lives. */
    public volatile long tokenLifetime = 3600;

    /** Registered users; a sign-up on the page adds one. */
    public final Set<String> users = ConcurrentHashMap.newKeySet();
    private final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> user
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh token -> user
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private static final class Token {
        final String user;
        final String refreshToken;
        final long expiresAt;

        Token(String user, String refreshToken, long expiresAt) {
            this.user = user;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
        }
    }

    public SignInService() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("signin.keystore", "target/localhost.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/androidproxy/", this::page);
        server.createContext("/oauth2/v1/token/", this::token);
        server.createContext("/oauth2/v1/api/userinfo/", this::userInfo);
        server.createContext("/oauth2/v1/logout/", this::logout);
        server.start();
    }

    public String getBaseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The sign-in page (.../login) redirects with a code, or with error=access_denied; .../profile is a plain page. */
    private void page(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (!exchange.getRequestURI().getPath().endsWith("/login")) {
            send(exchange, 200, "<html><body>profile</body></html>");
            return;
        }
        String user = query.get("user");
        if (user != null && "create".equals(query.get("prompt"))) {
            users.add(user);
        }
        String answer;
        if (user != null && users.contains(user)) {
            String code = UUID.randomUUID().toString();
            codes.put(code, user);
            answer = "code=" + code;
        } else {
            answer = "error=access_denied";
        }
        exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?" + answer
                + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
        send(exchange, 302, "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String refreshToken = null;
        String user = null;
        if ("authorization_code".equals(form.get("grant_type"))) {
            user = codes.remove(String.valueOf(form.get("code")));
            refreshToken = UUID.randomUUID().toString();
            if (user != null) refreshTokens.put(refreshToken, user);
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            refreshToken = form.get("refresh_token");
            user = refreshTokens.get(String.valueOf(refreshToken));
        }
        if (user == null) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, new Token(user, refreshToken, System.currentTimeMillis() + tokenLifetime * 1000));
        send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":"
                + tokenLifetime + ",\"refresh_token\":\"" + refreshToken + "\"}");
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        Token token = bearer(exchange);
        if (token == null || token.expiresAt <= System.currentTimeMillis()) {
            send(exchange, 401, "{\"error\":\"invalid_token\"}");
        } else {
            send(exchange, 200, "{\"user\":\"" + token.user + "\"}");
        }
    }

    /** Revokes the Bearer token and its refresh token. */
    private void logout(HttpExchange exchange) throws IOException {
        Token token = bearer(exchange);
        if (token != null) {
            accessTokens.values().removeIf(t -> t.refreshToken.equals(token.refreshToken));
            refreshTokens.remove(token.refreshToken);
        }
        send(exchange, 200, "{}");
    }

    private Token bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7)) : null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> result = new HashMap<>();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", body.startsWith("{") ? "application/json" : "text/html");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
