package uk.co.zenleza.midp;

public final class StringUtil {
	/**
	 * Returns input with individual words split out.
	 * e.g. ScoreBonus becomes Score Bonus.
	 * @param input
	 * @return Returns string with individual words split out.
	 */
	public static String splitCamelCase( String input ) {
		StringBuffer	output = new StringBuffer();
		
		boolean	seenUpper = false;
		
		for(int i=0; i < input.length(); i++) {
			char ch = input.charAt( i );
			
			if (Character.isUpperCase( ch )) {
				if (seenUpper) { // Not first cap.
					output.append( ' ' );
					seenUpper = false;
				}
			} else {
				seenUpper = true;
			}
			
			output.append( ch );
		}
		
		return output.toString();
	}
}
