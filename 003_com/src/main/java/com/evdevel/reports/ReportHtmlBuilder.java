/*
 * Builds the shared parts of an HTML report page: the title and header block, and the style sheet
 * link or inline CSS. `addStyles` picks one of three paths: a web style link, CSS text embedded in
 * the head, or a local CSS file linked by path. The last two first copy the style's files from
 * application storage into the template's style folder, through `extractStyleFile`. That copy
 * records the paths of the non-CSS files on the template with `setNames`, and the later loops read
 * them back to add URL mappings and, for email, hidden `cid:` image tags. Global style settings
 * override the template's own settings whenever the template uses the global style. Company and
 * client logos stored as local files are copied into the images folder and referenced relative to
 * it.
 */
package com.evdevel.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.htmlgenerator.HtmlPage;
import com.evdevel.htmlgenerator.Tag;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.settings2.CompanyInfo;
import com.evdevel.util.FileUtils;
import com.evdevel.util.ReportHtmlHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

public class ReportHtmlBuilder
{
	public static final String headerSectionId = "header_section";
	public static final String headerId = "header";
	public static final String companyHeaderId = "header_company";
	public static final String clientHeaderId = "header_client";
	public static final String footerId = "footer";
	public static final String headerFooterLinkClass = "headerfooterlink";

	private static FileFilter nonCssFilter;

	public static final String CID_PREFIX = "cid:";

	public static void addTitleAndHeader(HtmlPage page, AbstractReportTemplate template)
	{
		// Only email reports get the title paragraph; each line separator in the full title
		// becomes a `<br>`.
		if (template.isEmail())
		{
			String fullTitle = template.getFullTitle();
			if (fullTitle != null)
				if (fullTitle.indexOf(AbstractApplication.LINE_SEPARATOR) != -1)
					fullTitle = fullTitle.replaceAll(AbstractApplication.LINE_SEPARATOR, "<br>");
			Tag p = Tag.CreateParagraphTag();
			p.AddHtmlCode(fullTitle);
			p.SetOnlyOnEmail();
			page.addBodyObject(p);
		}

		buildHeader(page, template);
	}

	public static File[] listNonCssFiles(File file)
	{
		// Returns null, not an empty array, when the argument is not a directory.
		File[] files = null;
		if (file.isDirectory())
		{
			files = file.listFiles(getNonCssFilter());
		}
		return files;
	}

	public static File[] filterStyleFolders(File[] files)
	{
		// Keeps only folders that hold a style sheet named after the folder. Returns null instead
		// of an empty array when none qualify.
		if (files == null || files.length == 0)
			return null;
		ArrayList filesList = null;
		for (int i = 0; i < files.length; i++)
		{
			File file = files[i];
			if (file.isFile())
				continue;
			FileFilter filter = createCssFilter(file.getName());
			File[] children = file.listFiles(filter);
			if (children == null || children.length == 0)
				continue;
			// The filter matches names without regard to case, but this check needs an exact
			// match. For example, folder `blue` holding `Blue.css` passes the filter yet is
			// rejected here, because `Blue` does not equal `blue`.
			if (!hasStyleNamed(file.getName(), children))
				continue;
			if (filesList == null)
				filesList = new ArrayList();
			filesList.add(file);
		}
		if (filesList == null || filesList.size() == 0)
			return null;
		File[] folders = new File[filesList.size()];
		int i = 0;
		for (Iterator it = filesList.iterator(); it.hasNext();)
		{
			folders[i] = (File) it.next();
			i++;
		}

		return folders;
	}

	private static boolean hasStyleNamed(String name, File[] files)
	{
		if (files == null)
			return false;
		for (int i = 0; i < files.length; i++)
		{
			if (getStyleBaseName(files[i]).equals(name))
			{
				return true;
			}
		}
		return false;
	}

	public static String getStyleBaseName(File file)
	{
		if (file == null)
			return null;
		String cssExt = ".css";
		String baseName = file.getName();
		// Cuts at the last `.css`, so `a.css` gives `a`, `a.css.bak` also gives `a`, and a name
		// without `.css` is returned whole.
		int ext = baseName.lastIndexOf(cssExt);
		if (ext != -1)
		{
			baseName = baseName.substring(0, ext);
		}
		return baseName;
	}

