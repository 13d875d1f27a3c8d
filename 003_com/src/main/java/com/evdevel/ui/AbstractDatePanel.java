/*
 * Base for report panels that pass input changes on. It keeps the latest InputChangedEvent for
 * each source panel. When an input changes, it asks the owning settings panel to run it again as
 * an action. It also sends date input changes to the ReportInputChangedListener objects that have
 * registered. Subclasses supply buildPanel, which getPanel calls on first use.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.InputValues;
import com.evdevel.data.TypedValues;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputChangedListener;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.event.ReportInputChangedListener;

import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JPanel;

public abstract class AbstractDatePanel extends DatabaseDelegate implements InputChangedListener, InputChangeListener {
    
    private Vector listeners=new Vector();

    /**
     * Holds the latest InputChangedEvent for each event source. A newer event from the same source
     * replaces the older one, and getInputFor reads it back.
     */
    private Hashtable inputsBySource = new Hashtable();

    protected InterfaceContext owner;
    protected JPanel panel;

    
    public AbstractDatePanel(InterfaceContext owner) {
        super();

        this.owner=owner;

    }
    
    /**
     * The report tab the panel belongs to.
     */
    public AbstractSettingsPanel getOwner() {
        // owner must be an AbstractSettingsPanel, otherwise this cast throws ClassCastException.
        return (AbstractSettingsPanel) owner;
    }

    protected abstract void buildPanel();

    /**
     * Reloads the panel through its report's background refresh.
     */
    public void refresh() {
        // Queues this panel as an action on the owner instead of reloading it here directly.
        getOwner().addAction(this);
    }
    
    public JPanel getPanel() {
        // The panel is built on the first call. buildPanel must assign panel, or this returns null
        // and builds again on the next call.
        if( panel == null)
            buildPanel();
        
        return panel;
    }

    public void inputChanged(InputChangedEvent event) {
        // The event is stored before refresh runs, so the reload started next can already read
        // this input through getInputFor.
        inputsBySource.put( event.getSource(), event );

        AbstractApplication.log(Level.FINEST, "[AbstractDatePanel] InputChanged called: "+event.GetInput().toString() );
        
        // Refresh
        refresh();
    } 
    
    /**
     * Gets the current input for the inputPanel suplied in the parameter
     * @param inputPanel the inputPanel for which the current values are returned
     * @return the current values of the inputPanel, null if no input is found
     */
    public InputValues getInputFor( AbstractInputPanel inputPanel ) {
        Object o = inputsBySource.get(inputPanel);
        if( o != null ) {
            InputChangedEvent ice = (InputChangedEvent) o;
            return ice.GetInput();
        } else 
            return null;
    }
    
    public void changeDateInput(TypedValues input) {
        if( input == null )
            return;

        AbstractApplication.log(Level.FINEST, "[AbstractDatePanel] ChangeDateInput "+input.toString() );
        ReportInputChangedEvent event = new ReportInputChangedEvent(this,input);
        fireInputChanged(event);
    } 
    
    
    public final synchronized void addListener(ReportInputChangedListener l) {
        // Duplicates are ignored, so a listener added twice gets each event once, and one
        // removeListener call drops it.
        if (listeners.contains(l) == false) {
          listeners.addElement(l);
        }
      }
    
      public final synchronized void removeListener(ReportInputChangedListener l) {
        listeners.removeElement(l);
      }
      
      private void fireInputChanged(ReportInputChangedEvent event) {
        Object[] targets;
        synchronized (this) {
          // The snapshot is taken under the same lock that add and remove use. Listeners are then
          // called outside the lock, so a listener may add or remove listeners without changing
          // this dispatch.
          targets = listeners.toArray();
        }
    
        for (int i = 0; i < targets.length; i++) {
          ((ReportInputChangedListener)targets[i]).reportInputChanged(event);
        }
      }


}
