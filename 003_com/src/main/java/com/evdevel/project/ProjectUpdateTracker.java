package com.evdevel.project;

import com.evdevel.AbstractApplication;
import com.evdevel.GroupThread;
import com.evdevel.db.DatabaseAccess;
import com.evdevel.db.ProjectListItem;
import com.evdevel.db.TaskProgress;
import com.evdevel.userlogger.UserLogger;

import java.net.InetAddress;

/**
 * Builds and logs project update information.
 */
public class ProjectUpdateTracker {
    /**
     * Current project update and its properties.
     */
    private static TaskProgress currentUpdate;
    
    /**
     * Current multiple update properties.
     */
    private static ProjectListItem currentMultiUpdate;

    /**
     * Estimated values for updates.
     */
    private static int[] estimatedStep1;
    private static int[] estimatedStep2;

    /**
     * Ids of the projects involved in a multiple update.
     */
    private static int[] projectIds;
    
    /**
     * Average time for an update step.
     */
    private static long timePerItem;
    
    /**
     * Number of completed steps.
     */
    private static int completedItems = 0;

    /**
     * Number of completed items in the current project update.
     */
    private static int stepCount = 0;

    /**
     * Total work for the multi-update.
     */
    private static int totalWork = 0;

    /**
     * Last time the update information was logged.
     */
    private static long lastLogTime;

    /**
     * Default timespan for logging the update information.
     */
    private static final long REMOTE_INTERVAL_MS = 30 * 1000;
    private static final long LOCAL_INTERVAL_MS = 10 * 1000;
    public static final long STALE_TIMEOUT_MS = 10 * 60 * 1000;

    /**
     * Saved states.
     */
    private static byte savedState;
    private static byte savedMultiState;

    /**
     * True if all steps of the multi-update were executed.
     */
    private static boolean multiSucceeded;

    /**
     * Current gatherer, used to stop gathering when requested.
     */
    private static AbstractProject gatherer;

    /**
     * User interface mode of the application.
     */
    private static byte uiMode = -1;

    /**
     * The address of this machine.
     */
    private static String localHostAddress;

    /**
     * @return Current interval between saving progress.
     */
    public static long getInterval() {
        // Remote database access logs every 30 seconds, local access every 10 seconds.
        return AbstractApplication.IsRemoteDatabaseAccess() ? REMOTE_INTERVAL_MS : LOCAL_INTERVAL_MS;
    }

    /**
     * @return The start time of the update.
     */
    public static long getCurrentStartTime() {
        if (currentUpdate == null) return -1;
        return currentUpdate.getStartTime();
    }

    /**
     * @return The start time of the multiple update.
     */
    public static long getMultiStartTime() {
        if (currentMultiUpdate == null) return -1;
        return currentMultiUpdate.getStartTime();
    }

    /**
     * Starts logging a single project update.
     *
     * @param projectId    The internal id of the project.
     * @param projectName  The name of the project.
     * @param gatherer     The project that updates data.
     */
    public static synchronized void startUpdate(int projectId, String projectName, AbstractProject gatherer) {
        startUpdate(projectId, projectName, true, gatherer);
    }

    /**
     * Starts logging a single project update.
     *
     * @param projectId    The internal id of the project.
     * @param projectName  The name of the project.
     * @param log          Set to false to keep an update that is already running.
     * @param gatherer     The current project to update.
     */
    public static synchronized void startUpdate(int projectId, String projectName, boolean log,
                                                AbstractProject gatherer) {
        ProjectUpdateTracker.gatherer = gatherer;

        // With log false an update that is already running is kept, but the gatherer above is
        // still replaced first.
        if (!log && currentUpdate != null) return;

        // Completed items are reset only outside a multi-update, so they accumulate across the
        // projects of one multi-update.
        if (currentMultiUpdate == null)
            completedItems = 0;

        stepCount = 0;
        setUiMode(AbstractProject.isUpdateActive());

        long currentTime = System.currentTimeMillis();

        int ets1 = 0;
        int ets2 = 0;

        // Estimates exist only for projects listed in the current multi-update; any other project
        // starts with zero estimates.
        int index = indexOfProject(projectId);
        if (index != -1) {
            ets1 = estimatedStep1[index];
            ets2 = estimatedStep2[index];
        }

        currentUpdate = new TaskProgress(projectId, currentTime, 0, (byte) 0,
            getLocalHost(), AbstractApplication.GetUserProfile().GetUserName(), uiMode,
            currentMultiUpdate == null ? -1 : currentMultiUpdate.getStartTime(), currentTime, ets1, ets2, (byte) 0);
        currentUpdate.setName(projectName);

        if (currentMultiUpdate != null) {
            currentMultiUpdate.setRowIndex(projectId);
            currentMultiUpdate.setEndTime(currentTime);
            currentMultiUpdate.setState((byte) 6);
        }

        AbstractApplication.LogProjectUpdateInfo(currentUpdate, true, currentMultiUpdate, false, null);
        UserLogger.getInstance().logStart(projectName, uiMode);
    }

