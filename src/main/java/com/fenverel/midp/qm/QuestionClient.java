/*
 * Client side of the question service. Each public method builds a request vector with newRequest,
 * appends its own arguments, passes it to the inherited sendRequest and reads the reply in the
 * order the server writes it. registerUser stores the site name and user id it gets back into the
 * ScoreRecord, and every later request copies those two values into its header. Every failure,
 * including a nonzero status from checkValid or sendAnswers, is rethrown through
 * ServerException.wrap. loadQuestionSet first looks for the set as a bundled resource and only
 * asks the server when none is found.
 */
package com.fenverel.midp.qm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import com.fenverel.server.TilError;
import com.fenverel.server.qm.AnswerSheet;
import com.fenverel.server.qm.AnswerStream;
import com.fenverel.server.qm.QmObjectStream;
import com.fenverel.server.qm.QuestionSet;
import uk.co.zenleza.midp.ServerRequest;
import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.ServerException;

/**
 * This class is used by a client to access the QMServer.
 * It does not access the server database directly.
 */
 
public class QuestionClient extends ServerRequest
{
	/**
	 * Return a new ObjectStreamer to hold the server's reply.
	 */
	
	public final ObjectStreamer newResponse()
	{
		// The reply is a QmObjectStream so that RankTable objects in it can be decoded;
		// loadQuestionSet also uses it to parse a bundled question set.
		return new QmObjectStream();
	}
	
	/**
	 * Prepare a new request that requires authentication by the server.
	 */
	
	private static Vector newRequest(ScoreRecord scoreRecord, byte serviceId)
	{
		// The first four elements form the header: the Integer 2, the service byte, the site name
		// and the user id. Service bytes are 1 in registerUser, 2 in loadQuestionSet, 3 in
		// sendAnswers, 4 in checkValid and 5 in loadQuestionSets, and callers append their
		// arguments after the header.
		Vector request = new Vector();
		request.addElement(new Integer(2));
		request.addElement(new Byte(serviceId));
		request.addElement(scoreRecord.getSiteName());
		request.addElement(new Integer(scoreRecord.getUserId()));
		return(request);
	}
	
    /**
     * Prepare a new user record for the database.
     */
	 
	public final void registerUser(ScoreRecord scoreRecord) throws TilError, ServerException
	{
		try
		{
			String pseudonym = scoreRecord.getUserName();
			
			/*
			 * Get config info from environment
			 */

			Vector env = new Vector();
			// Each key is read as the system property "microedition.<key>". Keys with no value are
			// left out, so env may hold fewer than six entries.
			addProperty(env, "platform");
			addProperty(env, "profiles");
			addProperty(env, "configuration");
			addProperty(env, "locale");
			addProperty(env, "encoding");
			addProperty(env, "hostname");
			
			/*
			 * Send request to server
			 */
			
			String action = "Register user " + pseudonym; // CAVEAT: not locale
			Vector request = newRequest(scoreRecord, (byte) 1);
			request.addElement(pseudonym);
			request.addElement(env);
			request.addElement("");
			showPoweredBy("Registering user");
			ObjectStreamer response = sendRequest(action, "http://qm.example/tilapp/servlet/com.fenverel.server.qm.QMServlet?AppControl=Data", request);
			
			// The server answers with the site name and then the user id. These replace the
			// record's values, so later requests are identified by them.
			scoreRecord.setSiteName((String) response.readObject());
			scoreRecord.setUserId(response.readInt());
		}
		catch (Exception x)
		{
			 // Any exception, including a ClassCastException from a reply of the wrong shape, is
			 // wrapped with code 10004 rather than ERR_SVC.
			 throw ServerException.wrap(10004, x);
		}
	}
	
	/**
	 * Adds "key=value"; for example, key "locale" looks up "microedition.locale" and, if it is
	 * set, adds "locale=" followed by its value.
	 */
	private static void addProperty(Vector env, String key)
	{
		String value = System.getProperty("microedition." + key);
		if ((value != null))
			env.addElement(key + "=" + value); // "platform=<value>"
	}
	
    /**
     * Check if a question set is still valid.
     */
	 
	public Object checkValid(ScoreRecord scoreRecord, QuestionSet questions)
		throws ServerException
	{
		Object value = null;
		
		try
		{
			/*
			 * Verify with the server that a question set is still valid.
			 */

			int questionId = questions.getId();
			String questionStamp = questions.getLabel();
			
			/*
			 * Send request to server
			 */
			
			String action = "Check Valid " + questionId;
			Vector request = newRequest(scoreRecord, (byte) 4);
			request.addElement(new Integer(questionId));
			request.addElement(questionStamp);
			ObjectStreamer response = sendRequest(action, "http://qm.example/tilapp/servlet/com.fenverel.server.qm.QMServlet?AppControl=Data", request);

			// A nonzero status fails the check through the outer catch.
			if (response.readInt() != 0)
				throw new Exception("Not OK");
			// The trailing object is optional: if it can't be read, value stays null and null is
			// returned.
			try
			{
				value = response.readObject();
			}
			catch (Exception x) {}
		}
		catch (Exception x)
		{
			 throw ServerException.wrap(ServerException.ERR_SVC, x);
		}
		return(value);
	}
	
