package com.evdevel.awebrank.listeners;

import com.evdevel.awebrank.Application;
import com.evdevel.awebrank.project.NamedColor;
import com.evdevel.awebrank.searchengine.Query;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents an implementation of the Repository
 * design pattern. It hides the implementation of saving and
 * retrieval of data to and from a repository.
 */
public class QueryDatabase {

    private String folder;

    /**
     * Notified in registration order by saveSnapshot, after all files for a snapshot have been
     * written.
     */
    private ArrayList listeners = null;

    private final Logger logger;

    /**
     * Name of a lock file kept directly under the data folder; only acquireLock uses it.
     */
    private final String lockFileName = "awr.lck";

    /**
     * Constructs a query database.
     * 
     * @param folder
     *            the name of the folder that will hold the database
     */
    public QueryDatabase(String folder, Application app) {
        this.folder = folder;
        listeners = new ArrayList();

        String appName = null;
        String className = this.getClass().getName();
        // With a null app the logger is obtained with a null resource bundle name.
        if (app != null)
            appName = app.getClass().getName();
        logger = Logger.getLogger(className, appName);

        logger.finer("Database created.");
    }

    /**
     * Sets the database folder.
     * 
     * @param folder
     *            the database folder
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * Register a ResultListener
     * 
     * @param l -
     *            the listener
     */
    public void addListener(ResultListener l) {
        listeners.add(l);
    }

    /**
     * Returns all snapshot timestamps that exist for the specified search engine and query.
     * 
     * @param engine
     *            the name of the search engine
     * @param query
     *            the query for which to return the timestamps
     * 
     * @return an arry containing all timestamps
     */
    public synchronized long[] listTimestamps(String engine, Query query) throws FileNotFoundException {
        // Passing -1 as the timestamp resolves the query folder itself, and creates it if it is
        // absent.
        String path = resolvePath(engine, query.GetName(), -1);
        File f = new File(path);
        // listFiles returns null if the path is not a directory, so the length check would then
        // throw.
        File chld[] = f.listFiles();

        // An empty folder yields null rather than an empty array, and callers test for null.
        if (chld.length == 0)
            return null;
        long ts[] = new long[chld.length];
        // Any entry that is not a numeric file name, such as urls.dat or bestposition.dat, leaves
        // 0 in its slot. After sorting, those zeros sit at the front, so callers that walk the
        // timestamps skip the value 0.
        for (int i = 0; i < chld.length; i++) {
            // we have to remove the urls.dat
            String fname = chld[i].getName();
            if (fname.compareTo("urls.dat") != 0)
                try {
                    ts[i] = Long.valueOf(fname).longValue();
                } catch (NumberFormatException exx) {
                    // nothing to do
                }
        }

        // The sort is ascending, so the newest snapshot is the last element.
        Arrays.sort(ts);

        return ts;
    }

    /**
     * Returns two snapshot timestamps that exist for the specified search engine and query. The first timestamp is the
     * latest and the second is the one before it.
     * 
     * @param engine
     *            the name of the search engine
     * @param query
     *            the query for which to return the timestamps
     * 
     * @return an arry containing the two latest timestamps
     */
    public synchronized long[] getLatestTimestamps(String engine, Query query) throws FileNotFoundException {
        // -1 marks a missing slot. With one snapshot the result is {ts, -1}.
        long result[] = { -1, -1 }; // both are not present
        long ts[] = listTimestamps(engine, query);

        if (ts != null) {
            result[0] = ts[ts.length - 1];
            // If the folder holds only urls.dat, ts is {0} and result[0] becomes 0, not -1.
            if (ts.length > 1 && ts[ts.length - 2] != 0)
                result[1] = ts[ts.length - 2];
        }

        return result;
    }

    /**
     * Returns the previous snapshot to the one referenced by given timestamp In other words the first timestamp lower in
     * value in the list of timestamps for the same engine/query.
     * 
     * @param engine
     *            the name of the search engine
     * @param query
     *            the query for which to return the timestamps
     * 
     * @param timestamp
     *            the actual timestamp
     * 
     * @return the timestamp previous to <code>timestamp</code>
     */
    public synchronized long getPreviousTimestamp(String engine, Query query, long timestamp)
            throws FileNotFoundException {
        long previous = -1;

        long ts[] = listTimestamps(engine, query);

        if (ts != null) {
            // Timestamps are unique file names, so at most one index matches. A match at index 0
            // leaves -1.
            for (int i = 0; i < ts.length; i++)
                if (ts[i] == timestamp)
                    if (i > 0 && ts[i - 1] != 0)
                        previous = ts[i - 1];
        }

        return previous;
    }