	public static File getStyleFile(String ssStyle)
	{
		if (ssStyle == null)
			return null;
		File dir = new File(AbstractApplication.GetStylesFolderPath(ssStyle));
		String pathToStyle = null;
		if (dir.isDirectory())
		{
			FileFilter filter = createCssFilter(dir.getName());
			File[] children = dir.listFiles(filter);
			// Exactly one matching sheet yields that file. Otherwise, or when the path is not a
			// directory, the style folder path itself is returned.
			if (children != null && children.length == 1)
			{
				pathToStyle = children[0].getAbsolutePath();
			} else
				pathToStyle = dir.getAbsolutePath();
		} else
		{
			pathToStyle = dir.getAbsolutePath();
		}
		return new File(pathToStyle);
	}

	public static FileFilter getNonCssFilter()
	{
		// Created on first use and reused after that.
		if (nonCssFilter == null)
			nonCssFilter = new NonCssFileFilter();
		return nonCssFilter;
	}

	public static class NonCssFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			if (!file.getName().endsWith(".css"))
			{
				return true;
			}
			return false;
		}
	}

	public static FileFilter createCssFilter(String baseName)
	{
		return new CssNameFilter(baseName);
	}

	public static class CssNameFilter implements FileFilter
	{
		private String cssBaseName;

		public CssNameFilter(String baseName)
		{
			cssBaseName = baseName;
		}

		public boolean accept(File pathFile)
		{
			// Matches the whole file name, ignoring case, against the base name plus `.css`.
			if (pathFile.getName().equalsIgnoreCase(cssBaseName + ".css"))
				return true;
			return false;
		}
	}

	public static void addStyles(AbstractReportTemplate t, HtmlPage page)
	{
		if ( t == null || page == null )
		    return;

		// A non-local style only puts the web style text into the head; no files are copied.
		if (!isLocalStyle(t))
		{
			page.addHeadCode(getWebStyleName(t));
		} else if (isStyleEmbedded(t))
		{
			embedCssStyle(t, page);
		} else
		{
			addCidStyles(t, page);
		}
	}

	private static File extractStyleFile(AbstractReportTemplate t)
	{
		String baseStyleName = getLocalStyleName(t);
		File cssFile = null;
		String stylePath = t.getStyleDirPath(isStyleEmbedded(t));
		File styleDir = new File(stylePath);
		// Returns null when the style folder cannot be created, so both callers add no style.
		if (!styleDir.exists())
		{
			if (!styleDir.mkdirs())
			{
				return null;
			}
		}
		boolean storageFiles = false;
		// Any file list from storage, even an empty one, counts as found, which blocks the classic
		// fallback and can leave `cssFile` null.
		ArrayList files = AbstractApplication.GetApplicationStorage().getStyleFileNames(baseStyleName);
		if (files != null)
		{
			storageFiles = true;
			for (Iterator i = files.iterator(); i.hasNext();)
			{
				String fileName = (String) i.next();
				FileContentResult result = AbstractApplication.GetApplicationStorage().getFileContent(baseStyleName, fileName);
				File localFile = new File(styleDir, fileName);
				if (fileName.equals(baseStyleName + ".css"))
					cssFile = localFile;
				// backup copies of the style sheet are not written out
				if (fileName.indexOf(".css.bak") != -1 || fileName.indexOf(".css_bak") != -1)
					continue;
				try
				{
					FileUtils.writeBytes(  result.GetValue() ,  localFile);
				} catch (IOException e)
				{
					AbstractApplication.log(Level.INFO, "Cannot write file content " + localFile.getAbsolutePath(), e);
				}
			}
		}
		// Must run before the callers read `t.getNames()`. When storage returned no list, the
		// names already on the template are left as they are.
		setNonCssNames(styleDir, files, t);
		if (!storageFiles)
		{
			// The classic style is used only when storage has no files for the chosen style.
			File cssClassic = extractClassicStyle(t);
			if (cssClassic != null)
				cssFile = cssClassic;
		}
		return cssFile;
	}

	private static void setNonCssNames(File dir, ArrayList fileNames, AbstractReportTemplate t)
	{
		if (fileNames == null || t == null)
			return;
		ArrayList names = null;
		for (int i = 0; i < fileNames.size(); i++)
		{
			String name = (String) fileNames.get(i);
			// Any name containing `.css`, backups included, is left out, so only images and other
			// resources are recorded.
			if (name.contains(".css"))
				continue;
			if (names == null)
				names = new ArrayList();
			names.add(dir.getAbsolutePath() + File.separator + name);
		}
		String[] nameArray = null;
		if (names != null)
		{
			nameArray = new String[names.size()];
			int i = 0;
			for (Iterator it = names.iterator(); it.hasNext();)
				nameArray[i++] = it.next().toString();
		}
		// Stores null rather than an empty array when every file is CSS.
		t.setNames(nameArray);
	}

	private static void addCidStyles(AbstractReportTemplate t, HtmlPage page)
	{
		File cssFile = extractStyleFile(t);
		if (cssFile == null)
			return;
		String headEmbeddedId = null;
		if (t.isEmail())
		{
			// In email, the style sheet is referenced through the fixed content id `cid:styleid`.
			headEmbeddedId = "cid:styleid";
		}
		String[] names = t.getNames();
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i];
				File nameFile = new File(name);
				if (nameFile.isDirectory())
					continue;
				ReportHtmlHelper.addUrlMapping(nameFile.getName(), name);
				if (t.isEmail())
				{
					// Each resource is added as a hidden image so the email refers to it under
					// `cid:` plus its file name.
					Tag imgTag = Tag.CreateImgTag(nameFile.getName(), CID_PREFIX + nameFile.getName(), true);
					imgTag.AddCustomStyleAttribute("display:none");
					page.addBodyObject(imgTag);
				}
			}
		}
		// The head link is the template's style subfolder plus the sheet's file name.
		page.addHeadMeta(t.getStyleSubdir() + cssFile.getName(), headEmbeddedId);
	}

	private static File extractClassicStyle(AbstractReportTemplate t)
	{
		String baseStyleName = "classic";
		File cssFile = null;
		String stylePath = t.getStyleDirPath(isStyleEmbedded(t));
		File styleDir = new File(stylePath);
		if (!styleDir.exists())
		{
			if (!styleDir.mkdirs())
			{
				return null;
			}
		}
		ArrayList files = AbstractApplication.GetApplicationStorage().getStyleFileNames(baseStyleName);
		if (files == null)
			return null;
		for (Iterator i = files.iterator(); i.hasNext();)
		{
			String fileName = (String) i.next();
			FileContentResult result = AbstractApplication.GetApplicationStorage().getFileContent(baseStyleName, fileName);
			File localFile = new File(styleDir, fileName);
			if (fileName.equals(baseStyleName + ".css"))
				cssFile = localFile;
			try
			{
				FileUtils.writeBytes(  result.GetValue() , localFile);
			} catch (IOException e)
			{
				AbstractApplication.log(Level.INFO, "Cannot write file content " + localFile.getAbsolutePath(), e);
			}
		}
		setNonCssNames(styleDir, files, t);
		return cssFile;
	}

	private static void embedCssStyle(AbstractReportTemplate t, HtmlPage page)
	{
		File file = extractStyleFile(t);
		String content = null;
		try
		{
			// extractStyleFile may return null, in which case this read is skipped and the
			// fallback below is used.
			if (file != null)
				content = FileUtils.readFileWithEncoding(file, page.getCharset());
		} catch (IOException e)
		{
			AbstractApplication.log(Level.INFO, "Cannot read css file " + file.getAbsolutePath(), e);
		}
		if (content == null)
		{
			// Fallback reads a file named `classic` relative to the working directory; if that
			// read also fails, no style is added at all.
			file = new File("classic");
			try
			{
				content = FileUtils.readFile(file);
			} catch (IOException e)
			{
				AbstractApplication.log(Level.INFO, "Cannot read css file " + file.getAbsolutePath(), e);
			}
		}
		if (content == null)
			return;
		String[] names = t.getNames();
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i];
				File nameFile = new File(name);
				if (nameFile.isDirectory())
					continue;
				ReportHtmlHelper.addUrlMapping(nameFile.getName(), name);
				if (t.isEmail())
				{
					String headEmbeddedId = null;
					headEmbeddedId = "cid:" + nameFile.getName();
					Tag imgTag = Tag.CreateImgTag(nameFile.getName(), headEmbeddedId, true);
					imgTag.AddCustomStyleAttribute("display:none");
					page.addBodyObject(imgTag);
				}
			}
		}
		// For email, a second copy of the CSS with URLs rewritten to content ids is passed along
		// with the plain text.
		page.addHeaderEntry(content, t.isEmail() ? ReportHtmlHelper.replaceUrlsWithCid(content) : null);
	}

	public static boolean isLocalStyle(AbstractReportTemplate t)
	{
		// Global settings default to a local style; without the global style, the template's own
		// flag decides.
		if( t.isGlobalStyle() )
		    return AbstractApplication.GetApplicationStorage().getBoolean(
			        "GlobalCustomizeCSSStyleComponent.kIsLocalStyle", true);
		else
		    return t.isLocalCssStyleFlag();
	}

	public static String stripCssPath(String styleName)
	{
		if (styleName == null)
			return null;
		if (!styleName.endsWith(".css"))
			return styleName;
		// Takes the text after the last `/` or `\` and drops the four-character `.css`. For
		// example, `C:\styles\blue.css` gives `blue`, while `blue.css` has no separator and is
		// returned unchanged.
		int start = styleName.lastIndexOf("/");
		int dirStart = styleName.lastIndexOf("\\");
		start = Math.max(start, dirStart);
		if (start < 0)
			return styleName;
		else
			return styleName.substring(start + 1, styleName.length() - 4);
	}

	public static String getLocalStyleName(AbstractReportTemplate t)
	{
		String baseStyle = null;
		if( t.isGlobalStyle() )
		    baseStyle = stripCssPath(AbstractApplication.GetApplicationStorage().getString(
			        "GlobalCustomizeCSSStyleComponent.kLocalCSSStyle", "classic"));
		else
		    baseStyle = t.getLocalCssStyle();
		return baseStyle;
	}

	public static String getStyleName(AbstractReportTemplate t)
	{
		return getLocalStyleName(t);
	}

	public static String getWebStyleName(AbstractReportTemplate t)
	{
		if( t.isGlobalStyle() )
		    return AbstractApplication.GetApplicationStorage().getString(
			        "GlobalCustomizeCSSStyleComponent.kWEBCSSStyle", "");
		else
		    return t.getWebCssStyle();
	}

	public static boolean isStyleEmbedded(AbstractReportTemplate t)
	{
		if( t.isGlobalStyle() )
		    return AbstractApplication.GetApplicationStorage().getBoolean(
			        "GlobalCustomizeCSSStyleComponent.kIsCSSStyleEmbedded", true);
		else
		    return t.isCssStyleEmbedded();		
	}

	private static void buildHeader(HtmlPage page, AbstractReportTemplate t)
	{
		CompanyInfo headerFooter = t.getHeaderFooter();
		if (headerFooter == null)
			return;
		// Without a custom HTML header, builds a div with a one-row table holding the company
		// column and then the client column.
		if (!headerFooter.getUseHTMLHeader())
		{
			Tag header = Tag.CreateDivTag(headerSectionId);
			Tag table = Tag.CreateTableTag(headerId);
			header.add(table);
			Tag row = Tag.CreateTableRowTag();
			table.add(row);
			row.add(buildCompanyHeader(headerFooter, t));
			row.add(buildClientHeader(headerFooter, t));
			page.addBodyObject(header);
		}
		else
		{
			// A custom HTML header is inserted as raw body code.
			page.addBodyCode(headerFooter.getHTMLHeader());
		}
	}

	private static Tag buildCompanyHeader(CompanyInfo headerFooter, AbstractReportTemplate t)
	{
		Tag companyHeader = Tag.CreateTableColumnTag(companyHeaderId);
		Tag img = buildCompanyLogo(headerFooter, t);
		if (img != null)
		{
			companyHeader.add(img);
			companyHeader.add(Tag.GetBRTag());
		}
		String address = headerFooter.getCompanyAddress();
		String name = headerFooter.getCompanyName();
		String url = headerFooter.getCompanyWebAddress();
		if (ReportHtmlHelper.isNotEmpty(url) && !(url.toLowerCase().matches("\\w+://.*")))
			url = "http://" + url;
		// Each company item that is present is followed by a line break; missing items leave no
		// gap.
		if (ReportHtmlHelper.isNotEmpty(name))
		{
			companyHeader.add(name);
			companyHeader.add(Tag.GetBRTag());
		}
		if (ReportHtmlHelper.isNotEmpty(address))
		{
			companyHeader.add(address);
			companyHeader.add(Tag.GetBRTag());
		}
		if (ReportHtmlHelper.isNotEmpty(url))
		{
			Tag linkTag = Tag.CreateExternalLinkTag(url, headerFooterLinkClass, url);
			companyHeader.add(linkTag);
			companyHeader.add(Tag.GetBRTag());
		}
		return companyHeader;
	}

	private static Tag buildClientHeader(CompanyInfo headerFooter, AbstractReportTemplate t)
	{
		Tag clientHeader = Tag.CreateTableColumnTag(clientHeaderId);
		Tag img = buildClientLogo(headerFooter, t);
		if (img != null)
		{
			clientHeader.add(img);
		}
		// The client column always gets its line breaks, whether or not the name, link or logo is
		// present.
		clientHeader.add(Tag.GetBRTag());
		String name = headerFooter.getClientName();
		String url = headerFooter.getClientWebAddress();
		if (ReportHtmlHelper.isNotEmpty(url) && !(url.toLowerCase().matches("\\w+://.*")))
			url = "http://" + url;
		clientHeader.add(Tag.GetBRTag());
		if (ReportHtmlHelper.isNotEmpty(name))
		{
			clientHeader.add(name);
		}
		clientHeader.add(Tag.GetBRTag());
		if (ReportHtmlHelper.isNotEmpty(url))
		{
			Tag linkTag = Tag.CreateExternalLinkTag(url, headerFooterLinkClass, url);
			clientHeader.add(linkTag);
		}
		clientHeader.add(Tag.GetBRTag());
		return clientHeader;
	}

	private static Tag buildCompanyLogo(CompanyInfo headerFooter, AbstractReportTemplate t)
	{
		Tag img = null;
		if (headerFooter.getSelectCompanyLogo())
		{
			// A web logo is used as the image source directly, with no copy and no content id.
			if (headerFooter.getSelectCompanyWebLogo())
			{
				String src = headerFooter.getCompanyWebLogo();
				if (ReportHtmlHelper.isNotEmpty(src))
					img = Tag.CreateImgTag(src, false);
			} else
			{
				String src = headerFooter.getCompanyLogo();
				if (ReportHtmlHelper.isNotEmpty(src))
				{
					String destFolder = t.getImagesPath();
					String destPath = destFolder;
					File file = new File(destPath);
					// Creates only the last folder level; `mkdir` does not create missing parent
					// folders.
					if (!file.exists())
						file.mkdir();
					int index = src.lastIndexOf(File.separator);
					if (index != -1)
						destPath += src.substring(index);
					// the copied logo is referenced relative to the images folder
					if (ReportHtmlHelper.copyFile(src, destPath))
					{
						// The source becomes the images folder's last name plus the file name. For
						// example, images path `/out/rep_files` and logo `/home/u/logo.png` give
						// the copy target `/out/rep_files/logo.png` and the source
						// `rep_files/logo.png`.
						src = destFolder.substring(destFolder.lastIndexOf(File.separator) + 1,
						        destFolder.length())
						        + "/" + src.substring(src.lastIndexOf(File.separator) + 1);
					} else
						src = null;

					if (ReportHtmlHelper.isNotEmpty(src))
					{
						String headEmbeddedId = null;
						if (t.isEmail())
						{
							// The id uses the count of embedded images before this one is added,
							// so the first image gets `AWRGENID0` and the next `AWRGENID1`.
							headEmbeddedId = CID_PREFIX + "AWRGENID"
							        + ReportHtmlHelper.getEmbeddedImages().size();
							ReportHtmlHelper.addEmbeddedImage(src);
						}
						img = Tag.CreateImgTag(src, headEmbeddedId, false);
					}
				}
			}
		}
		return img;
	}

	private static Tag buildClientLogo(CompanyInfo headerFooter, AbstractReportTemplate t)
	{
		Tag img = null;
		// Follows the same steps as the company logo, using the client settings and sharing the
		// same embedded image counter.
		if (headerFooter.getSelectClientLogo())
		{
			if (headerFooter.getSelectClientWebLogo())
			{
				String src = headerFooter.getClientWebLogo();
				if (ReportHtmlHelper.isNotEmpty(src))
					img = Tag.CreateImgTag(src, false);
			} else
			{
				String src = headerFooter.getClientLogo();
				if (ReportHtmlHelper.isNotEmpty(src))
				{
					String destFolder = t.getImagesPath();
					String destPath = destFolder;
					File file = new File(destPath);
					if (!file.exists())
						file.mkdir();
					int index = src.lastIndexOf(File.separator);
					if (index != -1)
						destPath += src.substring(index);
					if (ReportHtmlHelper.copyFile(src, destPath))
					{
						src = destFolder.substring(destFolder.lastIndexOf(File.separator) + 1,
						        destFolder.length())
						        + "/" + src.substring(src.lastIndexOf(File.separator) + 1);
					} else
						src = null;

					if (ReportHtmlHelper.isNotEmpty(src))
					{
						String headEmbeddedId = null;
						if (t.isEmail())
						{
							headEmbeddedId = CID_PREFIX + "AWRGENID"
							        + ReportHtmlHelper.getEmbeddedImages().size();
							ReportHtmlHelper.addEmbeddedImage(src);
						}
						img = Tag.CreateImgTag(src, headEmbeddedId, false);
					}
				}
			}
		}
		return img;
	}
}
