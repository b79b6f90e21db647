package com.fenverel.server;

import uk.co.zenleza.server.ServerException;

public final class TilError extends ServerException
{
    /**
     * Returns the fixed prefix "TIL" for errors of this type.
     */
    public final String getPrefix()
    {
    	return("TIL");
    }
}
