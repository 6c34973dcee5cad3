/*
 * Encodes each PDU type into a ByteBuffer and decodes it back. roundTrip checks the encoded length
 * and the leading command id, then decodes the rest into a fresh PDU and compares their text
 * forms. Each expected length is 4 bytes of command id plus a fixed size per entry.
 */
package cn.com.norverio.performance.pdu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class PduTest {
    /**
     * Encodes the PDU, checks its length and command id, and decodes the rest into back.
     */
    private static void roundTrip (Pdu pdu, int command, int length, Pdu back) {
        // MAX_PDU_SIZE leaves room for any encoding. flip sets the limit to the bytes written,
        // which is the length checked.
        ByteBuffer buffer = ByteBuffer.allocate (Pdu.MAX_PDU_SIZE);
        pdu.encode (buffer);
        buffer.flip ();
        assertEquals (length, buffer.limit ());
        assertEquals (command, buffer.getInt ());
        back.decode (buffer);
        assertEquals (pdu.toString (), back.toString ());
    }

    @Test
    void reportPduKeepsTheFirstIncrementOfAService () {
        ReportPdu pdu = new ReportPdu ();
        // A second add for service 5 is ignored, so only its first increment, 2, stays.
        pdu.add (5, 2);
        pdu.add (5, 3);
        pdu.add (6, 1);
        assertEquals ("ReportPdu{commandId = 1, entries = [Entry{serviceId = 5, increment = 2}, "
            + "Entry{serviceId = 6, increment = 1}]}", pdu.toString ());
        // 20 is 4 for the command id plus 8 for each of the two entries.
        roundTrip (pdu, Pdu.REPORT_PDU, 20, new ReportPdu ());
    }

    @Test
    void enquiryReqHoldsEachIdOnceInFirstOrder () {
        EnquiryReq req = new EnquiryReq ();
        req.add (3);
        req.add (1);
        // The repeated 3 is dropped and the order of first adds is kept. 12 is 4 + 2 × 4.
        req.add (3);
        assertEquals ("EnquiryReq{commandId = 10, entries = [3, 1]}", req.toString ());
        roundTrip (req, Pdu.ENQUIRE_REQ, 12, new EnquiryReq ());
    }

    @Test
    void enquiryRespKeepsRepeatedIds () {
        EnquiryResp resp = new EnquiryResp ();
        resp.add (1, 1000, 2.5f);
        // Repeated ids are kept here. 36 is 4 + 2 × 16.
        resp.add (1, 0, Float.NaN);
        assertEquals (2, resp.size ());
        roundTrip (resp, Pdu.ENQUIRE_RSP, 36, new EnquiryResp ());
    }
}