    /**
     * Returns true if there is a current results buffer (from this day) present
     * for the given project/query
     * 
     * @param engine
     * @param query
     * 
     * @return true if there is
     * 
     * @throws FileNotFoundException
     */
    public boolean isCurrent(String engine, Query query) throws FileNotFoundException {
        // get today's julian date
        long today = (new JulianDay()).GetJulianDay();

        // Snapshot timestamps are compared with a Julian day number, so this only works while
        // snapshots are stored with day-number timestamps.
        long lastTimes[] = getLatestTimestamps(engine, query);

        // if one of the two most recent timestamps is the same as today's,
        // it means that there is already a buffer in this day
        if ((lastTimes[0] == today) || (lastTimes[1] == today))
            return true;

        return false;
    }

    /**
     * Retrieves the search stats corresponding to a snapshot.
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * @param timestamp
     *            the timestamp
     * 
     * @return an ArrayList of SearchStat objects
     * 
     * @throws FileNotFoundException
     *             if there is no such timestamp, engine, query
     */
    public synchronized ArrayList retrieveData(String engine, Query query, long timestamp)
            throws FileNotFoundException {

        // The entering and exiting names are shared with loadResults, so log lines from the two
        // methods look the same.
        logger.entering("db", "RetrieveData " + Thread.currentThread());

        String strFileName = resolvePath(engine, query.GetName(), timestamp);
        if (strFileName.length() == 0) {
            throw new FileNotFoundException();
        }

        File f = new File(strFileName);
        if (f.exists() == false) {
            throw new FileNotFoundException(strFileName);
        }

        FileInputStream fis = null;
        FileChannel channel;
        FileLock lock = null;
        FileReader fr = null;
        BufferedReader br = null;
        String strLine;
        ArrayList list = new ArrayList();

        try {
            // opens the file
            fis = new FileInputStream(f);

            // acquires a shared lock on the file
            channel = fis.getChannel();
            long size = channel.size();
            // The shared lock covers only the bytes present when it is taken, from 0 to size.
            // Writers use exclusive locks, so a write cannot overlap this read on the same region.
            lock = channel.lock(0L, size, true);
            logger.finest("RD - Lock aquired:" + lock);

            // reads information from the file
            fr = new FileReader(fis.getFD());

            br = new BufferedReader(fr);
            SearchStat ss;

            while ((strLine = br.readLine()) != null) {
                // parse the line in the file and add the search stat to the
                // list containing them
                ss = null;
                // Unparsable lines are dropped one by one, so one bad line does not discard the
                // rest of the snapshot.
                try {
                    ss = new SearchStat(strLine);
                } catch (Exception e) {
                    continue;
                }
                list.add(ss);
            }

        } catch (Exception e) {
            LogUtil.log(logger, Level.INFO, "ioex", f.getAbsolutePath(), e);

        } finally {

            // The lock is released before the reader is closed. Releasing it after the channel has
            // closed would throw instead of releasing.
            try {
                // releases the lock
                if (lock != null) {
                    lock.release();
                    logger.finest("RD - Lock released:" + lock);
                }
                // closes the file
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                LogUtil.log(logger, Level.INFO, "ioexclose", f.getAbsolutePath(), ex);
            }
        }

        logger.exiting("db", "RetrieveData");

        return list;
    }

    /**
     * Retrieves the best position for each keyword in the query.
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * 
     * @return a HashMap of HitCount objects
     * 
     * @throws FileNotFoundException
     *             if there is no such timestamp, engine, query
     */
    public HashMap retrieveBestPosition(String engine, Query query) throws FileNotFoundException {

        logger.entering("db", "RetrieveBestPosition " + Thread.currentThread());

        String strFileName = resolvePath(engine, query.GetName(), -1);
        if (strFileName.length() == 0) {
            throw new FileNotFoundException();
        }

        // The cache file sits beside the snapshot files. When it is absent, best positions are
        // rebuilt from every snapshot.
        File f = new File(strFileName + "/bestposition.dat");

        // checks if info about best position were gathered
        if (!f.exists()) {
            // This can return null when the query folder has no entries.
            return computeBestPosition(engine, query);
        }

        FileInputStream fis = null;
        FileChannel channel;
        FileLock lock = null;
        FileReader fr = null;
        BufferedReader br = null;
        String strLine;
        HashMap map = new HashMap();

        try {
            // opens the file
            fis = new FileInputStream(f);

            // acquires a shared lock on the file
            channel = fis.getChannel();
            long size = channel.size();
            lock = channel.lock(0L, size, true);
            logger.finest("RD - Lock aquired:" + lock);

            // reads information from the file
            fr = new FileReader(fis.getFD());

            br = new BufferedReader(fr);
            HitCount hc;


            while ((strLine = br.readLine()) != null) {
                // Unlike retrieveData, a bad line is not skipped here. It aborts the loop, so the
                // map keeps only the keys read before it.
                hc = new HitCount(strLine);

                // A key that appears twice keeps the later line.
                map.put(hc.getName(), hc);
            }

        } catch (Exception e) {
            LogUtil.log(logger, Level.INFO, "ioex", f.getAbsolutePath(), e);

        } finally {
            try {
                // releases the lock
                if (lock != null) {
                    lock.release();
                    logger.finest("RD - Lock released:" + lock);
                }
                // closes the file
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                LogUtil.log(logger, Level.INFO, "ioexclose", f.getAbsolutePath(), ex);
            }
        }

        logger.exiting("db", "RetrieveBestPosition");

        return map;
    }

