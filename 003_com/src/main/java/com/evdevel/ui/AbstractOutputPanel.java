package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.TypedValues;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;

import java.util.logging.Level;

/**
 * Base class for output panels that are notified when the input of the
 * associated settings panel changes.
 * <p>
 * On each notification the event is stored and <code>refreshOutput()</code>
 * is called.
 */
public abstract class AbstractOutputPanel extends DatabaseDelegate implements
    ReportInputChangedListener, InputChangeListener {

  private ReportInputChangedEvent inputChangedEvent;

  private AbstractSettingsPanel input;

  public AbstractOutputPanel(InterfaceContext settingsPanel) {
    super();
    // the report tabs are the only InterfaceContext
    this.input = (AbstractSettingsPanel) settingsPanel;
  }

  public AbstractSettingsPanel getInput() {
    return input;
  }

  /**
   * @param changed
   *            the event that describes that type of input changes has
   *            happened.
   */
  public void reportInputChanged(ReportInputChangedEvent changed) {
    // The event is stored before refreshing, so refreshOutput can read it through getDataInput.
    this.inputChangedEvent = changed;
    AbstractApplication.log(Level.FINEST, "[AbstractOutputPanel] ReportInputChanged called: " + this.inputChangedEvent.toString());
    refreshOutput();    
  }
  
  /**
   * Reloads the panel through its report's background refresh.
   */
  public void refreshOutput() {
    getInput().addAction(this);
  }

  /**
   * Returns the date input only when the last event came from this invoker; otherwise, or before
   * any event, it returns null.
   */
  public TypedValues getDataInput(AbstractDatePanel invoker) {
    if((inputChangedEvent != null) && (inputChangedEvent.getSource() == invoker)) {
      return inputChangedEvent.GetDateInput();
    }
    return null;
  }
}
