// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction: only the members this mod calls.
package net.minecraft.core;

public enum Direction {
    DOWN(1, 0, -1, 0),
    UP(0, 0, 1, 0),
    NORTH(3, 0, 0, -1),
    SOUTH(2, 0, 0, 1),
    WEST(5, -1, 0, 0),
    EAST(4, 1, 0, 0);

    private final int opposite;
    private final int sx, sy, sz;

    Direction(int opposite, int sx, int sy, int sz) {
        this.opposite = opposite;
        this.sx = sx; this.sy = sy; this.sz = sz;
    }

    public Direction m_122424_() { return values()[opposite]; }
    public int m_122429_() { return sx; }
    public int m_122430_() { return sy; }
    public int m_122431_() { return sz; }

    /** getNearest */
    public static Direction m_122372_(double x, double y, double z) {
        Direction best = NORTH;
        // A zero vector gives DOWN here, the first tie; the game's start above zero keeps NORTH.
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = x * d.sx + y * d.sy + z * d.sz;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;
        /** choose */
        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }
}
