/*
 * Builds RSA signature verifiers for Spring Security JWT from PEM text holding either a bare
 * public key or an X.509 certificate. Every path strips the matching PEM marker lines,
 * Base64-decodes what remains to DER bytes, then has the JDK KeyFactory or CertificateFactory
 * build the key or certificate. The only shared state is the codec field, which all calls use for
 * decoding.
 */
package com.selvavel.common.security;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.springframework.security.jwt.crypto.sign.RsaVerifier;
import org.springframework.security.jwt.crypto.sign.SignatureVerifier;

public class SignatureVerifierFactory {
    
    /**
     * The certificate pair is stripped by getVerifier and toX509Certificate. The public-key pair
     * is stripped by parsePemToRsaPublicKey.
     */
    private static final String CERTIFICATE_PEM_HEADER = "-----BEGIN CERTIFICATE-----";
    private static final String CERTIFICATE_PEM_FOOTER = "-----END CERTIFICATE-----";

    private static final String PUBLIC_KEY_PEM_HEADER = "-----BEGIN PUBLIC KEY-----";
    private static final String PUBLIC_KEY_PEM_FOOTER = "-----END PUBLIC KEY-----";
    
    /**
     * URL-safe Base64 codec.
     */
    private Base64 base64 = new Base64(true);
    
    /**
     * Expects a public key PEM block, not a certificate. A certificate's DER is not a bare
     * SubjectPublicKeyInfo, so passing one here makes createPublicKey throw
     * InvalidKeySpecException.
     */
    public SignatureVerifier getRsaVerifier(String publicKeyPEM) throws NoSuchAlgorithmException, InvalidKeySpecException{
        RSAPublicKey publicKey = parsePemToRsaPublicKey(publicKeyPEM);
        return new RsaVerifier(publicKey);
    }
    
    /**
     * Only the first argument is parsed into the key. The second is stored unparsed for later
     * comparison through verifierUsesOldPublicKey.
     */
    public SelvavelRsaSignatureVerifier getRsaVerifierWithPublicKey(String decryptedPublicKey, String encryptedPublicKey) throws InvalidKeySpecException, NoSuchAlgorithmException{
        RSAPublicKey rsaPublicKey = parsePemToRsaPublicKey(decryptedPublicKey);
        return new SelvavelRsaSignatureVerifier(rsaPublicKey,encryptedPublicKey);
    }
    
    private RSAPublicKey parsePemToRsaPublicKey(String publicKeyPEM) throws InvalidKeySpecException, NoSuchAlgorithmException {
        byte[] publicKeyDER = convertPemToDer(publicKeyPEM, PUBLIC_KEY_PEM_HEADER, PUBLIC_KEY_PEM_FOOTER);
        return createPublicKey(publicKeyDER);
    }
    
    private byte[] convertPemToDer(String pemContent, String pemHeader, String pemFooter){
        String base64Verifier = toRawBase64(pemContent, pemHeader, pemFooter);
        // Commons Codec decoding skips characters outside the Base64 alphabet. Line breaks and
        // spaces left between the markers therefore do not stop the decode.
        return base64.decode(base64Verifier);
    }
    
    /**
     * Only these exact marker strings are removed. Any other surrounding text is passed on to the
     * decoder as it stands.
     */
    private String toRawBase64(String pemVerifier, String pemHeader, String pemFooter){
        // String.replace removes every occurrence of the marker, not just the first.
        pemVerifier = pemVerifier.replace(pemHeader, "");
        return pemVerifier.replace(pemFooter, "");
    }
    
    /**
     * The bytes must be an X.509 SubjectPublicKeyInfo structure. Malformed or non-RSA data makes
     * generatePublic throw InvalidKeySpecException.
     */
    private RSAPublicKey createPublicKey(byte[] publicKeyDER) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // KeyFactory.getInstance throws NoSuchAlgorithmException only when no installed provider
        // offers RSA.
        KeyFactory factory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(publicKeyDER);
        return (RSAPublicKey) factory.generatePublic(keySpecX509);
    }

    public SignatureVerifier getVerifier(String x509PEM) throws CertificateException
    {
        byte[] x509DER = convertPemToDer(x509PEM, CERTIFICATE_PEM_HEADER, CERTIFICATE_PEM_FOOTER);
        X509Certificate x509 = createX509(x509DER);
        // A certificate whose public key is not RSA makes this cast throw ClassCastException.
        return new RsaVerifier((RSAPublicKey)x509.getPublicKey());
    }
    
    private X509Certificate createX509(byte[] x509DERBytes) throws CertificateException {
        // generateCertificate reads DER from the stream. Bytes that do not form a certificate make
        // it throw CertificateException.
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        InputStream x509DER = new ByteArrayInputStream(x509DERBytes);
        return (X509Certificate) factory.generateCertificate(x509DER);
    }

    /**
     * Decodes exactly as getVerifier does but returns the whole certificate, so callers can read
     * fields beyond its public key.
     */
    public X509Certificate toX509Certificate(String x509PEM) throws CertificateException{
        byte[] x509DER = convertPemToDer(x509PEM, CERTIFICATE_PEM_HEADER, CERTIFICATE_PEM_FOOTER);
        return createX509(x509DER);
    }
}
