// Stand-in for Minecraft's AttributeSupplier: which attributes an entity type has, with their base values.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/**
 * Holds base values only, with no default modifiers or instance creation, unlike Minecraft's
 * supplier.
 */
public class AttributeSupplier {
    /** Attribute value -> (holder, base value); keyed by value so any holder of it finds it. */
    private final Map<Attribute, Entry> entries;

    private AttributeSupplier(Map<Attribute, Entry> entries) {
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return entries.containsKey(attribute.value());
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        Entry entry = entries.get(attribute.value());
        if (entry == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        }
        return entry.baseValue;
    }

    /** Plumbing: every attribute with its base value, in insertion order. */
    public Map<Holder<Attribute>, Double> values() {
        Map<Holder<Attribute>, Double> out = new LinkedHashMap<>();
        entries.values().forEach(e -> out.put(e.holder, e.baseValue));
        return out;
    }

    public static Builder builder() {
        return new Builder();
    }

    private record Entry(Holder<Attribute> holder, double baseValue) {}

    public static class Builder {
        private final Map<Attribute, Entry> entries = new LinkedHashMap<>();

        public Builder() {
        }

        /** A builder starting from an existing supplier. */
        public Builder(AttributeSupplier supplier) {
            entries.putAll(supplier.entries);
        }

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double baseValue) {
            entries.put(attribute.value(), new Entry(attribute, baseValue));
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) {
            return entries.containsKey(attribute.value());
        }

        /**
         * Later add calls still change this builder, which Minecraft's builder refuses after
         * build; the supplier already built keeps its own copy.
         */
        public AttributeSupplier build() {
            return new AttributeSupplier(entries);
        }
    }
}
