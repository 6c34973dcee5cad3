/*
 * Holds an enquiry request as an ordered list of distinct service ids and converts it to and from
 * a ByteBuffer. Ids enter through add, either directly or via decode. encode writes the command id
 * and then each id as a 4-byte int, in insertion order.
 */
package cn.com.norverio.performance.pdu;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class EnquiryReq implements Pdu {

    private int commandId;
    private ArrayList entries;

    public EnquiryReq() {
        entries = new ArrayList();
        commandId = ENQUIRE_REQ;
    }

    public int getCommandId() {
        return commandId;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void add(int serviceId) {
        // Boxing lets contains compare ids by value, so adding 5, 7, 5 leaves [5, 7].
        Integer value = new Integer(serviceId);
        if (entries.contains(value)) {
            return;
        }
        entries.add(value);
    }

    public Enumeration getEntries() {
        return Collections.enumeration(entries);
    }

    public int size() {
        return entries.size();
    }

    public int getEntry(int index) {
        return ((Integer) entries.get(index)).intValue();
    }

    public void reset() {
        entries.clear();
    }

    /**
     * decode pdu
     *
     * @param buffer
     */
    public void decode(ByteBuffer buffer) {
        // Every int from the current position to the limit is taken as a service id, so the
        // command id must already have been read off the buffer.
        while (buffer.hasRemaining()) {
            int serviceId = buffer.getInt();
            add(serviceId);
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

        // Output is 4 + 4 * size bytes, e.g. 12 for two ids.
        Enumeration entries = getEntries();
        while (entries.hasMoreElements()) {
            Integer integer = (Integer) entries.nextElement();
            buffer.putInt(integer.intValue());
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("EnquiryReq{");
        buffer.append("commandId = ");
        buffer.append(commandId);
        buffer.append(", entries = ");
        buffer.append(entries);
        buffer.append("}");

        return buffer.toString();
    }

}
