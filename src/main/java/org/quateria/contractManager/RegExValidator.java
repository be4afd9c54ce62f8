/*
 * Checks a text against one rule chosen when the validator is built: a fixed pattern picked by
 * number, an integer range, a date range, or a caller's regular expression. The constructor sets
 * regEx to the rule code and fills pattern, min and max, or minDate and maxDate. match switches on
 * regEx and either runs String.matches or calls intRange or dateRange. Both range checks return
 * false instead of throwing when the text does not parse.
 */
package org.quateria.contractManager;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;

public class RegExValidator {
	public int regEx;
	protected String pattern;
	private int min, max;
	private Date minDate, maxDate;
	
	/**
	 * The expression is either a validator number, "dateRange,...",
	 * "intRange,..." or a regular expression; an invalid regular expression throws
	 * IllegalArgumentException.
	 */
	public RegExValidator(String expression) {
		try {
			// A plain number is taken as the rule code, for example "6" selects EMAIL; a number
			// with no case in match, such as 9, falls back to SAFE_PATTERN.
			regEx = Integer.parseInt(expression);
		}catch(NumberFormatException e) {
			// Any other text is split at commas, and its first part names the kind of rule.
			String [] request = expression.split(",");
			if(request[0].equals("dateRange")) {
				regEx = DATERANGE;
				pattern = expression;
				// The dates may hold commas themselves: the bounds split at the first comma that
				// leaves a whole date on each side.
				String bounds = expression.substring(expression.indexOf(',') + 1);
				for (int i = bounds.indexOf(','); i >= 0 && minDate == null; i = bounds.indexOf(',', i + 1)) {
					minDate = parseDate(bounds.substring(0, i));
					maxDate = minDate == null ? null : parseDate(bounds.substring(i + 1));
					// A failed second half clears minDate so the loop tries the next comma; if no
					// split works, both bounds stay null and dateRange accepts any date it can
					// parse.
					if (maxDate == null) minDate = null;
				}
			}else{
				if(request[0].equals("intRange")) {
					regEx = INTRANGE;
					pattern = expression;
					// For "intRange, 1, 10" min is 1 and max is 10; parts after the third are
					// ignored, and a missing or non-numeric bound makes the constructor throw
					// here.
					min = Integer.parseInt(request[1].trim());
					max = Integer.parseInt(request[2].trim());
				}else {
					// Matching against the empty string compiles the expression, so a bad pattern
					// fails at construction and is rethrown as IllegalArgumentException.
					try {
						"".matches(expression);
						//this is regex 
						regEx = REGEX;
						pattern = expression;
					}catch(Exception e1) {
						throw new IllegalArgumentException("invalid regular expression " + expression, e1);
					}
				}
			}
		}
	}
	
	
	/**
	 * Allows 1 to 255 letters, digits, @, dots or whitespace; match also uses it for any unknown
	 * rule code.
	 */
	public static final String SAFE_PATTERN = "^([a-zA-Z0-9@.\\s]{1,255})$";
	public static final String COMMA_PATTERN = "^(?<field1>[^,]+),(?<field2>[^,]+),(?<field3>[^,]+)$"; 
	public static final String NUMBERS_PATTERN = "^(\\d|-)?(\\d|,)*\\.?\\d*$"; 
    public static final String INTEGER_PATTERN = "^\\d+$";
    public static final String FLOAT_PATTERN = "^[-+]?\\d*\\.?\\d*$";
    public static final String FILENAME_PATTERN = "^(.*/)?(?:$|(.+?)(?:(\\.[^.]*$)|$))";
    public static final String URL_PATTERN =
        "^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,6}$";
    public static final String EMAIL_PATTERN =
        "^([0-9a-zA-Z]+[-._+&amp;])*[0-9a-zA-Z]+@([-0-9a-zA-Z]+[.])+[a-zA-Z]{2,6}$";
    /**
     * Rule codes stored in regEx; 9 has no rule and REGEX is 10.
     */
    public static final int SAFE      = 0;
    public static final int NUMBERS   = 1;
    public static final int INTEGER   = 2;
    public static final int FLOAT     = 3;
    public static final int PATH      = 4;
    public static final int URL       = 5;
    public static final int EMAIL     = 6;
    public static final int INTRANGE  = 7;
    public static final int DATERANGE = 8;
    public static final int REGEX 	  = 10;
    
    
    /**
     * Validates minDate <= text <= maxDate, text being parsed with the default date format
     */
    public boolean dateRange(String text) {
    	try {
    		// DateFormat.parse may stop before the end, so trailing text after a date is accepted
    		// here, unlike in parseDate; text that does not parse throws and the method returns
    		// false.
    		Date t = DateFormat.getDateInstance().parse(text);
    		if(t == null) {
	    		return true;
	    	}
    		// Both bounds are inclusive, so a date equal to minDate or maxDate passes, and a null
    		// bound is not checked.
    		if(minDate != null && t.before(minDate)) {
	    		return false;
	    	}
	    	if(maxDate != null && t.after(maxDate)) {
	    		return false;
	    	}
    		return true;
    	}catch (Exception e) {
    		e.getLocalizedMessage();
    	}
    	return false;
    }
    
    /**
     * Returns the date only when the whole trimmed text was consumed, so a half holding only part
     * of a date gives null instead of a partial date.
     */
    private static Date parseDate(String text) {
    	ParsePosition position = new ParsePosition(0);
    	Date date = DateFormat.getDateInstance().parse(text.trim(), position);
    	return position.getIndex() == text.trim().length() ? date : null;
    }

    /**
     * Inclusive: with min 1 and max 10, "10" passes and "11" fails; null, surrounding spaces or
     * any non-int text return false.
     */
    public boolean intRange(String text) {
    	try {
    		int val = Integer.parseInt(text);
	    	if(val < min) {
	    		return false;
	    	}
	    	if(val > max) {
	    		return false;
	    	}
	    	return true;
    	}catch (Exception e) {
    		e.getLocalizedMessage();
    	}
    	return false;
    }

	/**
	* Returns true if the text matches the validator
	*
	* @param text
	* @return boolean
	*/
	public boolean match(String text) {
		// The pattern cases call text.matches, so a null text throws NullPointerException there.
		switch(regEx) {
			case NUMBERS: return text.matches(NUMBERS_PATTERN);
			case INTEGER: return text.matches(INTEGER_PATTERN);
			case FLOAT:   return text.matches(FLOAT_PATTERN);
			case PATH:    return text.matches(FILENAME_PATTERN);
			case URL:     return text.matches(URL_PATTERN);
			case EMAIL:   return text.matches(EMAIL_PATTERN);
			case INTRANGE:return intRange(text);
			case DATERANGE:return dateRange(text);
			case SAFE:    return text.matches(SAFE_PATTERN);
			case REGEX:	  {
				// new RegExValidator("10") sets REGEX with no pattern, and such a validator
				// matches nothing.
				if(pattern == null) return false;
				return text.matches(pattern);
			}
			default:	  return text.matches(SAFE_PATTERN);
		}
	}
}
