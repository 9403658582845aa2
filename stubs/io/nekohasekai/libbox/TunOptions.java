// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** The tun interface the core asks the platform to open, read from the config's tun inbound. */
public final class TunOptions {
    final List<RoutePrefix> inet4Address = new ArrayList<>();
    final List<RoutePrefix> inet6Address = new ArrayList<>();
    final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>();
    final List<RoutePrefix> inet6RouteExcludeAddress = new ArrayList<>();
    final List<RoutePrefix> inet4RouteRange = new ArrayList<>();
    final List<RoutePrefix> inet6RouteRange = new ArrayList<>();
    final List<String> dnsServerAddress = new ArrayList<>();
    final List<String> includePackage = new ArrayList<>();
    final List<String> excludePackage = new ArrayList<>();
    DNSMode dnsMode;
    int mtu;
    boolean autoRoute;
    boolean strictRoute;

    TunOptions() {
    }

    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4Address); }
    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6Address); }
    public RoutePrefixIterator getInet4RouteAddress() { return new RoutePrefixIterator(inet4RouteAddress); }
    public RoutePrefixIterator getInet6RouteAddress() { return new RoutePrefixIterator(inet6RouteAddress); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return new RoutePrefixIterator(inet4RouteExcludeAddress); }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return new RoutePrefixIterator(inet6RouteExcludeAddress); }
    public RoutePrefixIterator getInet4RouteRange() { return new RoutePrefixIterator(inet4RouteRange); }
    public RoutePrefixIterator getInet6RouteRange() { return new RoutePrefixIterator(inet6RouteRange); }
    public DNSMode getDnsMode() { return dnsMode; }
    public StringIterator getDnsServerAddress() { return strings(dnsServerAddress); }
    public int getMtu() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public boolean getStrictRoute() { return strictRoute; }
    public StringIterator getIncludePackage() { return strings(includePackage); }
    public StringIterator getExcludePackage() { return strings(excludePackage); }

    private static StringIterator strings(List<String> values) {
        return new StringIterator() {
            private int position;

            @Override
            public int len() {
                return values.size() - position;
            }

            @Override
            public boolean hasNext() {
                return position < values.size();
            }

            @Override
            public String next() {
                return position < values.size() ? values.get(position++) : null;
            }
        };
    }
}
