package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.project.ProjectSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * The target URLs of a project's target domains (its TargetURL table): the URLs each search
 * engine request asks the links of, and the target id their link counts are stored under.
 */
public class OvertureRequestConfigurer {

	/** domain id -> ArrayList of TargetUrl */
	private final HashMap urls = new HashMap();

	/**
	 * Only URLs of domains in the given list are kept, and rows whose DomainID is not among them
	 * are skipped. Each domain's list is in ascending URL id order, from the ORDER BY.
	 */
	public static OvertureRequestConfigurer load(ProjectSettings db, TargetDomainList domains) throws SQLite.Exception {
		OvertureRequestConfigurer configurer = new OvertureRequestConfigurer();
		HashMap byId = new HashMap();
		for (Iterator it = domains.getDomains().iterator(); it.hasNext();) {
			TargetDomain domain = (TargetDomain) it.next();
			byId.put(domain.GetID(), domain);
		}
		Vector rows = db.query("SELECT ID, DomainID, Path, Enabled FROM TargetURL ORDER BY ID;");
		for (Iterator it = rows.iterator(); it.hasNext();) {
			String[] row = (String[]) it.next();
			Integer domainId = Integer.valueOf(row[1]);
			TargetDomain domain = (TargetDomain) byId.get(domainId);
			if (domain == null) {
				continue;
			}
			ArrayList list = (ArrayList) configurer.urls.get(domainId);
			if (list == null) {
				list = new ArrayList();
				configurer.urls.put(domainId, list);
			}
			// Enabled is true for any value other than exactly "0", including null.
			list.add(new TargetUrl(Integer.valueOf(row[0]), domain, row[2], !"0".equals(row[3])));
		}
		return configurer;
	}

	/**
	 * The URLs of a domain, or null when it has none.
	 */
	public Collection getUrls(Integer domainId) {
		ArrayList list = (ArrayList) urls.get(domainId);
		// A copy, so callers cannot alter the stored list.
		return list == null ? null : new ArrayList(list);
	}

	/**
	 * The target id of a URL of the domain, or null when the URL is not one of the domain's.
	 */
	public Object getTargetId(Integer domainId, TargetUrl url) {
		// Matches by path only, not by id or domain. A URL of another domain with the same path
		// gets this domain's target id, and with two rows of one path the lower id wins.
		ArrayList list = (ArrayList) urls.get(domainId);
		if (list == null || url == null) {
			return null;
		}
		for (Iterator it = list.iterator(); it.hasNext();) {
			TargetUrl u = (TargetUrl) it.next();
			if (u.getPath().equals(url.getPath())) {
				return u.getId();
			}
		}
		return null;
	}

	/**
	 * All the URLs, of every domain.
	 */
	public Collection getAllUrls() {
		ArrayList all = new ArrayList();
		// The order across domains follows HashMap iteration and is unspecified. Within a domain
		// it is by id.
		for (Iterator it = urls.values().iterator(); it.hasNext();) {
			all.addAll((Collection) it.next());
		}
		return all;
	}
}
