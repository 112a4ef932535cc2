// Stand-in for the host platform's byte helpers.
package z9.util;

public final class Bytes {
    private Bytes() {}

    // Throws IllegalArgumentException on null, odd length or a non-hex digit.
    public static byte[] fromHexString(String hex) {
        if (hex == null || hex.length() % 2 != 0) throw new IllegalArgumentException("Bad hex string: " + hex);
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("Bad hex string: " + hex);
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }
}
