package com.evdevel.linkmanager.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The links of a project found on one update day, counted by link text and target domain.
 */
public class LinkSet {

	/** link text -> (target domain id -> LinkCounts) */
	private final LinkedHashMap counts = new LinkedHashMap();

	/**
	 * Creates the inner map and the counts the first time a text or domain is seen, so each text
	 * and domain pair has exactly one LinkCounts. Texts keep the order they were first added in.
	 */
	public void addLink(String linkText, Integer domainId, boolean image, boolean nofollow) {
		HashMap byDomain = (HashMap) counts.get(linkText);
		if (byDomain == null) {
			byDomain = new HashMap();
			counts.put(linkText, byDomain);
		}
		LinkCounts c = (LinkCounts) byDomain.get(domainId);
		if (c == null) {
			c = new LinkCounts();
			byDomain.put(domainId, c);
		}
		c.add(image, nofollow);
	}

	public Collection getLinkTexts() {
		// A copy, in first-seen order.
		return new ArrayList(counts.keySet());
	}

	/**
	 * The counts of a link text for a target domain, or null when no such link was found.
	 */
	public LinkCounts getCounts(String linkText, Integer domainId) {
		HashMap byDomain = (HashMap) counts.get(linkText);
		return byDomain == null ? null : (LinkCounts) byDomain.get(domainId);
	}
}
