// Stand-in for Minecraft's ParticleRenderType: the sheet a particle is drawn in.
package net.minecraft.client.particle;

/**
 * Holds only a name; Minecraft's render type also begins and ends the drawing of its sheet.
 */
public record ParticleRenderType(String name) {
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType("particle_sheet_translucent");
}
