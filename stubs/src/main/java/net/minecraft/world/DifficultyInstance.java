// Stand-in for Minecraft 1.20.1's net.minecraft.world.DifficultyInstance: the local difficulty of a place.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    /**
     * Keeps only the base difficulty.
     */
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonPhaseFactor) {
        this.base = base;
    }

}
