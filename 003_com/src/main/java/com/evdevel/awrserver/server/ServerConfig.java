package com.evdevel.awrserver.server;

import com.evdevel.AbstractApplication;
import com.evdevel.util.FileUtils;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.OsDetector;
import com.evdevel.util.XmlUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handles the XML configuration for the server.
 * The expected XML format is as follows:<br><br><code><pre>
 *     &lt;CONFIG&gt;
 * 		   &lt;HOST&gt;10.2.2.3&lt;/HOST&gt;
 * 		   &lt;PORT&gt;1234&lt;/PORT&gt;
 * 		   &lt;LOG_FILE_LEVEL&gt;INFO&lt;/LOG_FILE_LEVEL&gt;
 * 		   &lt;PERMISSIONS&gt;
 * 			 &lt;RULE RULECONTENT="ALLOW 10.2.1.1-10.2.1.254" INDEX="0"/&gt;
 * 			 &lt;RULE RULECONTENT="DISALLOW 10.2.2.*" INDEX="1"/&gt;
 * 		   &lt;/PERMISSIONS&gt;
 *     &lt;/CONFIG&gt;
 * </pre></code><br><br>
 *
 * In the PERMISSIONS section, the options are checked in INDEX order, with the user
 * being allowed in unless an illegal IP address is found.
 */
public class ServerConfig
{
	/** The XML tag for the server host name. */
	private static final String HOST_TAG = "HOST";
	
	/** The XML tag for the root element. */
	private static final String CONFIG_TAG = "CONFIG";
	
	/** The XML tag for the startup port number. */
	private static final String PORT_TAG = "PORT";
	
	/** The XML tag for the logging level of messages written to the log file. */
	private static final String LOG_FILE_LEVEL_TAG = "LOG_FILE_LEVEL";
	
	/** The XML tag for the permission list. */
	private static final String PERMISSIONS_TAG = "PERMISSIONS";
	
	/** The XML tag for a permission rule item. */
	private static final String RULE_TAG = "RULE";
	/**
	 * Attribute names read from and written to each RULE element, not child tags.
	 */
	private static final String INDEX_TAG = "INDEX";
	private static final String RULE_CONTENT_TAG = "RULECONTENT";
	
	/** The singleton 'instance' of the server configuration loaded from file. */
	private static ServerConfig instance;
	
	/** This server's configuration file. */
	private File configFile;
	
	/** Flag set when the configuration is loaded from the settings file */
	private boolean loaded = false;

	/** Folder containing the xml configuration */
	private String baseDir;
	
	/**
	 * Working values changed by the setters and written out by save().
	 */
	private ServerConfigSnapshot settings;
	
	/**
	 * Copy of the values as last loaded or saved; hasChanges() compares settings against it.
	 */
	private ServerConfigSnapshot savedSettings;
	
	/** List of permission rules as IpRules */
	private Vector ipRules;
	
	/**
	 * Kinds of IpRule match: inclusive range, last-octet wildcard, one address, or any address.
	 */
	private static final int TYPE_RANGE = 0;
	private static final int TYPE_PREFIX = 1;
	private static final int TYPE_SINGLE = 2;
	private static final int TYPE_ANY = 3;
	
	public static final String ALLOW_KEYWORD = "ALLOW";
	public static final String DISALLOW_KEYWORD = "DISALLOW";
	
	/**
	 * Constructor builds the complete path to the config file using the given
	 *   full path to the server folder, and the name of the file to use.
	 * @param serverDir the server folder, or null for the current folder
	 * @param serverFileName the name of the configuration file
	 */
	private ServerConfig(String serverDir, String serverFileName)
	{
		// A null serverDir resolves the file against the current folder, but baseDir stays null,
		// and getInstance() compares serverDir against that null.
		String path = (serverDir != null) ? serverDir : new File(".").getAbsolutePath();
		path += File.separator + serverFileName;

		configFile = new File(path);
		baseDir = serverDir;
	}

