/*
 * Key listener that calls the subclass hook onDoubleEnter on the Swing event thread in two ways:
 * at once when Enter is pressed, and after about 600 ms with no further key, counted from the last
 * non-Enter key. Each non-Enter key either reloads a running DelayTimer to its full count of 2 or
 * starts a new one, and Enter cancels the timer so it won't fire again.
 */
package com.evdevel.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

public abstract class DoubleEnterListener extends KeyAdapter {
	private DelayTimer timer;
	
	private void startTimer(){
		timer = new DelayTimer();
		timer.start();
	}
	
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		if (keyCode == KeyEvent.VK_ENTER){
			SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						onDoubleEnter();
					}
			});
			if (timer != null)
				timer.cancel();
			return;
		}

		if (timer == null){
			startTimer();
		}else{
			if (timer.getCount() > 0){
				timer.resetCount();
			}else{
				startTimer();
			}
		}
	}

	protected abstract void onDoubleEnter();	

	class DelayTimer extends com.evdevel.GroupThread {
		private static final int DELAY_MS = 300;
		private static final int INITIAL_COUNT = 2;
		private int remaining = INITIAL_COUNT;

		public void resetCount() {
			remaining = INITIAL_COUNT;
		}
		
		public void cancel(){
			remaining = -1;
		}
		
		public int getCount() {
			return remaining;
		}

		public void run() {
			if (remaining != INITIAL_COUNT)
				resetCount();
				
			while (remaining > 0) {
				try {
					Thread.sleep(DELAY_MS);
				} catch (Exception e) {
				}
				--remaining;
			}
			
			// Only a countdown that reaches exactly 0 fires; a cancelled timer holds -1, or -2 if
			// a sleep step ends just after the cancel.
			if (remaining != -1 && remaining == 0) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						onDoubleEnter();
					}
				});
			}
		}
	}
}
