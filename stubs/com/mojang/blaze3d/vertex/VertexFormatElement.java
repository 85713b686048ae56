// Stand-in for Minecraft's VertexFormatElement (not the game's code): what one vertex attribute
// holds and how GL reads it.
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL11C;

public record VertexFormatElement(int id, int count, int glType, boolean normalized, boolean integer, int byteSize) {
    public static final VertexFormatElement POSITION = new VertexFormatElement(0, 3, GL11C.GL_FLOAT, false, false, 12);
    public static final VertexFormatElement COLOR = new VertexFormatElement(1, 4, GL11C.GL_UNSIGNED_BYTE, true, false, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(2, 2, GL11C.GL_FLOAT, false, false, 8);
    /** Overlay coordinates. */
    public static final VertexFormatElement UV1 = new VertexFormatElement(3, 2, GL11C.GL_SHORT, false, true, 4);
    /** Lightmap coordinates: block light, sky light. */
    public static final VertexFormatElement UV2 = new VertexFormatElement(4, 2, GL11C.GL_SHORT, false, true, 4);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(5, 3, GL11C.GL_BYTE, true, false, 3);
}