     /**
     * Load a list of question sets that the user is permitted to access.
     */
	 
	public Vector loadQuestionSets(ScoreRecord scoreRecord)
		throws Exception
	{
		Vector sets = new Vector();
		
		try
		{
			Vector request = newRequest(scoreRecord, (byte) 5);
			String action = "Load Possible Question Sets";
			
			ObjectStreamer response = sendRequest(action, "http://qm.example/tilapp/servlet/com.fenverel.server.qm.QMServlet?AppControl=Data", request);
			// The reply is a Vector of [Integer id, String name] pairs, and each pair is replaced
			// in place by a QuestionSet. For example, [[3, "Maths"]] becomes one QuestionSet with
			// id 3, name "Maths", and an empty label and properties.
			sets = (Vector) response.readObject();
			for (int i = 0; i < sets.size(); i++)
			{
				Vector ids = (Vector) sets.elementAt(i);
				sets.setElementAt(new QuestionSet(((Integer) ids.elementAt(0)).intValue(),
					(String) ids.elementAt(1)), i);
			}
		}
		catch (Exception x)
		{
			throw ServerException.wrap(ServerException.ERR_SVC, x);
		}
		return(sets);
	}
	
    /**
     * Load a question set whose number is defined in the user record.
     */
	 
	public final QuestionSet loadQuestionSet(ScoreRecord scoreRecord)
		throws Exception
	{
		QuestionSet questions = null;
		try
		{
			int questionId = scoreRecord.getQuizSetId();
			// Quiz set 7, for example, is looked up as "/qs/qs7.dat" among the application's
			// resources.
			String resourceName = "/qs/qs" + questionId + ".dat";
			InputStream stream = null;
			try
			{
				if ((stream = getClass().getResourceAsStream(resourceName))!= null)
				{
					// available() only sizes the initial buffer. The loop reads 1024-byte blocks
					// until read returns -1, so the whole resource is copied.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream(stream.available());
					byte buffer[] = new byte[1024];
					int block;
				
					while ((block = stream.read(buffer, 0, buffer.length)) > -1)
						bytes.write(buffer, 0, block);
					bytes.flush();
					ObjectStreamer response = newResponse();
					response.setInputBytes(bytes.toByteArray());
					questions = new QuestionSet(response);
				}
			}
			finally
			{
				// The stream is closed even if parsing fails. A parse failure is wrapped by the
				// outer catch and does not fall back to the server.
				if (stream != null)
					stream.close();
			}
			// Service 2 is requested only when no bundled resource was found.
			if (questions == null)
			{
				String action = "Load Question Set " + questionId;
				Vector request = newRequest(scoreRecord, (byte) 2);
				request.addElement(new Integer(questionId));
				showPoweredBy("Loading questions");
				ObjectStreamer response = sendRequest(action, "http://qm.example/tilapp/servlet/com.fenverel.server.qm.QMServlet?AppControl=Data", request);
				questions = new QuestionSet(response);
			}
		}
		catch (Exception x)
		{
			 throw ServerException.wrap(ServerException.ERR_SVC, x);
		}
		return(questions);
	}
	
    /**
     * Send the answers for the question set whose number is defined in the user record.
     */
	 
	public final Object sendAnswers(ScoreRecord scoreRecord,
									AnswerSheet answers, AnswerStream stamps, 
									String counterLine)
		throws ServerException
	{
		Object value = null;
		
		try
		{
			int questionId = scoreRecord.getQuizSetId();
			String action = "Send Answers " + questionId;
			Vector request = newRequest(scoreRecord, (byte) 3);
			request.addElement(new Integer(questionId));
			request.addElement(answers);
			// The AnswerStream is sent as its raw byte array, not as the stream object.
			request.addElement(stamps.toByteArray());
			showPoweredBy(counterLine);
			ObjectStreamer response = sendRequest(action, "http://qm.example/tilapp/servlet/com.fenverel.server.qm.QMServlet?AppControl=Data", request);
			// Unlike in checkValid, the trailing object is required here; if it can't be read, the
			// call fails.
			if (response.readInt() != 0)
				throw new Exception("Not OK");
			value = response.readObject();
		}
		catch (Exception x)
		{
			throw ServerException.wrap(ServerException.ERR_SVC, x);
		}
		return(value);
	}

}
