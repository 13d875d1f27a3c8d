/*
 * Holds one proxy configuration: host, port, optional user and password, NTLM flag, a mode id and
 * a check state. It can be filled by a constructor, from project preferences, from application
 * Settings, or from an eight-element string array, and stored passwords are passed through
 * DesCipher. applySystemProperties pushes the configuration into JVM-wide system properties and
 * the default Authenticator. authenticate instead configures one commons-httpclient HttpClient and
 * HttpMethod. Static helpers hand out one shared lock object per proxy host name and add a
 * no-proxy entry to a list, as the stored direct mode preference says.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.settings.Settings;
import com.evdevel.project.ProjectBase;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Provides settings for Proxy authentication.
 */
public class ProxySettings implements HttpAuthHandler {

	/**
	 * Starts true, but both loaders overwrite it with the stored value, whose default is false;
	 * applyDirectMode entries set it to false.
	 */
	private boolean useProxy = true; 
	private boolean useProxyAuth;
	private int proxyPort;
	private String proxyServer;
	private String proxyUser;
	private String proxyPass;
	private boolean useNtlm;
	/**
	 * Set from the constructor's initDone, set to true by loadApplicationSettings and changed by
	 * setConfigured; loadProjectSettings leaves it as it is.
	 */
	private boolean configured = false;
	/**
	 * Changed only through setState, apart from the nine-argument constructor resetting it to
	 * UNSET; isValid needs it to be non-null.
	 */
	private ProxyState state = ProxyState.UNSET;
	/**
	 * Stays -1 until a constructor or setProxyMode sets it; getId and getProxyMode both return it.
	 */
	private int proxyMode = -1;
	private boolean defaultSettings;
	private boolean savePassword = true;

	/**
	 * Values of the PREF_DIRECT_MODE preference that applyDirectMode reads.
	 */
	public static final int MODE_OFF = 0; 
	public static final int MODE_ON_EMPTY = 1; 
	public static final int MODE_ALWAYS = 2; 

	public static final String PREF_DIRECT_MODE  = "ProxyDirectMode";
	public static final String PREF_USE_PROXY  = "UseProxy";
	public static final String PREF_PROXY_SERVER  = "ProxyServer";
	public static final String PREF_PROXY_PORT  = "ProxyPort";
	public static final int DEFAULT_PORT = 8080;
	public static final String PREF_USE_PROXY_AUTH  = "UseProxyAuth";
	public static final String PREF_PROXY_USER  = "ProxyUser";
	public static final String PREF_PROXY_PASS  = "ProxyPass";
	public static final String EMPTY = "";
	public static final String PREF_PROXY_NTLM = "ProxyNtlm";

	/**
	 * id is stored as proxyMode and initDone as configured; useProxy keeps its default of true and
	 * defaultSettings stays false.
	 */
	public ProxySettings(
			int id,
			String proxyServer,
			int proxyPort,
			boolean useProxyAuth,
			String proxyUser,
			String proxyPass,
			boolean useNtlm,
			boolean initDone
	) {
		this.proxyMode = id;
		this.proxyServer = proxyServer;
		this.proxyPort = proxyPort;
		this.useProxyAuth = useProxyAuth;
		this.proxyUser = proxyUser;
		this.proxyPass = proxyPass;
		this.useNtlm = useNtlm;
		this.configured = initDone;
	}

	public ProxySettings(
		int id,
		String proxyServer,
		int proxyPort,
		boolean useProxyAuth, 
		String proxyUser, 
		String proxyPass,
		boolean useNtlm, 
		boolean initDone, 
		boolean defaultSettings
	) {
		this(id,  proxyServer,  proxyPort,  useProxyAuth,  proxyUser,  proxyPass, useNtlm, initDone);
		this.defaultSettings = defaultSettings;
		state = ProxyState.UNSET;
	}

	/**
	 * Leaves proxyServer null and proxyPort 0. applySystemProperties and authenticate call
	 * proxyServer.length() only after checking useProxy, so an instance with useProxy false is
	 * fine, but an enabled one needs a server set first.
	 */
	public ProxySettings() {
	}

	public void setUseProxyValue(boolean value) {
		useProxy = value;
	}

