/*
 * Turns Bedrock geometry bones that carry a "poly_mesh" object into per-bone meshes on the bone
 * tree the superclass builds, and draws them along several paths. Construction parses the meshes
 * and marks bones whose names contain "translucent". It then records every bone on a root-to-mesh
 * path, applies the bind pose, snapshots those bones and flattens each mesh with its root-relative
 * bind matrix into bindFlatEntries. Outside the GUI, cutout parts are drawn from VBOs baked per
 * anchor bone, and a bone that drawCutoutVbo sees leave its snapshot becomes a new anchor, which
 * forces a rebake. GUI and translucent parts stream vertices into a VertexConsumer on each call,
 * while queueInstance batches cutout instances per model until flushAllPendingModels runs, and
 * close releases the VBOs.
 */
package com.weltatra.sbwoptimized.meshloader;

import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockBone;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.model.BedrockModel;
import com.github.mcmodderanchor.simplebedrockmodel.v1.common.resource.pojo.BedrockModelPOJO;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.weltatra.sbwoptimized.render.LightIndependentVbo;
import com.weltatra.sbwoptimized.render.VboDrawSession;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

@OnlyIn(Dist.CLIENT)
public class PolyMeshModel extends BedrockModel {

    /**
     * Light given to illuminated bones in place of the caller's light, and baked into every merged
     * VBO vertex; the light actually used by a VBO is the value passed to VboDrawSession.draw.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Tolerance for BoneSnapshot.differs: a component must differ by strictly more than this to
     * count as a deviation.
     */
    private static final float EPS = 1e-5f;

    /**
     * Holds only meshes with at least one vertex; two JSON bones with the same name resolve to one
     * BedrockBone, so its list holds both meshes.
     */
    private final Map<BedrockBone, List<PolyMesh>> meshMap = new HashMap<>();
    /**
     * Membership is per bone and decided by a case-insensitive name match; children of a
     * translucent bone are cutout unless their own names match.
     */
    private final Set<BedrockBone> translucentBones = new HashSet<>();
    /**
     * Every bone that owns a mesh or has a mesh descendant, including root whenever any mesh
     * exists; all tree walks below prune on this set.
     */
    private final Set<BedrockBone> meshAncestorBones = new HashSet<>();
    private final boolean hasTranslucent;

    /**
     * Memoized so each texture yields the same RenderType instance on every call instead of
     * building a new one.
     */
    private static final Function<ResourceLocation, RenderType> TRANSLUCENT_CULL =
            Util.memoize(RenderType::entityTranslucentCull);

    /**
     * The steps must run in this order: meshes need the superclass bone map, snapshots must be
     * taken after the bind pose is applied so they match it, and bindFlatEntries reads those
     * snapshots through bindLocal.
     */
    public PolyMeshModel(BedrockModelPOJO pojo, JsonObject rawJson) {
        super(pojo);
        parsePolyMeshes(rawJson);

        if (getBoneMap() != null) {
            for (Map.Entry<String, BedrockBone> entry : getBoneMap().entrySet()) {
                if (entry.getKey().toLowerCase().contains("translucent")) {
                    translucentBones.add(entry.getValue());
                }
            }
        }
        this.hasTranslucent = !translucentBones.isEmpty();

        // Must follow parsePolyMeshes, because it decides mesh ancestry from meshMap.
        buildMeshAncestors(root, new ArrayDeque<>());

        if (getBindPose() != null) {
            applyPose(getBindPose());
        }

        // 捕获静态 bind-pose 快照（在 bindPose 应用后），供 updateDynamicBones() 检测偏离
        for (BedrockBone bone : meshAncestorBones) {
            // Root gets no snapshot, so bindLocal gives identity for it and it can never join
            // dynamicBones; drawAnchors still applies root's live transform.
            if (bone == root) continue;
            BoneSnapshot snap = new BoneSnapshot(bone);
            bindSnapshots.put(bone, snap);
            staticCandidates.add(snap);
        }

        // Starting from identity leaves root's own transform out, so every stored matrix is
        // relative to root.
        buildBindFlatEntries(root, new Matrix4f());

        for (FlatMeshEntry e : bindFlatEntries) {
            if (!e.translucent) {
                cutoutVertexCount += e.mesh.getVertexCount();
            }
        }
    }

