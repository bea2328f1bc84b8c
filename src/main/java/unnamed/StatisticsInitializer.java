package unnamed;

import android.content.Context;

/**
 * Turns statistics on as the service check answered, and off when the service stops.
 */
public class StatisticsInitializer {

    public static void init(Context context) {
        // Follows statEnabled at the moment of the call, so set statEnabled first.
        Statistics.setEnabled(AccessConfig.statEnabled);
    }

    public static void shutdown(Context context) {
        // Upload is turned off before statistics themselves.
        Statistics.setUploadEnabled(false);
        Statistics.setEnabled(false);
    }
}
