// Stand-in for DataFixerUpper's Codec: encodes values to and decodes them from Gson JSON.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    DataResult<A> parse(JsonOps ops, JsonElement json);

    DataResult<JsonElement> encodeStart(JsonOps ops, A value);

    Codec<Integer> INT = number("int", Number::intValue, v -> v);
    Codec<Long> LONG = number("long", Number::longValue, v -> v);
    Codec<Float> FLOAT = number("float", Number::floatValue, v -> v);
    Codec<Double> DOUBLE = number("double", Number::doubleValue, v -> v);

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public DataResult<Boolean> parse(JsonOps ops, JsonElement json) {
            if (json != null && json.isJsonPrimitive()) {
                JsonPrimitive p = json.getAsJsonPrimitive();
                if (p.isBoolean()) {
                    return DataResult.success(p.getAsBoolean());
                }
                if (p.isNumber()) {
                    return DataResult.success(p.getAsNumber().intValue() != 0);
                }
            }
            return DataResult.error(() -> "Not a boolean: " + json);
        }

        @Override
        public DataResult<JsonElement> encodeStart(JsonOps ops, Boolean value) {
            return DataResult.success(new JsonPrimitive(value));
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public DataResult<String> parse(JsonOps ops, JsonElement json) {
            if (json != null && json.isJsonPrimitive()
                    && (json.getAsJsonPrimitive().isString() || json.getAsJsonPrimitive().isNumber())) {
                return DataResult.success(json.getAsString());
            }
            return DataResult.error(() -> "Not a string: " + json);
        }

        @Override
        public DataResult<JsonElement> encodeStart(JsonOps ops, String value) {
            return DataResult.success(new JsonPrimitive(value));
        }
    };

    private static <N extends Number> Codec<N> number(String name, Function<Number, N> read, Function<N, Number> write) {
        return new Codec<>() {
            @Override
            public DataResult<N> parse(JsonOps ops, JsonElement json) {
                if (json != null && json.isJsonPrimitive()) {
                    JsonPrimitive p = json.getAsJsonPrimitive();
                    if (p.isNumber()) {
                        return DataResult.success(read.apply(p.getAsNumber()));
                    }
                    if (p.isBoolean()) {
                        return DataResult.success(read.apply(p.getAsBoolean() ? 1 : 0));
                    }
                }
                return DataResult.error(() -> "Not a number (" + name + "): " + json);
            }

            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, N value) {
                return DataResult.success(new JsonPrimitive(write.apply(value)));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public DataResult<List<A>> parse(JsonOps ops, JsonElement json) {
                if (json == null || !json.isJsonArray()) {
                    return DataResult.error(() -> "Not a list: " + json);
                }
                List<A> out = new ArrayList<>();
                for (JsonElement e : json.getAsJsonArray()) {
                    DataResult<A> r = element.parse(ops, e);
                    // The first bad element ends parsing with no partial result; DataFixerUpper's
                    // list codec carries on and returns the good elements as a partial result.
                    if (!r.isSuccess()) {
                        String message = r.error().orElse("");
                        return DataResult.error(() -> message);
                    }
                    out.add(r.getOrThrow());
                }
                return DataResult.success(Collections.unmodifiableList(out));
            }

            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, List<A> value) {
                JsonArray array = new JsonArray();
                for (A a : value) {
                    DataResult<JsonElement> r = element.encodeStart(ops, a);
                    if (!r.isSuccess()) {
                        return r;
                    }
                    array.add(r.getOrThrow());
                }
                return DataResult.success(array);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public DataResult<S> parse(JsonOps ops, JsonElement json) {
                return base.parse(ops, json).map(to);
            }

            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, S value) {
                return base.encodeStart(ops, from.apply(value));
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> base = this;
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonOps ops, JsonObject input) {
                JsonElement e = input.get(name);
                if (e == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input);
                }
                return base.parse(ops, e);
            }

            @Override
            public DataResult<JsonObject> encode(A value, JsonOps ops, JsonObject prefix) {
                DataResult<JsonElement> r = base.encodeStart(ops, value);
                if (!r.isSuccess()) {
                    String message = r.error().orElse("");
                    return DataResult.error(() -> message);
                }
                prefix.add(name, r.getOrThrow());
                return DataResult.success(prefix);
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> base = this;
        return new MapCodec<>() {
            @Override
            public DataResult<Optional<A>> decode(JsonOps ops, JsonObject input) {
                JsonElement e = input.get(name);
                if (e == null || e.isJsonNull()) {
                    return DataResult.success(Optional.empty());
                }
                return base.parse(ops, e).map(Optional::of);
            }

            @Override
            public DataResult<JsonObject> encode(Optional<A> value, JsonOps ops, JsonObject prefix) {
                if (value.isEmpty()) {
                    return DataResult.success(prefix);
                }
                DataResult<JsonElement> r = base.encodeStart(ops, value.get());
                if (!r.isSuccess()) {
                    String message = r.error().orElse("");
                    return DataResult.error(() -> message);
                }
                prefix.add(name, r.getOrThrow());
                return DataResult.success(prefix);
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonOps ops, JsonObject input) {
                return optional.decode(ops, input).map(o -> o.orElse(defaultValue));
            }

            @Override
            public DataResult<JsonObject> encode(A value, JsonOps ops, JsonObject prefix) {
                return optional.encode(Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value), ops, prefix);
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public DataResult<Map<K, V>> parse(JsonOps ops, JsonElement json) {
                if (json == null || !json.isJsonObject()) {
                    return DataResult.error(() -> "Not a map: " + json);
                }
                Map<K, V> out = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    DataResult<K> k = keyCodec.parse(ops, new JsonPrimitive(entry.getKey()));
                    // Maps behave the same way here: the first bad entry fails the whole map with
                    // no partial result, unlike DataFixerUpper.
                    if (!k.isSuccess()) {
                        String message = k.error().orElse("");
                        return DataResult.error(() -> message);
                    }
                    DataResult<V> v = valueCodec.parse(ops, entry.getValue());
                    if (!v.isSuccess()) {
                        String message = v.error().orElse("");
                        return DataResult.error(() -> message);
                    }
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(Collections.unmodifiableMap(out));
            }

            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, Map<K, V> value) {
                JsonObject object = new JsonObject();
                for (Map.Entry<K, V> entry : value.entrySet()) {
                    DataResult<JsonElement> k = keyCodec.encodeStart(ops, entry.getKey());
                    if (!k.isSuccess()) {
                        return k;
                    }
                    JsonElement key = k.getOrThrow();
                    if (!key.isJsonPrimitive()) {
                        return DataResult.error(() -> "Map key is not a string: " + key);
                    }
                    DataResult<JsonElement> v = valueCodec.encodeStart(ops, entry.getValue());
                    if (!v.isSuccess()) {
                        return v;
                    }
                    object.add(key.getAsString(), v.getOrThrow());
                }
                return DataResult.success(object);
            }
        };
    }

    static <T> Codec<T> withAlternative(Codec<T> primary, Codec<? extends T> alternative) {
        return new Codec<>() {
            @Override
            public DataResult<T> parse(JsonOps ops, JsonElement json) {
                DataResult<T> first = primary.parse(ops, json);
                if (first.isSuccess()) {
                    return first;
                }
                DataResult<? extends T> second = alternative.parse(ops, json);
                if (second.isSuccess()) {
                    return DataResult.success(second.getOrThrow());
                }
                String message = first.error().orElse("") + "; " + second.error().orElse("");
                return DataResult.error(() -> message);
            }

            @Override
            public DataResult<JsonElement> encodeStart(JsonOps ops, T value) {
                return primary.encodeStart(ops, value);
            }
        };
    }
}
