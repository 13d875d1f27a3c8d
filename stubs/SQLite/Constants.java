/*
 * Stand-in for the result code constants of the SQLite JNI wrapper (package SQLite), which no
 * package registry serves: SQLite's primary result codes, as Database.last_error() gives them.
 */
package SQLite;

public final class Constants {

    public static final int SQLITE_OK = 0;
    public static final int SQLITE_ERROR = 1;
    public static final int SQLITE_BUSY = 5;
    public static final int SQLITE_LOCKED = 6;
    public static final int SQLITE_ABORT = 4;
    public static final int SQLITE_CANTOPEN = 14;
    public static final int SQLITE_PROTOCOL = 15;
    public static final int SQLITE_MISUSE = 21;
    public static final int SQLITE_NOTADB = 26;

    private Constants() {
    }
}
