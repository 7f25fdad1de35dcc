/*
 * Computes MD5 digests as lowercase hex strings. md5 wraps a byte array in a stream, md5Stream
 * reads it in chunks, and toHexString formats the 16 digest bytes into 32 characters.
 */
package com.ralrilor.app.filemanager.misc;

import android.support.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    @Nullable
    public static String md5Stream(@Nullable InputStream inputStream, boolean closable) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Reads up to 8192 bytes per call, and only the n bytes actually read are fed to the
            // digest.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return toHexString(md.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            // Failures return null, and when closable is set the finally block still closes the
            // stream.
            return null;
        } finally {
            if (closable) {
                closeQuietly(inputStream);
            }
        }
    }

    @Nullable
    public static String md5(@Nullable byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        // closable is true because the wrapper stream is created here.
        return md5Stream(new ByteArrayInputStream(buffer), true);
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String toHexString(byte[] bytes) {
        // Null or empty input gives null, not an empty string.
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        StringBuilder  stringBuilder = new StringBuilder();
        for (byte aByte : bytes) {
            int value = aByte & 0xFF;
            String str = Integer.toHexString(value);
            // Pads single digits: byte 10 gives "a" and then "0a", while byte -1 masks to 255 and
            // gives "ff".
            if (str.length() == 1) {
                stringBuilder.append("0").append(str);
            } else {
                stringBuilder.append(str);
            }
        }

        return stringBuilder.toString();
    }
}
