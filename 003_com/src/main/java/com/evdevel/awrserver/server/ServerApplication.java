/*
 * Runs a single-instance socket server and manages its life cycle, reaching the one running object
 * through the inherited static instance from static helpers. initialize() prepares the data
 * folder, logging, the local IP address, server.xml and the application settings. start2() then
 * takes a file lock and starts a thread that runs run(). run() listens on the configured host and
 * port and starts one ServerThread per accepted connection. shutdown() closes the listening
 * socket, which ends the accept loop so that run() releases resources. The volatile state field
 * moves from INITIAL to STOPPED and is shared by the caller, the server thread and the memory
 * monitor.
 */
package com.evdevel.awrserver.server;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.GroupThread;
import com.evdevel.awrserver.application.ApplicationManager;
import com.evdevel.awrserver.registry.AbstractProject;
import com.evdevel.awrserver.registry.ProjectManager;
import com.evdevel.db.ExpiringCache;
import com.evdevel.db.MonthlyDatabase;
import com.evdevel.util.ApplicationLogger;
import com.evdevel.util.FileUtils;
import com.evdevel.util.OsDetector;
import com.evdevel.util.PatchUpdater;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public abstract class ServerApplication extends AbstractApplication
{
  public static final String EMPTY_STRING        = "";
    
	public static final String DATA_DIR_PROPERTY =  "ServerDataDir";
	public static final String SERVER_LOG_PATTERN =  "server%g.log"; // intended position under log directory
	public static final String SERVICE_LOG_FILE_NAME = "serverservice.log";
	private static final String LOCK_FILE_NAME   = "server.lock";
	/**
	 * Percentage of the JVM's current total heap below which free memory counts as low; compared
	 * with integer percent arithmetic in collectGarbageIfLowMemory.
	 */
	private static final long   LOW_MEMORY_PERCENT =  20;  // percent of the total memory

	private ProjectManager      projectManager      = null;
	private ApplicationManager  applicationSettings = null;
	private ServerConfig        serverConfig;
	private ServerSocket        serverSocket;
	/**
	 * Read and written from several threads: start2 waits on it, run sets RUNNING, shutdown sets
	 * STOPPING and releaseResources sets STOPPED, which ends the memory monitor loop.
	 */
	private volatile int        state = STATE_INITIAL;
	private FileLock             serverLock = null;
	/**
	 * Kept open for as long as the lock is held, because closing the stream's channel would also
	 * release the file lock.
	 */
	private FileOutputStream     lockStream = null;
	

	private static final int    STATE_INITIAL     = 1;
	private static final int    STATE_INITIALIZED = 2;
	private static final int    STATE_RUNNING     = 3;
	private static final int    STATE_STOPPING    = 4;
	private static final int    STATE_STOPPED     = 5;
	
	/**
	 * 60 MiB per rotated main log file (60 * 1024 * 1024).
	 */
	private static final int     LOG_FILE_LIMIT_BYTES = 62914560;
	private static final int     LOG_FILE_COUNT = 10;
	private static final boolean ENABLED_FLAG   = true;

	protected static final String CONFIGURE_ARG  = "-configure";

	private String localIp;
	/**
	 * Integer value of the level last applied to a file handler; logMemoryUsageIfDue compares it
	 * with INFO.
	 */
	private static int logLevelValue;
	protected static FileHandler serviceLogHandler;

	static private Runtime runtime;
	static private NumberFormat numberFormat = NumberFormat.getInstance();
	
	
	private static int memoryLogCallCount = 0;
	private static final int MEMORY_LOG_PERIOD = 20; // count of calls between 2 memory logs
	private static int memoryMonitorSleepMillis = 1000; // interval between 2 low memory checks
	protected static final int STARTUP_ERROR_CODE  = -13;
	protected static final int SHUTDOWN_ERROR_CODE = -14;
	
		
	static
	{
		runtime = Runtime.getRuntime();
	}  ;
	
	public static synchronized void collectGarbageIfLowMemory()
	{
		// if the current memory is under a certain threshold, call the garbage collector
		long freeMemory = runtime.freeMemory();
		long totalMemory = runtime.totalMemory();

		// Integer division truncates, so with 150,000,000 bytes free out of 1,000,000,000 the
		// result is 15, which is below 20 and triggers the collection.
		if ((freeMemory * 100) / totalMemory < LOW_MEMORY_PERCENT)
		{
			log(Level.INFO, "Calling garbage collector as the free memory percent dropped under: " +
			                  LOW_MEMORY_PERCENT +
			                  " ( " +  numberFormat.format(freeMemory) + " out of " +
			                    numberFormat.format(totalMemory) + " bytes free )");

			System.gc();
		}
	}

	public static void startMemoryMonitor()
	{
		// The loop ends only once isStopped() is true, which needs releaseResources to set STOPPED
		// or no instance at all.
		new GroupThread(){
			@Override
			
			public void run()
			{
				// run this thread until the server is stopped
				while(!ServerApplication.isStopped())
				{
					// check if the remaining memory is low
					collectGarbageIfLowMemory(); 

					// wait a bit before checking the memory again
					try
					{
						Thread.sleep(memoryMonitorSleepMillis);
					} catch (InterruptedException e)
					{
						// ignore
					}

					// Once the heap has grown past 256 MiB, later checks run every 300 ms instead
					// of every second, and the shorter interval is never reset.
					if (Runtime.getRuntime().totalMemory() > 256 * 1024 * 1024)
					{
						memoryMonitorSleepMillis = 300; // check every 300 milliseconds if memory is low
					}
				} // while running
			}
		}.start();
		
	}

	public static synchronized void logMemoryUsage()
	{
	  boolean noComputeIfLogFine = false;
		// Passing false means only every MEMORY_LOG_PERIOD-th qualifying call writes a log line.
		logMemoryUsageIfDue(noComputeIfLogFine);
	}

	public static int getLogLevelValue()
	{
		return logLevelValue;
	}
	
	public static synchronized void logMemoryUsageIfDue(boolean noComputeIfLogFine)
	{
		// memory usage is logged only when the log level is finer than INFO
		if (logLevelValue >= Level.INFO.intValue()) return;
		
		// a memory log is issued every MEMORY_LOG_PERIOD calls
		// or on every call if noComputeIfLogFine is true
		memoryLogCallCount++;

		if (! noComputeIfLogFine) 
		{
			// With the period at 20, calls 20, 40, 60 and so on get past this check; the other
			// calls return here.
			if (memoryLogCallCount % MEMORY_LOG_PERIOD != 0)
				return;
		}

			long freeMemory = runtime.freeMemory();
			long totalMemory = runtime.totalMemory();

			log(Level.FINE, "Memory usage (bytes) : " + numberFormat.format(freeMemory)
			               + " free out of "  + numberFormat.format(totalMemory));
	}

	protected ServerApplication()
	{
		super();

    showUiEnabled = false;

		projectManager      = ProjectManager.getInstance(this);
		applicationSettings = ApplicationManager.getInstance(this);
	}

	protected boolean isServerRunning ()
	{
		return true;
	}

	public static final void log(String message)
	{
		((ServerApplication) instance).logMessage(message);
	}
	
	protected abstract void logMessage(String message);
	
	protected abstract String getAppName();

	protected abstract Class getMainClass();

	protected abstract String getProductName();


	static String getWelcomeMessage()
	{
	  return    "Welcome to " + ((ServerApplication) instance).getProductName()
	  		    + " v " + ((ServerApplication) instance).getFullVersion() + "!";
	}

	/**
	 * State becomes INITIALIZED before any step runs, so a call that fails part way cannot be
	 * repeated: a second call is refused by the check above.
	 */
	public boolean initialize()
	{
		if(state != STATE_INITIAL)
		{
			log(Level.CONFIG, "Cannot initialize the server: already initialized ");
			return false;
		}
		
		state = STATE_INITIALIZED;

    // set jar name for PatchUpdater
    PatchUpdater.setJarResourceName(getAppName());
    
    // this method sets the static member logDirectory
    initDataDir();

    MonthlyDatabase.initFolder("data");               
    
    // noDebugIfPrevSettings is true, so the handlers start at INFO; this avoids reading
    // serverConfig, which is not loaded yet.
    configureLogging(true, false);
    
    localIp = null;

    try
		{
			localIp = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			log(Level.SEVERE, "Server initialization failed. Cannot get the local host IP address: " + e.getMessage());
			return false;
		}

		try
		{
			loadServerConfig();
		}
		catch (ServerXmlConfigException e)
		{
			log(Level.SEVERE, "Server initialization failed. Cannot load the configuration file: " + e.getMessage());
			return false;
		}

		// After the configuration is loaded, the handlers are set to its level if it differs from
		// the INFO applied during startup; both handlers get the same level.
		if(!serverConfig.getLogLevel().equals(fileLevelName))
		{
		  applyLogLevel(fileHandler, false, false);  // apply log level from configuration file
		  applyLogLevel(serviceLogHandler, false, false);
		}
		
		if(! loadApplicationSettings())
		{
			log(Level.SEVERE, "Server initialization failed. Cannot set up the application settings.");
			return false;
		}

		log(Level.CONFIG, "Server initialized complete");

		return true;
	}

	private void loadServerConfig() throws ServerXmlConfigException
	{
		// server.xml is kept in the data folder, the same directory that holds the log files.
		serverConfig = ServerConfig.getInstance(logDirectory, "server.xml");		

		if( ! serverConfig.configFileExists())
		{
			// create the default config file			
			serverConfig.createDefault(localIp, GetDefaultApplicationServerPort(), "INFO"); 
			log(Level.CONFIG, "Server default configuration file created");
			return;
		}

		serverConfig.load();
		
		// Fix the host from the config file
		if(!serverConfig.getHost().equals(localIp))
		{
			serverConfig.setHost(localIp);
			serverConfig.save();
		}
	}

	/**
	 * Runs once per process: later calls only log a message. debugMode forces FINEST,
	 * noDebugIfPrevSettings forces INFO, and otherwise the level comes from serverConfig.
	 */
	public static void configureLogging(boolean noDebugIfPrevSettings, boolean debugMode )
	{
		if(logger != null) // the logger is already initialized
		{
			log(Level.CONFIG, "The logger is already initialized");
			return; 
		}

		// The second argument of Logger.getLogger is a resource bundle name, here the application
		// class name plus "_en".
		logger = Logger.getLogger("com.evdevel", buildLoggerName());
		// the logger lets everything through; the handlers filter by fileLevelName
		
		logger.setLevel(Level.FINEST); 

		// disable forwarding to parent (JRE logger) 
		logger.setUseParentHandlers(false);

		// configure Apache Commons Logging
		System.setProperty("org.apache.commons.logging.Log",
				"org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
				"true");
		System.setProperty(
				"org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient",
				"off");

		setupMainLogFile(noDebugIfPrevSettings, debugMode);
		setupServiceLogFile(noDebugIfPrevSettings, debugMode);
  }

	private static void setupMainLogFile(boolean noDebugIfPrevSettings, boolean debugMode )
	{
    if(fileHandler != null) 
			return; // one time is enough

		// %g in the pattern is the FileHandler generation number, so the main log rotates across
		// server0.log to server9.log, each capped at LOG_FILE_LIMIT_BYTES and opened in append
		// mode.
		String pattern = logDirectory + File.separator + SERVER_LOG_PATTERN;

    try
    {
      fileHandler = new FileHandler(pattern, LOG_FILE_LIMIT_BYTES, LOG_FILE_COUNT, true);
      fileHandler.setFormatter(new SimpleFormatter());
      logger.addHandler(fileHandler);
      applyLogLevel(fileHandler, noDebugIfPrevSettings, debugMode);
      
    } catch (IOException e)
    {
      log( Level.SEVERE, "Cannot setup logger for : " + pattern, e);
    }
    finally 
		{
			// Runs even if the file handler could not be created, so these components always
			// receive the logger, with or without a file handler.
			PatchUpdater.setLogger(logger);
			ApplicationLogger.setLogger(logger);

		}
	}

	private static void setupServiceLogFile(boolean noDebugIfPrevSettings, boolean debugMode )
	{
		if (serviceLogHandler != null) 
			return; // one time is enough

		String pattern = logDirectory + File.separator + SERVICE_LOG_FILE_NAME;;
		try
		{
			// Unlike the main log, the service log is one appended file with no size limit or
			// rotation.
			serviceLogHandler = new FileHandler(pattern, true);
			serviceLogHandler.setFormatter(new SimpleFormatter());    
			logger.addHandler(serviceLogHandler);
			applyLogLevel(serviceLogHandler, noDebugIfPrevSettings, debugMode);
		} 
		catch (IOException e)
		{
			log( Level.SEVERE, "Cannot setup service logger for : " + pattern, e);
		}
	}

  /**
   * Reattaches the service handler that removeServiceLogHandler may have detached, so shutdown
   * messages reach the service log again.
   */
  private void addServiceLogHandler()
	{
  	if(serviceLogHandler != null)
			logger.addHandler(serviceLogHandler);
	}

	protected void removeServiceLogHandler()
	{
		if(serviceLogHandler != null)
		{
  	  // Flushes first so that buffered records are written to the file before the handler stops
  	  // receiving new ones.
  	  serviceLogHandler.flush();
			logger.removeHandler(serviceLogHandler);
		}
	}

	private static void applyLogLevel(FileHandler handler, boolean noDebugIfPrevSettings, boolean debugMode) 
	{
		// Also updates the shared fileLevelName that initialize compares with the configured
		// level. Level.parse throws IllegalArgumentException for a name it does not recognise.
		fileLevelName = debugMode ? "FINEST" : (noDebugIfPrevSettings ? "INFO" : ((ServerApplication) instance).serverConfig.getLogLevel()); 
		Level fileLevel = Level.parse(fileLevelName);
		
		logLevelValue = fileLevel.intValue();
		handler.setLevel(fileLevel);
	}

	protected abstract String getDefaultDataDir();

	protected abstract String getStoredDataDir();
	
	protected abstract void storeDataDir(String path);
	
	public abstract void CheckAndUnpackDemo();

	
	/**
	 * On non-Windows systems, reads a data folder location left in /tmp,
	 * stores it as the data folder setting and deletes the file.
	 */
	private static void loadDataDirFromFile()
	{
		if( OsDetector.isWindows()) return;

		// Type 0 selects the ".awr" prefix and any other type ".alm", so the file read is, for
		// example, /tmp/.awrdatafolder.txt.
		boolean isAWR = GetApplicationType() == 0;

		File fPref = new File("/tmp", (isAWR ? ".awr" : ".alm") +  "datafolder.txt");
		if(!fPref.exists())  return;
		
	
		String datafolder = null;
		
		try
		{
			datafolder =FileUtils.readFile(fPref).trim();
		}
		catch (IOException exc)
		{
			// On a read failure the file is left in place, so the next startup tries it again.
			AbstractApplication.log(Level.INFO, "Cannot read file " + fPref.getAbsolutePath(), exc);			
			return;
		}
		
		// take the location from the preference file
		((ServerApplication) instance).storeDataDir(datafolder);
		
		// remove the file so the location is applied only once
		fPref.delete();
	}
	
	protected static boolean initDataDir()
	{
	  loadDataDirFromFile();
	  
		// Runs after loadDataDirFromFile, so a folder handed over through /tmp takes effect on
		// this same startup.
		logDirectory = ((ServerApplication)instance).getStoredDataDir();


		if(logDirectory == null) // first run.. 
		{
			logDirectory = getUserPath( ((ServerApplication)instance).getDefaultDataDir());
		  ((ServerApplication)instance).storeDataDir(logDirectory);
		}
		// the server's data root is the application folder its projects are listed from
		SetApplicationFolderPath(logDirectory);

		File logDir = new File(logDirectory); 
		File dataDir = new File(logDir, "data");
		
		// The demo is unpacked only when the folder or its data subfolder is missing; an existing
		// layout is left untouched. Both branches return true.
		if(logDir.exists() && logDir.isDirectory() && dataDir.exists() && dataDir.isDirectory())
		{
			return true;
		}
	  
		logDir.mkdirs();
		dataDir.mkdir();
		((ServerApplication)instance).CheckAndUnpackDemo();

		return true;
	}

	
	/**
	 * On Windows the suffix is appended directly to the first root that is not drive A or B, so
	 * roots A:\ and C:\ with suffix "X" give "C:\X". On other systems the result is "/" + suffix.
	 */
	public static String getUserPath(String suffix)
	{
		String home = null;
		File[] roots = File.listRoots();
		
		if (OsDetector.isWindows())
		{
			for(int i = 0; i < roots.length; i++)
			{
				String decapitalizedRoot = roots[i].getAbsolutePath().toLowerCase();
				// if this is floppy disk, go to next
				if (decapitalizedRoot.charAt(0) == 'a' || decapitalizedRoot.charAt(0) == 'b')
					continue;
				
				// take the first root that is not a floppy disk
				home = roots[i].getAbsolutePath();
				break;
			}
			
			home = (home + suffix);
		}
		else
		{
			home = "/" + suffix   ;
		}
		
		return home;
	}

	private static String buildLoggerName()
	{
		return getAppClass().getName() + "_" + Locale.ENGLISH.getLanguage();
	}

	/**
	 * The caller is blocked until the server thread has either bound its socket or failed, and the
	 * result is true only when the state reached RUNNING.
	 */
	public boolean start2()
	{
		if(state == STATE_RUNNING)
		{
			log(Level.SEVERE, "Cannot start. Server already running on port: " +  serverConfig.getPort());
			return false;
		}
		
		timingEnabled = false;
		boolean lockAcquired = false;

		try
    {
      // tryLock returns null when another process holds the lock on server.lock, so a second
      // server using the same data folder is refused.
      lockAcquired = (acquireServerLock() != null);
      if(! lockAcquired )
      {
        log(Level.SEVERE, "Another " + getProductName() + " instance is already running in the application folder: " + logDirectory );
        System.err.println("Another " + getProductName() + " instance is already running in the application folder: " + logDirectory );

      }
    }
		catch (FileNotFoundException e1)
    {
			log(Level.SEVERE, "Failed acquiring the lock on : " + getLockFilePath() + " ", e1);
    }
		catch (IOException e1)
    {
			log(Level.SEVERE, "Failed acquiring the lock on : " + getLockFilePath() + " ", e1);
    }
		finally
		{
      if(!lockAcquired)
			{
        log(Level.SEVERE, "Cannot start server: missing the lock on : " + getLockFilePath() );
        // A return from finally takes the place of any other outcome, so every failure path,
        // whether a null lock or an IOException, ends here with false.
        return false;
			}
    }

		state = STATE_INITIALIZED;

		// The thread is given this object, and run() on that thread is what moves the state out of
		// INITIALIZED.
		GroupThread serverThread = new GroupThread(this, getProductName());
		serverThread.start();

		// Busy-waits with yield rather than blocking. If the port cannot be bound, run() ends the
		// process with System.exit(1) and the state never changes.
		do
		{
			Thread.yield(); // if the server is still in the initialization state, it waits  for it to come
			                //   up or go down
		}
		while(state == STATE_INITIALIZED);
		
		startMemoryMonitor();
		
		return (state == STATE_RUNNING);
	}
	
	
	
	static public final void stopInstance()
	{
		if(instance != null)
		{
			((ServerApplication) instance).shutdown();
		}
	}

	static public final void stopClientThread(Thread clientThread)
	{
		if(!(clientThread instanceof ServerThread))
			return;
		
		((ServerThread)clientThread).cleanup();
	}
	
	static public final boolean isStopped()
	{
		if(instance != null)
		{
			return ((ServerApplication) instance).state == STATE_STOPPED;
		}
		
		return true;
	}

	private void shutdown()
	{
		boolean wasRunning = state == STATE_RUNNING;
    // STOPPING must be set before the socket is closed: run() reads it to tell a requested stop
    // from an accept error, and releaseResources does nothing in any other state.
    state = STATE_STOPPING;
    addServiceLogHandler();

		if(wasRunning)
		{
			closeServerSocket();
		}
		else
		{
			// If the server never reached RUNNING, no accept loop exists to call releaseResources,
			// so it is called here directly.
			releaseResources();
		}
	}
	
	private boolean closeServerSocket()
	{
		// closing the server socket does this: The server thread will stop
		//waiting for a new connection and the run method will try to release resources
		if(serverSocket != null)
		{
			try
			{
				serverSocket.close();
				// Setting the field to null makes the second call from releaseResources a harmless
				// no-op that returns false.
				serverSocket = null;
				return true;
			}
			catch (IOException e)
			{
				log(Level.SEVERE, "Could not close server socket : ", e);
			}
		}
		
		return false;
	}
	
	private boolean releaseResources()
	{
		// Guards against running twice or outside a stop request: it proceeds only after shutdown
		// has set STOPPING.
		if(state != STATE_STOPPING)
		{
			return false;
		}
		
		writeTimingReport("c:/servertiming.txt");
		
		closeServerSocket();
		ExpiringCache.shutdown();
		projectManager.closeIdleProjects();
		if(applicationStorage != null)
		{
			applicationStorage.save();
		}
		
		boolean result = false;

		try
		{
			releaseServerLock();
			result = true;
		}
		catch (IOException e)
		{
			log(Level.SEVERE, "Could not release server lock : ", e);
		}
		finally
		{
			log(Level.INFO, getProductName() + " v." + getFullVersion() + " stopped.");
			System.out.println(getProductName() + " v." + getFullVersion() + " stopped.");
			
			onStopped();
			
			// Set in finally so the memory monitor and isStopped() see the stop even when the lock
			// release fails.
			state = STATE_STOPPED;
		}

		return result;
	}


	protected abstract void onStopped();

	public void run()
	{
		try
		{
			// A backlog of 0 lets ServerSocket use its default queue length; binding to the
			// configured host limits connections to that interface.
			serverSocket = new ServerSocket(serverConfig.getPort(), 0, InetAddress.getByName(serverConfig.getHost()));
		}
		catch (IOException e)
		{
			log(Level.SEVERE, "Could not listen on port: " +  serverConfig.getPort() + " : " + e.getMessage());
			System.err.println("Could not listen on port: " +  serverConfig.getPort() + " : " + e.getMessage());

			System.exit(1);
		}

    state = STATE_RUNNING;
		log(Level.INFO, getProductName() + " v." + GetVersion() + " started. Listening on port: " +  serverConfig.getPort());
    
    String welcomeMessage = getWelcomeMessage();

		try
		{
			// Each accepted socket gets its own ServerThread sharing the same project manager,
			// settings and configuration. The loop ends when accept throws after shutdown closes
			// the socket.
			for(;state == STATE_RUNNING;)
				new ServerThread(serverSocket.accept(), 
                                      welcomeMessage, 
				                              projectManager, 
				                              applicationSettings, 
				                              serverConfig).start();
		}
		catch (SocketException e)
		{
			// After shutdown has closed the socket, accept throws SocketException; that is
			// expected and not logged.
			if(state == STATE_RUNNING) // otherwise it was a normal stop
			{
				log(Level.SEVERE, "Could not create client thread : ", e);
			}

			return;
		}
		catch (IOException e)
		{
			if(state == STATE_RUNNING) // otherwise it was a normal stop
			{
				log(Level.SEVERE, "Could not create client thread : ", e);
			}
			
			return;
		}
		finally
		{
			// Runs on every exit from the accept loop, but has effect only once shutdown has set
			// STOPPING.
			releaseResources();
		}
	}


	public String BuildSEJarPath()
	{
		return null;
	}

	public String GetGlobalReportsPath(String lang)
	{
		return null;
	}

	
	protected  String getLockFileName()
	{
		return null;
	}
	

	public boolean HasProfessionalLicense()
	{
		return false;
	}

	public void HideSplashScreen()
	{
	}
	

	protected boolean loadApplicationSettings()
	{
		return initStorage(false);
  }

	@Override
	public boolean HasTrialLicense()
	{
		return false;
	}
	
	protected String getLockFilePath()
	{
		return logDirectory + File.separator + LOCK_FILE_NAME;
	}
	
	private FileLock acquireServerLock() throws FileNotFoundException, IOException
	{
		File lockFile = new File(getLockFilePath());
		lockStream = null;

	  try
		{

	    // Opening a FileOutputStream creates the lock file if needed and truncates it; the file's
	    // content is never used, only its lock.
	    lockStream = new FileOutputStream(lockFile);
			serverLock = lockStream.getChannel().tryLock();  
		}
	  catch(OverlappingFileLockException stolen)
		{
	    // the file is already locked by this process: return the existing lock
		}
  	// Returns null both when tryLock found the lock held elsewhere and when the overlap exception
  	// left serverLock unset.
  	return serverLock;
	}

	private void releaseServerLock() throws IOException
	{
		try
		{
			if(serverLock != null)
			{
				// The lock is released before the stream is closed; closing the stream first would
				// release it implicitly.
				serverLock.release();
			}

			if(lockStream != null)
			{
				lockStream.close();
			}
		}
		catch (IOException exc)
		{
			throw exc;
		}
	}

	@Override
	protected void handleConnectionRetry(boolean bQuietIfFailure,
			boolean bQuietIfSuccess)
	{

	}

	public void ShowErrorReport(String stackTrace)
	{

	}

	public static void reloadSettings()
	{
		if(instance == null)
		{
			return;
		}
		
		((ServerApplication)instance).applySettings();
	}

	protected abstract void applySettings();

	@Override
	public int GetInstanceProjectEstimatedWorkersStep1(int wantedWorkers)
	{
		return 0;
	}

	@Override
	public int GetInstanceProjectEstimatedWorkersStep2(int granted)
	{
		return 0;
	}

	@Override
	protected String[] getEmailAndServerValues()
	{
		return null;
	}

	@Override
	public void StopProgress()
	{

	}

	@Override
	protected void notifyUpdateAvailable(String newVersion, boolean autoUpdate)
	{

	}

	public static final AbstractProject createProjectInstance(String projectCode, Object caller) throws ConfigurationException
	{
		// Only the project manager owned by this instance may create projects; any other caller
		// gets an IllegalArgumentException, which is logged and then thrown.
		if(!caller.equals(((ServerApplication)instance).projectManager)) // allowed caller is the project manager
		{
			IllegalArgumentException e =   new IllegalArgumentException("Invalid argument :" + caller + ".");
			log(Level.SEVERE, "Failed creating a project instance : " + e.getMessage());
			throw e;
		}
		return ((ServerApplication)instance).createProject(projectCode);
	}

	protected abstract AbstractProject createProject(String projectCode) throws ConfigurationException;

	static boolean isVersionMatching(String username)
	{
		// The expected string is the build number, a bar and the application version, for example
		// "1234|5.0", compared with the trimmed argument.
		return ( ((ServerApplication) instance).getBuildNumber() 
				+ "|" + GetAppVersion())
				.equals(username.trim());
	}

  static boolean dataFileExists(String filename)
	{
    // Looks only in the data subfolder of logDirectory, the folder initDataDir creates.
    File xmlFile = new File(logDirectory + File.separator + "data" + File.separator + filename);
    if (! xmlFile.exists())
		{
    	return false;
    }

    return true;
	}

	public String getFullVersion() {
		// The patch is appended only when it is non-empty, for example "5.0 build 3", or just
		// "5.0" when there is no patch.
		return GetVersion() + (GetPatchVersion().length() > 0 ? " build " + GetPatchVersion() : "");
	}

	@Override
	protected void updateRemaining(ArrayList retries, String name)
	{
	}}
