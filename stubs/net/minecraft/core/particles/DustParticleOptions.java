// Stand-in for Minecraft's DustParticleOptions: coloured dust with a scale.
package net.minecraft.core.particles;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final MapCodec<DustParticleOptions> CODEC = new MapCodec<>() {
        @Override
        public DataResult<DustParticleOptions> decode(JsonOps ops, JsonObject input) {
            JsonElement color = input.get("color");
            if (color == null || !color.isJsonArray() || color.getAsJsonArray().size() != 3) {
                return DataResult.error(() -> "Dust needs a color of three floats: " + input);
            }
            DataResult<Float> scale = Codec.FLOAT.fieldOf("scale").decode(ops, input);
            if (!scale.isSuccess()) {
                String message = scale.error().orElse("");
                return DataResult.error(() -> message);
            }
            JsonArray c = color.getAsJsonArray();
            // An element that is not a number throws here, rather than giving an error result as
            // Minecraft's codec does.
            Vector3f rgb = new Vector3f(c.get(0).getAsFloat(), c.get(1).getAsFloat(), c.get(2).getAsFloat());
            return DataResult.success(new DustParticleOptions(rgb, scale.getOrThrow()));
        }

        @Override
        public DataResult<JsonObject> encode(DustParticleOptions value, JsonOps ops, JsonObject prefix) {
            JsonArray c = new JsonArray();
            c.add(value.color.x());
            c.add(value.color.y());
            c.add(value.color.z());
            prefix.add("color", c);
            prefix.addProperty("scale", value.scale);
            return DataResult.success(prefix);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, DustParticleOptions> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeFloat(value.color.x());
                buf.writeFloat(value.color.y());
                buf.writeFloat(value.color.z());
                buf.writeFloat(value.scale);
            },
            buf -> new DustParticleOptions(new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()), buf.readFloat()));

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = new Vector3f(color);
        this.scale = Math.max(0.01f, Math.min(4.0f, scale));
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
