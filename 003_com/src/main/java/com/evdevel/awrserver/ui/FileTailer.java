/*
 * Follows a growing file on a background thread and passes newly appended text to a
 * LogMessageSink. start records the file's current length, so only bytes written afterwards are
 * shown. It then spawns a thread that runs tailFile over and over until stop clears the running
 * flag. Each pass clears the sink, waits for the file to exist and reads from the saved offset in
 * buffer-sized chunks. A pass ends when the file is judged stalled, and the next pass reopens the
 * file at the recorded offset.
 */
package com.evdevel.awrserver.ui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileTailer {
	private static final int DEFAULT_BUFFER_SIZE = 32 * 1024;
	private static final int DEFAULT_POLL_MILLIS = 100;

	private int bufferSize;
	private int pollMillis;
	private File file;
	private LogMessageSink sink;
	private boolean running;
	private Thread worker;
	private long bytesRead = 0;
	private long savedOffset = 0;
	private boolean stalled;

	public FileTailer(String filePath, int bufferSize, int pollMillis,
			LogMessageSink sink) {
		file = new File(filePath);
		this.bufferSize = bufferSize;
		this.pollMillis = pollMillis;
		this.sink = sink;
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public FileTailer(String path, LogMessageSink sink) {
		this(path, DEFAULT_BUFFER_SIZE, DEFAULT_POLL_MILLIS, sink);
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * stop reads the worker thread created here, so start must come first. The path given here
	 * replaces the one passed to the constructor.
	 */
	public synchronized void start(String path) {
		running = true;
		file = new File(path);
		bytesRead = file.length();
		savedOffset = bytesRead;
		worker = new Thread(new TailTask(), file.getName());
		worker.start();
	}

	/**
	 * Blocks the caller, yielding until the worker thread has exited, so no pass is still writing
	 * to the sink when this returns.
	 */
	public synchronized void stop() {
		running = false;
		worker.interrupt();
		while (worker.isAlive()) {
			Thread.yield();
		}
		worker = null;
	}

	private class TailTask implements Runnable {
		public void run() {
			while (running) {
				tailFile();
			}
		}

		protected void tailFile() {
			try {
				clearOutput();
				long accessed = 0;
				stalled = false;

				// Polls every pollMillis until the file appears. An interrupt here ends the pass
				// without opening the file.
				while (running && !stalled) {
					if (file.exists()) { // break while
						break;
					}
					try {
						Thread.sleep(pollMillis);
					} catch (InterruptedException ex) {
						return; // stop thread execution
					}
				}

				byte[] bytes = new byte[bufferSize];
				FileInputStream fis = new FileInputStream(file);
				fis.skip(savedOffset);
				BufferedInputStream bis = new BufferedInputStream(fis);

				while (running && !stalled) {
					int b = bis.read(bytes, 0, bytes.length);
					if (b > 0) { // no EOF => print
						bytesRead += b;
						printOutput(new String(bytes, 0, b));
						accessed = System.currentTimeMillis(); // last time when
						// printed data
						// to output
					} else { // nothing was read (possible EOF)
						// check when the file was last modified
						if (file.exists() && file.length() > 0
								&& (file.lastModified() > accessed)) {
							// Nothing was read, yet the file changed after the last printed chunk,
							// or at all if nothing was printed this pass, since accessed starts at
							// 0. The pass ends here so run reopens the file from the offset
							// reached.
							stalled = true;
							savedOffset = bytesRead;
						}
					}
					// A short or empty read means the reader has caught up, so it pauses. A full
					// buffer is followed by another read at once.
					if (b < bytes.length && !stalled) {
						try {
							Thread.sleep(pollMillis);
						} catch (InterruptedException ignore) {
						}
					}
				}
				bis.close();
				fis.close();
			} catch (IOException x) {
				x.printStackTrace(System.err);
			}
		}

		void printOutput(String s) {
			if (sink != null) {
				sink.Print(s);
			}
		}

		void clearOutput() {
			if (sink != null) {
				sink.Clear();
			}
		}
	}
}
