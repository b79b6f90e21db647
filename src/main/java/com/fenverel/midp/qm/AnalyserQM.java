/*
 * Restricts the question MIDlet to one locally built set, which skips the server list and its
 * cache. It also supplies the trial limit and the help title that TilMIDlet passes to the code
 * check.
 */
package com.fenverel.midp.qm;

import java.util.Vector;

import com.fenverel.server.qm.QuestionSet;

public class AnalyserQM extends QMTrivia
{
	protected final int getTrialLimit()
	{
		return -7;
	}

	/**
	 * A single-element result means startApp's rescue path can always reload this set when the
	 * stored one cannot be read.
	 */
	protected final Vector getQuestionSets()
	{
		Vector result = new Vector();
		result.addElement(new QuestionSet(20, "The Analyser"));
		return result;
	}

	protected final String getHelpTitle()
	{
		return "com.fenverel.midp.qm.AnalyserQM";
	}
}