	/**
	 * This method copies the data from one config object to another
	 * @param config the configuration to copy from
	 */
	public void copyFrom(ServerConfig config)
	{
		// References are shared rather than duplicated, so later edits through either object
		// affect both. savedSettings is left as it was, so hasChanges() compares the copied
		// settings with this object's own saved copy.
		configFile = config.configFile;
		loaded = config.loaded;
		baseDir = config.baseDir;
		settings = config.settings;
		ipRules = config.ipRules;
	}
	
	/**
	 * Returns the current 'instance' of this object. If the server's path has changed,
	 * the old instance is deleted and a new one is created.
	 * <br>Note: The ServerConfig.load() method must be called separately.
	 * @param serverDir The path to the folder containing the XML configuration file.
	 * @param serverFileName The name of the configuration file.
	 */
	public static ServerConfig getInstance(String serverDir, String serverFileName)
	{
		// Only a change of serverDir replaces the instance. A different file name in the same
		// folder returns the existing object and its file.
		if (instance == null)
		{
			instance = new ServerConfig(serverDir, serverFileName);
		}
		else
		{
			if (instance.baseDir == null ? serverDir != null : !instance.baseDir.equals(serverDir))
			{
				// If the serverDir changed we use a new object
				instance = new ServerConfig(serverDir, serverFileName);
			}
		}
		
		return instance;
	}
	
	/**
	 * Checks if the configuration file exists
	 * @return true if configuration file exists
	 */
	public boolean configFileExists()
	{
		return configFile.exists();
	}
	
