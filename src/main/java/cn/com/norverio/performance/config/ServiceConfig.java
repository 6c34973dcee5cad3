/*
 * Holds a performance service's id, name, statistic interval and referenced service ids, and
 * serializes them for FastCache. The interval is given and written in seconds but kept in
 * milliseconds. The id is not part of the serialized form; callers set it with setId, which throws
 * once an id other than -1 is held. Referenced ids round-trip as a comma-separated string through
 * arrayFromString and arrayToString, and a non-empty list makes the config virtual.
 */
package cn.com.norverio.performance.config;

import com.nextenso.dbase.api.FastCacheSerializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * The configuration data of a performance service.
 */
public class ServiceConfig implements FastCacheSerializable {
    public static final int NOT_ASSIGNED = -1;

    /**
     * Starts at NOT_ASSIGNED (-1), and isIdAssigned compares against it, so -1 cannot serve as a
     * real id.
     */
    private int id         = NOT_ASSIGNED;

    private String name;

    /**
     * Kept in milliseconds: setStatisticInterval(60) stores 60000.
     */
    private long statisticInterval;

    private ArrayList referServiceIds = new ArrayList();

    ServiceConfig () { }

    /**
     * setId runs on a fresh object here, so it does not throw; passing NOT_ASSIGNED leaves the id
     * unassigned.
     */
    public ServiceConfig (int id, String name, int statisticInterval, String referServiceIds) {
        this.setId (id);
        this.setName (name);
        this.setStatisticInterval (statisticInterval);
        this.setReferServiceIds (referServiceIds);
    }

    public ServiceConfig (int id, String name, int statisticInterval) {
        this (id, name, statisticInterval, null);
    }

    public ServiceConfig (String name, int statisticInterval) {
        this (NOT_ASSIGNED, name, statisticInterval);
    }

    public ServiceConfig (String name, int statisticInterval, String referServiceIds) {
        this (NOT_ASSIGNED, name, statisticInterval, referServiceIds);
    }

    public int getId () {
        return id;
    }

    public void setId (int id) {
        if (isIdAssigned ())
            throw new IllegalStateException ("The id is assigned.");

        this.id = id;
    }

    public boolean isIdAssigned () {
        return this.id != NOT_ASSIGNED;
    }

    public String getName () {
        return this.name;
    }

    public void setName (String name) {
        this.name = name;
    }

    public boolean isVirtual () {
        return !referServiceIds.isEmpty ();
    }

    /**
     * get interval for making statistics in ms
     *
     * @return interval in ms
     */
    public long getStatisticIntervalInMs () {
        return this.statisticInterval;
    }

    /**
     * get interval for making statistics in s
     *
     * @return interval in s
     */
    public int getStatisticInterval () {
        // Converts milliseconds back to seconds, e.g. 60000 gives 60.
        return (int)(this.statisticInterval / 1000);
    }

    public void setStatisticInterval (int statisticInterval) {
        this.statisticInterval = statisticInterval * 1000;
    }

    public Enumeration getReferServiceIds () {
        return Collections.enumeration (referServiceIds);
    }

    /**
     * Obtains service ids configured as a String.
     */
    public String getReferServiceIdsString () {
        return arrayToString (referServiceIds);
    }

    /**
     * If the passed-in service is referenced by this one.
     */
    public boolean isRefer (int serviceId) {
        // indexOf compares with Integer.equals, so the id matches by value.
        return -1 != referServiceIds.indexOf (new Integer (serviceId));
    }

    public void setReferServiceIds (String referServiceIds) {
        // A null argument keeps the current list; any other string replaces it, and an empty
        // string clears it so the config is no longer virtual.
        if (null != referServiceIds) {
            this.referServiceIds.clear ();
            arrayFromString (this.referServiceIds, referServiceIds);
        }
    }

    public String toString () {
        StringBuffer buf = new StringBuffer ();

        buf.append ("ServiceConfig{");

        buf.append ("id = ");
        buf.append (id);
        buf.append (", ");
        buf.append ("name = ");
        buf.append (name);
        buf.append (", ");
        buf.append ("statisticInterval = ");
        buf.append (getStatisticInterval ());
        buf.append (", ");
        buf.append ("referServiceIds = ");
        buf.append (arrayToString(referServiceIds));
        buf.append ("}");

        return buf.toString ();
    }

    /**
     * Reads name, interval in seconds, then the ids string, in the order writeToDbase writes them;
     * ids are appended to the current list, which is empty on a fresh instance.
     */
    public void readFromDbase(DataInput input)throws IOException{
        this.name = input.readUTF();
        this.statisticInterval = input.readInt () * 1000;
        String referServiceIds = input.readUTF ();
        arrayFromString (this.referServiceIds, referServiceIds);
    }

    public void writeToDbase(DataOutput output)throws IOException {
        output.writeUTF(this.name);
        // The cast applies before the division, so 60000 ms is written as 60.
        output.writeInt((int)this.statisticInterval / 1000);
        output.writeUTF(arrayToString (referServiceIds));
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeToDbase (new DataOutputStream (baos));
        return baos.toByteArray();
    }

    public void fromBytes(byte[] bytes) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        readFromDbase( new DataInputStream(bis) );
    }

    private static void arrayFromString (Collection array, String strArray) {
        // Splits on commas and spaces alike, so "1, 2" and "1,2" both give [1, 2]; Integer.decode
        // also reads hex such as "0x10" and throws NumberFormatException on a non-numeric token.
        for (StringTokenizer st = new StringTokenizer (strArray, ", "); st.hasMoreTokens (); ) {
            array.add (Integer.decode (st.nextToken ()));
        }
    }

    /**
     * Joins values with ", ", e.g. [5, 7] gives "5, 7", which arrayFromString reads back; an empty
     * list gives "".
     */
    private static String arrayToString (Collection array) {
        if (array.isEmpty ()) {
            return "";
        }

        StringBuffer buf = new StringBuffer ();

        Iterator iter = array.iterator ();
        buf.append (iter.next ().toString ());

        while (iter.hasNext ()) {
            Object value = iter.next ();
            buf.append (", ");
            buf.append (value.toString ());
        }

        return buf.toString ();
    }
}
