package com.fenverel.server.qm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.ServerException;

/**
 * STAND-IN for the QM server, which cannot be had: a small HTTP server, written from the client's
 * calls, that answers QuestionClient's five services. The client is pointed at it as at an HTTP
 * proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it takes any request URI. It serves
 * the question sets qs<id>.dat of the folders it is given and keeps users and league tables in
 * memory.
 *
 * Start: java -cp target/classes:target/test-classes com.fenverel.server.qm.QMServer PORT [FOLDER...]
 */
public final class QMServer implements HttpHandler
{
	private final File[] folders;
	private final Vector names = new Vector(); // user id - 1 -> registered name
	private final Hashtable leagues = new Hashtable(); // set id -> RankTable

	public QMServer(File[] folders)
	{
		this.folders = folders;
	}

	public static void main(String[] args) throws IOException
	{
		File[] folders = new File[Math.max(1, args.length - 1)];
		folders[0] = new File("src/main/resources/qs"); // the bundled sets, unless folders are named
		for (int i = 1; i < args.length; i++)
			folders[i - 1] = new File(args[i]);
		HttpServer server = start(Integer.parseInt(args[0]), folders);
		System.out.println("QM server stand-in on port " + server.getAddress().getPort());
	}

	/**
	 * Starts serving on a loopback port; port 0 takes a free one.
	 */
	public static HttpServer start(int port, File[] folders) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new QMServer(folders));
		server.start();
		return server;
	}

	/**
	 * A request is the objects 2, service id, site name, user id and the call's own arguments; the
	 * reply is the objects the client reads back, or one ServerException.
	 */
	public void handle(HttpExchange exchange) throws IOException
	{
		ObjectStreamer request = new QmObjectStream();
		request.setInputBytes(readAll(exchange.getRequestBody()));
		ObjectStreamer reply = new QmObjectStream();
		reply.setOutput((DataOutputStream) null);
		try
		{
			request.readInt();
			int service = request.readInt();
			request.readObject(); // site name
			int userId = request.readInt();
			synchronized (this)
			{
				answer(service, userId, request, reply);
			}
		}
		catch (Exception x)
		{
			reply.setOutput((DataOutputStream) null);
			reply.writeObject(x);
		}
		byte[] body = reply.getOutputBytes();
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private void answer(int service, int userId, ObjectStreamer request, ObjectStreamer reply)
		throws Exception
	{
		switch (service)
		{
			case 1: // register: pseudonym, environment, "" -> site name, user id
				String name = (String) request.readObject();
				if (name.trim().length() == 0 || names.contains(name))
					throw new ServerException(10005, freeName(name.trim().length() == 0 ? "Player" : name));
				names.addElement(name);
				reply.writeObject("QM stand-in");
				reply.writeObject(new Integer(names.size()));
				break;
			case 2: // load set: set id -> the set
				reply.writeObject(loadSet(request.readInt()));
				break;
			case 3: // send answers: set id, answers, key log -> 0, league table
				QuestionSet set = loadSet(request.readInt());
				AnswerSheet answers = new AnswerSheet(request);
				request.readObject(); // key log
				if (userId < 1 || userId > names.size())
					throw new ServerException("Unknown user " + userId);
				int score = answers.computeScore(set, set.getOrder().size())[0];
				RankTable league = (RankTable) leagues.get(new Integer(set.getId()));
				if (league == null)
					leagues.put(new Integer(set.getId()), league = new RankTable());
				int band = league.findBand(score);
				if (band != -1)
					league.addBand(band, score, (String) names.elementAt(userId - 1));
				reply.writeObject(new Integer(0));
				reply.writeObject(league);
				break;
			case 4: // check valid: set id, label -> 0
				loadSet(request.readInt());
				reply.writeObject(new Integer(0));
				break;
			case 5: // list sets -> [[id, name], ...]
				Vector sets = new Vector();
				for (int i = 0; i < folders.length; i++)
				{
					String[] files = folders[i].list();
					for (int j = 0; files != null && j < files.length; j++)
					{
						if (!files[j].startsWith("qs") || !files[j].endsWith(".dat"))
							continue;
						QuestionSet listed = loadSet(Integer.parseInt(files[j].substring(2, files[j].length() - 4)));
						Vector entry = new Vector();
						entry.addElement(new Integer(listed.getId()));
						entry.addElement(listed.getName());
						sets.addElement(entry);
					}
				}
				reply.writeObject(sets);
				break;
			default:
				throw new ServerException("Unknown service " + service);
		}
	}

	private String freeName(String name)
	{
		int n = 2;
		while (names.contains(name + n))
			n++;
		return(name + n);
	}

	private QuestionSet loadSet(int id) throws Exception
	{
		for (int i = 0; i < folders.length; i++)
		{
			File file = new File(folders[i], "qs" + id + ".dat");
			if (file.isFile())
			{
				ObjectStreamer stream = new QmObjectStream();
				stream.setInputBytes(readAll(new FileInputStream(file)));
				return(new QuestionSet(stream));
			}
		}
		throw new ServerException("No question set " + id);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = in.read(buffer)) != -1)
			bytes.write(buffer, 0, count);
		in.close();
		return(bytes.toByteArray());
	}
}
