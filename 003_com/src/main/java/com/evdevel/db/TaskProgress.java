/*
 * Holds progress for one running task as counts of pending uploads and downloads, together with
 * the inherited status fields. Each setter for pending counts also resets that count's baseline.
 * The decrement methods lower only the current count. getPercentComplete compares current counts
 * against the baselines. getPendingSize and getDuration turn the current counts into a size using
 * chunkSize. copyTo and equals cover every field, including the baselines and displayName.
 */
package com.evdevel.db;

/**
 * This class holds current progress information of a running task/activity.
 *
 */
public class TaskProgress extends TaskStatus
{
    private int taskId;
    private int chunkSize; // Size of a transferred data chunk
    private long actualStartTime; // Actual start time
    private int pendingUploads; // Uploads still not done
    private int pendingDownloads; // Downloads still not done
    
    /**
     * Baselines for the percentage. They change only in the constructor, the pending-count setters
     * and copyTo.
     */
    private int initialPendingUploads; 
    private int initialPendingDownloads;
    
    private String displayName;
    
    /**
     * The initial pending counts start equal to the given pending counts.
     */
    public TaskProgress(int taskId, long startTime, int chunkSize, byte state, String previousState, 
            String name, byte kind, long actualStartTime, long endTime, int pendingUploads, int pendingDownloads, byte failureResult)
    {
        this.taskId = taskId;           
        this.startTime = startTime;
        this.chunkSize = chunkSize;
        this.state = state;
        this.name  = name;
        // The previousState argument is stored in the inherited description field.
        this.description = previousState;
        this.kind = kind;
        this.actualStartTime = actualStartTime;
        this.endTime = endTime;
        this.pendingUploads = pendingUploads;
        this.pendingDownloads = pendingDownloads;
        this.initialPendingUploads = this.pendingUploads;
        this.initialPendingDownloads = this.pendingDownloads;
        this.result = failureResult;
    }
    
    public int getChunkSize()
    {
        return chunkSize;
    }
   
    public void setChunkSize(int chunkSize)
    {
        this.chunkSize = chunkSize;
    }
    
    public byte getPercentComplete()
    {
        int total = initialPendingUploads + initialPendingDownloads;  
        if (total == 0)
            return 0;
        // Example: baselines of 6 uploads and 4 downloads give a total of 10. With 3 and 2 still
        // pending, 100 - (5*100)/10 = 50. Integer division rounds the remaining share down, so 1
        // of 3 pending gives 100 - 33 = 67. A zero total returns 0.
        return (byte) (100 - (((pendingUploads + pendingDownloads) * 100) / total));
    }
    
    public int getPendingUploads()
    {
        return pendingUploads;
    }
    
    public void setPendingUploads(int pendingUploads)
    {
        this.pendingUploads = pendingUploads;
        // Resetting the baseline to the new count makes the upload share of the percentage start
        // again from fully pending.
        this.initialPendingUploads = this.pendingUploads;
    }
    
    public int getPendingDownloads()
    {
        return pendingDownloads;
    }
    
    public void setPendingDownloads(int pendingDownloads)
    {
        this.pendingDownloads = pendingDownloads;
        // Same baseline reset as setPendingUploads, for downloads.
        this.initialPendingDownloads = this.pendingDownloads;
    }
    
    public void decrementPendingUploads()
    {
        // Only the current count drops; the baseline stays, and that is what raises
        // getPercentComplete.
        pendingUploads--;
    }
    
    public void decrementPendingDownloads()
    {
        pendingDownloads--;
    }
    
    public int getTaskId()
    {
        return taskId;
    }

    public long getActualStartTime()
    {
        return actualStartTime;
    }
    
    public String getDisplayName()
    {
        return displayName;
    }
    
    public void setName(String name)
    {
        // Sets displayName, which getLabel returns; the inherited name field is left unchanged.
        this.displayName = name;
    }
    
    public long getPendingSize()
    {
        // Estimated remaining work, e.g. 3 pending items with chunkSize 1024 gives 3072. The
        // product is computed in long.
        return ((long) pendingUploads + pendingDownloads) * chunkSize;
    }
    
    @Override
    public String getLabel()
    {
        return getDisplayName();
    }
    
    @Override
    public long getDuration()
    {
        // Example: endTime 5000, pending size 3072 and startTime 2000 give 5000 + 3072 - 2000 =
        // 6072.
        return (getEndTime() + getPendingSize() - startTime);
    }

    /*
     * Copies the current instance members to otherProgess members
     */
    public void copyTo(TaskProgress otherProgess)
    {
        // Writes into an existing object rather than creating one. displayName and the other
        // strings are copied as references.
        otherProgess.taskId = this.taskId;           
        otherProgess.startTime = this.startTime;
        otherProgess.chunkSize = this.chunkSize;
        otherProgess.state = this.state;
        otherProgess.name  = this.name;
        otherProgess.description = this.description;
        otherProgess.kind = this.kind;
        otherProgess.actualStartTime = this.actualStartTime;
        otherProgess.endTime = this.endTime;
        otherProgess.pendingUploads = this.pendingUploads;
        otherProgess.pendingDownloads = this.pendingDownloads;
        otherProgess.initialPendingUploads = this.initialPendingUploads;
        otherProgess.initialPendingDownloads = this.initialPendingDownloads;
        otherProgess.result = this.result;
        otherProgess.displayName = this.displayName;        
    }
    
    @Override
    public boolean equals(Object object) 
    {
        if (!(object instanceof TaskProgress))
            return false;
        
        TaskProgress tp1 = (TaskProgress) object;
        
        // displayName is compared null-safely: two nulls count as equal, and one null does not. By
        // contrast, description and name are compared by calling equals on this object's values,
        // so those values must not be null.
        boolean displayNameEquals = false;
        if (this.displayName != null &&  tp1.displayName != null)
        {
            if (this.displayName.equals(tp1.displayName))
                displayNameEquals = true;
        }
        else
        {
            // both displayName == null treat them as equal
            if (this.displayName == null &&  tp1.displayName == null)
                displayNameEquals = true;
        }
        
        return this.taskId == tp1.taskId && 
                   this.startTime == tp1.startTime &&
                   this.chunkSize == tp1.chunkSize &&
                   this.state == tp1.state &&
                   this.description.equals(tp1.description) &&
                   this.name.equals(tp1.name) && 
                   this.kind == tp1.kind &&
                   this.actualStartTime == tp1.actualStartTime &&
                   this.endTime== tp1.endTime &&
                   this.pendingUploads == tp1.pendingUploads && 
                   this.pendingDownloads == tp1.pendingDownloads &&
                   this.initialPendingUploads == tp1.initialPendingUploads &&
                   this.initialPendingDownloads == tp1.initialPendingDownloads &&
                   this.result == tp1.result &&
                   displayNameEquals;
    }
}
