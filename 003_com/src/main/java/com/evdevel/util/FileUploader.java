package com.evdevel.util;

import java.io.File;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Class used to talk with a ftp server. It knows how to make physical connections and to upload files and folders.
 * 
 */
public class FileUploader
{
	public static final int NO_PORT = -1;

	public static final int FTP_PORT = 21; // default port for ftp access

	public static final String SOCKS_PROXY_HOST_KEY = "socksProxyHost";

	public static final String SOCKS_PROXY_PORT_KEY = "socksProxyPort";

	public static final String SOCKS_USERNAME_KEY = "java.net.socks.username";

	public static final String SOCKS_PASSWORD_KEY = "java.net.socks.password";

	public static final int ERROR_CONNECT = -10;

	public static final int ERROR_AUTH = -11;

	public static final int ERROR_PROXY = -12;

	// any object implementing the RemoteTransport interface
	private RemoteTransport transport;

	// the path of the file/folder on local machine
	private String localPath;

	// the remote dir where it needs to be uploaded, with '/' at end
	private String remoteRoot;

	// class implementing the Validator interface
	private Validator filter;

	/**
	 * Appends "/" only when it is missing: "www" becomes "www/" and "www/" is unchanged. A null
	 * argument throws.
	 */
	public static String withTrailingSlash(String str)
	{
		if (str.endsWith("/") == false)
			return str + "/";
		return str;
	}

	/**
	 * Construct an uploader for publish to ftp server.
	 * 
	 * @param localPath Path to the element that should be uploaded.
	 * @param ftpSettings {@link FtpSettings} struct that holds ftp settings.
	 * @param context {@link ResourceBundle} for internationalization.
	 * @param maxRetriesConnection the maximum number of retries allowed foe a connect/reconnect
	 * @param reconnectSleep the time between retries
	 * @param requestTimeout timeout in seconds for connect, disconnect, quit, and other ftp commands
	 * @param dataTimeout timeout in seconds for data transfer operations
	 * @throws Exception
	 */
	public FileUploader(String localPath, FtpSettings ftpSettings, ResourceBundle context, int maxRetriesConnection,
			int reconnectSleep, int requestTimeout, int dataTimeout, boolean strictMode) throws Exception
	{
		// When ftpSettings is enabled, the caller's timeouts are used. Otherwise the timeouts
		// stored in ftpSettings are used.
		this(localPath, ftpSettings.getHost(), ftpSettings.getPort(), ftpSettings.getRemoteDir(), ftpSettings
				.getUser(), ftpSettings.getRemotePath(), ftpSettings.getTransferModeId(), ftpSettings.getKeyFile(),
				ftpSettings.getLocalPort(), ftpSettings.getPassphrase(), ftpSettings.getPrivateKey(), ftpSettings
						.getConnectTimeout(), context, maxRetriesConnection, reconnectSleep,
				(ftpSettings.isEnabled() == true ? requestTimeout : ftpSettings.getControlTimeout()),
				(ftpSettings.isEnabled() == true ? dataTimeout : ftpSettings.getDataTimeout()), ftpSettings
						.isKeepAliveEnabled(), ftpSettings.getRetries(), strictMode);
	}

	/**
	 * Constructs a FileUploader for advanced / pro use. This is useful when having direct data, not from an FTPSettings
	 * object. No proxy is used.
	 * 
	 * @param controlTimeout timeout for connect/disconnect etc
	 * @param dataTimeout timeout for uploading data
	 */
	public FileUploader(String localPath, String host, int port, String remoteispath, String user, String password,
			int transferMode, ResourceBundle context, int maxRetriesConnection, int reconnectSleep, int controlTimeout,
			int dataTimeout)
	{
		// Uses no proxy and protocol 0, which ConnectionFactory maps to an FTP connection.
		// strictMode is passed as true.
		this(localPath, host, port, remoteispath, user, password, transferMode, null, 0, null, null, 0, context,
				maxRetriesConnection, reconnectSleep, controlTimeout, dataTimeout, false,
				0, true);
	}

	/**
	 * Constructs a FileUploader for advanced / pro use. This is useful when having direct data, not from an FTPSettings
	 * object.
	 * 
	 * @param localPath
	 * @param host
	 * @param port
	 * @param remoteispath
	 * @param user
	 * @param password
	 * @param transferMode
	 * @param proxyHost
	 * @param proxyPort
	 * @param proxyUser
	 * @param proxyPassword
	 * @param proxyType
	 * @param disableTimeoutforFtp
	 * @param controlTimeout
	 * @param dataTimeout
	 * @param protocol
	 */
	public FileUploader(String localPath, String host, int port, String remoteispath, String user, String password,
			int transferMode, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, int proxyType,
			boolean disableTimeoutforFtp, int controlTimeout, int dataTimeout, ResourceBundle context,
			boolean useProxy, int protocol)
	{
		// With disableTimeoutforFtp set, the fixed values 15 and 30 replace the given timeouts.
		// Retries are always 10, with a reconnect sleep of 5.
		this(localPath, host, port, remoteispath, user, password, transferMode, proxyHost, proxyPort, proxyUser,
				proxyPassword, proxyType, context, 10, 5, (disableTimeoutforFtp ? 15 : dataTimeout),
				(disableTimeoutforFtp ? 30 : controlTimeout), useProxy, protocol, false);
	}

