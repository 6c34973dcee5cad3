/*
 * Checks ServiceConfig's byte form, its one-time id, and how referred ids are parsed and printed.
 */
package cn.com.norverio.performance.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServiceConfigTest {
    @Test
    void storedFormKeepsNameIntervalAndRefersButNoId () throws Exception {
        ServiceConfig back = new ServiceConfig ();
        // The byte form drops the id, so the copy reads -1. The refers "1, 2,3" come back as "1,
        // 2, 3", and 60 s is 60000 ms.
        back.fromBytes (new ServiceConfig (5, "svc", 60, "1, 2,3").toBytes ());
        assertEquals ("ServiceConfig{id = -1, name = svc, statisticInterval = 60, referServiceIds = 1, 2, 3}",
            back.toString ());
        assertEquals (60000, back.getStatisticIntervalInMs ());
    }

    @Test
    void idIsAssignedOnce () {
        ServiceConfig config = new ServiceConfig ("n", 1);
        assertFalse (config.isIdAssigned ());
        config.setId (7);
        assertTrue (config.isIdAssigned ());
        // A second setId throws even with the same value.
        assertThrows (IllegalStateException.class, () -> config.setId (7));
    }

    @Test
    void referIdRules () {
        // Refers are parsed like Java literals: 0x10 is 16 and 010 is 8, so 10 is not referred.
        ServiceConfig config = new ServiceConfig (1, "v", 1, "0x10 010, 3");
        assertEquals ("16, 8, 3", config.getReferServiceIdsString ());
        assertTrue (config.isVirtual () && config.isRefer (8));
        assertFalse (config.isRefer (10));

        // null leaves the refers unchanged, "" clears them so the config is no longer virtual, and
        // a non-number throws.
        config.setReferServiceIds (null);
        assertEquals ("16, 8, 3", config.getReferServiceIdsString ());
        config.setReferServiceIds ("");
        assertFalse (config.isVirtual ());
        assertThrows (NumberFormatException.class, () -> config.setReferServiceIds ("1, x"));
    }
}
