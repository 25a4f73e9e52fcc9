package sf.objects.impl;

/**
 * A growable bit string; bit i lives in long i/64 at bit i%64.
 */
public class Sketch {

    private final String locatorURI;

    private long[] bits;

    public Sketch(long[] bits) {
        this.locatorURI = null;
        this.bits = bits;
    }

    public Sketch(int length) {
        this(null, length);
    }

    public Sketch(String locatorURI, int length) {
        this.locatorURI = locatorURI;
        this.bits = new long[(length + 63) / 64];
    }

    public boolean getBitValue(int i) {
        return i / 64 < bits.length && (bits[i / 64] >>> (i % 64) & 1) == 1;
    }

    /**
     * Sets bit i to 1, growing the sketch when needed; safe from several threads.
     */
    public synchronized void setBitValuePositive(int i) {
        if (i / 64 >= bits.length) {
            bits = java.util.Arrays.copyOf(bits, Math.max(i / 64 + 1, 2 * bits.length));
        }
        bits[i / 64] |= 1L << (i % 64);
    }

    public int getCardinality() {
        int ret = 0;
        for (long value : bits) {
            ret += Long.bitCount(value);
        }
        return ret;
    }

    public String getLocatorURI() {
        return locatorURI;
    }

    public long[] getAsLongArray() {
        return bits;
    }
}
