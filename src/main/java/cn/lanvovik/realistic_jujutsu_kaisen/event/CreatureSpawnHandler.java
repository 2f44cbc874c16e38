package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;

import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Denies natural spawns of all mobs registered by this mod,
 * unless the game rule allows jujutsu creatures to spawn in the current level.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public final class CreatureSpawnHandler {

    private CreatureSpawnHandler() {}

    /**
     * The check runs on every spawn position check. Only natural spawns of this mod's own entity
     * types are denied.
     */
    @SubscribeEvent
    public static void onPositionCheck(MobSpawnEvent.PositionCheck event) {
        // Only block natural spawns; spawners, patrols, structures etc. are left alone.
        if (event.getSpawnType() != MobSpawnType.NATURAL) return;

        // Only affect server-side spawns
        if (event.getEntity().m_9236_().m_5776_()) return;

        // The game rule allows jujutsu creatures to spawn in this level.
        if (JJKRGameRules.isJujutsuCreatureSpawn(event.getEntity().m_9236_())) return;

        // An unregistered type gives a null key and is left alone. The namespace must match the
        // mod id exactly.
        net.minecraft.resources.ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
        if (key != null && "realistic_jujutsu_kaisen".equals(key.m_135827_())) {
            event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }
}