	/**
	 * A null project is ignored. Unlike loadApplicationSettings, this does not mark the settings
	 * as configured.
	 */
	public void loadProjectSettings (ProjectBase project) {
		if (project == null)
			return;
		useProxy = project.getBooleanPreference(PREF_USE_PROXY, false);
		proxyServer = project.getPreference(PREF_PROXY_SERVER, EMPTY);
		proxyPort = project.getIntPreference(PREF_PROXY_PORT, DEFAULT_PORT);
		useProxyAuth = project.getBooleanPreference(PREF_USE_PROXY_AUTH , false);
		proxyUser = project.getPreference(PREF_PROXY_USER, EMPTY);
		proxyPass = project.getPreference(PREF_PROXY_PASS, EMPTY);
		// The password is stored encrypted, so only a non-empty value is passed to decrypt.
		if (proxyPass != null && proxyPass.length() != 0) {
			proxyPass = decrypt(proxyPass);
		}
		useNtlm = project.getBooleanPreference(PREF_PROXY_NTLM, false);
	}

	/**
	 * Load proxy setting from application preferences mechanism
	 */
	public void loadApplicationSettings(Settings app) {
		if (app == null)
			return;

		useProxy = app.getBoolean(PREF_USE_PROXY, false);
		proxyServer = app.getString(PREF_PROXY_SERVER, EMPTY);
		proxyPort = app.getInt(PREF_PROXY_PORT, DEFAULT_PORT);
		useProxyAuth = app.getBoolean(PREF_USE_PROXY_AUTH, false);
		proxyUser = app.getString(PREF_PROXY_USER, EMPTY);
		proxyPass = app.getString(PREF_PROXY_PASS, EMPTY);
		if (proxyPass != null && proxyPass.length() != 0) {
			proxyPass = decrypt(proxyPass);
		}
		useNtlm = app.getBoolean(PREF_PROXY_NTLM, false);
		
		configured = true;
	}
	
	/**
	 * Changes process-wide state: every java.net connection in the JVM sees these properties and
	 * the default Authenticator. For example, useProxy true with server "host" and port 8080 sets
	 * http.proxyHost to "host" and http.proxyPort to "8080".
	 */
	public void applySystemProperties() {
		Properties props = System.getProperties();
		if (useProxy && proxyServer.length() != 0) {
			props.setProperty( "proxySet", "true" );
			// http settings
			props.setProperty( "http.proxyHost", proxyServer );
			props.setProperty( "http.proxyPort", "" + proxyPort  );
			
			if (useProxyAuth && proxyUser.length() != 0) {
				// Any earlier default Authenticator is replaced or cleared in every branch, so
				// credentials from earlier settings are not kept.
				Authenticator.setDefault(new ProxyAuthenticator(proxyUser, proxyPass));
			} else {
				Authenticator.setDefault(null);
			}
		} else {
			// The properties are set to blank strings rather than removed.
			props.setProperty( "proxySet", "false" );
			props.setProperty( "http.proxyHost", "" );
			props.setProperty( "http.proxyPort", "" );
			Authenticator.setDefault(null);
		}
	}
	
