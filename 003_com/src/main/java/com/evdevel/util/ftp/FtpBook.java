package com.evdevel.util.ftp;

import com.evdevel.util.FtpSettings;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Profiles live in a HashSet, so insertion order is not kept, and a profile equal to one already
 * present is not added again.
 */
public class FtpBook {
	
	private HashSet profiles;
	
	public FtpBook() {
		profiles = new HashSet();
	}
	
	/**
	 * Builds basePath/data/FtpBook.xml and creates an empty file there if none exists. A failed
	 * creation is ignored and the path is still returned.
	 */
	public static String getBookPath(String basePath) {
		StringBuffer sb = new StringBuffer();
		sb.append(basePath + File.separator + "data" + File.separator + "FtpBook.xml");
		
		File bookFile = new File(sb.toString()); 
		if (!bookFile.exists()){
			try {
				bookFile.createNewFile();			
			} catch (IOException ignore) {
				
			}
		}
	
		return sb.toString();
	}
	
	public void addProfile(FtpSettings profile){
		profiles.add(profile);
	}
	
	public int size(){
		return profiles.size();
	}
	
	
	/**
	 * Returns the entire set of profiles.
	 * @return the profiles
	 */
	public HashSet getProfiles() {
		// Returns the live set, not a copy. Changes made by the caller change this book.
		return profiles;
	}

	/**
	 * The profile with the id (FtpSettings.getId()), or null.
	 */
	public FtpSettings getProfile(int id) {
		for (Iterator iter = profiles.iterator(); iter.hasNext();) {
			FtpSettings p = (FtpSettings) iter.next();
			if (p.getId() == id)
				return p;
		}
		return null;
	}

	/**
	 * Search a profile by description
	 * @param description the description to look for, ignoring case
	 * @return the matching profile, or null
	 */
	public FtpSettings findByDescription(String description) {
		if(profiles == null)
			return null;
		
		FtpSettings p;
		
		// The first match in HashSet iteration order wins. This is not the order the profiles were
		// added.
		for (Iterator iter = profiles.iterator(); iter.hasNext();) {
			p = (FtpSettings) iter.next();
			if (p.getName().equalsIgnoreCase(description))
				return p;
		}
		return null;	
	}
	
	/**
	 * Search a profile by its ID
	 * @param id the ID to look for
	 * @return the matching profile, or null
	 */
	public FtpSettings findById(int id) {
		if (profiles == null)
			return null;
		
		FtpSettings p;
		
		for (Iterator iter = profiles.iterator(); iter.hasNext();) {
			p = (FtpSettings) iter.next();
			if (p.getId() == id)
				return p;
		}
		return null;
	}
}
