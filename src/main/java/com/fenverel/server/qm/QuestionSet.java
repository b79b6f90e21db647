package com.fenverel.server.qm;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import uk.co.zenleza.server.DelimitedStringList;
import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.StreamWritable;

/**
 * An object of this class represents a set of questions on a single topic.
 */
 
public final class QuestionSet extends Vector implements StreamWritable
{
	/**
	 * Internal questionsetid
	 */
	 
	private int id;
	
	/**
	 * Displayable name
	 */
	 
	private String name;

	/**
	 * Some kind of ID like "C1/176"
	 */
	 
	private String label;
	
	/**
	 * Properties: Qn pick count and display flags
	 */
	 
	private String propertyText = "";
	
	/**
	 * Flags that control aspects of display and scoring
	 */
	 
	private byte propertyFlags;
	 
	/**
	 * Seed for the random sequence; a negative value gives a time-based seed
	 */
	 
	private static int seed = -1;

				
	/**
	 * Number of questions to pick at random (Qn property); 0 keeps the
	 * set's order, -1 picks all of them.
	 */
	 
	private int pickCount;
	
	/**
	 * Index of the first question without flag 2. Questions before it keep
	 * their place at the start of the order.
	 */
	 
	public int firstIndex = -1;
	
	/**
	 * Index of the first question with flag 16. It and all questions after it
	 * are appended to the order in their place.
	 */
	 
	public int stopIndex = -1;
	
	/**
	 * Caches the presentation order; null means it is rebuilt on the next getOrder call. A limit
	 * of -1 means no cap.
	 */
	private Vector order;
	private int limit = -1;
	
	private static Random random;
	
	public QuestionSet(int id, String name)
	{
		this(id, name, "", "");
	}
	
	private QuestionSet(int id, String name, String label, String properties)
	{
		this.id = id;
		this.name = name;
		this.label = label;
		this.propertyText = properties;
	}
	
	public final String toString()
	{
		return(id + " " + name + " " + label + " " + propertyText);
	}
	
	/**
	 * Interpret the property string to give effect to display order limits, etc.
	 */
	 
	private void parseProperties()
		throws Exception
	{
		try
		{
			// The text is upper-cased first, so "q5" and "Q5" both work. Any element containing
			// 'Q' is parsed from its second character: "Q5" picks five questions and "Q-1" picks
			// all of them. Unknown characters are ignored.
			propertyText = propertyText.trim().toUpperCase();
			DelimitedStringList elements = new DelimitedStringList(propertyText, ',');
			for (int i = 0; i < elements.size(); i++)
			{
				String element = elements.stringAt(i);
				if (element.indexOf('Q') != -1) // int order -- Qn
					pickCount = Integer.parseInt(element.substring(1));
				else
				{
					for (int j = 0; j < element.length(); j++)
					{
						switch (element.charAt(j))
						{
							case '%':
								propertyFlags |= 1;
								break;
							
							case 'A':
								propertyFlags |= 0;
								break;
							
							case 'N':
								propertyFlags |= 2;
								break;
							
							default:
						}
					}
				}
			}
		}
		catch (Exception x)
		{
			// Any parse error, such as a bad number, is rethrown with the property text attached.
			throw new Exception("Properties incorrectly formatted: " + propertyText
							+ ", " + x);
		}
	}
	
    /**
     * Read the question set definition from a binary stream.
     */
	 
    public QuestionSet(ObjectStreamer inputFile)
        throws Exception
    {
		// Fields must be read in the same order writeTo writes them. The property text and stored
		// order are present only from version 4.
		int version = inputFile.readInt();
		
		id = inputFile.readInt();
		name = (String) inputFile.readObject();
		label = (String) inputFile.readObject();
 		if (version >= 4)
 		{
			propertyText = (String) inputFile.readObject();
			order = (Vector) inputFile.readObject();
		 }
    	int qcount = inputFile.readInt();
    	while (--qcount >= 0)
    		addQuestion(new Question(inputFile));
		parseProperties();
    }
	
	public final int getId()
	{
		return(id);
	}
	
	public final String getName()
	{
		return(name);
	}
	
	public final String getLabel()
	{
		return(label);
	}
	
	private void addQuestion(Question question)
	{
		super.addElement(question);
	}
	
	public final Question getQuestion(int index)
	{
		return((Question) super.elementAt(index));
	}
	
	public final void clearOrder()
	{
		order = null;
	}
	
	/**
	 * Answer whether the question-set has been flagged to alter the order or questions
	 */
	 
	public final boolean hasFlag(byte flag)
	{
		return((propertyFlags&flag) > 0) ? true : false;
	}
	
	/**
	 * Initialize and return a list of indices to questions in the set.
	 * The list is then used repeatedly while answering them all.
	 */
	 