    /**
     * Computes the best position for each keyword in the coonfigured projects corresponding to a query.
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * 
     * @return a HashMap of HitCount objects
     * 
     * @throws FileNotFoundException
     *             if there is no such timestamp, engine, query
     */

    public HashMap computeBestPosition(String engine, Query query) throws FileNotFoundException {

        // May be null for an empty folder, and then the method returns null instead of an empty
        // map.
        long timestamps[] = listTimestamps(engine, query);
        if (timestamps == null)
            return null;

        String strFileName;
        File f;

        HashMap map = new HashMap();
        // iterates through all the timestamps of the query/search engine
        for (int i = timestamps.length - 1; i >= 0; i--) {
            // ignoring timestamps of value 0 (entries that are not snapshot files)
            if (timestamps[i] == 0)
                continue;

            // Resolution is repeated for each snapshot, and each call rereads engines.dat and the
            // query list files.
            strFileName = resolvePath(engine, query.GetName(), timestamps[i]);
            if (strFileName.length() == 0) {
                throw new FileNotFoundException();
            }

            f = new File(strFileName);
            if (f.exists() == false) {
                throw new FileNotFoundException(strFileName);
            }
            FileInputStream fis = null;
            FileChannel channel;
            FileLock lock = null;
            FileReader fr = null;
            BufferedReader br = null;
            String strLine;

            try {
                // opens the file
                fis = new FileInputStream(f);

                // acquires a shared lock on the file
                channel = fis.getChannel();
                long size = channel.size();
                lock = channel.lock(0L, size, true);
                logger.finest("RD - Lock aquired:" + lock);

                // reads information from the file
                fr = new FileReader(fis.getFD());

                br = new BufferedReader(fr);
                SearchStat ss;
                HitCount hc;

                // A parse failure ends the current snapshot only. The catch below logs it and the
                // loop continues with the next older snapshot.
                while ((strLine = br.readLine()) != null) {
                    // parse the line in the file and update the best position
                    // for its key

                    ss = new SearchStat(strLine);
                    hc = (HitCount) map.get(ss.getName());
                    if (hc == null) {
                        int hits = ss.getHits();
                        // A first sighting with hits -1 is stored with timestamp -1, so a key
                        // never found still gets an entry.
                        if (hits >= 0)
                            map.put(ss.getName(), new HitCount(ss.getName(), hits, timestamps[i]));
                        else
                            map.put(ss.getName(), new HitCount(ss.getName(), hits, -1));

                    } else {
                        int hits = ss.getHits();
                        // -1 means the key was not found in this snapshot, and it never replaces a
                        // recorded count.
                        if (ss.getHits() == -1)
                            continue;

                        int count = hc.getCount();
                        // Any real count, including 0, beats a -1.
                        if (count == -1) // at least 1 hit is better than -1
                        // hits
                        {
                            hc.setCount(ss.getHits());
                            hc.setTimestamp(timestamps[i]);
                        } else if (hits < count) // lower number of hits is
                        // better
                        {
                            hc.setCount(ss.getHits());
                            hc.setTimestamp(timestamps[i]);
                        }
                    }
                }

            } catch (Exception e) {
                LogUtil.log(logger, Level.INFO, "ioex", f.getAbsolutePath(), e);
            } finally {
                try {
                    // releases the lock
                    if (lock != null) {
                        lock.release();
                        logger.finest("RD - Lock released:" + lock);
                    }
                    // closes the file
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ex) {
                    LogUtil.log(logger, Level.INFO, "ioexclose", f.getAbsolutePath(), ex);
                }
            }
        }

        return map;
    }

    /**
     * Merges extra datas to the best position for each keyword in the query.
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * @param names
     *            a set containing the project eligible names
     * @param map
     *            the best position HashMap to be completed
     * 
     * @throws FileNotFoundException
     *             if there is no such timestamp, engine, query
     */

