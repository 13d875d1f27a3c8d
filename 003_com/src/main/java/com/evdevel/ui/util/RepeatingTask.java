/*
 * Calls performTask over and over on a minimum-priority thread, waiting the interval before each
 * call, until requestStop sets stopped. isFinished turns true once run has left its loop, and
 * subclasses can poll isStopped inside performTask.
 */
package com.evdevel.ui.util;

public abstract class RepeatingTask extends Thread
{
    private int intervalMillis;
    private boolean finished;
    private boolean stopped;
    
    public RepeatingTask()
    {
        this( 30 );
    }
    
    protected boolean isStopped()
    {
        return stopped;
    }
    
    public RepeatingTask( int intervalSeconds )
    {
        setPriority( MIN_PRIORITY );
        // For the default 30 seconds this is 30000 ms, which the loop in run waits out as 150
        // sleeps of 200 ms.
        this.intervalMillis = intervalSeconds * 1000;
        this.stopped = false;
    }
    
    public void requestStop()
    {
        stopped = true;
    }
    
    @Override
    public void run()
    {
        while( !stopped )
        {
            // sleep in short steps so a stop request is noticed quickly
            for( int i=0; i<intervalMillis / 200 && !stopped; i++ )
            {
                try
                {
                    Thread.sleep( 200 );
                }
                catch( InterruptedException e )
                {
                }
            }
            // Skips the task when the stop came during the wait.
            if( stopped )
            {
                break;
            }
            performTask();
        }
        finished = true;
    }
    
    public boolean isFinished()
    {
        return finished;
    }
    
    protected abstract void performTask();
}
