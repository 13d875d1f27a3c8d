/*
 * Acts as the application database by turning each operation into a text command sent to a remote
 * server over the session inherited from SessionBase. Almost every method follows the same shape:
 * return a neutral value when the session is unavailable, send the command, accept one expected
 * reply type or a string starting with "OK", and otherwise log a localized message and show a
 * server error dialog. Login and user switching first call connectToServer, and getAccessData
 * caches the returned access data in a static field. reconnect and createFile set and clear the
 * lock flags that isFileMissing and isDirty report. Lock commands must be paired by the caller,
 * since the server tracks them.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.LicenseManager;
import com.evdevel.TaggedValue;
import com.evdevel.awrserver.ErrorMessages;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.awrserver.db.LastInsertedRowID;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.ConfigurationListener;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.TransferListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public class RemoteDatabase extends SessionBase implements ApplicationDatabase {

    /**
     * Prefixes every raw SQL write sent by executeQuery and also forms lastInsertedIdQuery. It is
     * static, so all instances share the same command framing.
     */
    private static String sqlPrefix= "sql 1\t";
    /**
     * Built once from sqlPrefix, so the command sent is the prefix followed directly by the word
     * lastInsertedID.
     */
    private static String lastInsertedIdQuery = sqlPrefix+"lastInsertedID";
    /**
     * The single query object used for every read. executeQuery fills it before a read and resets
     * it in its finally block, so its contents are meaningful only for the duration of one call.
     */
    private static SQLQuery sqlQuery = new SQLQuery(1);
    /**
     * Holds the object most recently built by getInstance. clearInstance sets it back to null.
     */
    private static RemoteDatabase instance;

    /**
     * Receives configuration errors and messages. When it is null, reportError logs and shows the
     * dialog itself. It is set through setSettings.
     */
    private ConfigurationListener handler;
    /**
     * Set to true only after the server replies OK to "begin app" in reconnect, and set back to
     * false only after an OK reply to "end app" in createFile. isFileMissing returns it.
     */
    private boolean locked = false;
    /**
     * Records whether the lock taken by reconnect was exclusive. It is cleared together with
     * locked, and isDirty returns it.
     */
    private boolean exclusiveLock = false;
    /**
     * Holds the last access data returned by a successful login. Because it is static, it survives
     * when getInstance replaces the instance. getAccessData returns it when it reuses an active
     * session for the same user.
     */
    private static ServerAccessData cachedAccess;


    /**
     * Passes the error to the listener. It does nothing when no listener is set.
     */
    public void reportConfigError(ConfigurationException ex)
    {
        if(handler != null)
            handler.onConfigurationError(ex);
    }

    /**
     * A null exception means nothing to report, which lets the finally blocks call this method
     * unconditionally. With a listener, only the localized text reaches it and the exception
     * detail is dropped. Without one, the exception message is appended after a colon and logged
     * at getLogLevel, then the generic server error dialog is shown. For example, "X" plus the
     * message "refused" logs "X:refused".
     */
    private void reportError(Exception ex,String localizedMsg)
    {
        if(ex == null) return;
        if(handler != null)
        {
                        handler.onMessage(localizedMsg);
        }
        else
        {
            String msg = ex.getMessage();
            AbstractApplication.log(getLogLevel(), localizedMsg + (msg!=null?":"+msg:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
    }

    /**
     * A static helper that delegates straight to RemoteClient.connect. It does not touch the
     * current instance or its session.
     */
    public static TaggedValue lookup(String host,int port)
    {
        return RemoteClient.connect(host,port);
    }

    /**
     * Closes the previous instance, if any, and creates a new one.
     */
    public static ApplicationDatabase getInstance() throws ConfigurationException {
        // Both branches build a fresh object with reset false. close in this class only returns
        // true, so the replaced object is simply dropped once its reference is overwritten.
        if(instance == null)
        {
            instance = new RemoteDatabase(false);
        }
        else
        {
            instance.close();
            instance = new RemoteDatabase(false);
        }
        return instance;
    }

    /**
     * register must run before connectTo, which uses the application's configured host and port.
     * Any unknown-host, socket, I/O or configuration exception is wrapped into a single
     * ConfigurationException with code 4, and its message names the session's host and port. An
     * unchecked exception leaves e null, so it propagates unchanged.
     */
    private void connectToServer() throws ConfigurationException {
        register();
        Exception e = null;
        try
        {
            getSession().connectTo(AbstractApplication.GetApplicationServer(),
                    AbstractApplication.GetApplicationServerPort()
            );
        }
        catch (UnknownHostException e0){e=e0;}
        catch (SocketException e1){e=e1;}
        catch (IOException e2){e=e2;}
        catch (ConfigurationException e3){e=e3;}
        finally
        {
            if(e!=null)
            {
                throw new ConfigurationException(
                        "Failed to connect to the AWR server host " +
                                getSession().getHost()
                                +" and port " + this.getSession().getPort() +" : "
                                +e.getMessage()
                        , 4);
            }
        }
    }

    /**
     * The reset flag is passed straight to SessionBase. getInstance always passes false.
     */
    protected RemoteDatabase(boolean reset) throws ConfigurationException
    {
        super(reset);
    }

    /**
     * After this call, the next getInstance takes the first branch and does not call close on an
     * old object.
     */
    protected void clearInstance()
    {
        instance =null;
    }

    /**
     * Always reports the remote database as not configured.
     */
    @Override
    public boolean isConfigured()
    {
        return false;
    }

    /**
     * Reports the application-lock flag that reconnect sets and createFile clears.
     */
    public boolean isFileMissing() {
        return locked;
    }

    /**
     * Reports whether the application lock currently held was taken in exclusive mode.
     */
    @Override
    public boolean isDirty()
    {
        return exclusiveLock;
    }

    /**
     *
     * Acquires the application lock on the server, exclusive if requested.
     *
     * The lock is released when createFile is called.
     */
    @Override
    public void reconnect(boolean exclusive)
            throws FileNotFoundException, IOException, ConfigurationException
    {
        // When the session is unavailable, it returns silently with both flags unchanged.
        // IOException and ConfigurationException from sendCommand are not caught here and reach
        // the caller.
        if(!getSession().isAvailable()) return;

        Exception e = null;
        try{
            // The "begin" commands pass true as the second argument of sendCommand, and the
            // matching "end" commands pass false.
            Object res = this.getSession().sendCommand(exclusive?"begin app exclusive":"begin app",true,this);
            // Any reply starting with OK counts as success, including an OK followed by extra
            // text. The return still runs the finally block, but e is null there, so nothing is
            // logged.
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                locked = true;
                exclusiveLock =exclusive;
                return;
            }
            // A reply that is not OK is logged with the reply text appended, and the flags stay as
            // they were. No exception reaches the caller in this case.
            AbstractApplication.log(getLogLevel(),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.acqlock")+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e1){e=e1;}
        finally {
            // Only ClassNotFoundException and LockException are reported here, because the other
            // checked exceptions are thrown out of the method.
            if(e != null)
            {
                String msg = e.getMessage();
                AbstractApplication.log(getLogLevel(),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.acqlock")+
                        (msg!=null?" : "+msg:""));
                AbstractApplication.DisplayServerErrorMessage("");
            }
        }

    }

    /**
     *
     * Releases the lock that was acquired earlier.
     */
    @Override
    public void createFile() throws IOException, ConfigurationException {
        // It mirrors reconnect. The command "end app" clears both flags on an OK reply, and any
        // other reply leaves them set.
        if(!getSession().isAvailable()) return;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("end app",false,this);
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                locked = false;
                exclusiveLock = false;
                return;
            }
            AbstractApplication.log(getLogLevel(),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.rlslock")+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e1){e=e1;}
        finally {
            if(e != null)
            {
                String msg = e.getMessage();
                AbstractApplication.log(getLogLevel(),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.rlslock")+
                        (msg!=null?" : "+msg:""));
                AbstractApplication.DisplayServerErrorMessage("");
            }
        }
    }

    /**
     *
     * Asks the server to switch the session to the given user.
     * Return true if the user was changed, false otherwise.
     */
    public boolean isProjectPresent(String origUser) throws ConfigurationException {

        // connectToServer sits outside the try, so a connection failure is thrown to the caller
        // rather than logged.
        connectToServer();
        if(!isSessionActive())
            return false;

        // When the active profile already has this user name, it returns false without sending
        // anything, though the connection was still made above.
        if(AbstractApplication.GetUserProfile() != null
                && AbstractApplication.GetUserProfile().GetUserName().equals(origUser)
                )
        {
            //no need to change the user since this is already the active session
            return false;
        }

        if(!getSession().isAvailable()) return false;

        Exception e2 = null;
        try{
            // Unlike most commands, this one needs the reply to equal "OK" exactly. For example, a
            // reply of "OK done" falls through, is logged as a failure, and the method returns
            // false.
            Object res = this.getSession().sendCommand("changeUser "+origUser,false,this);
            if(res instanceof String && ((String) res).equals("OK"))
            {
                return true;
            }
            AbstractApplication.log(getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.changeuser",origUser)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e3){e2=e3;}
        catch(ClassNotFoundException e5){e2=e5;}
        catch(LockException e1){e2=e1;}
        catch(ConfigurationException e4){e2=e4;}
        finally {
            if(e2 != null)
            {
                String msg2 = e2.getMessage();
                AbstractApplication.log(getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.changeuser",origUser)+(msg2!=null?" : "+msg2:""));
                AbstractApplication.DisplayServerErrorMessage("");
            }
        }
        return false;


    }

    /**
     *
     * Logs in with the client db version, the app version, the user name, the password and the license id.
     * Returns the ServerAccessData on success, one holding only an error message for some failures, null otherwise.
     */
    public ServerAccessData getAccessData(String userName, String password)
            throws ConfigurationException {

        // Reuse requires an active session plus the same user name and a password equal to the
        // stored encrypted password. A caller must therefore pass the password in the same form
        // the profile stores it.
        if(isSessionActive() )
        {

                //reuse the current session
                if(
                        AbstractApplication.GetUserProfile() != null &&
                                AbstractApplication.GetUserProfile().GetUserName().equals(userName)  &&
                                AbstractApplication.GetUserProfile().GetEncPassword().equals(password)
                        )
                {
                    // When no login has been cached yet, it builds access data from the current
                    // profile and access group, with a null message.
                    return cachedAccess!=null?
                            cachedAccess
                            :
                            new ServerAccessData(AbstractApplication.GetUserProfile(), AbstractApplication.GetUserAccessGroup(),null);
                }
                //invalidate the current session and continue
                else
                {
                    // A different user or password logs the current session out and disconnects
                    // before the fresh login below.
                    reset();
                }
        }

        // A connection failure propagates as a ConfigurationException. Once connected, an
        // unavailable session yields null.
        connectToServer();
        if(!getSession().isAvailable()) return null;

        Exception e3 = null;
        try{
            // The command has the form "login" followed by the client DB version, a "|", the app
            // version, then the user name, the password and the license id, each separated by a
            // tab. Unlike most commands, it passes null as the last argument instead of this
            // object.
            Object res = this.getSession().sendCommand(
                    "login "+AbstractApplication.GetClientDbVersion()
                    +"|"+AbstractApplication.GetAppVersion()+'\t'+
                            userName
                    +'\t'+password
                    +'\t'+LicenseManager.getLicenseId()
                    ,
                    true,
                    null
            );
            int code = -1;
            if(res instanceof ServerAccessData)
            {
                // Only a ServerAccessData reply is a successful login. It detaches with true,
                // caches the reply and returns it.
                detach(true);
                cachedAccess = (ServerAccessData)res;
                return (ServerAccessData)res;
            }
            if(res instanceof String)
            {
                // When parseFailedCode cannot extract a code and returns -1, the method returns
                // null without logging.
                code = RemoteClient.parseFailedCode(res);
                if(code==-1)return null;

                AbstractApplication.log(getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.login",userName)+
                        " : " + res);
                // For codes 40, 39, 41 and 13, the login failure is logged but no error dialog is
                // shown.
                if(code!=-1 && code != 40 && code != 39 && code != 41 && code != 13)
                {
                    AbstractApplication.DisplayServerErrorMessage("");
                }
                if(code != -1)
                {
                    AbstractApplication.log(getLogLevel(),
                            LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.login",userName)+ res);
                }
                String msg = null;
                // Codes 40, 39 and 41 return access data that holds only a message, with a null
                // profile and group. Code 40 appends the localized version hint, which is
                // formatted with the app version, to the ErrorMessages text. Any other code, for
                // example 13, falls through and returns null.
                if(code==40)
                {
                    msg = ErrorMessages.errorMessage(code)+ "\n"+
                            LocalizedStrings.format(AbstractApplication.getResourceBundle(),
                                    "srv.err.invalidclientdbversion1",AbstractApplication.GetAppVersion()
                            )
                    ;
                }
                else if(code==39 || code == 41)
                {
                    msg = ErrorMessages.errorMessage(code);
                }
                if(msg != null)
                    return new ServerAccessData(null,null,msg);
            }
        }
        catch(IOException e11){e3=e11;}
        catch(ClassNotFoundException e11){e3=e11;}
        catch(LockException e11){e3=e11;}
        catch(ConfigurationException e4){e3=e4;}
        finally {
            // Only exceptions caught above are logged here. A reply that is neither a string nor
            // access data, including null, reaches the final return with no log.
            if(e3 != null)
            {
                String msg = e3.getMessage();
                AbstractApplication.log(getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.login",userName)+
                        (msg!=null?" : "+msg:""));
                AbstractApplication.DisplayServerErrorMessage("");
            }
        }

            return null;
    }

    /**
     *
     * Logs out of the current session and disconnects.
     *
     */
    public void reset() {

        // It does nothing when there is no active session. A session that is active but not
        // connected is only detached, with no logout sent.
        if(!isSessionActive())return;
        if(!getSession().isConnected())
        {
            detach(false);
            return;
        }

        Exception e3 = null;
        try{
            // This early return and the OK return below still run the finally block, so the
            // session is always disconnected once it was found connected.
            if(!getSession().isAvailable()) return;

            // A reply is only checked for being exactly "OK". Whatever it is, the disconnect in
            // the finally block follows.
            Object res = this.getSession().sendCommand("logout",false,null);
            if(res instanceof String && ((String) res).equals("OK"))
            {
                return;
            }
            AbstractApplication.log(getLogLevel(),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.logout")+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e){e3=e;}
        catch(ClassNotFoundException e1){e3=e1;}
        catch(LockException e2){e3=e2;}
        catch(ConfigurationException e4){e3=e4;}
        finally {
            getSession().disconnect();
            if(e3 != null)
            {
                String msg = e3.getMessage();
                AbstractApplication.log(getLogLevel(),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.logout")+
                        (msg!=null?" : "+msg:""));
                AbstractApplication.DisplayServerErrorMessage("");
            }
        }
    }

    /**
     * Closing needs no work here and always reports success.
     */
    public boolean close() {
        return true;
    }

    /**
     * Passes a null result set, so executeQuery takes the write path and sends the SQL as a plain
     * command.
     */
    void executeUpdate(String sql) throws ConfigurationException {
        executeQuery(sql,(AbstractResultSet) null);
    }

    /**
     * It ignores null or empty SQL, and it ignores any call while the session is unavailable.
     * ConfigurationException is not caught here and reaches the caller.
     */
    void executeQuery(String sql,AbstractResultSet resultSet) throws ConfigurationException {
        if(sql==null || sql.length()==0) return;
        if(!getSession().isAvailable()) return;

        Exception e = null;
        try{
            // A read fills the shared static query object with the SQL and the target result set
            // before sending.
            if(resultSet != null)
            {
                this.sqlQuery.SetSqlSelect(sql);
                this.sqlQuery.SetResultSet(resultSet);
            }

            // A read goes through the session's executeQuery with the filled query object. A write
            // sends the prefixed text, for example "sql 1\tDELETE FROM t".
            Object res = resultSet !=null? //read or write

                getSession().executeQuery(sqlQuery,this)
                :
                getSession().sendCommand(sqlPrefix+sql,false,this);


            // A read succeeds when the reply is a result set. A reply that equals "OK" exactly is
            // also accepted, whether the call was a read or a write.
            if(resultSet != null && res instanceof AbstractResultSet)
                return;

            if(res instanceof String && ((String) res).equals("OK"))
                return;

            AbstractApplication.log(getLogLevel(),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.sql")+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e3){e=e3;}
        catch(LockException e2){e=e2;}
        finally {
            // The shared query object is reset on every read path, including failures, so the next
            // read starts clean.
            if(resultSet != null)
            {
                this.sqlQuery.Reset();
            }
            if(e != null)
            {
                String msg = e.getMessage();
                AbstractApplication.log(getLogLevel(),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.sql")+
                        (msg!=null?" : "+msg:""));
                AbstractApplication.DisplayServerErrorMessage("");
            }
        }
    }

    /**
     * It returns -1 when the session is unavailable, when the reply is not a LastInsertedRowID, or
     * when an exception is caught. Callers therefore cannot tell -1 from a real id without
     * checking the logs. ConfigurationException propagates to the caller.
     */
    int getLastInsertedId() throws ConfigurationException {

        if(!getSession().isAvailable()) return -1;


        Exception e = null;
        try{
            Object res = this.getSession().sendCommand(lastInsertedIdQuery,false,this);
            if(res instanceof LastInsertedRowID)
                return ((LastInsertedRowID)res).GetID();

            AbstractApplication.log(getLogLevel(),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.lastinsertid")+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        finally {
            if(e != null)
            {
                String msg = e.getMessage();
                AbstractApplication.log(getLogLevel(),
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.lastinsertid")+
                        (msg!=null?" : "+msg:""));
                AbstractApplication.DisplayServerErrorMessage("");
            }
        }
            return -1;


    }

    /**
     * There is no remote version of this listing, so it always returns null.
     */
    @Override
    public java.util.ArrayList listBetween(JulianDay t0,JulianDay t1)
    {
        return null;
    }

    /**
     * Committing is a no-op here, and so is connect below.
     */
    @Override
    public void commit() {
    }

    @Override
    public void connect(boolean nWaitForAdmin) throws ConfigurationException
    {
    }

    /**
     * There is no local file behind this database, so the path is null. The fixed answers that
     * follow are true for isOpen and false for isConnected and isReadOnly.
     */
    @Override
    public String getFilePath()
    {
        return null;
    }

    @Override
    public boolean isOpen()
    {
        return true;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    /**
     * A configuration failure during login goes to the listener twice: once as a configuration
     * error and once as a message through reportError.
     */
    @Override
    public void setProjectOwner(String userName, String password)
    {
        ServerAccessData access = null;
        try{
            access = getAccessData(userName,password);
        }
        catch(ConfigurationException e1)
        {
            reportConfigError(e1);
            reportError(e1,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.loadlastuser")
            );
        }
        // The user and group are replaced even on failure. With a null result they become null,
        // and with an error-only result they become its null profile and group. LicenseManager
        // also receives the result, even when it is null.
        AbstractApplication.SetUser(access!=null?access.GetUserProfile():null);
        AbstractApplication.SetUserAccessGroup(access!=null?access.GetAccessGroup():null);
        LicenseManager.updateServerLicense(access);
    }

    /**
     * Always reports ready.
     */
    @Override
    public boolean isReady2() {
        return true;
    }

    @Override
    public boolean addProject(String folder,String renameFolder,
                              TransferListener iface,String folder2)
    {

        // The command carries folder alone. The method returns true only for a reply starting with
        // OK.
        if(!getSession().isAvailable()) return false;

        Exception e = null;

        try{
            Object res = this.getSession().sendCommand("backupProject "+folder,false,this);
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                return true;
            }
            AbstractApplication.log(getLogLevel(),
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.backup",folder)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            // Because reportError ignores null, this call is harmless on the success and
            // plain-failure paths.
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.backup",folder)
            );
        }

            return false;
    }
    /**
     * List all the existing project backups.
     */

    public java.util.ArrayList listVersions(String project)
    {

        // Sends "listBackups" with no project name. Success requires an ArrayList reply, and any
        // other reply yields null.
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("listBackups",false,this);
            if(res instanceof java.util.ArrayList)
            {
                return (java.util.ArrayList)res;
            }
            // The reply is appended after ": " with no null check, so a null reply is logged as
            // the text "null".
            AbstractApplication.log(getLogLevel(),
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.listbackups")+": "+res);
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.listbackups")
            );
        }
        return null;
    }

    /**
     * Restore the project into a temp table
     */

    public boolean addFile(String key,String lock,String user,int foobar)
    {
        // The command is "restoreBackupToTemp", then key and user separated by a tab. Failures
        // here are logged at SEVERE rather than at getLogLevel.
        if(!getSession().isAvailable()) return false;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("restoreBackupToTemp "+key+'\t'+user,false,this);
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                return true;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.restoretotemp",key)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.restoretotemp",key)
            );
        }

            return false;
    }


    @Override
    public boolean hasFlag(String key,int foobar)
    {
        // It returns false when the session is unavailable.
        if(!getSession().isAvailable()) return false;

        Exception e = null;
        try{
            // A reply starting with OK gives true. A reply starting with TooManyDays gives false
            // without any log or dialog. Anything else is logged and also gives false, so the
            // return value alone cannot tell a refusal from an error.
            Object res = this.getSession().sendCommand("tempProjectCanBeRestored "+key,false,this);
            if(res instanceof String){
                if(((String) res).startsWith("OK"))
                    return true;
                else if(((String) res).startsWith("TooManyDays"))
                    return false;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.restoretempprj",key)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.restoretempprj",key)
            );
        }

            return false;
    }


    @Override
    public boolean checkProject(String key,String lock,int foobar)
    {
        if(!getSession().isAvailable()) return false;

        Exception e = null;
        try{

            // Sends "restoreProjectFromTemp", then key and lock separated by a tab.
            Object res = this.getSession().sendCommand("restoreProjectFromTemp "+key+'\t'+lock,false,this);
            if(res instanceof String){
                // Any string reply that starts with neither OK nor Failed is shown to the user in
                // a warning dialog with lock and the reply, and the method returns false without
                // logging. For example, a reply of "InUse" shows the dialog, while "Failed 5"
                // takes the logged error path.
                if(((String) res).startsWith("OK"))
                    return true;
                else if (!((String) res).startsWith("Failed"))
                {
                    JOptionPane.showMessageDialog(AbstractUserInterface.getParentFrame(),
                            LocalizedStrings.format(AbstractApplication.getResourceBundle(),"cannot.overwrite.project",lock,res),
                            LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"warning"),
                            JOptionPane.WARNING_MESSAGE);
                    return false;
                }

            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.restorefromtemp",lock,key)+": "+res);
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.restorefromtemp",lock,key)
            );
        }

            return false;
    }

    /**
     * List all the style files
     */

    public java.util.ArrayList listProjects()
    {
        // Sends "listStyles" with null as the last argument. An ArrayList reply is returned as
        // received, and anything else gives null.
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("listStyles",false,null);
            if(res instanceof java.util.ArrayList)
            {
                return (java.util.ArrayList)res;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.liststyles")+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.liststyles")
            );
        }
            return null;
    }

    public java.util.ArrayList listFiles(String key)
    {
        // Sends "listStyleContent" followed by key. Any reply other than an ArrayList gives null.
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("listStyleContent "+key,false,null);
            if(res instanceof java.util.ArrayList)
            {
                return (java.util.ArrayList)res;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.getstylecontent",key)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.getstylecontent",key)
            );
        }

            return null;
    }


    public FileContentResult getFileContent(String key, String filename)
    {
        // Sends "getFileContent", then key and filename separated by a tab. Only a
        // FileContentResult reply is returned.
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("getFileContent "+key+'\t'+filename,false,null);
            if(res instanceof FileContentResult)
            {
                return (FileContentResult)res;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.getstyle",key,filename)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.getstyle",key,filename)
            );
        }

            return null;

    }

    public FileContentResult getStatus(String fname)
    {
        // Sends "getBackupFile" followed by the file name. Only a FileContentResult reply is
        // returned, and everything else gives null.
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("getBackupFile "+fname,false,null);
            if(res instanceof FileContentResult)
            {
                return (FileContentResult)res;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.getfile",fname)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.getfile",fname)
            );
        }

            return null;
    }

    public void setFlag(String key,int foobar)
    {
        // Sends "deleteTempRestoreFolder" followed by key. There is no return value, so a failure
        // shows only in the log, the dialog or the listener.
        if(!getSession().isAvailable()) return;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("deleteTempRestoreFolder "+key,false,null);
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                return;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.delrestorefld",key)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.delrestorefld",key)
            );
        }
    }

    /**
     * This overload sends "createErrorReportZipFile" followed by key and logs failures at WARNING.
     * The reply is always appended after " : ", even when it is null.
     */
    public FileContentResult getFileContent(String key)
    {
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("createErrorReportZipFile "+key,false,this);
            if(res instanceof FileContentResult)
            {
                return (FileContentResult)res;
            }
            AbstractApplication.log(Level.WARNING,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.errreport",key)+" : "+res);
            AbstractApplication.DisplayServerErrorMessage("");

        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.errreport",key)
            );
        }

            return null;
    }

    /**
     * List the project names, all of them if the flag is set
     */

    public java.util.ArrayList listAllProjects(boolean allowEmpty)
    {

        // The flag chooses the command: "listAllProjects" when it is true, and "listProjects"
        // otherwise.
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand(
                    allowEmpty?"listAllProjects":"listProjects",
                    false,this);
            if(res instanceof java.util.ArrayList)
            {
                return (java.util.ArrayList)res;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.listprjnames")+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");

        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.listprjnames")
            );
        }

            return null;

    }


    public DeleteProjectStatus deleteProject(String project)
    {

        // Returns the server's DeleteProjectStatus as received. Any other reply, or any failure,
        // gives null.
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("deleteProject "+project,false,this);
            if(res instanceof com.evdevel.awrserver.db.DeleteProjectStatus)
            {
                return (com.evdevel.awrserver.db.DeleteProjectStatus)res;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.delprj",project)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.delprj",project)
            );
        }

            return null;

    }

    public RenameProjectStatus renameProject(
            String oldName,String newName,boolean duplicate)
    {

        // Null comes back both when the session is unavailable and when the server fails.
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            // The verb depends on duplicate. For example, duplicate true with "A" and "B" sends
            // "duplicate A" followed by a tab and "B".
            Object res = this.getSession().sendCommand(
                    (duplicate?"duplicate":"rename")
                            +' '+oldName+'\t'+newName,
                    false,this);
            if(res instanceof com.evdevel.awrserver.db.RenameProjectStatus)
            {
                return (com.evdevel.awrserver.db.RenameProjectStatus)res;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.renprj",oldName)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.renprj",oldName)
            );
        }

            return null;
    }

    public final long getTimestamp(String projectName) {

        // The command asks for the project size. Both an unavailable session and any failure
        // return -1.
        if(!getSession().isAvailable()) return -1;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("getProjectSize "+projectName,false,this);
            if(res instanceof Long)
            {
                // The Long reply is narrowed with intValue before widening back to long, so values
                // beyond the int range wrap. For example, 3,000,000,000 comes back as
                // -1,294,967,296.
                return ((Long)res).intValue();
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.prjsize",projectName)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.prjsize",projectName)
            );
        }

            return -1;

    }

    public final void lockUpdateFile(String projectName) throws FileNotFoundException, IOException {

        // projectName is used only in the log text. "begin update" is sent without it. IOException
        // from sendCommand is not caught and reaches the caller.
        if(!getSession().isAvailable()) return ;

        Exception error = null;
        try{
            // Acquire and release must pair with unlockUpdateFile's "end update"; neither checks a local
            // flag, so the server alone tracks the state.
            Object res = this.getSession().sendCommand("begin update",true,this);
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                return;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.acqupdlock",projectName)
                            +(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(ClassNotFoundException e3){error=e3;}
        catch(LockException e){error=e;}
        catch(ConfigurationException e4){error=e4;reportConfigError(e4);}
        finally{
            reportError(error,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.acqupdlock",projectName)
            );
        }

    }

    /**
     * Sends "end update" with no project name. A reply that is not OK is logged, and no exception
     * reaches the caller.
     */
    public final void unlockUpdateFile(String projectName) throws IOException {
        if(!getSession().isAvailable()) return ;

        Exception error = null;
        try{
            Object res = this.getSession().sendCommand("end update",false,this);
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                return;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.rlsupdlock",projectName)
                            +(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(ClassNotFoundException e3){error=e3;}
        catch(LockException e){error=e;}
        catch(ConfigurationException e4){error=e4;reportConfigError(e4);}
        finally{
            reportError(error,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.rlsupdlock",projectName)
            );
        }

    }

    /**
     * It returns false only when the session is unavailable or the server gives failure code 30.
     */
    public final boolean isUpdateFileLocked(String projectName) {

        if(!getSession().isAvailable()) return false;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("isUpdating "+projectName,false,this);
            if(res instanceof String ){
                // A reply starting with OK means an update is running. Failure code 30 means none
                // is running.
                if(((String) res).startsWith("OK"))
                    return true;
                else if (RemoteClient.parseFailedCode(res) == 30)
                    return false;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.checkupdlock",projectName)
                            +(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.checkupdlock",projectName)
            );
        }

            // Any other reply, and any caught exception, ends here and reports the project as
            // locked.
            return true;

    }

    /**
     * Unlike the update lock, this command names the project: "begin backuprestore" followed by
     * the name. It must be matched by unlockBackupFile or clearEntry.
     */
    public final void lockBackupFile(String projectName) throws IOException, FileNotFoundException {
        if(!getSession().isAvailable()) return ;

        Exception error = null;
        try{
            Object res = this.getSession().sendCommand("begin backuprestore "+projectName,true,this);
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                return;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.acqbrlock",projectName)
                            +(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(ClassNotFoundException e3){error=e3;}
        catch(LockException e){error=e;}
        catch(ConfigurationException e4){error=e4;reportConfigError(e4);}
        finally{
            reportError(error,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.acqbrlock",projectName)
            );
        }

    }

    @Override
    public final boolean isBackupFileLocked(String projectName) {

        // The logic matches isUpdateFileLocked, but here failure code 61 is the only reply that
        // returns false apart from an unavailable session.
        if(!getSession().isAvailable()) return false;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("isBackupRestoring "+projectName,false,this);
            if(res instanceof String){
                if(((String) res).startsWith("OK"))
                    return true;
                else if (RemoteClient.parseFailedCode(res) == 61)
                    return false;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.checkbrlock",projectName)+
                     (res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.checkbrlock",projectName)
            );
        }

            // An unrecognised reply or a caught exception is treated as locked.
            return true;
    }

    /**
     * Releases the backup/restore lock of the project (FileStore.unlockBackupFile, as LocalLockManager
     * does locally): the server's "end backuprestore", which clearEntry sends.
     */
    public final void unlockBackupFile(String projectName) throws IOException {
        clearEntry(projectName);
    }

    @Override
    public final void clearEntry(String filename) throws IOException  {
        // Sends "end backuprestore" followed by the given name, and treats a reply starting with
        // OK as released. IOException from sendCommand is not caught and reaches the caller.
        if(!getSession().isAvailable()) return ;

        Exception error = null;
        try{
            Object res = this.getSession().sendCommand("end backuprestore "+filename,false,this);
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                return;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.rlsbrlock",filename)
                            +(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(ClassNotFoundException e3){error=e3;}
        catch(LockException e){error=e;}
        catch(ConfigurationException e4){error=e4;reportConfigError(e4);}
        finally{
            reportError(error,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.rlsbrlock",filename)
            );
        }

    }

    /**
     * Always returns -1 without contacting the server, despite the exception it declares.
     */
    public int getSize(String filename) throws SQLite.Exception   {
        return -1;
    }

    @Override
    public boolean isEmpty()  {

        // Sends "updatestyles". It returns true only for a reply starting with OK.
        if(!getSession().isAvailable()) return false;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("updatestyles",false,this);
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                return true;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.updstyles")+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.updstyles")
            );
        }

            return false;
    }

    @Override
    public void removeEntry(String licenseId)   {
        // Sends "saveServerLicenseID" followed by the id. A ConfigurationException caught here is
        // not passed to the listener.
        if(!getSession().isAvailable()) return ;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("saveServerLicenseID "+licenseId,false,this);
            if(res instanceof String && ((String) res).startsWith("OK"))
            {
                return;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.setlicense",licenseId)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;}
        finally{
            // Failures caught as exceptions are logged at getLogLevel, while a reply that is not
            // OK is logged at SEVERE above.
            if(e != null)
            {
                String msg = e.getMessage();
                AbstractApplication.log(getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.setlicense",licenseId)+
                        (msg!=null?" : "+msg:""));
                AbstractApplication.DisplayServerErrorMessage("");
            }
        }


    }

    public void saveServerTrialLicense(String licenseKey) {
        if(!getSession().isAvailable()) return ;

        Exception e = null;
        try{
            // Only a ServerAccessData reply is a success. Any string reply, even one starting with
            // OK, is logged as a failure.
            Object res = this.getSession().sendCommand("saveServerTrialLicense "+licenseKey,false,this);
            if(res instanceof ServerAccessData)
            {
                // The server license is updated before the storage caches are invalidated, so any
                // reload that follows sees the new license.
                LicenseManager.updateServerLicense((ServerAccessData)res);
                AbstractApplication.GetApplicationStorage().invalidateCaches();
                return;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.settriallicense",licenseKey)+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;}
        finally{
            if(e != null)
            {
                String msg = e.getMessage();
                AbstractApplication.log(getLogLevel(),
                        LocalizedStrings.format(AbstractApplication.getResourceBundle(),"remote.app.db.err.settriallicense",licenseKey)+
                        (msg!=null?" : "+msg:""));
                AbstractApplication.DisplayServerErrorMessage("");
            }
        }
    }

    /**
     * This getter and setSettings below expose the listener that reportError and reportConfigError
     * use.
     */
    @Override
    public ConfigurationListener getSettings()
    {
        return handler;
    }

    @Override
    public void setSettings(ConfigurationListener settings)
    {
        handler = settings;
    }


    /**
     * Get a list of projects that are currently being updated
     */
    public java.util.ArrayList filterNames(java.util.ArrayList projects)
    {
        // The projects argument is not sent. The bare "isUpdating" command returns the server's
        // own list of projects being updated.
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            Object res = this.getSession().sendCommand("isUpdating",false,this);
            if(res instanceof java.util.ArrayList )
            {
                return (java.util.ArrayList)res;
            }
            // The reply is not added to this log line.
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.checkupdlocks")
            );
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(IOException e1){e=e1;}
        catch(ClassNotFoundException e2){e=e2;}
        catch(LockException e3){e=e3;}
        catch(ConfigurationException e4){e=e4;reportConfigError(e4);}
        finally{
            reportError(e,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.checkupdlocks")
            );
        }
            return null;


    }

    @Override
    public java.util.ArrayList listBackups(String projectName)
    {
        if(!getSession().isAvailable()) return null;

        Exception e = null;
        try{
            // A tab, not a space, separates the command from the project name. An ArrayList reply
            // is returned as received.
            Object res = this.getSession().sendCommand("isProjectInUse\t"+projectName,false,this);
            if(res instanceof java.util.ArrayList )
            {
                return (java.util.ArrayList)res;
            }
            AbstractApplication.log(Level.SEVERE,
                    LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.rlslock")+(res!=null?" : "+res:""));
            AbstractApplication.DisplayServerErrorMessage("");
        }
        catch(Exception e1){
            e = e1;
        }
        finally{
            if(e!=null)
            {
                String msg = e.getMessage();
                AbstractApplication.log(Level.SEVERE,
                        LocalizedStrings.getString(AbstractApplication.getResourceBundle(),"remote.app.db.err.rlslock")+(msg!=null?" : "+msg:""));
                // This error path passes the project name to the dialog, whereas the other methods
                // pass an empty string. The message key used is the same one as for releasing the
                // application lock.
                AbstractApplication.DisplayServerErrorMessage(projectName);
            }
        }

        return null;


    }

	/**
	 * No schema upgrade tool is provided for the remote database.
	 */
	@Override
	public DbSchemaUpgradeTool getUpgradeTool() {
		return null;
	}

}
