package com.evdevel.linkmanager.db;

/**
 * How many links with one link text point to one target domain: all of them, those that are
 * images and those marked nofollow.
 */
public class LinkCounts {

	private int totalCount;

	private int imageCount;

	private int nofollowCount;

	/**
	 * Each call counts one link. A link may be both image and nofollow, so image plus nofollow can
	 * exceed the total.
	 */
	public void add(boolean image, boolean nofollow) {
		totalCount++;
		if (image) {
			imageCount++;
		}
		if (nofollow) {
			nofollowCount++;
		}
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getImageCount() {
		return imageCount;
	}

	public int getNofollowCount() {
		return nofollowCount;
	}
}
