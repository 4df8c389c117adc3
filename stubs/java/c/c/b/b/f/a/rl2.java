package c.c.b.b.f.a;

/**
 * Stand-in for the ads SDK's client registry (one per process), which cannot be had here; f reads
 * the feature flags.
 */
public final class rl2 {
    public static final rl2 j = new rl2();
    public final Flags f = new Flags();

    private rl2() {
    }

    /** Reads a flag's value. */
    public static final class Flags {
        private Flags() {
        }

        public <T> T a(b0<T> flag) {
            return flag.value;
        }
    }
}
