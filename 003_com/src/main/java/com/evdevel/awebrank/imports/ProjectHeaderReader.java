/*
 * Decodes one fixed-layout binary header record into the inherited history fields: date, engine,
 * keyword, URL, position and page. The constructor keeps the byte array and calls duplicate, which
 * copies each field's inclusive byte range with sliceBytes and converts it. Bytes 8 to 14 are not
 * read.
 */
package com.evdevel.awebrank.imports;

import com.evdevel.AbstractApplication;
import com.evdevel.util.JulianDay;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;

/**
 * This class converts history data into usable forms.
 */
public class ProjectHeaderReader extends HistoryRecord2 {
    // date stored as a byte-reversed double
    static final int JULIAN_START = 0;
    static final int JULIAN_END = 7;

    static final int NAME_START = 15;
    static final int NAME_END = 164;

    static final int TEXT_START = 165;
    static final int TEXT_END = 364;

    static final int LIST_START = 365;
    static final int LIST_END = 564;

    static final int FLAG_START = 565;
    static final int FLAG_END = 566;
    static final int COUNT_START = 567;
    static final int COUNT_END = 568;

    /**
     * The raw record; its length must reach COUNT_END (index 568), or sliceBytes fails on a short
     * array.
     */
    private byte[] data;

    public ProjectHeaderReader(byte[] data) throws Exception {
        this.data = data;
        duplicate();
    }

    static double readReversedDouble(byte[] buffer) {
        double retVal = -1.0;
        // reverse the first eight bytes
        for (int i = 7; i > 3; i--) {
            // Swaps index i with 7-i for i from 7 down to 4, which reverses all eight bytes in
            // place. This alters the caller's buffer, which here is always a fresh copy from
            // sliceBytes.
            byte b = buffer[i];
            buffer[i] = buffer[7 - i];
            buffer[7 - i] = b;
        }
        DataInputStream din;

        try {
            ByteArrayInputStream tmp = new ByteArrayInputStream(buffer);
            din = new DataInputStream(tmp);
            // DataInputStream reads big-endian, so after the reversal the stored value is read as
            // little-endian; if reading fails the result stays -1.0.
            retVal = din.readDouble();
        } catch (IOException ioee) {
            AbstractApplication.log(Level.INFO, ioee.toString(), ioee);
        }
        return retVal;
    }

    @Override
    protected HistoryRecord2 duplicate() throws Exception {
        // The stored double is a spreadsheet serial date; it is turned into a Date and then into a
        // Julian day number.
        Date d = HSSFDateUtil.getJavaDate(readReversedDouble(sliceBytes(JULIAN_START, JULIAN_END)));
        this.date = new JulianDay(d).GetJulianDay();
        this.searchEngine = HistoryImporter.getDomainForEngine(toTrimmedString(sliceBytes(NAME_START, NAME_END)));
        this.keyword = toTrimmedString(sliceBytes(TEXT_START, TEXT_END));
        this.url = HistoryImporter.toUrl(toTrimmedString(sliceBytes(LIST_START, LIST_END)));
        this.position = toLittleEndianShort(sliceBytes(FLAG_START, FLAG_END));
        // A zero position leaves page unchanged from its previous value.
        if (this.position != 0) {
            page = toLittleEndianShort(sliceBytes(COUNT_START, COUNT_END));
        }

        return this;
    }

    private byte[] sliceBytes(int start, int end) {
        // The end index is inclusive: slicing 0 to 7 gives 8 bytes.
        int size = end - start + 1;
        byte[] temp = new byte[size];
        for (int i = 0, j = start; i < size; i++, j++) {
            temp[i] = data[j];
        }
        return temp;
    }

    private String toTrimmedString(byte[] buffer) {
        // Decodes with the platform default charset.
        return new String(buffer).trim();
    }

    /**
     * Bytes {0x34, 0x12} give 0x1234 = 4660; the high byte stays signed, so 0xFF there gives a
     * negative result.
     */
    private int toLittleEndianShort(byte[] buffer) {
        // The low byte is masked before the OR, so it is read as an unsigned value.
        return buffer[0 + 1] << 8 | (buffer[0] & 0xFF);
    }
}
