// Stand-in for Spell Power's SpellSchools: the schools the project uses, each backed by a power attribute.
package net.spell_power.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class SpellSchools {
    private static final Map<ResourceLocation, SpellSchool> ALL = new LinkedHashMap<>();

    /**
     * Only soul is defined here, whereas Spell Power's SpellSchools also has arcane, fire, frost,
     * healing and lightning schools.
     */
    public static final SpellSchool SOUL = register("soul");

    private SpellSchools() {}

    private static SpellSchool register(String path) {
        var attribute = SpellPowerAttributes.attribute(path, 0.0, 0.0, 2048.0);
        var school = new SpellSchool(ResourceLocation.fromNamespaceAndPath(SpellPowerAttributes.NAMESPACE, path), attribute, 0.0);
        ALL.put(school.id, school);
        return school;
    }

    /** The school with this id, null if unknown. */
    @Nullable
    public static SpellSchool getSchool(ResourceLocation id) {
        return ALL.get(id);
    }
}