    /**
     * Reads only the first geometry entry and expects its description to hold texture_width and
     * texture_height; a file without the geometry array, or with an empty one, adds no meshes.
     */
    private void parsePolyMeshes(JsonObject rawJson) {
        JsonArray geometries = rawJson.has("minecraft:geometry") ? rawJson.getAsJsonArray("minecraft:geometry") : null;
        if (geometries == null || geometries.isEmpty()) return;

        JsonObject geo = geometries.get(0).getAsJsonObject();
        float texW = geo.getAsJsonObject("description").get("texture_width").getAsFloat();
        float texH = geo.getAsJsonObject("description").get("texture_height").getAsFloat();

        JsonArray bones = geo.getAsJsonArray("bones");
        if (bones == null) return;

        for (JsonElement boneElem : bones) {
            JsonObject boneObj = boneElem.getAsJsonObject();
            // Bones lacking a poly_mesh or a name are skipped, as are names the superclass bone
            // map does not know.
            if (!boneObj.has("poly_mesh") || !boneObj.has("name")) continue;

            String name = boneObj.get("name").getAsString();
            BedrockBone target = getBoneMap().get(name);
            if (target == null) continue;

            // Sums the x, y and z fields of the bone and all its ancestors; for example x = 2
            // under a parent with x = 3 under root with x = 0 gives 5.
            float[] absPivot = getAbsolutePivot(target);
            PolyMesh mesh = new PolyMesh(boneObj.getAsJsonObject("poly_mesh"), texW, texH, absPivot);
            // Empty meshes are dropped so a bone with no vertices does not become a mesh holder
            // and keep its ancestors in meshAncestorBones.
            if (mesh.getVertexCount() > 0) {
                meshMap.computeIfAbsent(target, k -> new ArrayList<>()).add(mesh);
            }
        }
    }

    private float[] getAbsolutePivot(BedrockBone bone) {
        float x = 0, y = 0, z = 0;
        BedrockBone cur = bone;
        while (cur != null) { x += cur.x; y += cur.y; z += cur.z; cur = cur.parent; }
        return new float[]{x, y, z};
    }

	/**
	 * Depth-first walk where path holds the chain from root to bone; when a subtree holds a mesh
	 * the whole chain is added, and the children loop never short-circuits, so every subtree is
	 * visited. Returns whether this subtree holds a mesh.
	 */
	private boolean buildMeshAncestors(BedrockBone bone, Deque<BedrockBone> path) {
	    path.addLast(bone);
	    boolean hasMesh = meshMap.containsKey(bone);
	
	    for (BedrockBone child : bone.getChildren()) {
	        if (buildMeshAncestors(child, path)) hasMesh = true;
	    }
	
	    if (hasMesh) meshAncestorBones.addAll(path);
	    path.removeLast();
	    return hasMesh;
	}

    /** 骨骼的 bind-pose 局部矩阵；无快照（root 或非 mesh 祖先）时为单位矩阵 */
    private Matrix4f bindLocal(BedrockBone bone) {
        BoneSnapshot s = bindSnapshots.get(bone);
        return s != null ? s.localMatrix() : new Matrix4f();
    }

    /** 以 bind-pose 遍历 mesh 祖先骨骼，把每个 mesh 连同其相对 root 的矩阵记入 bindFlatEntries。 */
    private void buildBindFlatEntries(BedrockBone bone, Matrix4f parent) {
        // Bones outside meshAncestorBones have no mesh below them, so their whole subtree is
        // skipped.
        if (!meshAncestorBones.contains(bone)) return;

        // The parent matrix is copied before multiplying, so the matrix stored in an entry is
        // never changed by descendants.
        Matrix4f m = bone == root ? new Matrix4f(parent) : new Matrix4f(parent).mul(bindLocal(bone));
        List<PolyMesh> meshes = meshMap.get(bone);
        if (meshes != null) {
            // Normal matrix of m, stored with the entry so callers can combine it with an instance
            // normal matrix.
            Matrix3f n = m.normal(new Matrix3f());
            boolean translucent = translucentBones.contains(bone);
            for (PolyMesh mesh : meshes) {
                bindFlatEntries.add(new FlatMeshEntry(bone, mesh, m, n, translucent, bone.illuminated));
            }
        }

        for (BedrockBone child : bone.getChildren()) {
            buildBindFlatEntries(child, m);
        }
    }

    // ==================== 自定义渲染管线 ====================

    public void renderWithTranslucentSplit(PoseStack poseStack, MultiBufferSource bufferSource,
                                            ResourceLocation texture, int packedLight) {
        // Cutout is drawn before translucent for the same pose, and the translucent pass is
        // skipped when no bone matched.
        renderCutoutOnly(poseStack, bufferSource, texture, packedLight);
        if (hasTranslucent) {
            renderTranslucentOnly(poseStack, bufferSource, texture, packedLight);
        }
    }

