/*
 * Cancels Mob.setTarget at its head for members of the unstable Sukuna-Yuta faction, as judged by
 * BossAttributeHandler. A summon may not target its owner, and two entities that share a non-zero
 * friend_num may not target each other.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.BossAttributeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.SukunaYutaRikaHandler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 异常宿傩阵营：阻止召唤体锁定自己的主人，以及同 {@code friend_num} 的成员互相锁定。
 */
@Mixin(Mob.class)
public abstract class MixinMobSetTarget {

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void rjjk$blockSummonLockingOwner(LivingEntity pTarget, CallbackInfo ci) {
        // A null target always passes, so clearing a target is never blocked.
        if (pTarget == null)
            return;

        LivingEntity self = (LivingEntity) (Object) this;
        boolean selfFaction = BossAttributeHandler.isSukunaYutaUnstable(self)
                || BossAttributeHandler.isSukunaYutaSummon(self);
        if (!selfFaction)
            return;

        // 召唤体不锁定自己的主人
        if (BossAttributeHandler.isSukunaYutaSummon(self)
                && SukunaYutaRikaHandler.isSummonOwner(self, pTarget)) {
            ci.cancel();
            return;
        }

        // 同一非零 friend_num 的成员互不锁定
        double selfFriend = self.getPersistentData().m_128459_("friend_num");
        // Zero counts as no group. Example: self 3.0 and target 3.0 cancels, while self 3.0 and
        // target 4.0 keeps the target. Only self must belong to the faction; the target's faction
        // is not checked.
        if (selfFriend != 0
                && selfFriend == pTarget.getPersistentData().m_128459_("friend_num")) {
            ci.cancel();
        }
    }
}
