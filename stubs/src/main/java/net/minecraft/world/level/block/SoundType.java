// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SoundType: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/** Volume, pitch and the five sounds of a block. The vanilla constants carry no sound events (sounds do nothing here). */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, null, null, null, null, null);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, null, null, null, null, null);

    public final float f_56731_, f_56732_;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.f_56731_ = volume; this.f_56732_ = pitch;
        this.breakSound = breakSound; this.stepSound = stepSound; this.placeSound = placeSound; this.hitSound = hitSound; this.fallSound = fallSound;
    }

    public float m_56773_() { return f_56731_; }
    public float m_56774_() { return f_56732_; }
    public SoundEvent m_56777_() { return placeSound; }
}
