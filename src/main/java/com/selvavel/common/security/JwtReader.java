package com.selvavel.common.security;

import com.selvavel.model.authentication.Jsons;

import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.jwt.Jwt;

/**
 * <p>JwtReader is useful tool for getting a content of the JSON Web Token. It supports both valid and invalid tokens and therefore it is
 * useful for reading information about the token itseld and the token-issuer.</p>
 * 
 * <p>JWT token consists of three easy parts which are separated using '.' :
 * <ul>
 * <li>token header - contains infromation about the token type, the hashing algorithm used,
 * etc...</li>
 * <li>token claims - holds a payload</li>
 * <li>token signature - digital signature (similar to SSL certificate). It is used for verification if the token was not altered.</li>
 * </ul>
 * </p>
 */
public final class JwtReader {

    private static final Logger log = LoggerFactory.getLogger(JwtReader.class);
    
    /**
     * Method returns the field from the token claims.
     * 
     * @param field - name of the field to be read
     * @param jwt - JWT token to be read from.
     * @return {@link Optional} containing field from the token claims. If it is not present {@link Optional#empty()} will be returned
     * which is more sane behavior than returning null.
     */
    public static Optional<String> fromTokenClaims(final String field, final Jwt jwt) {
        return Jsons.readField(field, jwt.getClaims());
    }
    
    /**
     * Method reads field from JWT token. It firstly tries header of the token and if not found - it reads from the token claims.
     * 
     * @param field - name of the field to be read
     * @param jwt - JWT token.
     * @return {@link Optional} containing read field. If the field is not present on construction of {@link Optional} - it will return with
     * {@link Optional#empty()};
     */
    public static Optional<String> fromToken(final String field, final Jwt jwt) {
        // A header field takes precedence over a claim with the same name. Claims are read only
        // when the header lacks the field.
        final Optional<String> header = Jsons.readField(field, parseHeaderToJson(jwt));
        
        if (header.isPresent()) {
            return header;
        } else {
            return Jsons.readField(field, jwt.getClaims());
        }
    }

    /**
     * Only the first dot-separated segment is decoded, and no signature check is made, which is
     * why unverified tokens can be read. An encoded token without a '.' makes indexOf return -1
     * and substring throw.
     */
    private static String parseHeaderToJson(Jwt jwt) {
        final String encodedToken = jwt.getEncoded();
        final String encodedTokenHeader = encodedToken.substring(0, encodedToken.indexOf('.'));

        // Commons Codec decoding accepts both the standard and the URL-safe Base64 alphabet, and
        // unpadded input, as JWT segments use.
        return new String(Base64.decodeBase64(encodedTokenHeader));
    }

    /**
     * Throwing here also blocks instantiation through reflection, not just through normal code.
     */
    private JwtReader() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
