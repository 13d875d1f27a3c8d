package com.evdevel.util.gapi;

/**
 * getCause is overridden to return mCause. It is null for the no-argument and message-only
 * constructors.
 */
public class GoogleSearchFault extends Exception {

    private Throwable mCause;

    @Override
    public Throwable getCause() {
        return mCause;
    }

    public GoogleSearchFault(){
        super();
    }

    public GoogleSearchFault(String msg) {
        super(msg);
    }

    /**
     * The message stays null here; only the cause is stored.
     */
    public GoogleSearchFault(final Throwable newCause){
        this.mCause = newCause;
    }
    /**
     * Creates a <code>GoogleSearchFault</code> with the specified
     * detail message, and root cause.
     * @param msg the detail message
     * @param newCause causing exception
     */
    public GoogleSearchFault( final String msg, final Throwable newCause ) {
        super( msg );
        this.mCause = newCause;
    }
}
