// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** Answer channel of one local DNS lookup. */
public interface ExchangeContext {
    void success(String addresses);

    void errorCode(int code);
}
