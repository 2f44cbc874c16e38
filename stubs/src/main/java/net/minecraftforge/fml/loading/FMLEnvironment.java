// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.FMLEnvironment: the physical side of this JVM.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Singleplayer: client and integrated server in one JVM, so the physical side is the client. */
    public static Dist dist = Dist.CLIENT;
}
