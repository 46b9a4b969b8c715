/*
 * Returns lowercase hex SHA-512 or SHA-256 digests of a string through Apache Commons Codec.
 */
package com.selvavel.common.utils;

public class DigestUtils {

    public static String hash(String str) {
        return org.apache.commons.codec.digest.DigestUtils.sha512Hex(str);
    }
    
    public static String sha256Hex(String str) {
        return org.apache.commons.codec.digest.DigestUtils.sha256Hex(str);
    }
}
