package com.zenvero.advista.util.lz4;

import net.jpountz.lz4.LZ4Factory;

/**
 * Sizes for LZ4 block compression (lz4-java).
 */
public class LZ4Utils {
    /**
     * The largest block LZ4 can make from length bytes.
     */
    public static int maxCompressedLength(int length) {
        return LZ4Factory.safeInstance().fastCompressor().maxCompressedLength(length);
    }
}
