/*
 * Grade 0.4 cursed spirits get a server-driven revive that holds their corpse and then brings them
 * back at full health. The mixin adds a synced boolean flag, gives it a start value when synched
 * data is defined, and resets it from persistent data after the entity loads. Each death tick, the
 * client only holds the final pose while the flag is set. The server acts only while the
 * persistent key rjjk_kurourushi_death_tick exists: it holds the corpse until 140 game ticks have
 * passed, then revives the spirit once.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.KurourushiReviveAccess;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade04Entity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedSpiritGrade04Entity.class, remap = false)
public abstract class MixinCursedSpiritGrade04Entity extends LivingEntity implements KurourushiReviveAccess {

    /**
     * The synced flag is registered against CursedSpiritGrade04Entity, so the server's value
     * reaches clients and their death-tick hook can freeze the corpse.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> RJJK_REVIVING =
            SynchedEntityData.m_135353_(CursedSpiritGrade04Entity.class, EntityDataSerializers.f_135035_);

    protected MixinCursedSpiritGrade04Entity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public EntityDataAccessor<Boolean> rjjk$reviving() {
        // Other code reaches the same accessor through KurourushiReviveAccess so it can set or
        // read the flag without naming this mixin.
        return RJJK_REVIVING;
    }

    @Inject(method = "m_8097_", at = @At("TAIL"), remap = false)
    private void rjjk$defineReviveFlag(CallbackInfo ci) {
        // The flag must be defined together with the entity's other synched data, or later reads
        // and writes of it would fail; it starts as false.
        this.m_20088_().m_135372_(RJJK_REVIVING, false);
    }

    @Inject(method = "m_6153_", at = @At("HEAD"), cancellable = true, remap = false)
    private void rjjk$holdCorpseAndRevive(CallbackInfo ci) {
        // The flag is read before the side check because only the client branch uses it; the
        // server decides from the persistent death tick.
        boolean reviving = this.m_20088_().m_135370_(RJJK_REVIVING);
        // On the client, cancelling once the death counter reaches 19 freezes the corpse on its
        // last pose for as long as the server keeps the flag true.
        if (this.m_9236_().m_5776_()) {
            // 客户端：复活中停留在死亡动画最后一帧
            if (reviving && this.f_20919_ >= 19) {
                ci.cancel();
            }
            return;
        }

        // 服务端：由死亡时刻戳记驱动
        if (this.getPersistentData().m_128441_("rjjk_kurourushi_death_tick")) {
            long deathTick = this.getPersistentData().m_128454_("rjjk_kurourushi_death_tick");
            // 已经过7秒：取消准备阶段并满血复活
            if (this.m_9236_().m_46467_() - deathTick >= 140L) {
                // Reached once at least 140 ticks have passed since the stored tick, for example
                // stored 1000 and current game time 1140.
                CompoundTag data = this.getPersistentData();
                // The death tick is removed so the revive runs only once and the holding branch
                // stops firing.
                data.m_128473_("rjjk_kurourushi_death_tick");
                // Marking the spirit as revived stops the load hook from setting the reviving flag
                // again.
                data.m_128379_("rjjk_kurourushi_revived", true);
                // Clearing the synced flag lets clients continue the death counter normally
                // instead of staying frozen.
                this.m_20088_().m_135381_(RJJK_REVIVING, false);
                // The death counter and both hurt counters are reset so the revived spirit is no
                // longer shown as dying or freshly hit.
                this.f_20919_ = 0;
                this.f_20916_ = 0;
                this.f_20917_ = 0;
                // 清除负面效果
                this.m_21220_().stream()
                        .filter(instance -> !instance.m_19544_().m_19486_())
                        .map(MobEffectInstance::m_19544_)
                        .toList()
                        .forEach(this::m_21195_);
                // Health is set to the current maximum, and the cancel below keeps the original
                // death handling from going on this tick.
                this.m_21153_(this.m_21233_());
                ci.cancel();
                return;
            }
            // 准备阶段：死亡动画停在第20帧，等待复活
            if (this.f_20919_ >= 19) {
                // The corpse is held at counter 19 until the 140-tick wait is over, so the
                // original code never reaches the point where the body is removed.
                ci.cancel();
            }
        }
    }

    @Inject(method = "m_7378_", at = @At("TAIL"), remap = false)
    private void rjjk$restoreReviveFlag(CompoundTag tag, CallbackInfo ci) {
        CompoundTag data = this.getPersistentData();
        // After a load the synced flag starts at false again, so it is set back to true when a
        // death tick is stored and the revive has not yet happened.
        if (data.m_128441_("rjjk_kurourushi_death_tick") && !data.m_128471_("rjjk_kurourushi_revived")) {
            this.m_20088_().m_135381_(RJJK_REVIVING, true);
        }
    }
}
