package standin;

import com.evderex.mobile.DYMobileUtils;
import com.evderex.mobile.crypto.Convertable;
import com.evderex.mobile.crypto.Converter;
import com.evderex.mobile.crypto.ErrorException;
import com.evderex.mobile.crypto.HashUtils;
import com.evderex.mobile.crypto.NativeCrypto;
import com.evderex.mobile.crypto.aesgcm.AESGCM;
import com.evderex.mobile.crypto.dycrypto.DYCrypto;
import com.evderex.mobile.crypto.ecdsa.ECDSA;
import com.evderex.mobile.crypto.ecdsa.ECDSAKey;
import com.evderex.mobile.crypto.ecdsa.ECDSAKeyRefresh;
import com.evderex.mobile.crypto.misc.RingLWEKey;
import com.evderex.mobile.crypto.rsa.RSAKey;
import com.evderex.mobile.crypto.rsa.RSAKeyRefresh;
import com.evderex.mobile.crypto.rsa.RSASignPKCS1WithAutoRefresh;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the two-party signing server (BraviNor.BLU_COT_SERVER), which can't be had here.
 * It plays the server's half of each action the SDK sends, with the SDK's own classes, and keeps
 * each token's state (secure-messaging key, counter, h, device key, key share) by uid.
 *
 * Run: java -Djava.library.path=target/native -cp target/classes:android-all.jar standin.SigningServer
 *        --keystore KEYSTORE.p12 --password PASSWORD [--port 443] [--pow COMPLEXITY]
 *        [--info bad-signature|expired]
 * The keystore's key serves TLS and signs the server info. It prints "ready" once it listens.
 */
public class SigningServer {
    private static final Set<String> SIGNED_ACTIONS = Set.of("rsa/sign", "rsa/proxysign", "changeauth", "ecdsa/sign1");
    /** The actions the SDK sends with the caller's own credentials; the others carry none. */
    private static final Set<String> CREDENTIAL_ACTIONS = Set.of("rsa/sign", "rsa/proxysign", "changeauth", "ecdsa/sign1", "ecdsa/sign2", "ecdsa/sign3");

    /** What the server keeps for one token. */
    static class Token {
        byte[] km;
        int keyVersion;
        int counter;
        byte[] h;
        PublicKey verifyKey;
        JSONObject credentialsData;
        RSAKey rsa;
        byte[] ecdsa;
        boolean ecdsaProofs;
        byte[] state;
    }

    /**
     * A version-0 struct of byte[] fields: the secure-messaging envelope (body, nonce, tag, aad),
     * RSAKeyRefresh's Response (share) and the proxy sign Response (auxShare, share).
     */
    static class Fields implements Convertable {
        final byte[][] fields;

        Fields(byte[]... fields) {
            this.fields = fields;
        }

        @Override
        public void convert(Converter converter) throws ErrorException {
            int scope = converter.beginStruct();
            converter.convertVersion((byte) 0);
            for (int i = 0; i < fields.length; i++) {
                fields[i] = converter.convert(fields[i]);
            }
            converter.endStruct(scope);
        }
    }

    /** RSASignPKCS1ProxyWithAutoRefresh's Request, whose fields the rsa package keeps to itself. */
    static class ProxySignRequest implements Convertable {
        int hashType;
        byte[] message, signature, requestSeed;
        boolean requestNegative;

        @Override
        public void convert(Converter converter) throws ErrorException {
            int scope = converter.beginStruct();
            converter.convertVersion((byte) 0);
            hashType = converter.convert(hashType);
            message = converter.convert(message);
            signature = converter.convert(signature);
            requestNegative = converter.convert(requestNegative);
            requestSeed = converter.convert(requestSeed);
            converter.endStruct(scope);
        }
    }

