// Stand-in for Minecraft's ExtraCodecs: the ARGB colour codec (an int, or a [r, g, b, a] float list).
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

public final class ExtraCodecs {
    /**
     * This colour codec reads and writes only JSON, whereas Minecraft's works with any DynamicOps.
     */
    private static final Codec<Integer> RGBA_FLOATS = new Codec<>() {
        @Override
        public DataResult<Integer> parse(JsonOps ops, JsonElement json) {
            if (json == null || !json.isJsonArray() || json.getAsJsonArray().size() != 4) {
                return DataResult.error(() -> "Not a colour as four floats: " + json);
            }
            JsonArray array = json.getAsJsonArray();
            int argb = 0;
            int[] order = {3, 0, 1, 2};
            for (int index : order) {
                JsonElement e = array.get(index);
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                    return DataResult.error(() -> "Not a colour as four floats: " + json);
                }
                int channel = Math.round(Math.max(0f, Math.min(1f, e.getAsFloat())) * 255f);
                argb = (argb << 8) | channel;
            }
            return DataResult.success(argb);
        }

        @Override
        public DataResult<JsonElement> encodeStart(JsonOps ops, Integer value) {
            JsonArray array = new JsonArray();
            array.add(((value >> 16) & 0xFF) / 255f);
            array.add(((value >> 8) & 0xFF) / 255f);
            array.add((value & 0xFF) / 255f);
            array.add(((value >>> 24) & 0xFF) / 255f);
            return DataResult.success(array);
        }
    };

    public static final Codec<Integer> ARGB_COLOR_CODEC = Codec.withAlternative(Codec.INT, RGBA_FLOATS);

    private ExtraCodecs() {
    }
}
