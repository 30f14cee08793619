// Stand-in for Spell Power's SpellSchool: an id and the attribute that holds the school's power.
package net.spell_power.api;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class SpellSchool {
    /** The school id, which is also the id of its power attribute. */
    public final ResourceLocation id;
    /** The power attribute registered under {@link #id}. */
    public final Holder<Attribute> attributeEntry;
    /** The value used when an entity has no instance of the power attribute. */
    public final double defaultPower;

    public SpellSchool(ResourceLocation id, Holder<Attribute> attributeEntry, double defaultPower) {
        this.id = id;
        this.attributeEntry = attributeEntry;
        this.defaultPower = defaultPower;
    }

    @Override
    public String toString() {
        return "SpellSchool[" + id + "]";
    }
}
