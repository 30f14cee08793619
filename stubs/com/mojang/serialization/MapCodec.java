// Stand-in for DataFixerUpper's MapCodec: encodes values as fields of a Gson JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/**
 * Bound to Gson objects here: decode reads a JsonObject and encode fills one, where
 * DataFixerUpper's MapCodec works with any DynamicOps through MapLike input and a RecordBuilder
 * output.
 */
public abstract class MapCodec<A> {
    /** Reads the value from the fields of the object. */
    public abstract DataResult<A> decode(JsonOps ops, JsonObject input);

    /** Writes the value's fields into the object and returns it. */
    public abstract DataResult<JsonObject> encode(A value, JsonOps ops, JsonObject prefix);

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> base = this;
        return new MapCodec<>() {
            @Override
            public DataResult<S> decode(JsonOps ops, JsonObject input) {
                return base.decode(ops, input).map(to);
            }

            @Override
            public DataResult<JsonObject> encode(S value, JsonOps ops, JsonObject prefix) {
                return base.encode(from.apply(value), ops, prefix);
            }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<A> parse(JsonOps ops, JsonElement json) {
                if (json == null || !json.isJsonObject()) {
                    return DataResult.error(() -> "Not a map: " + json);
                }
                return self.decode(ops, json.getAsJsonObject());
            }

            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, A value) {
                return self.encode(value, ops, new JsonObject()).map(o -> o);
            }
        };
    }
}
