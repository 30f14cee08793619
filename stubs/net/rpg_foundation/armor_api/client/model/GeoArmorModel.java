// Stand-in for rpg_foundation's GeoArmorModel: the armor's geo bones as ModelPart trees, one per body part.
package net.rpg_foundation.armor_api.client.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.rpg_foundation.armor_api.client.geo.GeoModel;

public class GeoArmorModel {
    private static final float[] HEAD_PIVOT = {0f, 24f, 0f};

    public boolean young;
    /** The head part; each bone named armorHead hangs under it, by name. */
    public final ModelPart head;
    /** The body parts by slot: the bones named armor<Part> that each slot wears, under one part. */
    private final Map<EquipmentSlot, ModelPart> slots = new EnumMap<>(EquipmentSlot.class);

    public GeoArmorModel(GeoModel geo) {
        head = bones(geo, "armorHead");
        slots.put(EquipmentSlot.HEAD, head);
        slots.put(EquipmentSlot.CHEST, bones(geo, "armorBody", "armorRightArm", "armorLeftArm"));
        slots.put(EquipmentSlot.LEGS, bones(geo, "armorRightLeg", "armorLeftLeg"));
        slots.put(EquipmentSlot.FEET, bones(geo, "armorRightBoot", "armorLeftBoot"));
    }

    private static ModelPart bones(GeoModel geo, String... names) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (GeoModel.GeoBone bone : geo.bones()) {
            if (List.of(names).contains(bone.name())) parts.put(bone.name(), part(geo, bone, HEAD_PIVOT));
        }
        return new ModelPart(List.of(), parts);
    }

    /** What the slot's piece draws. */
    public ModelPart part(EquipmentSlot slot) {
        return slots.getOrDefault(slot, new ModelPart(List.of(), Map.of()));
    }

    /**
     * A bone as a part posed at its pivot (relative to the parent's, y pointing down). Unrotated
     * cubes stay on the part; each rotated cube becomes a child "cube_N" turned about its own pivot.
     */
    private static ModelPart part(GeoModel geo, GeoModel.GeoBone bone, float[] parentPivot) {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        Map<String, ModelPart> children = new LinkedHashMap<>();
        int rotated = 0;
        for (GeoModel.GeoCube cube : bone.cubes()) {
            if (cube.rotation() == null) {
                cubes.add(box(cube, bone.pivot()));
            } else {
                children.put("cube_" + rotated++, pose(new ModelPart(List.of(box(cube, cube.pivot())), Map.of()),
                        cube.pivot(), bone.pivot(), cube.rotation()));
            }
        }
        for (GeoModel.GeoBone child : geo.bones()) {
            if (bone.name().equals(child.parent())) children.put(child.name(), part(geo, child, bone.pivot()));
        }
        return pose(new ModelPart(cubes, children), bone.pivot(), parentPivot, bone.rotation());
    }

    private static ModelPart pose(ModelPart part, float[] pivot, float[] parentPivot, float[] rotation) {
        part.x = pivot[0] - parentPivot[0];
        part.y = parentPivot[1] - pivot[1];
        part.z = pivot[2] - parentPivot[2];
        if (rotation != null) {
            part.xRot = (float) -Math.toRadians(rotation[0]);
            part.yRot = (float) -Math.toRadians(rotation[1]);
            part.zRot = (float) Math.toRadians(rotation[2]);
        }
        return part;
    }

    /** The cube's box relative to the pivot, y flipped, grown by its inflate on every side. */
    private static ModelPart.Cube box(GeoModel.GeoCube cube, float[] pivot) {
        float[] o = cube.origin(), s = cube.size();
        float g = cube.inflate();
        float x = o[0] - pivot[0], y = pivot[1] - o[1] - s[1], z = o[2] - pivot[2];
        return new ModelPart.Cube(x - g, y - g, z - g, x + s[0] + g, y + s[1] + g, z + s[2] + g);
    }
}
