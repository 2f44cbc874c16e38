/*
 * Checks the boss stat handlers in a shared world. A Dark Jogo gets its fixed health, armor and
 * strength once when it joins, and keeps its max health while strong. A caged Sukuna runs on
 * reduced stats until the cage time runs out, and an Itadori killed by a player drops a cage item.
 * A revived perfect Sukuna opens its domain once per health threshold and heals through the
 * no-healing effect that holds other bosses. Each test spawns its mob through add and drives the
 * handlers with tick.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;




import org.junit.jupiter.api.Test;

/** The boss stat table applied once and held, the cage, the phase domains and no healing. */
class BossStatsHandlersTest extends SharedWorldTestBase {
    @Test
    void bossStatsAreAppliedOnceAndMaxHealthIsHeld() {
        LivingEntity jogo = add(ModEntities.DARK_JOGO.get().m_20615_(sp.level()), 0);
        AttributeInstance hp = jogo.m_21051_(Attributes.f_22276_);
        // 2000 is the table's max health, and 45 armor and strength level 64 come from the same
        // table.
        assertEquals(2000, hp.m_22115_());
        assertEquals(45, jogo.m_21051_(Attributes.f_22284_).m_22115_());
        assertEquals(64, jogo.m_21124_(MobEffects.f_19600_).m_19564_());
        assertEquals(jogo.m_21233_(), jogo.m_21223_()); // filled (vanilla caps the value at 1024)
        jogo.m_21051_(Attributes.f_22284_).m_22100_(3);
        // A second join event must not reapply the table, so armor lowered to 3 stays at 3.
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(jogo, sp.level()));
        assertEquals(3, jogo.m_21051_(Attributes.f_22284_).m_22115_());

        // The hold is tested by lowering base health to 100 and adding a -50 drain modifier. One
        // tick restores the base to 2000 and leaves no modifiers.
        hp.m_22100_(100);
        hp.m_22125_(new AttributeModifier(UUID.randomUUID(), "drain", -50, AttributeModifier.Operation.ADDITION));
        tick(jogo);
        assertEquals(2000, hp.m_22115_());
        assertTrue(hp.m_22122_().isEmpty());
        // Below strength level 48 nothing is held.
        jogo.m_21195_(MobEffects.f_19600_);
        // With strength removed, the same drop to 100 survives the tick.
        hp.m_22100_(100);
        tick(jogo);
        assertEquals(100, hp.m_22115_());
    }

    @Test
    void caughtSukunaIsCappedUntilTheCageExpires() {
        // The cage is armed through persistent data, with its start set to the current game time.
        LivingEntity sukuna = add(JujutsucraftModEntities.SUKUNA.get().m_20615_(sp.level()), 20);
        CompoundTag data = sukuna.getPersistentData();
        data.m_128379_("rjjk_sukuna_cage_active", true);
        data.m_128356_("rjjk_sukuna_cage_start_tick", sp.level().m_46467_());
        tick(sukuna);
        // While caged the stats are 800 health, 25 armor and strength 30, against the 1500 health
        // seen after release.
        assertEquals(800, sukuna.m_21051_(Attributes.f_22276_).m_22115_());
        assertEquals(25, sukuna.m_21051_(Attributes.f_22284_).m_22115_());
        assertEquals(30, sukuna.m_21124_(MobEffects.f_19600_).m_19564_());
        // Moving the start 12000 ticks back puts it past the cage's length, so the next tick
        // clears the active flag and restores 1500 health.
        data.m_128356_("rjjk_sukuna_cage_start_tick", sp.level().m_46467_() - 12000);
        tick(sukuna);
        assertFalse(data.m_128471_("rjjk_sukuna_cage_active"));
        assertEquals(1500, sukuna.m_21051_(Attributes.f_22276_).m_22115_());

        LivingEntity yuji = add(JujutsucraftModEntities.ITADORI_YUJI.get().m_20615_(sp.level()), 40);
        // Killed by a player, Itadori drops exactly one cage item within a block of his box. The
        // second one, killed by a generic source, drops nothing.
        yuji.m_6667_(sp.level().m_269111_().m_269075_(sp.player()));
        assertTrue(sp.level().m_6443_(ItemEntity.class, yuji.m_20191_().m_82400_(1), i -> i.m_32055_().m_41720_() == ModItems.SUKUNA_CAGE.get()).size() == 1);
        LivingEntity other = add(JujutsucraftModEntities.ITADORI_YUJI.get().m_20615_(sp.level()), 60);
        other.m_6667_(sp.level().m_269111_().m_269264_());
        assertTrue(sp.level().m_6443_(ItemEntity.class, other.m_20191_().m_82400_(1), i -> true).isEmpty());
    }

    @Test
    void revivedPerfectSukunaOpensItsDomainOncePerThresholdAndNoHealingBlocksHeals() {
        LivingEntity sukuna = add(JujutsucraftModEntities.SUKUNA_PERFECT.get().m_20615_(sp.level()), 80);
        // The revived flag marks the perfect Sukuna that runs domain phases and ignores no
        // healing.
        sukuna.getPersistentData().m_128379_(BossAttributeHandler.KEY_REVIVED, true);
        // At 85% health the first threshold is crossed, so the phase count becomes 1 and the
        // domain-opening flag is set.
        sukuna.m_21153_(sukuna.m_21233_() * 0.85F);
        tick(sukuna);
        assertEquals(1, sukuna.getPersistentData().m_128451_("rjjk_sp_domain_phases"));
        assertTrue(sukuna.getPersistentData().m_128471_("rjjk_syu_domain_opening"));
        // Clearing the flag and ticking again at the same health checks that a passed threshold
        // does not fire twice.
        sukuna.getPersistentData().m_128379_("rjjk_syu_domain_opening", false);
        tick(sukuna);
        assertEquals(1, sukuna.getPersistentData().m_128451_("rjjk_sp_domain_phases"));
        assertFalse(sukuna.getPersistentData().m_128471_("rjjk_syu_domain_opening"));
        // The revived one heals through no healing.
        sukuna.m_7292_(new MobEffectInstance(ModMobEffects.NO_HEALING.get(), 100, 0));
        float health = sukuna.m_21223_();
        // Healing 50 adds the full 50 even with the effect on.
        sukuna.m_5634_(50);
        assertEquals(health + 50, sukuna.m_21223_());

        LivingEntity jogo = add(ModEntities.DARK_JOGO.get().m_20615_(sp.level()), 100);
        // Jogo at 10 health ignores a 50 heal under no healing, then reaches 60 once the effect is
        // removed.
        jogo.m_21153_(10);
        jogo.m_7292_(new MobEffectInstance(ModMobEffects.NO_HEALING.get(), 100, 0));
        jogo.m_5634_(50);
        assertEquals(10F, jogo.m_21223_());
        jogo.m_21195_(ModMobEffects.NO_HEALING.get());
        jogo.m_5634_(50);
        assertEquals(60F, jogo.m_21223_());
    }
}
