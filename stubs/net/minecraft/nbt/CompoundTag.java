// Stand-in for Minecraft's CompoundTag: a string-keyed map of NBT tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, java.util.Objects.requireNonNull(value));
    }

    /** The keys, in insertion order. */
    public java.util.Set<String> getAllKeys() {
        return tags.keySet();
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    /** The int under the key, or 0 when absent or not an int. */
    public int getInt(String key) {
        Tag tag = tags.get(key);
        return tag instanceof IntTag intTag ? intTag.getAsInt() : 0;
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        // Exact id match only; Minecraft also accepts 99 as any numeric type.
        return tag != null && tag.getId() == type;
    }

    /** The string under the key, or "" when absent or not a string. */
    public String getString(String key) {
        Tag tag = tags.get(key);
        return tag instanceof StringTag ? tag.getAsString() : "";
    }

    /** The compound under the key (live), or a new detached one when absent. */
    public CompoundTag getCompound(String key) {
        Tag tag = tags.get(key);
        return tag instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The list under the key (live) if its elements have the type (or it is empty), else a new detached one. */
    public ListTag getList(String key, int elementType) {
        Tag tag = tags.get(key);
        if (tag instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof CompoundTag other && tags.equals(other.tags));
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (out.length() > 1) {
                out.append(',');
            }
            // Keys are written unquoted, while Minecraft quotes a key that holds characters
            // outside its plain-key set.
            out.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }
}
