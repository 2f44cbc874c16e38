// Stand-in for the base mod's net.mcreator.jujutsucraft.init.JujutsucraftModSounds: only the members this mod calls.
package net.mcreator.jujutsucraft.init;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModSounds {
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, JujutsucraftMod.MODID);

    public static final RegistryObject<SoundEvent> GACON = REGISTRY.register("gacon", () -> SoundEvent.m_262824_(new ResourceLocation(JujutsucraftMod.MODID, "gacon")));
    public static final RegistryObject<SoundEvent> SWORD_SWEEP = REGISTRY.register("sword_sweep", () -> SoundEvent.m_262824_(new ResourceLocation(JujutsucraftMod.MODID, "sword_sweep")));

    static {
        // Sounds the mod looks up by id only.
        for (String id : new String[]{"slow_motion_end", "thunder_impact", "electric_shock", "ice_generate"})
            REGISTRY.register(id, () -> SoundEvent.m_262824_(new ResourceLocation(JujutsucraftMod.MODID, id)));
    }
}
