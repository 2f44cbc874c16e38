/*
 * Starts a new singleplayer session for each test, so game rules and entities do not carry over
 * between tests. The player side covers adaptation: it counts hits from a caster's skill only
 * while MAHORAGA_COMPLETE is on, ignores that skill at 10/10, and forgets everything on death.
 * Under MAHORAGA_ADAPTATION_RETENTION a wheel helmet is pulled from the drops and returned with
 * its tags, and a helmet wearer records the mod's own skill numbers. The Mahoraga entity kills a
 * tagged weak spirit in one hit. After a long fight it strips Infinity and applies UNSTABLE.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import cn.lanvovik.realistic_jujutsu_kaisen.util.MahoragaRule;
import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The player's Mahoraga adaptation, helmet retention and skill adaptation; the Mahoraga NPC's combat and existence adaptation. */
class MahoragaHandlersTest {
    StandInModLoader.Singleplayer sp;

    @BeforeEach void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterEach void stop() { sp.stop(); }

    <T extends LivingEntity> T add(T e, double x) {
        // Every entity sits at y 64 and z 0; only x differs, which keeps the tests' entities
        // apart.
        e.m_6027_(x, 64, 0);
        sp.level().m_7967_(e);
        return e;
    }

    LivingEntity miwa(double x) { return add(JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level()), x); }

    /**
     * Flips a boolean game rule on the server through m_46469_().m_46170_(key).m_46246_.
     */
    void rule(net.minecraft.world.level.GameRules.Key<net.minecraft.world.level.GameRules.BooleanValue> key, boolean on) {
        sp.level().m_46469_().m_46170_(key).m_46246_(on, sp.server());
    }

    /**
     * orElse(null) returns null when the capability is missing, and callers use the result without
     * a check.
     */
    static JujutsucraftModVariables.PlayerVariables vars(ServerPlayer p) {
        return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    @Test
    void aMahoragaPlayerAdaptsToATechniqueInTenHitsThenIgnoresIt() {
        ServerPlayer p = sp.player();
        vars(p).PlayerCurseTechnique = 16;
        LivingEntity caster = miwa(3);
        caster.getPersistentData().m_128347_("skill", 206);
        // Without the rule nothing is recorded.
        p.m_6469_(sp.level().m_269111_().m_269333_(caster), 0.5F);
        assertFalse(p.getPersistentData().m_128469_("PlayerPersisted").m_128441_("rjjk_mah"));

        rule(MahoragaRule.MAHORAGA_COMPLETE, true);
        // Ten 0.5 hits, each with f_19802_ zeroed so all land, must end with a client message
        // ending in 10/10.
        for (int i = 0; i < 10; i++) {
            p.f_19802_ = 0;
            p.m_6469_(sp.level().m_269111_().m_269333_(caster), 0.5F);
        }
        assertTrue(p.getClientMessages().get(p.getClientMessages().size() - 1).getString().endsWith("10/10"));
        // Health is set to 10, and a 5-point hit from the same caster must leave it at 10.
        p.m_21153_(10F);
        p.f_19802_ = 0;
        p.m_6469_(sp.level().m_269111_().m_269333_(caster), 5F);
        assertEquals(10F, p.m_21223_());

        // Dying without retention forgets it all.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDeathEvent(p, sp.level().m_269111_().m_269264_()));
        assertFalse(p.getPersistentData().m_128469_("PlayerPersisted").m_128441_("rjjk_mah"));
    }

    @Test
    void retainedHelmetsComeBackAfterDeathAndWearersRecordCustomSkills() {
        ServerPlayer p = sp.player();
        rule(MahoragaRule.MAHORAGA_ADAPTATION_RETENTION, true);
        ItemStack helmet = new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get());
        // The helmet carries a skill206 value of 1, which must survive the round trip through
        // death.
        helmet.m_41784_().m_128347_("skill206", 1);
        List<ItemEntity> drops = new ArrayList<>(List.of(
                new ItemEntity(sp.level(), 0, 64, 0, helmet),
                new ItemEntity(sp.level(), 0, 64, 0, new ItemStack(JujutsucraftModItems.BLACK_ROPE.get()))));
        // The drop list is mutable because the handler removes the helmet from it. Only the rope
        // is left.
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(p, sp.level().m_269111_().m_269264_(), drops, 0, false));
        assertEquals(1, drops.size());
        // One tick event puts the helmet back on the player's head with skill206 still 1.0.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(p));
        assertEquals(1.0, p.m_6844_(EquipmentSlot.HEAD).m_41783_().m_128459_("skill206"));

        LivingEntity wearer = miwa(20);
        wearer.m_8061_(EquipmentSlot.HEAD, new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()));
        // With technique 129 and skill 12907, one player hit on the wearer writes skill12907 into
        // DATA1 and sets its value to 1.0 on the helmet.
        vars(p).PlayerCurseTechnique = 129;
        p.getPersistentData().m_128347_("skill", 12907);
        wearer.m_6469_(sp.level().m_269111_().m_269075_(p), 1F);
        net.minecraft.nbt.CompoundTag tag = wearer.m_6844_(EquipmentSlot.HEAD).m_41783_();
        assertEquals("skill12907", tag.m_128461_("DATA1"));
        assertEquals(1.0, tag.m_128459_("skill12907")); // adaptation then grows it as the base mod does
        // A base-mod skill number is not one of the mod's custom skills.
        p.getPersistentData().m_128347_("skill", 206);
        wearer.f_19802_ = 0;
        wearer.m_6469_(sp.level().m_269111_().m_269075_(p), 1F);
        assertEquals("", tag.m_128461_("DATA2"));
    }

    @Test
    void mahoragaOneShotsWeakCursedSpiritsAndAdaptsToAnOpponentsExistence() {
        @SuppressWarnings("unchecked")
        EntityType<LivingEntity> spiritType = (EntityType<LivingEntity>) BuiltInRegistries.ENTITY_TYPE.get(new ResourceLocation("jujutsucraft", "cursed_spirit_grade_14"));
        // Binds forge:group_1 to the spirit type in the registry, giving it the tag group the
        // game's data would, since this world loads none.
        BuiltInRegistries.ENTITY_TYPE.bindTag(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "group_1")), spiritType); // the game's tag data
        EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity mahoraga = add(
                JujutsucraftModEntities.EIGHT_HANDLED_SWORD_DIVERGENT_SILA_DIVINE_GENERAL_MAHORAGA.get().m_20615_(sp.level()), 40);
        LivingEntity spirit = add(spiritType.m_20615_(sp.level()), 42);
        // The same 1-point hit from Mahoraga kills the spirit but leaves the human alive.
        spirit.m_6469_(sp.level().m_269111_().m_269333_(mahoraga), 1F);
        assertFalse(spirit.m_6084_());
        LivingEntity human = miwa(44);
        human.m_6469_(sp.level().m_269111_().m_269333_(mahoraga), 1F);
        assertTrue(human.m_6084_());

        mahoraga.m_6710_(human);
        net.minecraft.nbt.CompoundTag times = new net.minecraft.nbt.CompoundTag();
        times.m_128356_(human.m_20149_(), 13198); // fought for 11 minutes already
        mahoraga.getPersistentData().m_128365_("rjjk_mah_existence_time", times);
        // The first tick after seeding the fight time is not yet enough for a hit to apply
        // UNSTABLE. After the second tick a system message with the given text appears. A hit on
        // the human under INFINITY_EFFECT then removes that effect and applies UNSTABLE.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(mahoraga));
        human.f_19802_ = 0;
        human.m_6469_(sp.level().m_269111_().m_269333_(mahoraga), 1F);
        assertFalse(human.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(mahoraga));
        assertTrue(sp.player().getSystemMessages().stream().anyMatch(m -> m.getString().contains("存在本身")));
        human.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), 100, 0));
        human.f_19802_ = 0;
        human.m_6469_(sp.level().m_269111_().m_269333_(mahoraga), 1F);
        assertFalse(human.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()));
        assertTrue(human.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
    }
}
