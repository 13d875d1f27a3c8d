/*
 * Answers whether an AWT key code counts as a control key by looking it up in a static set that
 * the static initializer fills once, before any call can reach it.
 */
package com.evdevel.util;

import java.awt.event.KeyEvent;
import java.util.HashSet;

public class ControlKeys {
	private static HashSet controlKeyCodes;
	static {
		populateKeyCodes();
	}
	
	/**
	 * The int is boxed to Integer for the lookup; any code not added in populateKeyCodes gives
	 * false.
	 */
	public static boolean isControlKey(int keyCode){
		return controlKeyCodes.contains(keyCode);
	}
	
	private static void populateKeyCodes(){
		controlKeyCodes = new HashSet();
		controlKeyCodes.add(KeyEvent.VK_ALT_GRAPH);
		controlKeyCodes.add(KeyEvent.VK_CAPS_LOCK);
		controlKeyCodes.add(KeyEvent.VK_CONTROL);
		controlKeyCodes.add(KeyEvent.VK_ESCAPE);
		controlKeyCodes.add(KeyEvent.VK_HOME);
		controlKeyCodes.add(KeyEvent.VK_INSERT);
		controlKeyCodes.add(KeyEvent.VK_NUM_LOCK);
		controlKeyCodes.add(KeyEvent.VK_PAGE_DOWN);
		controlKeyCodes.add(KeyEvent.VK_PAGE_UP);
		controlKeyCodes.add(KeyEvent.VK_PAUSE);		
		controlKeyCodes.add(KeyEvent.VK_RIGHT);
		controlKeyCodes.add(KeyEvent.VK_LEFT);
		controlKeyCodes.add(KeyEvent.VK_SCROLL_LOCK);
		controlKeyCodes.add(KeyEvent.VK_SHIFT);
		controlKeyCodes.add(KeyEvent.VK_STOP);
		controlKeyCodes.add(KeyEvent.VK_END);
	}
}
