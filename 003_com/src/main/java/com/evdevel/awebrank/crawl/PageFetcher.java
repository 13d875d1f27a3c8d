/*
 * Downloads one web page over HTTP and pulls its title and meta description out of the body.
 * fetchDescription drives the work. openPage builds a GET request on the shared connection manager
 * and picks a gzip or deflate decoder from the response headers; on an error status it retries
 * once with a manually encoded URL. readPageBytes appends chunks to a growing byte buffer and
 * hands a status code back to the read loop. When the stream ends or the size cap is passed, the
 * buffer is decoded with the header charset or a detected one, then parsed. Request, buffer and
 * retry flags are instance state, built around the one URL given to the constructor.
 */
package com.evdevel.awebrank.crawl;

import com.evdevel.AbstractApplication;
import com.evdevel.awebrank.Application;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.LocalizedStrings;

import com.evdevel.util.UrlNormalizer;
import com.evdevel.util.UrlParser;
import com.evdevel.util.keywordanalyzer.PageAnalyzer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;


public class PageFetcher 
{
  /**
   * Stream being read; it survives across read-loop passes and is replaced when the page is
   * reopened without decompression.
   */
  private InputStream responseStream = null;
  private MultiThreadedHttpConnectionManager connectionManager; 
  private ProxySettings proxySettings;
  /**
   * Raw body bytes read so far; it starts at bufferSize and grows by bufferSize whenever the next
   * chunk would not fit.
   */
  private ByteBuffer pageBuffer;
  private static final int bufferSize = 30720;
  /**
   * Bytes requested per read call; since this is smaller than bufferSize, one growth step always
   * makes room for a chunk.
   */
  private static final int readChunk = 4140;
  private int maxAttempts;
  private ResourceBundle messages = Application.getResourceBundle();
  private String pageTitle;
  private HttpMethod method;
  private int bytesRead;
  private String contentCharset;
  /**
   * Decoder codes that openPage passes to openDecodedStream.
   */
  private final int NO_ENCODING = 0;
  private final int GZIP_ENCODING = 1;
  private final int DEFLATE_ENCODING = 2;
  private String url;
  /**
   * Once set, later responses are read as received, with no gzip or deflate decoder.
   */
  private boolean gzipDisabled = false;
  private int socketTimeout;
  private int connectTimeout;
  /**
   * Set after the first error status, so the next openPage call encodes the URL manually and a
   * second error status gives up.
   */
  private boolean retried = false;
  private String metaDescription;
  private int bufferLength = 0;
  /**
   * Starts as bufferSize and is set to the real byte count when a non-empty stream ends.
   */
  private int expectedLength = bufferSize;
  //maximum number of bytes read from a page
  private static final int MAX_PAGE_BYTES = 204800;
    
  public PageFetcher(String pTargetUrl, MultiThreadedHttpConnectionManager pMgr, 
    int pMaxAttempts, RankJob pRankJob, ProxySettings pProxySettings, int pSocketTimeout, int pConnectionTimeout)
  {
    url = pTargetUrl;  
    connectionManager = pMgr;
    maxAttempts = pMaxAttempts;
    // After the increment, the retry handler gets back the configured count (maxAttempts - 1)
    // while readPageBytes allows one more try; e.g. 3 gives 3 HTTP retries and up to 4 empty or
    // timed-out reads.
    maxAttempts++;
    proxySettings = pProxySettings;
    gzipDisabled = false;
    socketTimeout = pSocketTimeout;
    connectTimeout = pConnectionTimeout;
  }
  
  public String getPageTitle()
  {
    return this.pageTitle;
  }
  
  public String getMetaDescription()
  {
    return this.metaDescription;
  }
  
