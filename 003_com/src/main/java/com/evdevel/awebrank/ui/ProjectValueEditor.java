/*
 * Holds one string setting under a key, starting at UTF-8, and lets the user change it through
 * SystemHelper.chooseEncoding. Loading reads the project's stored preference only when no map is
 * given; saving writes to the map when one exists, otherwise to the project's storage.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.awebrank.project.Project;
import com.evdevel.util.SystemHelper;

import java.util.HashMap;

import javax.swing.JDialog;

public class ProjectValueEditor {
    private Project project;
    private HashMap map;
    private String value;
    private String key;

    JDialog parent;

    public ProjectValueEditor(Project project, HashMap map, JDialog parent, String key) {
        this.project = project;
        this.map = map;
        this.parent = parent;
        this.key = key;
        load();
    }

    public void editValue() {
        String value = SystemHelper.chooseEncoding(parent, getValue());
        // A null choice leaves the value unchanged and saves nothing.
        if(value == null)
            return;
        this.value = value;
        save();
    }

    public String getValue(){
        return value;
    }

    private void save(){
        Project project = this.project;
        if(map == null && project != null) {
            project.GetProjectStorage().savePreference(key, value);
        }else if(map != null)
            map.put(key, value);
    }

    private void load(){
        Project project = this.project;
        if(map == null && project != null) {
            this.value = project.GetProjectStorage().getPreference(key, "UTF-8");
        }else
            value = "UTF-8";
    }
}
