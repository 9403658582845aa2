// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** Iterator over strings, implemented on both sides. */
public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
