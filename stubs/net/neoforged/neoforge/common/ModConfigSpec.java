// Stand-in for NeoForge's ModConfigSpec: typed config values with defaults and checks, read from a loaded night-config TOML.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import org.jetbrains.annotations.Nullable;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile @Nullable UnmodifiableConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** True once a config (possibly empty) has been handed in by {@link #acceptConfig}. */
    public boolean isLoaded() {
        return config != null;
    }

    /** Loader plumbing: the config the values read from; null unloads the spec. */
    public void acceptConfig(@Nullable UnmodifiableConfig config) {
        this.config = config;
    }

    /** Loader plumbing: every value defined on the builder, in definition order. */
    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private @Nullable String pendingComment;
        private @Nullable String pendingTranslation;

        public Builder() {
        }

        /** Comment for the next value or section; several lines are joined with newlines. */
        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            pendingTranslation = key;
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            pendingComment = null;
            pendingTranslation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only "
                        + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(fullPath(path), () -> defaultValue, type::isInstance));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(defaultValue, min, max);
            return add(new IntValue(fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(defaultValue, min, max);
            return add(new DoubleValue(fullPath(path), defaultValue, min, max));
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptableValues) {
            List<? extends T> acceptable = List.copyOf(acceptableValues);
            return add(new ConfigValue<>(fullPath(path), () -> defaultValue, acceptable::contains));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue));
        }

        /**
         * A list value that may be empty. A loaded list is used only when every element passes
         * {@code elementValidator}; otherwise the default list is read. {@code newElementSupplier}
         * gives the value of an element added in a config editor.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            List<? extends T> def = List.copyOf(defaultValue);
            Predicate<Object> listCheck = raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ListValue<>(fullPath(path), def, newElementSupplier, listCheck));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Missing pop() for path " + String.join(".", currentPath));
            }
            ModConfigSpec spec = new ModConfigSpec(values);
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> existing : values) {
                if (existing.path.equals(value.path)) {
                    throw new IllegalArgumentException("Config value defined twice: " + String.join(".", value.path));
                }
            }
            value.comment = pendingComment;
            value.translationKey = pendingTranslation;
            pendingComment = null;
            pendingTranslation = null;
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        private static <N extends Comparable<N>> void checkRange(N value, N min, N max) {
            if (min.compareTo(max) > 0 || value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                throw new IllegalArgumentException("Default " + value + " outside range " + min + " .. " + max);
            }
        }
    }

    /**
     * One value. {@link #get()} reads the loaded config at this value's path and falls back to the
     * default when the entry is missing or fails the value's check.
     */
    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private @Nullable ModConfigSpec spec;
        @Nullable String comment;
        @Nullable String translationKey;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public @Nullable String getComment() {
            return comment;
        }

        public @Nullable String getTranslationKey() {
            return translationKey;
        }

        @Override
        public T get() {
            if (spec == null) {
                throw new IllegalStateException("Config value " + String.join(".", path) + " is not part of a built spec");
            }
            UnmodifiableConfig config = spec.config;
            if (config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            // Every read here converts and checks the raw entry. NeoForge instead corrects the
            // config against the spec when it loads and caches each value, so its get does no
            // check on each read.
            Object raw = config.get(path);
            if (raw == null) {
                return getDefault();
            }
            T converted = convert(raw);
            return converted != null && validator.test(converted) ? converted : getDefault();
        }

        /** Turns the raw TOML object into this value's type, or null when it cannot. */
        @SuppressWarnings("unchecked")
        protected @Nullable T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, () -> defaultValue, raw -> raw instanceof Boolean);
        }

        @Override
        protected @Nullable Boolean convert(Object raw) {
            if (raw instanceof Boolean b) {
                return b;
            }
            if (raw instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
                return Boolean.parseBoolean(s);
            }
            return null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, () -> defaultValue, raw -> raw instanceof Integer i && i >= min && i <= max);
            this.min = min;
        }

        @Override
        protected @Nullable Integer convert(Object raw) {
            if (raw instanceof Number n) {
                double d = n.doubleValue();
                if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                    return (int) d;
                }
            }
            return null;
        }

        public int getMin() {
            return min;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, () -> defaultValue, raw -> raw instanceof Double d && d >= min && d <= max);
            this.min = min;
            this.max = max;
        }

        @Override
        protected @Nullable Double convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> enumClass;

        EnumValue(List<String> path, T defaultValue) {
            super(path, () -> defaultValue, raw -> true);
            this.enumClass = defaultValue.getDeclaringClass();
        }

        @Override
        protected @Nullable T convert(Object raw) {
            if (enumClass.isInstance(raw)) {
                return enumClass.cast(raw);
            }
            if (raw instanceof String s) {
                for (T constant : enumClass.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(s.trim())) {
                        return constant;
                    }
                }
            }
            return null;
        }
    }

    /** List value: the raw TOML list is checked element by element, then copied. */
    static class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Supplier<T> newElementSupplier;

        ListValue(List<String> path, List<? extends T> defaultValue, Supplier<T> newElementSupplier,
                Predicate<Object> listCheck) {
            super(path, () -> defaultValue, listCheck);
            this.newElementSupplier = newElementSupplier;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected @Nullable List<? extends T> convert(Object raw) {
            return raw instanceof List<?> list ? List.copyOf((List<T>) list) : null;
        }
    }
}
