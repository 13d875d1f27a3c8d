package com.evdevel.util;

import com.evdevel.AbstractApplication;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

/**
 * Implementation of the client to the WordTracker XML-RPC API's - get lateral keywords and get keyword popularity.
 */
public class WordTrackerClient
{
	public final static String GUEST_USER = "guest";

	public final static String ENCODING = "UTF-8";

	/**
	 * Get the popularity of the exact given phrase.
	 * 
	 * @param user - the user name; the guest user is sent to the test WS endpoint.
	 * @param phrase - The phrase For which the popularity qustion is asked.
	 * @return the popularity, or -1 on failure.
	 */
	public static int getPhrasePopularity(ProxySettings proxySettings, String phrase, String user)
	{
		int result = -1;

		try
		{
			// The guest user goes to the test web service
			XmlRpcClient client = null;
			// user is checked before anything else. A null user throws here, and the outer catch
			// returns -1.
			if (user.equals(GUEST_USER))
			{
				client = new XmlRpcClient("http://test.xmlrpc.wordtracker.com/");
			}
			else
			{
				client = new XmlRpcClient("http://xmlrpc.wordtracker.com/");
			}

			Vector urltosearch = new Vector();
			// The phrase is URL-encoded before sending, and getLateralKeyphrases decodes the
			// returned keys the same way.
			phrase = URLEncoder.encode(phrase, ENCODING);
			urltosearch.add(phrase);

			// XML-RPC parameters are positional, so the order of these adds is part of the call.
			Vector params = new Vector();
			params.add(user);
			params.add(urltosearch);

			params.add("case_sensitive");
			params.add(false);

			params.add(true);

			params.add("exclude_adult");
			params.add(100);

			params.add(10);

			Hashtable hashtable = null;
			try
			{
				Object object = client.execute("get_exact_phrase_popularity", params);
				if (object instanceof Hashtable)
				{
					hashtable = (Hashtable) object;
				}
				else
				{
					// A response that is not a Hashtable is reported as -1, the same as a failure.
					return -1;
				}
			}
			catch (XmlRpcException xmlRpcException)
			{
				AbstractApplication.log(Level.INFO, xmlRpcException.getMessage(), xmlRpcException);
				return -1;
			}

			// One phrase is sent, so one entry is expected. If several come back, the last one
			// enumerated wins. A non-Integer value ends in the outer catch.
			for (Enumeration e = hashtable.keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				Integer theInteger = (Integer) hashtable.get(key);
				result = theInteger.intValue();

			}

		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Get the list of lateral keywords for the given phrase.
	 * 
	 * @param proxySettings
	 * @param phrase - the given keyword we want keyword suggestions for.
	 * @param user - the user name; the guest user is sent to the test WS endpoint.
	 * @return a vector of keywords, each keyword is in the format {number}:{keywords}.
	 */
	public static Vector getLateralKeyphrases(ProxySettings proxySettings, String phrase, String user)
	{
		// Starts empty, so every failure path returns an empty vector rather than null.
		Vector result = new Vector();

		try
		{
			XmlRpcClient client = null;
			if (user.equals(GUEST_USER))
			{
				client = new XmlRpcClient("http://test.xmlrpc.wordtracker.com/");
			}
			else
			{
				client = new XmlRpcClient("http://xmlrpc.wordtracker.com/");
			}

			Vector urltosearch = new Vector();
			phrase = URLEncoder.encode(phrase, ENCODING);
			urltosearch.add(phrase);

			Vector params = new Vector();
			params.add(user);
			params.add(urltosearch);

			params.add(true);

			params.add("exclude_adult");
			params.add(100);

			params.add(10);

			Hashtable hashtable = null;
			try
			{
				Object object = client.execute("get_lateral_keyphrases", params);
				if (object instanceof Hashtable)
				{
					hashtable = (Hashtable) object;
				}
				else
				{
					return result;
				}
			}
			catch (XmlRpcException xmlRpcException)
			{
				AbstractApplication.log(Level.INFO, xmlRpcException.getMessage(), xmlRpcException);
				return result;
			}

			for (Enumeration e = hashtable.keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();

				Integer theInteger = (Integer) hashtable.get(key);

				// Keys are decoded after the count is read: an entry ("red%20shoes", 42) becomes
				// "42:red shoes".
				key = URLDecoder.decode(key, "UTF-8");

				result.add(theInteger.intValue() + ":" + key);
			}

		}
		catch (Exception e)
		{
			// Entries added before a failure stay in the returned vector.
			AbstractApplication.log(Level.INFO, e.getMessage(), e);
		}

		return result;
	}
}
