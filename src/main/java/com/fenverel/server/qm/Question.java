package com.fenverel.server.qm;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import uk.co.zenleza.server.DelimitedStringList;
import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.StreamWritable;

/**
 * An object of this class defines a single question + optional choice list .
 */
 
public final class Question implements StreamWritable
{
	private String key;
	private String title;
	private String body;
	private String spec;
	private String flagSpec;
	private Vector choices;
	
	/**
	 * One bit per letter of "SIOTECRH" found in the flag specification.
	 */	
	 
	private int flags;

	private int minValue;
	
	private int maxValue;
	
	private int required = 1;
	
	private String waitText = ""; // 'W' property; when set the question has a deadline
	private Hashtable routes;
	
	/**
	 * Scores keyed by choice value, from "value=score" properties.
	 */	
	 
	private Hashtable scores;
	private int maxScore = 0;
	
	/**
	 * Temporary holding place for a vector of presentation indices in some potentially
	 * interesting order.
	 */	 
	 
	private Vector numbers;
	
    /**
     * Read the question definition from a binary stream.
     */
	 
    public Question(ObjectStreamer inputFile)
        throws Exception
    {
    	key = (String) inputFile.readObject();
    	title = (String) inputFile.readObject();
    	body = (String) inputFile.readObject();
    	spec = (String) inputFile.readObject();
    	flagSpec = (String) inputFile.readObject();
    	parseSpec();
	}
	
	/**
	 * Interpret the string that defines qualities of this particular question.
	 */
	 
	private void parseSpec()
		throws Exception
	{
		try
		{
			// Choice texts are split on '|'. The default range is 1 to the number of choices,
			// never below 1, so "Yes|No" gives 1..2.
			choices = new DelimitedStringList(spec, '|');
			setRange(1, Math.max(1, choices.size()));
			flagSpec = flagSpec.trim().toUpperCase();
			DelimitedStringList qualities = new DelimitedStringList(flagSpec, ',');
			
			/*
			 * Build and populate the routes and/or scores tables.
			 */
			 
			for (int i = 0; i < qualities.size(); i++)
			{
				String quality = qualities.stringAt(i);
				DelimitedStringList items;
				// An element with '=' holds scores: "1=5|2=0" scores choice 1 as 5 and choice 2 as
				// 0. maxScore is the largest value in that element, and a later '=' element resets
				// it.
				if (quality.indexOf('=') != -1)
				{
					items = new DelimitedStringList(quality, '|');
					maxScore = 0;
					for (int j = 0; j < items.size(); j++)
					{
						String token = items.stringAt(j);
						int equals = token.indexOf('=');
						int key = Integer.parseInt(token.substring(0, equals));
						int value = Integer.parseInt(token.substring(equals+1));
						addScore(key, value);
						if (value > maxScore)
							maxScore = value;
					}
				}
				else if (quality.charAt(0) == 'W') // wait time
					waitText = quality.substring(1);
				else if (quality.charAt(0) == 'X') // required
					required = Integer.parseInt(quality.substring(1));
				else if (quality.indexOf('>') != -1) // routing
				{
					// Routing such as "1>A|>B" sends choice 1 to A. The empty option is stored
					// under -1 and getRoute uses it as the fallback for any other choice. Route
					// names are upper-cased along with the rest of the spec.
					items = new DelimitedStringList(quality, '|');
					for (int j = 0; j < items.size(); j++)
					{
						String question = items.stringAt(j);
						int option, arrow = question.indexOf('>');
						option = (arrow == 0 ? -1 : Integer.parseInt(question.substring(0, arrow)));
						addRoute(option, question.substring(arrow+1));
					}
				}
				else
				{
					// A range such as "2-5" overrides the default taken from the number of
					// choices.
					int dash = quality.indexOf('-');
					if (dash != -1)
					{
						int smallest = Integer.parseInt(quality.substring(0, dash));
						int biggest = Integer.parseInt(quality.substring(dash+1));
						setRange(smallest, biggest);
					}
					else
					{
						for (int j = 0; j < quality.length(); j++)
						{
							int flag;
							// The letters "SIOTECRH" map to bits 1, 2, 4 … 128. For example, 'I'
							// is 2, 'E' is 16 and 'R' is 64, the values tested by hasFlag
							// elsewhere. Other letters are ignored.
							if ( (flag = ("SIOTECRH").indexOf(quality.charAt(j)) ) >= 0)
								flags |= (1 << flag);
						}
					}
				}
			}
		}
		catch (Exception x)
		{
			throw new Exception("Properties incorrectly formatted: "
								+ spec + ", " + flagSpec + ", " + x);
		}
	}
	
