package uk.co.zenleza.server;

import java.util.Vector;

/**
 * A subclass of Vector which has constructor creating an entry for each
 * 'delim' delimited item in 'theSource'.  This is useful for text protocols
 * where fields are delimited by a single ASCII character.  It also
 * provides a stringAt() method to recover a typed Vector element.
 *
 */
public final class DelimitedStringList extends Vector {

    /**
     * Each field between delimiters becomes an element, empty ones included: "a,,b" gives "a", "",
     * "b". An empty source gives no elements.
     */
    public DelimitedStringList(String theSource, char delim) {
        int start = 0;

        int srcMaxIdx;
        if ((srcMaxIdx = theSource.length()) > 0) {

            int i = start;
            while (i < srcMaxIdx) {

                /* find delimiter */
                while (i < srcMaxIdx && theSource.charAt(i) != delim) {
                    i += 1;
                }

                /* add to list (careful to exclude delimiter) */
                addElement(theSource.substring(start, i));

                start = i + 1;
                i = start;
            }

            /* Special case:
             * if source line ends with a delimiter then create an
             * empty element.
             */
            if (theSource.charAt(srcMaxIdx - 1) == delim) {
                // The loop stops at the end of the string, so without this "a," would yield only
                // "a" instead of "a" and "".
                addElement("");
            }
        }
    }

    public final String stringAt(int idx) throws ArrayIndexOutOfBoundsException {
        return (String) this.elementAt(idx);
    }
}
