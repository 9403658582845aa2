// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Runs one service at a time. Starting a service reads the config's tun inbound and calls back the
 * platform at once: openTun, startDefaultInterfaceMonitor and autoDetectInterfaceControl (the
 * core protecting its outbound socket). It proxies no traffic.
 */
public final class CommandServer {
    private static volatile CommandServer running;
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private InterfaceUpdateListener monitor;
    private int tunFd = -1;
    private String config;
    private boolean closed;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /** The server whose service runs now, or null: lets tests act as the core. */
    public static CommandServer running() {
        return running;
    }

    public CommandServerHandler getHandler() {
        return handler;
    }

    /** The config of the running service, or null. */
    public String getConfig() {
        return config;
    }

    public void start() throws Exception {
    }

    /** Replaces a running service; exceptions from the platform propagate. */
    public synchronized void startOrReloadService(String configJson, OverrideOptions overrides) throws Exception {
        TunOptions options = tunOptions(new JSONObject(configJson));
        closeService();
        tunFd = platform.openTun(options);
        InterfaceUpdateListener listener = (interfaceName, interfaceIndex, isExpensive, isConstrained) -> {
        };
        platform.startDefaultInterfaceMonitor(listener);
        monitor = listener;
        platform.autoDetectInterfaceControl(tunFd);
        config = configJson;
        running = this;
    }

    /** Quiet and repeatable. */
    public synchronized void closeService() throws Exception {
        InterfaceUpdateListener listener = monitor;
        monitor = null;
        tunFd = -1;
        config = null;
        if (running == this) running = null;
        if (listener != null) {
            platform.closeDefaultInterfaceMonitor(listener);
        }
    }

    public synchronized void close() throws Exception {
        closeService();
        closed = true;
    }

    private static TunOptions tunOptions(JSONObject config) throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            TunOptions options = new TunOptions();
            prefixes(inbound.optJSONArray("address"), options.inet4Address, options.inet6Address);
            prefixes(inbound.optJSONArray("route_exclude_address"),
                    options.inet4RouteExcludeAddress, options.inet6RouteExcludeAddress);
            JSONArray dns = inbound.optJSONArray("dns_address");
            for (int j = 0; dns != null && j < dns.length(); j++) {
                options.dnsServerAddress.add(dns.getString(j));
            }
            options.mtu = inbound.optInt("mtu");
            options.autoRoute = inbound.optBoolean("auto_route");
            options.strictRoute = inbound.optBoolean("strict_route");
            options.dnsMode = new DNSMode(inbound.optString("dns_mode"));
            if (options.autoRoute && !options.inet4Address.isEmpty()) {
                options.inet4RouteAddress.add(new RoutePrefix("0.0.0.0", 0));
            }
            if (options.autoRoute && !options.inet6Address.isEmpty()) {
                options.inet6RouteAddress.add(new RoutePrefix("::", 0));
            }
            return options;
        }
        throw new IllegalArgumentException("configuration has no tun inbound");
    }

    private static void prefixes(JSONArray cidrs, List<RoutePrefix> inet4, List<RoutePrefix> inet6) throws Exception {
        for (int i = 0; cidrs != null && i < cidrs.length(); i++) {
            String cidr = cidrs.getString(i);
            int separator = cidr.lastIndexOf('/');
            RoutePrefix prefix = new RoutePrefix(cidr.substring(0, separator), Integer.parseInt(cidr.substring(separator + 1)));
            (cidr.contains(":") ? inet6 : inet4).add(prefix);
        }
    }
}
