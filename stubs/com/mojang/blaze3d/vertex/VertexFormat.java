// Stand-in for Minecraft's VertexFormat (not the game's code): elements in order, vertex size.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int vertexSize;

    public VertexFormat(List<VertexFormatElement> elements, int padding) {
        this.elements = elements;
        this.vertexSize = elements.stream().mapToInt(VertexFormatElement::byteSize).sum() + padding;
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public enum Mode {
        TRIANGLES,
        QUADS
    }
}
