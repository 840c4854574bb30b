/*
 * Turns a string into a randomised scrambled form: a key character, random filler, then each input
 * character shifted by a table entry chosen by its output position.
 */
package com.example.ztherest;

class StringScrambler 
{
  /**
   * Indexed by output position modulo 7. Entry 0 shifts the key character, and also any input
   * character that lands at position 7, 14 and so on.
   */
  private static int shiftTable[]={7,10,7,0,-7,-10,-7};	  
	  
  
  // The first character encodes the random padding length; filler characters follow, then the shifted input.
  public static String scramble(String input)
  {
	  int inputLen=input.length();
	  // random is 0, 1 or 2, so 3 to 5 characters precede the input and the output is inputLen +
	  // random + 3 long; empty input yields only those characters.
	  int random=(int)(Math.random()*3);
	  String unencrypted[]=new String[inputLen];
	  
	  for(int i=0;i<unencrypted.length;i++)
		  unencrypted[i]=String.valueOf(input.charAt(i));
	  
	  int totalLen=inputLen+random+3;
	  String encrypted[]=new String[totalLen];
	  
	  // The key character is 'a' + random shifted by 7, giving 'h', 'i' or 'j'.
	  char keyChar=(char) (random+'a');
	  
	  encrypted[0]=String.valueOf((char)(keyChar+shiftTable[0]));
	 
	  int inputStart=totalLen-inputLen;
	  int asciiIndex='b';
	  
	  for(int i=1;i<totalLen;i++)
	  {
		  if(i>=inputStart)
		  {
			  int inputIndex=i-inputStart;
			  char inputChar=unencrypted[inputIndex].charAt(0);
			  char newCode=(char) (inputChar+shiftTable[i%7]);
			  
			  encrypted[i]=String.valueOf(newCode);
		  }
		  else
		  {
			  // Each filler position also raises input character i-1 by the same randomInt, except
			  // the last input character. For example, "ab" with random 0 raises only 'a', at i =
			  // 1, and 'b' is left as it is.
			  int randomInt=(int)(Math.random()*9);
			  
			  int inputIndex=i-1;
			  
			  if(inputIndex<inputLen-1)
			  {
			    char inputChar=unencrypted[inputIndex].charAt(0);
			    unencrypted[inputIndex]=String.valueOf((char)(inputChar+randomInt));
			  }
			  
			  char newCode=(char) (asciiIndex+shiftTable[i%7]+randomInt);
			  asciiIndex++;
			  encrypted[i]=String.valueOf(newCode);
		  }  
	  }
	  
	 	  
    // The single-character pieces are joined in order, so the output length equals totalLen.
    String output="";
    
    for(int i=0;i<totalLen;i++)
     output=output+encrypted[i];
    
    return output;
  }
  
  
}
