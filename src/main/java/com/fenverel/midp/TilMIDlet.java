/*
 * Checks a code against a salt by handing it, along with the MIDlet's help title, to
 * ResponseDecoder.checkCode.
 */
package com.fenverel.midp;

import uk.co.zenleza.midp.AbstractMIDlet;

public abstract class TilMIDlet extends AbstractMIDlet
{
	protected final String transformCode(String code, String salt) throws Exception
	{
		return new ResponseDecoder()
			.checkCode(getHelpTitle(), code, salt);
	}
}
