/*
 * Breaks text into lines that fit a pixel width for a given font, treating '\n' as a forced break.
 * Runs of two or more ASCII letters and digits are placed whole, while other characters, including
 * single letters and full-width text, are added one at a time. Opening brackets and quotes are
 * kept with what follows them, and closing punctuation with what precedes it, by backing the line
 * end up before each break.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper
{
	//---------------------------------------------------------------------
	static
	{
		new Random();
	}

	/**
	 * Characters that should not end a line; a break after one moves it to the start of the next
	 * line.
	 */
	private static final char[] openingChars = 
	{
		'(', '[', '{', '<', '\'', '"', '$',
		'（',
		'［',
		'｛',
		'《',
		'‘',
		'“',
		'￥'
	};

	/**
	 * Characters that should not start a line; a break before one pulls the preceding word down
	 * with it.
	 */
	private static final char[] closingChars =
	{
		')', ']', '}', '>', '\'', '"', ',', '.', ';', '?', ':', '!', '%',
		'）',
		'］',
		'｝',
		'》',
		'’',
		'”',
		'，',
		'。',
		'；',
		'？',
		'：',
		'！',
		'、',
                '%'
	};

	//---------------------------------------------------------------------
	private static boolean isOpening(char ch)
        {
		boolean res = false;
		
		for (int i = 0;i < openingChars.length;++i)
                {
			if (ch == openingChars[i])
				return true;
		}
		
		return res;
	}

	//---------------------------------------------------------------------
	private static boolean isClosing(char ch)
        {
		boolean res = false;

		for (int i = 0;i < closingChars.length;++i)
                {
			if (ch == closingChars[i])
				return true;
		}
		
		return res;
	}

	//---------------------------------------------------------------------
	private static boolean isLetter(char ch)
        {
            // ASCII letters only, so accented and full-width characters are not treated as word
            // characters.
            return 
            (
                    (ch >= 'A' && ch <= 'Z') ||
                    (ch >= 'a' && ch <= 'z')
            );
	}

	//---------------------------------------------------------------------
	private static boolean isDigit(char ch)
        {
		return (ch >= '0' && ch <= '9');
	}

	//---------------------------------------------------------------------
	public static String[] wrapText(String inString, Font fnt, int maxWidth)
        {
		Vector outStrings = new Vector();
		char[] inChars  = inString.toCharArray();
		int i = 0, width = 0, inIdx = 0, w = 0;
		boolean newString = false;
		
		StringBuffer str = new StringBuffer();
		StringBuffer word = new StringBuffer();

        try
        {
			while (inIdx < inChars.length)
            {	
				// A newline emits the current line even when it is empty, so blank lines are kept.
				if (inChars[inIdx] == '\n')
                {
					inIdx++;
					
					outStrings.addElement(str.toString());
					str.delete(0, str.length());
					
					width = 0;
					continue;
				}
                
				i = inIdx;
				
				boolean wordRead = false, breakWord = false;
				
				while (!wordRead)
                {
                    
                    // Collects a run of letters and digits starting at inIdx; inIdx only moves
                    // once the run has been placed.
                    if(isDigit(inChars[i]) || isLetter(inChars[i]))
                    {
                    word.append(inChars[i]);
                    i++;

				// A word that reaches the end of the text ends the current line; it starts the final
				// line only when it does not fit on the current one.
				if (i >= inChars.length) {
						wordRead = true;
						newString = true;

						if (width + fnt.stringWidth(word.toString()) >= maxWidth) {
						outStrings.addElement(str.toString());
						str.delete(0, str.length());
						}

						str.append(word);
                                                width = 0;
						width += fnt.stringWidth(word.toString());

						inIdx += word.length();
					}

				} else {
                                    // A run of one character falls through to per-character
                                    // placement below. A longer run that does not fit starts a new
                                    // line, even if it is wider than maxWidth on its own. For
                                    // example, with maxWidth 50, a line of width 20 and a word of
                                    // width 35, 55 is not below 50, so the word opens the next
                                    // line.
                                    if (word.length() > 1)
                                    {
					
					if (width + fnt.stringWidth(word.toString()) < maxWidth)
                                        {
							
						str.append(word);
                                                width += fnt.stringWidth(word.toString());
						
						inIdx += word.length();
                               
					}
					else
                    {
						//Add last opening character to new word if possible.
						
						while (inIdx > 0 && isOpening(inChars[inIdx - 1]))
                        {	
							// Each trailing opener is removed from the line and put in front of
							// the word. inIdx is backed up by one each time, so the later advance
							// by word.length() still lands just after the word.
							str.deleteCharAt(str.length() - 1);
							
							word.insert(0, inChars[inIdx - 1]);
							
							--inIdx;
                                   
						}

						outStrings.addElement(str.toString());
												
						str.delete(0, str.length());
						str.append(word);
						width = fnt.stringWidth(word.toString());
						inIdx += word.length();
                                             
					}
					// The non-word character that ended the run is not consumed here; the next
					// pass meets it with an empty word and places it per character.
					breakWord = true;
				}
					if (word.length() > 0) {

						word.delete(0, word.length());
					}

					wordRead = true;
				}
                }
				if (!breakWord)
                {

				if (!newString) {
						
						// A character is added only while the total width stays below maxWidth;
						// otherwise the line is closed without it.
						w = fnt.charWidth(inChars[inIdx]);											
						if (width + w < maxWidth)
                                                {
							str.append(inChars[inIdx]);
							
							width += w;
							++inIdx;	
							
						} else

							newString = true;

						if (inIdx >= inChars.length)

							newString = true;
						
					}
					if (newString)
                    {
					
						if (inIdx < inChars.length)
                        {
							
							//////////////////////////////////////////////////
							//Move opening characters to next line.
							while (inIdx > 0 && isOpening(inChars[inIdx - 1]))
                            {
								// Openers already on the line are removed and inIdx is stepped
								// back, so they are laid out again at the start of the next line.
								str.deleteCharAt(str.length() - 1);
								
								--inIdx;
							}
							
							
							//Move closing characters, with the word before them, to next line.
							while (inIdx > 0 && isClosing(inChars[inIdx]))
                            {
								// For example, if the '.' after "word" does not fit, the letters
								// of "word" are removed and inIdx points at 'w', so the next line
								// begins "word.". A non-word character before a closer is instead
								// moved back one at a time.
								while (inIdx > 0 && (isDigit(inChars[inIdx - 1]) || isLetter(inChars[inIdx - 1]))) {
									
									--inIdx;
									str.deleteCharAt(str.length() - 1);										
								}
								if (!isDigit(inChars[inIdx]) && !isLetter(inChars[inIdx]))
                                {
									
									--inIdx;

									str.deleteCharAt(str.length() - 1);
								}
							}

						}	
					
						outStrings.addElement(str.toString());
						
						str.delete(0, str.length());
						
						newString = false;
						width = 0; 
					}						
				}				
			}	
		}
        catch (Exception e) { e.printStackTrace(); }
		
		// If an exception occurs, the lines gathered so far are still returned.
		String[] outArray = new String[outStrings.size()];
		
		for (i = 0; i < outArray.length; i++)
            outArray[i] = (String) outStrings.elementAt(i);
		
		return outArray;
	}
	
	//---------------------------------------------------------------------

}
