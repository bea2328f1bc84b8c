/*
 * Mutable record of one network request that renders itself as a single pipe-separated line for
 * the stats files. The three cost setters store the elapsed milliseconds from object creation to
 * the given end time, so all costs share one starting point. toString emits 15 fields in a fixed
 * order. It escapes the URL, upper-cases the network type and operator, and stamps the time of
 * rendering.
 */
package unnamed;

public class StatusRecord {
    public long dnsTime;
    public long bytesSent;
    public String url;
    public boolean success;
    public long bytesReceived;
    public char flag;
    public String brandModel;
    public String screenSize;
    public String ip;
    public String netType;
    public String operator;
    private long createdAt = System.currentTimeMillis();
    private long connectCost;
    private long requestCost;
    private long responseCost;

    public void setConnectCost(long endTime) {
        // For example, an object created at t = 1,000 ms that connects at t = 1,250 ms stores 250.
        this.connectCost = endTime - createdAt;
    }

    public void setRequestCost(long endTime) {
        this.requestCost = endTime - createdAt;
    }

    public void setResponseCost(long endTime) {
        this.responseCost = endTime - createdAt;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(dnsTime + "|");
        builder.append(connectCost + "|");
        builder.append(requestCost + "|");
        builder.append(responseCost + "|");
        builder.append(bytesSent + "|");
        builder.append(bytesReceived + "|");
        builder.append(StatsUtils.escapePipes(url) + "|");
        builder.append(StatsUtils.trimString(netType).toUpperCase() + "|");
        builder.append(StatsUtils.trimString(operator).toUpperCase() + "|");
        builder.append(StatsUtils.trimString(ip) + "|");
        builder.append((success ? "Y" : "N") + "|");
        // The time when the line is built, not when the record was created.
        builder.append(System.currentTimeMillis() + "|");
        builder.append(StatsUtils.charFlag(flag) + "|");
        builder.append(StatsUtils.trimString(brandModel) + "|");
        // The last field has no trailing pipe, so a complete line contains 14 separators.
        builder.append(StatsUtils.trimString(screenSize));
        return builder.toString();
    }
}
