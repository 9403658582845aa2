// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** Requests the core sends back to the app. */
public interface CommandServerHandler {
    void serviceStop();

    void serviceReload() throws Exception;

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled) throws Exception;

    void triggerNativeCrash() throws Exception;

    int connectSSHAgent() throws Exception;

    void writeDebugMessage(String message);
}
