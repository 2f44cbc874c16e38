package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BossAttributeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.SukunaYutaRule;

import java.util.function.Predicate;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PlayMessages;

import org.joml.Vector3f;

/**
 * Sukuna Yuta (unstable).
 *
 * When strengthened: on death it dissolves over DISSOLVE_TICKS ticks with red light
 * particles instead of the normal death, and melee attacks deal mixed slash damage.
 * Its AI cannot be disabled and its goals cannot be removed.
 */
public class SukunaYutaUnstableEntity extends SukunaPerfectEntity {
    /** NBT flag marking the entity as a clone */
    public static final String CLONE_MARKER = "rjjk_sukuna_clone";

    /** NBT flag set while the entity is dissolving after death */
    public static final String DISSOLVE_KEY = "rjjk_sukuna_dissolving";

    /**
     * Per-entity tick counter for the dissolve, kept in persistent data so progress survives a
     * save and reload.
     */
    private static final String DISSOLVE_TICK_KEY = "rjjk_sukuna_dissolve_tick";
    /**
     * At 20 ticks per second the dissolve lasts 6 seconds.
     */
    public static final int DISSOLVE_TICKS = 120;

    // Synchronized data: dissolve progress + spawning flag (client animation/render)
    private static final EntityDataAccessor<Float> DATA_DISSOLVE = SynchedEntityData
            .m_135353_(SukunaYutaUnstableEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_SPAWNING = SynchedEntityData
            .m_135353_(SukunaYutaUnstableEntity.class, EntityDataSerializers.f_135035_);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Synced values must be registered here, before any read or write through the accessors.
        this.f_19804_.m_135372_(DATA_DISSOLVE, 0.0F);
        this.f_19804_.m_135372_(DATA_SPAWNING, false);
    }

    public boolean isClone() {
        return this.getPersistentData().m_128471_(CLONE_MARKER);
    }

    public float getDissolveProgress() {
        return this.f_19804_.m_135370_(DATA_DISSOLVE);
    }

    public boolean isSpawning() {
        return this.f_19804_.m_135370_(DATA_SPAWNING);
    }

    public void setSpawning(boolean spawning) {
        this.f_19804_.m_135381_(DATA_SPAWNING, spawning);
    }

    /** No experience reward */
    public int m_213860_() {
        return 0;
    }

    // =========================================================
    // Death dissolve
    // =========================================================

