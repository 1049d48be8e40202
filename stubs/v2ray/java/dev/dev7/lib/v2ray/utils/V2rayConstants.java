// Stand-in for the VPN core library dev.dev7.lib.v2ray, which no registry serves.
package dev.dev7.lib.v2ray.utils;

public class V2rayConstants {
    public enum CONNECTION_STATES {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }
}