    /**
     * Marks the current update as either paused or resumed.
     *
     * @param paused   Set to true to pause, false to resume.
     */
    public static synchronized void setPaused(boolean paused) {
        if (currentUpdate == null) return;
        
        if (paused) {
            savedState = currentUpdate.getState();
            if (currentMultiUpdate != null) {
                savedMultiState = currentMultiUpdate.getState();
                currentMultiUpdate.setState((byte) 8);
            }
            applyState((byte) 8);
        } else {
            if (currentMultiUpdate != null) {
                currentMultiUpdate.setState(savedMultiState);
            }
            applyState(savedState);
        }
    }

    /**
     * Sets the number of items in step 1 and makes step 1 the current step.
     *
     * @param totalItems  The number of items in step 1.
     */
    public static synchronized void startStep1(int totalItems) {
        finishStep(totalItems, (byte) 1, estimatedStep1);
    }

    /**
     * Sets the number of items in step 2 and makes step 2 the current step.
     *
     * @param totalItems  The number of items in step 2.
     */
    public static synchronized void startStep2(int totalItems) {
        finishStep(totalItems, (byte) 2, estimatedStep2);
    }

    /**
     * Prepares the next step of the update.
     *
     * @param nextItems      Total new estimated items of work.
     * @param step           Next step, 1 or 2.
     * @param estimatedSteps Estimated steps for the current update step.
     */
    private static void finishStep(int nextItems, byte step, int[] estimatedSteps) {
        if (currentUpdate == null) return;

        if (step == 1) {
            currentUpdate.setPendingUploads(nextItems);
        } else {
            currentUpdate.setPendingDownloads(nextItems);
        }

        int index = indexOfProject(currentUpdate.getTaskId());
        if (index != -1) {
            // The stored estimate is replaced by the real total and total work is adjusted by the
            // difference; an estimate of 40 with 55 real items raises total work by 15.
            int diff = estimatedSteps[index] - nextItems;
            estimatedSteps[index] = nextItems;
            totalWork -= diff;
            updateTimings(System.currentTimeMillis());
        }

        applyState(step);
    }

    /**
     * Changes the current state of the update to idle.
     */
    public static synchronized void setIdle() {
        if (currentUpdate == null) return;
        applyState((byte) 3);
    }

    /**
     * Counts number of step 1 executed tasks.
     * If logs the update information and control if the gatherer should be stopped.
     */
    public static synchronized void beginStep1() {
        beginStep((byte) 1);
    }

    /**
     * Sets the progress of the current update.
     *
     * @param result  The new progress value.
     */
    public static synchronized void setStatus(byte result) {
        if (currentUpdate == null) return;
        currentUpdate.setState(result);
    }

    public static synchronized void beginStep2() {
        beginStep((byte) 2);
    }

    /**
     * Counts one completed item in the specified step.
     * Logs the progress and stops the gather project if requested.
     *
     * @param state  The code of the state to increment.
     */
    private static void beginStep(byte state) {
        if (currentUpdate == null) return;
        completedItems += 1;
        stepCount += 1;

        if (state == 1) {
            currentUpdate.decrementPendingUploads();    
        } else {
            currentUpdate.decrementPendingDownloads();
            currentUpdate.setState(currentUpdate.getPercentComplete());
        }

        int index = indexOfProject(currentUpdate.getTaskId());
        if (index != -1) {
            if (state == 1) {
                estimatedStep1[index]--;
            } else {
                estimatedStep2[index]--;
            }
        }

        long currentTime = System.currentTimeMillis();
        // Progress is logged on the first step and afterwards at most once per interval; other
        // steps still update the state without logging.
        boolean done = lastLogTime == 0 || currentTime - lastLogTime >= getInterval();
        applyStateAndLog(state, done);
    }

    /**
     * Sets the state of the current update to idle.
     */
    public static void resetState() {
        applyState((byte) 3);
    }

    /**
     * Finishes an update.
     *
     * @param success  If true, the user stopped the update.
     */
    public static synchronized void finish(boolean success) {
        finish(success, null);
    }

