// Stand-in for SimpleBedrockModel's baked bone definition (not that library's code): the bone's
// place in the tree and whether its subtree holds quads or loose vertices.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked;

public record BakedBoneDefinition(int index, int parentIndex, int[] children,
                                  boolean hasQuadsInTree, boolean hasVerticesInTree) {
}