	/**
	 * Loads the server config file and reads in all the values.
	 * @throws ServerXmlConfigException
	 */
	public void load() throws ServerXmlConfigException
	{
		// Repeat calls do nothing; values already held are not re-read from disk.
		if (loaded) return;
		
		ResourceBundle bundle = AbstractApplication.getResourceBundle();
		
		// When run as root or daemon outside Windows, a file left in /tmp by save() replaces the
		// configuration file and is then removed, so edits saved elsewhere take effect here.
		if(!OsDetector.isWindows() && 
				(System.getProperty("user.name").equals("root") || System.getProperty("user.name").equals("daemon")))
		{
			boolean isAwr =  AbstractApplication.GetApplicationType() == 0;
			File rightsServerXml = new File("/tmp/" + (isAwr ? ".awr" : ".alm") + "server.xml");
			
			if(rightsServerXml.exists())
			{
				try
				{
					FileUtils.copyFile(rightsServerXml, configFile, true);
					rightsServerXml.delete();
				}
				catch(Exception e)
				{
					throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "msg.cannot.save.config", e.getMessage()), ServerXmlConfigException.kCantUpdateConfigurationFile);
				}
			}
		}
		
		// Operation is not an error if the file does not exist.
		if (!configFile.exists()) return;
		
		// Reaching here means the file exists. When it does not, load() has already returned with
		// loaded still false and settings unset.
		Document doc = null;
		try
		{
			doc = XmlUtils.loadDocument(configFile);
		}
		catch (Exception e)
		{
			throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.cannotread", e.getMessage()), ServerXmlConfigException.kXmlInvalid);
		}
			
		Element elemRoot = doc.getDocumentElement();
		// The root element must be CONFIG. HOST, PORT and LOG_FILE_LEVEL are each required below.
		if (!elemRoot.getNodeName().equals(CONFIG_TAG))
		{
			throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.noroot", CONFIG_TAG), ServerXmlConfigException.kXmlRootElemMissing);
		}
		
		//
		// Check for a host value
		String host = XmlUtils.getElementText(elemRoot, HOST_TAG);
		if (host == null) throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.nohost"), ServerXmlConfigException.kXmlHostElemMissing);
		InetAddress addr = null;
		try
		{
			// A host name is resolved here and stored below as its numeric address, so save()
			// writes back the address, not the name.
			addr = InetAddress.getByName(host);
		}
		
		catch (UnknownHostException e)
		{
			throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.invalidhost", e.getMessage()), ServerXmlConfigException.kXmlHostInvalid);
		}
			
		//
		// Check for a port number
		String sPort = XmlUtils.getElementText(elemRoot, PORT_TAG);
		if (sPort == null) throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.noport"), ServerXmlConfigException.kXmlPortElemMissing);
		int port = -1;
		try { port = Integer.parseInt(sPort); }
		catch (NumberFormatException e) {
			throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.invalidport", sPort), ServerXmlConfigException.kXmlPortInvalid);
		}

		// Accepts 1 to 65535; 0 and negatives are rejected as out of range.
		if (port <= 0 || port > 65535) {
			throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.portoutofrange", sPort), ServerXmlConfigException.kXmlPortInvalid);
        }
		
		//
		// Check for a specified level of log detail
		String sLevel = XmlUtils.getElementText(elemRoot, LOG_FILE_LEVEL_TAG);
		if (sLevel == null)
			throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.nologfilelevel"), ServerXmlConfigException.kXmlLogFileLevelElemMissing);
		// This only validates the level. The text itself is stored, so "INFO" and "800" both pass
		// and are kept as written.
		try { Level.parse(sLevel); }
		catch (Exception e) {
			throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.invalidlogfilelevel", e.getMessage()), ServerXmlConfigException.kXmlLogFileLevelInvalid);
		}
		
		//
		// Check for permissions list
		Vector rules = new Vector();
		// A missing PERMISSIONS element leaves the rule list empty, which allows every client.
		Element elemPermisions = XmlUtils.findFirstElement(elemRoot, PERMISSIONS_TAG);
		
		if (elemPermisions != null)
		{
		  //Using the INDEX attribute to sort the rules.
			Vector iRules = new Vector();
			NodeList listOfRules = XmlUtils.findElements(elemPermisions, RULE_TAG);
			
			//construct a vector of rule object
			if(listOfRules != null)
			{
				// A RULE without INDEX gives an empty attribute, which fails Rule's number parse
				// and aborts the load.
				for(int i = 0 ; i < listOfRules.getLength(); i++)
				{
					Element elem = (Element)listOfRules.item(i);
					String rule_content = elem.getAttribute(RULE_CONTENT_TAG);
					String rule_index = elem.getAttribute(INDEX_TAG);
					iRules.add(new Rule(rule_content, rule_index));
				}
			}
			//sort iRules based on the INDEX attribute
			Collections.sort(iRules, new RuleIndexComparator());
			
			for(int j = 0; j < iRules.size(); j++)
			{
				rules.add(((Rule)iRules.get(j)).content);
			}
			
		}
		
		// Only rule texts are kept, in INDEX order; save() renumbers them 0, 1, 2 and so on.
		settings = new ServerConfigSnapshot(addr.getHostAddress(), port, sLevel, rules);
		savedSettings = new ServerConfigSnapshot(settings);
		
		// A malformed rule throws here after settings is already set, leaving loaded false.
		buildIpRules();
		
		loaded = true;
	}
	
	/**
	 * If the config file does not exist, this creates a default set of values at the given location.
	 *   If the file already exists, this does nothing.
	 * @param host the server host
	 * @param port the server port
	 * @param logLevel the log file level
	 * @throws ServerXmlConfigException
	 */
	public void createDefault(String host, int port, String logLevel) throws ServerXmlConfigException
	{
		// Returns without setting loaded when the file is already there; load() reads it instead.
		if (configFile.exists()) return;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		Document document = null;
		try
		{
			document = factory.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new ServerXmlConfigException("Failed creating the default xml configuration file: " + 
					e.getMessage(), 9);
		}
		
		// Create root
		Element root = document.createElement(CONFIG_TAG);	
		document.appendChild(root);
		
		// Host
		XmlUtils.appendTextElement(document, root, HOST_TAG, String.valueOf(host));
		
		// Port
		XmlUtils.appendTextElement(document, root, PORT_TAG, String.valueOf(port));
		
		// Default log operation level
		XmlUtils.appendTextElement(document, root, LOG_FILE_LEVEL_TAG, logLevel);
		
		// Empty list of permissions
		XmlUtils.appendTextElement(document, root, PERMISSIONS_TAG, "");
		
		if (!configFile.getParentFile().exists()) configFile.getParentFile().mkdirs();
		
		try {
			XmlUtils.saveToFile(document, configFile.getAbsolutePath());
		}
		catch (Exception e) {
			throw new ServerXmlConfigException("Failed saving the default xml configuration file:" +
					e.getMessage(), 9);
		}
		
		// Unlike load(), the host is kept as given without resolving it. ipRules is not built
		// here; isAllowed() builds it on first use.
		settings = new ServerConfigSnapshot(host, port, logLevel, new Vector());
		
		savedSettings = new ServerConfigSnapshot(settings);
		
		loaded = true;
	}
	
	/**
	 * Saves the configuration values to the XML configuration file.
	 *
	 * @throws ServerXmlConfigException
	 */
	public void save() throws ServerXmlConfigException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		Document document = null;
		try 
		{
			document = factory.newDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e) 
		{
			throw new ServerXmlConfigException("Failed saving the xml configuration file: " + 
					e.getMessage(), 9);
		}
		
		// Create root
		Element root = document.createElement(CONFIG_TAG);	
		document.appendChild(root);
		
		// Host
		XmlUtils.appendTextElement(document, root, HOST_TAG, settings.getHost());
		
		// Port
		XmlUtils.appendTextElement(document, root, PORT_TAG, String.valueOf(settings.getPort()));
		
		// Default log operation level
		XmlUtils.appendTextElement(document, root, LOG_FILE_LEVEL_TAG, settings.getLogLevel());
		
		// Add a list of permissions
		Element permisions = buildPermissions(document);
		root.appendChild(permisions);
		
		try
		{
			String path = null;
			
			// Only on Windows is the configuration file written directly. Elsewhere the file goes
			// to /tmp and reaches configFile only when load() runs as root or daemon.
			// savedSettings is updated below in both cases.
			if(OsDetector.isWindows())
				path = configFile.getAbsolutePath();
			else
			{
				boolean isAwr =  AbstractApplication.GetApplicationType() == 0;
				path = new File("/tmp", (isAwr ? ".awr" : ".alm") + "server.xml").getAbsolutePath();
			}
			
			XmlUtils.saveToFile(document, path);
			FileUtils.chmod(new File(path), "777");
		}
		catch (Exception e) 
		{
			throw new ServerXmlConfigException("Failed saving the xml configuration file: " + 
					e.getMessage(), 9);
		}
		
		savedSettings = new ServerConfigSnapshot(settings);
	}
	
	boolean isReady() { return loaded && settings.isValid(); }
	public String getHost() { return settings.getHost(); }
	/**
	 * Setters change only settings. An ipRules list built earlier is not rebuilt, so isAllowed()
	 * keeps the rules it had.
	 */
	public void setHost(String host) { settings.setHost(host); }
	public int getPort() { return settings.getPort(); }
	public String getLogLevel() { return settings.getLogLevel(); }
	
	public boolean isAllowed(InetAddress [] hosts) throws ServerXmlConfigException
	{
		if (ipRules == null)
			buildIpRules();
		if (ipRules.size() == 0)
			return true;
		
		boolean allowed = true;

		for (int i = 0; i < hosts.length && allowed; i++)
		{
			// Only dotted IPv4 text parses; an IPv6 client address makes this throw.
			int iTarget = parseIpAddress(hosts[i].getHostAddress());
			
			for (int j = 0; j < ipRules.size() && allowed; j++)
			{
				IpRule rule = (IpRule)ipRules.get(j);
				if (rule.matches(iTarget))
					allowed = rule.isAllow();
			}
		}
		
		return allowed;
	}
	
	private void buildIpRules() throws ServerXmlConfigException
	{
		ipRules = new Vector();
		Vector rules = settings.getRules();
		
		for (int i = 0; i < rules.size(); i++)
		{
			String sRule = (String)rules.get(i);
			IpRule rule = parseIpRule(sRule);
			
			if (rule != null)
			{
				ipRules.add(rule);
			}
		}
	}
	
	/**
	 * Parses a given IP string to an IpRule object. Returns null if no rule can be
	 *   found in the given string.
	 * @param sRule the rule text
	 * @return the parsed rule, or null
	 * @throws ServerXmlConfigException
	 */
	public IpRule parseIpRule(String sRule) throws ServerXmlConfigException
	{
		IpRule rule = null;
		boolean allow = true;
		
		String command = null;
		
		// Keywords are case-sensitive and must lead the text. Any other text yields null, and
		// buildIpRules() drops that rule.
		if (sRule.startsWith(ALLOW_KEYWORD))
		{
			allow = true;
			command = ALLOW_KEYWORD;
		}
		else if (sRule.startsWith(DISALLOW_KEYWORD))
		{
			allow = false;
			command = DISALLOW_KEYWORD;
		}
		else
		{
			return null;
		}
		
		sRule = sRule.substring(command.length()).trim();
		
		// Is this it a range?
		if (sRule.indexOf('-') != -1)
		{
			// A '-' is checked before '*', so any text containing one is treated as a range. The
			// two sides are not trimmed, so spaces around '-' fail the number parse.
			int pos = sRule.indexOf('-');
			String sFrom = sRule.substring(0, pos);
			String sTo = sRule.substring(pos+1);
			
			rule = new IpRule(allow, parseIpAddress(sFrom), parseIpAddress(sTo));
		}
		
		// Does this match any host?
		else if (sRule.trim().equals("*"))
		{
			rule = new IpRule(allow);
		}
		
		else if (sRule.indexOf('*') != -1)
		{
			// Only the last octet can be a wildcard; see parseIpPattern().
			rule = new IpRule(parseIpPattern(sRule), allow);
		}
		
		else
		{
			rule = new IpRule(allow, parseIpAddress(sRule));
		}
		
		return rule;
	}
	
	/**
	 * Needs exactly four dotted parts. The last part is never read, and the first three must be
	 * numbers, so "10.2.*.*" is rejected.
	 */
	private int parseIpPattern(String sRule) throws ServerXmlConfigException
	{
		String[] ip_items = sRule.split("[.]");
		int[] intError = new int[ip_items.length-1];
		ResourceBundle bundle = AbstractApplication.getResourceBundle();
		if (ip_items.length != 4)
			throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.invalidipclass", sRule), ServerXmlConfigException.kXmlInvalidIpFilterRule);
		for (int i = 0; i < ip_items.length-1; i++)
		{
			try
			{
				intError[i] = Integer.parseInt(ip_items[i]);
			}
			catch(NumberFormatException e)
			{
				throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.invalidipclass", sRule), ServerXmlConfigException.kXmlInvalidIpFilterRule);
			}
		}
		return ((intError[0] << 24) | (intError[1] << 16) | (intError[2] << 8)) ^ Integer.MIN_VALUE;
	}
	
	/**
	 * Parses a single IP number. Does not support range or asterisk parsing.
	 * @param sIpAddress the IP address text
	 * @return the numeric form of the address
	 * @throws ServerXmlConfigException
	 */
	private int parseIpAddress(String sIpAddress) throws ServerXmlConfigException
	{
		// Expects four dotted decimal parts.
		String[] ip_items = sIpAddress.split("[.]");
		int[] intError = new int[ip_items.length];
		ResourceBundle bundle = AbstractApplication.getResourceBundle();
		for (int i = 0; i < ip_items.length; i++)
		{
			try
			{
				intError[i] = Integer.parseInt(ip_items[i]);
			}
			catch(NumberFormatException e)
			{
				throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.invalidip", sIpAddress), ServerXmlConfigException.kXmlInvalidIpFilterRule);
			}
		}
		return ((intError[0] << 24) | (intError[1] << 16) | (intError[2] << 8) | intError[3]) ^ Integer.MIN_VALUE;
	}
	
	public Vector getRules() { return settings.getRules(); }
	
	public void setRules(Vector rules) { settings.setRules(rules); }
	
	/**
	 * Sets new log file level.
	 * @param sLevel new log file level
	 */
	public void setLogLevel(String sLevel) { settings.setLogLevel(sLevel); }
	
	/**
	 * Changes the baseDir of this instance.
	 */
	public void setBaseDir(String dir)
	{
		baseDir = dir;
	}
	
	public String getBaseDir()
	{
		return baseDir;
	}
	
	public void setPort(int sPort) { settings.setPort(sPort); }
	
	/**
	 * Same checks as PORT in load(); settings changes only when the text is a number from 1 to
	 * 65535.
	 */
	public void setPortString(String sPort) throws ServerXmlConfigException
	{
		ResourceBundle bundle = AbstractApplication.getResourceBundle();
		
		int port = -1;
		
		try { port = Integer.parseInt(sPort); }
			catch (NumberFormatException e) {
				throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.invalidport", sPort), ServerXmlConfigException.kXmlPortInvalid);
			}
			
			if (port <= 0 || port > 65535) {
				throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.portoutofrange", sPort), ServerXmlConfigException.kXmlPortInvalid);
            }
		
		settings.setPort(port);
	}
	
	private Element buildPermissions(Document xml_doc)
	{
		Element permisions = xml_doc.createElement(PERMISSIONS_TAG);
		Vector rules = settings.getRules();
		
		for (int i = 0; i < rules.size(); i++)
		{
			String rule = (String)rules.get(i);
			
			Element rule_item = xml_doc.createElement(RULE_TAG);
			rule_item.setAttribute(RULE_CONTENT_TAG, rule);
			// INDEX is the list position, so reloading keeps the current order.
			rule_item.setAttribute(INDEX_TAG, i+"");
			permisions.appendChild(rule_item);
		}
		
		return permisions;
	}
	
	/**
	 * True when the working values differ from the last loaded or saved copy, including rule
	 * order.
	 */
	public boolean hasChanges()
	{
		return !settings.equals(savedSettings);
	}

	
	/**
	 * One parsed permission rule; kind selects which of bounds, base or single matches() reads.
	 */
	private static class IpRule
	{
		private boolean allow;
		private int kind;
		private int[] bounds;
		private int base;
		private int single;
		
		IpRule(boolean allow)
		{
			this.allow = allow;
			this.kind = TYPE_ANY;
		}
		
		public IpRule(boolean allow, int single)
		{
			this(allow);
			this.kind = TYPE_SINGLE;
			this.single = single;
		}
		
		/**
		 * Argument order (int, boolean) tells this prefix constructor apart from the
		 * single-address one (boolean, int).
		 */
		public IpRule(int iClasB, boolean allow)
		{
			this(allow);
			base = iClasB;
			kind = TYPE_PREFIX;
		}
		
		public IpRule(boolean allow, int from, int to)
		{
			this(allow);
			bounds = new int[2];
			bounds[0] = from;
			bounds[1] = to;
			kind = TYPE_RANGE;
		}
		
		public boolean isAllow()
		{
			return allow;
		}
		
		public boolean matches(int target)
		{
			switch (kind)
			{
				case TYPE_RANGE:
					return target >= bounds[0] && target <= bounds[1];
				case TYPE_PREFIX:
					// base equals the .0 address, so the match covers .1 to .255 only.
					return target > base && target <= base + 255;
				case TYPE_SINGLE:
					return target == single;
				case TYPE_ANY:
					return true;
				default:
					return false;
			}
		}
	}
	
	/**
	 * Orders Rule objects by ascending INDEX.
	 */
	static class RuleIndexComparator implements Comparator
	{
		public RuleIndexComparator()
		{
		}

		public int compare(Object first, Object second)
		{
			Rule fristIpRule = (Rule)first;
			Rule secondIpRule = (Rule)second;

			return fristIpRule.index - secondIpRule.index;
		}
	}
	
	/**
	 * One RULE element as read from the file; a missing or non-numeric INDEX throws.
	 */
	static class Rule
	{
		public String content;
		public int index = 0;
		public Rule(String content, String index) throws ServerXmlConfigException
		{
			this.content = content;
			try
			{
				this.index = Integer.parseInt(index);
			}
			catch(NumberFormatException e)
			{
				ResourceBundle bundle = AbstractApplication.getResourceBundle();
				throw new ServerXmlConfigException(LocalizedStrings.format(bundle, "server.config.xml.invalidipruleindex", index), ServerXmlConfigException.kXmlInvalidIpFilterRuleIdx);
			}
		}
	}
}
