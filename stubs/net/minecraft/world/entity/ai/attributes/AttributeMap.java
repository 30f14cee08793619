// Stand-in for Minecraft's AttributeMap: the attribute instances of one living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

import org.jetbrains.annotations.Nullable;

public class AttributeMap {
    /** Keyed by attribute value, so deferred and registry holders of one attribute find the same instance. */
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /**
     * Builds every instance when the map is made, where Minecraft's map creates each one from the
     * supplier on first lookup.
     */
    public AttributeMap(AttributeSupplier supplier) {
        supplier.values().forEach((holder, base) -> {
            AttributeInstance instance = new AttributeInstance(holder);
            instance.setBaseValue(base);
            instances.put(holder.value(), instance);
        });
    }

    /** The instance, or null when the entity does not have this attribute. */
    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute.value());
    }

    /** The instances of attributes that the server sends to the clients. */
    public java.util.List<AttributeInstance> getSyncableModifiers() {
        return instances.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList();
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute.value());
    }

    public double getValue(Holder<Attribute> attribute) {
        return require(attribute).getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        return require(attribute).getBaseValue();
    }

    private AttributeInstance require(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        }
        return instance;
    }
}
