/*
 * Tests cursed-tool handlers in one singleplayer world shared by every test in the class. Base-mod
 * mobs are spawned at x positions spaced well apart, so an area effect from one test does not
 * reach another test's mobs. A tool is exercised by putting it in the player's main hand and
 * hurting a victim with a player attack through hitWith, or by posting a Forge tick or left-click
 * event straight to the event bus. Assertions then read the victim's effects, the player's item
 * cooldowns, the stored charge on a sword or the block left in the world.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.item.ModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cursed tools' on-hit effects, the heavenly spear, the black rope, fester life and the curse reverse sword. */
class CursedToolsHandlersTest {
    /**
     * Started once in start and stopped in stop; the world and player persist across tests, so
     * held items and placed entities carry over between them.
     */
    static StandInModLoader.Singleplayer sp;

    @BeforeAll static void start() { sp = StandInModLoader.startSingleplayer("Dev"); }
    @AfterAll static void stop() { sp.stop(); }

    /**
     * Spawns a base-mod mob at (x, 64, 0) in the shared world.
     */
    static LivingEntity mob(double x) {
        LivingEntity e = JujutsucraftModEntities.MIWA_KASUMI.get().m_20615_(sp.level());
        e.m_6027_(x, 64, 0);
        sp.level().m_7967_(e);
        return e;
    }

