// A plain stand-in for the libbox proxy core (which no registry serves), written from the project's callers.
package io.nekohasekai.libbox;

/** Process-wide libbox entry points. */
public final class Libbox {
    private static SetupOptions options;

    private Libbox() {
    }

    /** Records the options; the stand-in has nothing else to prepare. */
    public static synchronized void setup(SetupOptions setupOptions) throws Exception {
        options = setupOptions;
    }

    public static String version() {
        return "stand-in";
    }
}
