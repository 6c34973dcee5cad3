/*
 * Holds a report as a list of service ids, each paired with an increment, and converts it to and
 * from a ByteBuffer. Entries enter through add or decode, which keep only the first entry per
 * service id. encode writes the command id followed by one 8-byte record per entry, in insertion
 * order.
 */
package cn.com.norverio.performance.pdu;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class ReportPdu implements Pdu {

    public static class Entry {

        private int serviceId;
        private int increment;

        Entry(int serviceId, int increment) {
            this.serviceId = serviceId;
            this.increment = increment;
        }

        public int getIncrement() {
            return increment;
        }

        public int getServiceId() {
            return serviceId;
        }

        /**
         * Equality looks only at the service id, which lets add spot a repeated service whatever
         * its increment.
         */
        public boolean equals(Object object) {
            if (object instanceof Entry) {
                Entry entry = (Entry) object;
                return serviceId == entry.serviceId;
            }

            return false;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Entry{");
            buffer.append("serviceId = ");
            buffer.append(serviceId);
            buffer.append(", ");
            buffer.append("increment = ");
            buffer.append(increment);
            buffer.append("}");

            return buffer.toString();
        }

    }

    private ArrayList entries;

    private int commandId;

    public ReportPdu() {
        entries = new ArrayList();
        commandId = REPORT_PDU;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void add(int serviceId,
              int increment) {
        Entry entry = new Entry(serviceId, increment);
        // Because Entry equality ignores the increment, add(3, 10) followed by add(3, 5) leaves
        // one entry with increment 10. The later increment is dropped, not summed.
        if (entries.contains(entry)) {
            return;
        }
        entries.add(entry);
    }

    public Enumeration getEntries() {
        return Collections.enumeration(entries);
    }

    public int size() {
        return entries.size();
    }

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
        // Reads int pairs from the current position to the limit, so the command id must already
        // have been consumed. A trailing partial pair makes getInt throw BufferUnderflowException.
        while (buffer.hasRemaining()) {
            int serviceId = buffer.getInt();
            int increment = buffer.getInt();
            add(serviceId, increment);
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

        // Writes 4 + 8 * size bytes, e.g. 28 for three entries. The buffer must have that much
        // remaining, or putInt throws BufferOverflowException.
        Enumeration entries = getEntries();
        while (entries.hasMoreElements()) {
            Entry entry = (Entry) entries.nextElement();
            buffer.putInt(entry.serviceId);
            buffer.putInt(entry.increment);
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ReportPdu{");
        buffer.append("commandId = ");
        buffer.append(commandId);
        buffer.append(", entries = ");
        buffer.append(entries);
        buffer.append("}");

        return buffer.toString();
    }

}
