/*
 * Holds connection timeouts and a host and service name for each of four channels, built once as a
 * lazily created singleton. The first getInstance call fills the static per-channel arrays. A
 * channel uses its saved values when its flag says so, and AppState values otherwise; getHost
 * reads the arrays afterwards.
 */
package com.solverex.csgaccount;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

class SmackConnConfig {
    private final String logTag = "SmackConn";

    final int longTimeoutMs = 300000;
    final int shortTimeoutMs = 30000;
    private final int mediumTimeoutMs = 60000;
    private final int maxRetries = 6;
    private final int connectTimeoutMs = 10000;
    private final int keepAliveIntervalMs = 1800000;

    static private SmackConnConfig instance;
    boolean enabled = true;

    static private String[] hosts = new String[4];
    static private String[] altHosts = new String[4];
    static private String[] services = new String[4];

    static private XMPPTCPConnection[] connections = new XMPPTCPConnection[4];

    private static Boolean[] useSavedFlags = new Boolean[4];
    private static String[] savedHosts = new String[4];
    private static String[] savedServices = new String[4];
    private static String[] savedAltHosts = new String[4];
    private static String[] savedAltServices = new String[4];
    private static String[] savedPorts = new String[4];
    private static int[] ports = new int[4];

    public static synchronized SmackConnConfig getInstance() {
        if (instance == null) {
            for(int chan = 0; chan < 4; chan ++) {
                // A null flag counts as false, so a channel without saved values falls back to
                // AppState.
                if(useSavedFlags[chan] != null && useSavedFlags[chan]) {
                    hosts[chan] = savedHosts[chan];
                    services[chan] = savedPorts[chan];
                } else {
                    hosts[chan] = AppState.getRemoteHost(false, AppState.getAppContext(), false, chan);
                    services[chan] = AppState.getRemoteLabel(false, false, chan);
                }

            }
            instance = new SmackConnConfig();
        }

        return instance;
    }

    SmackConnConfig() {
        enabled = true;
    }


    String getHost(int chan) {
        // Channels outside 0 to 3 give null; hosts stay null until getInstance has run.
        if(chan < 0 || chan >= 4)
            return null;
        return hosts[chan];
    }


}
