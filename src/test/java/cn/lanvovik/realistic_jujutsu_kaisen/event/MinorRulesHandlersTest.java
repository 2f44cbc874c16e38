/*
 * Drives the mod's smaller event rules in a prepared world and checks what they leave behind: boss
 * upkeep, the revived-boss truce, the NPC domain request, the player's strength and slowness
 * rules, the six-eyes game rule, true sphere damage and skill grants on boss kills. Each test
 * spawns entities at height 64, mostly along z 0 at separate x positions. It then sets effects or
 * persistent data and runs the handlers once, through living(...) or a posted player tick event,
 * before asserting. Steps inside a test depend on their order, because each later step reads the
 * state the earlier ones left on the same entity or player.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.UroTakakoKingEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.WindWitchNishimiyaEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.util.JJKRGameRules;
import net.mcreator.jujutsucraft.entity.TrueSphereEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** The minor rules, and SkillUnlockHandler's grants. */
class MinorRulesHandlersTest extends AgedWorldTestBase {

    private LivingEntity mob(double x) { return spawn(JujutsucraftModEntities.MIWA_KASUMI.get(), x, 64, 0); }

    @Test
    void npcUpkeepKeepsEachBossInItsDefinedState() {
        WindWitchNishimiyaEntity witch = spawn(ModEntities.WIND_WITCH_NISHIMIYA.get(), 5, 64, 0);
        // The endless f_19613_ effect is expected to be stripped while the timed f_19614_ one
        // added next must survive, so the upkeep removes a chosen effect rather than clearing them
        // all.
        witch.m_7292_(new MobEffectInstance(MobEffects.f_19613_, -1, 0));
        witch.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 0));
        // A 1000 tick cooldown must come back as 100 after one pass, so the upkeep caps the
        // witch's cooldown rather than removing it.
        witch.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 1000, 0));
        living(witch);
        assertTrue(witch.m_21023_(ModMobEffects.FREE_WIND.get()));
        // The upkeep keeps f_19606_ at amplifier 3 on the witch, alongside FREE_WIND and
        // FLY_EFFECT.
        assertEquals(3, witch.m_21124_(MobEffects.f_19606_).m_19564_());
        assertTrue(witch.m_21023_(JujutsucraftModMobEffects.FLY_EFFECT.get()));
        assertFalse(witch.m_21023_(MobEffects.f_19613_));
        assertTrue(witch.m_21023_(MobEffects.f_19614_));
        assertEquals(100, witch.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19557_());

        LivingEntity todo = spawn(ModEntities.TODO_AOI_SHINJUKU.get(), 8, 64, 0);
        todo.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 1000, 0));
        living(todo);
        assertFalse(todo.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()));
        assertEquals(JujutsucraftsModItems.VIBRA_SLAP.get(), todo.m_6844_(EquipmentSlot.OFFHAND).m_41720_());

        LivingEntity yuta = spawn(JujutsucraftModEntities.OKKOTSU_YUTA.get(), 12, 64, 0);
        yuta.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 33));
        LivingEntity rika = spawn(JujutsucraftModEntities.RIKA_2.get(), 14, 64, 0);
        // Rika finds her owner through the OWNER_UUID string in persistent data, and her f_19600_
        // amplifier is copied from Yuta's: 33 in, 33 out.
        rika.getPersistentData().m_128359_("OWNER_UUID", yuta.m_20149_());
        living(rika);
        assertEquals(33, rika.m_21124_(MobEffects.f_19600_).m_19564_());
    }

    @Test
    void revivedBossStaysFriendlyUntilHitAndHalfHealthNpcsAskForADomain() {
        DarkJogoEntity jogo = spawn(ModEntities.DARK_JOGO.get(), 5, 64, 0);
        // A revived boss drops any target it holds, so the target set on the next line is gone
        // after one pass.
        jogo.getPersistentData().m_128379_(RevivedBossHandler.REVIVED_KEY, true);
        jogo.m_6710_(player);
        living(jogo);
        assertNull(jogo.m_5448_());
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 60));
        // A 1 point hit from the player is enough to set HOSTILE_KEY and make the player the
        // boss's target again.
        jogo.m_6469_(by(player), 1F);
        assertTrue(jogo.getPersistentData().m_128471_(RevivedBossHandler.HOSTILE_KEY));
        assertSame(player, jogo.m_5448_());

        LivingEntity npc = mob(10);
        // At exactly half health the NPC would ask for a domain, but UNSTABLE blocks it: the first
        // pass leaves FORCE_KEY false, and the pass after removing the effect sets it.
        npc.m_21153_(npc.m_21233_() / 2);
        npc.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 20, 0));
        living(npc);
        assertFalse(npc.getPersistentData().m_128471_(NpcDomainTrigger.FORCE_KEY));
        npc.m_21195_(JujutsucraftModMobEffects.UNSTABLE.get());
        living(npc);
        assertTrue(npc.getPersistentData().m_128471_(NpcDomainTrigger.FORCE_KEY));
        // Once DOMAIN_EXPANSION is active the request is withdrawn and FORCE_KEY goes back to
        // false.
        npc.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 100, 0));
        living(npc);
        assertFalse(npc.getPersistentData().m_128471_(NpcDomainTrigger.FORCE_KEY));
    }

    @Test
    void playerRulesOnStrengthSlownessSixEyesAndTheTrueSphere() {
        // StrongEntityHandler runs from the bus: strength 30 brings endless speed, losing it takes it away.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 29));
        living(player);
        // Duration -1 is the endless duration, so the granted effect has no timer to run out.
        assertEquals(-1, player.m_21124_(MobEffects.f_19596_).m_19557_());
        player.m_21195_(MobEffects.f_19600_);
        living(player);
        assertNull(player.m_21124_(MobEffects.f_19596_));

        // Amplifier 2 of f_19597_ is cleared by the player rules, while amplifier 99 below is
        // kept; in that same pass, having REVERSE_CURSED_TECHNIQUE and PRESS_M set ends the
        // reverse technique and clears PRESS_M.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
        living(player);
        assertNull(player.m_21124_(MobEffects.f_19597_));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 99));
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 100, 0));
        player.getPersistentData().m_128379_("PRESS_M", true);
        living(player);
        assertNotNull(player.m_21124_(MobEffects.f_19597_));
        assertFalse(player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get()));
        assertFalse(player.getPersistentData().m_128471_("PRESS_M"));

        // Technique 2 alone does not grant SIX_EYES; only after the SIX_EYES_LIMITLESS game rule
        // is switched on does the END phase player tick grant it with endless duration.
        vars(player).PlayerCurseTechnique = 2;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        assertFalse(player.m_21023_(JujutsucraftModMobEffects.SIX_EYES.get()));
        level.m_46469_().m_46170_(JJKRGameRules.SIX_EYES_LIMITLESS).m_46246_(true, game.server());
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        assertEquals(-1, player.m_21124_(JujutsucraftModMobEffects.SIX_EYES.get()).m_19557_());

        // The sphere is created from a type built on the spot and is not added to the level,
        // unlike spawn; it serves only as the direct source of the damage.
        TrueSphereEntity sphere = EntityType.Builder.<TrueSphereEntity>m_20704_(TrueSphereEntity::new, MobCategory.MISC)
                .m_20712_("true_sphere").m_20615_(level);
        sphere.m_6027_(9, 64, 0);
        LivingEntity target = mob(10);
        // With max health and health both at 200, a 1 point hit from the sphere must leave 149, so
        // the rule takes 51 health off this target.
        target.m_21051_(Attributes.f_22276_).m_22100_(200);
        target.m_21153_(200);
        target.m_6469_(level.m_269111_().m_268998_(DamageTypes.f_268515_, sphere, null), 1F);
        assertEquals(149F, target.m_21223_(), 1e-3);
    }

    @Test
    void bossKillGrantsEveryCriterionOfItsSkillOnlyToAPlayerKiller() {
        UroTakakoKingEntity king = spawn(ModEntities.URO_TAKAKO_KING.get(), 5, 64, 0);
        // A king killed by a non-player mob grants nothing; only the second king, killed by the
        // player, completes never_bound.
        king.m_6667_(by(mob(8)));
        assertFalse(done(player, "realistic_jujutsu_kaisen", "never_bound"));
        UroTakakoKingEntity second = spawn(ModEntities.URO_TAKAKO_KING.get(), 5, 64, 5);
        second.m_6667_(by(player));
        assertTrue(done(player, "realistic_jujutsu_kaisen", "never_bound"));
    }
}
