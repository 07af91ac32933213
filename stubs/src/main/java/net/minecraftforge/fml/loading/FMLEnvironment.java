// Stand-in for Forge's FMLEnvironment: the stand-in server is a dedicated server.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {

    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
