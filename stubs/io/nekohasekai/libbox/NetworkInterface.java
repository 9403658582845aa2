// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** One network interface as the platform describes it to the core. */
public final class NetworkInterface {
    private int index;
    private int mtu;
    private String name;
    private StringIterator addresses;
    private int flags;
    private int type;
    private StringIterator dnsServer;
    private StringIterator gateway;
    private boolean metered;

    public int getIndex() { return index; }
    public void setIndex(int value) { index = value; }
    public int getMtu() { return mtu; }
    public void setMtu(int value) { mtu = value; }
    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public StringIterator getAddresses() { return addresses; }
    public void setAddresses(StringIterator value) { addresses = value; }
    public int getFlags() { return flags; }
    public void setFlags(int value) { flags = value; }
    public int getType() { return type; }
    public void setType(int value) { type = value; }
    public StringIterator getDnsServer() { return dnsServer; }
    public void setDnsServer(StringIterator value) { dnsServer = value; }
    public StringIterator getGateway() { return gateway; }
    public void setGateway(StringIterator value) { gateway = value; }
    public boolean getMetered() { return metered; }
    public void setMetered(boolean value) { metered = value; }
}
