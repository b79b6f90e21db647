package uk.co.zenleza.midp;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ImageItem;

import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.ServerException;

/**
 * Connects to the server, serializes objects to server and deserializes from server.
 */
public class ServerRequest {
	
	private Object	result;
	private AbstractMIDlet	midlet;
	

	/**
	 * Sends the request in a separate thread and waits for the response.
	 * @param context
	 * @param requestURL
	 * @param params
	 * @return Response to request.
	 * @throws Exception 
	 */
	public final ObjectStreamer sendRequest( Object context,
												String requestURL, 
												Vector params ) 
											throws Exception {
		ObjectStreamer	response;
		RequestThread	requestThread;
		
		result = null;
		
		requestThread = createTask();
		requestThread.startRequest( this, context, requestURL, params);

		
		response = awaitResult( 600 * 200 );
		
		return response;
	}
	
	/**
	 * Returns a new stream for reading or writing request data.
	 * @return
	 */
	public ObjectStreamer newResponse() {
		return new ObjectStreamer();
	}
	
	/**
	 * Creates a task that connects to the server, sends its params
	 * and reads the response.
	 */
	public static RequestThread createTask() {
		
		return new RequestThread() {
			
			public final void run() {	
				Object retval;
			
				try {

					String url = this.url;
					HttpConnection conn = HttpRedirector.openConnection( url, this );
					this.connection = conn;
					
					int rc;
					
					
					if ((rc = conn.getResponseCode()) != HttpConnection.HTTP_OK) {
						Vector	args = new Vector();
						
						args.addElement( new Integer( rc ));
						args.addElement( conn.getResponseMessage() );
						
						throw( new ServerException( 3004, args ));
					} 
					
					this.input = conn.openDataInputStream();
					retval = readResponse();
				
				} catch (Exception e) {
					retval = e;
				} finally {
					closeStreams();
				}
		
				request.setResult( retval );
			}
			

			public final void writeRequest( HttpConnection conn) throws IOException {
				this.connection = conn;
			
				try {
					conn.setRequestMethod( HttpConnection.POST );
					this.output = conn.openDataOutputStream();
					writeParams();
					
				} finally {
				}
			}
		};
	}
	
	/**
	 * Waits specified number of milliseconds for request to complete.
	 * @param waitForMilliSeconds
	 * @throws ServerException if response not complete after waiting 'waitForMilliSeconds'.
	 * @return Response to request.
	 */
	protected final ObjectStreamer awaitResult( long waitForMilliSeconds ) 
												throws ServerException {
		long	timeOut = waitForMilliSeconds;							
		
		while ((timeOut -= 50) > 0 && result == null) {
			
			try {
				Thread.currentThread().sleep( 50 );
			} catch (InterruptedException e) {
			}
		}
		
		if (timeOut <= 0) {
			setResult( new ServerException(ServerException.ERR_SVC, ""));
		}
		
		if (result instanceof Exception) {
			throw ServerException.wrap( ServerException.ERR_SVC,
										(Exception)result );
		}
		
		return (ObjectStreamer)result;
	}
	
	public final void setResult( Object result ) {				
		this.result = result;
	}
	

	public final void showPoweredBy( String url ) {
		
		if (midlet != null) {
			midlet.showStatus( new ImageItem( url, 
											  midlet.loadColorImage( "/images/QMsmall.png", null ),
											  ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER,
											  "Powered by Question Master" 
											  ));
		
		}
	}
	
	/**
	 * Sets midlet for access to display.
	 * @param midlet
	 */
	public final void setMidlet( AbstractMIDlet midlet ) {
		this.midlet = midlet;
	}
}
