package cn.com.norverio.performance.pdu;

import java.nio.ByteBuffer;

/**
 * Every encode writes the class's command ID as the first int; decode starts after it.
 */
public interface Pdu {

    /**
     * Maximum size of pdu.
     */
    int MAX_PDU_SIZE = 32768;

    /**
     * Common command ID.
     */
    int REPORT_PDU = 1;
    int ENQUIRE_REQ = 10;
    int ENQUIRE_RSP = 11;

    /**
     * decode pdu
     *
     * @param buffer
     */
    void decode(ByteBuffer buffer);

    /**
     * encode pdu
     *
     * @param buffer
     */
    void encode(ByteBuffer buffer);

}