    public void mergeBestPosition(String engine, Query query, HashSet names, HashMap map) throws FileNotFoundException {

        // Same walk as computeBestPosition, but it updates the caller's map in place and considers
        // only keys in names.
        long timestamps[] = listTimestamps(engine, query);
        if (timestamps == null)
            return;

        String strFileName;
        File f;

        // iterates through all the timestamps of the query/search engine
        for (int i = timestamps.length - 1; i >= 0; i--) {
            // ignoring timestamps of value 0 (entries that are not snapshot files)
            if (timestamps[i] == 0)
                continue;

            strFileName = resolvePath(engine, query.GetName(), timestamps[i]);
            if (strFileName.length() == 0) {
                throw new FileNotFoundException();
            }

            f = new File(strFileName);
            if (f.exists() == false) {
                throw new FileNotFoundException(strFileName);
            }
            FileInputStream fis = null;
            FileChannel channel;
            FileLock lock = null;
            FileReader fr = null;
            BufferedReader br = null;
            String strLine;

            try {
                // opens the file
                fis = new FileInputStream(f);

                // acquires a shared lock on the file
                channel = fis.getChannel();
                long size = channel.size();
                lock = channel.lock(0L, size, true);
                logger.finest("RD - Lock aquired:" + lock);

                // reads information from the file
                fr = new FileReader(fis.getFD());

                br = new BufferedReader(fr);
                SearchStat ss;
                HitCount hc;

                while ((strLine = br.readLine()) != null) {
                    // parse the line in the file and update the best position
                    // for its key

                    ss = new SearchStat(strLine);
                    // Keys outside the eligible set are ignored even if the map already holds
                    // them.
                    if (!names.contains(ss.getName()))
                        continue;

                    hc = (HitCount) map.get(ss.getName());
                    if (hc == null) {
                        int hits = ss.getHits();
                        if (hits >= 0)
                            map.put(ss.getName(), new HitCount(ss.getName(), hits, timestamps[i]));
                        else
                            map.put(ss.getName(), new HitCount(ss.getName(), hits, -1));

                    } else {
                        int hits = ss.getHits();
                        if (ss.getHits() == -1)
                            continue;

                        int count = hc.getCount();
                        if (count == -1) // at least 1 hit is better than -1
                        // hits
                        {
                            hc.setCount(ss.getHits());
                            hc.setTimestamp(timestamps[i]);
                        } else if (hits < count) // lower number of hits is
                        // better
                        {
                            hc.setCount(ss.getHits());
                            hc.setTimestamp(timestamps[i]);
                        }
                    }
                }

            } catch (Exception e) {
                LogUtil.log(logger, Level.INFO, "ioex", f.getAbsolutePath(), e);
            } finally {
                try {
                    // releases the lock
                    if (lock != null) {
                        lock.release();
                        logger.finest("RD - Lock released:" + lock);
                    }
                    // closes the file
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ex) {
                    LogUtil.log(logger, Level.INFO, "ioexclose", f.getAbsolutePath(), ex);
                }
            }
        }
    }

    /**
     * Looks for the given project name in the colors list
     * 
     * @param strProject -
     *            the name of the project to find
     * @param colors -
     *            the list of colors - or null
     * 
     * @return true if found
     */
    public boolean containsProject(String strProject, ArrayList colors) {
        // A null list means no filtering, so every project matches.
        if (colors == null)
            return true;

        Iterator it = colors.iterator();
        NamedColor color;
        Object or;

        while (it.hasNext()) {
            or = it.next();
            // Every element must be a NamedColor, or the cast throws.
            color = (NamedColor) or;
            // Matching is exact and case-sensitive.
            if (color.getName().compareTo(strProject) == 0)
                return true;
        }

        return false;
    }

    /**
     * Loads the search results corresponding to a query and to a snapshot. Each line of the snapshot is extended
     * with the search engine and the query name before being parsed.
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * @param timestamp
     *            the timestamp
     * @param urls
     *            the urls belonging to the project
     * 
     * @return an ArrayList containing SearchHit objects
     * 
     * @throws FileNotFoundException
     *             if there is no such timestamp, engine, query
     */
    public synchronized ArrayList loadResults(String engine, Query query, long timestamp, ArrayList urls)
            throws FileNotFoundException {

        // Logs under the same names as retrieveData.
        logger.entering("db", "RetrieveData " + Thread.currentThread());

        String strFileName = resolvePath(engine, query.GetName(), timestamp);
        if (strFileName.length() == 0) {
            throw new FileNotFoundException();
        }

        File f = new File(strFileName);
        if (f.exists() == false) {
            throw new FileNotFoundException(strFileName);
        }

        FileInputStream fis = null;
        FileChannel channel;
        FileLock lock = null;
        FileReader fr = null;
        BufferedReader br = null;
        String strLine;
        ArrayList list = new ArrayList();

        try {
            // opens the file
            fis = new FileInputStream(f);

            // acquires a shared lock on the file
            channel = fis.getChannel();
            long size = channel.size();
            lock = channel.lock(0L, size, true);
            logger.finest("RD - Lock aquired:" + lock);

            // reads information from the file
            fr = new FileReader(fis.getFD());

            br = new BufferedReader(fr);

            while ((strLine = br.readLine()) != null) {
                // modify the line in the file with additional informations
                String strLine2 = strLine + ' ' + engine + ' ' + query.GetName();

                // A parse failure stops reading. The catch below logs it and returns the hits read
                // so far.
                SearchHit sh = new SearchHit(strLine2);
                list.add(sh);
            }

        } catch (Exception e) {
            LogUtil.log(logger, Level.INFO, "ioex", f.getAbsolutePath(), e);

        } finally {

            try {
                // releases the lock
                if (lock != null) {
                    lock.release();
                    logger.finest("RD - Lock released:" + lock);
                }
                // closes the file
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                LogUtil.log(logger, Level.INFO, "ioexclose", f.getAbsolutePath(), ex);
            }
        }

        logger.exiting("db", "RetrieveData");

        return list;
    }

