/*
 * Hashes a file or stream with MD5 and returns the digest as lowercase hex.
 */
package com.drasario.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Lowercase hex MD5 of a file's content. Used to name processed photos and as the md5 parameter of
 * uploads.
 */
public class MD5Checksum {

    public static String getMD5Checksum(String filePath) throws Exception {
        InputStream inputStream = new FileInputStream(filePath);
        // The finally block closes the file even when reading or hashing throws.
        try {
            return getMD5Checksum(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static String getMD5Checksum(InputStream inputStream) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // Reading in 8192-byte chunks keeps memory use fixed, whatever the file size.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // The & 0xff turns a negative byte such as -1 into 255, printed as "ff", and %02x pads
            // 10 to "0a". The result is therefore always 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
