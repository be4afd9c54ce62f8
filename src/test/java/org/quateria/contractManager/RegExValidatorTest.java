/*
 * Checks RegExValidator. A short numeric code picks a built-in kind of text, a prefix such as
 * intRange or dateRange reads its bounds from the expression, and any other string is used as a
 * regular expression. The date helper writes each bound and tested value in the same
 * default-locale date format.
 */
package org.quateria.contractManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class RegExValidatorTest {

	static String date(int year, int month, int day) {
		// GregorianCalendar counts months from 0, so month - 1 lets callers pass 1 for January.
		return DateFormat.getDateInstance().format(new GregorianCalendar(year, month - 1, day).getTime());
	}

	@Test
	void eachCodeMatchesItsKindOfText() {
		// Code 1 accepts a signed number with grouping commas and a decimal part, but rejects
		// trailing letters.
		assertTrue(new RegExValidator("1").match("-1,234.5"));
		assertFalse(new RegExValidator("1").match("12a"));
		// Code 2 takes unsigned integers only; code 3 allows a leading plus and a decimal point.
		assertTrue(new RegExValidator("2").match("42"));
		assertFalse(new RegExValidator("2").match("-42"));
		assertTrue(new RegExValidator("3").match("+4.5"));
		assertTrue(new RegExValidator("4").match("dir/file.txt"));
		assertTrue(new RegExValidator("5").match("www.example.org"));
		assertFalse(new RegExValidator("5").match("example"));
		assertTrue(new RegExValidator("6").match("ann.lee@mail.example.com"));
		assertFalse(new RegExValidator("6").match("ann.lee@"));
		// Code 0 accepts spaces and @ but rejects braces, angle brackets, semicolons, backslashes
		// and underscores.
		assertTrue(new RegExValidator("0").match("safe text@1"));
		assertFalse(new RegExValidator("0").match("{x}"));
		assertFalse(new RegExValidator("0").match("a<b>;c\\d_e"));
		// Codes outside the known set, such as 10 and 99, match nothing.
		assertFalse(new RegExValidator("10").match("anything"));
		assertFalse(new RegExValidator("99").match("{x}"));

		RegExValidator regex = new RegExValidator("[a-c]+\\d");
		// A string that is not a known code is kept with kind REGEX and used as the pattern
		// itself: "abc1" fits [a-c]+\d, while "abd1" does not.
		assertEquals(RegExValidator.REGEX, regex.regEx);
		assertTrue(regex.match("abc1"));
		assertFalse(regex.match("abd1"));
	}

	@Test
	void rangesTakeTheirBoundsFromTheExpression() {
		RegExValidator ints = new RegExValidator("intRange,10,20");
		// Both bounds are inclusive: 10 and 20 pass, 9 and 21 fail, and text that is not a number
		// fails.
		assertTrue(ints.match("10") && ints.match("20"));
		assertFalse(ints.match("9") || ints.match("21") || ints.match("x"));

		RegExValidator dates = new RegExValidator("dateRange," + date(2026, 1, 1) + "," + date(2026, 12, 31));
		assertEquals(RegExValidator.DATERANGE, dates.regEx);
		// Dates are also compared inclusively: the first and last day of the range pass, the day
		// before and the day after fail, and text that cannot be parsed as a date fails.
		assertTrue(dates.match(date(2026, 1, 1)) && dates.match(date(2026, 12, 31)));
		assertFalse(dates.match(date(2025, 12, 31)));
		assertFalse(dates.match(date(2027, 1, 1)));
		assertFalse(dates.match("not a date"));
	}
}
