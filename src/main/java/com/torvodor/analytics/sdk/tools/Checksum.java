/*
 * Computes MD5 digests of a string or of a file's contents and renders each as uppercase
 * hexadecimal text through the shared getHex encoder.
 */
package com.torvodor.analytics.sdk.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Checksum {

    private final static String HEXES = "0123456789ABCDEF";

    /**
     * Each byte becomes two characters, high nibble first, and the masks drop sign extension: byte
     * -1 (0xFF) gives "FF" and 0x0A gives "0A". Null input returns null.
     */
    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4))
                    .append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    public static String getMD5Checksum(String origin) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The string is encoded with the platform default charset before hashing; the 16-byte
        // digest always comes out as 32 hex characters.
        md.update(origin.getBytes());
        byte[] byteData = md.digest();
        return getHex(byteData);
    }

    public static String getMD5Checksum(File file) throws Exception {
        // Directories and missing paths return null instead of throwing.
        if (!file.isFile()) {
            return null;
        }

        MessageDigest complete = MessageDigest.getInstance("MD5");
        InputStream fis = new FileInputStream(file);
        try {
        byte[] buffer = new byte[1024];
        int numRead;

        // Reads 1024-byte chunks until read returns -1, feeding only positive counts to the
        // digest.
        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);
        } finally {
            // Closes the stream even when a read throws, and the exception still propagates.
            fis.close();
        }
        return getHex(complete.digest());
    }
}
