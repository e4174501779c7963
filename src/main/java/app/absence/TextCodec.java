/*
 * encode turns text into UTF-8 bytes and then unwrapped Base64; decode reverses both steps.
 */
package app.absence;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible encoding of one field value of the backup record format. The output holds only
 * Base64 letters, so it never contains '<', '>' or the record markers.
 */
public class TextCodec
{
    public static String encode(String text)
        {
        // NO_WRAP keeps a long value free of line breaks.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }

    public static String decode(String encoded)
        {
        return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
        }
}
