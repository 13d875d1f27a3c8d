/*
 * Builds a window in which an embedded web browser shows keyword-suggestion pages above the panel
 * returned by getTopPanel, with a draggable divider between them. Picking an entry in sourceCombo
 * sends the browser to the URL that KeywordSuggestRegistry holds for it. Going back or forward
 * instead sets the combo to match the page's host without reloading the page. A request listener
 * tracks started and stopped requests so that onLoadComplete fires once per burst of loading.
 * Window position, size, extended state and divider position are restored in showWindow and
 * written back by saveSettings. The XPCOM runtime and its proxy are set up before the browser is
 * created.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.util.UrlNormalizer;
import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.KeywordSuggestRegistry;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.PatchUpdater;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.TextEscaper;
import com.teamdev.jxbrowser.WebBrowser;
import com.teamdev.jxbrowser.WebBrowserFactory;
import com.teamdev.jxbrowser.event.LocationEvent;
import com.teamdev.jxbrowser.event.ProgressEvent;
import com.teamdev.jxbrowser.event.RequestListener;
import com.teamdev.jxbrowser.event.SecurityEvent;
import com.teamdev.jxbrowser.event.StateEvent;
import com.teamdev.jxbrowser.event.StatusEvent;
import com.teamdev.xpcom.PoxyAuthenticationHandler;
import com.teamdev.xpcom.ProxyConfiguration;
import com.teamdev.xpcom.ProxyServerAuthInfo;
import com.teamdev.xpcom.ProxyServerType;
import com.teamdev.xpcom.Services;
import com.teamdev.xpcom.Xpcom;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import teamdev.jxdesktop.PlatformContext;

public class KeywordSuggestTool extends AbstractKeywordSuggestTool {
	/**
	 * Holds the browser in the top half and the getTopPanel component in the bottom half; its
	 * divider position is stored under SPLITTER_KEY.
	 */
	private JSplitPane splitPane;
	private WebBrowser browser;
	private static final String SPLITTER_KEY = "Keyword.Suggest.Splitter";
	/**
	 * Kept in a field so the back/forward handler can detach it while it changes the combo and
	 * attach it again afterwards.
	 */
	private ItemListener itemListener;
	
	public KeywordSuggestTool() {
		// The body below uses browser and sourceCombo straight away, so both must already be set
		// when super() returns.
		super();
		itemListener = 
			new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					String selectedItem = (String)sourceCombo.getSelectedItem();
					// A change of selection fires a deselect event and a select event, and both
					// report the new item, so this guard lets only the first one navigate. It also
					// skips the load when showWindow has already recorded the same source.
					if(selectedSource != null && selectedSource.equals(selectedItem)) {
						return;
					}
					selectedSource = selectedItem;
					browser.navigate(KeywordSuggestRegistry.getInstance().getUrl(selectedSource));
				}
			};
		sourceCombo.addItemListener(itemListener);
		
