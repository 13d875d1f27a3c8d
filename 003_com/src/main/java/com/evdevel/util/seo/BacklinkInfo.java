/*
 * Holds one backlink record with no setters, so its values are fixed at construction. The flags
 * integer is a bitmask tested against the FLAG_ constants, and toString renders the text fields,
 * both authority scores and four decoded flags as one semicolon-separated line. E.g. flags 4097,
 * which is 1 plus 4096, gives NoFollow=true and SameRootDomain=true, with SameSubDomain and
 * MetaNoFollow false.
 */
package com.evdevel.util.seo;

/*
 * Information about one backlink: the target, the referring page and its title,
 * the link text, the page and domain authority of the referring page and a set of flags.
 */
public class BacklinkInfo {
	
	private String target;
    private String referrer;
    private String referrerTitle;
    private String linkText;
    private int pageAuthority;
    private int domainAuthority;
    /**
     * Bitmask of FLAG_ values; each test against a long constant widens it to long, and only the
     * low 32 bits can ever be set.
     */
    private int flags;
    
    
    /**
	 * nofollow
	 */
	public static final long FLAG_NOFOLLOW            =   1;
	/**
	 * same_subdomain
	 */
	public static final long FLAG_SAME_SUBDOMAIN      =   2;
	public static final long FLAG_BIT_4               =   4;
	public static final long FLAG_BIT_8               =   8;
	public static final long FLAG_BIT_16              =  16;
	public static final long FLAG_BIT_64              =  64;
	public static final long FLAG_BIT_128             =  128;
	public static final long FLAG_BIT_256             =  256;
	public static final long FLAG_BIT_512             =  512;
	/**
	 * meta_nofollow
	 */
	public static final long FLAG_META_NOFOLLOW       =  2048;
	/**
	 * same_root_domain
	 */
	public static final long FLAG_SAME_ROOT_DOMAIN    =  4096;
	public static final long FLAG_BIT_16384           =  16384;
	public static final long FLAG_BIT_32768           =  32768;
	
    
    /**
     * Package-private: instances are built only from inside com.evdevel.util.seo. No argument is
     * checked, so strings may be null and toString then prints "null".
     */
    BacklinkInfo(String target, String referrer, String referrerTitle, String linkText,
    		int pageAuthority, int domainAuthority, int flags) {
    	super();
    	this.target = target;
    	this.referrer = referrer;
    	this.referrerTitle = referrerTitle;
    	this.linkText = linkText;
    	this.pageAuthority = pageAuthority;
    	this.domainAuthority = domainAuthority;
    	this.flags = flags;
    }
    
    public String getReferrer() {
    	return referrer;
    }
    
    public String getReferrerTitle() {
    	return referrerTitle;
    }
    
    public String getLinkText() {
    	return linkText;
    }
    
    public int getPageAuthority() {
    	return pageAuthority;
    }
    
    public int getDomainAuthority() {
    	return domainAuthority;
    }
    
    /**
     * Flags appear as true or false from the four predicates below, never as the raw number; null
     * strings print as "null".
     */
    public String toString() {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append("Target=").append(target)
    		.append(";Referrer=").append(referrer)
    		.append(";ReferrerTitle=").append(referrerTitle)
    		.append(";LinkText=").append(linkText)
    		.append(";PageAuthority=").append(pageAuthority)
    		.append(";DomainAuthority=").append(domainAuthority)
    		.append(";SameSubDomain=").append(isSameSubDomain())
    		.append(";SameRootDomain=").append(isSameRootDomain())
    		.append(";NoFollow=").append(isNoFollow())
    		.append(";MetaNoFollow=").append(isMetaNoFollow());
    	return sb.toString();
    }
    
    private boolean isSameSubDomain() {
    	return (flags & FLAG_SAME_SUBDOMAIN) != 0;
    }
    
    private boolean isSameRootDomain() {
    	return (flags & FLAG_SAME_ROOT_DOMAIN) != 0;
    }
    
    /**
     * Only this flag test is public; the other three are used just by toString.
     */
    public boolean isNoFollow() {
    	return (flags & FLAG_NOFOLLOW) != 0;
    }
    
    private boolean isMetaNoFollow() {
    	return (flags & FLAG_META_NOFOLLOW) != 0;
    }
}
