/*
 * Reads FTP profiles from an XML file into an FtpBook. For each FTPPROFILE element, it builds an
 * FtpSettings from the text of that element's children and adds it to the book. Some child values
 * are converted on the way: port numbers are parsed, the mode text is mapped to 0 or 1, and the
 * USEPROXY text becomes a boolean. Only USEPROXY and PROXYMETHOD have their own fallbacks; any
 * other failure ends the whole load.
 */
package com.evdevel.util.ftp;

import com.evdevel.AbstractApplication;
import com.evdevel.util.FtpSettings;
import com.evdevel.util.XmlUtils;

import java.util.ResourceBundle;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FtpProfileLoader {

	
	//prepare the keys in the xml file
	private final static String PROFILE_KEY = "FTPPROFILE";
	/**
	 * Tag names of the child elements read from each FTPPROFILE element. Each one is looked up by
	 * name, so the order of the children in the file does not matter.
	 */
	private final static String DESCRIPTION_KEY = "DESCRIPTION";
	private final static String URL_KEY = "URL";
	private final static String PORT_KEY = "PORT";
	private final static String USERNAME_KEY = "USERNAME";
	private final static String PASSWORD_KEY = "PASSWORD";
	private final static String FOLDER_KEY = "FTPFOLDER";
	private final static String MODE_KEY = "MODE";
	private final static String USE_PROXY_KEY = "USEPROXY";
	private final static String PROXY_HOST_KEY = "PROXYHOST";
	private final static String PROXY_HOST_PORT_KEY = "PROXYHOSTPORT";
	private final static String PROXY_USERNAME_KEY = "PROXYUSERNAME";
	private final static String PROXY_PASSWORD_KEY = "PROXYPASSWORD"; 
	private final static String PROXY_METHOD_KEY = "PROXYMETHOD";
	
	
	/**
	 * Loads the FTP profiles stored in an XML file.
	 * @param filePath path of the XML file
	 * @param resources resources handed to every loaded profile
	 * @return the profiles read before the end of the file or the first error
	 */
	public static FtpBook loadProfiles(String filePath, ResourceBundle resources)
	{
		FtpBook result = new FtpBook();
		
		// Any exception stops the whole load and is logged. Profiles added before the failing
		// one stay in the returned book.
		try{
			//load the file
			Document document = XmlUtils.loadDocument(filePath);
			
			// Profiles are addressed by position, 0 to count-1, through getNthElement.
			int count = XmlUtils.countElements(document, PROFILE_KEY);
			for (int i=0; i<count; i++) {
				// A fresh FtpSettings is made for each profile and gets the same resource bundle.
				FtpSettings profile = new FtpSettings(resources);
				Element base = XmlUtils.getNthElement(document, PROFILE_KEY, i);
				
				String name = XmlUtils.getElementText(base, DESCRIPTION_KEY);
				profile.setName(name);
				
				String host = XmlUtils.getElementText(base, URL_KEY);
				profile.setHost(host);
				
				String portStr = XmlUtils.getElementText(base, PORT_KEY);
				// Integer.parseInt throws NumberFormatException on null, empty or non-numeric
				// text. Nothing catches it here, so a bad PORT ends the load at this profile.
				int port = Integer.parseInt(portStr);
				profile.setPort(port);
				
				String user = XmlUtils.getElementText(base, USERNAME_KEY);
				profile.setUser(user);
				
				String pass = XmlUtils.getElementText(base, PASSWORD_KEY);
				// The PASSWORD text is handed to setEncodedRemotePath exactly as stored; nothing
				// is decoded here.
				profile.setEncodedRemotePath(pass);
				
				String remoteDir = XmlUtils.getElementText(base, FOLDER_KEY);
				profile.setRemoteDir(remoteDir);

				String mode = XmlUtils.getElementText(base, MODE_KEY);
                // Only the exact, case-sensitive text "Active" selects mode 0; "active", "Passive"
                // or any other text gives 1.
                if (mode.equals("Active")){
                	profile.setTransferMode(0);
                }else
                {
                	profile.setTransferMode(1);
                }

                
                // Boolean.valueOf yields true only for "true" in any case, so any other text turns
                // this off. The catch turns any exception from the lookup into false as well.
                try {
                	profile.setKeepAliveEnabled(Boolean.valueOf(XmlUtils.getElementText(base, USE_PROXY_KEY)).booleanValue());
                	}catch (Exception e) {
                	profile.setKeepAliveEnabled(false);
				}
           
                
                String proxyServer = XmlUtils.getElementText(base, PROXY_HOST_KEY);
                // Null PROXYHOST and PROXYUSERNAME texts are stored as empty strings rather than
                // null.
                profile.setKeyFile(proxyServer==null ? "" : proxyServer);
                
                String proxyServerPort = XmlUtils.getElementText(base, PROXY_HOST_PORT_KEY);
                // Unlike PROXYMETHOD below, a non-numeric PROXYHOSTPORT is not caught and aborts
                // the remaining profiles.
                profile.setLocalPort(Integer.parseInt(proxyServerPort));

                String proxyUsername = XmlUtils.getElementText(base, PROXY_USERNAME_KEY);
                profile.setPassphrase(proxyUsername==null ? "" : proxyUsername);
                
                String proxyPassword = XmlUtils.getElementText(base, PROXY_PASSWORD_KEY);
                profile.setEncodedPrivateKey(proxyPassword);
                
                // Only NumberFormatException is caught, so an unparsable or missing PROXYMETHOD
                // becomes a connect timeout of -10.
                try {
                	String proxyMethod = XmlUtils.getElementText(base, PROXY_METHOD_KEY);
					profile.setConnectTimeout(Integer.parseInt(proxyMethod));
				} catch (NumberFormatException e) {
					profile.setConnectTimeout(-10);
				}
				// A profile is added only after every field is set, so one that fails partway is
				// not in the book.
				result.addProfile(profile);
			}
			
		} catch (Exception ex) {
			AbstractApplication.log(Level.INFO, "Cannot read the ftp book " + filePath, ex);
		}
		return result;

	}
}
