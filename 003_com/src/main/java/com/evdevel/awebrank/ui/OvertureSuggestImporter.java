/*
 * Offers query suggestions from the Overture suggestion service inside the query import dialog,
 * and fetches such data over HTTP. On the dialog side, onAddTyped adds the query editor's
 * suggestions to the table without duplicates, populate restores column widths and sort order from
 * application storage, and onImported writes them back. On the static side, buildSuggestRequest
 * makes a POST for the typed text and the two fetch methods send it through clients that share one
 * lazily created connection manager. They retry non-OK replies and scrape the HTML with regular
 * expressions into "left:right" strings or a single count.
 */
package com.evdevel.awebrank.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.AwebrankApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.util.ApplicationLogger;
import com.evdevel.util.LocalizedStrings;
import com.evdevel.util.ProxySettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.table.TableColumnModel;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

public class
    OvertureSuggestImporter extends QuerySuggestImporter
{
    /**
     * Storage key prefix for column widths. The column index is appended, giving keys such as
     * overture.kwg0 and overture.kwg1.
     */
    public static final String KWG_KEY = "overture.kwg";
    public static final String COMPARATOR_KEY = "overture.comparator";
    public static final String ORDER_KEY = "overture.order";

    public static final int [] DEFAULT_COLUMN_WIDTHS = { 150, 50 };

    /**
     * Shared by every client that createHttpClient returns and created on first use, so all
     * requests draw from one pool.
     */
    private static MultiThreadedHttpConnectionManager connectionManager;

    public static final String SUGGEST_URL = "http://inventory.overture.com/d/searchinventory/suggestion/";

    public
    OvertureSuggestImporter (JDialog owner, EditQueries queryEditor)
    {
        super (owner, queryEditor,
               LocalizedStrings.getString (resourceBundle, "keyimport.fromoverture"));

        String[]  columnNames = { LocalizedStrings.getString (resourceBundle, "overtureimport.suggest"),
                                  LocalizedStrings.getString (resourceBundle, "keyimport.popularity") };

        this.columnNames  = columnNames;
    } // OvertureSuggestImporter ()

    @Override
    public void
    onAddTyped()
    {
        // Values already in uniqueKeys are skipped, so adding the same text twice adds no
        // duplicate rows.
        Vector v = queryEditor.getOvertureSuggestions (searchField.getText());
        EditQueries.Suggestion s;

        for (int i=0; i < v.size(); i++)
        {
            s = (EditQueries.Suggestion) v.get (i);
            if (!uniqueKeys.contains (s.getValue()))
            {
                suggestions.add (new QueryEntry (s));
                uniqueKeys.add (s.getValue());
            }
        } // for

        // The list is re-sorted with the current sorter before the table reloads, so new rows
        // appear in sorted position.
        Collections.sort (suggestions, sorter);
        tableModel.fireTableDataChanged ();
    } // onAddTyped ()

    @Override
    protected void
    populate ()
    {
        // The defaults are 150 and 50 pixels, sorted by column 1 descending. The array has two
        // slots, so the table may have at most two columns.
        int [] w = { 150, 50 };
        int sortKey = 1;
        boolean ascending = false;

        AwebrankApplication storage = Application.GetStorage();
        for (int i=0; i < table.getColumnCount(); i++)
        {
           // Each width falls back to its default when nothing is stored under that column's key.
           w[i] = storage.getInt (KWG_KEY + i, w[i]);
        }

        sortKey = storage.getInt (COMPARATOR_KEY, sortKey);
        ascending = storage.getBoolean (ORDER_KEY, ascending);

        TableColumnModel tc = table.getColumnModel ();
        for (int i=0; i < table.getColumnCount(); i++)
        {
            tc.getColumn (i).setPreferredWidth (w[i]);
        }

        sorter.setSortColumn (sortKey);
        sorter.setAscending (ascending);
    } // populate ()

    @Override
    protected void
    onImported ()
    {
        AwebrankApplication storage = Application.GetStorage();

        // Widths are read from the live column model, so the next populate restores the sizes the
        // user left.
        for (int i=0; i < table.getColumnCount(); i++)
        {
           storage.setInt (KWG_KEY + i, table.getColumnModel().getColumn(i).getWidth());
        }

        // The sort column and direction are stored for the next import.
        storage.setInt (COMPARATOR_KEY, sorter.getSortColumn());
        storage.setBoolean (ORDER_KEY, sorter.isAscending ());
    } // onImported ()

    public static Vector
    fetchSuggestions (ProxySettings proxySettings,
                      String charsEnteredSoFar)
    {
        Vector ret = new Vector ();
        BufferedReader br = null;
        // Null or blank text gives null here, and the empty Vector is then returned below.
        HttpMethod method = buildSuggestRequest (charsEnteredSoFar);

        try
        {
            HttpClient client = createHttpClient();

            if (method == null)
                return ret;

            proxySettings.authenticate (client, method);

            int status = client.executeMethod (method);
            int retries = 0;

            // Retries at most three times after the first attempt: retries is 0, 1 and 2 on
            // passing checks and the fourth check fails. A server that never answers OK is
            // therefore asked four times, with a three-second pause before each retry. Each retry
            // releases the old connection and builds a fresh request and client.
            while (status != HttpStatus.SC_OK && retries++ < 3)
            {
                try
                {
                    Thread.sleep (3000);
                }
                catch (Exception e) { }
                method.releaseConnection ();
                method = buildSuggestRequest (charsEnteredSoFar);
                client = createHttpClient();
                proxySettings.authenticate (client, method);
                status = client.executeMethod (method);
            } // while

            // The body is read whatever the final status is, so a reply that is still not OK is
            // parsed as well.
            InputStream stream = method.getResponseBodyAsStream ();
            br = new BufferedReader (new InputStreamReader(stream, "utf-8"));
            String line;
            StringBuffer sb = new StringBuffer();
            // Lines are joined without separators, so a pattern can match markup that spanned
            // several lines. The lazy groups stop at the first closing tag that fits.
            while ((line = br.readLine()) != null)
            {
                sb.append (line);
            } // while

            String res = null;
            String res2 = null;
            // Matches only the first header row. Group 2 is the text before the first closing td,
            // and group 3 is the text of the following cell.
            Matcher mt = Pattern.compile("<tr\\s+bgcolor=#333333>.*?&nbsp;((.*?)</td><td><font\\s+face=\"verdana,sans-serif\"\\s+size=2\\s+color=E8E8E8>&nbsp;(.*?))</a></td>").matcher(sb.toString());

            if (mt.find())
            {
                res = mt.group(2);
                res2 = mt.group(3);
                // Each entry is group 2, a colon, then URL-decoded group 3. For example, group 2
                // "a" and group 3 "b%20c" give "a:b c".
                ret.add(res + ":" + URLDecoder.decode(res2, "utf-8"));
            }

            // Matches each later suggestion row. Group 3 is the term from the link's query string
            // up to &mkt=, and rows are added in page order after the header entry.
            mt = Pattern.compile("<td><font\\s+face=\"verdana,sans-serif\"\\s+size=1>&nbsp;((.*?)</td><td>&nbsp;<a\\s+href=\"/d/searchinventory/suggestion/[?]term=(.*?))&mkt=").matcher(sb.toString());
            while (mt.find())
            {
                res = mt.group(2);
                res2 = mt.group(3);
                ret.add(res + ":" + URLDecoder.decode(res2, "utf-8"));
            }

        }
        catch (Exception e)
        {
            // Any failure, including a malformed escape passed to URLDecoder, is logged at INFO,
            // and the entries parsed so far are still returned.
            AbstractApplication.log (Level.INFO, e.getMessage(), e);
        }
        finally
        {
            // Runs on every path, so the pooled connection goes back to the one-per-host manager
            // and the next request does not wait for it.
            if (method != null)
                method.releaseConnection();
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException ioe2)
                {
                }
            }
        }
        return ret;
    } // fetchSuggestions ()

    public static int
    fetchResultCount (ProxySettings proxySettings,
                      String charsEnteredSoFar,
                      HttpMethod method)
    {
        int count = 0;
        BufferedReader br = null;
        try
        {
            HttpClient client = createHttpClient();
            // A caller may pass a prepared method; only when it is null is one built from the
            // text. Retries below always rebuild from the text.
            if (method == null)
                method = buildSuggestRequest (charsEnteredSoFar);

            if (method == null)
                return count;

            proxySettings.authenticate (client, method);

            int status = client.executeMethod (method);
            int retries = 0;

            while (status != HttpStatus.SC_OK && retries++ < 3)
            {
                try
                {
                    // Waits five seconds between attempts, against three in fetchSuggestions; the
                    // retry limit is the same.
                    Thread.sleep (5000);
                }
                catch (Exception e) { }
                method.releaseConnection ();
                method = buildSuggestRequest (charsEnteredSoFar);
                client = createHttpClient();
                proxySettings.authenticate (client, method);
                status = client.executeMethod (method);
            } // while

            InputStream stream = method.getResponseBodyAsStream ();
            br = new BufferedReader (new InputStreamReader(stream, "utf-8"));
            String line = null;
            StringBuffer sb = new StringBuffer();
            while ((line = br.readLine()) != null)
            {
                sb.append (line);
            } // while
            // Only the first header cell is read and parsed as a base-10 int. Text that is not a
            // plain integer, such as "1,234", throws NumberFormatException, and the catch turns
            // that into a returned 0, as it does for no match.
            Matcher mt = Pattern.compile("<tr\\s+bgcolor=#333333>.*?&nbsp;(.*?)</td>").matcher(sb.toString());
            if (mt.find())
            {
                count = Integer.parseInt(mt.group(1), 10);
            }
        }
        catch (Exception e)
        {
            ApplicationLogger.log (Level.INFO,
                                  e.getMessage(),
                                  null, e);
        }
        finally
        {
            if (method != null)
                method.releaseConnection ();
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException ioe2)
                {
                }
            }
        }

        return count;
    } // fetchResultCount ()

    public static PostMethod
    buildSuggestRequest (String charsEnteredSoFar)
    {
        // Null, empty or whitespace-only text yields null, which both fetch methods treat as
        // nothing to send. Other text is trimmed before it becomes the term parameter.
        if (charsEnteredSoFar == null)
            return null;
        charsEnteredSoFar = charsEnteredSoFar.trim();
        if (charsEnteredSoFar.length() == 0)
            return null;

        PostMethod post = new PostMethod (SUGGEST_URL);
        post.addParameter ("mkt", "us");
        post.addParameter ("lang", "en_US");
        post.addParameter ("term", charsEnteredSoFar);

        // Every request carries this fixed desktop browser User-Agent header.
        post.setRequestHeader(new Header ("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1"));
        // Makes HttpClient encode the form parameters as UTF-8, so non-ASCII terms are sent in
        // that encoding.
        post.getParams().setParameter ("http.protocol.content-charset", "UTF-8");
        return post;
    } // buildSuggestRequest ()

    private static HttpClient
    createHttpClient ()
    {
        // Created once and reused. It allows one connection per host and checks pooled connections
        // for staleness before reuse.
        if (connectionManager == null)
        {
            connectionManager = new MultiThreadedHttpConnectionManager ();
            connectionManager.getParams().setStaleCheckingEnabled (true);
            connectionManager.getParams().setDefaultMaxConnectionsPerHost (1);
        }

        HttpClient client = new HttpClient (connectionManager);
        // All timeouts are 30 000 ms: connecting, socket reads on both manager and client
        // parameters, and waiting for a free pooled connection. With one connection per host, that
        // last timeout is where a second concurrent request to the same host waits.
        client.getHttpConnectionManager().getParams().setConnectionTimeout (30 * 1000);
        client.getHttpConnectionManager().getParams().setSoTimeout (30 * 1000);

        client.getParams().setSoTimeout (30 * 1000);
        client.getParams().setConnectionManagerTimeout (30 * 1000);
        return client;
    } // createHttpClient ()
} // class OvertureSuggestImporter
