// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** Per-start overrides; the project passes an empty one. */
public final class OverrideOptions {
}