    /** A refused request: the status code the client maps, and a message. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    final Set<String> challenges = ConcurrentHashMap.newKeySet();
    final NativeCrypto.ECKey eciesKey = new NativeCrypto.ECKey();
    final RingLWEKey pqcKey = new RingLWEKey();
    final KeyPair settingsKey;
    final PrivateKey infoKey;
    final int powComplexity;
    final String info;
    final String infoSignature;
    final String clientSettings;
    final byte[] ecdsaProtoParams;

    SigningServer(PrivateKey infoKey, int powComplexity, boolean badInfoSignature, boolean infoExpired) throws Exception {
        this.infoKey = infoKey;
        this.powComplexity = powComplexity;
        eciesKey.generate(NativeCrypto.getP256());
        pqcKey.generate();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        settingsKey = generator.generateKeyPair();

        JSONObject infoJson = new JSONObject();
        infoJson.put("key1", DYMobileUtils.bytesToHex(eciesKey.getPublicKey().toDer()));
        infoJson.put("pqc-key", DYMobileUtils.bytesToHex(pqcKey.getPubKey()));
        ecdsaProtoParams = ecdsaProtoParams();
        infoJson.put("ecdsa", DYMobileUtils.bytesToHex(ecdsaProtoParams));
        infoJson.put("clientSettingsKey", DYMobileUtils.bytesToHex(toDer((ECPublicKey) settingsKey.getPublic())));
        infoJson.put("expiry", System.currentTimeMillis() + (infoExpired ? -60_000L : 24 * 3600_000L));
        info = infoJson.toString();
        byte[] signature = sign("SHA256withRSA", infoKey, info);
        if (badInfoSignature) {
            signature[signature.length - 1] ^= 1;
        }
        infoSignature = DYMobileUtils.bytesToHex(signature);

        JSONObject settings = new JSONObject();
        if (powComplexity > 0) {
            settings.put("pow_required", true);
        }
        JSONObject wrapper = new JSONObject();
        wrapper.put("settings", settings.toString());
        wrapper.put("signature", DYMobileUtils.bytesToHex(sign("SHA256withECDSA", settingsKey.getPrivate(), settings.toString())));
        clientSettings = wrapper.toString();
    }

    /**
     * ECDSAProtoParams in its layout (its fields are the ecdsa package's own): a 1024-bit safe
     * prime modulus and two random squares modulo it, made once per server.
     */
    static byte[] ecdsaProtoParams() throws ErrorException {
        NativeCrypto.BigNum modulus = NativeCrypto.BigNum.generatePrime(1024, true);
        NativeCrypto.BigNum base1 = NativeCrypto.BigNum.randRange(modulus).powMod(2, modulus);
        NativeCrypto.BigNum base2 = NativeCrypto.BigNum.randRange(modulus).powMod(2, modulus);
        return Converter.convert(converter -> {
            int scope = converter.beginStruct();
            converter.convertVersion((byte) 0);
            NativeCrypto.BigNum.convertBigNum(converter, modulus);
            NativeCrypto.BigNum.convertBigNum(converter, base1);
            NativeCrypto.BigNum.convertBigNum(converter, base2);
            converter.endStruct(scope);
        });
    }

    /** The key1 form: an OCTET STRING holding the uncompressed point, 04 41 04 X Y. */
    static byte[] toDer(ECPublicKey key) {
        byte[] der = new byte[67];
        der[0] = 0x04;
        der[1] = 0x41;
        der[2] = 0x04;
        copyRight(key.getW().getAffineX(), der, 3, 32);
        copyRight(key.getW().getAffineY(), der, 35, 32);
        return der;
    }

    static void copyRight(BigInteger value, byte[] to, int offset, int len) {
        byte[] bytes = value.toByteArray();
        int n = Math.min(bytes.length, len);
        System.arraycopy(bytes, bytes.length - n, to, offset + len - n, n);
    }

