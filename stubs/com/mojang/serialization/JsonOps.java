// Stand-in for DataFixerUpper's JsonOps: the Gson JSON format marker every codec here works in.
package com.mojang.serialization;

/**
 * Holds no operations here, unlike DataFixerUpper's JsonOps, which implements DynamicOps over Gson
 * elements.
 */
public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
