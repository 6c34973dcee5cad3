package cn.com.norverio.performance.client;

/**
 * The base of local accumulator for performance service
 */
public class ServiceStub {
    private int  serviceId;

    private long reportInterval;

    private long enquiryInterval;

    private long nextReportTime = 0;

    private long nextEnquiryTime = 0;

    /**
     * Volatile so that readers on other threads see the latest value.
     */
    private volatile int increment = 0;

    private volatile float lastPerformance = Float.NaN;

    private volatile long lastUpdateTime = 0;

    /**
     * @param reportInterval
     *            report interval in seconds.
     * @param enquiryInterval
     *            enquiry interval in seconds.
     */
    ServiceStub(int serviceId, int reportInterval, int enquiryInterval) {
    	this.serviceId = serviceId;
        setConfig(reportInterval, enquiryInterval);
        this.increment = 0;
    }

    public int getServiceId(){
        return this.serviceId;
    }

    /**
     * @return the enquiryInterval in ms.
     */
    public long getEnquiryInterval() {
        return enquiryInterval;
    }

    /**
     * @return the reportInterval in ms.
     */
    public long getReportInterval() {
        return reportInterval;
    }

    public int getIncrement() {
        return increment;
    }

    public float getLastPerformance() {
        return lastPerformance;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Increments the request count.
     */
    void requestArrived() {
        increment++;
    }

    /**
     * Calculates whether the performance could be report to FastCache.
     */
    boolean isReportReady( long currTime, boolean reporterIsOff ) {
    	if (reporterIsOff) return true;
        // Zero means no report has been sent yet, so the first check is always ready. A reporter
        // that is off is always ready.
        if( nextReportTime == 0 ) return true;
        return ( currTime >= nextReportTime );
    }

    /**
     * Updation after report to FastCache.
     */
    void handleSentReport( long currTime ) {
        increment = 0;
		// Aligns the next report to the next multiple of the interval. With an interval of 60000
		// and currTime 125000, this gives 125000 + 60000 - 5000 = 180000. A zero interval throws
		// ArithmeticException.
		nextReportTime = currTime + reportInterval - ( currTime % reportInterval );
    }

    /**
     * Returns next performance report time
     */
    public long getNextReportTime() {
    	return nextReportTime;
    }

    /**
     * Calculates whether a enquiry could be send to performance server.
     */
    boolean isEnquiryReady( long currTime ) {
    	// nextEnquiryTime starts at 0, so the first enquiry is always ready.
    	return ( currTime >= nextEnquiryTime );
    }

    /**
     * Updation after enquiried performance server.
     */
    void handleSentEnquire( long currTime ) {
        nextEnquiryTime = currTime + enquiryInterval - ( currTime % enquiryInterval );
    }

    /**
     * Returns next enquiry time.
     */
    public long getNextEnquiryTime() {
    	return nextEnquiryTime;
    }

    /**
     * Sets Performance config.
     */
    void setConfig( int newReportInterval, int newEnquiryInterval ) {
        // Converts seconds to ms. The product is computed in int, so intervals must stay below
        // 2147484 s.
        this.reportInterval = newReportInterval * 1000;
    	this.enquiryInterval = newEnquiryInterval * 1000;
    }

    void setLastPerformance( long lastUpdateTime, float lastPerformance ){
        this.lastUpdateTime = lastUpdateTime;
        this.lastPerformance = lastPerformance;
    }
}
