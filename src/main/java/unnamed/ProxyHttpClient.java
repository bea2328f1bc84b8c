/*
 * Makes DefaultHttpClient build a ProxyRequestDirector for its requests instead of the default
 * director. That director carries the proxy host set here. The director receives whatever host is
 * set when it is created, so setProxyHost must be called before executing requests. A null host is
 * passed on as it is.
 */
package unnamed;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpHost;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

public class ProxyHttpClient extends DefaultHttpClient {
    private HttpHost proxyHost;

    public void setProxyHost(HttpHost proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Forwards every argument unchanged, so all other client settings stay in effect and only the
     * proxy host is added.
     */
    protected RequestDirector createClientRequestDirector(HttpRequestExecutor executor, ClientConnectionManager manager, ConnectionReuseStrategy reuseStrategy, ConnectionKeepAliveStrategy keepAliveStrategy, HttpRoutePlanner planner, HttpProcessor processor, HttpRequestRetryHandler retryHandler, RedirectHandler redirectHandler, AuthenticationHandler targetAuthHandler, AuthenticationHandler proxyAuthHandler, UserTokenHandler userTokenHandler, HttpParams params) {
        ProxyRequestDirector director = new ProxyRequestDirector(executor, manager, reuseStrategy, keepAliveStrategy, planner, processor, retryHandler, redirectHandler, targetAuthHandler, proxyAuthHandler, userTokenHandler, params);
        director.setProxyHost(this.proxyHost);
        return director;
    }
}
