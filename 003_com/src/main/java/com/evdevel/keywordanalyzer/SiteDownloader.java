/*
 * Downloads one site URL into a per-site folder under the keyword data folder, naming the file by
 * a day number taken at construction. Along the way it resolves the host's IP address and, when
 * ranking is enabled, fetches two rank values. The download method retries itself recursively in
 * two cases: once with the trailing slash toggled after a "404" message, and after a "401" message
 * with credentials asked for in a Swing dialog. Those credentials are kept per host in a static
 * map shared by all instances. A canceled copy deletes the file but leaves the downloadedFile
 * field set.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationBase;
import com.evdevel.keywordanalyzer.wayback.WayBackProgressCallback;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.PageRankChecker;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.UrlNormalizer;
import com.evdevel.util.url.URLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SiteDownloader
{
	private int siteId;
	private String url;
	private String host;
	private int domainRank;
	private int pageRank;
	private int julianDay;
	private boolean triedSlashVariant= false;
	private boolean rankEnabled;
	/**
	 * Because this map is static, credentials entered for one host are reused by every
	 * SiteDownloader in the process until clearCredentials is called. The map is created lazily
	 * when the first entry is stored.
	 */
	private static HashMap credentialsByHost;
	
	
	private File downloadedFile= null;
	private int timeoutMillis= 60000;
	
	public SiteDownloader(int siteId, String url, boolean rankEnabled)
	{
		this.siteId= siteId;
		this.url= url;
		// The day number is fixed at construction and names the output file, so a download that
		// starts after midnight still writes under the day the object was constructed.
		julianDay= new JulianDay(new Date()).GetJulianDay();
		this.rankEnabled = rankEnabled;
	}

	public int getJulianDay()
	{
		return julianDay;
	}

	public int getDomainRank()
	{
		return domainRank;
	}

	public int getPageRank()
	{
		return pageRank;
	}

	public String getHost()
	{
		return host;
	}
	
	public int getSiteId()
	{
		return siteId;
	}
	
	public void downloadWithTimeout(int timeOutSeconds)
	{
		setTimeoutSeconds(timeOutSeconds);
		downloadWithCredentials(null, null, null);
	}
	
	public void download(WayBackProgressCallback callback)
	{
		downloadWithCredentials(callback, null, null);
	}
	
	public void downloadWithTimeoutAndCancel(WayBackProgressCallback callback, int timeOutSeconds)
	{
		setTimeoutSeconds(timeOutSeconds);
		downloadWithCredentials(callback, null, null);
	}
	
	public void downloadWithCredentials(WayBackProgressCallback callback, String authUser, String authPassword)
	{
		InputStream in= null;
		OutputStream out= null;
		boolean canceled= false;
		String httpHost = null;
		try
		{
			resolveHost(UrlNormalizer.getDomain(url));
			fetchPageRanks();

			String myUrl = url;
			if (url.indexOf("://") == -1)
				myUrl = "http://" + myUrl;

			if (triedSlashVariant) 
			{
				if (url.endsWith("/"))
					myUrl = myUrl.substring(0, myUrl.length() - 1);
				else 
					myUrl += "/";
			}
			URL crtUrl = new URL(UrlNormalizer.normalizeUrl(myUrl));

			// Stored credentials for this host are looked up only when none were passed in.
			// Otherwise httpHost stays null, which later stops the 401 prompt from appearing.
			if (authUser == null) 
			{
				httpHost = crtUrl.getHost();
				SiteDownloader.Credentials cred = null;
				if (credentialsByHost != null)
					cred = (SiteDownloader.Credentials) credentialsByHost
							.get(httpHost);
				if (cred != null) 
				{
					authUser = cred.user;
					authPassword = cred.password;
				}
			}
			in= HttpUtil.openAuthenticatedStream(crtUrl, timeoutMillis, AbstractApplication.GetDefaultProxySettings(), authUser, authPassword);
			File sourceFile= new File(ApplicationBase.getKeywordDataFolder(), UrlNormalizer.toFolderName(url));
			if (!sourceFile.exists())
				sourceFile.mkdirs();
			// The folder is created on demand and the file is named after the day number, so a
			// second download on the same day overwrites the first.
			downloadedFile= new File(sourceFile, Integer.toString(getJulianDay()));
			out= new FileOutputStream(downloadedFile);
			byte[] data= new byte[4028];
			int count= -1;
			while((count= in.read(data, 0, data.length)) != -1)
			{
				// Cancellation is checked after each read. Returning here still runs the finally
				// block, which closes both streams and deletes the partial file.
				if(callback!=null && callback.IsCanceled())
				{
					canceled= true;
					return;
				}
				out.write(data, 0, count);
			}
		}
		catch (Exception e)
		{
			// out is non-null only once the file has been opened, so a failure during the copy
			// removes the partial file. A failure before that point leaves downloadedFile
			// untouched.
			if(out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception ignored){}
				downloadedFile.delete();
				downloadedFile= null;
			}

			// The HTTP status is detected from the exception message text. The slash retry happens
			// at most once per downloader, because triedSlashVariant is never reset to false.
			if(e.getMessage()!= null && e.getMessage().indexOf("404")!=-1 && !triedSlashVariant){
				triedSlashVariant = true;
				downloadWithCredentials(callback, authUser, authPassword);
				return;
			}
			
			AbstractApplication.log(Level.INFO, "could not connect to url:" + url, e);
			// The 401 prompt appears only on an attempt that started without credentials and had a
			// resolved httpHost.
			if(authUser== null && e.getMessage()!= null && e.getMessage().contains("401") && httpHost != null)
			{
				//prompt for user/password
				// Create GUI fields for url, username, password
				JLabel urlLabel= new JLabel(url);
				JLabel userNameLabel= new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "reg.proxy.user"));
				JTextField userNameTextField= new JTextField();
				JLabel passwordLabel= new JLabel(LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "pref.tab.proxy.pass"));
				JPasswordField passwordField= new JPasswordField();

				Object[] inputs= new Object[] { urlLabel, userNameLabel, userNameTextField, passwordLabel, passwordField };
				String message= LocalizedStrings.getString(AbstractApplication.getResourceBundle(), "use.pr.auth");
				// Create a modal dialog for GUI
				int choice= JOptionPane.showConfirmDialog(AbstractUserInterface.getParentWindow(), inputs, message, JOptionPane.YES_NO_OPTION);
				// Any answer other than No, including closing the dialog, goes ahead. Both fields
				// must be non-empty, or nothing is stored and no retry is made.
				if(choice != JOptionPane.NO_OPTION)
				{
					authUser= userNameTextField.getText();
					authPassword= new String(passwordField.getPassword());
					if(authUser.length()> 0 && authPassword.length()> 0)
					{
						if(credentialsByHost== null)
							SiteDownloader.credentialsByHost= new HashMap();
						// The credentials are stored before the retry so that later downloads for
						// this host reuse them. If they are wrong, they stay stored, and the retry
						// does not prompt again because authUser is now non-null.
						SiteDownloader.credentialsByHost.put(httpHost, new SiteDownloader.Credentials(authUser, authPassword));
						downloadWithCredentials(callback, userNameTextField.getText(), authPassword);
					}
				}

			}// end if 			
			
			return;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception ignored){}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception ignored){}
			}
			// A cancel deletes the partial file here. Errors during the copy delete it in the catch block.
			if(canceled && downloadedFile!= null)
			{
				downloadedFile.delete();
			}
		}
	}

	public void setTimeoutSeconds(int seconds)
	{
		setTimeoutMillis(seconds * 1000);
	}

	public void setTimeoutMillis(int millis)
	{
		timeoutMillis= millis;
	}

	private void resolveHost(String domain)
	{
		if(domain == null)
			return;
		try
		{
			 // The host is set to "N/A" before the lookup, so a lookup that fails or returns null
			 // still leaves a value. A null domain skips all of this and keeps the previous host.
			 host = "N/A";
			 String ip = URLUtils.resolveHostAddress(domain);
			 if(ip != null)
			 	host = ip;
			 
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}
	}	

	private int fetchPageRanks()
	{
		// Returns 0 for success and -1 when a lookup threw. The download path ignores this return
		// value.
		if(!rankEnabled)
			return 0;
		int ret = 0; // OK
		
		if(PageRankChecker.isAvailable())
		{
			int gpr = -1;
			int alx = -1;
			ProxySettings ps = AbstractApplication.GetDefaultProxySettings();
			try
			{
				if(ps != null && ps.isEnabled())
				{
					// When an enabled proxy is configured, its settings are passed through. The
					// first lookup uses the URL without "www" and the second uses the bare domain.
					gpr = PageRankChecker.getGooglePageRank()
						.getLandeTo(UrlNormalizer.stripWww(url), true, ps.getUsername(), ps.getTimeout(),
	                                 ps.isUseNtlm(), ps.getRealm(), ps.getScheme(), ps.isEnabled());
					alx = PageRankChecker.getAlexaPageRank()
					    .getLandeTo(UrlNormalizer.getDomain(url), true, ps.getUsername(), ps.getTimeout(),
	                                 ps.isUseNtlm(), ps.getRealm(), ps.getScheme(), ps.isEnabled());
				}
				else
				{
					gpr = PageRankChecker.getGooglePageRank().getLandeTo(UrlNormalizer.stripWww(url));
					alx = PageRankChecker.getAlexaPageRank().getLandeTo(UrlNormalizer.getDomain(url));
				}
			}
			catch (AbstractMethodError e)
			{				
				AbstractApplication.log(Level.SEVERE, 
				    AbstractApplication.getResourceBundle().getString("pr.jar.error"), e);
				ret = -1; // Error
			}
			catch (Throwable e)
			{				
				AbstractApplication.log(Level.INFO, "Could not get pageranks", e);
				ret = -1; // Error
			}
			// Both fields are assigned even after an error, so either one can end up as -1.
			// Nothing changes when the checker is unavailable.
			domainRank = gpr;
			pageRank = alx;
		}
		return ret;
	}

	public static void clearCredentials()
	{
		if(SiteDownloader.credentialsByHost != null)
			SiteDownloader.credentialsByHost.clear();
	}

	private class Credentials
	{
		private String user;
		private String password;
		
		public Credentials(String user, String password)
		{
			this.user = user;
			this.password = password;	
		}
	}
	
	public File getDownloadedFile()
	{
		return downloadedFile;
	}
}
