package uk.co.zenleza.server;

import java.io.IOException;

/**
 * An exception class for when the format of information in the stream is
 * unexpected.
 *
 */
public final class StreamFormatException extends IOException {
    /**
     * Extends IOException, so callers catching IOException also receive this.
     */
    public StreamFormatException(String msg) {
        super(msg);
    }
}
