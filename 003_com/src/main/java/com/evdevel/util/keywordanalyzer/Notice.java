/*
 * Pairs a message with a severity level and maps that level to one of three icons, which are
 * loaded once from the classpath when the class is initialized and shared by all notices. Equality
 * depends on the message and severity together, so two notices built from the same values compare
 * equal.
 */
package com.evdevel.util.keywordanalyzer;

import javax.swing.ImageIcon;

public class Notice {
    private String message;
    private int severity;
    
    /**
     * Callers pass one of these codes; getIcon and equals rely on these exact values.
     */
    public final static int SEVERITY_INFO = 0;
    public final static int SEVERITY_WARNING = 1;
    public final static int SEVERITY_ERROR = 2;
    
    /**
     * The images are looked up through the system class loader, so they must be on the application
     * class path.
     */
    public final static ImageIcon INFO_ICON = 
        new ImageIcon(
                ClassLoader.getSystemResource(
                        "com/evdevel/ui/images/information.png"));
    
    public final static ImageIcon WARNING_ICON = 
        new ImageIcon(
                ClassLoader.getSystemResource(
                        "com/evdevel/ui/images/warning.png"));

    public final static ImageIcon ERROR_ICON = 
        new ImageIcon(
                ClassLoader.getSystemResource(
                        "com/evdevel/ui/images/error.png"));
    
    public Notice(String message, int severity) {
        this.message=message;
        this.severity=severity;
    }
 
    public String getMessage() {
        return message;
    }
    
    public int getSeverity() {
        return severity;
    }
    
    /**
     * Any severity other than 0, 1 or 2 falls through the switch and gets the information icon, as
     * SEVERITY_INFO does.
     */
    public ImageIcon getIcon() {
        switch(severity) {
            case SEVERITY_INFO:
                return INFO_ICON;
            case SEVERITY_WARNING:
                return WARNING_ICON;
            case SEVERITY_ERROR:
                return ERROR_ICON;
        }
        
        return INFO_ICON;
    }
    
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        
        if (!(object instanceof Notice)) {
            return false;
        }
        
        Notice notice = (Notice) object;
        
        // Two null messages count as equal, and a null message never equals a non-null one.
        if (message == null) {
            if (notice.getMessage() != null) {
                return false;
            }
        }  else if (! message.equals(notice.getMessage())) {
            return false;
        }
        
        if (notice.getSeverity() != severity) {
            return false;
        }
        
        return true;
    }
  }
