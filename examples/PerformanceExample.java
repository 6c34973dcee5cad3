import cn.com.norverio.performance.client.PerformanceClient;
import cn.com.norverio.performance.config.Constants;
import cn.com.norverio.performance.config.ServiceConfig;
import cn.com.norverio.performance.config.ServiceConfigClient;
import cn.com.norverio.performance.config.ServiceConfigListener;

/**
 * Configures two counted services and a virtual one that adds them up, counts requests, and
 * reads back the performance that the Performance Server computes. Needs the dbase and
 * Performance Server to run (see README).
 */
public class PerformanceExample {
    public static void main (String[] args) throws Exception {
        ServiceConfigClient configs = ServiceConfigClient.instance ();
        configs.init ();
        while (!configs.isInitialized ())
            Thread.sleep (100);
        configs.addObserver (new ServiceConfigListener () {
            protected void onCreated (ServiceConfig config) {
                System.out.println ("created " + config);
            }

            protected void onUpdated (ServiceConfig config) {
                System.out.println ("updated " + config);
            }

            protected void onRemoved (ServiceConfig config) {
                System.out.println ("removed " + config);
            }
        });

        // One id from the business range, one allocated by FastCache, both counted over 2 s.
        int id = configs.findNewPerformanceId (Constants.PI_MIN_ID, Constants.PI_MAX_ID - Constants.PI_MIN_ID);
        ServiceConfig login = new ServiceConfig (id, "login", 2);
        ServiceConfig search = new ServiceConfig ("search", 2);
        configs.add (login);
        configs.add (search);
        ServiceConfig all = new ServiceConfig ("all", 2, login.getId () + ", " + search.getId ());
        configs.add (all);

        PerformanceClient client = PerformanceClient.instance ();
        client.init ();
        while (!client.hasActiveServer ())
            Thread.sleep (100);
        // Report every second and enquire every second.
        client.registerService (login.getId (), 1, 1);
        client.registerService (search.getId (), 1, 1);
        client.registerService (all.getId (), 1, 1);
        for (int i = 0; i < 20; i++)
            client.requestArrived (login.getId ());
        for (int i = 0; i < 10; i++)
            client.requestArrived (search.getId ());
        System.out.println ("counted 20 requests for " + login.getId () + " and 10 for " + search.getId ());

        // The counts reach the server at the next report; their interval then has to end.
        for (int i = 0; i < 100 && Float.isNaN (client.getLastPerformance (all.getId ())); i++)
            Thread.sleep (100);
        int[] ids = { login.getId (), search.getId (), all.getId () };
        for (int i = 0; i < ids.length; i++) {
            System.out.println ("service " + ids[i] + ": last performance " + client.getLastPerformance (ids[i])
                + ", enquired " + client.enquire (ids[i]) + " requests/s");
        }
        client.fini ();
    }
}