	/**
	 * Construct an uploader for advanced/ pro use. This is useful when having the direct data.
	 * 
	 * @param localPath Path to the element that should be uploaded.
	 * @param host Host to which the uploader will be connected.
	 * @param port Port of the remote access FTP server.
	 * @param remoteispath Remote path on the connected server.
	 * @param user Username that should be used in the connection process.
	 * @param password Password data that will be used in the connection process.
	 * @param transferMode Representing how this uploader will be communicated with the remote server.
	 * @param proxyHost
	 * @param proxyPort
	 * @param proxyUser
	 * @param proxyPassword
	 * @param proxyType
	 * @param context {@link ResourceBundle} for internationalization.
	 * @param maxRetriesConnection
	 * @param reconnectSleep
	 * @param controlTimeout timeout in seconds
	 * @param dataTimeout timeout in seconds
	 * @param useProxy should the proxy be used for this connection
	 * @param protocol
	 */
	private FileUploader(String localPath, String host, int port, String remoteispath, String user, String password,
			int transferMode, String proxyHost, int proxyPort, String proxyUser, String proxyPassword, int proxyType,
			ResourceBundle context, int maxRetriesConnection, int reconnectSleep, int controlTimeout, int dataTimeout,
			boolean useProxy, int protocol, boolean strictMode)
	{
		// Timeouts are converted from seconds to milliseconds here, so 30 becomes 30000. Inputs
		// above 2147483 seconds overflow int. If the factory returns null, every later delegating
		// method throws.
		transport = ConnectionFactory.createTransport(host, port, user, password, transferMode, useProxy, proxyHost,
				proxyPort, proxyUser, proxyPassword, proxyType, dataTimeout * 1000, controlTimeout * 1000,
				maxRetriesConnection, reconnectSleep, protocol, strictMode);

		setLocalPath(localPath);
		setRemoteRoot(remoteispath);
	}

	/**
	 * Set a custom filter in order to know what files should be transferred.
	 * 
	 * @param filter An instance of a class implementing {@link Validator}. The instance may be null - no filter then.
	 */
	public void setFilter(Validator filter)
	{
		this.filter = filter;
	}

	/**
	 * Accessor method.
	 * 
	 * @return The current filter set to this uploader.
	 */
	public Validator getFilter()
	{
		return filter;
	}

	/**
	 * Accessor method.
	 * 
	 * @param localPath The path to the element that should be uploaded.
	 */
	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	/**
	 * Accessor method.
	 * 
	 * @return The path to the element that should be uploaded.
	 */
	public String getLocalPath()
	{
		return localPath;
	}

	/**
	 * Accessor method.
	 * 
	 * @param remote The remote path that will be used in the connection process.
	 */
	public void setRemoteRoot(String remote)
	{
		// The trailing slash lets upload() append names directly: "/www" plus the folder "site"
		// gives "/www/site".
		this.remoteRoot = withTrailingSlash(remote);
	}

	/**
	 * Accessor method.
	 * 
	 * @return The remote path to the listener.
	 */
	public String getRemoteRoot()
	{
		return remoteRoot;
	}

	/**
	 * Disconnect from server.
	 */
	public void disconnect()
	{
		transport.disconnect();
	}

	/**
	 * Close the connection and remove the remote endpoint from memory
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception
	{
		transport.close();
	}

	/**
	 * Change working directory to something else for creating and uploading files and dirs.
	 * 
	 * @param remote Directory to be set as current.
	 */
	public void changeDirectory(String remote) throws Exception
	{
		transport.changeDirectory(remote);
	}

	/**
	 * Create a remote directory.
	 * 
	 * @param remote The remote subpath to be created.
	 */
	public void createRemoteDirectory(String remote) throws Exception
	{
		transport.createDirectory(remote);
	}

	/**
	 * Delete the specified file from the server
	 * 
	 * @param remote the name of the file
	 * @throws Exception
	 */
	public void deleteFile(String remote) throws Exception
	{
		transport.deleteFile(remote);
	}

	/**
	 * Signal the transport manager to start the connection.
	 */
	public void connect() throws Exception
	{
		transport.connect();
	}

	/**
	 * Check if the control connection still works.
	 */
	public void keepAlive() throws Exception
	{
		transport.keepAlive();

	}