    public void renderCutoutOnly(PoseStack poseStack, MultiBufferSource bufferSource,
                                  ResourceLocation texture, int packedLight) {
        // The GUI path streams vertices bone by bone with the live bone transforms and never
        // touches the VBOs.
        if (isGuiRendering()) {
            VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(texture));
            renderBonesConsumer(root, poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY,
                    1f, 1f, 1f, 1f, false);
            return;
        }

        // When begin returns false nothing is drawn; end runs only after a successful begin, and
        // the finally block keeps it paired even if drawing throws.
        if (VboDrawSession.begin(RenderType.entityCutoutNoCull(texture))) {
            try { drawCutoutVbo(poseStack, packedLight); }
            finally { VboDrawSession.end(); }
        }
    }

    public void renderTranslucentOnly(PoseStack poseStack, MultiBufferSource bufferSource,
                                       ResourceLocation texture, int packedLight) {
        if (!hasTranslucent) return;
        // Translucent parts always use the live pose and the buffer source, never a baked VBO.
        VertexConsumer vc = bufferSource.getBuffer(TRANSLUCENT_CULL.apply(texture));
        renderBonesConsumer(root, poseStack, vc, packedLight, OverlayTexture.NO_OVERLAY,
                1f, 1f, 1f, 1f, true);
    }

    public boolean hasTranslucentParts() { return hasTranslucent; }

    // ==================== Swivel Anchor Merging ====================

    /**
     * 每个锚点（最深的静止祖先）子树下的非 translucent poly_mesh 烤进 LightIndependentVbo，
     * 按 illuminated 分组，一组一次 draw。
     */
    private final Map<BedrockBone, List<MergedGroup>> groupsByAnchor = new IdentityHashMap<>();
    /**
     * Every bone from each anchor up to root; drawAnchors walks only these.
     */
    private final Set<BedrockBone> anchorPathBones = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Starts true so the first drawCutoutVbo bakes the groups.
     */
    private boolean groupsDirty = true;

    /** bind-pose 下所有 mesh 的扁平条目（GUI 立即渲染路径与实例化路径共用）。 */
    private final List<FlatMeshEntry> bindFlatEntries = new ArrayList<>();
    /** bind-pose 下非 translucent mesh 的总顶点数。 */
    private int cutoutVertexCount;

    /**
     * Scratch matrices are overwritten for each entry, so each mesh call must read them before the
     * loop moves on.
     */
    private final Matrix4f scratchMatrix4f = new Matrix4f();
    private final Matrix3f scratchMatrix3f = new Matrix3f();

    // ===== dirty-bone 静态判定：bind-pose 静态集合 + 逐帧偏离检测 =====

    /** bind-pose 下的 TRS 快照（构造期捕获，与 buildBindFlatEntries 用的 bindLocal 同一基线）。 */
    private static final class BoneSnapshot {
        final BedrockBone bone;
        final float x, y, z;
        final float qx, qy, qz, qw;
        final float sx, sy, sz;

        BoneSnapshot(BedrockBone b) {
            this.bone = b;
            this.x = b.x; this.y = b.y; this.z = b.z;
            this.qx = b.rotation.x; this.qy = b.rotation.y; this.qz = b.rotation.z; this.qw = b.rotation.w;
            this.sx = b.xScale; this.sy = b.yScale; this.sz = b.zScale;
        }

        /** 逐分量比对当前 TRS 与 bind-pose 快照；visible=false → 必偏离。 */
        boolean deviates() {
            BedrockBone b = bone;
            // Hiding a bone counts as a deviation because baked geometry under a static bone would
            // otherwise keep drawing; once hidden, the bone stays dynamic.
            if (!b.visible) return true;
            return differs(b.x, x) || differs(b.y, y) || differs(b.z, z)
                    || differs(b.rotation.x, qx) || differs(b.rotation.y, qy)
                    || differs(b.rotation.z, qz) || differs(b.rotation.w, qw)
                    || differs(b.xScale, sx) || differs(b.yScale, sy) || differs(b.zScale, sz);
        }

        private static boolean differs(float a, float b) { return Math.abs(a - b) > EPS; }

        /** 快照时刻的局部变换矩阵（平移按 1/16 缩放，全零缩放时不缩放）。 */
        Matrix4f localMatrix() {
            // Translation is divided by 16, so x = 8 becomes 0.5. Scale is skipped only when all
            // three components are zero; (0, 1, 1) is still applied.
            Matrix4f m = new Matrix4f().translate(x / 16f, y / 16f, z / 16f)
                    .rotate(new Quaternionf(qx, qy, qz, qw));
            if (sx != 0f || sy != 0f || sz != 0f) m.scale(sx, sy, sz);
            return m;
        }
    }

    /** mesh 祖先骨骼（root 除外）的 bind-pose 快照。 */
    private final Map<BedrockBone, BoneSnapshot> bindSnapshots = new IdentityHashMap<>();
    /** 尚未被标记为 dynamic 的快照；updateDynamicBones() 每帧逐一查偏离。 */
    private final List<BoneSnapshot> staticCandidates = new ArrayList<>();
    /** 因偏离 bind-pose 而被判 dynamic 的骨骼（只增不减）。 */
    private final Set<BedrockBone> dynamicBones = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * 检测本帧偏离 bind-pose 的静态候选骨骼，把它们升级为 dynamic，并标记合并组需重建。
     */
    private void updateDynamicBones() {
        // Cost is proportional to the remaining candidates, so the check ends at once after every
        // snapshot bone has become dynamic.
        if (staticCandidates.isEmpty()) return;
        boolean changed = false;
        Iterator<BoneSnapshot> it = staticCandidates.iterator();
        while (it.hasNext()) {
            BoneSnapshot s = it.next();
            if (s.deviates()) {
                dynamicBones.add(s.bone);
                // A bone leaves the candidates on its first deviation and stays dynamic even if
                // its pose later returns to the bind pose.
                it.remove();
                changed = true;
            }
        }
        if (changed) groupsDirty = true;
    }

    /** 待合并条目：mesh 及其相对锚点的矩阵 relToAnchor。 */
    private static final class PendingMesh {
        final PolyMesh mesh;
        final Matrix4f relToAnchor;
        PendingMesh(PolyMesh mesh, Matrix4f relToAnchor) {
            this.mesh = mesh;
            this.relToAnchor = relToAnchor;
        }
    }

    /** 某锚点的待合并 mesh，按 illuminated 分两组（不同 light 分 draw）。 */
    private static final class PendingGroup {
        final List<PendingMesh> normal = new ArrayList<>();
        final List<PendingMesh> illuminated = new ArrayList<>();
    }

    /** 已烤好的合并 VBO 及其 light 标志。 */
    private static final class MergedGroup {
        final LightIndependentVbo vbo;
        final boolean illuminated;
        MergedGroup(LightIndependentVbo vbo, boolean illuminated) {
            this.vbo = vbo;
            this.illuminated = illuminated;
        }
    }

    /**
     * 用合并 VBO 绘制所有非 translucent mesh：先检测动态骨骼，必要时重建合并组，再沿锚点路径逐锚点绘制。
     */
    public void drawCutoutVbo(PoseStack poseStack, int packedLight) {
        // Detection must come before the rebuild, so a bone that first moves this frame already
        // has its own anchor when drawing starts.
        updateDynamicBones();   // 逐帧检测偏离
        if (groupsDirty) rebuildGroups();
        // Empty when the model has no cutout vertices.
        if (groupsByAnchor.isEmpty()) return;
        drawAnchors(root, poseStack, packedLight);
    }

    /**
     * Pushes each path bone's live transform; an invisible bone hides every anchor under it, and
     * static bones between an anchor and its meshes are not walked because their bind transforms
     * are already baked.
     */
    private void drawAnchors(BedrockBone bone, PoseStack poseStack, int packedLight) {
        if (!bone.visible) return;

        // 裁剪：不在任何锚点祖先路径上的骨骼整枝跳过
        if (!anchorPathBones.contains(bone)) return;

        poseStack.pushPose();
        bone.translateAndRotateAndScale(poseStack);

        // 锚点自身的合并 mesh：在它自己的变换下整组绘制
        List<MergedGroup> groups = groupsByAnchor.get(bone);
        if (groups != null) {
            Matrix4f m = poseStack.last().pose();
            for (MergedGroup g : groups) {
                // Illuminated groups get FULL_BRIGHT; the rest get the caller's light, since the
                // baked light is not the one used.
                VboDrawSession.draw(g.vbo, m, g.illuminated ? FULL_BRIGHT : packedLight);
            }
        }

        for (BedrockBone child : bone.getChildren()) {
            drawAnchors(child, poseStack, packedLight);
        }
        poseStack.popPose();
    }

    /**
     * 重建合并组：把每个非 translucent mesh 相对其所在锚点的矩阵烤进按 (锚点, illuminated) 合并的 VBO。
     */
    private void rebuildGroups() {
        // Old VBOs are released before new ones are baked; the LinkedHashMap keeps anchors in
        // tree-walk order.
        closeGroups();

        Map<BedrockBone, PendingGroup> pending = new LinkedHashMap<>();
        collectGroups(root, root, new Matrix4f(), pending);

        for (Map.Entry<BedrockBone, PendingGroup> e : pending.entrySet()) {
            List<MergedGroup> list = new ArrayList<>(2);
            LightIndependentVbo n = bakeMerged(e.getValue().normal);
            if (n != null) list.add(new MergedGroup(n, false));
            LightIndependentVbo i = bakeMerged(e.getValue().illuminated);
            if (i != null) list.add(new MergedGroup(i, true));
            if (!list.isEmpty()) groupsByAnchor.put(e.getKey(), list);
        }

        // 记录各锚点到 root 的祖先路径，drawAnchors 只遍历这些骨骼
        anchorPathBones.clear();
        for (BedrockBone anchor : groupsByAnchor.keySet()) {
            // The walk stops once add returns false, because the rest of the chain to root was
            // added by an earlier anchor; anchors A and B under the same parent P add A, P, root,
            // then only B.
            for (BedrockBone b = anchor; b != null && anchorPathBones.add(b); b = b.parent) {}
        }

        groupsDirty = false;
    }

    /**
     * 遍历骨骼树收集待合并 mesh。
     *
     * @param anchor    当前归属的锚点（root 或最深的 dynamic 祖先）
     * @param relToAnchor 累计的、相对该锚点的矩阵（遇到新锚点时重置为单位矩阵）
     */
    private void collectGroups(BedrockBone bone, BedrockBone anchor, Matrix4f relToAnchor,
                               Map<BedrockBone, PendingGroup> out) {
        // A new anchor restarts at identity because drawAnchors applies the anchor's own live
        // transform. Translucent bones add no meshes, but their children are still walked and
        // grouped.
        if (!meshAncestorBones.contains(bone)) return;

        // root 与 dynamic 骨骼自成锚点；其余骨骼以 bind-pose 局部矩阵累积到当前锚点下
        Matrix4f rel;
        BedrockBone a;
        // Root is always an anchor, so every static mesh that has no dynamic ancestor groups under
        // root.
        if (bone == root || dynamicBones.contains(bone)) {
            a = bone;
            rel = new Matrix4f();
        } else {
            a = anchor;
            // Example: a static child with bind translation (16, 0, 0) under an anchor gets a rel
            // matrix that moves it one unit along X.
            rel = new Matrix4f(relToAnchor).mul(bindLocal(bone));
        }

        List<PolyMesh> meshes = meshMap.get(bone);
        if (meshes != null && !translucentBones.contains(bone)) {
            PendingGroup g = out.computeIfAbsent(a, k -> new PendingGroup());
            List<PendingMesh> target = bone.illuminated ? g.illuminated : g.normal;
            for (PolyMesh mesh : meshes) {
                target.add(new PendingMesh(mesh, rel));
            }
        }

        for (BedrockBone child : bone.getChildren()) {
            collectGroups(child, a, rel, out);
        }
    }

    /** 把一组待合并 mesh 烤进一个 VBO（不同 light 由调用侧分 draw 切换）；无顶点时返回 null。 */
    private static LightIndependentVbo bakeMerged(List<PendingMesh> list) {
        // The vertex count is summed first so the buffer is sized before any vertex is written; an
        // empty or vertex-free list returns null, which callers skip.
        int verts = 0;
        for (PendingMesh pm : list) verts += pm.mesh.getVertexCount();
        if (verts == 0) return null;

        BufferBuilder builder = LightIndependentVbo.beginBuild(verts);
        Matrix3f n = new Matrix3f();
        for (PendingMesh pm : list) {
            // One normal matrix is reused and recomputed from each mesh's own matrix before that
            // mesh is appended.
            pm.relToAnchor.normal(n);
            pm.mesh.appendTransformed(builder, pm.relToAnchor, n, FULL_BRIGHT);
        }
        return LightIndependentVbo.finishBuild(verts);
    }

    /**
     * Marks the groups dirty, so a later drawCutoutVbo rebakes even after close.
     */
    private void closeGroups() {
        for (List<MergedGroup> list : groupsByAnchor.values()) {
            for (MergedGroup g : list) g.vbo.close();
        }
        groupsByAnchor.clear();
        anchorPathBones.clear();
        groupsDirty = true;
    }

    /**
     * 车轮形状：centerX 为轮子顶点 X 的 min/max 中点，centerY/centerZ 为轮子骨骼的 bind-pose 原点，
     * radius 为顶点到该原点在 YZ 平面上的最大距离。
     */
    public static final class WheelShape {
        public final float centerX, centerY, centerZ, radius;
        WheelShape(float centerX, float centerY, float centerZ, float radius) {
            this.centerX = centerX; this.centerY = centerY; this.centerZ = centerZ; this.radius = radius;
        }
    }

    /**
     * 以 bind-pose 测量 {@code wheel} 子树内 mesh 的车轮形状。
     *
     * @return wheel 为 null、无 mesh 后代或子树内无顶点时返回 null
     */
    @Nullable
    public WheelShape measureWheel(BedrockBone wheel) {
        // A wheel outside meshAncestorBones has no mesh below it, so null is returned at once.
        if (wheel == null || !meshAncestorBones.contains(wheel)) return null;

        // root 之下至 wheel 的累积 bind 矩阵 → 轮子原点的 (Y,Z)
        Matrix4f abs = new Matrix4f();
        ArrayDeque<BedrockBone> chain = new ArrayDeque<>();
        // The chain is collected upward and then multiplied from the top down, so abs equals the
        // bind matrices from the bone under root down to the wheel; every ancestor of a mesh
        // ancestor has a snapshot, so none falls back to identity.
        for (BedrockBone b = wheel; b != null && b != root; b = b.parent) chain.addFirst(b);
        for (BedrockBone b : chain) abs.mul(bindLocal(b));
        // m31 and m32 are the Y and Z translation terms of the JOML matrix, that is, the wheel
        // origin relative to root.
        float py = abs.m31(), pz = abs.m32();

        // 子树内每顶点：累计 xMin/xMax 与到原点的 YZ 平面距离平方最大值
        float[] acc = new float[]{Float.MAX_VALUE, -Float.MAX_VALUE, 0f};   // xMin, xMax, r2Max
        boolean[] found = new boolean[1];
        for (FlatMeshEntry e : bindFlatEntries) {
            // Translucent meshes in the subtree count here, unlike in getCutoutBounds.
            if (!isInSubtree(e.bone, wheel)) continue;
            e.mesh.forEachPosition(e.localMatrix, (x, y, z) -> {
                found[0] = true;
                if (x < acc[0]) acc[0] = x;
                if (x > acc[1]) acc[1] = x;
                float dy = y - py, dz = z - pz;
                float r2 = dy * dy + dz * dz;
                // Example: a vertex 3 above and 4 beside the origin in YZ gives r2 = 25, so the
                // radius is at least 5.
                if (r2 > acc[2]) acc[2] = r2;
            });
        }
        if (!found[0]) return null;

        // Example: xMin = -0.25 and xMax = 0.75 give centerX = 0.25.
        float centerX = (acc[0] + acc[1]) * 0.5f;
        float radius = (float) Math.sqrt(acc[2]);
        return new WheelShape(centerX, py, pz, radius);
    }

    /** bone 是否为 ancestor 本身或其后代。 */
    private static boolean isInSubtree(BedrockBone bone, BedrockBone ancestor) {
        // Walks parents up to root, so the cost grows with the bone's depth.
        for (BedrockBone b = bone; b != null; b = b.parent) {
            if (b == ancestor) return true;
        }
        return false;
    }

    /**
     * bind-pose 下非 translucent mesh 的轴对齐包围盒 {@code [xMin,yMin,zMin, xMax,yMax,zMax]}，
     * 无顶点时返回 null。
     */
    @Nullable
    public float[] getCutoutBounds() {
        // Sentinel extremes make the first vertex set all six values; found tells an empty model
        // apart from real bounds. Coordinates are relative to root in bind pose.
        float[] b = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        boolean[] found = new boolean[1];
        for (FlatMeshEntry e : bindFlatEntries) {
            if (e.translucent) continue;   // translucent mesh 不计入包围盒
            e.mesh.forEachPosition(e.localMatrix, (x, y, z) -> {
                found[0] = true;
                if (x < b[0]) b[0] = x;
                if (y < b[1]) b[1] = y;
                if (z < b[2]) b[2] = z;
                if (x > b[3]) b[3] = x;
                if (y > b[4]) b[4] = y;
                if (z > b[5]) b[5] = z;
            });
        }
        return found[0] ? b : null;
    }

    /** bind-pose 下非 translucent mesh 的总顶点数。 */
    public int getCutoutVertexCount() { return cutoutVertexCount; }

    /**
     * 把 bind-pose 下的非 translucent mesh 以 instanceMatrix/instanceNormal 变换后追加进 out。
     * illuminated 的 mesh 强制 FULL_BRIGHT，否则用传入的 packedLight。
     */
    public void appendCutoutGeometry(VertexConsumer out, Matrix4f instanceMatrix,
                                      Matrix3f instanceNormal, int packedLight) {
        // Each entry's root-relative bind matrix is premultiplied by the caller's instance matrix,
        // so animated bone poses have no effect here.
        for (FlatMeshEntry e : bindFlatEntries) {
            if (e.translucent) continue;
            scratchMatrix4f.set(instanceMatrix).mul(e.localMatrix);
            scratchMatrix3f.set(instanceNormal).mul(e.localNormalMatrix);
            e.mesh.appendTransformed(out, scratchMatrix4f, scratchMatrix3f,
                    e.illuminated ? FULL_BRIGHT : packedLight);
        }
    }

    // ==================== BufferSource 渲染 ====================

    private void renderBonesConsumer(BedrockBone bone, PoseStack poseStack, VertexConsumer buffer,
                                      int packedLight, int packedOverlay,
                                      float r, float g, float b, float a, boolean translucentPass) {
        // An invisible bone skips its whole subtree. Transforms are the live ones, and both passes
        // walk the same bones, each drawing only meshes whose translucent flag matches the pass.
        if (!bone.visible) return;
        if (!meshAncestorBones.contains(bone)) return;  // ★ 无 mesh 后代 → 跳过

        poseStack.pushPose();
        bone.translateAndRotateAndScale(poseStack);

        boolean isTranslucent = translucentBones.contains(bone);
        if (isTranslucent == translucentPass) {
            // illuminated 骨骼强制 FULL_BRIGHT，否则用外部 packedLight
            List<PolyMesh> meshes = meshMap.get(bone);
            if (meshes != null) {
                int actualLight = bone.illuminated ? FULL_BRIGHT : packedLight;
                for (PolyMesh mesh : meshes) {
                    mesh.compileConsumer(poseStack.last(), buffer,
                            actualLight, packedOverlay, r, g, b, a);
                }
            }
        }

        for (BedrockBone child : bone.getChildren()) {
            renderBonesConsumer(child, poseStack, buffer, packedLight, packedOverlay,
                    r, g, b, a, translucentPass);
        }
        poseStack.popPose();
    }

    /** bind-pose 下的一个 mesh 及其相对 root 的矩阵。 */
    private static final class FlatMeshEntry {
        final BedrockBone bone;
        final PolyMesh mesh;
        final Matrix4f localMatrix;
        final Matrix3f localNormalMatrix;
        final boolean translucent;
        final boolean illuminated;

        FlatMeshEntry(BedrockBone bone, PolyMesh mesh, Matrix4f localMatrix, Matrix3f localNormalMatrix,
                      boolean translucent, boolean illuminated) {
            this.bone = bone;
            this.mesh = mesh;
            this.localMatrix = localMatrix;
            this.localNormalMatrix = localNormalMatrix;
            this.translucent = translucent;
            this.illuminated = illuminated;
        }
    }

    // ==================== GUI 检测 ====================

    public static boolean isGuiRendering() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return false;
        return screen.getClass().getSimpleName().contains("VehicleAssembling");
    }

    // ==================== 实例批量渲染（Instancing） ====================

    /** 一个待批量渲染的实例：变换矩阵 + 打包光照 + 纹理。 */
    private static final class QueuedInstance {
        final Matrix4f matrix;
        final int packedLight;
        final ResourceLocation texture;
        QueuedInstance(Matrix4f matrix, int packedLight, ResourceLocation texture) {
            this.matrix = matrix;
            this.packedLight = packedLight;
            this.texture = texture;
        }
    }

    /** 本帧累积的实例；flush 时清空。 */
    private final List<QueuedInstance> queuedInstances = new ArrayList<>();

    /** 本模型的实例 VBO（普通 / illuminated），懒构建。 */
    private LightIndependentVbo instanceVbo;
    private LightIndependentVbo instanceVboIlluminated;
    /** 标记: 实例 VBO 已构建。 */
    private boolean instanceVbosBuilt;

    /** 当前帧含有待 flush 实例的模型（按对象身份区分）。 */
    private static final Set<PolyMeshModel> modelsPendingFlush =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** 对所有已登记的模型绘制其累积的实例并清空登记。 */
    public static void flushAllPendingModels() {
        // The set is copied and emptied before drawing starts, and each model clears its own queue
        // after drawing.
        if (modelsPendingFlush.isEmpty()) return;
        List<PolyMeshModel> targets = new ArrayList<>(modelsPendingFlush);
        modelsPendingFlush.clear();
        for (PolyMeshModel m : targets) {
            m.flushQueuedInstances();
        }
    }

    /**
     * 把一个实例累积进批量渲染：非 translucent mesh 记录矩阵并登记到 {@link #modelsPendingFlush}，
     * 由 flush 统一绘制；translucent mesh 立即写入 bufferSource。GUI 下全部立即写入 bufferSource。
     */
    @Deprecated
    public void queueInstance(PoseStack poseStack, MultiBufferSource bufferSource,
                               ResourceLocation texture, int packedLight) {
        // With no mesh at all there is nothing to draw or queue.
        if (bindFlatEntries.isEmpty()) return;   // 无 mesh → 无事可做

        Matrix4f instanceMatrix = poseStack.last().pose();
        Matrix3f instanceNormal = poseStack.last().normal();

        // GUI：立即把所有 mesh 写入传入的 consumer
        if (isGuiRendering()) {
            VertexConsumer cutoutVc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(texture));
            VertexConsumer translucentVc = hasTranslucent
                    ? bufferSource.getBuffer(TRANSLUCENT_CULL.apply(texture)) : null;
            // 按 translucent 分流到对应 consumer
            for (FlatMeshEntry entry : bindFlatEntries) {
                VertexConsumer vc = entry.translucent ? translucentVc : cutoutVc;
                if (vc == null) continue;
                scratchMatrix4f.set(instanceMatrix).mul(entry.localMatrix);
                scratchMatrix3f.set(instanceNormal).mul(entry.localNormalMatrix);
                int actualLight = entry.illuminated ? FULL_BRIGHT : packedLight;
                entry.mesh.compileConsumer(scratchMatrix4f, scratchMatrix3f, vc,
                        actualLight, OverlayTexture.NO_OVERLAY, 1f, 1f, 1f, 1f);
            }
            return;
        }

        // 非 GUI：记录实例，等待 flush
        queuedInstances.add(new QueuedInstance(
                new Matrix4f(instanceMatrix), packedLight, texture));
        modelsPendingFlush.add(this);

        // translucent mesh 仍立即写入 translucent consumer
        if (hasTranslucent) {
            VertexConsumer vc = bufferSource.getBuffer(TRANSLUCENT_CULL.apply(texture));
            for (FlatMeshEntry entry : bindFlatEntries) {
                if (!entry.translucent) continue;
                scratchMatrix4f.set(instanceMatrix).mul(entry.localMatrix);
                scratchMatrix3f.set(instanceNormal).mul(entry.localNormalMatrix);
                int actualLight = entry.illuminated ? FULL_BRIGHT : packedLight;
                entry.mesh.compileConsumer(scratchMatrix4f, scratchMatrix3f, vc,
                        actualLight, OverlayTexture.NO_OVERLAY, 1f, 1f, 1f, 1f);
            }
        }
    }

    /**
     * 懒构建实例 VBO：把 bind-pose 下的非 translucent mesh 按 illuminated 分两组各烤成一个 VBO。
     */
    private void ensureInstanceVbos() {
        // The flag is set before baking, so the bake happens once even when a group yields a null
        // VBO. The VBOs use the bind pose, so queued instances never show bone animation.
        if (instanceVbosBuilt) return;
        instanceVbosBuilt = true;
        List<PendingMesh> normal = new ArrayList<>();
        List<PendingMesh> lit = new ArrayList<>();
        for (FlatMeshEntry e : bindFlatEntries) {
            if (e.translucent) continue;
            (e.illuminated ? lit : normal).add(new PendingMesh(e.mesh, e.localMatrix));
        }
        instanceVbo = bakeMerged(normal);
        instanceVboIlluminated = bakeMerged(lit);
    }

    private void flushQueuedInstances() {
        if (queuedInstances.isEmpty()) return;
        ensureInstanceVbos();
        // One session per texture, so each instance is drawn with the texture it was queued with.
        for (ResourceLocation texture : queuedInstances.stream().map(qi -> qi.texture).distinct().toList()) {
            if (VboDrawSession.begin(RenderType.entityCutoutNoCull(texture))) {
                try {
                    for (QueuedInstance qi : queuedInstances) {
                        if (!qi.texture.equals(texture)) continue;
                        // Normal geometry uses the queued light, and illuminated geometry always
                        // uses FULL_BRIGHT.
                        if (instanceVbo != null) VboDrawSession.draw(instanceVbo, qi.matrix, qi.packedLight);
                        if (instanceVboIlluminated != null)
                            VboDrawSession.draw(instanceVboIlluminated, qi.matrix, FULL_BRIGHT);
                    }
                } finally {
                    VboDrawSession.end();
                }
            }
        }
        // The queue is cleared even for textures whose session failed to begin, so those instances
        // are dropped, not retried.
        queuedInstances.clear();
    }

    public void close() {
        closeGroups();
        if (instanceVbo != null) { instanceVbo.close(); instanceVbo = null; }
        if (instanceVboIlluminated != null) { instanceVboIlluminated.close(); instanceVboIlluminated = null; }
        // Resetting the flag makes the next flush bake the instance VBOs again.
        instanceVbosBuilt = false;
    }
}
