/*
 * Sends requests of the Apache HTTP client through a fixed proxy host when one is set. Otherwise
 * it plans routes exactly as DefaultRequestDirector does.
 */
package unnamed;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Routes each request through the proxy host when one is set.
 */
public class ProxyRequestDirector extends DefaultRequestDirector {
    /**
     * Null means no proxy, and routes come from the client's route planner.
     */
    private HttpHost proxyHost;

    public ProxyRequestDirector(HttpRequestExecutor executor, ClientConnectionManager manager, ConnectionReuseStrategy reuseStrategy, ConnectionKeepAliveStrategy keepAliveStrategy, HttpRoutePlanner planner, HttpProcessor processor, HttpRequestRetryHandler retryHandler, RedirectHandler redirectHandler, AuthenticationHandler targetAuthHandler, AuthenticationHandler proxyAuthHandler, UserTokenHandler userTokenHandler, HttpParams params) {
        super(executor, manager, reuseStrategy, keepAliveStrategy, planner, processor, retryHandler, redirectHandler, targetAuthHandler, proxyAuthHandler, userTokenHandler, params);
    }

    /**
     * Takes effect on the next route decision; pass null to go back to the default routing.
     */
    public void setProxyHost(HttpHost proxyHost) {
        this.proxyHost = proxyHost;
    }

    @Override
    protected HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
        if (proxyHost == null) {
            return super.determineRoute(target, request, context);
        }
        // The route planner is bypassed. For example, an https target yields a route through
        // proxyHost marked secure, which HttpRoute makes tunnelled and layered, while an http
        // target goes through the proxy as a plain proxied route.
        return new HttpRoute(target, null, proxyHost, "https".equalsIgnoreCase(target.getSchemeName()));
    }
}
