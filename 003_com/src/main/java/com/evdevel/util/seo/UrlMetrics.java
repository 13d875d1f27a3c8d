/*
 * Parses one JSON object of URL metrics into nine typed values stored in an array indexed by the
 * INDEX_ constants. Every key must start with the same three-character prefix, taken from
 * whichever key getNames lists first. A null or empty object leaves prefix and every value null,
 * so each getter then returns null.
 */
package com.evdevel.util.seo;

import org.json.JSONObject;

public class UrlMetrics {
	
	/**
	 * three-letter prefix taken from the first key of the JSON object;
	 * every field key is looked up with this prefix in front of it.
	 */
	private String prefix = null;
	/**
	 * Slots 0 to 8 hold the boxed results of getString, getInt or getDouble, matching the casts in
	 * the getters.
	 */
	private Object[] values = new Object[9]; 
	
	/*
	 * keys for url_metrics fields
	 */

	public static final String KEY_APP = "app";
	public static final String KEY_APF = "apf";
	public static final String KEY_APU = "apu";
	public static final String KEY_ATP = "atp";
	public static final String KEY_ATF = "atf";
	public static final String KEY_ATU = "atu";
	public static final String KEY_T   = "t";
	public static final String KEY_IU  = "iu";
	public static final String KEY_IF  = "if";
	public static final String KEY_EU  = "eu";
	public static final String KEY_EF  = "ef";
	public static final String KEY_EP  = "ep";
	public static final String KEY_IMP = "imp";
	public static final String KEY_EMP = "emp";
	public static final String KEY_F   = "f";
	
	/*
	 * indexes for url_metrics fields in order to iterate through objects easily
	 */
	
	public static final int INDEX_T  = 0;
	public static final int INDEX_IU = 1;
	public static final int INDEX_IF = 2;
	public static final int INDEX_EU = 3;
	public static final int INDEX_EF = 4;
	public static final int INDEX_EP = 5;
	public static final int INDEX_IMP = 6;
	public static final int INDEX_EMP = 7;
	public static final int INDEX_F = 8;

	public UrlMetrics(JSONObject jsonObject) throws Exception {
		if (jsonObject == null || jsonObject.length() == 0) {
			return;
		}
		String[] names = JSONObject.getNames(jsonObject);
		if (names != null && names.length != 0) {
			// E.g. a first key abcx gives prefix abc, and the title is then read from abct. A key
			// shorter than three characters makes substring throw, and a missing prefixed key
			// makes the get call throw, so construction fails rather than yielding a partly filled
			// object.
			prefix = names[0].substring(0, 3);
			
			values[INDEX_T]  = jsonObject.getString(prefix+KEY_T);
			values[INDEX_IU] = jsonObject.getInt(prefix+KEY_IU);
			values[INDEX_IF] = jsonObject.getInt(prefix+KEY_IF);
			values[INDEX_EU] = jsonObject.getInt(prefix+KEY_EU);
			values[INDEX_EF] = jsonObject.getInt(prefix+KEY_EF);
			values[INDEX_EP] = jsonObject.getInt(prefix+KEY_EP);
			// These two are read as doubles and come back as Double; the others come back as
			// Integer.
			values[INDEX_IMP]= jsonObject.getDouble(prefix+KEY_IMP);
			values[INDEX_EMP]= jsonObject.getDouble(prefix+KEY_EMP);
			values[INDEX_F]  = jsonObject.getInt(prefix+KEY_F);
		}
	}
	
	/**
	 * One value per line in index order; unset values print as null.
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		for (int i=0; i<values.length; i++) {
			s.append(values[i]);
			s.append('\n');
		}

		return s.toString();
	}
	
	public String getTitle() {
		return (String)values[UrlMetrics.INDEX_T];
	}

	public Integer getIuCount() {
		return (Integer)values[UrlMetrics.INDEX_IU];
	}

	public Integer getIfCount() {
		return (Integer)values[UrlMetrics.INDEX_IF];
	}

	public Integer getEuCount() {
		return (Integer)values[UrlMetrics.INDEX_EU];
	}

	public Integer getEfCount() {
		return (Integer)values[UrlMetrics.INDEX_EF];
	}

	public Integer getEpCount() {
		return (Integer)values[UrlMetrics.INDEX_EP];
	}

	public Double getImpScore() {
		return (Double)values[UrlMetrics.INDEX_IMP];
	}

	public Double getEmpScore() {
		return (Double)values[UrlMetrics.INDEX_EMP];
	}

	public Integer getFScore() {
		return (Integer)values[UrlMetrics.INDEX_F];
	}

	public String getPrefix() {
		return prefix;
	}
}
