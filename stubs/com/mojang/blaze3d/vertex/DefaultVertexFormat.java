// Stand-in for Mojang's DefaultVertexFormat: the vertex layouts the callers name.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /**
     * These formats hold only a name in this stub; Minecraft's formats list their vertex elements.
     */
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat("position_color_lightmap");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap");

    private DefaultVertexFormat() {
    }
}
