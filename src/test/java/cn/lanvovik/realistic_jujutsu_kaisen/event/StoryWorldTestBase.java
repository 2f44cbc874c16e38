package cn.lanvovik.realistic_jujutsu_kaisen.event;

import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.AfterEach;

/** Shared setup of the story and handler tests: a new singleplayer world per test, with clock jumps, the client's story title and the level's living entities. */
abstract class StoryWorldTestBase extends NewWorldTestBase {
    @AfterEach
    void dropClientState() {
        // Client state and pending packets are dropped after each test, so nothing reaches the
        // next world.
        game.client().m_91152_(null);
        net.minecraftforge.network.PacketQueue.clear(); // the connection is gone: nothing left in flight
    }

    /** Jumps the game clock, so that queued story lines fall due, and runs one tick. */
    void later(long ticks) {
        // Entities get only this one tick. Only lines timed by game time come due together.
        level.setGameTime(level.m_46467_() + ticks);
        tick(1);
    }

    /** Death as the game brings it: health to zero, then die (posts LivingDeathEvent and the drops). */
    void kill(LivingEntity e) {
        // No damage is dealt, so a story's damage cap cannot stop this kill.
        e.m_21153_(0);
        e.m_6667_(generic());
    }

    List<LivingEntity> living() {
        // Players and dead entities are left out, so the counts in the tests are of living mobs
        // only.
        return java.util.stream.StreamSupport.stream(level.m_8583_().spliterator(), false)
                .filter(e -> e instanceof LivingEntity l && l.m_6084_() && !(e instanceof Player))
                .map(e -> (LivingEntity) e).toList();
    }

    /** Makes the advancement known to the server when no data file declares it (the base mod's). */
    Advancement advancement(String ns, String path, String criterion) {
        ResourceLocation id = new ResourceLocation(ns, path);
        Advancement adv = game.server().m_129889_().m_136041_(id);
        // Registered only when absent, so an advancement declared in data is used as it is. An
        // added one has a single criterion with the given name.
        if (adv == null) {
            adv = new Advancement(id, null, Map.of(criterion, new Criterion()), null);
            game.server().m_129889_().add(id, adv);
        }
        return adv;
    }

    boolean done(Advancement adv) { return player.m_8960_().m_135996_(adv).m_8193_(); }

    int count(Player p, Item item) {
        int n = 0;
        // Sums stack sizes over every slot, so split stacks count as one total.
        for (int i = 0; i < p.m_150109_().m_6643_(); i++)
            if (p.m_150109_().m_8020_(i).m_41720_() == item) n += p.m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    /** The living entity of this type in the level (the only one expected). */
    LivingEntity one(EntityType<?> type) {
        List<LivingEntity> found = living().stream().filter(e -> e.m_6095_() == type).toList();
        // Fails on zero matches or several, naming the type.
        org.junit.jupiter.api.Assertions.assertEquals(1, found.size(), type + " in the level");
        return found.get(0);
    }

    boolean present(EntityType<?> type) { return living().stream().anyMatch(e -> e.m_6095_() == type); }

    /** The story title the client shows once it has handled what the server sent. */
    String title() {
        // Pending packets are handled on the client first, or the title would still show the
        // previous state.
        net.minecraftforge.network.PacketQueue.processPending(net.minecraftforge.fml.LogicalSide.CLIENT);
        net.minecraft.client.gui.GuiGraphics g = new net.minecraft.client.gui.GuiGraphics();
        cn.lanvovik.realistic_jujutsu_kaisen.client.StoryTitleOverlay.onRenderGui(
                new net.minecraftforge.client.event.RenderGuiEvent.Post(game.client().m_91268_(), g, 0));
        // Only the first text drawn counts. An empty string means no title is shown.
        return g.texts().isEmpty() ? "" : g.texts().get(0).text();
    }

    boolean spawning() { return level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46134_); }

    /** Holds one of the item and uses it as the game does (eaten stones finish after 32 ticks). */
    net.minecraft.world.item.ItemStack use(Item item, int ticks) {
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(item));
        item.m_7203_(level, player, net.minecraft.world.InteractionHand.MAIN_HAND);
        tick(ticks);
        // Returns what is held after use, such as what is left of the stack.
        return player.m_21205_();
    }

    static String last(List<Component> messages) {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }
}
