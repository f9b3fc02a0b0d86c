package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the partner API that SampleActivity's example calls (first at 203.0.113.10:38065),
 * which can't be had here. Plain HTTP on 127.0.0.1.
 * - POST /api/oauth/token: Basic client credentials, answered with a bearer access_token.
 * - POST /linkage/status: the bearer token, R-API-Key, and R-API-Signature = hex HMAC-SHA256 with the
 *   signature secret over "POST:/linkage/status:TOKEN:hex SHA-256 of the body:R-API-Timestamp";
 *   answered with the linkage fields and a fresh challenge and challengeId, which it also prints as
 *   "challenge CHALLENGE_ID CHALLENGE".
 * Anything else, or a wrong credential, key or signature, is refused with 401.
 *
 * Run: java -cp target/classes:android-all.jar standin.PartnerApi --port PORT --client-id ID
 *        --client-secret SECRET --api-key KEY --signature-secret SECRET
 * It prints "ready" once it listens.
 */
public class PartnerApi {
    private final Map<String, String> options;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    PartnerApi(Map<String, String> options) {
        this.options = options;
    }

    /** The answer's body, or null to refuse. */
    String handle(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (path.equals("/api/oauth/token")) {
            String credentials = options.get("--client-id") + ":" + options.get("--client-secret");
            if (!authorization.equals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))) {
                return null;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return new JSONObject().put("access_token", token).put("token_type", "Bearer").toString();
        }
        String token = authorization.substring(authorization.indexOf(' ') + 1);
        if (!path.equals("/linkage/status") || !authorization.startsWith("Bearer ") || !tokens.contains(token)
                || !options.get("--api-key").equals(exchange.getRequestHeaders().getFirst("R-API-Key"))) {
            return null;
        }
        HexFormat hex = HexFormat.of();
        String stringToSign = "POST:/linkage/status:" + token + ":" + hex.formatHex(MessageDigest.getInstance("SHA-256").digest(body))
                + ":" + exchange.getRequestHeaders().getFirst("R-API-Timestamp");
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(options.get("--signature-secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        if (!hex.formatHex(hmac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8))).equals(exchange.getRequestHeaders().getFirst("R-API-Signature"))) {
            return null;
        }
        byte[] challenge = new byte[24];
        random.nextBytes(challenge);
        String challengeId = UUID.randomUUID().toString();
        String challengeText = hex.formatHex(challenge);
        System.out.println("challenge " + challengeId + " " + challengeText);
        return new JSONObject().put("linkageStatus", false).put("name", "").put("accountNumber", "")
                .put("partnerCompanyCode", "").put("challenge", challengeText).put("challengeId", challengeId)
                .put("mobileNumber", new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("username")).toString();
    }

    void serve(HttpExchange exchange) {
        try (exchange) {
            String answer = handle(exchange, exchange.getRequestBody().readAllBytes());
            byte[] bytes = (answer == null ? "{\"error\":\"unauthorized\"}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 401 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new ConcurrentHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        PartnerApi api = new PartnerApi(options);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(options.get("--port"))), 0);
        http.createContext("/", api::serve);
        http.start();
        System.out.println("ready");
    }
}
