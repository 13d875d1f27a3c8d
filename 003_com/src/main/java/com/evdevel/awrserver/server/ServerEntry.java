/*
 * Holds a named server entry with its label, path, enabled flag and code; only the name is set at
 * construction, and the other fields stay null or false until their package-private setters are
 * called.
 */
package com.evdevel.awrserver.server;

public class ServerEntry {
    private String name;
    private String label;
    private String path;
    private boolean enabled;
    private String code;
    
    ServerEntry(String n) { name = n; }
    public String getName() { return name; }
    public String getLabel() { return label; }
    public String getPath() { return path; }
    public boolean isEnabled() { return enabled; }
    /**
     * Path and enabled flag can only be set together.
     */
    void setPathEnabled(String p, boolean e) { path = p; enabled = e; }
    void setLabel(String l) { label = l; }
    void setCode(String c) { code = c; }
    public String getCode() { return code; }
}
