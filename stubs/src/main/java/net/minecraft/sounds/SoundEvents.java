// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvents: the vanilla sounds this mod plays (never heard here).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Sounds are silent in the stand-ins. Ids are the vanilla ones where known; the others keep the
 * field name as their path, since nothing reads a vanilla sound's id back.
 */
public class SoundEvents {
    public static final SoundEvent f_11705_ = register("f_11705_");
    public static final SoundEvent f_11756_ = register("f_11756_");
    public static final SoundEvent f_11757_ = register("f_11757_");
    public static final SoundEvent f_11767_ = register("f_11767_");
    public static final SoundEvent f_11874_ = register("f_11874_");
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_11983_ = register("f_11983_");
    public static final SoundEvent f_12019_ = register("entity.item.pickup");
    public static final SoundEvent f_12090_ = register("entity.lightning_bolt.thunder");
    public static final SoundEvent f_12313_ = register("f_12313_");

    private static SoundEvent register(String path) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", path));
    }
}
