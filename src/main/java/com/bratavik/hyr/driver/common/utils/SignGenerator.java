/*
 * Signs request parameters with a shared secret by hashing a key-ordered concatenation through
 * MD5Utils.
 */
package com.bratavik.hyr.driver.common.utils;

import com.bratavik.framework.swordfish.util.MD5Utils;

import java.util.Map;
import java.util.TreeMap;

// 签名规则：参数按 key 升序，MD5(secret + k1 + v1 + k2 + v2 ... + secret)
public class SignGenerator {
    public static String createSign(Map<String, String> params, String secret) {
        StringBuilder sb = new StringBuilder(secret);
        // The TreeMap copy sorts keys as strings, so the caller's map order doesn't matter: {b=2,
        // a=1} with secret s hashes "sa1b2s".
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            sb.append(e.getKey()).append(e.getValue());
        }
        sb.append(secret);
        return MD5Utils.encode(sb.toString());
    }
}
