package com.evdevel.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;

/**
 * Utility for retrieving the available charsets.
 */
public class Charsets {

    /**
     * Filled on the first call to getCharsetNames and reused afterwards, so the charsets are only
     * queried once per JVM.
     */
    public static ArrayList charsetNames=null;

    /**
     * Retrieves a list of available charsets.
     * Behaviour may differ depending on the JVM.
     * @return The supported charsets' names
     */
    public static String[] getCharsetNames(){
        if(charsetNames == null){
            Set avCharsets = Charset.availableCharsets().keySet();
            charsetNames = new ArrayList();
            // Each name is looked up again, and any charset the runtime cannot load is skipped.
            // The result can therefore be shorter than availableCharsets().
            for (String charsetName : (String[]) avCharsets.toArray(new String[avCharsets.size()])) {
                try {
                    Charset charset = Charset.forName(charsetName);
                    charsetNames.add(charset.name());
                } catch (Throwable t) {
                    //ignore types not supported by current runtime
                }
            }
            return toStringArray(charsetNames);
        }
        return toStringArray(charsetNames);
    }

    private static String[] toStringArray(ArrayList a){
        String[] s = new String[a.size()];
        for (int i = 0; i < a.size(); i++) {
            s[i] = (String)a.get(i);
        }

        return s;
    }

}
