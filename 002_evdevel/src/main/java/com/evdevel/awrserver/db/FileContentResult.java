/*
 * Simple result holding raw file bytes, which GetValue returns as stored.
 */
package com.evdevel.awrserver.db;

public class FileContentResult extends AbstractSimpleResult
{
    
public static final long serialVersionUID = 1111111L;
    
    private byte[] content;
    
    public FileContentResult(byte[] content)
    {
        this.content = content;
    }
    
    public byte[] GetValue() {
        return content;
    }
    
    public String AsString() {        
        // valueOf(Object) applies here, so the text is the array's type and hash code, not its
        // bytes.
        return String.valueOf(content);
    }

}
