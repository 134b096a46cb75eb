/*
 * Static helpers for copying streams with or without a byte cap, testing strings for emptiness,
 * closing several streams while logging failures, and checking that a byte array is even-length
 * ASCII hex.
 */
package net.ralmero;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    public static void copyStream(InputStream in, OutputStream out) throws IOException {

        int read;
        byte[] buffer = new byte[4096];

        // The loop ends when read returns 0 or -1, and the output is flushed once at the end.
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);

        out.flush();
    }

    /**
     * Returns false as soon as more than sizeLimit bytes have been read. By then exactly sizeLimit
     * bytes have been written and out has not been flushed.
     */
    public static boolean copyStreamLimited(InputStream in, OutputStream out, int sizeLimit) throws IOException {

        int read, bytesRead = 0;
        byte[] buffer = new byte[4096];

        while ((read = in.read(buffer)) > 0) {
            // With sizeLimit 5000, the first 4096-byte read writes 4096 bytes. The second read
            // writes only min(4096, 904) = 904 bytes, bytesRead becomes 8192, and the method
            // returns false.
            out.write(buffer, 0, Math.min(read, sizeLimit - bytesRead));

            bytesRead += read;

            if (bytesRead > sizeLimit)
                return false;
        }

        out.flush();
        return true;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    // Closes every non-null stream, each even when an earlier one fails.
    public static void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {

            if (stream == null)
                continue;

            try {
                stream.close();

            } catch (IOException ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * An empty array counts as hex. Each byte must be an ASCII digit or a letter a-f or A-F.
     */
    public static boolean isHex(byte[] array) {
        if (array.length % 2 != 0)
            return false;

        for (byte b : array) {
            if (!(b >= 0x30 && b <= 0x39) && !(b >= 0x61 && b <= 0x66) && !(b >= 0x41 && b <= 0x46))
                return false;
        }

        return true;
    }
}
