package uk.co.zenleza.server;

import java.io.IOException;

/**
 * An Interface for objects to describe their contents by writing to an
 * ObjectStreamer.
 *
 */
public interface StreamWritable {
    /**
     * Implementations write their fields through out, using its tag format.
     */
    public void writeTo(ObjectStreamer out) throws IOException;
}
