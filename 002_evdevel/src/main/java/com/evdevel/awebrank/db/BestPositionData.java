package com.evdevel.awebrank.db;

import com.evdevel.util.Tokenizer;
import com.evdevel.util.UrlUtils;

import java.io.Serializable;

/**
 * BestPositionData
 * The stucture for a best position record.
 * The format of the data is:
 * URL Position Date
 */

public class BestPositionData implements Serializable {
    public static final long serialVersionUID = 1111111; // serial version id

    // member variables saved to database
    private String mURL;            // best position url
    private int mBestPosition;      // best position
    private int mDay;               // day of best position
    private int mURLID;

	/**
	 * Constructs a best position object.
	 *
	 * @param url String URL where best position was achieved.
	 * @param best int best position.
	 * @param day int day of best position
	 */
	public BestPositionData(String url, int best, int day, int urlId) {        
		mURL = url;
		mBestPosition = best;
		mDay = day;
        mURLID = urlId;
	}

    /**
	 * Constructs a best position from a space separated string.
	 *
	 * @param str the string object.
	 */
	public BestPositionData(String str) throws Exception {
        Tokenizer st = new Tokenizer(str, " ");
        mDay = Integer.parseInt(st.nextToken());
        mBestPosition = Integer.parseInt(st.nextToken());
        // The URL is decoded, so spaces inside it may arrive encoded.
        mURL = UrlUtils.decode(st.rest());
	}
    
    public BestPositionData(String url, int best, int day) {
        // A URL id of -1 marks the record as having no known URL id.
        this(url, best, day, -1);
    }
    
    /**
     * Returns the best position data as a string.
     *
     * @return String as "URL BestPosition Day".
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(mURL);
        s.append(" ");
        s.append(Integer.toString(mBestPosition));
        s.append(" ");
        s.append(Integer.toString(mDay));
        return s.toString();
    }
    
    public String GetURL() {
        return mURL;
    }
    
    public int GetDay() {
        return mDay;
    }
    
    public int GetBestPosition() {
        return mBestPosition;
    }
    
    public int GetURLID() {
        return mURLID;
    }
    
    public void SetURLID(int urlId) {
        mURLID = urlId;
    }
}