	/**
	 * Indicate that no other commands will follow, the connection is ready to quit.
	 */
	public void finish() throws Exception
	{
		transport.finish();
	}

	/**
	 * Return the server current directory.
	 */
	public String getRemoteDirectory()
	{
		return transport.getRemoteDirectory();
	}

	/**
	 * Uploads recursive a local directory to an ftp server. Uses given filter if not null.
	 * 
	 * @param localDir The local directory to be uploaded.
	 * @param remoteDir The directory on the server that has been created and will upload into. Relative to the current
	 *        dir. In order to upload elements to the uploader's default folder, or in the server's default dir, use
	 *        <code>getRemoteRoot</code>.
	 */
	private void uploadDirectory(String localDir, String remoteDir) throws Exception
	{
		// honor filter
		if (filter != null && filter.isValid())
		{
			return;
		}

		File dir = new File(localDir);
		// listFiles returns null for a path that is not a readable directory, and files.length
		// then throws.
		File[] files = dir.listFiles();

		int count = files.length;
		for (int index = 0; index < count; index++)
		{
			File localFile = files[index];
			if (localFile.isDirectory())
			{
				// The remote folder is checked before its contents are uploaded into it.
				String tmp = remotePath(localFile, remoteDir);
				ensureDirectoryExists(tmp);
				// remoteDir stays the top-level target because remotePath already adds the whole
				// path below localPath. Passing tmp would repeat the subfolder.
				uploadDirectory(localFile.getAbsolutePath(), remoteDir);
			}
			else
			{
				uploadFile(localFile, remoteDir);
			}
		}

	}

	/**
	 * Perform the upload, as described by the fields. The uploader must be connected
	 */
	public void upload() throws Exception
	{
		// honor filter
		if (filter != null && filter.isValid())
		{
			return;
		}

		File file = new File(localPath);
		String tmpRemoteIspPath = remoteRoot;
		if (file.isDirectory())
		{
			// A folder is copied under remoteRoot plus its own name: "/www/" and "site" give
			// "/www/site/".
			ensureDirectoryExists(tmpRemoteIspPath + file.getName());
			tmpRemoteIspPath += file.getName() + "/";
			uploadDirectory(localPath, tmpRemoteIspPath);
		}
		else
		{
			// A single file goes straight into remoteRoot, and remotePath falls back to its bare
			// name.
			uploadFile(file, tmpRemoteIspPath);
		}
	}

	/**
	 * Creates recursive the remote dirs specified in given filePath.
	 * 
	 * @param remoteRootPath
	 * @param filePath
	 */
	public void createRemoteDirectories(String remoteRootPath, String filePath) throws Exception
	{
		if (remoteRootPath == null)
			return;

		// Empty segments are skipped, so "a//b/" yields only "a" and "b".
		StringTokenizer tokenizer = new StringTokenizer(filePath, "/");
		remoteRootPath = UrlNormalizer.normalizeRemotePath(remoteRootPath);
		StringBuffer buffer = new StringBuffer(remoteRootPath);
		// Each prefix is checked in turn, parents first. With root "/www" and "a/b" this checks
		// "/www/a", then "/www/a/b".
		while (tokenizer.hasMoreTokens())
		{
			String directoryName = tokenizer.nextToken();
			buffer.append("/" + directoryName);

			ensureDirectoryExists(buffer.toString());
		}
	}

	private void ensureDirectoryExists(String path) throws Exception
	{

		transport.exists(path);

	}

	/**
	 * Uploads a file to the remote server.
	 * 
	 * @param entry The file to be uploaded.
	 * @param currentRemoteDir Remote directory where the file will be uploaded.
	 */
	private void uploadFile(File entry, String currentRemoteDir) throws Exception
	{

		transport.uploadFile(entry, filter, remotePath(entry, currentRemoteDir));

	}

	// determine where the file must be transfered to
	private String remotePath(File entry, String currentRemoteDir)
	{
		String tmpPath = null;

		// get the absolute path of the file which will then be uploaded
		String completePath = entry.getAbsolutePath();

		try
		{
			int beginIndex = completePath.indexOf(localPath);
			// For example, localPath "/h/site" and file "/h/site/img/a.png" give beginIndex 8, so
			// tmpPath is "img/a.png".
			beginIndex += localPath.length() + 1;
			tmpPath = completePath.substring(beginIndex);
			// change path separators so the resulting path is correct on unix platforms
			tmpPath = tmpPath.replace(File.separatorChar, '/');
		}
		catch (Exception ex)
		{
			// When the file is localPath itself, beginIndex runs past the end of the string and
			// substring throws, so only the file name is used.
			tmpPath = entry.getName();
		}
		// currentRemoteDir must end with "/" because it is joined here without a separator.
		tmpPath = currentRemoteDir + tmpPath;
		return tmpPath;
	}
}
