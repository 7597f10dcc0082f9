// Stand-in for the Google Analytics v2 GAServiceManager (not served by any registry): called members only, dispatches nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private GAServiceManager() {}

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ignored here; the real manager dispatches hits on this period.
     */
    public void setDispatchPeriod(int seconds) {}
}
