/*
 * Uploads a report's files over FTP for a project and, when the report asks for it, emails a
 * notification with the failed uploads once uploading ends. uploadFile sends extension-2 reports
 * that are not uploaded as zip through addHtmlPaths. That method uploads the linked template,
 * images, CSS folder and styles file before the report itself, optionally followed by named
 * folders in addExtraFiles. All other reports go straight to performUpload, and getLocalFile
 * chooses which local file stands for the report.
 */
package com.evdevel.awebrank.reports;

import com.evdevel.awebrank.project.Project;
import com.evdevel.project.AbstractProject;
import com.evdevel.reports.AbstractFtpUploader;
import com.evdevel.reports.ReportHtmlBuilder;
import com.evdevel.settings2.AbstractReportTemplate;
import com.evdevel.util.FileUploader;
import com.evdevel.util.ProgressDialog;

import java.io.File;

/**
 * Uploads generated reports over FTP and sends the email notification when requested.
 */
public class FtpReportUploader extends AbstractFtpUploader {

	public FtpReportUploader(AbstractProject project, ProgressDialog parent) {
		super(project, parent);
	}

	@Override
	protected void onUploadFinished() {
		// The notification carries the failedUploads gathered by the base uploader during the run.
		if (report.isNotifyEmail()) {
			EmailReportSender emailer = new EmailReportSender((Project) project);
			emailer.sendNotification((ReportTemplate) report, failedUploads, project);
		}
	}

	@Override
	protected void uploadFile(FileUploader uploader, String configPath) throws Exception {
		if (report.getExtension() == 2 && !report.isUploadAsZip()) {
			addHtmlPaths(uploader, configPath);
		} else {
			performUpload(uploader, configPath);
		}
	}

	/**
	 * Uploads the files linked into the template (template file, images, CSS, styles) and then the report files.
	 */
	private void addHtmlPaths(FileUploader uploader, String configPath) throws Exception {
		// When isValid() is true the uploader is finished and none of the linked files are
		// uploaded.
		if (isValid()) {
			uploader.finish();
			return;
		}
		if (uploader == null) {
			return;
		}
		String filePath = null;
		filePath = report.getTemplateFilePath();
		if (fileExists(filePath)) {
			uploader.setLocalPath(filePath);
			uploader.upload();
		}

		filePath = report.getImagesPath();
		if (fileExists(filePath)) {
			uploader.setLocalPath(filePath);
			uploader.upload();
		}

		filePath = report.getCssFilePath(false);
		if (fileExists(filePath)) {
			// The CSS file's parent directory is uploaded, not the file alone, so the files beside
			// it go up too.
			uploader.setLocalPath(new File(filePath).getParentFile().getAbsolutePath());
			uploader.upload();
		}

		String cssPath = ((ReportTemplate) report).getStylesCssPath();

		if (fileExists(cssPath)) {
			uploader.setLocalPath(cssPath);
			uploader.upload();
		}
		//Use the template file or not
		if (((ReportTemplate) report).isTemplateFileUsed()) {
			performUpload(uploader, configPath);
		} else {
			addExtraFiles(uploader, configPath);
		}
	}

	/**
	 * Uploads the report files and then each named folder, if named folders are used
	 */
	private void addExtraFiles(FileUploader uploader, String configPath) throws Exception {
		performUpload(uploader, configPath);
		// If named folders are used
		if (ReportHtmlBuilder.isLocalStyle(report)) {
			String[] names = report.getNames();
			if (names == null) {
				return;
			}
			for (int i = 0; i < names.length; i++) {
				// Each name is taken as a folder path relative to the working directory; File
				// drops the trailing separator, so the name "fr" is uploaded as "fr".
				String filePath = names[i] + File.separator;
				File file = new File(filePath);
				if (file.exists()) {
					String relPath = file.getPath();
					if (relPath != null) {
						uploader.setLocalPath(relPath);
						uploader.upload();
					}
				}
			}
		}
	}

	@Override
	protected File getLocalFile(AbstractReportTemplate report) throws Exception {
		if (report.isUploadAsZip()) {
			return report.getZipFile();
		} else {
			String configPath = report.getOutputFilePath();
			if (((ReportTemplate) report).isTemplateFileUsed() && report.getExtension() == 2) {
				if (report.isRankGenerateAsZip()) {
					configPath = report.getZipFilePath();
				} else {
					// Only a trailing ".xml" is swapped: "out/rank.xml" becomes "out/rank.html",
					// while "rank.xml.bak" stays unchanged.
					configPath = report.getOutputFilePath().replaceAll("\\.xml$", ".html");
				}
			} else if (report.isRankGenerateAsZip()) {
				configPath = report.getZipFilePath();
			}
			return new File(configPath);
		}

	}

}
