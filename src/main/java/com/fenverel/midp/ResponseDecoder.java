/*
 * Decodes a text of character pairs into a string: each pair becomes one raw value, which is
 * offset by a running base and by a key character that cycles through six positions.
 */
package com.fenverel.midp;

import uk.co.zenleza.midp.CodeChecker;

public final class ResponseDecoder extends CodeChecker
{
    protected final String deriveKey(String input, char[] text, String salt,
        char[] key)
    {
        StringBuffer output = new StringBuffer(text.length / 2);
        int to_use = 0;
        // The base starts from the checksums of the salt, the literal and the input; a null input
        // only drops its term.
        int base_to_use = checksum(salt) + checksum("TIL");
        if (input != null) base_to_use += checksum(input);
        int i;
        for (i = 0; i < text.length; i += 2)
        {
            int low = indexOfChar(text[i]);
            int high = indexOfChar(text[i + 1]);
            // The two indexes form low + high * 16; for example, 3 and 2 give 35, and with base 40
            // and key character 10, 35 - 40 - 10 = -15, which wraps to 241. The text needs an even
            // length, since text[i + 1] is read for every pair, and the key needs six characters
            // once there are six pairs.
            int value = (low + (high << 4)) - base_to_use;
            value -= key[to_use];
            while (value < 0) value += 256;
            // The raw pair value, not the decoded one, is added to the base, so each output
            // depends on every earlier pair.
            base_to_use += low + (high << 4);
            output.append((char)value);
            //only the first six key characters are cycled through
            if (++to_use >= 6) to_use = 0;
        }
        return output.toString();
    }
}
