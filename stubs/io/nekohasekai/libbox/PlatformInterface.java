// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** What the core asks of the Android platform. */
public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    WIFIState readWIFIState();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    LocalDNSTransport localDNSTransport();

    void sendNotification(Notification notification) throws Exception;

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void registerMyInterface(String name);

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    boolean useProcFS();

    boolean usePlatformBridge();

    void cancelNotification(String identifier, int typeID) throws Exception;

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    boolean usePlatformShell();

    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ,
                                  String term, int rows, int cols) throws Exception;

    void checkPlatformShell() throws Exception;

    PlatformUser lookupUser(String username) throws Exception;

    String lookupSFTPServer() throws Exception;

    String readSystemSSHHostKey() throws Exception;

    String tailscaleHostname();
}