	private void setRange(int smallest, int biggest)
	{
		minValue = smallest;
		maxValue = biggest;
	}
	
	private void addRoute(int option, String question)
	{
		if (routes == null)
			routes = new Hashtable();
		routes.put(new Integer(option), question);
	}
	
	private void addScore(int option, int value)
	{
		if (scores == null)
			scores = new Hashtable();
		scores.put(new Integer(option), new Integer(value));
	}
	
	public final String getKey()
	{
		return(key);
	}
	
	public final String getTitle()
	{
		return(title);
	}
	
	public final String getBody()
	{
		return(body);
	}
	
	/**
	 * Answer whether the question has been flagged with the specified bit
	 */
	 
	public final boolean hasFlag(int flag)
	{
		return((flags&flag) > 0) ? true : false;
	}
	
	public final int getMin()
	{
		return(minValue);
	}
	
	public final int getMax()
	{
		return(maxValue);
	}
	
	/**
	 * If the question has a wait time, return a deadline 15 seconds from now; otherwise 0.
	 */
	
	public final long getDeadline()
	{
	    long deadline = 0;
		if (waitText.length() > 0) 
		{
			System.out.println("%%%% using constant 15 sec wat time for testing"); 
		    deadline = new Date().getTime() + 15000L;
		}
	    return deadline;
	}
	
	/**
	 * Return the string associated with a choice value (or the value itself if not defined)
	 */
	 
	public final String getChoice(int value)
	{
		if (choices == null)
			return(Integer.toString(value));
		String string;
		try
		{
			// Choice text is indexed by value minus minValue, so with range 1..3 the value 1 gives
			// the first text. An out-of-range value gives "".
			string = (String) choices.elementAt(value - minValue);
		}
		catch (Exception x)
		{
			string = "";
		}
		return(string);
	}
	
	/**
	 * The entries are offsets 0..max-min, not choice values. Range 1..4 gives 0, 1, 2, 3, shuffled
	 * when flag 'R' is set. The result is cached after the first call.
	 */
	public final Vector getNumbers()
	{
		if (numbers == null)
		{
			int rangeCount = maxValue - minValue;
			rangeCount += 1;
			boolean random = hasFlag(64); // flag 'R'
			numbers = new Vector(rangeCount);
			for (int pos = 0; pos < rangeCount; )
			{
				Integer value = (random) ? new Integer(QuestionSet.nextRandom(rangeCount))
						: new Integer(pos);
				if (!numbers.contains(value))
				{
					numbers.addElement(value);
					pos++;
				}
			}
		}
		return(numbers);
	}
	
	/**
	 * If a route is defined for the selected option, or for an unspecified option, then return the labeled question. If the table
	 * is not initialized, then return null.
	 */
	 
	public final String getRoute(int key)
	{
		String route = null;
		if (routes != null)
		{
			// A choice with no route of its own falls back to the entry stored under -1.
			route = (String) routes.get(new Integer(key));
			if (route == null)
				route = (String) routes.get(new Integer(-1));
		}
		return(route);
	}
	
	/**
	 * If a score is defined for a given choice then return it. If the table is not initialized, or simply has no key for the given
	 * question, then return 0 instead of null.
	 */
	 
	public final int getScore(int key)
	{
		int score = 0;
		try
		{
			// With no scores table the lookup throws, and the catch turns that into a score of 0.
			Integer found = (Integer) scores.get(new Integer(key));
			if (found != null)
				score = found.intValue();
		}
		catch (Exception x)
		{
		}
		return(score);
	}
	
	public final int getMaxScore()
	{
		return(maxScore);
	}

    /**
     * Write the question definition to binary stream.
     */
	 
    public final void writeTo(ObjectStreamer outputFile)
        throws IOException
    {
    	// Only the raw strings are written; the reading constructor parses them again.
    	outputFile.writeUTF(key);
    	outputFile.writeUTF(title);
    	outputFile.writeUTF(body);
    	outputFile.writeUTF(spec);
    	outputFile.writeUTF(flagSpec);
	}
	
	public final String toString()
	{
		return(getTitle() + " " + choices +
				" min:" + getMin() +
				" max:" + getMax() +
				" flags:" + flags +
				" req:" + required +
				" routes:" + routes +
				" scores:" + scores);
	}
}
