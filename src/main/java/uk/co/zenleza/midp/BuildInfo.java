package uk.co.zenleza.midp;

/**
 * Build date and build number.
 * 
 */
public final class BuildInfo {
	public static final int	buildDate = Integer.parseInt( "20060824" );
	public static final int buildNumber = Integer.parseInt ("1726");
}
