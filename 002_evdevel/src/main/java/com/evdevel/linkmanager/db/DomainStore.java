package com.evdevel.linkmanager.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The target domains of a project as one view read them, looked up by name.
 */
public class DomainStore {

	private final LinkedHashMap domains = new LinkedHashMap();

	/**
	 * Keyed by domain name, in the collection's iteration order. A later domain with a name
	 * already seen replaces the earlier value but keeps its first position.
	 */
	public DomainStore(Collection targetDomains) {
		for (Iterator it = targetDomains.iterator(); it.hasNext();) {
			TargetDomain domain = (TargetDomain) it.next();
			domains.put(domain.GetDomain(), domain);
		}
	}

	/**
	 * The names in the project's order.
	 */
	public Collection getDomainNames() {
		// A copy, so callers cannot change the store's keys.
		return new ArrayList(domains.keySet());
	}

	public TargetDomain getDomain(String name) {
		return (TargetDomain) domains.get(name);
	}
}
