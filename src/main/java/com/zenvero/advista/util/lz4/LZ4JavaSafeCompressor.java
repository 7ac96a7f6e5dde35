package com.zenvero.advista.util.lz4;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

/**
 * LZ4 block compressor of lz4-java's pure-Java (safe) implementation; `a` is the shared instance.
 */
public class LZ4JavaSafeCompressor {
    public static final LZ4JavaSafeCompressor a = new LZ4JavaSafeCompressor();

    public final LZ4Compressor compressor = LZ4Factory.safeInstance().fastCompressor();

    /**
     * Compresses the first srcLength bytes of src into dest; returns the compressed length.
     */
    public final int a(byte[] src, int srcLength, byte[] dest, int maxDestLength) {
        return compressor.compress(src, 0, srcLength, dest, 0, maxDestLength);
    }
}
