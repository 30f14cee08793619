// Stand-in for Minecraft's UUIDUtil: UUID codecs (JSON as four ints, stream as two longs).
package net.minecraft.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    /**
     * This codec only works with JsonOps, whereas Minecraft's UUID codec decodes and encodes the
     * four-int form through any DynamicOps.
     */
    public static final Codec<UUID> CODEC = new Codec<>() {
        @Override
        public DataResult<UUID> parse(JsonOps ops, JsonElement json) {
            if (json == null || !json.isJsonArray() || json.getAsJsonArray().size() != 4) {
                return DataResult.error(() -> "Not a UUID as four ints: " + json);
            }
            JsonArray array = json.getAsJsonArray();
            int[] parts = new int[4];
            for (int i = 0; i < 4; i++) {
                JsonElement e = array.get(i);
                if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                    return DataResult.error(() -> "Not a UUID as four ints: " + json);
                }
                parts[i] = e.getAsInt();
            }
            long most = ((long) parts[0] << 32) | (parts[1] & 0xFFFFFFFFL);
            long least = ((long) parts[2] << 32) | (parts[3] & 0xFFFFFFFFL);
            return DataResult.success(new UUID(most, least));
        }

        @Override
        public DataResult<JsonElement> encodeStart(JsonOps ops, UUID value) {
            long most = value.getMostSignificantBits();
            long least = value.getLeastSignificantBits();
            JsonArray array = new JsonArray();
            array.add((int) (most >> 32));
            array.add((int) most);
            array.add((int) (least >> 32));
            array.add((int) least);
            return DataResult.success(array);
        }
    };

    public static final StreamCodec<FriendlyByteBuf, UUID> STREAM_CODEC =
            StreamCodec.of(FriendlyByteBuf::writeUUID, FriendlyByteBuf::readUUID);

    private UUIDUtil() {
    }
}
