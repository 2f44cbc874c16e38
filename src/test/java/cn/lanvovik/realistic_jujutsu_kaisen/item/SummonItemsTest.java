/*
 * Uses the summoning and Sukuna-control items on a fresh single-player game, with the player
 * placed at 10.5, 64, -3.5 in start(). use() calls the item's use method with the held stack and
 * returns that same stack, so an empty result means the item was consumed. near() counts entities
 * of a class in the player's box grown by 1. Each test uses one item and checks what appeared,
 * vanished or changed, along with the chat messages and effects that come with it.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

import static cn.lanvovik.realistic_jujutsu_kaisen.item.StoneItemsTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.PlagueGodEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaGojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.YujiDaburaEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.loading.StandInModLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Gems and the tear summon their boss, the invitation sends Sukuna away, the cage weakens him. */
class SummonItemsTest {
    private StandInModLoader.Singleplayer game;
    private ServerPlayer player;
    /**
     * The overworld of the game; the invitation test adds the Nether as a second level.
     */
    private ServerLevel level;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("Summoner");
        player = game.player();
        level = game.level();
        // A fixed position gives near() a known box, within which each summoned boss is expected.
        player.m_6034_(10.5, 64, -3.5);
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    private ItemStack use(String id) {
        ItemStack stack = new ItemStack(item(id));
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        return stack;
    }

    private <T extends Entity> List<T> near(Level in, Class<T> type) {
        // Searches the given level within the player's bounding box expanded by 1 in every
        // direction.
        return in.m_45976_(type, player.m_20191_().m_82400_(1.0));
    }

    @Test
    void gemsSpawnTheirBossAtThePlayerAndAreUsedUp() {
        // Six gems, each mapped to the boss class it must summon; one of each is expected right
        // after use, with no server ticks run.
        Map<String, Class<? extends Entity>> gems = Map.of("lava_gem", DarkJogoEntity.class, "wave_gem", ChicxulubDagonEntity.class,
                "life_gem", CarbonHanamiEntity.class, "plague_gem", PlagueGodEntity.class,
                "extinction_gem", SukunaGojoEntity.class, "future_gem", YujiDaburaEntity.class);
        gems.forEach((gem, boss) -> {
            assertTrue(use(gem).m_41619_(), gem);
            assertEquals(1, near(level, boss).size(), gem);
        });
    }

    @Test
    void yutaTearSummonsSukunaYutaAfterFiveSeconds() {
        assertTrue(use("yuta_tear").m_41619_());
        // After 99 ticks there is still no SukunaYutaUnstableEntity, and the 100th tick brings
        // one, so the delay is exactly 100 ticks, the five seconds of the test name at 20 ticks
        // per second.
        for (int i = 0; i < 99; i++) game.server().tickServer();
        assertTrue(near(level, SukunaYutaUnstableEntity.class).isEmpty());
        game.server().tickServer();
        assertEquals(1, near(level, SukunaYutaUnstableEntity.class).size());
    }

    @Test
    void invitationRemovesEverySukunaGojoInEveryLevel() {
        // A SukunaGojo is spawned at 1000, 80, 1000 in both the overworld and the Nether, far from
        // the player, so the test shows that the invitation reaches past the player's surroundings
        // and current level.
        ServerLevel nether = game.server().m_129880_(Level.f_46429_);
        for (ServerLevel l : List.of(level, nether)) {
            SukunaGojoEntity sukuna = ModEntities.SUKUNA_GOJO.get().m_20615_(l);
            sukuna.m_6034_(1000, 80, 1000);
            l.m_7967_(sukuna);
        }
        assertTrue(use("strong_invitation").m_41619_());
        // A box extending 3e7 in each direction from the origin, covering both spawn points.
        AABB all = new AABB(-3e7, -3e7, -3e7, 3e7, 3e7, 3e7);
        assertTrue(level.m_45976_(SukunaGojoEntity.class, all).isEmpty());
        assertTrue(nether.m_45976_(SukunaGojoEntity.class, all).isEmpty());
        // The first use reports with a chat line containing "已离开". A second use, with no
        // SukunaGojo left, reports "没有"; the count of the second stack is not checked.
        assertTrue(lastChat().contains("已离开"));

        use("strong_invitation");
        assertTrue(lastChat().contains("没有"));
    }

    /**
     * Returns the last chat line received; it throws an index error if no message was sent.
     */
    private String lastChat() {
        List<Component> chat = player.getClientMessages();
        return chat.get(chat.size() - 1).getString();
    }

    /**
     * Holds a fresh cage and calls the item's entity-interaction method on the target, returning
     * its result.
     */
    private InteractionResult cage(LivingEntity target) {
        ItemStack stack = new ItemStack(item("sukuna_cage"));
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack.m_41720_().m_6880_(stack, player, target, InteractionHand.MAIN_HAND);
    }

    @Test
    void cageWeakensASukunaAndFailsOnAnythingElse() {
        LivingEntity sukuna = ModEntities.SUKUNA_JUVENILE.get().m_20615_(level);
        level.m_7967_(sukuna);
        // On a Sukuna the cage succeeds, is used up, and applies an effect at amplifier 1 and sets
        // rjjk_sukuna_cage_active. After one tick another effect at amplifier 30 is expected.
        assertEquals(InteractionResult.SUCCESS, cage(sukuna));
        assertTrue(player.m_21205_().m_41619_());
        assertEquals(1, sukuna.m_21124_(MobEffects.f_19613_).m_19564_());
        assertTrue(sukuna.getPersistentData().m_128471_("rjjk_sukuna_cage_active"));
        game.server().tickServer();
        assertEquals(30, sukuna.m_21124_(MobEffects.f_19600_).m_19564_(), "BossAttributeHandler holds the caged strength");

        // Dark Jogo is never added to the level; the cage must still return FAIL, keep the item
        // and leave the effect off.
        LivingEntity jogo = ModEntities.DARK_JOGO.get().m_20615_(level);
        assertEquals(InteractionResult.FAIL, cage(jogo));
        assertFalse(player.m_21205_().m_41619_());
        assertFalse(jogo.m_21023_(MobEffects.f_19613_));
    }
}