	public final Vector getOrder()
	{
		// Example: 10 questions where the first two carry flag 2 and question 8 carries flag 16,
		// with pickCount 3. The order starts 0, 1, then takes three distinct random picks from
		// 2..7, then ends with 8, 9.
		if (order == null)
		{
	/**
		 * Build a permutation of question indices to use for presentation order.
		 */
		 
			order = new Vector();
			int cheapUpperLimit = size();
			for (int i = 0; i < size(); i++)
			{
				Question question = getQuestion(i);
				if ((firstIndex == -1) && !question.hasFlag(2)) // flag 'I'
					firstIndex = i;
				if (question.hasFlag(16)) // flag 'E'
				{
					stopIndex = i; // candidate
					break;
				}
			}
			if (stopIndex != -1)
				cheapUpperLimit = stopIndex;
			if (firstIndex == -1) // every question up to the stop keeps its place
				firstIndex = cheapUpperLimit;

			cheapUpperLimit -= firstIndex;
			for (int i = 0; i < firstIndex; i++)
				order.addElement(new Integer(i));
			
			if ((limit != -1) && (limit < cheapUpperLimit))
				cheapUpperLimit = limit;
			
			int randomCount = pickCount;
			if (randomCount != 0)
			{
				if (randomCount == -1)
					randomCount = cheapUpperLimit;
				else if (randomCount > cheapUpperLimit)
				randomCount = cheapUpperLimit; // Won't be able to show them all
				seedRandom();
				int index = 0;
				// This loop ends only because randomCount was capped at cheapUpperLimit above;
				// otherwise there would not be enough distinct values to pick.
				while (index < randomCount)
				{
					Integer next = new Integer(
						firstIndex + nextRandom(cheapUpperLimit));
					if (!order.contains(next))
					{
						order.addElement(next);
						index++;
					}
				}
			}
			else
				for (int i = 0; i < cheapUpperLimit; i++) // identity transform
					order.addElement(new Integer(firstIndex + i));
			if (stopIndex != -1) // trailing questions in their place
				for (int i = stopIndex; i < size(); i++)
					order.addElement(new Integer(i));
		}
		
		return(order);
	}
	
    /**
     * Look for the specified question-name, returning the appropriate position, 
     * or -1 if not found.
     */
     
    public final int indexOfName(String questionName)
    {
    	for (int i = 0; i < size(); i++)
    	{
    		Question question = (Question) elementAt(i);
    		String key = question.getKey();
    		// Matching ignores case and prepends "Q", so the name "3" matches the key "q3".
    		if (key.toLowerCase().equals(("Q" + questionName).toLowerCase()))
    			return(i); // immediate
    	}
    	return(-1);
    }
	
    /**
     * Look up a question name, or a name range "start-end" for which a random
     * index between the two is returned. Returns -1 for null.
     */
		
    public final int findRange(String spec)
    {
    	if (spec == null)
    		return(-1); // ignore null
		
		int hyphen;
    	if ( (hyphen = spec.indexOf('-')) == -1)
    		return(indexOfName(spec));
		
    	try
    	{
    		int low, high;
    		low = indexOfName(spec.substring(0, hyphen));
    		high = indexOfName(spec.substring(hyphen+1));
    		if (low == -1 || high == -1)
    			return(-1); // an end that is not found
    		// For "3-7" this returns a random index between those of Q3 and Q7, inclusive of both.
    		// A failure while picking returns -1.
    		return(low + nextRandom((high-low) + 1));
		}
		catch (Exception x)
		{
		}
    	
    	return(-1);
	}
	
	private static void seedRandom()
	{
		long actual = seed;
		if (actual < 0) // -1 : always new sequence
			actual = System.currentTimeMillis() / (seed * 1000);
		random = new Random(actual);
	}
	
    /**
     * Returns 0..high-1 and is never negative because the sign bit is masked off; high must be
     * positive. One generator is shared by all sets and questions, created lazily and reseeded
     * whenever an order is built.
     */
    public static int nextRandom(int high)
    {
    	if (random == null)
    		seedRandom();
    	return((random.nextInt() & 0x7fffffff) % high);
    }
	
    /**
     * Write the question set definition to binary stream.
     */
	 
    public final void writeTo(ObjectStreamer outputFile)
        throws IOException
    {
		// The field order must match the reading constructor. The order is written as stored, so
		// it may be null.
		outputFile.writeCompactLong(4); // version
		outputFile.writeCompactLong(id);
		outputFile.writeUTF(name);
		outputFile.writeUTF(label);
		outputFile.writeUTF(propertyText);
		outputFile.writeObject(order);
    	outputFile.writeCompactLong(size());
    	for (int i = 0; i < size(); i++)
    		outputFile.writeObject(elementAt(i));
	}	
}
