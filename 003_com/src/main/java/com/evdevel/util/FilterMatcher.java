package com.evdevel.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FilterMatcher
{
	public static final int MODE_CONTAINS = 0;

	public static final int MODE_EQUALS = 1;

	public static final int MODE_STARTS_WITH = 2;

	public static final int MODE_REGEX = 3;

	/**
	 * Always matches in contains mode. A null pane, a null string or empty filter text matches
	 * everything.
	 */
	public static boolean matchesSimplePane(SimpleFilterPane pane, String testedString)
	{
		if (pane == null || testedString == null)
			return true;

		String filterString = pane.GetFilterText();
		if (filterString == null || filterString.length() == 0)
			return true;

		String strToBeTested = UrlNormalizer.normalizeForFilter(testedString);

		int filterCriteria = MODE_CONTAINS;

		return matchesText(filterCriteria, filterString, strToBeTested);
	}

	public static boolean matchesFilterPane(FilterPane pane, String testedString)
	{
		if (pane == null || testedString == null)
			return true;

		String filterString = pane.GetFilterText();
		if (filterString == null || filterString.length() == 0)
			return true;

		String strToBeTested = UrlNormalizer.normalizeForFilter(testedString);

		int filterCriteria;

		// The pane's selected index is read directly as a MODE_ constant, so entries 0 to 3 must
		// follow that order.
		filterCriteria = pane.GetSelectedIndex();

		return matchesText(filterCriteria, filterString, strToBeTested);
	}

	public static boolean matchesExtendedPane(ExtendedFilterPane pane, String testedString)
	{
		if (pane == null || testedString == null)
			return true;

		String filterString = pane.GetFilterText();
		if (filterString == null || filterString.length() == 0)
			return true;

		String strToBeTested = UrlNormalizer.normalizeForFilter(testedString);

		int filterCriteria;

		filterCriteria = pane.GetSelectedSubCriteria();

		return matchesText(filterCriteria, filterString, strToBeTested);
	}

	/**
	 * Tells if the text testedString matches the filterString based on the filterCriteria:
	 * MODE_CONTAINS => contains filterString; MODE_EQUALS => testedString equals filterString; MODE_STARTS_WITH =>
	 * testedString starts with filterString; MODE_REGEX =>filterString is the regular expression; testedString is the
	 * input to be matched.
	 * 
	 * @param filterCriteria the filter criteria for matching (contains, equals, starting with, regex).
	 * @param filterString the filter string for matching (a substring from the list to contain, the comparing object,
	 *        the leading chars, a regex).
	 * @param testedString the string to be matched based on filterCriteria and filterString.
	 * @return true if matches, false if it doesn't.
	 */
	public static boolean matchesText(int filterCriteria, String filterString, String testedString)
	{
		// An empty filter accepts every string. A criteria value outside the four modes also
		// accepts everything.
		if (filterString == null || testedString == null || filterString.length() == 0)
			return true;

		boolean matches = true;

		switch (filterCriteria)
		{
			case MODE_CONTAINS:
			{
				// Lower-casing uses the default locale, so matches can differ between locales. For
				// example, "ab" is found in "xABy".
				filterString = filterString.toLowerCase();
				testedString = testedString.toLowerCase();

				matches = testedString.indexOf(filterString) != -1;
			}
				break;
			case MODE_EQUALS:
			{
				matches = testedString.equalsIgnoreCase(filterString);
			}
				break;
			case MODE_STARTS_WITH:
			{
				filterString = filterString.toLowerCase();
				testedString = testedString.toLowerCase();

				matches = testedString.startsWith(filterString);
			}
				break;

			case MODE_REGEX:
			{
				try
				{
					// The regex must match the whole string: "a.*" accepts "abc", but "b" rejects
					// it. An invalid pattern accepts everything.
					matches = Pattern.matches(filterString, testedString);
				}
				catch (PatternSyntaxException pse)
				{
					matches = true;
				}
			}
				break;
		}

		return matches;
	}
}
