/*
 * Runs after the base curse-spawning procedure and spawns one MahitoEntity for a KenjakuEntity. It
 * acts only on a ServerLevel where world.m_5776_() is false. The Mahito appears at the call
 * position, 0.5 blocks higher, and takes the Kenjaku's m_146908_ and m_146909_ values. A boolean
 * in the Kenjaku's persistent data limits this to once per entity. When entity.m_6084_() holds,
 * the Mahito gets the owner's UUID string, the shared friend_num, the JujutsuSorcerer and
 * CurseUser flags, and Player set to false.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.entity.KenjakuEntity;
import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.GetoSpawnCurseRandomProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GetoSpawnCurseRandomProcedure.class, remap = false)
public class MixinGetoSpawnCurseRandomProcedure {

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$releaseMahito(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof KenjakuEntity) || world.m_5776_()) {
            return;
        }
        if (!(world instanceof ServerLevel serverLevel)) {
            return;
        }

        CompoundTag data = entity.getPersistentData();
        if (data.m_128471_("rjjk_kenjaku_mahito_released")) {
            return;
        }
        // The flag is written before the spawn, so any later execute call for this Kenjaku returns
        // at the check above and no second Mahito appears.
        data.m_128379_("rjjk_kenjaku_mahito_released", true);

        MahitoEntity mahito = new MahitoEntity(JujutsucraftModEntities.MAHITO.get(), serverLevel);
        mahito.m_7678_(x, y + 0.5D, z, entity.m_146908_(), entity.m_146909_());
        serverLevel.m_7967_(mahito);

        if (entity.m_6084_()) {
            double friendNum = data.m_128459_("friend_num");
            // A friend_num of 0.0 counts as unset: a random value from Math.random is stored on
            // the Kenjaku first, so both entities carry the same number.
            if (friendNum == 0.0D) {
                friendNum = Math.random();
                data.m_128347_("friend_num", friendNum);
            }

            CompoundTag mData = mahito.getPersistentData();
            mData.m_128359_("OWNER_UUID", entity.m_20149_());
            mData.m_128347_("friend_num", friendNum);
            // friend_num_worker receives the same value as friend_num, so the two keys start out
            // equal on the Mahito.
            mData.m_128347_("friend_num_worker", friendNum);
            mData.m_128379_("JujutsuSorcerer", data.m_128471_("JujutsuSorcerer"));
            mData.m_128379_("CurseUser", data.m_128471_("CurseUser"));
            mData.m_128379_("Player", false);
        }
    }
}