    /**
     * The held item stays in the main hand afterwards. Clearing the victim's invulnerability timer
     * lets consecutive hits on the same mob register, and the 1-point player attack is what the
     * on-hit handlers react to.
     */
    static void hitWith(LivingEntity victim, net.minecraft.world.item.Item tool) {
        sp.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(tool));
        victim.f_19802_ = 0;
        victim.m_6469_(sp.level().m_269111_().m_269075_(sp.player()), 1F);
    }

    @Test
    void toolHitsBringTheirEffects() {
        LivingEntity a = mob(0);
        hitWith(a, JujutsucraftModItems.SPLIT_SOUL_KATANA.get());
        assertNotNull(a.m_21124_(ModMobEffects.SOUL_DAMAGE.get()));

        LivingEntity b = mob(10);
        // Star rage is given first so the spear hit can be seen removing it.
        b.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STAR_RAGE.get(), 200, 0));
        hitWith(b, JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get());
        assertFalse(b.m_21023_(JujutsucraftModMobEffects.STAR_RAGE.get()));

        // The fester life blade puts itself on the player's item cooldown when it lands.
        hitWith(mob(20), JujutsucraftModItems.FESTER_LIFE_BLADE.get());
        assertTrue(sp.player().m_36335_().m_41519_(JujutsucraftModItems.FESTER_LIFE_BLADE.get()));

        // No cursed tool in hand: nothing is applied.
        LivingEntity c = mob(30);
        hitWith(c, net.minecraft.world.item.Items.f_41852_);
        assertTrue(c.m_21220_().stream().noneMatch(i -> i.m_19544_() == ModMobEffects.SOUL_DAMAGE.get()));
    }

    @Test
    void blackRopeBurnsOutThoseAround() {
        // near stands 2 blocks from the holder and far 10, so the rope's reach lies between those
        // distances.
        LivingEntity holder = mob(100), near = mob(102), far = mob(110);
        holder.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(JujutsucraftModItems.BLACK_ROPE.get()));
        // Posting the tick event runs the handler once without advancing the whole world.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(holder));
        assertTrue(near.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
        assertFalse(far.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
    }

    @Test
    void curseReverseSwordStoresTheDamageItsHolderTakesAndReleasesWhenFull() {
        LivingEntity holder = mob(200);
        ItemStack sword = new ItemStack(ModItems.CURSE_REVERSE_SWORD.get());
        holder.m_8061_(EquipmentSlot.MAINHAND, sword);
        // Maximum and current health of 200 let the holder survive the 2594-point hit below.
        holder.m_21051_(Attributes.f_22276_).m_22100_(200);
        holder.m_21153_(200);
        // A 6-point hit from a source with no attacker goes wholly into the sword and leaves
        // health unchanged.
        holder.m_6469_(sp.level().m_269111_().m_269264_(), 6F);
        assertEquals(6.0, CurseReverseSwordHandler.getStored(sword), 1e-6);
        assertEquals(200, holder.m_21223_());
        holder.f_19802_ = 0;
        // 6 stored plus 2594 makes 2600; the sword stops at 2500 and the 100 left over reaches the
        // holder, 200 down to 100.
        holder.m_6469_(sp.level().m_269111_().m_269264_(), 2594F);
        assertEquals(2500, CurseReverseSwordHandler.getStored(sword), "full; no enemy near, so it keeps the charge");
        assertEquals(100, holder.m_21223_(), 1e-3, "the 100 past 2500 hurts the holder");

        Mob enemy = (Mob) mob(203);
        // The mob now targets the holder, which makes it the enemy the stored charge can be
        // released on.
        enemy.m_6710_(holder);
        float enemyHealth = enemy.m_21223_();
        holder.f_19802_ = 0;
        // A further hit on the full sword releases the whole charge into the enemy.
        holder.m_6469_(sp.level().m_269111_().m_269264_(), 10F);
        assertEquals(0, CurseReverseSwordHandler.getStored(sword), "released on the enemy");
        assertTrue(enemy.m_21223_() < enemyHealth);
        // While cooling down the sword takes nothing.
        holder.f_19802_ = 0;
        holder.m_6469_(sp.level().m_269111_().m_269264_(), 6F);
        assertEquals(0, CurseReverseSwordHandler.getStored(sword));
        // 84 is 100 minus the 10 of the releasing hit and the 6 of this one, so neither was
        // stored.
        assertEquals(84, holder.m_21223_(), 1e-3);
    }

    @Test
    void heavenlySpearBreaksBarriersAndStripsThePrisonRealmsInfinity() {
        net.minecraft.world.level.block.Block barrier = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(new net.minecraft.resources.ResourceLocation("jujutsucraft", "domain_hole"));
        // Binding the barrier tag to this block makes the handler treat it as a barrier.
        net.minecraft.core.registries.BuiltInRegistries.BLOCK.bindTag(net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_,
                new net.minecraft.resources.ResourceLocation("jujutsucraft", "barrier")), barrier); // the base mod's tag data
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(300, 70, 0);
        sp.level().m_7731_(pos, barrier.m_49966_(), 3);
        // With an empty main hand the left-click leaves the barrier standing.
        sp.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(sp.player(), pos, net.minecraft.core.Direction.UP));
        assertSame(barrier, sp.level().m_8055_(pos).m_60734_());
        // The spear held only in the off hand is enough to turn the barrier block to air.
        sp.player().m_21008_(InteractionHand.OFF_HAND, new ItemStack(JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get()));
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(sp.player(), pos, net.minecraft.core.Direction.UP));
        assertTrue(sp.level().m_8055_(pos).m_60795_());

        // Builds the prison realm entity with its own entity type rather than one taken from a
        // registry.
        LivingEntity realm = new net.mcreator.jujutsucrafts.entity.EntityPrisonRealmEntity(new net.minecraft.world.entity.EntityType<>(
                net.mcreator.jujutsucrafts.entity.EntityPrisonRealmEntity::new, net.minecraft.world.entity.MobCategory.MISC, 1F, 1F, false, "entity_prison_realm"), sp.level());
        realm.m_6027_(310, 64, 0);
        sp.level().m_7967_(realm);
        // A duration of -1 keeps the infinity effect from running out during the test.
        realm.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), -1, 0));
        // Emptying the off hand keeps the spear left there earlier from acting on the katana hit.
        sp.player().m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        hitWith(realm, JujutsucraftModItems.SPLIT_SOUL_KATANA.get());
        // The katana hit leaves infinity in place; only the spear at 257 strips it and adds
        // unstable.
        assertTrue(realm.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()));
        hitWith(realm, JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get());
        assertFalse(realm.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get()));
        assertTrue(realm.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get()));
    }
}
