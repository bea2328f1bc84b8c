/*
 * Handles both outcomes of an AuthCallback by setting the service's HTTP and TCP statuses and then
 * posting its callback notification. On success, each status is set to successful only if the
 * matching domain from AccessConfig is non-empty. The status record from AccessConfig is then
 * handed to Statistics. When an app context exists, statistics are initialised, and uploading is
 * switched on only on Wi-Fi. On failure, both statuses are set to failed.
 */
package unnamed;

import android.content.Context;

import cn.com.telnotor.fwmob.FWMobService;
import cn.com.telnotor.fwmob.client.NetType;

public final class StatusCallback implements AuthCallback {

    public StatusCallback() {

    }

    @Override
    public void onSuccess() {
        if (StringUtil.isNotEmpty(AccessConfig.getDomain())) {
            FWMobService.setHttpStatus(FWMobService.instance, ServiceStatus.FWMobServiceStatusSuccessful);
        } else {
            FWMobService.setHttpStatus(FWMobService.instance, ServiceStatus.FWMobServiceStatusFailed);
        }
        if (StringUtil.isNotEmpty(AccessConfig.getCdnDomain())) {
            FWMobService.setTcpStatus(FWMobService.instance, ServiceStatus.FWMobServiceStatusSuccessful);
        } else {
            FWMobService.setTcpStatus(FWMobService.instance, ServiceStatus.FWMobServiceStatusFailed);
        }

        Statistics.saveStatus(AccessConfig.statusRecord);

        Context context = FWMobService.getAppContext(FWMobService.instance);
        if (context != null) {
            StatisticsInitializer.init(context);
            if (NetType.getNetWorkType(context) == NetType.WIFI) {
                Statistics.setUploadEnabled(true);
            }
        }
        FWMobService.postCallbackNotification();
    }

    @Override
    public void onFailure(String error) {
        FWMobService.setHttpStatus(FWMobService.instance, ServiceStatus.FWMobServiceStatusFailed);
        FWMobService.setTcpStatus(FWMobService.instance, ServiceStatus.FWMobServiceStatusFailed);
        FWMobService.postCallbackNotification();
    }
}
