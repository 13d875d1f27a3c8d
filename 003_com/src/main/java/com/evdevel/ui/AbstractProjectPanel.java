/*
 * Tracks three flags for a project-bound panel: active, loaded and initialized. Both setActive and
 * projectLoaded reach initializeOnce, which runs initialize at most once until a load event clears
 * the initialized flag. Until initialize has run, dispatchEvent routes change flags to
 * handleOtherEvent, and afterwards to handleLoadedEvent.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.event.ChangeFlags;
import com.evdevel.event.ProjectLoadEvent;
import com.evdevel.event.ProjectLoadListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.UniqueObject;

import java.util.logging.Level;

import javax.swing.Icon;

/**
 * Base class for panels bound to a project.
 * <p> Project load events arrive through the projectLoaded method; change events
 * are dispatched to different methods depending on whether the panel is initialized.
 *
 */
public abstract class AbstractProjectPanel extends UniqueObject implements ProjectLoadListener {
    
    private boolean hasChanges;

    public AbstractProjectPanel(AbstractProject runnerProject) {
        super();
    	this.project = runnerProject;
    	this.initialized = false;
    }
    
    public void setActive(boolean activeFlag) {
        AbstractApplication.log(Level.FINE, "[" + getTitleKey() + "] Set Active to: " +  activeFlag + ".");
        boolean oldActive = active;
        // Repeating the current value does nothing, and turning inactive only clears the flag.
        // Initialization and onActivate run only when the panel becomes active while loaded is
        // false.
        if (oldActive != activeFlag) {
            active = activeFlag;
            if (active && !loaded) {
            	initializeOnce();
                onActivate();
            }
        }
	}
    
    /**
     * Initialize the panel only once.
     */
    public void initializeOnce() {
    	if (!initialized){
    		this.initialize();
    		initialized = true;
    	}
    }

    public void dispatchEvent(ChangeFlags flags) {
		if (!initialized) {
			handleOtherEvent(flags);
		} else {
			handleLoadedEvent(flags);
		}
	}
	
	public abstract void handleLoadedEvent(ChangeFlags flags);
	
	public abstract void handleOtherEvent(ChangeFlags flags);


	public boolean isActive() {
		return active;
	}

	public abstract void onActivate();
	
	public abstract String getTitleKey();
	
	public abstract Icon getIcon();
	
	public abstract String getDescription();

    public void projectLoaded(ProjectLoadEvent loadEvent) {
        AbstractApplication.log(Level.FINE, "[" + getTitleKey() + "] notified of : " + loadEvent);
    	// Any status other than 2 clears initialized, so the next initializeOnce call runs
    	// initialize again.
    	if (loadEvent.GetStatus() != 2){
    		initialized = false;
    	}
        // Statuses 0 and 1 set loaded and status 2 clears it; any other status leaves loaded as it
        // was.
        switch (loadEvent.GetStatus()) {
          case 0:
          case 1:
            loaded = true;
            break;
          case 2:
            loaded = false;
            break;
        }
        // Example: status 2 on an active panel calls refresh, then initializeOnce, which skips
        // initialize if it had already run, since status 2 leaves initialized unchanged. Status 0
        // sets loaded and skips this branch.
        if (!loaded && active) {
        	AbstractApplication.log(Level.FINE, "[" + getTitleKey() + "] Refreshing ");
        	refresh();
        	initializeOnce();
        }
    }
    
    /**
     * To be implemented by concrete panels
     */
    protected abstract void refresh();
    
    public AbstractProject getProject() {
    	return project;
    }

        
    public abstract void initialize();

	public abstract void onDeactivate();
	
	public void setChanged(boolean hasChanges){
		this.hasChanges = hasChanges;
	}
	
	public boolean isChanged(){
		return hasChanges;
	}
    
    protected boolean isLoaded() {
        return loaded;
    }
	
    private boolean loaded;
    private boolean active;
    private boolean initialized;
	private AbstractProject project;
}
