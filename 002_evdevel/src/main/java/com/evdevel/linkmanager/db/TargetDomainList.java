package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.project.ProjectSettings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * The target domains of a project, as stored in its TargetDomain table (in the order they were
 * added).
 */
public class TargetDomainList {

	private final Vector domains = new Vector();

	private final Vector disabled = new Vector();

	/**
	 * Every row becomes a domain, including disabled ones. Those whose Enabled is exactly "0" are
	 * also put in the disabled list, so getDomains includes them. Color(int) reads the low 24 bits
	 * as RGB, for example 16711680 is 0xFF0000, pure red.
	 */
	public static TargetDomainList load(ProjectSettings db) throws SQLite.Exception {
		TargetDomainList list = new TargetDomainList();
		Vector rows = db.query("SELECT ID, Domain, Color, Enabled FROM TargetDomain ORDER BY ID;");
		for (Iterator it = rows.iterator(); it.hasNext();) {
			String[] row = (String[]) it.next();
			TargetDomain domain = new TargetDomain(row[1], new Color(Integer.parseInt(row[2])),
					Integer.valueOf(row[0]));
			list.domains.add(domain);
			if ("0".equals(row[3])) {
				list.disabled.add(domain);
			}
		}
		return list;
	}

	public Collection getDomains() {
		return new ArrayList(domains);
	}

	/**
	 * The domains the project has switched off (still listed, not updated).
	 */
	public Collection getDisabledDomains() {
		return new ArrayList(disabled);
	}

	/**
	 * Linear, case-sensitive exact match. The first hit wins, and the result is null when none
	 * matches.
	 */
	public TargetDomain getDomain(String name) {
		for (Iterator it = domains.iterator(); it.hasNext();) {
			TargetDomain domain = (TargetDomain) it.next();
			if (domain.GetDomain().equals(name)) {
				return domain;
			}
		}
		return null;
	}

	public int size() {
		return domains.size();
	}

	/**
	 * The domains as the reading view sees them, by name.
	 */
	public DomainStore createStore(Object reader) {
		// A new store on every call, holding all domains including disabled ones.
		return new DomainStore(domains);
	}
}