    /**
     * Retrieves all the URLs corresponding to a project.
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * 
     * @return an ArrayList of String objects
     * 
     * @throws FileNotFoundException
     *             if there is no such engine, query
     */
    public synchronized ArrayList retrieveURLs(String engine, Query query) throws FileNotFoundException {
        logger.entering("db", "RetrieveURLs");

        // Unlike resolvePath, this never creates folders, so an unknown query folder raises
        // FileNotFoundException.
        String strFileName = resolveExistingPath(engine, query.GetName());
        if (strFileName.length() == 0) {
            throw new FileNotFoundException();
        }

        File f = new File(strFileName + "/urls.dat");
        if (f.exists() == false) {
            throw new FileNotFoundException();
        }

        String strLine;

        FileInputStream fis = null;
        FileChannel channel;
        FileLock lock = null;
        FileReader fr = null;
        BufferedReader br = null;
        ArrayList list = new ArrayList();

        try {
            // opens the file
            fis = new FileInputStream(f);

            // acquires a shared lock on the file
            channel = fis.getChannel();
            long size = channel.size();
            lock = channel.lock(0L, size, true);
            logger.finest("RU - Lock aquired:" + lock);

            // reads information from the file
            fr = new FileReader(fis.getFD());

            br = new BufferedReader(fr);
            // Each line is one URL, in the order storeURLs wrote them.
            while ((strLine = br.readLine()) != null) {
                list.add(strLine);
            }

        } catch (IOException e) {
            LogUtil.log(logger, Level.INFO, "ioex", f.getAbsolutePath(), e);

        } finally {
            try {
                // releases the lock
                if (lock != null) {
                    lock.release();
                    logger.finest("RU - Lock released:" + lock);
                }
                // closes the file
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                LogUtil.log(logger, Level.INFO, "ioexclose", f.getAbsolutePath(), ex);
            }
        }

        logger.exiting("db", "RetrieveURLs");

        return list;
    }

    /**
     * Stores a set of search stats corresponding to a snapshot.
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * @param timestamp
     *            the timestamp
     * @param stats
     *            an array of SearchStat objects
     * 
     * @throws FileNotFoundException
     *             if the file with the given name could not be opened
     */
    public synchronized void storeData(String engine, Query query, long timestamp, SearchStat stats[])
            throws FileNotFoundException {

        logger.entering("db", "StoreData");

        // The timestamp becomes the file name, which is what listTimestamps later parses back with
        // Long.valueOf.
        String strFileName = resolvePath(engine, query.GetName(), timestamp);
        if (strFileName.length() == 0) {
            throw new FileNotFoundException();
        }

        File f = null;
        FileOutputStream fos = null;
        FileChannel channel;
        FileLock lock = null;
        FileWriter fw = null;
        BufferedWriter bw = null;

        try {
            // FileOutputStream truncates an existing file, so storing the same timestamp twice
            // overwrites the earlier snapshot.
            f = new File(strFileName);

            // opens the file
            fos = new FileOutputStream(f);

            // acquires an exclusive write lock
            channel = fos.getChannel();
            long size = channel.size();
            // The lock spans the current size, taken right after the open.
            lock = channel.lock(0L, size, false);
            logger.finest("SD - Lock aquired:" + lock);

            // Closing bw flushes the buffer and closes the shared descriptor. This happens in the
            // finally block after the lock is released.
            fw = new FileWriter(fos.getFD());
            bw = new BufferedWriter(fw);

            // writes information into the file
            for (int i = 0; i < stats.length; i++) {
                // Each stat becomes one line, and that line must be readable by the SearchStat
                // string constructor used by the readers.
                String str = stats[i].toString();
                bw.write(str);
                bw.newLine();
            }
        } catch (IOException e) {
            LogUtil.log(logger, Level.INFO, "ioex", f.getAbsolutePath(), e);

        } finally {

            try {
                // releases the lock
                if (lock != null) {
                    lock.release();
                    logger.finest("SD - Lock released:" + lock);
                }
                // closes the file
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException ex) {
                LogUtil.log(logger, Level.INFO, "ioexclose", f.getAbsolutePath(), ex);
            }
        }

        logger.exiting("db", "StoreData");
    }

