// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** Only named by the project. */
public final class ConnectionOwner {
}
