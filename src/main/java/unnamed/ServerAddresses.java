/*
 * Holds two shared constants: a host set backed by HostWhitelist and a fixed array of ten server
 * IP addresses.
 */
package unnamed;

import java.util.Set;

public class ServerAddresses {

    public static final Set<String> knownHosts = new HostWhitelist();

    public static final String[] serverIps = new String[] { "203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4", "203.0.113.5",
            "203.0.113.6", "203.0.113.7", "203.0.113.8", "203.0.113.9", "203.0.113.10" };

}
