/*
 * Tsukumo Yuki variant that sets a fixed literal display name instead of a translation key, so the
 * same text shows in every language, and keeps the name tag from always rendering.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import net.mcreator.jujutsucraft.entity.TsukumoYukiEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PlayMessages;

public class HeavenlyTsukumoEntity extends TsukumoYukiEntity {

    public HeavenlyTsukumoEntity(PlayMessages.SpawnEntity packet, Level world) {
        this(ModEntities.HEAVENLY_TSUKUMO.get(), world);
    }

    public HeavenlyTsukumoEntity(EntityType<HeavenlyTsukumoEntity> type, Level world) {
        super(type, world);
        this.m_6593_(Component.m_237113_("类天体 九十九由基"));
        this.m_20340_(false);
    }
}
