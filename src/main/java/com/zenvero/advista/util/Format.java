/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and returns it as 32
 * lowercase hex characters, or null if MD5 is unavailable.
 */
package com.zenvero.advista.util;

import com.zenvero.advista.log.ALog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Format {
    /**
     * 对字符串进行 md5 计算整个结果
     * @param string 要计算的字符串
     * @return md5 校验结果（十六进制），算法不可用时为 null
     */
    public static String md5(String string) {
        String result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            byte[] bytes = string.getBytes();


            byte[] bDigest = messageDigest.digest(bytes);

            StringBuilder sDigest = new StringBuilder();

            for (byte digest : bDigest) {
                // Masking with 0xFF treats the byte as unsigned; a value such as 0x0A gives "a",
                // so a leading 0 is added to keep two digits per byte.
                int digestAndFF = digest & 0xFF;
                String hexString = Integer.toHexString(digestAndFF);
                if (hexString.length() == 1) {
                    sDigest.append('0');
                }
                sDigest.append(hexString);
            }

            result = sDigest.toString();
        } catch (NoSuchAlgorithmException e) {
            ALog.log("ADVISTA", e.toString());
        }

        return result;

    }
}
