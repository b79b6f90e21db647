package uk.co.zenleza.midp;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Wrapper for HttpConnection class to provide support for redirects 
 * and relative locations, e.g. Location: /xyz/blah.html.
 */
public final class HttpRedirector {
	private static Object	lock = new Object(); // Exclusive connection lock.
	
	/**
	 * Opens a connection.
	 * Needed so we can specify a writer for the connection.
	 */
	public static HttpConnection openConnection( String url, RequestWriter writer ) throws IOException {
		HttpConnection conn = null;
		
		boolean	doLoop;
		
		do {
			doLoop = false;
			
			if (url != null) {
				synchronized (lock) {
					conn = (HttpConnection)Connector.open( url );
				}
			
				if (writer != null) {
					writer.writeRequest( conn );
				}
					
				switch (conn.getResponseCode()) {
					case HttpConnection.HTTP_OK :
						break;
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_SEE_OTHER:
					case HttpConnection.HTTP_TEMP_REDIRECT:
						doLoop = true;
						
						url = conn.getHeaderField( "Location" );
						
						// Convert if relative url.
						if (url != null) {
							if (url.startsWith( "/" )) {
								StringBuffer	newUrl = new StringBuffer();

								newUrl.append( "http://" );
								newUrl.append( conn.getHost() );
								newUrl.append( ':' );
								newUrl.append( conn.getPort() );
								newUrl.append( url );
								
								url = newUrl.toString();
							}
						}
						
						conn.close();						
						break;
					case HttpConnection.HTTP_NOT_FOUND:
					case HttpConnection.HTTP_INTERNAL_ERROR:
					case HttpConnection.HTTP_FORBIDDEN:
					default:
						url = null;
				}
			}
		} while (doLoop);

		return conn;
	}
}
