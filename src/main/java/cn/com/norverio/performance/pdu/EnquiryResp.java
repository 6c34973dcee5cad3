/*
 * Holds an enquiry response as a list of per-service results and converts it to and from a
 * ByteBuffer. Each result is a service id, a last-updated time and a performance value. Results
 * enter through add or decode. encode writes the command id followed by one 16-byte record per
 * result, in insertion order. Unlike the request and report PDUs, repeated service ids are kept.
 */
package cn.com.norverio.performance.pdu;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public class EnquiryResp implements Pdu {

    /**
     * Each entry represents one result.
     * Service ID.
     * Last updated time.
     * Performance value.
     */
    public static class Entry {

        private int serviceId;
        private long lastUpdatedTime;
        private float performance;

        /**
         * Package-private, so code outside this package gets results only through add or decode.
         */
        Entry(int serviceId,
                long lastUpdatedTime,
                float performance) {
            this.serviceId = serviceId;
            this.lastUpdatedTime = lastUpdatedTime;
            this.performance = performance;
        }

        public int getServiceId() {
            return serviceId;
        }

        public long getLastUpdatedTime() {
            return lastUpdatedTime;
        }

        public float getPerformance() {
            return performance;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Entry{");
            buffer.append("serviceId = ");
            buffer.append(serviceId);
            buffer.append(", ");
            buffer.append("lastUpdatedTime = ");
            buffer.append(lastUpdatedTime);
            buffer.append("(");
            // The time is read as milliseconds since the epoch, as Date expects, and printed
            // beside the raw value.
            buffer.append(new Date(lastUpdatedTime));
            buffer.append(")");
            buffer.append(", ");
            buffer.append("performance = ");
            buffer.append(performance);
            buffer.append("}");

            return buffer.toString();
        }

    }

    private ArrayList entries;
    private int commandId;

    public EnquiryResp() {
        entries = new ArrayList();
        commandId = ENQUIRE_RSP;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void add(int serviceId,
              long lastUpdatedTime,
              float performance) {
        entries.add(new Entry(serviceId, lastUpdatedTime, performance));
    }

    public Enumeration getEntries() {
        return Collections.enumeration(entries);
    }

    public int size() {
        return entries.size();
    }

    /**
     * The index follows the order in which results were added or decoded.
     */
    public Entry getEntry(int index) {
        return (Entry) entries.get(index);
    }

    public void reset() {
        entries.clear();
    }

    public int getCommandId() {
        return commandId;
    }

    /**
     * decode pdu
     *
     * @param buffer
     */
    public void decode(ByteBuffer buffer) {
        // Each record is read as an int, a long and a float, 16 bytes in all, until the limit is
        // reached. The buffer must start after the command id and hold only whole records, since a
        // partial record makes getInt, getLong or getFloat throw BufferUnderflowException.
        while (buffer.hasRemaining()) {
            int serviceId = buffer.getInt();
            long lastUpdatedTime = buffer.getLong();
            float performance = buffer.getFloat();
            add(serviceId, lastUpdatedTime, performance);
        }
    }

    /**
     * encode pdu
     *
     * @param buffer
     */
    public void encode(ByteBuffer buffer) {
        // command ID
        buffer.putInt(commandId);

        // Writes 4 + 16 * size bytes in the buffer's byte order, e.g. 36 for two results. The
        // buffer must have that much room remaining.
        Enumeration entries = getEntries();
        while (entries.hasMoreElements()) {
            Entry entry = (Entry) entries.nextElement();
            buffer.putInt(entry.serviceId);
            buffer.putLong(entry.lastUpdatedTime);
            buffer.putFloat(entry.performance);
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("EnquiryResp{");
        buffer.append("commandId = ");
        buffer.append(commandId);
        buffer.append(", entries = ");
        buffer.append(entries);
        buffer.append("}");

        return buffer.toString();
    }

}
