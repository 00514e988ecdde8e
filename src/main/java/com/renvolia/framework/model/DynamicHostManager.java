/*
 * Picks, for a host type, the host with the lowest last response time among those not marked as
 * failed. Feeds report through setResponseTime and setError with the URL they loaded, and find
 * maps that URL to a host by its name. The reports therefore change the same DynamicHost objects
 * that getHost compares. getHost and both reports synchronize on the shared instance.
 */
package com.renvolia.framework.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses, for a host type, the host that answered fastest and has not failed. Feeds report each
 * response time and error against the host of the URL they loaded.
 */
public class DynamicHostManager {

    private static DynamicHostManager instance;

    private final Map<String, List<DynamicHost>> hosts = new HashMap<String, List<DynamicHost>>();

    public static synchronized DynamicHostManager getInstance() {
        if (instance == null) {
            instance = new DynamicHostManager();
        }
        return instance;
    }

    public synchronized DynamicHost getHost(String hostType) {
        DynamicHost best = null;
        List<DynamicHost> list = hosts.get(hostType);
        if (list != null) {
            for (DynamicHost host : list) {
                // Failed hosts are skipped and ties keep the earlier host; the result is null when
                // the type is unknown or all its hosts have failed.
                if (!host.error && (best == null || host.responseTime < best.responseTime)) {
                    best = host;
                }
            }
        }
        return best;
    }

    public synchronized void setResponseTime(String hostType, String url, long time) {
        DynamicHost host = find(hostType, url);
        if (host != null) {
            host.responseTime = time;
            // An answer clears an earlier error, so the host can be chosen again.
            host.error = false;
        }
    }

    public synchronized void setError(String hostType, String url) {
        DynamicHost host = find(hostType, url);
        if (host != null) {
            host.error = true;
        }
    }

    private DynamicHost find(String hostType, String url) {
        List<DynamicHost> list = hosts.get(hostType);
        if (list == null) {
            return null;
        }
        try {
            // Only the host name is compared, so port and path are ignored; a malformed URL lands
            // in the catch and the report is dropped.
            String name = new URL(url).getHost();
            for (DynamicHost host : list) {
                if (host.hostName.equals(name)) {
                    return host;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
