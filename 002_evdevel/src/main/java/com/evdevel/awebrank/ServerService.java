/*
 * Entry point for the server service. It runs under WrapperManager unless the display is
 * standalone, where it launches directly, and both paths reach Server.main through runServer. stop
 * clears the shared running flag.
 */
package com.evdevel.awebrank;

import com.evdevel.BackgroundTask;
import com.evdevel.awrserver.server.AbstractService;
import com.evdevel.util.DisplayUtil;

import org.tanukisoftware.wrapper.WrapperManager;

public class ServerService extends AbstractService {
	
	public static void main(String[] args) {
		if (!DisplayUtil.isStandalone()) {
			WrapperManager.start(new ServerService(), args);
		} else {
			new ServerService().launch(args);
		}
	}

	@Override
	protected void runServer(String[] args) {
		Server.main(args);
	}
	
	public static void stop() {
		running = false;
	}
	
	public int stop(int code) {
		stop();
		return code;
	}
	
	/**
	 * launch runs on a background task so this method can return at once; it always returns null.
	 */
	public Integer start(final String[] args) {
		new BackgroundTask() {
			public void run() {
				ServerService.this.launch(args);
			}
		}.start();
		return null;
	}
}
