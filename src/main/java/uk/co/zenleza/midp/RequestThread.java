/*
 * Runs one server exchange on its own thread. startRequest stores the request, context, URL and
 * params, then starts a thread that runs the subclass's run. Subclasses set connection, input and
 * output. writeParams and readResponse use these streams through stream objects from the request,
 * and closeStreams releases them.
 */
package uk.co.zenleza.midp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

import uk.co.zenleza.server.ObjectStreamer;

/**
 * Process object network request.
 */
public abstract class RequestThread 
	implements Runnable, RequestWriter {
	protected ServerRequest	request;
	protected Object	context;
	private Vector	params; 
	protected String	url;
	private Thread	thread;

	protected StreamConnection	connection;
	protected DataInputStream	input;
	protected DataOutputStream	output;
	
	public final void startRequest( ServerRequest request,
									Object context,
									String url,
									Vector params ) {
	
		this.request = request;
		this.context = context;
		this.params = params;
		this.url = url;

		// The fields are assigned before start, so run sees this call's values.
		thread = new Thread( this );
		thread.start();
	}
	
	/**
	 * Override to do the real work.
	 */
	public abstract void run();

	
	protected final void writeParams() throws IOException {
		ObjectStreamer	stream;
		// params must be non-null, and output must already be open. Each element is written in
		// list order.
		Vector	params = this.params;
		
		stream = request.newResponse();
		stream.setOutput( output );
		
		for (int i=0; i < params.size(); i++) {
			stream.writeObject( params.elementAt( i ) );
		}
	}
	
	/**
	 * Reads the whole response into a new stream.
	 * @return the stream, or the exception if reading failed.
	 */
	protected final Object readResponse() {
		ObjectStreamer	stream = null;
		Object retval;
	
		try {
		
		stream = request.newResponse();
		
		// Read and pass buffer of data to stream.
		ByteArrayOutputStream	bufferOut = new ByteArrayOutputStream();
		
		byte[]	buffer = new byte[100];
		int		count;
		
		// Reads chunks of up to 100 bytes until end of stream. For example, 250 bytes arrive as
		// 100, 100, then 50.
		while ((count = input.read( buffer )) != -1) {
			bufferOut.write( buffer, 0, count );
		}
		
		bufferOut.flush();
		
		stream.setInputBytes( bufferOut.toByteArray() );
				

			retval = stream;
		} catch (Exception e) {
			// Failures are returned rather than thrown, so callers must check the type of the
			// result.
			retval = e;
		}
		
		return retval;
	}
	
	/**
	 * Closes any open streams.
	 */
	protected final void closeStreams() {
		if (input != null) {
			try {
				input.close();
				// The field is cleared only after a successful close, so a later call skips it.
				input = null;
			} catch (Exception ignore) {
			}
		}
			
		if (output != null) {
			try {
				output.close();
				output = null;
			} catch (Exception ignore) {
			}
		}
			
		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (Exception ignore) {
			}
		}
	}
}
