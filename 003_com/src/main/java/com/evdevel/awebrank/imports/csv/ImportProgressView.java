/*
 * Callbacks through which an import reports its step count and position, messages, bar visibility,
 * cancellation and completion.
 */
package com.evdevel.awebrank.imports.csv;

public interface ImportProgressView {
	public abstract void SetCurrentStep(int aStep);
	public abstract void SetMaximSteps(int aSteps);
	public abstract boolean IsCanceled();
	public abstract void FinishImporting();
	public abstract void SetMessage(String aMsg);
	public abstract void SetProgressBarVisible(boolean aFlag);
}
