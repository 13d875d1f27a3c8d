package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.InputValues;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputChangedListener;

import java.awt.Component;

/**
 * Base class for objects that take an input structure (data model) 
 * and display
 * it using various GUI elements.
 */
public abstract class AbstractInputPanel extends DisplayFlags implements InputChangeListener {
	private java.util.Vector listeners = new java.util.Vector();
	private InterfaceContext application;
	private InputValues input = null;
	private boolean dirty = false;

public AbstractInputPanel(InterfaceContext theApp) {
	super();
	this.application = theApp;
}
public InterfaceContext getApplication() {
	return application;
}
public void setComponent(Component c) {}
public java.awt.Component getComponent() { return null; }

public abstract void loadInput(InputValues theInput);

public void setInput(InputValues input) {
	this.input = input; 
	// Setting new input always starts clean, even when the same object is set again; listeners
	// hear only about non-null input, so clearing to null notifies no one.
	dirty = false;

	if (input != null) {
		AbstractApplication.log(java.util.logging.Level.FINEST, "[AbstractInputPanel] ChangeInput " + input.toString());
		fireInputChanged (new InputChangedEvent(this, input));
	} else{
		AbstractApplication.log(java.util.logging.Level.FINEST, "[AbstractInputPanel] ChangeInput null");
	}
}
public InputValues getInput() { return input; }
/**
 * The panel's vote: ready once an input is set.
 */
public boolean isReady() { return input != null; }
/**
 * The user asked to go forth: the listeners are told the current input again.
 */
public void commit() {
	if (input != null)
		fireInputChanged(new InputChangedEvent(this, input));
}
public boolean isDirty2() {	return dirty;}
public void markDirty() {dirty = true;}
/**
 * Unlike setInput(null), this fires no event and writes no log entry.
 */
public void clearInput() { dirty = false; input = null; }
/**
 * Adds the InputChangedListener so that it is notified of input changes.
 * @param listener  The InputChangedListener to add
 */
public final synchronized void addInputListener(InputChangedListener listener) {
	// Duplicates are ignored, so a listener added twice is notified once per change and one remove
	// call detaches it.
	if (listeners.contains(listener)) {
		return;
	}
	listeners.addElement(listener);
}
/**
 * Removes the InputChangedListener, so 
 * changes are no longer reported to this listener.
 * @param listener  The InputChangedListener to remove
 */
public final synchronized void removeInputListener(InputChangedListener listener) {
	listeners.removeElement(listener);
}
/**
 * Fires the event notifying that the input has changed.
 * Called by setInput when a non-null input is set.
 * @param anEvent The event to notify to other classes listening for input changes. 
 */
private void fireInputChanged(InputChangedEvent anEvent) {
	Object[] list;
	
	// The listener list is copied under the lock and the copy is walked unlocked, so a listener
	// may add or remove listeners during the callback without a ConcurrentModificationException or
	// holding the monitor.
	synchronized (this) {
		list = listeners.toArray();
	}
	for (int i=0; i<list.length; i++) {
		((InputChangedListener) list[i]).inputChanged(anEvent);
	}
}
}
