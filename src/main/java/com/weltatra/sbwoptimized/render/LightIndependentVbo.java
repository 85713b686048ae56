package com.weltatra.sbwoptimized.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import javax.annotation.Nullable;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/**
 * Static VBO whose light is supplied at draw time.
 *
 * <p>Geometry is built in {@link DefaultVertexFormat#NEW_ENTITY} and uploaded
 * once. The UV2 (lightmap) vertex attribute array is disabled, so GL uses the
 * constant attribute value instead; {@link #bindWithLight(int)} sets that value
 * per draw, letting one mesh be drawn with any packed light.
 */
@OnlyIn(Dist.CLIENT)
public final class LightIndependentVbo implements AutoCloseable {
    /**
     * Scratch buffer shared across all builds on the render thread, kept
     * allocated between builds.
     */
    private static ByteBufferBuilder sharedBytes;

    /** Currently-open builder, or {@code null} outside of {@code beginBuild → finishBuild}. */
    @Nullable
    private static BufferBuilder current;

    private final VertexBuffer vbo;
    /** Vertex-attribute index of UV2 in this VBO's format, or -1 if absent. */
    private final int uv2Location;
    private final int vertexCount;

    private LightIndependentVbo(MeshData meshData, int vertexCount) {
        // The geometry is uploaded once and never rewritten, hence STATIC usage.
        this.vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        this.vbo.bind();
        this.vbo.upload(meshData);
        VertexFormat format = this.vbo.getFormat();
        int loc = format != null ? format.getElements().indexOf(VertexFormatElement.UV2) : -1;
        // The lookup gives -1 when the format is null or has no UV2; in that case no attribute is
        // touched and bindWithLight skips the light.
        if (loc >= 0) {
            // Disabling a generic vertex attribute array makes GL fall back to the
            // attribute's current constant value, which bindWithLight sets per draw.
            GL20C.glDisableVertexAttribArray(loc);
        }
        // Unbind so later GL calls cannot change this buffer's state by accident.
        VertexBuffer.unbind();
        this.uv2Location = loc;
        this.vertexCount = vertexCount;
    }

    /**
     * Binds this VBO and sets the constant UV2 value to {@code packedLight}.
     * The light is skipped when the format has no UV2 element.
     */
    public void bindWithLight(int packedLight) {
        this.vbo.bind();
        if (this.uv2Location >= 0) {
            // UV2 is an integer attribute: block light in the low 16 bits, sky light in the high 16 bits.
            GL30C.glVertexAttribI2i(this.uv2Location, packedLight & 0xFFFF, (packedLight >>> 16) & 0xFFFF);
        }
    }

    /** The underlying {@link VertexBuffer}. */
    public VertexBuffer raw() {
        return this.vbo;
    }

    public int getVertexCount() {
        return this.vertexCount;
    }

    /** Approximate GPU bytes used by this VBO. */
    public long getApproxBytes() {
        VertexFormat format = this.vbo.getFormat();
        int stride = format != null ? format.getVertexSize() : DefaultVertexFormat.NEW_ENTITY.getVertexSize();
        // The long cast keeps the product from overflowing int for large meshes; when the format
        // is unknown the NEW_ENTITY stride is assumed.
        return (long) this.vertexCount * stride;
    }

    @Override
    public void close() {
        this.vbo.close();
    }

    // -------------------------------------------------------------------
    // Build API
    // -------------------------------------------------------------------

    /**
     * Starts a quad build with the NEW_ENTITY vertex format. Should be balanced
     * by one {@link #finishBuild(int)}; a build still open is discarded.
     */
    public static BufferBuilder beginBuild(int expectedVertexCount) {
        return beginBuild(VertexFormat.Mode.QUADS, expectedVertexCount);
    }

    /**
     * Starts a build with an explicit draw mode. Callers must account for
     * per-mode vertex/index constraints themselves.
     */
    public static BufferBuilder beginBuild(VertexFormat.Mode mode, int expectedVertexCount) {
        // Only one build may be open at a time because every builder writes into the same
        // sharedBytes.
        if (current != null) {
            // A previous caller left a builder open — drop it and the buffer
            // contents so no partial data leaks into the new build.
            BufferBuilder stale = current;
            current = null;
            // Building the stale builder can throw on partial data; the exception is ignored and
            // the buffer is discarded below.
            try {
                MeshData leftover = stale.build();
                if (leftover != null) leftover.close();
            } catch (RuntimeException ignored) {
                // Discarding the shared buffer below is enough to recover.
            }
            sharedBytes.discard();
        }
        // A count of zero or less still reserves one vertex, so the size is never zero.
        int bytes = Math.max(1, expectedVertexCount) * DefaultVertexFormat.NEW_ENTITY.getVertexSize();
        // The scratch buffer is allocated once, with at least 64 KiB, and reused afterwards; the
        // size here only matters for that first allocation.
        if (sharedBytes == null) {
            sharedBytes = new ByteBufferBuilder(Math.max(bytes, 1 << 16));
        }
        current = new BufferBuilder(sharedBytes, mode, DefaultVertexFormat.NEW_ENTITY);
        return current;
    }

    /**
     * Finishes the open build, uploads the geometry and returns a new VBO
     * handle. {@code vertexCount} is reported by {@link #getVertexCount()}.
     *
     * @return the new VBO, or {@code null} if the builder produced no mesh or
     *         {@code vertexCount} is not positive (the mesh is closed then).
     * @throws IllegalStateException if no build is open
     */
    @Nullable
    public static LightIndependentVbo finishBuild(int vertexCount) {
        BufferBuilder builder = current;
        if (builder == null) {
            throw new IllegalStateException("[SBW Optimized] LightIndependentVbo: finishBuild without beginBuild");
        }
        // Cleared before build() so that a throwing build cannot leave a stale builder for the
        // next beginBuild.
        current = null;
        MeshData mesh = builder.build();
        // A builder with no vertices yields no mesh, so no VBO is created.
        if (mesh == null) return null;
        if (vertexCount <= 0) {
            // The mesh must be closed here, since no VBO will take ownership of it.
            mesh.close();
            return null;
        }
        return new LightIndependentVbo(mesh, vertexCount);
    }
}
