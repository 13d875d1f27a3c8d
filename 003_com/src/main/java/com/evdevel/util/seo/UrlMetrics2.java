/*
 * Holds one set of link metrics for a page, its subdomain and its root domain, and renders them as
 * a tab-aligned three-section text report. The short constructor passes UNSET for the ten extra
 * metrics, so the long constructor is the only place any field is set. There are no setters, so
 * values stay as constructed. SeoMozClient.fetchUrlMetrics fills it by position from its JSON
 * keys.
 */
package com.evdevel.util.seo;

public class UrlMetrics2 
{
	private double pageAuthority;
	private double mozRank;
	private double mozTrust;
	private int totalLinks;
	private int externalLinks;
	private int pageLinkingRootDomains;
	
	private double subdomainMozRank;
	private int linkingRootDomains;
	private double domainAuthority;
	private double rootDomainMozRank;
	private double subdomainMozTrust;
	private double rootDomainMozTrust;
	private int subdomainLinks;
	private int linksToRootDomain;
	private int subdomainExternalLinks;
	private int subdomainLinkingRootDomains;
	
	private String url;
	
	/**
	 * Marks a metric that was not supplied. toString prints it as -1 for int fields and -1.0 for
	 * double fields.
	 */
	public static final int UNSET = -1;
	
	/**
	 * Used by fetchUrlMetrics when any of the optional response keys is missing. The ten fields
	 * from pageLinkingRootDomains onward are then UNSET.
	 */
	public UrlMetrics2(double subdomainMozRank, double mozRank, String url, int totalLinks, int externalLinks, double pageAuthority, double domainAuthority) 
	{
		this(subdomainMozRank, mozRank, url, totalLinks, externalLinks, pageAuthority, domainAuthority, 
				UNSET, UNSET, UNSET, UNSET, UNSET, UNSET, UNSET, UNSET, UNSET, UNSET);
	}
	
	public UrlMetrics2(double subdomainMozRank, double mozRank, String url, int totalLinks, int externalLinks, 
						double pageAuthority, double domainAuthority, int pageLinkingRootDomains, int linkingRootDomains, 
						double rootDomainMozRank, double mozTrust, double subdomainMozTrust, double rootDomainMozTrust, 
						int subdomainLinks, int linksToRootDomain, int subdomainExternalLinks, int subdomainLinkingRootDomains) 
	{
		this.subdomainMozRank = subdomainMozRank;
		this.mozRank = mozRank;
		this.url = url;
		this.totalLinks = totalLinks;
		this.externalLinks = externalLinks;
		this.pageAuthority = pageAuthority;
		this.domainAuthority = domainAuthority;
		this.pageLinkingRootDomains = pageLinkingRootDomains;
		this.linkingRootDomains = linkingRootDomains;
		this.rootDomainMozRank = rootDomainMozRank;
		this.mozTrust = mozTrust;
		this.subdomainMozTrust = subdomainMozTrust;
		this.rootDomainMozTrust = rootDomainMozTrust;
		this.subdomainLinks = subdomainLinks;
		this.linksToRootDomain = linksToRootDomain;
		this.subdomainExternalLinks = subdomainExternalLinks;
		this.subdomainLinkingRootDomains = subdomainLinkingRootDomains;
	}
	
	
	/**
	 * Returns subdomainMozRank, which fetchUrlMetrics fills with the response's fmrp value.
	 */
	public double getUrl() {
		return subdomainMozRank;
	}
	
	public double getMozRank() {
		return mozRank;
	}
	
	/**
	 * Returns the url string, which fetchUrlMetrics fills with the page title from ut. The link
	 * count is returned by getTotalLinks2.
	 */
	public String getTotalLinks() {
		return url;
	}
	public int getTotalLinks2() {
		return totalLinks;
	}
	public int getExternalLinks() {
		return externalLinks;
	}
	public double getPageAuthority() {
		return pageAuthority;
	}
	public double getDomainAuthority() {
		return domainAuthority;
	}
	public int getPageLinkingRootDomains() {
		return pageLinkingRootDomains;
	}
	public double getRootDomainMozRank() {
		return rootDomainMozRank;
	}
	public double getMozTrust() {
		return mozTrust;
	}
	public double getSubdomainMozTrust() {
		return subdomainMozTrust;
	}
	public double getRootDomainMozTrust() {
		return rootDomainMozTrust;
	}
	public int getLinkingRootDomains() {
		return linkingRootDomains;
	}
	
	/**
	 * Prints the page, subdomain and root domain sections in that order. "Linking Root Domains"
	 * appears three times and shows pageLinkingRootDomains, subdomainLinkingRootDomains and
	 * linkingRootDomains in turn.
	 */
	@Override
	public String toString() 
	{ 
		StringBuffer buff = new StringBuffer();
		buff.append("Page-Specific Metrics\n");
		buff.append("\nPage Authority\t\t\t").append(pageAuthority);
		buff.append("\nmozRank\t\t\t\t").append(mozRank);
		buff.append("\nmozTrust\t\t\t").append(mozTrust);
		buff.append("\nTotal Links\t\t\t").append(totalLinks);
		buff.append("\nExternal Links\t\t\t").append(externalLinks);
		buff.append("\nLinking Root Domains\t\t").append(pageLinkingRootDomains);

		buff.append("\n\nSubDomain-Specific Metrics\n");		
		buff.append("\nSubDomain mozRank\t\t").append(subdomainMozRank);
		buff.append("\nSubDomain mozTrust\t\t").append(subdomainMozTrust);
		buff.append("\nLinkst to SubDomain\t\t").append(subdomainLinks);
		buff.append("\nSubDomain External Links\t").append(subdomainExternalLinks);
		buff.append("\nLinking Root Domains\t\t").append(subdomainLinkingRootDomains);

		buff.append("\n\nRootDomain-Specific Metrics\n");		
		buff.append("\nDomain Authority\t\t").append(domainAuthority);
		buff.append("\nRoot Domain mozRank\t\t").append(rootDomainMozRank);
		buff.append("\nRoot Domain mozTrust\t\t").append(rootDomainMozTrust);
		buff.append("\nLinks to Root Domain\t\t").append(linksToRootDomain);
		buff.append("\nLinking Root Domains\t\t").append(linkingRootDomains);
		
		return buff.toString();
	}
}
