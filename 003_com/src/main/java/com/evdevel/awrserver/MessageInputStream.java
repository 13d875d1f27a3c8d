package com.evdevel.awrserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * The object stream of the messages between a client and the server. It resolves the program's own classes, the
 * java.lang and java.util classes that they carry, and arrays of these; an object of any other class is refused
 * unread with an InvalidClassException.
 */
public class MessageInputStream extends ObjectInputStream {

    public MessageInputStream(InputStream in) throws IOException {
        super(in);
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // an array's element class: "[[Ljava.lang.String;" is java.lang.String, "[I" is the primitive I
        String name = desc.getName().replaceFirst("^\\[+(L(.*);)?", "$2");
        String pkg = name.lastIndexOf('.') < 0 ? "" : name.substring(0, name.lastIndexOf('.'));
        boolean primitiveArray = desc.getName().startsWith("[") && name.length() <= 1;
        if (!primitiveArray && !name.startsWith("com.evdevel.") && !pkg.equals("java.lang") && !pkg.equals("java.util"))
            throw new InvalidClassException(desc.getName(), "not a class of the client's and server's messages");
        return super.resolveClass(desc);
    }
}
