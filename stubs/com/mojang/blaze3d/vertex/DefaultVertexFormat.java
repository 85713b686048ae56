// Stand-in for Minecraft's DefaultVertexFormat (not the game's code): the entity format, 36 bytes
// a vertex with UV2 at index 4.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    public static final VertexFormat NEW_ENTITY = new VertexFormat(List.of(
            VertexFormatElement.POSITION, VertexFormatElement.COLOR, VertexFormatElement.UV0,
            VertexFormatElement.UV1, VertexFormatElement.UV2, VertexFormatElement.NORMAL), 1);

    private DefaultVertexFormat() {
    }
}