  /**
   * Returns the decoded body stream, or null on a null URL, an unknown host, a -1 status or a
   * second error status; it also records contentCharset and leaves the live request in method.
   */
  private InputStream openPage(String pUrl)
    throws MalformedURLException, Exception
  {
    if ( pUrl == null)
    {
      return null;
    }
    
    String gatheredUrl;
    
    // Parsing through java.net.URL makes malformed input fail with MalformedURLException before
    // any request is sent.
    gatheredUrl = new URL(UrlNormalizer.encode(pUrl, "UTF-8")).toString();
    
    String domain;
    boolean secure = false;
    if (gatheredUrl.startsWith("https://"))
    {
      secure = true;
    }
    
    HttpClient client = new HttpClient(connectionManager);
    // These timeouts go on the shared connection manager's parameters, so they apply to every
    // client using that manager.
    client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeout);
    client.getHttpConnectionManager().getParams().setSoTimeout(socketTimeout);
    client.getParams().setSoTimeout(socketTimeout);
    client.getParams().setConnectionManagerTimeout(connectTimeout);
    // Redirects are followed, so a chain that returns to an already visited URL must not abort the
    // request.
    client.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);
    
    domain = new UrlParser(pUrl).getHost();
    
    if (domain == null)
    {
      AbstractApplication.log(
        Level.INFO, "Get URL InputStream failed to get referrer domain for referrer URL: " + pUrl);
      return null; 
    }
       
    method = new GetMethod();

    //on retry, use a manually encoded URL
    String final_url = null;
    if ( retried)
    {
      final_url = UrlNormalizer.encodeManually(gatheredUrl);
    }
    else
    {
      final_url = gatheredUrl;
    }
    
    // The true flag tells HttpClient the string is already escaped, so it is not encoded a second
    // time.
    method.setURI(new URI(final_url, true));
    method.setFollowRedirects(true);
    method.setRequestHeader(new Header("Accept-Encoding", "gzip,deflate"));
    method.setRequestHeader(new Header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
    Header header = new Header("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");
    method.setRequestHeader(header);
    
    // Only requests that were not fully sent are retried; with maxAttempts 1 no retry is made.
    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
      new DefaultHttpMethodRetryHandler(maxAttempts > 1 ? (maxAttempts - 1) : 0, false));
    
    if ( proxySettings != null)
      proxySettings.authenticate(client, method);
    
    int status = client.executeMethod(method);
    
    //request failed.
    if ( status == -1)
      return null;
    
    Header contentEncoding = method.getResponseHeader("Content-Encoding");
    Header contentType = method.getResponseHeader("Content-Type");
    if ( contentType != null)
    {
      String contentTypeStr = contentType.getValue();
      contentCharset = extractCharset(contentTypeStr);
    }
    
    // Only a gzip or deflate header value (any case) selects a decoder; other values, or any value
    // once gzipDisabled is set, leave the body as received.
    int encoding = NO_ENCODING;
    if (!gzipDisabled)
    {
      if ((contentEncoding != null) && (contentEncoding.getValue().equalsIgnoreCase("gzip")))
      {
        encoding = GZIP_ENCODING;
      }
      if ((contentEncoding != null) && (contentEncoding.getValue().equalsIgnoreCase("deflate")))
      {
        encoding = DEFLATE_ENCODING;
      }
    }
    
    InputStream is = openDecodedStream(method, encoding); 
    if (is == null)
    {
      return null;
    }
    
    // On the first error status the request is aborted and released, then the page is fetched
    // again with retried set.
    if (method.getStatusCode() >= 400)
    {
      if (!retried)
      {
        // just to be on the safe side, make sure we don't attempt to use this broken method object
        closeConnection(null);
        retried = true;
        return openPage(pUrl);
      }
      
      return null;
    }
    else
      return is;
  }

  //Content-Type: text/html; charset=ISO-8859-1
  private static String extractCharset(String s)
  {
    if (s == null)
    {
      return null; 
    }

    // The search ignores case; the text after the first "charset" and the next "=" is returned
    // trimmed, e.g. "text/html; Charset = utf-8" gives " = utf-8" and then "utf-8".
    String lowerCase = s.toLowerCase();
    int pos = lowerCase.indexOf("charset");
    
    if (pos == -1)
      return null;
    
    //charset is like "charset [delimiter] charsetvalue"
    String subString = s.substring(lowerCase.indexOf("charset") + "charset".length());  
    pos = subString.indexOf('=');
    if (pos == -1)
      return null;
    return subString.substring(pos + 1).trim();
  }

  /**
   * Executes and retries the HTTP request. Also extracts the meta description and page title. 
   */
  public boolean fetchDescription()
  {
    // Cleared only after the page is decoded and both parse steps finish, so true is returned on
    // that path alone.
    boolean error = true;
    // A fresh buffer for each call; readPageBytes appends through the field and may swap in a
    // larger one.
    pageBuffer = ByteBuffer.allocate(bufferSize);
    byte[] readBuffer = new byte[readChunk];
    String urlStr = UrlNormalizer.normalize(url);

    if (UrlNormalizer.isEmpty(urlStr))
      return false;
    
    String domain = UrlNormalizer.getDomain(url);

    if (domain == null)
    {
        AbstractApplication.log(
          Level.INFO, "Run failed to retrieve referrer domain for gathered referrer URL: " + urlStr);
    }
    
    try
    {
      int count;

      if (responseStream == null)
        responseStream = openPage(urlStr);
      
      // Each pass reads one chunk: code 2 loops again, 0 ends reading and parses the page, 1 gives
      // up, and 3 reopens the page without decompression.
      while(responseStream != null)
      {
        count = 0;

        try
        {
          count = readPageBytes(responseStream, readBuffer);
        }
        catch ( Exception e)
        {
          // An IOException whose message mentions gzip causes one reopen with decoding off; the
          // first chunk of the new stream then goes through the same checks below.
          if ( (e instanceof IOException) && (e.getMessage().toLowerCase().indexOf("gzip") != -1) )
          {
            //retry on gzip exception without gzip
             gzipDisabled = true;
             responseStream = openPage(urlStr);
             if ( responseStream == null)
             {
               break;
             }
             else
             {
               count = readPageBytes(responseStream, readBuffer);
             }
          }
          else
          {
            throw e;
          }
        }

        // on zlib error, try again to open the page without using gzip
        if (count == 3)
        {
          gzipDisabled = true;
          responseStream = openPage(urlStr);
          if (responseStream == null)
            break;
          
          count = readPageBytes(responseStream, readBuffer);
        }
        
        // The stream is closed before decoding, since only the buffered bytes are needed from here
        // on.
        if (count == 0)
        {
          closeConnection(responseStream);
          
          StringBuffer strBuff = null;
          
          // Without a header charset, the body is decoded as UTF-8 only to find a declared
          // charset, then decoded again with that charset.
          if (contentCharset == null)
          {
            try
            {
              strBuff = decodeBytes(pageBuffer, "UTF-8");
              String charset = UrlNormalizer.detectCharset(strBuff);
              contentCharset = charset;
              strBuff = decodeBytes(pageBuffer, contentCharset);
            }
            catch(UnsupportedEncodingException e)
            {
              AbstractApplication.log(Level.FINE, LocalizedStrings.format(messages, "unenc", contentCharset, urlStr), e);
            }
          }
          else
          {
            try
            {
              strBuff = decodeBytes(pageBuffer, contentCharset);
            }
            catch(UnsupportedEncodingException e)
            {
              AbstractApplication.log(Level.FINE, LocalizedStrings.format(messages, "unenc", contentCharset, urlStr), e);
              // If the header names a charset the JVM does not support, the body is decoded as
              // UTF-8 instead.
              strBuff = decodeBytes(pageBuffer, "UTF-8");
            }
          }
          
          try
          {
            metaDescription = UrlNormalizer.getMetaContent("description", strBuff.toString()); 
            
            extractTitle(strBuff);
          }
          catch (Throwable e)
          {
            AbstractApplication.log(Level.INFO, "Failed to parse meta description or title from page " + urlStr, e);
            // The text is written to a debug file, and the loop is left with error still true.
            saveParseFailure(strBuff.toString());
            break;
          }
          
          error = false;
          break; //page parsed successfully.
        }
        else if ( count == 1)
        {
          break;
        }
      }
    }
    catch (Throwable e)
    {
      AbstractApplication.log(Level.INFO, "Failed to parse meta description or title from page " + urlStr, e);
    }
    
    // Runs on every exit, including when no stream was opened or an exception escaped the loop.
    closeConnection(responseStream);
    
    if (error)
      return false;
    else
      return true; 
  }

  /**
   * Writes data to SpiderParseExceptionPage<url hash>.html in the application folder; the same URL
   * maps to the same name, so a later failure overwrites the file.
   */
  private void saveParseFailure(String data)
  {
    File folder = new File(Application.GetApplicationFolder());
    File debugFile = new File(folder, "SpiderParseExceptionPage" + url.hashCode() + ".html");
    Writer writer = null;
    try
    {
      writer = new BufferedWriter(new FileWriter(debugFile));
      writer.write(data);      
    }
    catch (IOException e)
    {
      AbstractApplication.log(Level.INFO, "Unable to save ParseException file", e);
    }
    finally
    {
      try
      {
        if (writer != null)
          writer.close();
      } catch (IOException ex)
      {
      }
    }
  }

  /**
   * Aborts the request before closing the stream, then releases the connection back to the shared
   * manager; null arguments are skipped and close errors are ignored.
   */
  private void closeConnection(InputStream is)
  {
    try
    {
      if (method != null)
        method.abort();
    }
    catch( Exception e){}

    try
    {
      if (is != null)
        is.close();
    }
    catch (IOException e) { }
    
    if ( method != null)
    {
      method.releaseConnection();  
    }
  }
  
  private InputStream openDecodedStream(HttpMethod m, int enc)
    throws IOException
  {
    if ( m == null )
      return null;
    
    InputStream in = null;
    switch (enc)
    {
      case GZIP_ENCODING:
        in = new GZIPInputStream(m.getResponseBodyAsStream());
        break;
      case DEFLATE_ENCODING:
        in = new BufferedInputStream(new InflaterInputStream(m.getResponseBodyAsStream(), new Inflater(true)));
        break;
      case NO_ENCODING:
      default:
        in = m.getResponseBodyAsStream();
        break;
    }
    return in;
  }
  
  /**
   * Reads one chunk and returns 2 when bytes were stored, 0 when the stream ended or the cap was
   * passed, 1 after maxAttempts empty or timed-out reads or another IOException, and 3 on an
   * IOException mentioning ZLIB.
   */
  private int readPageBytes(InputStream in, byte[] readBuffer)
  {
    int count = 0;
    int attempts = 0;
    
    while ((count == 0) && (attempts < maxAttempts))
    {
      try
      {
        count = in.read(readBuffer, 0, readBuffer.length);
        if (count == 0)
          attempts++;
      }
      catch (SocketTimeoutException e)
      {
        attempts++;
      }
      catch (IOException e)
      {
        if ((e.getMessage() != null) && (e.getMessage().indexOf("ZLIB") != -1))
        {
          return 3;  // zlib error flag
        }
        else
        {
          return 1; //do a clean exit later
        }
      }
    }
    
    if (attempts >= maxAttempts)
    {
      StringBuffer buffer = new StringBuffer("Timeout/IOException: ");
      
      AbstractApplication.log(Level.FINE, buffer.toString());
      return 1;
    }
    
    // End of stream; if any bytes were buffered, their count becomes the known page size.
    if (count < 0)
    {
      if ( bufferLength == 0)
      {
        return 0;
      }
      else if ( bufferLength != expectedLength)
      {
        //remember the actual page size
        expectedLength =  bufferLength;
      }
      
      return 0;
    }

    try
    {
      // Grows by one bufferSize step; e.g. with 28980 bytes used, a 4140-byte chunk needs 33120,
      // so a 61440-byte buffer takes over the old content.
      if ( this.pageBuffer.array().length < bufferLength + count)
      {
        byte[] prevPage = this.pageBuffer.array();
        ByteBuffer newBuffer = ByteBuffer.allocate(prevPage.length + bufferSize);
        newBuffer.put(prevPage, 0, bufferLength);
        this.pageBuffer = newBuffer;
      }
      this.pageBuffer.put(readBuffer, 0, count);
    }
    catch (Exception e)
    {
      AbstractApplication.log(Level.INFO, "Exception while reading page byte buffer for page:" + url, e);
    }

    this.bytesRead += count;
    bufferLength += count;
    
    //limit the number of bytes read for the current page to avoid HUGE consumptions
    if ( this.bytesRead > MAX_PAGE_BYTES)
    {
      return 0;  
    }

    return 2; //everything OK
  } 
  
  /**
   * Takes group 1 of the first TITLE_PATTERN match, unescapes HTML entities, collapses whitespace
   * runs to one space and trims, so "  A\n  B " becomes "A B"; pageTitle is unchanged when nothing
   * matches.
   */
  private void extractTitle(StringBuffer strBuff)
    throws Throwable
  {
    Matcher matcher = PageAnalyzer.TITLE_PATTERN.matcher(strBuff);
    if (matcher.find())
    {
      pageTitle = matcher.group(1);
      if (pageTitle != null)
      {
        pageTitle = new String(pageTitle);
        pageTitle = UrlNormalizer.unescapeHtml(pageTitle);
        pageTitle = pageTitle.replaceAll("\\s+", " ");
        pageTitle = pageTitle.trim();
      }
    }
  }
  
  /**
   * Decodes the whole backing array of pBb, from index 0 to its capacity; returns null if either
   * argument is null and rethrows an unsupported charset name.
   */
  private StringBuffer decodeBytes(ByteBuffer pBb, String pEnc)
    throws UnsupportedEncodingException
  {
    if (pBb == null || pEnc == null )
    {
      return null;
    }
    
    InputStream bais = new ByteArrayInputStream(pBb.array());
    InputStreamReader in = null;
    BufferedReader reader = null;
    StringBuffer strBuf = new StringBuffer();
    
    try
    {
      in = new InputStreamReader(bais, pEnc);
      reader = new BufferedReader(in, bufferSize);
    }
    catch (UnsupportedEncodingException e)
    {
      throw e;
    }
    
    try
    {
      int count;
      char[] read = new char[4096];
      while ((count = reader.read(read, 0, read.length)) != -1)
      {
        strBuf.append(read, 0, count);
      }
    }
    catch (IOException e)
    {
      // A read error is logged, and the text decoded up to that point is still returned.
      AbstractApplication.log(Level.FINE, "Error reading byte array.", e);
    }
    finally
    {
      try
      {
        reader.close();
      }
      catch (IOException e)  {}
    }
    
    return strBuf;
  }
}