    /**
     * Finishes an update.
     *
     * @param success  If true, the user stopped the update.
     * @param message  Error message.
     */
    public static synchronized void finish(boolean success, String message) {
        if (currentUpdate == null) return;

        long currentTime = System.currentTimeMillis();
        currentUpdate.setEndTime(currentTime);

        // A user stop maps to 5; otherwise state 0 becomes 7, states 9 and 11 are kept, and any
        // other state becomes 4.
        int state = success ? 5 : currentUpdate.getState() == 0 ? 
            7 : currentUpdate.getState() == 9 ?
            9 : currentUpdate.getState() == 11 ? 
            11 : 4;

        // Without right 6, state 7 is recorded as 12.
        if (state == 7 && !AbstractApplication.GetUserAccessGroup().HasRight(6)) {
            state = 12;
        }

        if (state == 12 || state == 7
              || state == 9) {
            // Zeroing both step totals also subtracts this project's remaining estimates from the
            // multi-update total work.
            startStep1(0);
            startStep2(0);
            currentUpdate.setState((byte) 100);
        } else if (state == 4) {
            currentUpdate.setState((byte) 100);
        }

        applyState((byte) state);

        // In a multi-update, a user stop also ends the whole multi-update even if it is not the
        // last id.
        boolean multiComplete = isLastProject();
        if (currentMultiUpdate != null) {
            if (multiComplete)
                currentMultiUpdate.setState(success ? (byte) 5
                    : (byte) 4);
            else if (success) {
                multiComplete = true;
                currentMultiUpdate.setState((byte) 5);
            }
            multiSucceeded = multiComplete;

            updateTimings(currentTime);
            currentMultiUpdate.setEndTime(currentTime);
            if (multiComplete && !success) {
                currentMultiUpdate.setState((byte) 100);
            }
            AbstractApplication.LogMultipleUpdateInfo(currentMultiUpdate, null);
        }

        UserLogger.getInstance().logResult(currentUpdate.getDisplayName(), message, currentUpdate.getKind(), currentUpdate.getState());

        // Clearing the update makes later calls into this tracker no-ops until the next
        // startUpdate.
        currentUpdate = null;
        if (multiComplete) {
            currentMultiUpdate = null;
        }
    }

    /**
     * Changes project update state to waiting.
     */
    public static synchronized void markWaiting() {
        applyState((byte) 9);
    }

    /**
     * Changes project update state to error.
     */
    public static synchronized void markError() {
        applyState((byte) 11);
    }

    /**
     * Cancels the current update.
     */
    public static synchronized void markCancelled() {
        if (currentUpdate != null) {
            currentUpdate.setResult((byte) 2);
        }
        applyState((byte) 9);
    }

    private static synchronized void applyState(byte state) {
        applyStateAndLog(state, true);
    }

    private static synchronized void applyStateAndLog(byte state, boolean log) {
        if (currentUpdate == null) return;

        currentUpdate.setState(state);
        currentUpdate.setEndTime(System.currentTimeMillis());
        if (currentMultiUpdate != null) {
            currentMultiUpdate.setEndTime(currentUpdate.getEndTime());
            currentMultiUpdate.setRowIndex(currentUpdate.getTaskId());
        }

        // A logging result of 10 stops the gatherer on another thread, so this synchronized call
        // does not wait for it.
        if (log && AbstractApplication.LogProjectUpdateInfo(currentUpdate, currentMultiUpdate, null)
            == 10) {
            stopGatheringAsync();
        }
    }

    /**
     * Starts logging a multiple project update.
     *
     * @param projectIds The array of projects involved in the multi-update.
     * @param progressBusId The id of the business item represented by the multi project.
     * @param title The title of the business item being updated
     * @param projectName The name of the multi project
     */
    public static synchronized void startMultiUpdate(int[] projectIds, int progressBusId, String projectName, String title) {
        multiSucceeded = false;
        totalWork = 0;
        completedItems = 0;
        setUiMode(true);

        long currentTime = System.currentTimeMillis();

        ProjectUpdateTracker.projectIds = projectIds;
        loadEstimates();

        currentMultiUpdate = new ProjectListItem(-1, currentTime, (byte) 0,
            getLocalHost(), AbstractApplication.GetUserProfile().GetUserName(), uiMode, currentTime, (byte) 0, projectName,
                title, progressBusId, 0L);
        AbstractApplication.LogMultipleUpdateInfo(currentMultiUpdate, true, null);
    }

    private static boolean isLastProject() {
        if (currentMultiUpdate == null) return true;
        // Only the last id in the array counts as the final project, so this needs a current
        // update and a non-empty id array.
        return projectIds[projectIds.length - 1] == currentUpdate.getTaskId();
    }

    private static int indexOfProject(int projectId) {
        if (projectIds == null) {
            return -1;
        }

        for (int i = 0; i < projectIds.length; i++) {
            if (projectIds[i] == projectId) return i;
        }

        return -1;
    }

