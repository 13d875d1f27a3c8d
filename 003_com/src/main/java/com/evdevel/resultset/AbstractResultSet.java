/*
 * Base for database results. It adds an in-sync flag, a per-instance lock object, and abstract
 * hooks to clear the data and to shallow-copy it. finalize calls CleanupAll before the superclass
 * finalizer, so each subclass empties its data when the object is collected.
 */
package com.evdevel.resultset;

import com.evdevel.awrserver.db.AbstractDatabaseResult;

public abstract class AbstractResultSet extends AbstractDatabaseResult {
    public static final long serialVersionUID = 1111111L;

  public void SetInSync(boolean isInSync) {
    this.mInSync = isInSync;
  }
  
  public boolean IsInSync() {
    return mInSync;
  }
  
  public abstract void CleanupAll();
  
  public abstract void ShallowCopy(AbstractResultSet other);

  public String AsString() {
    return "";
  }
  
  protected boolean mInSync = false; 
  
  private transient  Object mLockObject = new Object();

  public Object GetLockObject() {
    return mLockObject;
  }

  //finalize on abstract level
  protected void finalize() throws Throwable {
    CleanupAll();
    super.finalize();
  }
}
