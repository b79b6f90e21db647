/*
 * Holds one answer per question position, with EMPTY filling positions never answered, plus an
 * elapsed time and a note. It reads and writes that layout on an ObjectStreamer. computeScore
 * walks the first qcount entries of a QuestionSet's order and scores Integer answers against each
 * Question's score and route tables.
 */
package com.fenverel.server.qm;

import java.io.IOException;
import java.util.Vector;

import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.StreamWritable;

public final class AnswerSheet extends Vector implements StreamWritable
{
	/**
	 * Unanswered positions are recognised by identity with this object, not by equals.
	 */
	public static final Object EMPTY = "";
	
	/**
	 * One-time info sent with the answers: an elapsed time and a note.
	 */
	 
    private int elapsed = 0;
    private String note = "";
	
	public AnswerSheet()
	{
	}
	
	public final boolean isEmpty()
	{
		return(size() == 0);
	}
	
    public AnswerSheet(ObjectStreamer inputFile)
        throws Exception
    {
		// Older versions lack fields: below 4 there is no elapsed time and below 5 no note, so
		// those keep their defaults.
		int version = inputFile.readInt();
    	int qcount = inputFile.readInt();
    	for (int i = 0; i < qcount; i++)
    		setAnswer(i, inputFile.readObject());
		if (version >= 4)
 		   	elapsed = inputFile.readInt();
		if (version >= 5)
 		   	note = (String) inputFile.readObject();
    }
	
	/**
	 * Pads with EMPTY up to the spot first, so setting spot 3 on an empty sheet gives EMPTY,
	 * EMPTY, EMPTY, answer.
	 */
	public final void setAnswer(int spot, Object answer)
	{
		while (size() <= spot)
			super.addElement(EMPTY);
		super.setElementAt(answer, spot);
	}
	
	public final Object getAnswer(int spot)
	{
		// Positions past the end read as EMPTY instead of throwing.
		if (spot < size())
			return(super.elementAt(spot));
		return(EMPTY);
	}
	
	public final void setNote(int elapsed, String note)
	{
		this.elapsed = elapsed;
		this.note = note;
	}

	/**
	 * Return an array of three integers: earned, total possible and still achievable.
	 * A scored answer adds to the running total; an unscored one halves it.
	 */
	 
	public final int[] computeScore(QuestionSet questions, int qcount)
	{
		int totalScore = 0;
		int possibleScore = 0;
		int max = 0;
		int achievable = 0;
		int possible = 0;
		int earned = 0;
		Vector questionSequence = questions.getOrder();
		
		for (int i = 0; i < qcount; i++)
		{
			int choice = 0;
			int index = (Integer) questionSequence.elementAt(i);
			Question question = questions.getQuestion(index);
			Object answer;
			
			// Entries that are EMPTY or not Integer add to nothing except totalScore, which still
			// gains the running possibleScore.
			if ((answer = getAnswer(index)) != AnswerSheet.EMPTY)
			{
				if (answer instanceof Integer)
				{
					choice = ((Integer) answer).intValue();
					
					/*
					 * If the answer routes to another question, use that question's max score.
					 */
	
					int nextId = -1;
					String toQuestion;
					if ( (toQuestion = question.getRoute(choice)) != null)
						nextId = questions.indexOfName(toQuestion);
					max = question.getMaxScore();
					// When the choice routes to a named question found in the set, that question's
					// max score replaces this one's in the achievable figure.
					if (nextId >= 0)
					{
						Question next = questions.getQuestion(nextId);
						max = next.getMaxScore();
					}
					possibleScore += question.getMaxScore();
					int score = question.getScore(choice);
					if (i == 0)
						achievable = score;
					// A zero score halves possible; otherwise the achievable value from the
					// previous step is earned. For example, two questions each scoring 5 of 5 give
					// earned 5 then 15, possible 5 then 10, achievable 10 then 15, and totalScore
					// 5 then 15.
					if (score == 0) // incorrect
						possible = possible / 2;
					else
					{
						earned += achievable;
						possible += score;
					}
					achievable = possible + max;

				}
			}
			totalScore += possibleScore;
		}
		
		// With no questions counted, achievable is the max score of the first question in the
		// order.
		if (qcount == 0)
		{
			Question question = questions.getQuestion(((Integer) questionSequence.elementAt(0)).intValue());
			achievable = question.getMaxScore();
		}
		
		int result[] = new int[3];
		result[0] = earned;
		result[1] = totalScore;
		result[2] = achievable;
		return(result);
	}

    public final void writeTo(ObjectStreamer outputFile)
        throws IOException
    {
		// The version written is fixed at 5, so the stream constructor reads both elapsed and note
		// back.
		outputFile.writeCompactLong(5); // version
    	outputFile.writeCompactLong(size());
    	for (int i = 0; i < size(); i++)
    		outputFile.writeObject(elementAt(i));
    	outputFile.writeCompactLong(elapsed);
    	outputFile.writeUTF(note);
	}
}
