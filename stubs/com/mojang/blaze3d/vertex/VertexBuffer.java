// Stand-in for Minecraft's VertexBuffer (not the game's code). Uploads go to real GL buffers and a
// vertex array with one attribute array per format element; quads get an index buffer. No pixels
// are rendered: each draw is recorded instead, with the vertex count, the render type set up, the
// applied shader's model-view matrix and light directions, the light read back from GL (the UV2
// constant attribute, or the first vertex's UV2 when its attribute array is enabled) and the buffer.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

public class VertexBuffer implements AutoCloseable {
    private static final List<Draw> DRAWS = new ArrayList<>();

    private final int arrayObjectId;
    private final int vertexBufferId;
    private final int indexBufferId;
    @Nullable
    private VertexFormat format;
    private int vertexCount;

    public VertexBuffer(Usage usage) {
        RenderSystem.assertOnRenderThread();
        this.arrayObjectId = GL30C.glGenVertexArrays();
        this.vertexBufferId = GL15C.glGenBuffers();
        this.indexBufferId = GL15C.glGenBuffers();
    }

    public void bind() {
        GL30C.glBindVertexArray(arrayObjectId);
    }

    public static void unbind() {
        GL30C.glBindVertexArray(0);
    }

    /** Uploads the mesh into the bound vertex array. */
    public void upload(MeshData mesh) {
        try (mesh) {
            format = mesh.format();
            vertexCount = mesh.vertexCount();
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vertexBufferId);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, mesh.vertexBuffer(), GL15C.GL_STATIC_DRAW);
            int offset = 0;
            List<VertexFormatElement> elements = format.getElements();
            for (int i = 0; i < elements.size(); i++) {
                VertexFormatElement e = elements.get(i);
                GL20C.glEnableVertexAttribArray(i);
                if (e.integer()) {
                    GL30C.glVertexAttribIPointer(i, e.count(), e.glType(), format.getVertexSize(), offset);
                } else {
                    GL20C.glVertexAttribPointer(i, e.count(), e.glType(), e.normalized(), format.getVertexSize(), offset);
                }
                offset += e.byteSize();
            }
            if (mesh.mode() == VertexFormat.Mode.QUADS) {
                IntBuffer indices = BufferUtils.createIntBuffer(vertexCount / 4 * 6);
                for (int q = 0; q < vertexCount; q += 4) {
                    indices.put(q).put(q + 1).put(q + 2).put(q + 2).put(q + 3).put(q);
                }
                GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
                GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indices.flip(), GL15C.GL_STATIC_DRAW);
            }
        }
    }

    @Nullable
    public VertexFormat getFormat() {
        return format;
    }

    /**
     * The projection argument is ignored in this stub; the game's drawWithShader also sets the
     * shader's projection uniform from it.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (shader.MODEL_VIEW_MATRIX != null) {
            shader.MODEL_VIEW_MATRIX.set(modelView);
        }
        RenderSystem.setupShaderLights(shader);
        shader.apply();
        draw();
        shader.clear();
    }

    public void draw() {
        ShaderInstance shader = ShaderInstance.applied();
        DRAWS.add(new Draw(vertexCount, RenderType.active(),
                shader == null ? null : new Matrix4f().set(shader.MODEL_VIEW_MATRIX.uploaded()),
                shader == null ? null : vector(shader.LIGHT0_DIRECTION.uploaded()),
                shader == null ? null : vector(shader.LIGHT1_DIRECTION.uploaded()),
                drawnLight(), this));
    }

    private int drawnLight() {
        int uv2 = format.getElements().indexOf(VertexFormatElement.UV2);
        int[] light = new int[4];
        if (GL20C.glGetVertexAttribi(uv2, GL20C.GL_VERTEX_ATTRIB_ARRAY_ENABLED) == 0) {
            GL30C.glGetVertexAttribIiv(uv2, GL20C.GL_CURRENT_VERTEX_ATTRIB, light);
        } else {
            short[] first = new short[2];
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vertexBufferId);
            long offset = format.getElements().subList(0, uv2).stream().mapToInt(VertexFormatElement::byteSize).sum();
            GL15C.glGetBufferSubData(GL15C.GL_ARRAY_BUFFER, offset, first);
            light[0] = first[0];
            light[1] = first[1];
        }
        return (light[0] & 0xFFFF) | (light[1] & 0xFFFF) << 16;
    }

    private static Vector3f vector(float[] v) {
        return new Vector3f(v[0], v[1], v[2]);
    }

    @Override
    public void close() {
        GL15C.glDeleteBuffers(vertexBufferId);
        GL15C.glDeleteBuffers(indexBufferId);
        GL30C.glDeleteVertexArrays(arrayObjectId);
    }

    /** Host side: every draw recorded so far; the host clears it between frames. */
    public static List<Draw> recordedDraws() {
        return DRAWS;
    }

    public enum Usage {
        STATIC
    }

    /** One recorded draw; the matrix and lights are null when no shader program was applied. */
    public record Draw(int vertexCount, @Nullable RenderType renderType, @Nullable Matrix4f modelView,
                       @Nullable Vector3f light0, @Nullable Vector3f light1, int packedLight, VertexBuffer buffer) {
    }
}
