/*
 * Fetches the archive's listing of snapshots for one page URL, keeps those dated on or after a
 * cutoff day number, and saves each one to a file named by its day. analyze drives the work:
 * fetchEntries reads the whole listing into memory and pulls out link and date pairs, analyze
 * filters them by date and reports the count through the callback, then downloadPage saves each
 * kept snapshot, followed by a call to Increment. Cancellation is checked before each download and
 * after each read within a download, and a cancelled or failed download has its file deleted.
 */
package com.evdevel.keywordanalyzer.wayback;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.HttpUtil;
import com.evdevel.util.JulianDay;
import com.evdevel.util.TextEscaper;
import com.evdevel.util.UrlNormalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WayBackSnapshotFetcher
{
	private int sinceDate;
	private String url;
	/**
	 * Group 1 is everything inside the anchor after "<a" (attributes and link text), group 2 the
	 * text after </a> up to <br>; e.g. `<a href="x">Jan 05, 2004</a> *<br>` gives ` href="x">Jan
	 * 05, 2004` and ` *`.
	 */
	private static final Pattern entryPattern = Pattern.compile("<a(.*?)</a>(.*?)<br>", 
		Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	private static final Pattern hrefPattern = Pattern.compile("href\\s*=\\s*\"(.*?)\"",
		Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Captures everything after the first ">" in group 1, that is, the link text, which serves as
	 * the snapshot's date.
	 */
	private static final Pattern textPattern = Pattern.compile(">(.*)",
		Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	/**
	 * Link text must look like "Jan 05, 2004"; parseDate reads it with an English locale.
	 */
	private static final String dateFormat = "MMM dd, yyyy"; 
	
	/**
	 * julianDay is set only for entries that pass the cutoff in analyze.
	 */
	private static class ArchiveEntry
	{
		private String url;
		private String dateText;
		
		public int julianDay;
		
		public ArchiveEntry(String url, String dateText)
		{
			this.url = url;
			this.dateText = dateText;
		}
		
		public String getUrl() {
			return url;
		}
		
		public String getDateText() {
			return dateText;
		}
	}
	
	/**
	 * sinceDate is a Julian day number compared with each entry's day; url also names the target
	 * folder.
	 */
	public WayBackSnapshotFetcher(String url, int sinceDate)
	{
		this.url = url;
		this.sinceDate = sinceDate;
	}
	
	/**
	 * Downloads the snapshots for this site.
	 *
	 */
	public void analyze(WayBackProgressCallback log)
	{
		// An empty listing, including one from a failed fetch, returns before SetTotalNumber is
		// called.
		ArrayList entries = fetchEntries();
		if (entries.size() == 0)
			return;
		
		ArrayList validEntries = new ArrayList();
		
		// select valid pages (since cutoff date)
		for (int i = 0; i < entries.size(); i++)
		{
			ArchiveEntry entry = (ArchiveEntry) entries.get(i);
			
			// parse dates
			int entryDay = 0;
			try
			{
				Date entryDate = parseDate(dateFormat, entry.getDateText());
				// An entry whose date conversion throws is skipped and not counted in the total.
				entryDay = (new JulianDay(entryDate)).GetJulianDay();
			}
			catch (Exception e)
			{
				// skip pages that could not be parsed
				continue;
			}

			// check if >= cutoff date
			if (entryDay >= sinceDate)
			{
				// The cutoff is inclusive, and the stored day later becomes the file name.
				entry.julianDay = entryDay;
				validEntries.add(entry);
			}
		}
		
		// The total counts only entries that passed the filter, so it may be zero.
		log.SetTotalNumber(validEntries.size());

		// download pages
		for (int i = 0; i < validEntries.size(); i++)
		{
			// On cancel, returns without calling Increment for this entry.
			if (log.IsCanceled())
				return;
		
			ArchiveEntry entry = (ArchiveEntry) validEntries.get(i);
			downloadPage(entry.getUrl(), entry.julianDay, log);
			
			// Called whether the download was saved, skipped or failed, so the count reaches the
			// total.
			log.Increment();
		}
	}
	
	private ArrayList fetchEntries()
	{
		ArrayList entries = new ArrayList();
		
		// fetch
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer();
		try
		{
			InputStream input = null;
			reader = HttpUtil.fetchReaderWithAgent(
				new URL("http://web.archive.org/web/" + TextEscaper.encodeUrl("*/" + url, "UTF-8")),
				60000, 1, null, AbstractApplication.GetDefaultProxySettings(),
				"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
			
			String line;
			ArrayList data = null;
			// Lines are rejoined with "\n" because the DOTALL patterns may span lines; if reading
			// fails, whatever was read so far is still parsed.
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
			}
		}
		catch (Exception e)
		{
			// in case of exception, return data retrieved so far
			AbstractApplication.log(Level.INFO, "could not connect to url:" + url, e);
		}
		finally
		{
			if (reader != null)
			{
				try { reader.close(); } 
				catch (Exception e2) {}
			}
		}
		
		// parse entries
		Matcher entryMatcher = entryPattern.matcher(sb.toString());
		while (entryMatcher.find())
		{
			// check if not an empty entry
			String date = entryMatcher.group(2);
			// Skips anchors with nothing between </a> and <br>.
			if (date == null || date.length() == 0)
				continue;
			
			// find link and text
			String atag = entryMatcher.group(1);
			
			Matcher hrefMatcher = hrefPattern.matcher(atag);
			// Anchors without a double-quoted href are skipped.
			if (!hrefMatcher.find())
				continue;
			
			Matcher textMatcher = textPattern.matcher(atag);
			if (!textMatcher.find())
				continue;
			
			String href = hrefMatcher.group(1);
			String text = textMatcher.group(1);
			
			entries.add(new ArchiveEntry(href, text));
		}
		
		return entries;
	}
	
	/**
	 * Downloads a URL to the local folder
	 */
	private void downloadPage(String url, int day, WayBackProgressCallback log)
	{
		InputStream input = null;
		OutputStream output = null;
		File destFile = null;
		boolean deleted = false;
			
		try																	
		{
			// check if file has already been downloaded
			File targetDir = new File(
				AbstractProject.getKeywordAnalysisFolder(), 
				UrlNormalizer.toFolderName(this.url));
			if (!targetDir.exists())
				targetDir.mkdirs();
			
			// e.g. day 2453011 gives file "2453011", so at most one snapshot per day per page is
			// kept, and an existing file is never fetched again.
			destFile = new File(targetDir, Integer.toString(day));
			if (destFile.exists())
			{
				// skip file
				return;																
			}
			
			// create input stream
			URL urlObj;
			// An href without a scheme is fetched over http.
			if (url.indexOf("://") == -1)
			{
				urlObj = new URL("http://" + url);
			}
			else
			{
				urlObj = new URL(url);
			}
			
			input = HttpUtil.openStream(urlObj, 60000, AbstractApplication.GetDefaultProxySettings());
			output = new FileOutputStream(destFile);
			
			// download data
			byte[] buffer = new byte[4028];
			int bytesRead = -1;
			while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1)
			{				
				if (log.IsCanceled())
				{
					// Marks the partial file for deletion so a later run will not skip it as
					// already downloaded.
					deleted = true;
					return;
				}
				
				output.write(buffer, 0, bytesRead);
			}
		}
		catch (Exception e)
		{
			// Any failure removes the file, for the same reason.
			deleted = true;
			AbstractApplication.log(Level.INFO, "could not connect to url:" + url, e);
		}
		finally
		{
			// close streams
			if (input!=null)
			{
				// Both streams are closed before the delete below.
				try { input.close(); }
				catch (Exception e) {}
			}
			if (output!=null)
			{
				try { output.close(); }
				catch (Exception e) {}
			}
			// delete partially downloaded file
			if (deleted && (destFile!=null))
				destFile.delete();
		}
		
	}
	
	protected Date parseDate(String format, String dateText)
	{
		// The English locale lets month abbreviations parse whatever the default locale is;
		// unparseable text yields null rather than an exception.
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
		Date date = null;
		try { date = formatter.parse(dateText); }
		catch (Exception e){}
		return date;
    }
}