    @Override
    public void m_6667_(DamageSource source) {
        // Dissolve state is only armed on the server; the client learns progress through the
        // synced float.
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel sl
                && SukunaYutaRule.isStrengthened(sl)) {
            // Strengthened: start dissolving
            this.getPersistentData().m_128379_(DISSOLVE_KEY, true);
            this.getPersistentData().m_128405_(DISSOLVE_TICK_KEY, 0);
            this.f_19804_.m_135381_(DATA_DISSOLVE, 0.0F);
            // Initial burst of 24 gives 24 * 5 = 120 dust particles.
            emitLight(sl, 24);
        }
        // The parent death handling still runs, so drops and death events happen as usual before
        // the dissolve ticks begin.
        super.m_6667_(source);
    }

    @Override
    protected void m_6153_() {
        if (!this.m_9236_().f_46443_ && this.getPersistentData().m_128471_(DISSOLVE_KEY)
                && this.m_9236_() instanceof ServerLevel sl) {
            // Missing tag reads as 0, so the first dissolve tick is 1.
            int t = this.getPersistentData().m_128451_(DISSOLVE_TICK_KEY) + 1;
            this.getPersistentData().m_128405_(DISSOLVE_TICK_KEY, t);
            // Progress clamps at 1; for example tick 60 gives 60 / 120 = 0.5.
            this.f_19804_.m_135381_(DATA_DISSOLVE, Math.min(1.0F, t / (float) DISSOLVE_TICKS));
            // Drift slowly upward
            this.m_20256_(this.m_20184_().m_82520_(0.0, 0.04, 0.0));
            // Burst of 8 (40 dust particles) every other tick keeps particle load down.
            if (t % 2 == 0) emitLight(sl, 8);
            if (t >= DISSOLVE_TICKS) {
                // Dissolve finished: remove the entity
                this.m_142687_(Entity.RemovalReason.KILLED);
            }
            // The parent death tick is skipped entirely while dissolving, so its own removal and
            // death effects do not cut the dissolve short.
            return; // skip the normal death tick while dissolving
        }
        super.m_6153_();
    }

    /** Red light particle burst: crimson dust plus a few random extra particles. */
    private void emitLight(ServerLevel sl, int count) {
        Vec3 p = this.m_20182_();
        // Scale multiplies particle count, spread and dust size alike.
        int scale = 5;
        // 1) main light: crimson dust, 5x scale + widened range
        for (int i = 0; i < count * scale; i++) {
            // Gaussian horizontal spread scaled to about 0.6 * 5 = 3 blocks per standard
            // deviation.
            double dx = sl.f_46441_.m_188583_() * 0.6 * scale;
            // Uniform height offset in 0 to 9 blocks, so the dust covers a tall column above the
            // feet.
            double dy = sl.f_46441_.m_188500_() * 1.8 * scale;
            double dz = sl.f_46441_.m_188583_() * 0.6 * scale;
            // One particle per call so each gets its own offset; the final argument is the
            // particle speed.
            sl.m_8767_(new DustParticleOptions(new Vector3f(0.92f, 0.05f, 0.05f), 1.4f * scale),
                    p.f_82479_, p.f_82480_ + dy, p.f_82481_, 1, dx, 0.2, dz, 0.01);
        }
        // 2) extra particles, half of the time
        if (sl.f_46441_.m_188503_(2) == 0) {
            sl.m_8767_(ParticleTypes.f_123762_, p.f_82479_, p.f_82480_ + 0.3, p.f_82481_,
                    3 * scale, sl.f_46441_.m_188583_() * 0.5 * scale, 0.45,
                    sl.f_46441_.m_188583_() * 0.5 * scale, 0.0);
        }
        // 3) extra particles, one time in three
        if (sl.f_46441_.m_188503_(3) == 0) {
            sl.m_8767_(ParticleTypes.f_123777_, p.f_82479_, p.f_82480_ + 1.0, p.f_82481_,
                    2 * scale, sl.f_46441_.m_188583_() * 0.3 * scale, 0.6, sl.f_46441_.m_188583_() * 0.3 * scale, 0.0);
        }
        // 4) extra particles, one time in three
        if (sl.f_46441_.m_188503_(3) == 0) {
            sl.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_ + 0.4, p.f_82481_,
                    1 * scale, sl.f_46441_.m_188583_() * 0.4 * scale, 0.4, sl.f_46441_.m_188583_() * 0.4 * scale, 0.0);
        }
    }

    // =========================================================
    // AI protection
    // =========================================================

    /**
     * AI can never be disabled: the parent is always called with false.
     */
    @Override
    public void m_21557_(boolean noAi) {
        // Any request, including one to disable AI, is forwarded as false.
        super.m_21557_(false);
    }

    /**
     * Goals are never removed.
     */
    public void m_262441_(Predicate<Goal> filter) {
    }

    /**
     * Goal count recorded at the first guard check; -1 until then.
     */
    private transient int rjjkGoalBaseline = -1;

    /**
     * Server side: if AI was disabled or goals were removed, re-enable AI and
     * re-register all goals.
     */
    public void rjjk$protectAndRestoreAI() {
        if (this.m_9236_().f_46443_) return;
        // First call records the registered goal count as the reference for detecting removals.
        if (this.rjjkGoalBaseline < 0) {
            this.rjjkGoalBaseline = this.f_21345_.m_148105_().size();
        }
        // Restores when AI is off or goals dropped below the baseline; added goals do not trigger
        // it.
        if (this.m_21525_() || this.f_21345_.m_148105_().size() < this.rjjkGoalBaseline) {
            this.m_21557_(false);
            // Both selectors are cleared before re-registering, otherwise the goals would be
            // duplicated.
            this.f_21345_.m_262460_(g -> true);
            this.f_21346_.m_262460_(g -> true);
            this.m_8099_();
            // Baseline refreshed so the restored set becomes the new reference.
            this.rjjkGoalBaseline = this.f_21345_.m_148105_().size();
        }
    }

    public SukunaYutaUnstableEntity(PlayMessages.SpawnEntity spawnEntity, Level world) {
        this((EntityType) ModEntities.SUKUNA_YUTA_UNSTABLE.get(), world);
    }

    public SukunaYutaUnstableEntity(EntityType<SukunaYutaUnstableEntity> type, Level world) {
        super(type, world);
        // Default texture
        this.setTexture("sukuna_yuta_unstable");
        // Body: sukuna_body_chestplate
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get()));
        // Legs/feet: Zenin clothes
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.CLOTHES_ZENIN_BOOTS.get()));
        // Inverted Spear of Heaven only when not strengthened
        if (!SukunaYutaRule.isStrengthened(this.m_9236_())) {
            this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get()));
        }
    }

    /**
     * Melee attack.
     * - Not strengthened: the parent attack is used.
     * - Strengthened: attack damage + enchantment bonus, dealt as mixed slash damage,
     *   with half knockback.
     */
    @Override
    public boolean m_7327_(Entity entity) {
        // Non-living targets are never hit and report failure.
        if (!(entity instanceof LivingEntity target)) return false;
        if (!SukunaYutaRule.isStrengthened(this.m_9236_())) {
            return super.m_7327_(entity);
        }
        float damage = (float) this.m_21133_(Attributes.f_22281_)
                + EnchantmentHelper.m_44833_(this.m_21205_(), target.m_6336_());
        boolean success = target.m_6469_(BossAttributeHandler.mixedSlashSource(this), damage);
        if (success) {
            float knockback = (float) this.m_21133_(Attributes.f_22282_);
            // Half the knockback attribute is applied, pushed along this entity's facing yaw; for
            // example 2.0 gives 1.0.
            if (knockback > 0) {
                target.m_147240_(knockback * 0.5F,
                        Mth.m_14031_(this.m_146908_() * (float)(Math.PI / 180.0)),
                        -Mth.m_14089_(this.m_146908_() * (float)(Math.PI / 180.0)));
                // The attacker's horizontal speed is cut to 60% after a knockback hit, vertical
                // speed unchanged.
                this.m_20256_(this.m_20184_().m_82542_(0.6, 1.0, 0.6));
            }
            // Applies post-hurt enchantment effects and records the last hurt mob only after the
            // damage landed.
            this.m_19970_(this, target);
            this.m_21335_(target);
        }
        return success;
    }
}
