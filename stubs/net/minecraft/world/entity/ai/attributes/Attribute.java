// Stand-in for Minecraft's Attribute: a named value with a default, a sanitizer and a sync flag.
package net.minecraft.world.entity.ai.attributes;

/**
 * Has no sentiment or tooltip styling, unlike Minecraft's Attribute.
 */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public boolean isClientSyncable() {
        return syncable;
    }

    public Attribute setSyncable(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    /** Brings a computed value into the attribute's allowed range; the base attribute allows all. */
    public double sanitizeValue(double value) {
        return value;
    }
}
