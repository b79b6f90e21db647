/*
 * Server exception whose errors are reported with the "TIL" prefix.
 */
package com.fenverel.server;

import uk.co.zenleza.server.ServerException;

public final class TilError extends ServerException
{
    public TilError(int errCode, Object detailInfo)
    {
        super(errCode, detailInfo);
    }

    public final String getPrefix()
    {
    	return("TIL");
    }
}
