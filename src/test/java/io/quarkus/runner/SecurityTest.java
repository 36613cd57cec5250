package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Optional;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityTest {

    private static KeyPair keys;

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        System.setProperty("quarkus.oidc.tenant-enabled", "true");
        System.setProperty("quarkus.oidc.client-id", "security");
        // The public key is passed as Base64 of its encoded form, so tokens signed with the
        // matching private key verify without any identity provider. Every property is set before
        // start so that the startup config sees it.
        System.setProperty("quarkus.oidc.public-key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        System.setProperty("quarkus.http.auth.permission.secured.paths", "/secured/*");
        System.setProperty("quarkus.http.auth.permission.secured.policy", "authenticated");
        System.setProperty("quarkus.http.cors", "true");
        TestService.start();
    }

    @AfterAll
    static void stop() {
        TestService.stop();
    }

    /**
     * Signs the claims with RS256 and the generated private key. A negative argument such as -600
     * gives a token that expired ten minutes ago.
     */
    private static String token(long expiresInSeconds) throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setSubject("alice");
        claims.setIssuedAtToNow();
        claims.setExpirationTime(NumericDate.fromSeconds(System.currentTimeMillis() / 1000 + expiresInSeconds));
        JsonWebSignature signature = new JsonWebSignature();
        signature.setPayload(claims.toJson());
        signature.setKey(keys.getPrivate());
        signature.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return signature.getCompactSerialization();
    }

    private static int status(String path, String token) throws Exception {
        HttpRequest.Builder request = TestService.request(path);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return TestService.send(request).statusCode();
    }

    @Test
    void bearerTokensAndPermissionPaths() throws Exception {
        String good = token(300);
        int middle = good.length() / 2;
        // Replaces the middle character, A with B and any other character with A, so the signed
        // content changes and the token no longer verifies.
        String tampered = good.substring(0, middle) + (good.charAt(middle) == 'A' ? 'B' : 'A')
                + good.substring(middle + 1);
        // 404 is RESTEasy's normal answer: the service has no resources
        assertEquals(404, status("/anything", good));
        // A presented token that fails verification gets 401 even on an open path, while a request
        // with no token passes through to RESTEasy.
        assertEquals(401, status("/anything", tampered));
        assertEquals(401, status("/anything", token(-600)));
        assertEquals(404, status("/anything", null));
        // The permission applies only under /secured: there an anonymous request gets 401, and a
        // valid token reaches RESTEasy.
        assertEquals(401, status("/secured/data", null));
        assertEquals(404, status("/secured/data", good));
    }

    @Test
    void corsPreflightIsAnswered() throws Exception {
        assertEquals(Optional.of("http://example.org"),
                TestService.preflight("/q/health").headers().firstValue("Access-Control-Allow-Origin"));
    }
}
