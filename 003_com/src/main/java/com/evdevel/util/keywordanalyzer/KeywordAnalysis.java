package com.evdevel.util.keywordanalyzer;

import com.evdevel.util.HttpAuthHandler;
import com.evdevel.util.suggestions.SuggestionLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * A keyword optimization analysis made for the optimization overview, with the Moz access of
 * the preferences; it is run when it is made.
 */
public class KeywordAnalysis extends KeywordOptimizationItem {

	public KeywordAnalysis(String keyword, String url, HttpAuthHandler httpAuth, byte depth, File page,
			SuggestionLogger logger, ResourceBundle res) throws Exception {
		super(keyword, url, httpAuth, depth, page, logger, res, getBuildId(), getBuildHash());
		// The analysis runs here. An exception leaves no object.
		runAnalysis();
	}

	/** The categories as FactorGroup elements. */
	public ArrayList getGroups() {
		ArrayList groups = new ArrayList();
		for (Iterator it = getCategories().iterator(); it.hasNext();) {
			KeywordCategory category = (KeywordCategory) it.next();
			ArrayList factors = new ArrayList();
			double points = 0;
			for (Iterator e = category.getEntries().iterator(); e.hasNext();) {
				KeywordDetail detail = (KeywordDetail) e.next();
				// Headings earn no points and are not listed as factors.
				if (detail instanceof KeywordHeading) {
					continue;
				}
				// Unmeasured factors still add their score to the group's points.
				points += detail.getScore();
				boolean measured = detail.getValue() != null && detail.getValue().length() > 0;
				factors.add(measured ? new AnalysisFactor(detail, res) : new ExcludedFactor(detail, res));
			}
			// A category with no entries, or only headings, is left out.
			if (factors.size() > 0) {
				// The cast drops the fraction: 7.9 points show as 7.
				groups.add(new FactorGroup(category.getName(), (int) points, factors));
			}
		}
		return groups;
	}

	/** The points earned by the whole page. */
	public int getTotal() {
		return getScore();
	}
}
