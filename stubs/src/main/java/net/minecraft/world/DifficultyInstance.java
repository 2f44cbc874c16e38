// Stand-in for Minecraft 1.20.1's net.minecraft.world.DifficultyInstance: the local difficulty of a place.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonPhaseFactor) {
        this.base = base;
        this.effectiveDifficulty = calculateDifficulty(base, levelTime, chunkInhabitedTime, moonPhaseFactor);
    }

    /** getDifficulty */
    public Difficulty m_19048_() { return base; }

    /** getEffectiveDifficulty */
    public float m_19056_() { return effectiveDifficulty; }

    private static float calculateDifficulty(Difficulty d, long levelTime, long inhabited, float moon) {
        if (d == Difficulty.PEACEFUL) return 0.0F;
        boolean hard = d == Difficulty.HARD;
        float f = 0.75F;
        float f1 = Math.max(0.0F, Math.min(1.0F, ((float) levelTime - 72000.0F) / 1440000.0F)) * 0.25F;
        f += f1;
        float f2 = 0.0F;
        f2 += Math.max(0.0F, Math.min(1.0F, (float) inhabited / 3600000.0F)) * (hard ? 1.0F : 0.75F);
        f2 += Math.max(0.0F, Math.min(f1, moon * 0.25F));
        if (d == Difficulty.EASY) f2 *= 0.5F;
        f += f2;
        return (float) d.m_19028_() * f;
    }
}
