/*
 * Stand-in for the callback interface of the SQLite JNI wrapper (package SQLite), which no
 * package registry serves. Database.exec hands each result row of a statement to it: first the
 * column names and declared types, then the rows as strings (SQL NULL as null).
 */
package SQLite;

public interface Callback {

    /** Column names of the statement whose rows follow. */
    void columns(String[] coldata);

    /** Declared column types (null where a column has none). */
    void types(String[] types);

    /**
     * One result row as text, NULL values as null.
     *
     * @return true to abort the query
     */
    boolean newrow(String[] rowdata);
}
