package uk.co.zenleza.midp;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Writes a request onto a connection that HttpRedirector has opened.
 */
public interface RequestWriter {
	public void writeRequest( HttpConnection conn ) throws IOException;
}
