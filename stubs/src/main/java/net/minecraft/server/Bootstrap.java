// Stand-in for Minecraft 1.20.1's net.minecraft.server.Bootstrap: only the members this mod calls.
package net.minecraft.server;

/** Loads the classes that hold the vanilla registry entries, so that BuiltInRegistries holds them (as the game's bootStrap). */
public final class Bootstrap {
    private Bootstrap() {}
    private static volatile boolean done;
    private static final String[] HOLDERS = {
        "net.minecraft.world.level.material.Fluids",
        "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items",
        "net.minecraft.world.effect.MobEffects",
        "net.minecraft.world.entity.EntityType",
        "net.minecraft.world.entity.ai.attributes.Attributes",
        "net.minecraft.core.particles.ParticleTypes",
        "net.minecraft.sounds.SoundEvents",
        "net.minecraft.world.damagesource.DamageTypes",
    };

    /** bootStrap */
    public static synchronized void m_135870_() {
        if (done) return;
        done = true;
        // This only initializes these classes; the game's bootStrap also sets up dispenser
        // behaviour.
        for (String name : HOLDERS) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // A holder that does not exist has no entries to register.
            }
        }
    }
}
