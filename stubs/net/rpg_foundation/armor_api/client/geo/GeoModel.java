// Stand-in for rpg_foundation's GeoModel: a parsed Bedrock/Geckolib geometry (texture size, bones, cubes).
package net.rpg_foundation.armor_api.client.geo;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public record GeoModel(String id, int textureWidth, int textureHeight, List<GeoBone> bones) {
    /** A bone; pivot and rotation in model pixels and degrees, parent by name (null at the top). */
    public record GeoBone(String name, @Nullable String parent, float[] pivot, @Nullable float[] rotation, List<GeoCube> cubes) {}

    /** A box; origin is its lowest corner, uv its box-UV corner; rotation (degrees) turns about pivot. */
    public record GeoCube(float[] origin, float[] size, float[] uv, @Nullable float[] rotation, float[] pivot,
                          float inflate, boolean mirror) {}
}
