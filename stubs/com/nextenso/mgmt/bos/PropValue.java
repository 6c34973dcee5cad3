/*
 * Stand-in for the management API's PropValue, which cannot be had here: a property's value and
 * its descriptor's default, stored as two DataOutput.writeUTF strings ("" for a value not set).
 */
package com.nextenso.mgmt.bos;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class PropValue {
    private final String value;

    private final PropDesc desc;

    public PropValue (byte[] key, byte[] value) {
        try {
            DataInputStream in = new DataInputStream (new ByteArrayInputStream (value));
            String text = in.readUTF ();
            this.value = text.isEmpty () ? null : text;
            this.desc = new PropDesc (in.readUTF ());
        }
        catch (IOException e) {
            throw new IllegalArgumentException ("Not a property value", e);
        }
    }

    public Object getValue () {
        return value;
    }

    public PropDesc getPropDesc () {
        return desc;
    }

    public static class PropDesc {
        private final String defaultValue;

        PropDesc (String defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Object getDefaultValue () {
            return defaultValue;
        }
    }
}
