package cn.lanvovik.realistic_jujutsu_kaisen.event;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    private static final Map<UUID, StorySession> SESSIONS = new ConcurrentHashMap<>();

    private static LivingEntity spawnRoundEnemy(StorySession s, ServerLevel level, EntityType<?> t) {
        LivingEntity e = spawnRaw(level, t, s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
        // A very large friend value keeps spawned story enemies from being treated as allies of
        // the player.
        if (e != null) setFriendNum(e, 1e9);
        if (e instanceof net.minecraft.world.entity.Mob mob) { mob.m_21530_(); mob.m_6710_(s.player); }
        // Follow range 60 lets the enemy keep tracking a player six blocks away inside the
        // barrier.
        if (e != null) { AttributeInstance f = e.m_21051_(Attributes.f_22277_); if (f != null) f.m_22100_(60.0); }
        // A null spawn is still added, so code reading c7Enemies must tolerate null entries.
        s.c7Enemies.add(e);
        return e;
    }

    private static void spawnC7NamedZenin(StorySession s, ServerLevel level, String name, EntityType<?> t) {
        LivingEntity e = spawnRaw(level, t, s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6);
        if (e != null) {
            setFriendNum(e, 1e9);
            e.m_6593_(Component.m_237113_(name));
            AttributeInstance f = e.m_21051_(Attributes.f_22277_);
            if (f != null) f.m_22100_(60.0);
        }
        if (e instanceof net.minecraft.world.entity.Mob mob) { mob.m_21530_(); mob.m_6710_(s.player); }
        s.c7Named.add(e);
    }

    private static void setC7FollowRange(LivingEntity e) {
        if (e == null) return;
        AttributeInstance f = e.m_21051_(Attributes.f_22277_);
        if (f != null) f.m_22100_(60.0);
    }

    private static void giveSoulReleaseBladeOnce(ServerPlayer player) {
        grantSpecialGradeAdvancement(player);
        // The advancement is granted before the once-only check, so every call retries it;
        // grantSpecialGradeAdvancement has its own persisted guard.
        if (getPersisted(player, "rjjk_c7_soul_release_blade_given")) return;

        ItemStack stack = new ItemStack(JujutsucraftModItems.SPLIT_SOUL_KATANA.get());
        // If the inventory cannot take the stack, it is dropped into the world instead so the
        // blade is never lost.
        if (!player.m_36356_(stack)) player.m_36176_(stack, false);

        // The flag is written only after the item is handed out; a failure above leaves it unset
        // and the next call tries again.
        putPersisted(player, "rjjk_c7_soul_release_blade_given", true);
        player.m_5661_(Component.m_237115_("message.rjjk.c7_soul_blade_grant"), false);
    }

    private static void endCullingPreludeStory(StorySession s, ServerLevel level) {
        LockHealthHandler.setLockHealth(s.player, false);
        ((GameRules.BooleanValue) level.m_46469_().m_46170_(GameRules.f_46134_)).m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        putPersisted(s.player, "rjjk_story_chapter7_done", true);
        sendTitle(s.player, "-死灭回游前篇-结束", 100);
        cleanup(s.player);
    }

    private static final ResourceLocation SPECIAL_GRADE_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "sorcerer_grade_special");

    private static void grantSpecialGradeAdvancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_special_grade_sorcerer_done")) return;
        // The flag is set before the server lookup, so a null server or missing advancement still
        // marks this as done and it is not retried.
        putPersisted(player, "rjjk_special_grade_sorcerer_done", true);

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        Advancement adv = server.m_129889_().m_136041_(SPECIAL_GRADE_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_special_0");
    }

    private static void startCullingEpilogue(ServerPlayer player) {
        // Sessions, game rules and barriers exist only on the server side.
        if (player.m_9236_().f_46443_) return; // 只在服务端
        // 防止重复启动
        if (isStoryActive(player)) return;

        // The active flag is set before any setup so a second call during setup returns early.
        player.getPersistentData().m_128379_("rjjk_story_active", true);
        StorySession s = new StorySession(player);
        s.chapter = 8;
        SESSIONS.put(player.m_20148_(), s);
        try {
            ServerLevel level = player.m_284548_();
            sendTitle(player, "-死灭回游后篇-", 100);
            clearOtherLiving(level, player);
            // The current value is saved before spawning is turned off so the end of the story can
            // restore it.
            s.originalMobSpawning = ((GameRules.BooleanValue) level.m_46469_().m_46170_(GameRules.f_46134_)).m_46223_();
            ((GameRules.BooleanValue) level.m_46469_().m_46170_(GameRules.f_46134_)).m_46246_(false, player.m_20194_());
            s.anchor = player.m_20183_();
            buildBarrier(level, s);
            initFaction(s, level);
            LockHealthHandler.setLockHealth(player, true);
            resetLineTiming(s);
            s.phase = 700;
        } catch (Exception ex) {
            // Any setup failure is rolled back so the player is not left in a half-started story.
            rollbackStart(player, s, ex);
        }
    }
}