    /**
     * Stores a set of URLs corresponding to a project.
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * @param urls
     *            an ArrayList of String objects
     * 
     * @throws FileNotFoundException
     *             if the file with the given name could not be opened
     */
    public synchronized void storeURLs(String engine, Query query, ArrayList urls) throws FileNotFoundException {

        logger.entering("db", "StoreURLs");

        String strFileName = resolveExistingPath(engine, query.GetName());
        if (strFileName.length() == 0) {
            throw new FileNotFoundException();
        }

        File f = null;
        FileOutputStream fos = null;
        FileChannel channel;
        FileLock lock = null;
        FileWriter fw = null;
        BufferedWriter bw = null;

        try {
            // The URL list is per query, not per snapshot. Each save replaces it.
            f = new File(strFileName + "/urls.dat");

            // opens the file
            fos = new FileOutputStream(f);

            // acquires an exclusive write lock
            channel = fos.getChannel();
            long size = channel.size();
            lock = channel.lock(0L, size, false);
            logger.finest("SU - Lock aquired:" + lock);

            fw = new FileWriter(fos.getFD());
            bw = new BufferedWriter(fw);

            // write information into the file
            Iterator it = urls.iterator();
            String url;

            while (it.hasNext()) {
                // Non-String elements throw ClassCastException, which the IOException handler does
                // not catch.
                url = (String) it.next();
                bw.write(url);
                bw.newLine();
            }

        } catch (IOException e) {
            LogUtil.log(logger, Level.INFO, "ioex", f.getAbsolutePath(), e);
        } finally {

            try {
                // releases the lock
                if (lock != null) {
                    lock.release();
                    logger.finest("SU - Lock released:" + lock);
                }
                // closes the file
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException ex) {
                LogUtil.log(logger, Level.INFO, "ioexclose", f.getAbsolutePath(), ex);
            }
        }

        logger.exiting("db", "StoreURLs");
    }

