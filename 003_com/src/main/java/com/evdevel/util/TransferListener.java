package com.evdevel.util;

// Receives information about the upload process
public interface TransferListener
{
	/**
	 * Implementations cannot throw checked exceptions from these callbacks.
	 */
	void onProgress(int percentage);

	void onStart();

	void onFinish();
}
