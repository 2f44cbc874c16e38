// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;

public abstract class BlockBehaviour {
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties properties) { this.f_60439_ = properties; }

    /** Host method: the properties the block was made with. */
    public Properties properties() { return f_60439_; }

    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }

    public static class Properties {
        public float destroyTime;
        public float explosionResistance;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean noLootTable;
        public boolean replaceable;
        public boolean randomlyTicking;
        public boolean requiresCorrectToolForDrops;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        /**
         * Both predicates default to true here; Minecraft's defaults answer from whether the
         * state's collision shape is a full block (and, for suffocating, whether it blocks
         * motion), so air or plants would answer false there.
         */
        public StatePredicate isRedstoneConductor = (s, l, p) -> true;
        public StatePredicate isSuffocating = (s, l, p) -> true;

        protected Properties() {}

        /** of() */
        public static Properties m_284310_() { return new Properties(); }
        /** copy(block) */
        public static Properties m_60926_(BlockBehaviour block) {
            Properties s = block.f_60439_, p = new Properties();
            p.destroyTime = s.destroyTime; p.explosionResistance = s.explosionResistance; p.hasCollision = s.hasCollision;
            p.canOcclude = s.canOcclude; p.noLootTable = s.noLootTable; p.replaceable = s.replaceable;
            p.randomlyTicking = s.randomlyTicking; p.requiresCorrectToolForDrops = s.requiresCorrectToolForDrops;
            p.soundType = s.soundType; p.lightEmission = s.lightEmission;
            p.isRedstoneConductor = s.isRedstoneConductor; p.isSuffocating = s.isSuffocating;
            return p;
        }

        public Properties m_60913_(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0, resist); return this; }
        public Properties m_60978_(float s) { return m_60913_(s, s); }
        public Properties m_60966_() { return m_60978_(0.0F); }
        public Properties m_60955_() { canOcclude = false; return this; }
        public Properties m_60910_() { hasCollision = false; canOcclude = false; return this; }
        public Properties m_222994_() { noLootTable = true; return this; }
        public Properties m_60918_(SoundType s) { soundType = s; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties m_60971_(StatePredicate p) { isRedstoneConductor = p; return this; }
        public Properties m_60960_(StatePredicate p) { isSuffocating = p; return this; }
        public Properties m_60999_() { requiresCorrectToolForDrops = true; return this; }
        public Properties m_60977_() { randomlyTicking = true; return this; }
        public Properties m_280170_() { replaceable = true; return this; }
    }
}
