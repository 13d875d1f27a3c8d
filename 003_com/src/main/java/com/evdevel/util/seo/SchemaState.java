/*
 * Assembles the factor table for one analysis: twelve fixed page factors, then the ranking factor
 * and the external links factor when their conditions hold. The order of the addFactor calls is
 * the order of getFactors, and so the order the factors are shown. Only the client gets the
 * logger.
 */
package com.evdevel.util.seo;

import com.evdevel.util.keywordanalyzer.KeywordCategory;
import com.evdevel.util.suggestions.SuggestionLogger;

/**
 * Builds the table of factors a keyword optimization analysis scores. The Moz access (id and
 * secret key) decides whether the link metrics factor is part of it, the domain rank whether the
 * ranking factor is (a rank below zero is unknown).
 */
public class SchemaState {

	private final String accessId;
	private final String secretKey;
	private final SuggestionLogger logger;

	public SchemaState(String accessId, String secretKey, SuggestionLogger logger) {
		this.accessId = accessId;
		this.secretKey = secretKey;
		this.logger = logger;
	}

	public TableMeta createTableMeta(String keywords, byte depth) {
		// Both strings must be non-null and non-empty. Otherwise the table gets a null client and
		// no external.links factor, so the client and that factor always come and go together.
		boolean mozAccess = accessId != null && accessId.length() > 0 && secretKey != null && secretKey.length() > 0;
		TableMeta meta = new TableMeta(mozAccess ? new SeoMozClient(accessId, secretKey, logger) : null);
		// A keyword with an inner space, such as "seo tools", counts as a phrase and lowers the
		// density range from 1–5 to 0.5–5. Outer spaces are trimmed first, so " seo " is not a
		// phrase.
		boolean phrase = keywords != null && keywords.trim().indexOf(' ') != -1;

		// The twelve fixed factors have maximum scores that add up to 95, and with both optional
		// factors the table totals 115. Under SCALED, a kw.in.domain value of 0.5 earns 10 × 0.5 /
		// 1 = 5 points.
		meta.addFactor(new TableMeta.Factor("kw.in.domain", KeywordCategory.DOMAIN, 10, TableMeta.SCALED, 0, 1));
		meta.addFactor(new TableMeta.Factor("kw.in.url", KeywordCategory.DOMAIN, 5, TableMeta.SCALED, 0, 1));
		meta.addFactor(new TableMeta.Factor("kw.in.title", KeywordCategory.TITLE, 15, TableMeta.AT_LEAST, 1, 0));
		// A title length of 80 is outside 10 to 70 but above zero, so it earns half of 5, that is
		// 2.5 points.
		meta.addFactor(new TableMeta.Factor("title.length", KeywordCategory.TITLE, 5, TableMeta.WITHIN, 10, 70));
		meta.addFactor(new TableMeta.Factor("kw.in.description", KeywordCategory.META, 10, TableMeta.AT_LEAST, 1, 0));
		meta.addFactor(new TableMeta.Factor("kw.in.meta.keywords", KeywordCategory.META, 5, TableMeta.AT_LEAST, 1, 0));
		meta.addFactor(new TableMeta.Factor("kw.density", KeywordCategory.BODY, 15, TableMeta.WITHIN, phrase ? 0.5 : 1, 5));
		meta.addFactor(new TableMeta.Factor("kw.in.headings", KeywordCategory.BODY, 10, TableMeta.AT_LEAST, 1, 0));
		meta.addFactor(new TableMeta.Factor("body.word.count", KeywordCategory.BODY, 5, TableMeta.AT_LEAST, 250, 0));
		meta.addFactor(new TableMeta.Factor("kw.in.anchors", KeywordCategory.LINKS, 5, TableMeta.AT_LEAST, 1, 0));
		meta.addFactor(new TableMeta.Factor("links.count", KeywordCategory.LINKS, 5, TableMeta.WITHIN, 1, 100));
		meta.addFactor(new TableMeta.Factor("kw.in.alt", KeywordCategory.OTHERS, 5, TableMeta.AT_LEAST, 1, 0));
		// A negative depth leaves this factor out, which lowers the total by 10.
		if (depth >= 0) {
			meta.addFactor(new TableMeta.Factor("domain.rank", KeywordCategory.RANKINGS, 10, TableMeta.SCALED, 0, 10));
		}
		if (mozAccess) {
			meta.addFactor(new TableMeta.Factor("external.links", KeywordCategory.RANKINGS, 10, TableMeta.SCALED, 0, 100));
		}
		return meta;
	}
}
