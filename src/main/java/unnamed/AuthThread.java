/*
 * Runs an authentication check or an edge-node refresh on its own thread and writes the results
 * into static AccessConfig fields. run picks the path from AccessConfig.lastAuthTime. If the last
 * check is older than 30 minutes, postAuthentication sends a signed POST, stores the returned
 * settings, resolves edge nodes and reports to the listener. Otherwise only the edge nodes are
 * refreshed for the domains already stored. Both paths map the stored domains to node addresses
 * through fetchEdgeNodes.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AuthThread extends Thread {
   private String appId;
   /**
    * Seconds since the epoch, set by buildParams and used both in the signature source and as
    * call_ts, so the two values always match.
    */
   private int timestamp;
   private AuthCallback listener;
   /**
    * Read only once, right after the HTTP response arrives, so setting it later does not stop that
    * reply from being applied.
    */
   private boolean aborted = false;
   private String deviceKey;

   public void abort() {
      aborted = true;
   }

   public AuthThread(String appId, String deviceKey, AuthCallback listener) {
      this.appId = appId;
      this.deviceKey = deviceKey;
      this.listener = listener;
   }

   @Override
   public void run() {
      boolean needsAuth = false;
      // Re-authenticate when the last successful check is older than 30 minutes
      if (System.currentTimeMillis() - AccessConfig.lastAuthTime > 1800000L) {
         needsAuth = true;
      }

      // On the cached path no request is sent and the listener is never called.
      if (needsAuth) {
         String params = this.buildParams(appId, deviceKey).toString();
         this.postAuthentication(params);
      } else {
         HashMap<String, String> hashMapUrl = this.fetchEdgeNodes();
         // With both domains set, nodes are applied only if the map has an entry for each, so a
         // partial result leaves the current domains unchanged. With one domain set, the map must
         // also hold exactly one entry, so a two-entry map for a lone httpDomain is ignored. With
         // neither set, nothing happens.
         if (!StringUtil.isEmpty(AccessConfig.httpDomain) && !StringUtil.isEmpty(AccessConfig.tcpDomain)) {
            String httpNode = (String)hashMapUrl.get(AccessConfig.httpDomain);
            String tcpNode = (String)hashMapUrl.get(AccessConfig.tcpDomain);
            if (httpNode != null && tcpNode != null) {
               AccessConfig.setDomain(httpNode);
               AccessConfig.setCdnDomain(tcpNode);
            }
         } else if (!StringUtil.isEmpty(AccessConfig.httpDomain) && StringUtil.isEmpty(AccessConfig.tcpDomain)) {
            String httpNode = (String)hashMapUrl.get(AccessConfig.httpDomain);
            if (hashMapUrl.size() == 1 && httpNode != null) {
               AccessConfig.setDomain(httpNode);
            }
         } else if (StringUtil.isEmpty(AccessConfig.httpDomain) && !StringUtil.isEmpty(AccessConfig.tcpDomain)) {
            String tcpNode = (String)hashMapUrl.get(AccessConfig.tcpDomain);
            if (hashMapUrl.size() == 1 && tcpNode != null) {
               AccessConfig.setCdnDomain(tcpNode);
            }
         }
      }

   }

   /**
    * Makes one query with -1, then up to ten more with indexes 0 to 9 while the result stays
    * empty, so at most eleven calls, and the result can still be empty. A null result would throw
    * a NullPointerException at isEmpty.
    */
   private HashMap<String, String> fetchEdgeNodes() {
      HashMap<String, String> nodes = EdgeNodeProvider.queryEdgeNodes(-1);

      // Retry up to 10 times while no edge nodes are returned
      for(int attempt = 0; nodes.isEmpty() && attempt < 10; ++attempt) {
         nodes = EdgeNodeProvider.queryEdgeNodes(attempt);
      }

      return nodes;
   }

   /**
    * The signature source concatenates appId, deviceKey, the timestamp and a fixed suffix in that
    * order, so changing the order or the suffix changes the sign value. A JSONException is logged,
    * and the partly filled object is still returned.
    */
   private JSONObject buildParams(String appId, String deviceKey) {
      JSONObject params = new JSONObject();

      try {
         params.put("v", "1");
         params.put("dev_key", deviceKey);
         // Truncated to whole seconds and narrowed to int.
         timestamp = (int)(System.currentTimeMillis() / 1000L);
         params.put("call_ts", timestamp);
         String source = appId + deviceKey + timestamp + "<SIGN_SALT>";
         Logger.debug(EdgeNodeProvider.TAG, "source length = " + source.length());
         params.put("sign", StringUtil.digest(source));
      } catch (JSONException e) {
         Logger.error(EdgeNodeProvider.TAG, "getRequestPar error:", e);
      }

      Logger.debug(EdgeNodeProvider.TAG, "getRequestPar call_ts = " + timestamp);
      return params;
   }

   /**
    * Posts params with 30-second connect and socket timeouts. onSuccess needs status 200, no
    * abort, a non-empty body and code 0. Every other outcome calls onFailure with the status line,
    * the reply JSON or the exception text.
    */
   private void postAuthentication(String params) {
      try {
         DefaultHttpClient client;
         HttpPost post = new HttpPost("https://api.auth-service.example/api/app/checkService");
         StringEntity entity;
         (entity = new StringEntity(params)).setContentType("application/x-www-form-urlencoded");
         post.setEntity(entity);
         post.getParams().setParameter("http.connection.timeout", 30000);
         post.getParams().setParameter("http.socket.timeout", 30000);
         HttpResponse response = (client = new DefaultHttpClient()).execute(post);
         if (response.getStatusLine().getStatusCode() == 200 && !aborted) {
            String body = EntityUtils.toString(response.getEntity());
            Logger.debug(EdgeNodeProvider.TAG, "Authentication request ok = " + body);
            if (!StringUtil.isEmpty(body)) {
               JSONObject result;
               if ((result = new JSONObject(body)).getInt("code") == 0) {
                  boolean nodesResolved = false;
                  // Stored as soon as code is 0 and before the other fields are read. An exception
                  // after this point still leaves it set, so run skips authentication for the next
                  // 30 minutes.
                  AccessConfig.lastAuthTime = System.currentTimeMillis();
                  // msg arrives as a JSON string inside the reply, so it is parsed a second time.
                  JSONObject msg = new JSONObject(result.getString("msg"));
                  Logger.debug(EdgeNodeProvider.TAG, "is_stat = " + msg.getInt("is_stat"));
                  // statEnabled is only ever set to true here, and a later reply never clears it.
                  if (msg.getInt("is_stat") == 1) {
                     AccessConfig.statEnabled = true;
                  }

                  AccessConfig.accRatio = msg.getInt("ac_ratio");
                  AccessConfig.appKey = StringUtil.decrypt(msg.getString("as_key"), "<AS_KEY_SECRET>");
                  AccessConfig.httpDomain = msg.getString("hs_domain");
                  // ts_domain and ts_port are optional, and when they are absent the previous
                  // AccessConfig values remain.
                  if (msg.has("ts_domain")) {
                     AccessConfig.tcpDomain = msg.getString("ts_domain");
                  }

                  AccessConfig.timeLimit = msg.getInt("ka_timeout");
                  AccessConfig.sizeLimit = msg.getInt("mr_times");
                  AccessConfig.cdnPort = msg.getInt("hs_port");
                  if (msg.has("ts_port")) {
                     AccessConfig.tcpPort = msg.getInt("ts_port");
                  }

                  // Uses the same domain-to-node matching as the cached path in run, but records
                  // success in nodesResolved.
                  HashMap nodes = this.fetchEdgeNodes();
                  Logger.debug(EdgeNodeProvider.TAG, "getEdgeNode = " + nodes);
                  String httpNode;
                  if (!StringUtil.isEmpty(AccessConfig.httpDomain) && !StringUtil.isEmpty(AccessConfig.tcpDomain)) {
                     httpNode = (String)nodes.get(AccessConfig.httpDomain);
                     String tcpNode = (String)nodes.get(AccessConfig.tcpDomain);
                     if (httpNode != null && tcpNode != null) {
                        nodesResolved = true;
                        AccessConfig.setDomain(httpNode);
                        AccessConfig.setCdnDomain(tcpNode);
                        Logger.debug(EdgeNodeProvider.TAG, "http_node = " + httpNode + ", tcp_node = " + tcpNode);
                     }
                  } else {
                     String tcpNode;
                     if (!StringUtil.isEmpty(AccessConfig.httpDomain) && StringUtil.isEmpty(AccessConfig.tcpDomain)) {
                        httpNode = (String)nodes.get(AccessConfig.httpDomain);
                        if (nodes.size() == 1 && httpNode != null) {
                           nodesResolved = true;
                           AccessConfig.setDomain(httpNode);
                           Logger.debug(EdgeNodeProvider.TAG, "http_node = " + httpNode);
                        }
                     } else if (StringUtil.isEmpty(AccessConfig.httpDomain) && !StringUtil.isEmpty(AccessConfig.tcpDomain)) {
                        tcpNode = (String)nodes.get(AccessConfig.tcpDomain);
                        if (nodes.size() == 1 && tcpNode != null) {
                           nodesResolved = true;
                           AccessConfig.setCdnDomain(tcpNode);
                           Logger.debug(EdgeNodeProvider.TAG, "tcp_node = " + tcpNode);
                        }
                     }
                  }

                  // The accepted domain list is replaced only when nodes resolved. Entries
                  // rejected by StringUtil.isEmpty are dropped, and the rest are lowercased with
                  // Locale.ENGLISH into a set, so ["A.com","a.com"] becomes {"a.com"}.
                  if (nodesResolved) {
                     JSONArray domainArray = msg.getJSONArray("domains");
                     HashSet domainSet = new HashSet();

                     for(int i = 0; i < domainArray.length(); ++i) {
                        if (!StringUtil.isEmpty(domainArray.getString(i))) {
                           domainSet.add(domainArray.getString(i).toLowerCase(Locale.ENGLISH));
                        }
                     }

                     AccessConfig.accDomains = domainSet;
                  }

                  // onSuccess is called whenever code was 0, even when no nodes resolved.
                  if (null != listener) {
                     listener.onSuccess();
                  }
               } else {
                  Logger.warn(EdgeNodeProvider.TAG, "Authentication Error Response:" + result.toString() + "or user set abort " + aborted);
                  if (null != listener) {
                     listener.onFailure(result.toString());
                  }
               }
            } else {
               Logger.warn(EdgeNodeProvider.TAG, "AuthenticationError Response:" + response.getStatusLine().toString() + "or user set abort " + aborted);
               if (null != listener) {
                  listener.onFailure(response.getStatusLine().toString());
               }
            }
         } else {
            Logger.warn(EdgeNodeProvider.TAG, "Authentication Error Response:" + response.getStatusLine().toString() + "or user set abort " + aborted);
            if (null != listener) {
               listener.onFailure(response.getEntity().toString());
            }
         }
      } catch (Exception e) {
         Logger.error(EdgeNodeProvider.TAG, "httpAuthentication error", e);
         if (null != listener) {
            listener.onFailure("httpAuthentication error" + e.getLocalizedMessage());
         }
      }

   }
}
