// Stand-in for SimpleBedrockModel's model instance (not that library's code): a baked model with
// one live bone state a bone.
package com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.runtime;

import com.github.mcmodderanchor.simplebedrockmodel.v2.common.model.baked.BakedBedrockModel;

public class BakedModelInstance {
    private final BakedBedrockModel model;
    private final BoneState[] bones;

    public BakedModelInstance(BakedBedrockModel model) {
        this.model = model;
        this.bones = new BoneState[model.bones().length];
        for (int i = 0; i < bones.length; i++) {
            bones[i] = new BoneState();
        }
    }

    public BakedBedrockModel baseModel() {
        return model;
    }

    public BoneState getBone(int index) {
        return bones[index];
    }
}
