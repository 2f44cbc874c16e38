// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.WorldBorder: only the members this mod calls.
package net.minecraft.world.level.border;

/** A level's border: centre, size, warning and damage settings (plain state). */
public class WorldBorder {
    private double centerX, centerZ;
    private double size = 5.9999968E7;
    private double damagePerBlock = 0.2;
    private double safeZone = 5.0;
    private int warningTime = 15;
    private int warningBlocks = 5;

    public double m_6347_() { return centerX; }
    public double m_6345_() { return centerZ; }
    /**
     * Setters notify no listeners, unlike Minecraft's.
     */
    public void m_61949_(double x, double z) { centerX = x; centerZ = z; }
    public double m_61959_() { return size; }
    public void m_61917_(double s) { size = s; }
    public int m_61968_() { return warningBlocks; }
    public void m_61952_(int v) { warningBlocks = v; }
    public int m_61967_() { return warningTime; }
    public void m_61944_(int v) { warningTime = v; }
    public double m_61965_() { return damagePerBlock; }
    public void m_61947_(double v) { damagePerBlock = v; }
    public double m_61964_() { return safeZone; }
    public void m_61939_(double v) { safeZone = v; }
}
