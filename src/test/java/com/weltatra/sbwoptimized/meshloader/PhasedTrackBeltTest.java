/*
 * Tests PhasedTrackBelt on the 16-vertex link from the tank geometry. The checks cover how many
 * phases fit a byte budget, baking each phase once and reusing its buffer when drawing inside an
 * open VBO session, and the fallback that writes every link through a vertex consumer. The pose
 * function records every arc length it is asked for, so the tests can count bakes and check
 * wrapping.
 */
package com.weltatra.sbwoptimized.meshloader;

import static com.weltatra.sbwoptimized.TestHost.draws;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.weltatra.sbwoptimized.TestHost;
import com.weltatra.sbwoptimized.render.VboDrawSession;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PhasedTrackBeltTest {
    /** 16 cutout vertices a link, 36 bytes each: 10 links take 5760 bytes a phase. */
    private static final long PHASE_BYTES = 10 * 16 * 36;

    private PolyMeshModel link;
    private final List<Float> arcs = new ArrayList<>();
    /**
     * Places a link at x equal to its arc length, so written x values show which arc was used.
     */
    private final PhasedTrackBelt.LinkPoseFunction along = (arc, out) -> {
        arcs.add(arc);
        out.translation(arc, 0.0F, 0.0F);
    };

    @BeforeEach
    void load() {
        TestHost.reset();
        link = PolyMeshLoader.loadModel(PolyMeshModelTest.TANK);
    }

    @Test
    void thePhaseCountIsWhatFitsTheBudgetCappedAndNeverUnderTwo() {
        // A five-phase budget gives 5, a hundred-phase budget is capped at the requested 16, and
        // one byte short of a single phase still gives 2.
        assertEquals(5, new PhasedTrackBelt(link, 10, 10.0F, along, 16, PHASE_BYTES * 5).getPhaseCount());
        assertEquals(16, new PhasedTrackBelt(link, 10, 10.0F, along, 16, PHASE_BYTES * 100).getPhaseCount());
        assertEquals(2, new PhasedTrackBelt(link, 10, 10.0F, along, 16, PHASE_BYTES - 1).getPhaseCount());
    }

    @Test
    void eachPhaseIsBakedOnceAndDrawnInTheOpenSession() {
        // Ten links on a belt of length 10 give one spacing of 1.0. Four phases are allowed and
        // budgeted, each a quarter spacing apart.
        PhasedTrackBelt belt = new PhasedTrackBelt(link, 10, 10.0F, along, 4, PHASE_BYTES * 4);
        assertTrue(VboDrawSession.begin(RenderType.entityCutoutNoCull(new ResourceLocation("sbwtest", "belt"))));
        belt.draw(new Matrix4f(), 0.25F, TestHost.LIGHT);
        // 1.25 and -0.75 both reduce to 0.25 of a spacing, so draws 0 to 2 all use phase 1's
        // buffer.
        belt.draw(new Matrix4f(), 1.25F, TestHost.LIGHT);
        belt.draw(new Matrix4f(), -0.75F, TestHost.LIGHT);
        // 0.5 is phase 2, which needs a new bake and a different buffer.
        belt.draw(new Matrix4f(), 0.5F, TestHost.LIGHT);
        belt.draw(new Matrix4f(), 0.0F, TestHost.LIGHT);
        // Just under one spacing rounds up to the phase count, which is phase 0 again.
        belt.draw(new Matrix4f(), 0.9F, TestHost.LIGHT);
        VboDrawSession.end();

        assertEquals(6, draws().size());
        // 160 vertices: 10 links of 16.
        assertEquals(160, draws().get(0).vertexCount());
        assertEquals(TestHost.LIGHT, draws().get(0).packedLight());
        assertSame(draws().get(0).buffer(), draws().get(1).buffer());
        assertSame(draws().get(0).buffer(), draws().get(2).buffer());
        assertNotSame(draws().get(0).buffer(), draws().get(3).buffer());
        assertSame(draws().get(4).buffer(), draws().get(5).buffer());
        // Phase 1 of 4 puts link 0 at -0.25, wrapped to 9.75; each phase was baked once.
        assertEquals(30, arcs.size());
        assertEquals(9.75F, arcs.get(0), 1.0e-5F);
        belt.close();
    }

    @Test
    void theFallbackWritesEveryLinkAtItsWrappedArcLength() {
        PhasedTrackBelt belt = new PhasedTrackBelt(link, 10, 10.0F, along);
        List<float[]> vertices = new ArrayList<>();
        // The consumer keeps each vertex's x and packed light.
        belt.renderFallback(new PoseStack(), (x, y, z, c, u, v, o, l, nx, ny, nz) -> vertices.add(new float[]{x, l}),
                3.3F, TestHost.LIGHT);

        // Each of the 10 links is written once.
        assertEquals(10 * 16, vertices.size());
        float[] expected = new float[10];
        for (int i = 0; i < 10; i++) {
            // 3.3 spacings leave 0.3, so link i sits at i - 0.3 wrapped into 0 to 10: link 0 at
            // 9.7, link 1 at 0.7.
            expected[i] = (i + 9.7F) % 10.0F;
        }
        assertArrayEquals(expected, toArray(arcs), 1.0e-5F);
        // The offset within one spacing is 0.3: link 0 sits at 9.7, its first vertex half a block behind.
        assertArrayEquals(new float[]{9.2F, TestHost.LIGHT}, vertices.get(0), 1.0e-5F);
    }

    /**
     * Unboxes the recorded arcs for assertArrayEquals.
     */
    private static float[] toArray(List<Float> values) {
        float[] out = new float[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        return out;
    }
}
