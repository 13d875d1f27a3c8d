/*
 * Provides the process-wide server session as an ApplicationDatabase and caches the project list
 * it returns. getInstance closes any previous session and builds a new one. close also drops the
 * cached list. reset logs the session out on the server and always disconnects. The static
 * cacheInvalidated flag can be raised from anywhere; the next listAllProjects call then refetches.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Gives a handle to an ApplicationDatabase on the server and caches the project list.
 * 
 */
public class ServerSession extends RemoteDatabase
{
    private static ServerSession instance;
    /**
     * Static and public, so it can be set without an instance. It is cleared only after a refetch.
     */
    public static boolean cacheInvalidated = false;
    private ArrayList cachedList;
        
    public static ApplicationDatabase getInstance() throws ConfigurationException 
    {
        if (instance == null)
        {
            instance = new ServerSession();
        }
        else
        {
            instance.close();
            instance = new ServerSession();
        }         
        return instance;
    }
    
    public ServerSession() throws ConfigurationException 
    {
        super(true);
    }
    
    /**
     * Logs out of the server session and disconnects.
     * 
     */
    @Override
    public void reset()
    {
    	 if (!isSessionActive()) {
             return;
         }
         // Marks the session as logged out before talking to the server. For the standard session
         // this also disconnects an active exclusive session.
         detach(false);
         
         if (!getSession().isConnected()) {
             return;
         }

         Exception logoutException = null;
         try {
            Object invocationResult = getSession().sendCommand("logout", false, this);
            // Any reply other than the String "OK", including null, is logged as a failed logout.
            if (!(invocationResult instanceof String) || !((String) invocationResult).equals("OK")) {
                AbstractApplication.log(Level.SEVERE, "Failed to logout : " + invocationResult);
            }
        } catch (IOException e) {
            logoutException = e;
        } catch (ClassNotFoundException e) {
            logoutException = e;
        } catch (LockException e) {
            logoutException = e;
        } catch (ConfigurationException e) {
            logoutException = e;
		} finally {
			// Disconnect runs whether the logout succeeded, failed or threw. The four checked
			// exceptions are only logged, never rethrown.
			getSession().disconnect();
			
			if (logoutException != null) {
				AbstractApplication.log(Level.SEVERE, "Failed to logout : " + logoutException.getMessage());
			}
		}
    }
    
    @Override
    public boolean close()
    {
        // Clearing the cache makes the next listAllProjects call fetch from the server again.
        cachedList = null;
        return super.close();
    }

	@Override
	public ArrayList listAllProjects(boolean allowEmpty)
    {
       // The list is fetched once and reused until close or invalidateCache. The allowEmpty argument
       // does not affect a cached result.
       if (cachedList == null || cacheInvalidated)
       {
           cachedList = super.listAllProjects(allowEmpty);
           cacheInvalidated = false;
       }
       return cachedList;
    }
    
    public static void invalidateCache()
    {
        cacheInvalidated = true;        
    }
}
