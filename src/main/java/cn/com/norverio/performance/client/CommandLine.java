/*
 * Prints the current performance of configured services, either as a fixed-width table or, with
 * -raw, as comma-separated lines. main parses the arguments and builds a CommandLine, whose
 * constructor initialises the config and performance clients and waits briefly for both. enquire
 * then turns the id arguments into ServiceConfig objects, or takes every configured service when
 * none are given, and asks the active server for their entries in batches. It prints a server
 * header line followed by one row per service, and entries are matched to rows by index in the
 * services list.
 */
package cn.com.norverio.performance.client;

import cn.com.norverio.performance.config.ServiceConfig;
import cn.com.norverio.performance.config.ServiceConfigClient;
import cn.com.norverio.performance.pdu.EnquiryResp;

import com.nextenso.dbase.api.FastCacheException;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommandLine {
	private static final String USAGE =
		"Usage : performanceList [-h | -raw] [serviceId]...\n\tList current performance.";

	private static final DecimalFormat DECIMAL_FORMAT =
		new DecimalFormat("####.######");

	private static final SimpleDateFormat DATE_FORMAT =
		new SimpleDateFormat("HH:mm:ss.SSS");

	private static final String LINE =
		"|==============================================================================|";

	private static final int ID_LEN = 5;

	private static final int PERFORMANCE_LEN = 13;

	private static final int LASTUPDATETIME_LEN = 12;

	private static final int NAME_LEN = 20;

	private static final int INTERVAL_LEN = 10;

	private static final int REFERS_LEN = 13;

	public static void main(String[] args) {
		try {
			// Arguments are read left to right. -h prints the usage and stops at once, even after
			// other arguments; -raw switches to comma-separated output; anything else is kept as a
			// service id and parsed later.
			boolean table = true;
			ArrayList serviceIds = new ArrayList(args.length);
			for (int i = 0; i < args.length; i++) {
				String str = args[i];
				if(str.equals("-h")){
					help();
					return;
				}else if(str.equals("-raw")){
					table = false;
				}else {
					serviceIds.add(str);
				}
			}
			new CommandLine().enquire((String[])serviceIds.toArray(new String[serviceIds.size()]), table);
		} catch (Exception ex) {
			ex.printStackTrace();
			help();
		}
	}

	static void help() {
		System.out.println(USAGE);
	}

	private PerformanceClient client = PerformanceClient.instance();

	private ServiceConfigClient config;

	/**
	 * Initialises the service config client and the shared PerformanceClient, whose init runs only
	 * once per process. Fails if either one fails; the config client goes first, so that a store
	 * that does not answer is reported before the server monitor exits the process.
	 */
	CommandLine() throws Exception {
		config = ServiceConfigClient.instance();
		config.init();
		client.init();
		// Both load in listener threads: wait up to 3 s for the configurations and an active
		// server, and go on without a server when none comes.
		for (int i = 0; i < 30 && !(config.isInitialized() && client.hasActiveServer()); i++) {
			Thread.sleep(100);
		}
	}

	void enquire(String[] serviceIds, boolean table)
		throws IOException, FastCacheException {
		// With no id arguments, every service returned by config.getAll() is listed.
		if (0 == serviceIds.length) {
			enquire(config.getAll(), table);
		} else {
			ArrayList services = new ArrayList();
			for (int i = 0; i < serviceIds.length; i++) {
				// Every id is checked before anything is enquired, so one unknown id aborts the
				// whole listing with IllegalArgumentException.
				int serviceId = Integer.parseInt(serviceIds[i]);
				ServiceConfig service = config.get(serviceId);
				if(null == service){
					throw new IllegalArgumentException(serviceId + " is a invalid service id.");
				}else{
					services.add(service);
				}
			}
			enquire(services, table);
		}
	}

	void enquire(ArrayList services, boolean table)
		throws IOException, FastCacheException {
		// Captured before the enquiry, so the header printed afterwards reflects the same state
		// that decided whether to enquire.
		boolean isNoServer = !client.hasActiveServer();
		EnquiryResp.Entry[] entries = null;
		if (client.hasActiveServer() && 0 != services.size()) {
			entries = new EnquiryResp.Entry[services.size()];
			// services are enquired in batches of at most maxCount ids
			int maxCount = 1000;
			int ids[] = new int[maxCount];
			int count = 0;
			int totalCount = 0;
			for (int i = 0; i < services.size(); i++) {
				ServiceConfig service = (ServiceConfig) services.get(i);
				// count is the slot within the current batch. When it reaches 999 the batch is
				// full and its 1000 ids fill entries from totalCount on. For example, 2500
				// services send batches at i = 999 and i = 1999, into entries[0..999] and
				// entries[1000..1999].
				count = i % maxCount;
				if (count == maxCount - 1) {
					ids[count] = service.getId();
					client.enquire(ids, 0, maxCount, entries, totalCount, maxCount);
					totalCount += maxCount;
				} else {
					ids[count] = service.getId();
				}
			}
			// The last, partial batch of count + 1 ids goes to the tail of entries: with 2500
			// services count ends at 499, so 500 ids fill entries[2000..2499]. A final count of
			// 999 means the last batch was already sent inside the loop.
			if (count != maxCount - 1) {
				client.enquire(ids, 0, count + 1, entries, entries.length - (count + 1), count + 1);
			}
		}
		printServerInfo(isNoServer);
		printServices(services, entries, table);
	}

	void printServerInfo(boolean isNoServer) {
		if (isNoServer) {
			System.out.println("No Active Performance Server.");
		} else {
			SocketAddress addr = client.getCurrentServerAddress();
			String serverName = client.getCurrentServerName();
			System.out.println("The " + serverName + " Performance Server at "
				+ addr.toString() + " :");
		}
	}

	static void printServices(
		ArrayList services,
		EnquiryResp.Entry[] entries, boolean table) {
		PrintStream out = System.out;
		// entries stays null when no server was active or the list was empty; each row then shows
		// NaN and an empty update time.
		boolean hasPerformance = entries != null;
		if(table){
			out.println(LINE);
			out.println(line(true, table, "IDS", "Performance", "LastUpdate", "Name", "Interval", "Refers"));
			out.println(LINE);
		}
		for (int i = 0; i < services.size(); i++) {
			String p;
			String l;
			if (!hasPerformance) {
				p = "NaN";
				l = "";
			} else {
				EnquiryResp.Entry entry = entries[i];
				if (null == entry) {
					p = "NaN";
					l = "";
				} else {
					float pp = entry.getPerformance();
					long t = entry.getLastUpdatedTime();
					// A NaN performance and a zero update time both show as missing. Otherwise the
					// performance is formatted with up to six fraction digits (1.5f gives 1.5) and
					// the time as local HH:mm:ss.SSS.
					if (Float.isNaN(pp)) {
						p = "NaN";
					} else {
						p = DECIMAL_FORMAT.format(pp);
					}
					if (0 == t) {
						l = "";
					} else {
						l = DATE_FORMAT.format(new Date(t));
					}
				}
			}
			ServiceConfig config = (ServiceConfig) services.get(i);
			out.println(line(false, table, 
				Integer.toString(config.getId()),
				p,
				l,
				config.getName(),
				Integer.toString(config.getStatisticInterval()),
				config.getReferServiceIdsString()));
		}
		if(table){
			out.println(LINE);
		}
	}
	
	
	/**
	 * Builds one output row. In table mode each value is padded into its column between bars, with
	 * the id right-aligned in data rows and centred in the header; in raw mode the values are
	 * joined with ", " and no padding.
	 */
	static String line(
		boolean isHead,
		boolean table,
		String id,
		String p,
		String l,
		String name,
		String i,
		String r) {
		StringBuffer buf = new StringBuffer();
		if(table){
			buf.append('|');
			if(isHead){
				center(buf, id, ID_LEN);
			}else{
				right(buf, id, ID_LEN);
			}
			buf.append('|');
			center(buf, p, PERFORMANCE_LEN);
			buf.append('|');
			center(buf, l, LASTUPDATETIME_LEN);
			buf.append('|');
			center(buf, name, NAME_LEN);
			buf.append('|');
			center(buf, i, INTERVAL_LEN);
			buf.append('|');
			center(buf, r, REFERS_LEN);
			buf.append('|');
		}else{
			buf.append(id);
			buf.append(", ");
			buf.append(p);
			buf.append(", ");
			buf.append(l);
			buf.append(", ");
			buf.append(name);
			buf.append(", ");
			buf.append(i);
			buf.append(", ");
			buf.append(r);
		}
		return buf.toString();
	}

	static void left(StringBuffer buf, String str, int len) {
		int countSpace = len - str.length();
		buf.append(str);
		for (int i = 0; i < countSpace; i++) {
			buf.append(' ');
		}
	}

	static void right(StringBuffer buf, String str, int len) {
		// A value longer than len gives a negative count, so no spaces are added and the column
		// grows instead of being truncated.
		int countSpace = len - str.length();
		for (int i = 0; i < countSpace; i++) {
			buf.append(' ');
		}
		buf.append(str);
	}

	static void center(StringBuffer buf, String str, int len) {
		// Any odd leftover space goes to the right: "Refers" (6 chars) in 13 gets 3 spaces before
		// and 4 after. A value longer than len gets no padding at all, since both counts end up
		// zero or negative.
		int countLeftSpace = (len - str.length()) / 2;
		if (countLeftSpace < 0) {
			countLeftSpace = 0;
		}
		int countRightSpace = len - str.length() - countLeftSpace;
		for (int i = 0; i < countLeftSpace; i++) {
			buf.append(' ');
		}
		buf.append(str);
		for (int i = 0; i < countRightSpace; i++) {
			buf.append(' ');
		}
	}

}
