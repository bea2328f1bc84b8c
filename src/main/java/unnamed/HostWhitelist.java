/*
 * A HashSet of host name strings that starts out with five fixed entries, added in its
 * constructor.
 */
package unnamed;

import java.util.HashSet;

final class HostWhitelist extends HashSet<String> {
	HostWhitelist() {
		this.add("gateway.sample-one.example");
		this.add("gateway.sample-two.example");
		this.add("resolver.sample-two.example");
		this.add("gateway.sample-three.example");
		this.add("staging.sample-three.example");
	}
}