    /**
     * Stores a set of best positions corresponding to a query.
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * @param bestpositions
     *            a HashMap containing the best positions
     * @param interestingStrings
     *            a Set containing the keys whose best positions are written
     * 
     * @throws FileNotFoundException
     *             if the file with the given name could not be opened
     */
    public void storeBestPosition(String engine, Query query, HashMap bestpositions, HashSet interestingStrings)
            throws FileNotFoundException {

        logger.entering("db", "StoreBestPositionData");

        String strFileName = resolvePath(engine, query.GetName(), -1);
        if (strFileName.length() == 0) {
            throw new FileNotFoundException();
        }

        File f = null;
        FileOutputStream fos = null;
        FileChannel channel;
        FileLock lock = null;
        FileWriter fw = null;
        BufferedWriter bw = null;

        try {
            f = new File(strFileName + "/bestposition.dat");

            // opens the file
            fos = new FileOutputStream(f);

            // acquires an exclusive write lock
            channel = fos.getChannel();
            long size = channel.size();
            lock = channel.lock(0L, size, false);
            logger.finest("SD - Lock aquired:" + lock);

            fw = new FileWriter(fos.getFD());
            bw = new BufferedWriter(fw);

            // writes information into the file
            if (interestingStrings != null) {
                Iterator itHC = bestpositions.values().iterator();
                HitCount hc;

                while (itHC.hasNext()) {
                    hc = (HitCount) itHC.next();

                    // Only keys present in the latest snapshot are written. Other keys in the map
                    // are dropped from the file.
                    if (interestingStrings.contains(hc.getName())) {
                        // The format must round-trip through the HitCount string constructor used
                        // by retrieveBestPosition.
                        bw.write(hc.toString());
                        bw.newLine();
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.log(logger, Level.INFO, "ioex", f.getAbsolutePath(), e);
        } finally {
            try {
                // releases the lock
                if (lock != null) {
                    lock.release();
                    logger.finest("SD - Lock released:" + lock);
                }
                // closes the file
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException ex) {
                LogUtil.log(logger, Level.INFO, "ioexclose", f.getAbsolutePath(), ex);
            }
        }

        logger.exiting("db", "StoreBestPositionData");
    }

    /**
     * Updates the best position HashMap with the use of the snapshot datas
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * @param stats
     *            the snapshot data
     * @param timestamp
     *            the timestamp of the snapshot
     * 
     * 
     * @throws FileNotFoundException
     *             if the file with the given name could not be opened
     */
    public void updateBestPosition(String engine, Query query, HashMap bestpositions, SearchStat stats[], long timestamp)
            throws FileNotFoundException {
        // Constructs the set of keys missing from the best positions
        HashSet keywords = null;
        // Keys already in the map are updated from the new snapshot alone. Unknown keys are
        // collected and rebuilt from the full history.
        for (int i = 0; i < stats.length; i++) {
            SearchStat ss = stats[i];
            String name = ss.getName();

            // A null map from retrieveBestPosition would throw here.
            HitCount hc = (HitCount) bestpositions.get(name);
            if (hc == null) {
                if (keywords == null)
                    keywords = new HashSet();
                keywords.add(name);
            } else {
                int hits = ss.getHits();
                if (hits != -1) {
                    int count = hc.getCount();
                    if (count == -1) // at least 1 hit is better than -1 hits
                    {
                        hc.setCount(hits);
                        hc.setTimestamp(timestamp);
                    } else if (hits <= count) // lower number of hits is better
                    {
                        hc.setCount(hits);
                        hc.setTimestamp(timestamp);
                    }
                }
            }
        }

        // mergeBestPosition rescans all snapshots, including the one just stored, so new keys get
        // their best value and timestamp from the full history.
        if (keywords != null)
            mergeBestPosition(engine, query, keywords, bestpositions);
    }

    /**
     * Saves a snapshot at a specified time
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * @param timestamp
     *            the timestamp
     * @param stats
     *            an array of SearchStat objects
     * @param urls
     *            an ArrayList of String objects represending all URLs involved in the search (ranking + project)
     * 
     * @throws FileNotFoundException
     *             if the specified engine, query or snapshot date could not be found
     */
    public void saveSnapshot(String engine, Query query, long timestamp, SearchStat stats[], ArrayList urls)
            throws FileNotFoundException {
        // store the data values
        storeData(engine, query, timestamp, stats);

        // store urls
        storeURLs(engine, query, urls);

        // update best position
        HashMap positions = retrieveBestPosition(engine, query);
        // positions is updated in place and then written back.
        updateBestPosition(engine, query, positions, stats, timestamp);

        // Constructs the set of keys whose best positions are stored
        HashSet keywords = null;
        // Zero stats leave keywords null, which makes storeBestPosition write an empty file.
        if (stats.length > 0) {
            keywords = new HashSet();
            for (int i = 0; i < stats.length; i++) {
                keywords.add(stats[i].getName());
            }
        }

        storeBestPosition(engine, query, positions, keywords);

        // call the listeners
        for (int i = 0; i < listeners.size(); i++)
            ((ResultListener) listeners.get(i)).onResult(engine, query, timestamp);
    }

    /**
     * Resolves a search engine and a query to the corresponding file path,
     * creating the directories if needed.
     * 
     * @param engine
     *            the query engine
     * @param query
     *            the query
     * @param timestamp
     *            the timestamp, or -1 for the query folder itself
     * 
     * @return a string containing the file path
     */
    public String resolvePath(String engine, String query, long timestamp) throws FileNotFoundException {
        StringBuffer sb = new StringBuffer();

        // Layout is <app>/data/<folder>/<engineId>/<queryId>[/<timestamp>].
        sb.append(Application.GetApplicationFolder() + "/data");
        sb.append("/" + folder);

        File fName = new File(sb.toString());
        // The project folder must already exist; only the engine and query subfolders are created.
        if (fName.exists() == false) {
            throw new FileNotFoundException(sb.toString());
        }

        // An engines.dat that does not exist yields "" rather than null, so the path then goes on
        // without an engine id.
        String strEngineId = lookupEngineId(sb + "/engines.dat", engine);
        if (strEngineId == null) {
            throw new FileNotFoundException(strEngineId);
        }

        // Active queries are checked first, then inactive ones, so a name present in both resolves
        // to the active id.
        String strQueryId = lookupQueryId(sb + "/queries.dat", query);
        if (strQueryId == null) {
            strQueryId = lookupQueryId(sb + "/inactivequeries.dat", query);
            if ("".equals(strQueryId))
                strQueryId = null;
        }
        // Only an unknown name reaches this point. The exception message is then null.
        if (strQueryId == null) {
            throw new FileNotFoundException(strQueryId);
        }

        sb.append("/" + strEngineId);
        sb.append("/" + strQueryId);

        File f = new File(sb.toString());
        if (f.exists() == false) {
            // create the full path
            boolean ok = f.mkdirs();
            if (!ok) {
                throw new FileNotFoundException(sb.toString());
            }
        }

        // -1 is reserved for the folder itself, so it cannot be used as a snapshot timestamp.
        if (timestamp != -1)
            sb.append("/" + timestamp);

        return sb.toString();
    }

    /**
     * Blocks until this process holds an exclusive lock on the shared lock file, then releases it
     * at once. The RandomAccessFile is not closed here.
     */
    private void acquireLock() {
        StringBuffer sb = new StringBuffer();
        sb.append(Application.GetApplicationFolder() + "/data/");
        sb.append(lockFileName);
        File f = new File(sb.toString());

        FileChannel channel;
        FileLock lock = null;

        try {
            RandomAccessFile fos = new RandomAccessFile(f, "rw");

            // acquires an exclusive write lock
            channel = fos.getChannel();
            // lock() with no arguments blocks until the whole file can be locked.
            lock = channel.lock();
            // block until you get the file lock

        } catch (IOException e) {
            LogUtil.log(logger, Level.INFO, "ioex", sb.toString(), e);
        } finally {
            try {
                // releases the lock
                if (lock != null) {
                    lock.release();
                    logger.finest("SD - Lock released:" + lock);
                }
            } catch (IOException ex) {
            }
        }
    }

    private void doNothing() {
    }

    /**
     * Same resolution as resolvePath, but it fails instead of creating the engine and query
     * folders.
     */
    private String resolveExistingPath(String engine, String query) throws FileNotFoundException {
        StringBuffer sb = new StringBuffer();

        sb.append(Application.GetApplicationFolder() + "/data");
        sb.append("/" + folder);

        File fName = new File(sb.toString());
        if (fName.exists() == false) {
            throw new FileNotFoundException(sb.toString());
        }

        String strEngineId = lookupEngineId(sb + "/engines.dat", engine);
        if (strEngineId == null) {
            throw new FileNotFoundException(strEngineId);
        }

        String strQueryId = lookupQueryId(sb + "/queries.dat", query);
        if (strQueryId == null) {
            strQueryId = lookupQueryId(sb + "/inactivequeries.dat", query);
            if ("".equals(strQueryId))
                strQueryId = null;
        }
        if (strQueryId == null) {
            throw new FileNotFoundException(strQueryId);
        }

        sb.append("/" + strEngineId);
        sb.append("/" + strQueryId);

        fName = new File(sb.toString());
        if (fName.exists() == false) {
            throw new FileNotFoundException(sb.toString());
        }
        return sb.toString();
    }

    /**
     * Given an engine name looks for its id in an "engine file"
     * 
     * @param path
     *            file path
     * @param key
     *            engine name
     * @return engine id
     */
    private String lookupEngineId(String path, String key) {
        // Each line has the form "<token> <id> <name...>". The first token is ignored and the name
        // may contain spaces.
        File f = new File(path);

        if (f.exists() == false)
            return "";

        BufferedReader br = null;
        String strLine, strId;
        StringTokenizer st;
        Hashtable hashtable = new Hashtable();

        try {
            // read the file
            br = new BufferedReader(new FileReader(f));
            // A line with fewer than three tokens throws NoSuchElementException, which is not
            // caught here.
            while ((strLine = br.readLine()) != null) {
                // parse the desription of the engine. After the first token
                // come the id and the engine name
                st = new StringTokenizer(strLine, " ");
                // skip the first token
                st.nextToken();
                // now we have the id
                strId = st.nextToken();
                // and now the name
                String strName = st.nextToken();
                // we have to parse to the end of the string because the name
                // can have spaces
                while (st.hasMoreTokens()) {
                    strName += " " + st.nextToken();
                }

                // Duplicate names keep the id from the last line.
                hashtable.put(strName, strId);
            }

        } catch (IOException e) {
            logger.log(Level.INFO, "ioex" + f.getPath(), e);
        } finally {
            // close the file
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
        }

        // Null means the name is not listed, and "" means the file is absent. Callers only treat
        // null as an error.
        return (String) hashtable.get(key);
    }

    /**
     * Given a query name looks for its id in an "query file"
     * 
     * @param path
     *            file path
     * @param key
     *            query name
     * @return query id
     */
    private String lookupQueryId(String path, String key) {
        // Each line has the form "<id> <query...>". The query may contain spaces, which are
        // rejoined with single spaces.
        File f = new File(path);

        if (f.exists() == false)
            return "";

        BufferedReader br = null;
        String strLine, strId, strQuery;
        StringTokenizer st;
        Hashtable hashtable = new Hashtable();

        try {
            // read the file
            br = new BufferedReader(new FileReader(f));
            // An empty or one-token line throws NoSuchElementException, which is not caught here.
            while ((strLine = br.readLine()) != null) {
                // parse the desription of the query. We take two items: id,
                // query name
                st = new StringTokenizer(strLine, " ");
                // now we have the id
                strId = st.nextToken();
                // and now the name
                strQuery = st.nextToken();
                // we have to parse to the end of the string because the name
                // can have spaces
                while (st.hasMoreTokens()) {
                    // Runs of spaces collapse to one, so a key with double spaces never matches.
                    strQuery += " " + st.nextToken();
                }

                // Duplicate query names keep the id from the last line.
                hashtable.put(strQuery, strId);
            }

        } catch (IOException e) {
            logger.log(Level.INFO, "ioex" + f.getPath(), e);
        } finally {
            // close the file
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                }
            }
        }

        return (String) hashtable.get(key);
    }
}