//		when navigating back or forward, select the source matching the page shown without reloading it
		browser.addRequestListener(new RequestListener() {
			// Request URLs that have started and not yet stopped; loading records that at least
			// one request has started since the last completion.
			private HashSet pendingUrls = new HashSet();
			private boolean loading = false;
			
			public void locationChanged(LocationEvent event) {
				// Only a location reached by goBack or goForward maps its normalized host back to
				// a source; an unknown host gives null and leaves the combo unchanged.
				if(goingBack || goingForward) {
					final String suggestedSource = KeywordSuggestRegistry.getInstance().getSourceForHost(UrlNormalizer.normalize(event.getLocation()));
					if(suggestedSource != null) {
						SwingUtilities.invokeLater(
							new Runnable() {
								public void run() {
									// The listener is detached while the item is set, so the
									// change does not call navigate and reload the page already
									// shown; invokeLater runs the update on the Swing event
									// thread.
									sourceCombo.removeItemListener(itemListener);
									sourceCombo.setSelectedItem(suggestedSource);
									sourceCombo.addItemListener(itemListener);
								}
							}
						);
					}
					// Both flags are cleared after the first location change of a back or forward
					// step, whether or not a source matched, so later location changes leave the
					// combo alone.
					if(goingBack) {
						goingBack = false;
					}
					if(goingForward) {
						goingForward = false;
					}
				}
				// Every location change, including back and forward, reports the load start to the
				// superclass and shows the new address in urlField.
				KeywordSuggestTool.this.onLoadStarted(event.getLocation());
				KeywordSuggestTool.this.urlField.setText(event.getLocation());
			}

			public void progressChanged(ProgressEvent event) {
			}

			public void securityChanged(SecurityEvent event) {
			}

			public void stateChanged(StateEvent event) {
				updateLoadState(event);
				// Completion is signalled only when every started URL has stopped and a start was
				// seen. For example, start A, start B, stop A leaves B pending; stop B then calls
				// onLoadComplete once and resets loading.
				if(pendingUrls.isEmpty() && loading) {
					loading = false;
					onLoadComplete();
				}
			}
			
			public void statusChanged(StatusEvent event) {
			}

			// URLs are kept in a HashSet, so two overlapping requests for the same URL count as
			// one and the first stop removes it.
			private synchronized void updateLoadState(StateEvent event) {
				String url = requestUrlOf(event);
				if(event.isStarted()) {
					pendingUrls.add(url);
					loading = true;
				}
				if(event.isStoped()) {
					pendingUrls.remove(url);
				}
			}
			private String requestUrlOf(StateEvent event) {
				return event.getRequestUrlName();
			}
		}
		);
	}

	@Override
	protected void showWindow() {
		frame.setSize(windowWidth, windowHeight);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// A saved coordinate below zero or beyond the screen size is replaced by -1.
		if(windowX < 0 || windowX > screenSize.width) {
			windowX = -1;
		}
		if(windowY < 0 || windowY > screenSize.height) {
			windowY = -1;
		}
		// The window is centred on the main frame only when both coordinates are -1. For example,
		// windowX 2000 on a 1920-wide screen with windowY 100 becomes (-1, 100) and goes to
		// setLocation as it is.
		if(-1 == windowX && -1 == windowY) {
			frame.setLocationRelativeTo(AbstractUserInterface.getMainFrame());
		}
		else {
			frame.setLocation(windowX, windowY);
		}
		// With no stored divider position, the divider goes to half the window height, for example
		// 300 for a 600-pixel window.
		int savedSplitter = AbstractApplication.GetApplicationStorage().getInt(SPLITTER_KEY, -1);
		if(savedSplitter != -1) {
			splitPane.setDividerLocation(savedSplitter);
		}
		else {
			splitPane.setDividerLocation(windowHeight / 2);
		}
		
        // -100 marks that no state was saved; any stored value, including 0, is applied as the
        // frame's extended state.
        int savedState = AbstractApplication.GetApplicationStorage().getInt(
                "Keyword.Suggest.Window.State",
                -100);
        if(savedState != -100) {
            frame.setExtendedState(savedState);
        }
		frame.setVisible(true);
		
		// Navigation starts on a separate GroupThread after the frame is shown. It loads
		// about:blank, then the page for the current combo item, and does nothing when the combo
		// has no selection.
		new GroupThread() {
			public void run() {
				// Recording the source here makes the item listener's guard ignore a later event
				// for this same item.
				selectedSource = (String)sourceCombo.getSelectedItem();
				if(selectedSource != null) {
					browser.navigate("about:blank");
					browser.navigate(KeywordSuggestRegistry.getInstance().getUrl(selectedSource));
				}
			}
		}.start();
	}
	
	/**
	 * Must run before any browser is created: it sets the GRE_HOME system property to the gre
	 * folder beside the application's jar, and only then calls Xpcom.initialize.
	 */
	public static void initializeXpcom() {
		configureMacOS();
		
//		make sure WebRank finds the gre libs
		System.setProperty("GRE_HOME", new File(PatchUpdater.getJarDirectory(Application.class.getClassLoader()), "gre").getAbsolutePath());
		
//		on Mac OS X also add the system Java library directory to the class path
		if(Xpcom.isMacOSX()) {
			String ccp = System.getProperty("java.class.path");
			System.setProperty("java.class.path", ccp + ":/System/Library/Java");
		}
		Xpcom.initialize();
	}

	@Override
	protected void initComponents() {
		frame = new JFrame(LocalizedStrings.getString(bundle, "keyword.import.tool") + " - " + LocalizedStrings.getString(bundle, "mf.title"));
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing through the window's close control saves the settings; closing by other
				// means only clears newSession.
				newSession = false;
				saveSettings();
			}
			public void windowClosed(WindowEvent e) {
				newSession = false;
			}
		}
		);
		frame.setIconImage(AbstractUserInterface.getMainFrame().getIconImage());

		// The runtime is initialized and the proxy configured before createBrowser is called.
		initializeXpcom();
		configureProxy();
		
		browser = WebBrowserFactory.getInstance().createBrowser();        
		frame.getContentPane().setLayout(new BorderLayout());
		frame.add(createNavigationPanel(), BorderLayout.NORTH);
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		applySplitPaneStyle(splitPane);
		splitPane.setDividerLocation(0.5);
		// A resize weight of 0.5 shares any change in height equally between the two halves.
		splitPane.setResizeWeight(0.5);

		// The browser goes in the top half, wrapped so its minimum size does not hold the divider
		// back, and the component from getTopPanel goes below it.
		splitPane.setBottomComponent(getTopPanel());
		Component c = browser.getComponent();
		splitPane.setTopComponent(new ResizablePanel(c));
		
		frame.getContentPane().add(splitPane, BorderLayout.CENTER);
		frame.getContentPane().add(createStatusPanel(), BorderLayout.SOUTH);
		
	}
	
	/**
	 * Replaces the pane's UI so the divider draws only a one-pixel line along its top and bottom
	 * edges in the separator colour, then removes the pane's own border.
	 */
	public static void applySplitPaneStyle(JSplitPane pane) {
		pane.setUI(
			new BasicSplitPaneUI() {
				public BasicSplitPaneDivider createDefaultDivider() {
					return new BasicSplitPaneDivider(this) {
						public void setBorder(Border b) {
							// Whatever border is passed in is ignored in favour of the matte
							// border.
							super.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, SunkenSeparator.kSeparatorFirstLineColor));
						}
					};
				}
			}
		);
		pane.setBorder(null);
	}
	
	/**
	 * Saves settings of window type
	 */
	@Override
	protected void saveSettings() {
		super.saveSettings();
		// Stores the divider's pixel position after the superclass has saved the window settings.
		AbstractApplication.GetApplicationStorage().setInt(SPLITTER_KEY, splitPane.getDividerLocation());
	}

	@Override
	protected void goBack() {
		browser.goBack();
	}

	@Override
	protected void hideWindow() {
		frame.setVisible(false);
	}

	@Override
	protected void goForward() {
		browser.goForward();
	}

	@Override
	protected String getCurrentUrl() {
		return browser.getLocationURL();
	}

	@Override
	protected Point getWindowLocation() {
		return frame.getLocation();
	}
    
	@Override
	protected Point getWindowSize() {
		// The size is returned as a Point, with the width in x and the height in y.
		return new Point(frame.getSize().width, frame.getSize().height);
	}

	@Override
	protected String getSuggestPage() {
		String html;
      // wait until the body is not empty
		browser.evaluateScript("document.getElementsByTagName('body')[0].innerHTML");

		// Polls the page until the body's innerHTML is neither null nor blank. The evaluation
		// before the loop has its result discarded.
		for(html = null; html == null || html.trim().length() == 0; html = 
			browser.evaluateScript("document.getElementsByTagName('body')[0].innerHTML")
	  	) {
	  	}
		return html;
	}

	@Override
	protected String getCollectedText() {
		// The result of this first evaluation is dropped. Up to three more are tried, and the
		// first non-null result is returned, trimmed only when it comes from the last try.
		browser.evaluateScript("document.getSelection()");
  		String text = null;
  		
  		// retry the selection a few times before giving up
  		if((text = browser.evaluateScript("document.getSelection()")) != null) {
  			return text;
  		}
  		else if((text = browser.evaluateScript("document.getSelection()")) != null) {
  			return text;
  		}
  		else if((text = browser.evaluateScript("document.getSelection()")) != null) {
  			return text.trim();
  		}
  		return null;
	}    

	@Override
	protected void reload() {
		browser.refresh();
	}

	@Override
	protected void loadUrl(String url) {
		browser.navigate(url);
	}

	@Override
	protected void stopLoading() {
		browser.stop();
	}

	@Override
	public boolean isWindowVisible() {
		return frame.isVisible();
	}

	@Override
	protected int getWindowState() {
		return frame.getExtendedState();
	}
    
    /**
     * On macOS, sets the Cocoa component compatibility property to "true" only on Tiger and to
     * "false" on other versions.
     */
    private static void configureMacOS() {
		if (PlatformContext.isMacOS()) {
			System.setProperty("com.apple.eawt.CocoaComponent.CompatibilityMode",
				String.valueOf(PlatformContext.isTiger()));
		}
    }
    
    /**
     * Copies the application's proxy settings into the XPCOM proxy configuration. Null or disabled
     * settings select type 0. Enabled settings select type 1, give HTTP and SSL the same host and
     * port values, and turn sharing off.
     */
    private void configureProxy() {
        final ProxySettings proxySettings = Application.GetDefaultProxySettings();
		final ProxyConfiguration proxyConfiguration = Services.getProxyConfiguration();

        if(null != proxySettings && proxySettings.isEnabled()) {
    		proxyConfiguration.setType(1);
    		proxyConfiguration.setHttpHost(proxySettings.getUsername());
    		proxyConfiguration.setHttpPort(proxySettings.getTimeout());

    		proxyConfiguration.setSslHost(proxySettings.getUsername());
    		proxyConfiguration.setSslPort(proxySettings.getTimeout());
            
    		proxyConfiguration.setShareProxySettings(false);
    		
            // For preemptive settings, one handler is registered for both HTTP and SSL; it answers
            // each authentication request with new auth info built from the stored realm and
            // scheme.
            if(proxySettings.isPreemptive()) {
            	
                PoxyAuthenticationHandler authHandler = new PoxyAuthenticationHandler() {
					public ProxyServerAuthInfo authenticationRequired() {
						return new ProxyServerAuthInfo(proxySettings.getRealm(), proxySettings.getScheme());
					}            		
            	};
             
                proxyConfiguration.setPoxyAuthenticationHandler(ProxyServerType.HTTP, authHandler);
                proxyConfiguration.setPoxyAuthenticationHandler(ProxyServerType.SSL, authHandler);
            }
        }
        else {
    		proxyConfiguration.setType(0);
        }
    }

    /**
     * Wraps a component and reports a 1x1 minimum size, so a split pane holding it can move its
     * divider almost to the edge.
     */
    static class ResizablePanel extends JPanel {
        private Dimension mMinDim = new Dimension(1, 1);
        
        public ResizablePanel(Component resizable) {
            super();
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder());
            add(resizable, BorderLayout.CENTER);
        }
        
        public Dimension getMinimumSize() {
            return mMinDim;
        }        
    }
    
    public interface CursorConstants {
        public static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        public static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }

    static class WaitCursor implements CursorConstants {
        
        /**
         * An empty listener: while it is attached and the glass pane is visible, mouse events land
         * on the glass pane instead of on the components below. Using one shared instance lets
         * hideWaitCursor remove exactly the listener that showWaitCursor added.
         */
        private static final MouseAdapter glassMouseListener = new MouseAdapter(){
        };
        private WaitCursor(){
            //no instances
        }
        
        /**
         * Shows the wait cursor on the glass pane of the component's top-level ancestor.
         * @param componentInUICycle
         */
        public static void showWaitCursor(JComponent componentInUICycle){
            // The component must sit inside a top-level window that is a RootPaneContainer, such
            // as a JFrame or JDialog; otherwise the cast fails or the null ancestor throws.
            RootPaneContainer root = (RootPaneContainer)componentInUICycle.getTopLevelAncestor();
            root.getGlassPane().setCursor(waitCursor);
            root.getGlassPane().addMouseListener(glassMouseListener);
            root.getGlassPane().setVisible(true);        
        }
        /**
         * Restores the default cursor on the glass pane of the component's top-level ancestor.
         * @param componentInUICycle
         */
        public static void hideWaitCursor(JComponent componentInUICycle){
            RootPaneContainer root = (RootPaneContainer)componentInUICycle.getTopLevelAncestor();
            root.getGlassPane().setCursor(defaultCursor);
            root.getGlassPane().removeMouseListener(glassMouseListener);
            root.getGlassPane().setVisible(false);
        }        
    }
    
}