	/**
	 * When useProxy is false it returns at once and changes nothing, so the client keeps whatever
	 * proxy it already had. The proxy host is set only for a non-empty server. Credentials apply
	 * to any host, realm and scheme (AuthScope.ANY) and are set only when authentication is on and
	 * the user is non-empty.
	 */
	public void authenticate(HttpClient client, HttpMethod method){
		if (!useProxy){
			return;
		}
		if (proxyServer.length() != 0) {
			client.getHostConfiguration().setProxy ( proxyServer, proxyPort);
		}

		if (useProxyAuth && proxyUser.length() != 0) {
			HttpState state = client.getState();
			method.setDoAuthentication(true);

			//------ Basic/Digest Authentication ---------------
			if (useNtlm == false) {
				// Preemptive mode sends Basic credentials with the first request instead of
				// waiting for a 407 challenge. The NTLM branch leaves this off because NTLM needs
				// a challenge handshake; NTCredentials gets empty host and domain.
				client.getParams().setAuthenticationPreemptive(true);
				state.setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUser, proxyPass));
			} else 
				//------------- NTLM authentication -----------
				state.setProxyCredentials(AuthScope.ANY, new NTCredentials(proxyUser, proxyPass , "", ""));
		}
	}

	public int getId() {
		return proxyMode;
	}

	@Override
	public boolean isEnabled() {
		return useProxy;
	}

	@Override
	public String getUsername() {
		return proxyServer;
	}

	@Override
	public int getTimeout() {
		return proxyPort;
	}

	@Override
	public boolean isPreemptive() {
		return useProxyAuth;
	}

	@Override
	public String getRealm() {
		return proxyUser == null ? EMPTY : proxyUser;
	}

	@Override
	public String getScheme() {
		return proxyPass == null ? EMPTY : proxyPass;
	}

	public boolean isUseNtlm() {
		return useNtlm;
	}

	/**
	 * @return the proxyMode
	 */
	public int getProxyMode() {
		return proxyMode;
	}

	/**
	 * @param proxyMode the proxyMode to set
	 */
	public void setProxyMode(int proxyMode) {
		this.proxyMode = proxyMode;
	}

	/**
	 * Empty input is returned unchanged. A one-character value, or an IllegalBlockSizeException
	 * from DesCipher, means the value is treated as plain text and returned as is. Any other
	 * exception is logged at INFO and the input is returned. The method is synchronized on the
	 * instance.
	 */
	private synchronized String decrypt(String str) {
		if (str.length() == 0) {
			return str;
		}
		try {
			// a single character can't be an encrypted value
			if (str.length() == 1) {
				throw new IllegalBlockSizeException();
			}
			str = DesCipher.decrypt(str);
		} catch (IllegalBlockSizeException e) {
			// not encrypted, the value is kept as is
		} catch (Exception e){
			AbstractApplication.log(Level.INFO, LocalizedStrings.getString(AbstractApplication.getResourceBundle(),
					"decryption.error"), e);
		}
		return str;
	}

	/**
	 * @param configured the configured to set
	 */
	public void setConfigured(boolean configured) {
		this.configured = configured;
	}

	/**
	 * @return the configured
	 */
	public boolean isConfigured() {
		return configured;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(ProxyState state) {
		this.state = state;
	}

	/**
	 * @return the state
	 */
	public ProxyState getState() {
		return state;
	}

	/**
	 * @return whether the state is VALID
	 */
	public boolean isValid() {
		return state.equals(ProxyState.VALID);
	}

	/**
	 * @return the settings built from the given array of values
	 */
	public static ProxySettings fromStringArray(String[] settingsArray) {
		int id, proxyPort;
		boolean useProxyAuth, useNtlm, initDone;
		String proxyServer, proxyUser, proxyPass;

		id = Integer.parseInt(settingsArray[0]);
		proxyServer = settingsArray[1];
		proxyUser = settingsArray[2];
		proxyPass = settingsArray[3];
		useProxyAuth = settingsArray[4].equals("1") ? true : false;
		proxyPort = Integer.parseInt(settingsArray[5]);
		useNtlm = settingsArray[6].equals("1") ? true : false;
		initDone = settingsArray[7].equals("1") ? true : false;

		return new ProxySettings(id, proxyServer, proxyPort, useProxyAuth, proxyUser, proxyPass, useNtlm, initDone);
	}

	/**
	 * @param useProxy the useProxy to set
	 */
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * @param useProxyAuth the useProxyAuth to set
	 */
	public void setUseProxyAuth(boolean useProxyAuth) {
		this.useProxyAuth = useProxyAuth;
	}

	/**
	 * @param proxyPort the proxyPort to set
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * @param proxyServer the proxyServer to set
	 */
	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	/**
	 * @param proxyUser the proxyUser to set
	 */
	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	/**
	 * @param proxyPass the proxyPass to set
	 */
	public void setProxyPass(String proxyPass) {
		this.proxyPass = proxyPass;
	}

	/**
	 * @param useNtlm the useNtlm to set
	 */
	public void setUseNtlm(boolean useNtlm) {
		this.useNtlm = useNtlm;
	}

	public boolean isProxyEnabled() {
		return useProxy;
	}

	public String getHost() {
		return proxyServer;
	}

	public void setHost(String host) {
		this.proxyServer = host;
	}

	public int getPort() {
		return proxyPort;
	}

	public void setPort(int port) {
		this.proxyPort = port;
	}

	public boolean isUseAuthentication() {
		return useProxyAuth;
	}

	public void setUseAuthentication(boolean useAuthentication) {
		this.useProxyAuth = useAuthentication;
	}

	public String getUser() {
		return proxyUser;
	}

	public void setUser(String user) {
		this.proxyUser = user;
	}

	public String getPassword() {
		return proxyPass;
	}

	public void setPassword(String password) {
		this.proxyPass = password;
	}

	/** Whether the password is kept with the settings. */
	public boolean isSavePassword() {
		return savePassword;
	}

	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
	}

	/** Whether these are the proxy used when none is chosen. */
	public boolean isDefault() {
		return defaultSettings;
	}

	public void setDefault(boolean defaultSettings) {
		this.defaultSettings = defaultSettings;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares server, port, auth flag, user, password and NTLM flag; mode, configured, state
		// and the default flag are not part of equality. When the other object's server is null,
		// the result depends only on whether this server is null.
		if (!(obj instanceof ProxySettings))
			return false;

		ProxySettings other = (ProxySettings) obj;

		if (other.proxyServer == null)
			return proxyServer == null;

		int proxySet 		= compareNullSafe(other.proxyServer, proxyServer);
		int proxyUserSet 	= compareNullSafe(other.proxyUser, proxyUser);
		int proxyPassSet 	= compareNullSafe(other.proxyPass, proxyPass);

		return (proxySet == 0) && (other.proxyPort == proxyPort) &&
				(other.useProxyAuth == useProxyAuth) && (proxyUserSet == 0) &&
				(proxyPassSet == 0) && (other.useNtlm == useNtlm);
	}

	/**
	 * Nulls sort before any string and two nulls compare as 0; for example (null, "a") gives -1
	 * and ("b", "a") gives a positive value.
	 */
	public static int compareNullSafe(String s1, String s2) {
		return (s1 != null && s2 != null) ? s1.compareTo(s2) : ((s1== null && s2 == null) ? 0 : (s1 == null && s2 != null) ? -1 : (s1 != null && s2 == null) ? 1 : 0);
	}

	@Override
	public String toString() {
		return proxyServer;
	}

	/**
	 * Adds a direct connection entry (no proxy) to the list, according to the
	 * direct mode preference.
	 */
	public static void applyDirectMode(Vector list) {
		if (list == null)
			return;
		int mode = AbstractApplication.GetApplicationStorage().getInt(PREF_DIRECT_MODE, MODE_OFF);
		switch (mode) {
		case MODE_ALWAYS: {
			ProxySettings settings = new ProxySettings();
			settings.setUseProxyValue(false);
			list.add(settings);
		}
			break;
			
		case MODE_ON_EMPTY: {
			if (list.size() == 0) {
				ProxySettings settings = new ProxySettings();
				settings.setUseProxyValue(false);
				list.add(settings);
			}
		}
		default:
			break;
		}
	}
	
	private static class ProxyAuthenticator extends Authenticator{
		private String username;
		private String password;
		public ProxyAuthenticator(String login, String password){
			this.username = login;
			this.password = password;
		}
		// This method is called when a password-protected URL is accessed; only the proxy gets the proxy credentials
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			if (getRequestorType() != RequestorType.PROXY)
				return null;
			return new PasswordAuthentication(username, password.toCharArray());
		}
	}

	/**
	 * Maps a proxy host string to its lock object; entries are added by lockFor and never removed.
	 */
	private static final Hashtable locks = new Hashtable();
	
	/**
	 * Keyed by toString, which is the server name. Settings with the same host but a different
	 * port or user therefore share one lock. Being static synchronized, concurrent callers for the
	 * same host get the same object. Returns null for null settings or a null server.
	 */
	public static synchronized Object lockFor(ProxySettings settings) {
		if (settings == null)
			return null;
		String str = settings.toString();
		if (str == null)
			return null;
		Object ret = locks.get(str);
		if (ret == null) {
			ret = new Object();
			locks.put(str, ret);
		}
		return ret;
	}
	
	@Override
	public int hashCode() {
		// Each step computes result + 31 * result + field, that is 32 * result + field. It mixes
		// mode, server, port, both flags, user, password and configured.
		int PRIME = 31;
		int result = 7;
		result += PRIME * result + proxyMode;
		result += PRIME * result + (proxyServer == null ? 0 : proxyServer.hashCode());
		result += PRIME * result + proxyPort;
		result += PRIME * result + (useProxyAuth ? 0 : 1);
		result += PRIME * result + (proxyUser == null ? 0 : proxyUser.hashCode());
		result += PRIME * result + (proxyPass == null ? 0 : proxyPass.hashCode());
		result += PRIME * result + (useNtlm ? 0 : 1);
		result += PRIME * result + (configured ? 0 : 1);
		return result;
	}

	/**
	 * UNSET is the initial value; other values arrive only through setState.
	 */
	public static enum ProxyState {
		UNSET, CHECKING, VALID, INVALID
	}
}
