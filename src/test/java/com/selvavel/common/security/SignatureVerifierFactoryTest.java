/*
 * Tests the signature verifiers that SignatureVerifierFactory builds from a PEM public key and
 * from a PEM X.509 certificate. assertVerifies signs one token with the matching RSA private key,
 * which must verify, and one with an unrelated key, which must throw InvalidSignatureException.
 * The certificate and its key come from the JDK keytool, run in a temporary directory. The
 * verifier built with a stored key string also reports whether a given key string differs from the
 * one it was built with.
 */
package com.selvavel.common.security;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.InvalidSignatureException;
import org.springframework.security.jwt.crypto.sign.RsaSigner;
import org.springframework.security.jwt.crypto.sign.SignatureVerifier;

class SignatureVerifierFactoryTest {

    private final SignatureVerifierFactory factory = new SignatureVerifierFactory();

    private static String publicKeyPem(PublicKey key) {
        // The MIME encoder breaks the body into 76-character lines, as PEM files do.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded()) + "\n-----END PUBLIC KEY-----\n";
    }

    private static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static void assertVerifies(SignatureVerifier verifier, RSAPrivateKey signingKey, RSAPrivateKey otherKey) {
        String token = JwtHelper.encode("{\"sub\":\"bob\"}", new RsaSigner(signingKey)).getEncoded();
        assertDoesNotThrow(() -> JwtHelper.decodeAndVerify(token, verifier));
        String forged = JwtHelper.encode("{\"sub\":\"bob\"}", new RsaSigner(otherKey)).getEncoded();
        // A token signed by a different key must be rejected even though its content is identical.
        assertThrows(InvalidSignatureException.class, () -> JwtHelper.decodeAndVerify(forged, verifier));
    }

    @Test
    void verifierFromPublicKeyPem() throws Exception {
        KeyPair keys = rsaKeyPair();
        KeyPair other = rsaKeyPair();
        String pem = publicKeyPem(keys.getPublic());
        assertVerifies(factory.getRsaVerifier(pem), (RSAPrivateKey) keys.getPrivate(), (RSAPrivateKey) other.getPrivate());

        // The second argument is the key text recorded with the verifier. verifierUsesOldPublicKey
        // returns false for that same text and true for any other.
        SelvavelRsaSignatureVerifier verifier = factory.getRsaVerifierWithPublicKey(pem, "stored");
        assertVerifies(verifier, (RSAPrivateKey) keys.getPrivate(), (RSAPrivateKey) other.getPrivate());
        assertFalse(verifier.verifierUsesOldPublicKey("stored"));
        assertTrue(verifier.verifierUsesOldPublicKey("rotated"));
    }

    @Test
    void verifierFromCertificatePem(@TempDir Path dir) throws Exception {
        Path keystore = dir.resolve("keys.p12");
        Path certificate = dir.resolve("cert.pem");
        // keytool creates a 2048-bit RSA key pair with a self-signed certificate for CN=jwt, valid
        // for one day, in a PKCS12 store.
        keytool("-genkeypair", "-alias", "jwt", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=jwt", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit");
        // -rfc writes the certificate as PEM text, the form the factory parses.
        keytool("-exportcert", "-rfc", "-alias", "jwt", "-keystore", keystore.toString(), "-storepass", "changeit", "-file", certificate.toString());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        RSAPrivateKey privateKey = (RSAPrivateKey) store.getKey("jwt", "changeit".toCharArray());
        String pem = Files.readString(certificate);

        // The parsed certificate's subject matches the -dname given to keytool.
        assertEquals("CN=jwt", factory.toX509Certificate(pem).getSubjectX500Principal().getName());
        assertVerifies(factory.getVerifier(pem), privateKey, (RSAPrivateKey) rsaKeyPair().getPrivate());
    }

    private static void keytool(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        // The keytool used is the one from the running JDK's java.home, so the PATH plays no part.
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        // stderr is merged into stdout, and all output is read before waitFor, so a full pipe
        // can't block the process. A nonzero exit code fails the test with that output as the
        // message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }
}
