/*
 * Adds one extra gem to the death drops of four specific cursed spirit types, on the server only.
 * The gem is chosen by the dead entity's exact class and spawned as an item entity at its
 * position.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;

import net.mcreator.jujutsucraft.entity.CursedSpiritGrade05Entity;
import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.entity.HanamiEntity;
import net.mcreator.jujutsucraft.entity.JogoEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 特定咒灵死亡时额外掉落对应宝石：
 * JogoEntity → 熔岩宝石，DagonEntity → 波浪宝石，HanamiEntity → 生命宝石，CursedSpiritGrade05Entity → 瘟疫宝石。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class GemDropHandler {

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;

        // Stays null for every other type, including subclasses of the four, in which case nothing
        // is added.
        ItemStack gem = null;
        // 按精确类型匹配，子类不掉落
        if (entity.getClass() == JogoEntity.class) gem = new ItemStack(ModItems.LAVA_GEM.get());
        else if (entity.getClass() == DagonEntity.class) gem = new ItemStack(ModItems.WAVE_GEM.get());
        else if (entity.getClass() == HanamiEntity.class) gem = new ItemStack(ModItems.LIFE_GEM.get());
        else if (entity.getClass() == CursedSpiritGrade05Entity.class) gem = new ItemStack(ModItems.PLAGUE_GEM.get());
        if (gem == null) return;

        // 在实体位置生成掉落物，拾取延迟 10 刻
        ItemEntity drop = new ItemEntity(entity.m_9236_(), entity.m_20185_(),
                entity.m_20186_(), entity.m_20189_(), gem);
        drop.m_32010_(10);
        // The gem goes into the event's drop list rather than being spawned directly, so it is
        // handled together with the entity's other drops.
        event.getDrops().add(drop);
    }
}
