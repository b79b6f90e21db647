package uk.co.zenleza.midp;

/**
 * Checks licence codes that are themselves 'signed' by a key code.
 */
 public abstract class CodeChecker extends CodeTable {
/**
 * Checks the user entered code against the key code and derives the result.
 * @param nameSegment
 * @param codeKey
 * @param userCode
 * @throws Exception if the code is incorrect.
 */
 public final String checkCode( String nameSegment, 
										String codeKey, 
										String userCode)
										 throws Exception {
	
  userCode = removeSpaces( userCode );
  userCode = userCode.replace( ' ', 'h');
	
 	char[] userChars = userCode.toCharArray();  // User entered code characters
	
	int  verify1CharCount = 6;    // Number of characters checked against the encoded key code
	
	int verify2CharCount = 2;    // Number of check characters

	char[] verify1Chars = new char[verify1CharCount]; // Characters checked against the encoded key code
	char[] verify2Chars = new char[verify2CharCount];  // Check characters over the rest of the code
	char[] seReceived = new char[userCode.length()-verify1CharCount-verify2CharCount];
	
  // Unscramble the first eight characters.
 verify1Chars[3] = userChars[0];
  verify2Chars[1] = userChars[1];
  verify1Chars[5] = userChars[2];
   verify1Chars[1] = userChars[3];
   verify1Chars[4] = userChars[4];
  verify2Chars[0] = userChars[5];
  verify1Chars[2] = userChars[6];
 verify1Chars[0] = userChars[7];
	
	
	
 //strip off verify chars
  for (int i = 0; i < seReceived.length; i++) {
	seReceived[i] = userChars[i+8]; 
  	}
  	
  char[]  verifyC = encodeCode( codeKey );  // encoded key code chars
  verifyChars( verifyC, verify1Chars );
  
   verifyChars( makeCheckChars( new String(seReceived)+new String(verify1Chars)), verify2Chars );  // check characters over the remaining code and the verified chars
 
 char[] iChars = seReceived;
 	
  return deriveKey(nameSegment, iChars, codeKey, verify1Chars);
 }


protected abstract String deriveKey( String nameSegment, char[] seReceived, String codeKey, char[] iChars );
 
	

	

	
	
	/**
	 * Checks that chars in input are same as chars in correctCode, and throws
	 * error if any don't match.
	 * @param correctCode
	 * @param input
	 * @throws Exception
	 */
	private static void verifyChars(char[] correctCode, char[] input)  throws Exception  {
		for (int i=0; i < correctCode.length; i++) {
			if (correctCode[i] != input[i] ) throw( new Exception("Code Incorrect") );
		}
	}
	
	/**
	 * Returns numeric value in alphabet for the input char
	 * @param theChar
	 * @return index in the alphabet, or -1 if not found.
	 */
	protected static int indexOfChar( char theChar ) {

		return alphabet.indexOf( new Character(theChar) );

	}
	
	/**
	 * Returns the input string with spaces removed where they were.
	 * @param theInput
	 * @return input without spaces.
	 */
	private static String removeSpaces(String theInput) {
	
		StringBuffer ret = new StringBuffer();
		
		for(int i=0; i < theInput.length(); i++) {
			char nextChar = theInput.charAt(i);
			
			if (nextChar !=  ' ' ) {
				ret.append( (char)nextChar );
			}
		}
		return ret.toString(); 
	}
		
}
