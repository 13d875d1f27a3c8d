package com.evdevel.ui.proxies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.ui.actions.ToolFeatures;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxySettingsGroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proxy manager opened as the tools' feature action opens it: two proxies added are kept
 * under their own ids, exported to a CSV file (through its file chooser) and imported again.
 */
class ProxyManagerTest
{
	@TempDir
	File dataFolder;

	@Test
	@Timeout(120)
	void proxiesAreKeptExportedAndImported() throws Exception
	{
		Application.SetupTestsConfiguration(dataFolder.getAbsolutePath());
		ProxyManager manager = open();
		// what the new-proxy dialog adds to the default category; the first becomes the default
		add(manager, "127.0.0.1", 3128).setConfigured(true);
		add(manager, "127.0.0.2", 8080);
		ok(manager);

		ProxySettingsGroup kept = (ProxySettingsGroup) AbstractApplication.GetApplicationStorage().getProxyCategoriesSorted().lastElement();
		assertEquals(2, kept.getSettings().size());
		assertNotEquals(((ProxySettings) kept.getSettings().get(0)).getId(), ((ProxySettings) kept.getSettings().get(1)).getId());

		// exported through the manager's Export button and its file chooser
		manager = open();
		File csv = new File(dataFolder, "proxies.csv");
		click(button(manager, "Export..."));
		choose(csv);
		closeDialog(); // "exported" message
		List lines = Files.readAllLines(csv.toPath());
		assertTrue(lines.contains("127.0.0.1:3128,,") && lines.contains("127.0.0.2:8080,,"), lines.toString());

		// both removed and stored, then imported again from the file
		manager.RemoveProxies(new Vector(manager.GetDefaultProxiesCategory().getSettings()), manager.GetDefaultProxiesCategory());
		ok(manager);
		assertEquals(0, ((ProxySettingsGroup) AbstractApplication.GetApplicationStorage().getProxyCategoriesSorted().lastElement()).getSettings().size());
		manager = open();
		click(button(manager, "Import"));
		choose(csv);
		List imported = manager.GetDefaultProxiesCategory().getSettings();
		((ProxySettings) imported.get(0)).setConfigured(true);
		ok(manager);
		kept = (ProxySettingsGroup) AbstractApplication.GetApplicationStorage().getProxyCategoriesSorted().lastElement();
		assertEquals(2, kept.getSettings().size());
	}

	@Test
	void proxyCredentialsGoOnlyToTheProxy() throws Exception
	{
		ProxySettings proxy = new ProxySettings();
		proxy.setUseProxyValue(true);
		proxy.setProxyServer("127.0.0.1");
		proxy.setProxyPort(3128);
		proxy.setUseProxyAuth(true);
		proxy.setProxyUser("proxyuser");
		proxy.setProxyPass("proxypass");
		proxy.applySystemProperties();
		try {
			PasswordAuthentication toProxy = Authenticator.requestPasswordAuthentication("127.0.0.1", null, 3128, "http",
					"proxy", "basic", new URL("http://example.com/"), Authenticator.RequestorType.PROXY);
			assertEquals("proxyuser", toProxy.getUserName());
			assertEquals("proxypass", new String(toProxy.getPassword()));
			// a web site asking for its own log-in gets nothing of the proxy's
			assertNull(Authenticator.requestPasswordAuthentication("example.com", null, 80, "http",
					"site", "basic", new URL("http://example.com/"), Authenticator.RequestorType.SERVER));
		} finally {
			proxy.setUseProxyValue(false);
			proxy.applySystemProperties();
		}
	}

	private static ProxySettings add(ProxyManager manager, String host, int port)
	{
		ProxySettings proxy = new ProxySettings();
		proxy.setProxyServer(host);
		proxy.setProxyPort(port);
		proxy.setProxyMode(ProxyManager.kNewProxyId);
		manager.GetDefaultProxiesCategory().addSettings(proxy);
		return proxy;
	}

	/** Runs the tools' feature 4 (manage proxies) and waits for the manager to show. */
	private static ProxyManager open() throws Exception
	{
		SwingUtilities.invokeLater(new Runnable() { public void run() { new ToolFeatures(null).runAction(4); } });
		return (ProxyManager) await(ProxyManager.class);
	}

	/** OK of the manager: it stores what it holds and closes. */
	private static void ok(ProxyManager manager) throws Exception
	{
		final JButton ok = button(manager, AbstractUserInterface.okLabel);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { ok.doClick(); } });
	}

	private static void click(final JButton button)
	{
		SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(); } });
	}

	/** Picks the file in the file chooser that comes up and approves it. */
	private static void choose(final File file) throws Exception
	{
		final JFileChooser chooser = (JFileChooser) find(await(JDialog.class), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { chooser.setSelectedFile(file); chooser.approveSelection(); } });
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	private static void closeDialog() throws Exception
	{
		final Window dialog = await(JDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { dialog.dispose(); } });
	}

	/** The showing window of the type that is not a proxy manager (unless asked for). */
	private static Window await(Class type) throws Exception
	{
		for (int i = 0; i < 200; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				if (type.isInstance(windows[w]) && windows[w].isShowing()
						&& (type == ProxyManager.class || !(windows[w] instanceof ProxyManager)))
					return windows[w];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getName() + " shown");
	}

	private static JButton button(Container c, String text)
	{
		return (JButton) find(c, JButton.class, text);
	}

	private static Component find(Container c, Class type, String text)
	{
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]) && (text == null || text.equals(((JButton) children[i]).getText())))
				return children[i];
			if (children[i] instanceof Container) {
				Component found = find((Container) children[i], type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
