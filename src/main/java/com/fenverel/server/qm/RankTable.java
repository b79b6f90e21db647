/*
 * Keeps rank bands as rows of [Integer score, String rank], with six rows of [0, ""] by default.
 * addBand inserts a row and trims the table back to six rows. findBand returns the first row whose
 * score is below a given score, so with rows in descending order it finds the highest band beaten.
 */
package com.fenverel.server.qm;

import java.io.IOException;
import java.util.Vector;

import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.StreamWritable;

/**
 * Custom vector subclass that holds rank table.
 * Contains rows of Integer:String, each a score value and a rank name.
 */
 
public final class RankTable extends Vector implements StreamWritable
{
	private int capacity = 6;
	
	public RankTable()
	{
		fillRows();
	}
	
    public RankTable(ObjectStreamer inputFile)
        throws Exception
    {
		int version = inputFile.readInt();
		// Only version 1 carries rows; any other version gets the default rows and nothing more is
		// read.
		if (version == 1)
		{
    		int qcount = inputFile.readInt();
    		for (int i = 0; i < qcount; i++)
    			addElement(inputFile.readObject());
		}
		else
			fillRows();
	}
	
	private void fillRows()
	{
		for (int i = 0; i < capacity; i++)
		{
			Vector row = new Vector(2);
			row.addElement(new Integer(0));
			row.addElement("");
			addElement(row);
		}
	}

	public final int findBand(int score)
	{
		for (int i = 0; i < size(); i++)
		{
			Vector row = (Vector) elementAt(i);
			int band = ((Integer) row.elementAt(0)).intValue();
			// The comparison is strict, so a score equal to a band's value doesn't match that
			// band; -1 is returned when no band is below the score.
			if (score > band)
				return(i);
		}
		return(-1);
	}
	
	public final void addBand(int index, int score, String rank)
	{
		Vector row = new Vector(2);
		row.addElement(new Integer(score));
		row.addElement(rank);
		// Indexes of 6 or more are ignored. Otherwise setSize drops the row pushed past the sixth;
		// for example, inserting at 0 moves the old rows down and discards the old last one.
		if (index < capacity)
		{
			insertElementAt(row, index);
			setSize(capacity);
		}
	}
	
    public final void writeTo(ObjectStreamer outputFile)
        throws IOException
    {
		outputFile.writeCompactLong(1); // version
    	outputFile.writeCompactLong(size());
    	for (int i = 0; i < size(); i++)
    		outputFile.writeObject(elementAt(i));
    }
}
