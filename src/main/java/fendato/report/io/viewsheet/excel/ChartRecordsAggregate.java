package fendato.report.io.viewsheet.excel;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFormatException;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndian;

/**
 * ChartRecordsAggregate is a aggregate Multi record object without actual definition.
 *
 */
public class ChartRecordsAggregate extends Record {


    /**
     * clone uses this constructor. The sid keeps its default and the data stays null.
     */
    public ChartRecordsAggregate()
    {
    }
	/**
     * Constructs a ChartRecordsAggregate record with the given sid and raw data.
     */
    public ChartRecordsAggregate(short sid, byte [] data)
    {
        // The array is stored as given, not copied. It forms the record body after the 4-byte
        // header.
        this.sid = sid;
        this.data = data;
    }

    /**
     * called by the class that is responsible for writing this sucker.
     * Subclasses should implement this so that their data is passed back in a
     * byte array.
     *
     * @param offset to begin writing at
     * @param data byte array containing instance data
     * @return number of bytes written
     */
    public int serialize(int offset, byte [] data)
    {
        // A null body is written as an empty one, leaving only the header.
        if (this.data == null)
        {
            this.data = new byte[0];
        }

        // The header is the sid followed by a short, both little-endian. The body starts at offset
        // + 4.
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) 62);
        if (this.data.length > 0)
        {
            System.arraycopy(this.data, 0, data, 4 + offset, this.data.length);
        }
        // The byte count is the header plus the body, e.g. 10 data bytes give 14.
        return getRecordSize();
    }

    /**
     * return the size of the record, header included.
     */
    public int getRecordSize()
    {
        // This is 4 header bytes plus the body length, or just 4 when there is no data.
        int size = 0;
        size += 4;
        if (data != null) size += data.length;
        return size;
    }

    /**
     * Fill the fields of the record from the available data.
     *
     */
    protected void fillFields(byte [] data, short sid)
    {
        // The array is kept as is, not copied.
        this.sid = sid;
        this.data = data;
    }

    /**
     * Valid the sid.
     * ChartRecordsAggregate is not a single standard record type, so skip
     * the sid check.
     */
    protected void validateSid(short sid)
    {
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[ChartRecordsAggregate:" + Integer.toHexString(sid) + "]\n");
        buffer.append("    .id=").append(Integer.toHexString(sid)).append("\n");
        buffer.append("[/ChartRecordsAggregate]\n");
        return buffer.toString();
    }

    public short getSid()
    {
        return sid;
    }

    /**
     * Should not be called, instead use the non offset variable constructor.
     */
    protected void fillFields(RecordInputStream in)
    {
        // Reading from a stream is refused. Build the record from a sid and bytes instead.
        throw new RecordFormatException("ChartRecordsAggregate record cannot be constructed via offset!");
    }

    public Object clone() {
        // The copy shares the same data array, so changes to its bytes show in both records.
        ChartRecordsAggregate rec = new ChartRecordsAggregate();
		rec.sid = sid;
		rec.data = data;
		return rec;
    }

    /**
     * The sid of the ChartRecordsAggregate.
     */
    private short sid = 93;

    /**
     * The data of the ChartRecordsAggregate.
     */
    private byte[] data = null;
}
