// Stand-in for FML's FMLEnvironment (not FML's code): the physical distribution, CLIENT unless
// the host sets it.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
