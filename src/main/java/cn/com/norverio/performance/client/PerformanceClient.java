/*
 * Keeps per-service counters and cached performance values, and exchanges them over UDP with a
 * performance server found by a server monitor. init subscribes to the monitor, whose
 * notifications carry a server address and an instance name: a null address disconnects, and any
 * other address connects or reconnects. While connected, a daemon timer calls send once a second;
 * it gathers due reports and enquiries from the registered ServiceStub objects into the inner
 * Network's pending PDUs, sends them, and stores the enquiry replies back in the stubs. Callers
 * can also enquire directly over the same socket, under Network's lock.
 */
package cn.com.norverio.performance.client;

import alcatel.tess.hometop.gateways.utils.IntHashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.performance.pdu.EnquiryReq;
import cn.com.norverio.performance.pdu.EnquiryResp;
import cn.com.norverio.performance.pdu.Pdu;
import cn.com.norverio.performance.pdu.ReportPdu;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerformanceClient {
	/**
	 * Shared instance returned by the static accessor; it watches a new PerformanceManager.
	 */
	private static PerformanceClient INSTANCE = new PerformanceClient();

	public static PerformanceClient instance() {
		return INSTANCE;
	}

	private Log log = LogFactory.getLog(PerformanceClient.class);
	public static final int DEFAULT_REPORT_INTERVAL = 6;

	public static final int DEFAULT_ENQUIRY_INTERVAL = 60;

	/**
	 * When true, an id that findService(..., false) does not know is registered with the default
	 * intervals instead of raising IllegalArgumentException.
	 */
	private boolean isAutoRegister = true;

	private int defaultReportInterval = DEFAULT_REPORT_INTERVAL;

	private int defaultEnquiryInterval = DEFAULT_ENQUIRY_INTERVAL;

	/**
	 * ServiceStub objects keyed by service id; the timer walks every one of them on each tick.
	 */
	private IntHashtable services = new IntHashtable();

	private String serverInstance;

	private SocketAddress serverAddr;

	/**
	 * Non-null only between a successful start and the next stop; hasActiveServer() reads it.
	 */
	private Network network;

	private Timer timer;

	private PerformanceServerMonitor serverMonitor;
	
	/**
	 * Makes init run once; later calls return without adding a second observer.
	 */
	private boolean isInitialized = false;

	public PerformanceClient(PerformanceServerMonitor monitor) {
		this.serverMonitor = monitor;
	}

	protected PerformanceClient() {
		this(new PerformanceManager());
	}

	public void init() throws Exception {
		if(!isInitialized){
			isInitialized = true;
			serverMonitor.addObserver(new Observer() {
				public void update(Observable o, Object arg) {
					// The monitor passes an array whose first element is the server address and
					// whose second is the instance name.
					Object args[] = (Object[]) arg;
					SocketAddress serverAddr = (SocketAddress) args[0];
					String serverInstance = (String) args[1];
					if (null == serverAddr) {
						stop();
					} else {
						start(serverAddr, serverInstance);
					}
				}
			});
			serverMonitor.init();
		}
	}

	public void fini() {
		stop();
		serverMonitor.fini();
	}

	public ServiceStub registerService(int id, int reportInterval, int enquiryInterval){
		ServiceStub ss = new ServiceStub(id, reportInterval, enquiryInterval);
		services.put(id, ss);
		Traces.def.logDebug("registered the service(id = " + id + ", reportInterval = " + reportInterval + ", enquiryInterval = " + enquiryInterval + ")");
		return ss;
	}
	public ServiceStub registerService(int id){
		return registerService(id, defaultReportInterval, defaultEnquiryInterval);
	}

	public ServiceStub removeService(int id) {
		Traces.def.logDebug("removing the service(id = " + id + ")");
		return (ServiceStub) services.remove(id);
	}
	
	public void removeAll(){
		Traces.def.logDebug("removing all services");
		services.clear();
	}

	public boolean isServiceRegistered(int id) {
		return null != services.get(id);
	}
	
	public ServiceStub getService(int id){
		// Passing allowNull = true means this lookup never auto-registers: an unknown id gives
		// null here and NaN from getLastPerformance.
		return findService(id, true);
	}
	
	public float getLastPerformance(int id){
		ServiceStub ss = getService(id);
		if(null == ss){
			return Float.NaN;
		}else{
			return ss.getLastPerformance();
		}
	}
	
	public boolean isAutoRegister() {
		return isAutoRegister;
	}

	public void setAutoRegister(boolean isAutoRegister) {
		this.isAutoRegister = isAutoRegister;
	}

	public int getDefaultReportInterval() {
		return defaultReportInterval;
	}

	public void setDefaultReportInterval(int defaultReportInterval) {
		this.defaultReportInterval = defaultReportInterval;
	}

	public int getDefaultEnquiryInterval() {
		return defaultEnquiryInterval;
	}

	public void setDefaultEnquiryInterval(int defaultEnquiryInterval) {
		this.defaultEnquiryInterval = defaultEnquiryInterval;
	}
	
	public void setServiceConfig(int id, int reportInterval, int enquiryInterval){
		// Unlike getService, this registers an unknown id first when auto-registration is on, and
		// throws IllegalArgumentException otherwise; requestArrived behaves the same way.
		findService(id, false).setConfig(reportInterval, enquiryInterval);
	}
	
	public float enquire(int serviceId) throws IOException{
		EnquiryResp.Entry ed = enquireDetail(serviceId);
		if(null == ed){
			return Float.NaN;
		}else{
			return ed.getPerformance();
		}
	}

	public EnquiryResp.Entry enquireDetail(int serviceId) throws IOException{
		// Goes through the array form, which sends a one-entry request; Network rejects a reply of
		// any other size with an IOException.
		EnquiryResp.Entry[] ds = enquire(new int[]{serviceId});
		if(null ==ds){
			return null;
		}else{
			return ds[0];
		}
	}
	
	public EnquiryResp.Entry[] enquire(int[] serviceIds) throws IOException{
		EnquiryResp.Entry[] ds = new EnquiryResp.Entry[serviceIds.length];
		enquire(serviceIds, 0, serviceIds.length, ds, 0, ds.length);
		return ds;
	}
	
	public void enquire(
		int[] serviceIds,
		int start, int count,
		EnquiryResp.Entry[] ds, int dstart, int dcount) throws IOException{
		// One request carries ids[start] through ids[start + count - 1], and the reply's entries
		// are copied in order into ds from dstart on.
		EnquiryReq req = new EnquiryReq();
		int end = start + count;
		for(int i=start; i< end; i++){
			req.add(serviceIds[i]);
		}
		// Blocks for up to the socket timeout while waiting for the reply. The reply goes straight
		// to the caller and is not stored in the stubs, unlike replies to the timer's enquiries.
		EnquiryResp resp = network.sendEnquiryReq(req);
		for(int i=0; i<resp.size(); i++){
			ds[dstart + i] = resp.getEntry(i);
		}
	}
	
	public void requestArrived(int serviceId) {
		findService(serviceId, false).requestArrived();
	}

	public boolean hasActiveServer(){
		return null != network;
	}
	
	public SocketAddress getCurrentServerAddress(){
		return serverAddr;
	}
	
	public String getCurrentServerName(){
		return serverInstance;
	}

	protected PerformanceServerMonitor getMonitor() {
		return serverMonitor;
	}

	private void start(SocketAddress serverAddr, String serverInstance) {
		try {
			Traces.def.logInfo(
				"conncting to performance server. instance = "
					+ serverInstance
					+ ", address = "
					+ serverAddr);
			// A new address replaces any current connection; stop() flushes that connection first.
			if(hasActiveServer()){
				stop();
			}
			timer = new Timer(true);
			this.serverInstance = serverInstance;
			this.serverAddr = serverAddr;
			// Passing null as local leaves the socket unbound until its first send binds it to a
			// free port; receives time out after 500 ms.
			network = new Network(this.serverAddr, null, 500);
			long currentTime = System.currentTimeMillis();
			// The first tick falls on a whole second, one to two seconds ahead: at currentTime =
			// 10,250 it is 10,250 + 2000 - 250 = 12,000. Ticks then follow every 1000 ms at a
			// fixed rate, on a daemon timer that does not keep the JVM alive.
			Date firstTime = new Date(currentTime + 2000 - currentTime % 1000);
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					PerformanceClient.this.send(false);
				}
			}, firstTime, 1000);
			Traces.def.logInfo(
				"connected to performance server. instance = "
					+ serverInstance
					+ ", address = "
					+ serverAddr);
		} catch (Exception e) {
			// Failures are only logged and are not passed back to the monitor.
			Traces.def.logWarn("Failed to start : ", e);
		}
	}

	private synchronized void stop() {
		if (hasActiveServer()) {
			try {
				Traces.def.logInfo(
					"disconnecting from performance server. instance = "
						+ serverInstance
						+ ", address = "
						+ serverAddr);
				// No further ticks are scheduled after this, and a running one has ended, as send and
				// stop share a lock. The final flush runs while the socket is still open, and nulling
				// network is what makes hasActiveServer() false.
				timer.cancel();
				timer = null;
				send(true);
				serverInstance = null;
				serverAddr = null;
				network.close();
				network = null;
				Traces.def.logInfo(
					"disconnected from performance server. instance = "
						+ serverInstance
						+ ", address = "
						+ serverAddr);
			} catch (Exception e) {
				Traces.def.logWarn("failed to stop : ", e);
			}
		}
	}

	/**
	 * allowNull decides whether a missing id yields null or goes down the auto-register-or-throw
	 * path.
	 */
	private ServiceStub findService(int id, boolean allowNull) {
		ServiceStub service = (ServiceStub) services.get(id);
		if (null == service) {
			if(allowNull){
				return null;
			}else if (isAutoRegister()) {
				return registerService(id);
			} else {
				throw new IllegalArgumentException(
					"Can't find the service whose id is " + id);
			}
		} else {
			return service;
		}
	}

	/**
	 * Runs under the instance lock, from the timer thread and from stop(). With isStop set, only
	 * reports are collected, using isReportReady(now, true), and sent as a final flush; no
	 * enquiries go out. Otherwise each tick queues the due reports and due enquiries of every
	 * stub, then sends one report PDU and one enquiry request, whose reply is applied through
	 * handleEnquiryResp.
	 */
	private synchronized void send(boolean isStop) {
		try {
			long now = System.currentTimeMillis();
			Traces.def.logDebug("The send task waked up at " + now + "(" + new Date(now) + ")");
			if (isStop) {
				for (Enumeration e = services.elements();
					e.hasMoreElements();
					) {
					ServiceStub service = (ServiceStub) e.nextElement();
					if (service.isReportReady(now, true)) {
						network.addReport(service.getServiceId(), service.getIncrement());
						service.handleSentReport(now);
						Traces.def.logDebug("nextReportTime = " + service.getNextReportTime() + "(" + new Date(service.getNextReportTime()) + ")");
					}
				}
				network.sendReport();
			} else {
				for (Enumeration e = services.elements();
					e.hasMoreElements();
					) {
					ServiceStub service = (ServiceStub) e.nextElement();
					if (service.isReportReady(now, false)) {
						network.addReport(service.getServiceId(), service.getIncrement());
						service.handleSentReport(now);
						Traces.def.logDebug("nextReportTime = " + service.getNextReportTime() + "(" + new Date(service.getNextReportTime()) + ")");
					}
					if (service.isEnquiryReady(now)) {
						network.addEnquiryReq(service.getServiceId());
						service.handleSentEnquire(now);
						Traces.def.logDebug("nextEnquiryTime = " + service.getNextEnquiryTime() + "(" + new Date(service.getNextEnquiryTime()) + ")");
					}
				}
				network.sendReport();
				network.sendEnquiryReq();
			}
		} catch (Exception ex) {
			// Any failure, including an enquiry reply that times out, is logged and ends only this
			// tick.
			Traces.def.logWarn("", ex);
		}
	}

	private void handleEnquiryResp(
		int serviceId,
		long lastUpdatedTime,
		float performance) {
		// Replies for ids that are no longer registered are dropped, not auto-registered.
		ServiceStub service = findService(serviceId, true);
		if (null != service) {
			service.setLastPerformance(lastUpdatedTime, performance);
		}
	}

	/**
	 * Owns one UDP socket to the server, plus the pending report and enquiry PDUs that the outer
	 * send() fills between flushes.
	 */
	private class Network {
		private SocketAddress server;

		private DatagramSocket socket;

		/**
		 * Encoded PDUs and received datagrams are limited to MAX_PDU_SIZE bytes. DatagramPacket
		 * truncates a longer incoming datagram.
		 */
		private byte[] sendBuffer = new byte[Pdu.MAX_PDU_SIZE];

		private byte[] receiveBuffer = new byte[Pdu.MAX_PDU_SIZE];

		/**
		 * Pending PDUs, filled by addReport and addEnquiryReq; each is reset once its send call
		 * returns.
		 */
		private ReportPdu reportPdu = new ReportPdu();

		private EnquiryReq enquiryReq = new EnquiryReq();

		Network(SocketAddress server, SocketAddress local, int timeout)
			throws IOException {
			socket = new DatagramSocket(local);
			this.server = server;
			socket.setSoTimeout(timeout);
		}
		
		void close() throws IOException{
			socket.close();
		}

		void addReport(int serviceId, int increment) {
			reportPdu.add(serviceId, increment);
		}

		void sendReport() {
			if (!reportPdu.isEmpty()) {
				// send() swallows its own errors, so the report is reset even when it could not be
				// sent.
				send(reportPdu);
				reportPdu.reset();
			}
		}

		void addEnquiryReq(int serviceId) {
			enquiryReq.add(serviceId);
		}

		void sendEnquiryReq() throws IOException, InterruptedException {
			if (!enquiryReq.isEmpty()) {
				EnquiryResp resp = sendEnquiryReq(enquiryReq);
				enquiryReq.reset();
				if (null != resp) {
					// Reply entries go back to the stubs through handleEnquiryResp, matched by
					// service id.
					Enumeration e = resp.getEntries();
					while (e.hasMoreElements()) {
						EnquiryResp.Entry entry =
							(EnquiryResp.Entry) e.nextElement();
						handleEnquiryResp(
							entry.getServiceId(),
							entry.getLastUpdatedTime(),
							entry.getPerformance());
					}
				}
			}
		}

		// Synchronized, as is sendEnquiryReq: the timer and callers of enquire share the socket
		// and its buffers, and each request must get its own reply.
		synchronized void send(Pdu pdu) {
			try {
				// Encoding starts at the beginning of the shared send buffer, and flip sets the
				// limit to the bytes written, which becomes the datagram length. Any failure while
				// encoding or sending is logged, and the PDU is not sent.
				ByteBuffer buffer = ByteBuffer.wrap(sendBuffer);
				pdu.encode(buffer);
				buffer.flip();
				DatagramPacket p =
					new DatagramPacket(buffer.array(), buffer.limit(), server);
				socket.send(p);
				Traces.def.logDebug("Sent " + buffer.limit() + " bytes : " + pdu.toString());
			} catch (Throwable ex) {
				log.warn("", ex);
			}
		}

		synchronized EnquiryResp sendEnquiryReq(EnquiryReq req) throws IOException {
			send(req);
			DatagramPacket p =
				new DatagramPacket(receiveBuffer, receiveBuffer.length);
			// Blocks for up to the socket timeout (500 ms as opened by start); a timeout reaches
			// the caller as an IOException. A reply is accepted from any address, and remote is
			// only logged.
			socket.receive(p);
			SocketAddress remote = p.getSocketAddress();
			Traces.def.logDebug("receive " + p.getLength() + "bytes from " + remote + ".");
			ByteBuffer buffer = ByteBuffer.wrap(receiveBuffer, 0, p.getLength());
			// The first int (big-endian, the ByteBuffer default) is the PDU type. Only ENQUIRE_RSP is
			// decoded, as EnquiryResp.
			int pduType = buffer.getInt();
			switch (pduType) {
				case Pdu.ENQUIRE_RSP :
					{
						EnquiryResp resp = new EnquiryResp();
						resp.decode(buffer);
						Traces.def.logDebug("received " + resp.toString());
						// A reply must hold exactly one entry per requested id, which lets enquire
						// copy the entries by position.
						if (req.size() != resp.size()) {
							throw new IOException(
								"Wrong Resp. req = "
									+ req.toString()
									+ ", resp = "
									+ resp.toString());
						}
						return resp;
					}
				default :
					{
						throw new IOException(
							"Unexpected PDU. commandId = " + pduType);
					}
			}
		}
	}

}
