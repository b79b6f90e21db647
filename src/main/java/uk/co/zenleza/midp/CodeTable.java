package uk.co.zenleza.midp;

import java.util.Vector;

/**
 * Code alphabet and arithmetic helpers for licence codes.
 */
public class CodeTable {
	protected static final Vector alphabet = new Vector();
	
	// Initialise the alphabet.
	static {
 		String s = "adgjmptwbehknqux";

		for (int i=0; i < s.length(); i++) {
			alphabet.addElement( new Character(s.charAt(i)) );
		}
	}

/**
 * Encodes each character of a six character code into the alphabet.
 * @param userCode
 * @return encoded characters.
 * @throws Exception if the code is not six characters long.
 */
protected static char[] encodeCode( String userCode) throws Exception {

	if (userCode.length() != 6) throw new Exception("incorrect length");
	
	char[] userChars = userCode.toCharArray();
	
	for(int i=0; i<6; i++) {					   
		userChars[i] = alphabetChar( ((int)userChars[i]+(7*i)) % 16);
	}

	return userChars;

}
	
	/**
	 * Returns two check characters computed from the sum of the
	 * characters of the input.
	 * @param code
	 * @return a char array of two check characters.
	 */
	protected static char[] makeCheckChars( String code ) {
	
		int	total = -1;
		
		for(int i=0; i < code.length(); i++) {
			int nextChar = code.charAt(i);
			total -= nextChar;
		}
		
		if (total < 0) total = -total;
		
		char[] result = new char[2];
		
		if (total == 0) {
			total = '{';
		}
		
		while (total <= 15) {
			total *= 15;
		}
		
		int onlyByte = total % 256;
		int part1 = onlyByte & 0xf;
		
		int part2 = (onlyByte & 0xf0);
		part2 >>>= 4;
 
		result[0] = alphabetChar( part1 );
		result[1] = alphabetChar( part2 );

		return result;
	}
	
protected static int checksum( String theInput ) {
	int	total = 0;
	
	for(int i=0; i < theInput.length(); i++) {
		int	nextChar = theInput.charAt(i);
		
		total += nextChar;
	}
	
	return total;
}



/**
 * @param index
 * @return the alphabet character at index.
 */
protected static char alphabetChar( int index ) {
	return ((Character)alphabet.elementAt( index ) ).charValue();
}



public static int reduceDigits( int baseNumber, int maxDigits ) {
	
	if (baseNumber < 0) {
		baseNumber = -baseNumber;
	}
	
	int radix = 1;
	
	for (int i=0; i < maxDigits; i++) {
		radix *= 10;
	}
	
	int lowBoundary = radix / 10;
	
	while (baseNumber >= radix) {
		baseNumber = baseNumber / 10;
	}
	
	if (baseNumber == 0) {
		baseNumber =  987654;
	}
	
	while (baseNumber < lowBoundary) {
		baseNumber *= 9;
	}

	return baseNumber;
} 


}
