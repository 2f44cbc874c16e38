package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BossAttributeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SukunaYutaRikaHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.WarModeHandler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
public abstract class MixinMobSetTarget {

    // Stops Sukuna-Yuta bosses and their summons from targeting their owner or their own faction.
    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void rjjk$blockSummonLockingOwner(LivingEntity pTarget, CallbackInfo ci) {
        // A null target means clearing the target, which is always allowed.
        if (pTarget == null) return;

        LivingEntity self = (LivingEntity) (Object) this;

        // War mobs of the player's friendly faction do not target that player's shikigami.
        if (WarModeHandler.isFriendlyWarMobTargetingPlayerShikigami((Mob) self, pTarget)) {
            ci.cancel();
            return;
        }

        // Only Sukuna-Yuta bosses and their summons are affected.
        boolean selfFaction = BossAttributeHandler.isSukunaYutaUnstable(self)
                || BossAttributeHandler.isSukunaYutaSummon(self);
        if (!selfFaction) return;

        // Summons may not target their owner.
        if (BossAttributeHandler.isSukunaYutaSummon(self)
                && SukunaYutaRikaHandler.isSummonOwner(self, pTarget)) {
            ci.cancel();
            return;
        }

        // Entities sharing a non-zero friend_num do not target each other.
        double selfFriend = self.getPersistentData().m_128459_("friend_num");
        // A friend_num of 0 is the value for an unset key, so entities without one are never
        // grouped together.
        if (selfFriend != 0 && selfFriend == pTarget.getPersistentData().m_128459_("friend_num")) {
            ci.cancel();
        }
    }
}
