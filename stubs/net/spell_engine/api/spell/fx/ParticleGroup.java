// Stand-in for Spell Engine's ParticleGroup: a particle id with count, speed, shape and look, as Gson-readable fields.
package net.spell_engine.api.spell.fx;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public class ParticleGroup {
    public enum Shape {
        @SerializedName(value = "CIRCLE", alternate = {"circle"}) CIRCLE,
        @SerializedName(value = "SPHERE", alternate = {"sphere"}) SPHERE,
        @SerializedName(value = "LINE", alternate = {"line"}) LINE,
        @SerializedName(value = "PILLAR", alternate = {"pillar"}) PILLAR
    }

    public enum Anchor {
        @SerializedName(value = "GROUND", alternate = {"ground"}) GROUND,
        @SerializedName(value = "FEET", alternate = {"feet"}) FEET,
        @SerializedName(value = "CENTER", alternate = {"center"}) CENTER,
        @SerializedName(value = "EYES", alternate = {"eyes"}) EYES
    }

    public enum Motion {
        @SerializedName(value = "STATIC", alternate = {"static"}) STATIC,
        @SerializedName(value = "DECELERATE", alternate = {"decelerate"}) DECELERATE,
        @SerializedName(value = "BURST", alternate = {"burst"}) BURST,
        @SerializedName(value = "ASCEND", alternate = {"ascend"}) ASCEND,
        @SerializedName(value = "FLOAT", alternate = {"float"}) FLOAT
    }

    /** The particle id, for example "blightcaller:grave_wave". */
    @Nullable public String id;
    public float count = 1;
    public float min_speed = 0;
    public float max_speed = 0;
    public float extent = 0;
    public Shape shape = Shape.SPHERE;
    public Anchor anchor = Anchor.CENTER;
    @Nullable public Appearance appearance;

    /** How one emitted particle looks. */
    public static class Appearance {
        /** Colour as 0xRRGGBBAA; negative means the particle kind's default. */
        public long color = -1;
        public float scale = 1;
        @Nullable public Boolean glow;
        @Nullable public Motion motion;
        public float opacity = 1;

        public Appearance() {}

        public Appearance copy() {
            Appearance copy = new Appearance();
            copy.color = color;
            copy.scale = scale;
            copy.glow = glow;
            copy.motion = motion;
            copy.opacity = opacity;
            return copy;
        }
    }
}
