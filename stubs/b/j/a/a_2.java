// Stand-in for androidx.exifinterface's ExifInterface (obfuscated b.j.a.a_2; not available here):
// hands on to the platform's android.media.ExifInterface.
package b.j.a;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class a_2 {
    public final ExifInterface exif;

    /** Reads the EXIF data from the stream at once. */
    public a_2(InputStream in) throws IOException {
        exif = new ExifInterface(in);
    }

    /** getAttributeInt: the tag's value, or the default when missing or not a number. */
    public int a(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
