/*
 * Repairs text whose UTF-8 bytes were shown as Windows-1252 characters by re-encoding it to
 * Windows-1252 bytes and decoding those bytes as UTF-8. clean runs at most two passes, so text
 * garbled twice can be restored, and score judges each step. A pass is kept only if it lowers the
 * count of telltale characters. Text scoring zero, or failing to encode or decode strictly, is
 * returned as it stands.
 */
package com.lanmelix.mgtv;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Repairs UTF-8 text that was mis-decoded as Windows-1252. */
final class VodDisplayText {
    static String clean(String value) {
        // Null becomes an empty string.
        if (value == null) return "";
        String current = value;
        for (int pass = 0; pass < 2; pass++) {
            int currentScore = score(current);
            if (currentScore == 0) return current;
            try {
                Charset source = Charset.forName("windows-1252");
                ByteBuffer bytes = source.newEncoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .encode(CharBuffer.wrap(current));
                String decoded = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(bytes).toString();
                if (score(decoded) < currentScore) current = decoded;
                else return current;
            } catch (CharacterCodingException ignored) {
                return current;
            }
        }
        return current;
    }

    /**
     * Counts each 'Ã' and 'Â' and each position where "â€" starts.
     */
    private static int score(String value) {
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == 'Ã' || c == 'Â' || value.startsWith("â€", i)) count++;
        }
        return count;
    }
}
