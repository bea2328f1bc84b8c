package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Starts the service check, and looks up the edge node behind each of the service's node domains.
 */
public class EdgeNodeProvider {
    public static final String TAG = EdgeNodeProvider.class.getSimpleName();

    /**
     * Created eagerly, so one instance exists for the whole process.
     */
    private static final EdgeNodeProvider instance = new EdgeNodeProvider();

    private AuthThread authThread;

    public static EdgeNodeProvider getInstance() {
        return instance;
    }

    /**
     * Aborts a check still running and starts a new one.
     */
    public synchronized void fetch(Context context, String key, AuthCallback callback) {
        // Only the latest check's thread is held, and an earlier one is aborted first.
        if (authThread != null) {
            authThread.abort();
        }
        // The check carries the app's package name and the key.
        authThread = new AuthThread(context.getPackageName(), key, callback);
        authThread.start();
    }

    /**
     * Maps each non-empty node domain to its address: index -1 asks the system resolver, index 0-9
     * the HTTP DNS server ServerAddresses.serverIps[index]. Names that don't resolve are left out.
     */
    static HashMap<String, String> queryEdgeNodes(int index) {
        HashMap<String, String> nodes = new HashMap<String, String>();
        // Both domains are looked up, and an empty one is skipped.
        for (String domain : new String[] { AccessConfig.httpDomain, AccessConfig.tcpDomain }) {
            if (StringUtil.isEmpty(domain)) {
                continue;
            }
            try {
                // An index past the end of serverIps throws here. That error is caught below, and
                // the domain is left out.
                String address = index < 0 ? InetAddress.getByName(domain).getHostAddress()
                        : queryHttpDns(ServerAddresses.serverIps[index], domain);
                if (StringUtil.isNotEmpty(address)) {
                    nodes.put(domain, address);
                }
            } catch (Exception e) {
                Logger.debug(TAG, "queryEdgeNodes(" + index + ") " + domain, e);
            }
        }
        return nodes;
    }

    /**
     * GET /d?dn=domain answers "address[;address...]"; the first one is taken.
     */
    private static String queryHttpDns(String server, String domain) throws Exception {
        URL url = new URL("http://" + server + "/d?dn=" + URLEncoder.encode(domain, "UTF-8"));
        // NO_PROXY makes the lookup bypass any proxy, including the service's own local one.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        // 5 s each for connect and read.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String body = reader.readLine();
            reader.close();
            return body == null ? null : body.split(";")[0].trim();
        } finally {
            conn.disconnect();
        }
    }
}
