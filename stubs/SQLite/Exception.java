/*
 * Stand-in for the exception of the SQLite JNI wrapper (package SQLite), which no package
 * registry serves. Database throws it with SQLite's own error message.
 */
package SQLite;

public class Exception extends java.lang.Exception {

    private static final long serialVersionUID = 1L;

    public Exception(String message) {
        super(message);
    }
}
