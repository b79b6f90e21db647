/*
 * Extends ObjectStreamer so that RankTable can be written and read back. writeObject marks a
 * RankTable with tag 193 before its own writeTo, and readTagged builds a RankTable when it meets
 * that tag; other tags and objects go to the parent.
 */
package com.fenverel.server.qm;

import java.io.IOException;

import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.ServerException;

/**
 * This class knows how to serialize classes associated with question management.
 */
 
public final class QmObjectStream extends ObjectStreamer
{
	protected final Object readTagged(int value)
		throws IOException, ServerException
	{
		try
		{
			switch (value)
			{
				case 193:
					return(new RankTable(this));
			}
			return(super.readTagged(value));
		}
		catch (Exception x)
		{
			// Any failure while decoding, including one inside RankTable, is rewrapped as
			// ERR_EXCEPTION.
			throw ServerException.wrap(ServerException.ERR_EXCEPTION, x);
		}
	}

	public final void writeObject(Object object)
			throws IOException
	{
		if ((object instanceof RankTable))
		{
			writeTag(193);
			((RankTable) object).writeTo(this);
		}
		else
			super.writeObject(object);
	}
}