    private static void loadEstimates() {
        // The estimate arrays are parallel to projectIds, with one slot per project.
        estimatedStep1 = new int[projectIds.length];
        estimatedStep2 = new int[projectIds.length];

        for (int i = 0; i < projectIds.length; i++) {
            estimatedStep1[i] = AbstractApplication.GetProjectEstimatedWorkersStep1(projectIds[i]);
            estimatedStep2[i] = AbstractApplication.GetProjectEstimatedWorkersStep2(projectIds[i]);
        }

        for (int i = 0; i < estimatedStep1.length; i++) {
            totalWork += estimatedStep1[i] + estimatedStep2[i];
        }
    }

    /**
     * Logs the update progress to the database using the specified session.
     *
     * @param session  Session to save to.
     */
    public static synchronized void logProgress(DatabaseAccess session) {
        logProgress(session, false);
    }

    public static boolean isRunning() {
        return currentUpdate != null;
    }

    /**
     * Logs the update progress to the database using the specified session.
     *
     * @param session  Session to save to.
     * @param force    Set to true to save progress immediately.
     */
    public static synchronized void logProgress(DatabaseAccess session, boolean force) {
        if (currentUpdate == null) return;

        long currentTime = System.currentTimeMillis();
        if (!force) {
            boolean shouldLog = lastLogTime == 0 || currentTime - lastLogTime >= getInterval();
            if (!shouldLog) return;
        }

        updateTimings(currentTime);
        currentUpdate.setEndTime(currentTime);
        lastLogTime = currentTime;

        if (currentMultiUpdate != null) {
            currentMultiUpdate.setRowIndex(currentUpdate.getTaskId());
            currentMultiUpdate.setEndTime(currentUpdate.getEndTime());
        }

        if (AbstractApplication.LogProjectUpdateInfo(currentUpdate, currentMultiUpdate, session)
            == 10) {
            stopGatheringAsync();
        }
    }

    /**
     * Starts a thread to stop gathering and returns immediately.
     */
    public static void stopGatheringAsync() {
        // Stopping runs on its own thread and reads the gatherer field when the thread runs, not
        // when it is started.
        new GroupThread() {
            public void run() {
                if (gatherer != null) {
                    gatherer.StopGathering();
                }
            }
        }.start();
    }

    /**
     * Logs the current multiple update.
     */
    public static synchronized void logMultipleUpdate() {
        if (currentMultiUpdate != null) {
            currentMultiUpdate.setEndTime(System.currentTimeMillis());
            AbstractApplication.LogMultipleUpdateInfo(currentMultiUpdate, null);
        }
    }

    private static void updateTimings(long currentTime) {
        if (currentUpdate == null) return;

        // The average covers all time since the update started; for example, 60000 ms over 30
        // steps gives 2000 ms per step.
        int timePerStep = stepCount == 0 ? 0
            : (int) (currentTime - currentUpdate.getStartTime()) / stepCount;
        currentUpdate.setChunkSize(timePerStep);

        if (currentMultiUpdate == null) return;

        timePerItem = completedItems == 0 ? 0 : (currentTime - currentMultiUpdate.getStartTime()) / completedItems;
        // Remaining time is the work left times the average; 100 items left at 500 ms gives 50000
        // ms.
        currentMultiUpdate.setLastModified((totalWork - completedItems) * timePerItem);

        // With no known work, progress is 100 only when the multi-update succeeded and 0
        // otherwise.
        currentMultiUpdate.setState(totalWork == 0
            ? (byte) (multiSucceeded ? 100 : 0) : (byte) (100 * completedItems / totalWork));
    }
    
    /**
     * Sets the user interface mode of the application.
     *
     * @param updateActive  Set to true when an update is active.
     */
    public static void setUiMode(boolean updateActive) {
        if (updateActive) {
            // Codes 1 and 3 mean an active update with and without a UI; codes 0 and 2 mean no
            // active update.
            uiMode = AbstractApplication.ShowUI() ? (byte) 1 : (byte) 3;
        } else {
            uiMode = AbstractApplication.ShowUI() ? (byte) 0 : (byte) 2;
        }

        UserLogger.getInstance().setStatusByCode(uiMode);
    }

    /**
     * @return The local address of this machine.
     */
    private static String getLocalHost() {
        if (localHostAddress != null) return localHostAddress;
        // The fallback is set before the lookup, so any failure leaves "localhost" cached and the
        // lookup is never retried.
        localHostAddress = "localhost";
        try {
            localHostAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (Throwable ignored) { }
        return localHostAddress;
    }

    public static void setCurrentState(byte state) {
        if (currentUpdate == null) return;
        currentUpdate.setResult(state);
    }
} //~ End ProjectUpdateTracker.java.