    static byte[] sign(String algorithm, PrivateKey key, String text) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return signature.sign();
    }

    JSONObject values() throws Exception {
        JSONObject values = new JSONObject();
        values.put("info", info);
        values.put("signature", infoSignature);
        values.put("clientsettings", clientSettings);
        return values;
    }

    static JSONObject reply(int code, String message, JSONObject values) throws Exception {
        JSONObject status = new JSONObject();
        status.put("code", code);
        status.put("message", message);
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        reply.put("values", values != null ? values : new JSONObject());
        return reply;
    }

    /** Answers one action; a Refusal becomes an error reply with its code. */
    JSONObject handle(String action, JSONObject body) throws Throwable {
        try {
            switch (action) {
                case "info":
                    return reply(0, "ok", values());
                case "challenge": {
                    if (powComplexity == 0) {
                        return reply(-9, "proof of work is disabled", values());
                    }
                    String challenge = DYMobileUtils.BytesToBase64(DYCrypto.generateRandomBytes(16));
                    challenges.add(challenge);
                    JSONObject values = new JSONObject();
                    values.put("challenge", challenge);
                    values.put("complexity", powComplexity);
                    return reply(0, "ok", values);
                }
                case "rsa/enroll":
                case "ecdsa/enroll":
                    return enroll(action, body);
                default:
                    return operate(action, body);
            }
        } catch (Refusal refusal) {
            return reply(refusal.code, refusal.getMessage(), refusal.code == -7 || refusal.code == -8 ? values() : null);
        }
    }

    /** Opens the enrollment envelope (ECIES to key1, or Ring-LWE with pqc) and makes the token. */
    JSONObject enroll(String action, JSONObject body) throws Throwable {
        byte[] sealed = DYMobileUtils.Base64ToBytes(body.getString("request"));
        byte[] opened;
        if (body.optBoolean("pqc")) {
            byte[] secret = pqcKey.decapsulate(DYMobileUtils.Base64ToBytes(body.getString("keyOut")));
            opened = new byte[sealed.length];
            if (secret == null || !AESGCM.decryptAesGcm(secret, sealed, DYMobileUtils.Base64ToBytes(body.getString("iv")),
                    DYMobileUtils.Base64ToBytes(body.getString("tag")), opened)) {
                throw new Refusal(-2, "enrollment envelope does not open");
            }
        } else {
            opened = AESGCM.ECIESDecrypt(eciesKey, null, sealed);
            if (opened == null) {
                throw new Refusal(-2, "enrollment envelope does not open");
            }
        }
        JSONObject request = new JSONObject(new String(opened, StandardCharsets.UTF_8));
        if (powComplexity > 0) {
            if (!request.has("challenge")) {
                throw new Refusal(-8, "proof of work missing");
            }
            byte[] hash = HashUtils.calcSHA256(DYMobileUtils.concatByteArrays(
                    DYMobileUtils.Base64ToBytes(request.getString("challenge")), DYMobileUtils.Base64ToBytes(request.getString("solution"))));
            if (!challenges.remove(request.getString("challenge")) || new BigInteger(1, hash).bitLength() > 256 - powComplexity) {
                throw new Refusal(-2, "proof of work does not hold");
            }
        }
        JSONObject security = request.getJSONObject("enrollmentSecurityData");
        Token token = new Token();
        token.km = DYMobileUtils.Base64ToBytes(security.getString("km"));
        token.h = DYMobileUtils.Base64ToBytes(security.getString("h"));
        token.credentialsData = security.optJSONObject("credentialsData");
        if (security.has("verifyKey")) {
            token.verifyKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(DYMobileUtils.Base64ToBytes(security.getString("verifyKey"))));
        }
        String uid = request.getString("uid");
        byte[][] opening = open(token, uid, DYMobileUtils.Base64ToBytes(request.getString("encryptedData")));
        JSONObject data = new JSONObject(new String(opening[0], StandardCharsets.UTF_8));
        check(token, data, true);

        JSONObject payload = data.getJSONObject("payload");
        JSONObject answer = new JSONObject();
        if (action.equals("ecdsa/enroll")) {
            byte[][] generated = ECDSA.generateECDSAGenerationResponse(DYMobileUtils.Base64ToBytes(payload.getString("request")));
            token.ecdsa = generated[1];
            token.ecdsaProofs = payload.getBoolean("with_proofs");
            answer.put("response", DYMobileUtils.BytesToBase64(generated[0]));
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            RSAPrivateCrtKey full = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
            RSAKey.Split split = RSAKey.splitKey(full);
            token.rsa = new RSAKey();
            token.rsa.setKey(full.getModulus(), full.getPublicExponent(), split.remainderShare);
            DYCrypto.BigIntConverter converter = new DYCrypto.BigIntConverter();
            answer.put("d1", DYMobileUtils.BytesToBase64(converter.convert(split.randomShare)));
            answer.put("n", DYMobileUtils.BytesToBase64(converter.convert(full.getModulus())));
            answer.put("e", DYMobileUtils.BytesToBase64(converter.convert(full.getPublicExponent())));
        }
        tokens.put(uid, token);
        return seal(token, uid, opening[1], answer);
    }

    /** A request of an enrolled token: checks it, runs the action, seals the answer. */
    JSONObject operate(String action, JSONObject body) throws Throwable {
        String uid = body.getString("uid");
        Token token = tokens.get(uid);
        if (token == null) {
            throw new Refusal(-5, "unknown token");
        }
        if (body.getInt("keyVersion") != token.keyVersion) {
            throw new Refusal(-2, "key version mismatch");
        }
        byte[] encrypted = DYMobileUtils.Base64ToBytes(body.getString("encryptedData"));
        if (token.verifyKey != null && SIGNED_ACTIONS.contains(action)) {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(token.verifyKey);
            signature.update(DYMobileUtils.concatByteArrays(action.getBytes(StandardCharsets.UTF_8), uid.getBytes(StandardCharsets.UTF_8),
                    new byte[] {(byte) (token.keyVersion >>> 24), (byte) (token.keyVersion >>> 16), (byte) (token.keyVersion >>> 8), (byte) token.keyVersion},
                    encrypted));
            if (!body.has("signature") || !signature.verify(DYMobileUtils.Base64ToBytes(body.getString("signature")))) {
                throw new Refusal(-2, "device signature does not verify");
            }
        }
        byte[][] opening = open(token, uid, encrypted);
        JSONObject data = new JSONObject(new String(opening[0], StandardCharsets.UTF_8));
        check(token, data, CREDENTIAL_ACTIONS.contains(action));
        JSONObject payload = data.getJSONObject("payload");
        JSONObject answer = new JSONObject();
        switch (action) {
            case "rsa/sign": {
                RSASignPKCS1WithAutoRefresh.Request request = new RSASignPKCS1WithAutoRefresh.Request(0, null, false, null) { };
                Converter.convert(request, DYMobileUtils.Base64ToBytes(payload.getString("request")));
                answer.put("response", DYMobileUtils.BytesToBase64(Converter.convert(new RSASignPKCS1WithAutoRefresh(token.rsa).response(request))));
                break;
            }
            case "rsa/proxysign": {
                // No server half in the SDK: complete the client's partial signature with this
                // share and check it, then refresh this share with the client's seed and the
                // opposite sign. The answer carries the completed signature as auxShare.
                ProxySignRequest request = new ProxySignRequest();
                Converter.convert(request, DYMobileUtils.Base64ToBytes(payload.getString("request")));
                BigInteger n = token.rsa.getN();
                BigInteger padded = new BigInteger(1, RSASignPKCS1WithAutoRefresh.pad(request.message, request.hashType, token.rsa.getSize()));
                BigInteger signature = new BigInteger(1, request.signature).multiply(padded.modPow(token.rsa.getD(), n)).mod(n);
                if (!signature.modPow(token.rsa.getE(), n).equals(padded)) {
                    throw new Refusal(-2, "partial signature does not complete");
                }
                Fields refresh = new Fields((byte[]) null);
                Converter.convert(refresh, Converter.convert(new RSAKeyRefresh(token.rsa).response(
                        new RSAKeyRefresh.Request(request.requestNegative, request.requestSeed) { })));
                byte[] full = new byte[token.rsa.getSize()];
                copyRight(signature, full, 0, full.length);
                answer.put("response", DYMobileUtils.BytesToBase64(Converter.convert(new Fields(full, refresh.fields[0]))));
                break;
            }
            case "rsa/refresh": {
                RSAKeyRefresh.Request request = new RSAKeyRefresh.Request(false, null) { };
                Converter.convert(request, DYMobileUtils.Base64ToBytes(payload.getString("request")));
                answer.put("response", DYMobileUtils.BytesToBase64(Converter.convert(new RSAKeyRefresh(token.rsa).response(request))));
                break;
            }
            case "ecdsa/sign1": {
                // The server holds the Paillier private key: it plays the signing protocol's
                // requesting side, the device the responding side.
                byte[][] request = ECDSA.signECDSARequest1(DYMobileUtils.Base64ToBytes(payload.getString("data")), ecdsaProtoParams, token.ecdsa);
                token.state = request[0];
                answer.put("request", DYMobileUtils.BytesToBase64(request[1]));
                break;
            }
            case "ecdsa/sign2": {
                byte[][] request = ECDSA.signECDSARequest2(ecdsaProtoParams, token.ecdsa, token.state, DYMobileUtils.Base64ToBytes(payload.getString("response")));
                token.state = request[0];
                answer.put("request", DYMobileUtils.BytesToBase64(request[1]));
                break;
            }
            case "ecdsa/sign3": {
                byte[][] evaluated = ECDSA.signECDSAEvaluate(ecdsaProtoParams, token.ecdsa, token.state, DYMobileUtils.Base64ToBytes(payload.getString("response")));
                token.ecdsa = evaluated[0];
                answer.put("signature", DYMobileUtils.BytesToBase64(evaluated[1]));
                break;
            }
            case "ecdsa/refresh1": {
                ECDSAKeyRefresh refresh = new ECDSAKeyRefresh(ecdsaKey(token.ecdsa));
                answer.put("request", DYMobileUtils.BytesToBase64(Converter.convert(refresh.request1(token.ecdsaProofs))));
                token.state = Converter.convert(refresh);
                break;
            }
            case "ecdsa/refresh2": {
                ECDSAKeyRefresh refresh = new ECDSAKeyRefresh(ecdsaKey(token.ecdsa));
                Converter.convert(refresh, token.state);
                ECDSAKeyRefresh.Response1 response = new ECDSAKeyRefresh.Response1();
                Converter.convert(response, DYMobileUtils.Base64ToBytes(payload.getString("response")));
                answer.put("request", DYMobileUtils.BytesToBase64(Converter.convert(refresh.request2(response))));
                token.state = Converter.convert(refresh);
                break;
            }
            case "ecdsa/refresh3": {
                ECDSAKeyRefresh refresh = new ECDSAKeyRefresh(ecdsaKey(token.ecdsa));
                Converter.convert(refresh, token.state);
                ECDSAKeyRefresh.Response2 response = new ECDSAKeyRefresh.Response2();
                Converter.convert(response, DYMobileUtils.Base64ToBytes(payload.getString("response")));
                refresh.evaluate(response);
                token.ecdsa = Converter.convert(refresh.getKey());
                break;
            }
            case "rsa/delete":
            case "ecdsa/delete":
                tokens.remove(uid);
                return reply(0, "ok", null);
            case "changeauth":
                token.h = DYMobileUtils.Base64ToBytes(payload.getString("newValue"));
                break;
            default:
                throw new Refusal(-1, "unknown action " + action);
        }
        return seal(token, uid, opening[1], answer);
    }

    static ECDSAKey ecdsaKey(byte[] bytes) throws ErrorException {
        ECDSAKey key = new ECDSAKey();
        Converter.convert(key, bytes);
        return key;
    }

    /** Checks the counter of a decrypted request and, where it carries them, h and the LDAP credentials. */
    static void check(Token token, JSONObject data, boolean credentials) throws Exception {
        if (data.getInt("counter") <= token.counter) {
            throw new Refusal(-2, "replayed counter");
        }
        if (credentials && !Arrays.equals(token.h, DYMobileUtils.Base64ToBytes(data.getString("h")))) {
            throw new Refusal(-3, "invalid credentials");
        }
        if (credentials && token.credentialsData != null && data.has("username") && !(data.getString("username").equals(token.credentialsData.getString("username"))
                && data.getString("password").equals(token.credentialsData.getString("password")))) {
            throw new Refusal(-3, "invalid credentials");
        }
        token.counter = data.getInt("counter");
    }

    /** Decrypts a secure-messaging request with the token's km: {plaintext, the client's refresh}. */
    static byte[][] open(Token token, String uid, byte[] encrypted) throws Exception {
        Fields envelope = new Fields(null, null, null, null);
        Converter.convert(envelope, encrypted);
        byte[] out = new byte[envelope.fields[0].length];
        if (out.length < 32 || !AESGCM.decryptAesGcm(token.km, envelope.fields[0], envelope.fields[1], envelope.fields[2], out, uid.getBytes(StandardCharsets.UTF_8))) {
            throw new Refusal(-2, "secure message does not open");
        }
        return new byte[][] {Arrays.copyOf(out, out.length - 32), Arrays.copyOfRange(out, out.length - 32, out.length)};
    }

    /** Encrypts the answer for the client and moves km and the key version on, as the client does. */
    static JSONObject seal(Token token, String uid, byte[] clientRefresh, JSONObject answer) throws Throwable {
        byte[][] sealed = AESGCM.encryptWithAutoRefresh(token.km, answer.toString().getBytes(StandardCharsets.UTF_8), uid.getBytes(StandardCharsets.UTF_8));
        token.km = HashUtils.genSharedRandom(clientRefresh, sealed[1], 32);
        token.keyVersion++;
        JSONObject values = new JSONObject();
        values.put("payload", DYMobileUtils.BytesToBase64(sealed[0]));
        return reply(0, "ok", values);
    }

    void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            int api = path.indexOf("/api/");
            String action = path.substring(path.indexOf('/', api + 5) + 1);
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer;
            synchronized (this) {
                answer = handle(action, new JSONObject(text.isEmpty() ? "{}" : text));
            }
            respond(exchange, 200, answer.toString());
        } catch (Throwable e) {
            respond(exchange, 500, String.valueOf(e));
        }
    }

    static void respond(HttpExchange exchange, int code, String text) {
        try {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new ConcurrentHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        char[] password = options.get("--password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(options.get("--keystore"))) {
            keyStore.load(in, password);
        }
        String alias = keyStore.aliases().nextElement();
        SigningServer server = new SigningServer((PrivateKey) keyStore.getKey(alias, password),
                Integer.parseInt(options.getOrDefault("--pow", "0")),
                "bad-signature".equals(options.get("--info")), "expired".equals(options.get("--info")));

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(options.getOrDefault("--port", "443"))), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", server::serve);
        https.start();
        System.out.println("ready");
    }
}
