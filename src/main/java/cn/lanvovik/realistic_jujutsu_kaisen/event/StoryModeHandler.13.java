package cn.lanvovik.realistic_jujutsu_kaisen.event;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import java.util.List;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SukunaFingerFoodEatenProcedure;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    private static final ResourceLocation GRADE4_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "sorcerer_grade_4");
    private static final ResourceLocation GRADE3_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "sorcerer_grade_3");
    private static final ResourceLocation GRADE2SEMI_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "sorcerer_grade_2_semi");
    private static final ResourceLocation GRADE2_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "sorcerer_grade_2");
    private static final ResourceLocation GRADE1SEMI_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "sorcerer_grade_1_semi");
    private static final ResourceLocation GRADE1_ADVANCEMENT =
            new ResourceLocation("jujutsucraft", "sorcerer_grade_1");
    private static final ResourceKey<Level> CURSE_MANIPULATION_DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("jujutsucraft:cursed_spirit_manipulation_dimension"));

    private static boolean isDead(LivingEntity e) {
        return e == null || !e.m_6084_();
    }

    private static boolean megumiLowHp(StorySession s) {
        // A missing or dead Megumi counts as low HP, so story checks on this move forward rather
        // than wait.
        if (s.megumi == null || !s.megumi.m_6084_()) return true;
        // Low means below 40% of max health: with 20 max HP, under 8.
        return s.megumi.m_21223_() < s.megumi.m_21233_() * 0.4f;
    }

    private static void spawnWave1(StorySession s, ServerLevel level) {
        LivingEntity[] allies = {s.megumi, s.nobara};
        for (int n = 0; n < 3; n++)
            spawnWave1Of(s, level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_319.get(), n, allies);
        for (int n = 0; n < 4; n++)
            spawnWave1Of(s, level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_315.get(), n, allies);
        spawnWave1Of(s, level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_31.get(), 0, allies);
    }

    private static void spawnWave1Of(StorySession s, ServerLevel level,
                                     EntityType<?> type, int n, LivingEntity[] allies) {
        // n = 0, 1, 2, 3 gives x offsets of -3, 0, +3, +6 blocks; every spawn is 6 blocks along +z
        // from the player.
        double spread = (n - 1) * 3.0;
        LivingEntity e = spawnRaw(level, type,
                s.player.m_20185_() + spread, s.player.m_20186_(), s.player.m_20189_() + 6.0);
        if (e instanceof Mob mob) {
            mob.m_21530_();
            // Each spawned curse targets the first living ally in order, Megumi before Nobara; if
            // neither is alive it gets no target.
            for (LivingEntity ally : allies) {
                if (ally != null && ally.m_6084_()) {
                    mob.m_6710_(ally);
                    break;
                }
            }
        }
        // Added even when spawnRaw returns null or a non-Mob, so wave1 may hold null entries.
        s.wave1.add(e);
    }


    private static void spawnSpirit01(StorySession s, ServerLevel level) {
        s.spirit01 = spawn(level, JujutsucraftModEntities.CURSED_SPIRIT_GRADE_01.get(),
                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6.0);
        if (s.spirit01 instanceof Mob mob && s.megumi != null && s.megumi.m_6084_())
            mob.m_6710_(s.megumi);
    }

    private static void enterFetalCursePossession(StorySession s, ServerLevel level) {
        s.player.m_147215_(new MobEffectInstance(
                JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), -1, 1, false, false, true), null);
        // The possession cooldown is removed first so that startPossession is not blocked by a
        // leftover cooldown.
        if (s.player.m_21023_(ModMobEffects.SUKUNA_COOLDOWN.get()))
            s.player.m_21195_(ModMobEffects.SUKUNA_COOLDOWN.get());
        s.sukuna = SukunaPossessionHandler.startPossession(s.player);
        // setLockHealth is called even when startPossession returns null; the team step below is
        // the part that checks for null.
        LockHealthHandler.setLockHealth(s.sukuna, true);
        if (s.sukuna != null && s.teamName != null) {
            ServerScoreboard sb = level.m_6188_();
            PlayerTeam team = sb.m_83489_(s.teamName);
            if (team != null) sb.m_6546_(s.sukuna.m_6302_(), team);
        }
        if (s.sukuna instanceof Mob mob && s.spirit01 != null)
            mob.m_6710_(s.spirit01);
        s.player.m_5661_(colored("两面宿傩",
                "既然你选择了我，那就让我来替你收拾这些杂鱼。", 0xFF3030), false);
    }

    private static void grantGrade4Advancement(ServerPlayer player) {
        // The persisted flag is set before the server lookup, so the grant runs at most once per
        // player even when the server or advancement is missing.
        if (getPersisted(player, "rjjk_grade4_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade4_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE4_ADVANCEMENT);
        // Awards only the named criterion of the advancement; an unknown advancement id does
        // nothing.
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_4_0");
    }

    private static void grantGrade3Advancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade3_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade3_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE3_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_3_0");
    }

    private static void grantGrade2SemiAdvancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade2semi_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade2semi_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE2SEMI_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_2_semi_0");
    }

    private static void grantGrade2Advancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade2_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade2_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE2_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_2_0");
    }

    private static void grantGrade1SemiAdvancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade1semi_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade1semi_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE1SEMI_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_1_semi_0");
    }

    private static Component colored(String name, String text, int color) {
        return Component.m_237113_(name + "：" + text)
                .m_130938_(s -> s.m_178520_(color));
    }

    // Stable per-player faction number derived from the player's UUID
    private static double storyFriendNum(ServerPlayer player) {
        // Folds both UUID halves with XOR; h % 100_000_000 keeps the sign of h, so Math.abs maps
        // it to 0..99,999,999 and +1 gives 1..100,000,000. The value never reaches 0 and stays
        // below the 1,000,000,000 used for removed allies. Example: h = -250,000,007 gives
        // -50,000,007, then 50,000,008.
        long h = player.m_20148_().getMostSignificantBits() ^ player.m_20148_().getLeastSignificantBits();
        return (double) (Math.abs(h % 100_000_000L) + 1);
    }

    private static void alignStoredCursesFriendNum(ServerPlayer player, double friendNum) {
        if (player.m_20194_() == null) return;
        ServerLevel dim = player.m_20194_().m_129880_(CURSE_MANIPULATION_DIMENSION);
        if (dim == null) return;
        String owner = player.m_20149_();
        for (Entity stored : dim.m_8583_()) {
            CompoundTag data = stored.getPersistentData();
            // Only entities whose OWNER_UUID string equals this player's UUID string are changed;
            // both friend_num and friend_num_worker get the same value.
            if (owner.equals(data.m_128461_("OWNER_UUID"))) {
                data.m_128347_("friend_num", friendNum);
                data.m_128347_("friend_num_worker", friendNum);
            }
        }
    }

    private static void setFriendNum(LivingEntity e, double num) {
        if (e != null) e.getPersistentData().m_128347_("friend_num", num);
    }

    private static void initFaction(StorySession s, ServerLevel level) {
        // The team name uses the first 8 characters of the UUID string, so two players whose UUIDs
        // share that prefix get the same team.
        s.teamName = "rjjk_story_" + s.player.m_20148_().toString().substring(0, 8);
        ServerScoreboard sb = level.m_6188_();
        PlayerTeam team = sb.m_83492_(s.teamName);
        // Friendly fire is turned off for the story team, so the player and allies put on it
        // cannot hurt each other.
        team.m_83355_(false);
        sb.m_6546_(s.player.m_6302_(), team);

        s.friendNum = storyFriendNum(s.player);
        // The player's previous friend_num is kept in the session before it is overwritten, so it
        // can be put back later; if the tag is absent the saved value is 0.0.
        s.originalPlayerFriendNum = s.player.getPersistentData().m_128459_("friend_num");
        s.player.getPersistentData().m_128347_("friend_num", s.friendNum);
        // Stored curses in the manipulation dimension carry the player's old friend number; they
        // get the story number too so they stay on the player's side.
        alignStoredCursesFriendNum(s.player, s.friendNum);
    }

    private static LivingEntity spawnAlly(StorySession s, ServerLevel level,
                                           EntityType<?> type,
                                           double x, double y, double z) {
        LivingEntity e = spawn(level, type, x, y, z);
        addAllyToTeam(s, level, e);
        return e;
    }

    private static void addAllyToTeam(StorySession s, ServerLevel level, LivingEntity e) {
        // A null entity is skipped, so spawnAlly can return null without failing.
        if (e == null) return;
        if (s.teamName != null) {
            PlayerTeam team = level.m_6188_().m_83489_(s.teamName);
            if (team != null) level.m_6188_().m_6546_(e.m_6302_(), team);
        }
        setFriendNum(e, s.friendNum);
    }

    private static void setHealthValue(LivingEntity e, double maxHealth) {
        if (e == null) return;
        AttributeInstance attr = e.m_21051_(Attributes.f_22276_);
        // The base max-health value is changed before health is set, so the new health is not
        // limited by the old maximum.
        if (attr != null) attr.m_22100_(maxHealth);
        e.m_21153_((float) maxHealth);
    }

    private static boolean hpBelow(LivingEntity e, float ratio) {
        // Same rule as megumiLowHp, with any ratio: a null or dead entity always counts as below.
        if (e == null || !e.m_6084_()) return true;
        return e.m_21223_() < e.m_21233_() * ratio;
    }

    private static void removeAllyFromTeam(StorySession s, ServerLevel level, LivingEntity e) {
        if (e == null || s.teamName == null) return;
        PlayerTeam team = level.m_6188_().m_83489_(s.teamName);
        if (team != null) {
            // The scoreboard throws IllegalStateException when the entity is not on this team;
            // that case is ignored so removal is harmless when repeated.
            try {
                level.m_6188_().m_6519_(e.m_6302_(), team);
            } catch (IllegalStateException ignored) {}
        }
        // After removal the entity gets a friend number far above any value storyFriendNum can
        // return, so it no longer matches the story faction's number.
        setFriendNum(e, 1_000_000_000.0);
    }

    private static void lockAlliesOn(StorySession s, LivingEntity ally, LivingEntity target) {
        if (ally instanceof Mob mob && target != null) mob.m_6710_(target);
    }

    private static void setNoMove(LivingEntity e) {
        if (e instanceof Mob mob) mob.m_21557_(true);
    }

    private static void setPlayerNoMove(ServerPlayer player, boolean frozen) {
        if (player == null) return;
        // The frozen flag is written before the attribute lookup, so it is set even when the
        // player has no movement speed attribute.
        player.getPersistentData().m_128379_("rjjk_frozen", frozen);
        AttributeInstance attrs = player.m_21051_(Attributes.f_22279_);
        if (attrs == null) return;
        if (frozen) {
            // The original speed is stored only if none is stored yet, so freezing twice keeps the
            // real speed rather than the 0.0 set by the first freeze.
            if (!player.getPersistentData().m_128441_("rjjk_frozen_speed"))
                player.getPersistentData().m_128347_("rjjk_frozen_speed", attrs.m_22115_());
            attrs.m_22100_(0.0);
        } else {
            // Unfreezing restores and then deletes the saved speed; with no saved speed, movement
            // speed is left as it is.
            if (player.getPersistentData().m_128441_("rjjk_frozen_speed")) {
                attrs.m_22100_(player.getPersistentData().m_128459_("rjjk_frozen_speed"));
                player.getPersistentData().m_128473_("rjjk_frozen_speed");
            }
        }
    }

    private static boolean isPlayerFrozen(ServerPlayer player) {
        return player.getPersistentData().m_128471_("rjjk_frozen");
    }

    private static void eatSukunaFingers(ServerPlayer player, int count) {
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> _lambda$eatSukunaFingers$4(vars));
        ServerLevel level = player.m_284548_();
        for (int i = 0; i < count; i++) {
            SukunaFingerFoodEatenProcedure.execute(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        }
    }

    private static void enterShibuyaPossession(StorySession s, ServerLevel level) {
        // Returns without doing anything if the player is already possessed, so a second call does
        // not start another possession.
        if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed")) return;
        if (s.player.m_21023_(ModMobEffects.SUKUNA_COOLDOWN.get()))
            s.player.m_21195_(ModMobEffects.SUKUNA_COOLDOWN.get());
        s.sukuna = SukunaPossessionHandler.startPossession(s.player, 15);
        if (s.sukuna != null && s.teamName != null) {
            PlayerTeam team = level.m_6188_().m_83489_(s.teamName);
            if (team != null) level.m_6188_().m_6546_(s.sukuna.m_6302_(), team);
        }
        if (s.sukuna instanceof Mob mob) {
            setFriendNum(s.sukuna, s.friendNum);
            if (s.jogo != null) mob.m_6710_(s.jogo);
        }
    }

    private static void grantGrade1Advancement(ServerPlayer player) {
        if (getPersisted(player, "rjjk_grade1_sorcerer_done")) return;
        putPersisted(player, "rjjk_grade1_sorcerer_done", true);
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        Advancement adv = server.m_129889_().m_136041_(GRADE1_ADVANCEMENT);
        if (adv != null) player.m_8960_().m_135988_(adv, "sorcerer_grade_1_0");
    }

    private static void endShibuyaStory(StorySession s, ServerLevel level) {
        // Possession is ended only when the flag shows it is active; health lock is released
        // either way.
        if (s.player.getPersistentData().m_128471_("rjjk_sukuna_possessed"))
            SukunaPossessionHandler.forceEndPossession(s.player);
        LockHealthHandler.setLockHealth(s.player, false);
        discardEntity(s.curse22);
        discardEntity(s.awasaka);
        discardEntity(s.shibuyaMegumi);
        discardEntity(s.choso);
        discardEntity(s.naobito);
        discardEntity(s.nanami6);
        discardEntity(s.maki);
        discardEntity(s.dagon);
        discardEntity(s.shibuyaMegumi2);

        discardEntity(s.tojiBug);
        discardEntity(s.mimiko);
        discardEntity(s.nanako);

        discardEntity(s.jogo);
        discardEntity(s.shigemo);
        discardEntity(s.mahoraga);
        discardEntity(s.nanamiFarewell);
        discardEntity(s.mahito6);
        discardEntity(s.todo6);
        // Puts back the mob-spawning game rule value that the session saved in
        // originalMobSpawning.
        level.m_46469_().m_46170_(GameRules.f_46134_)
                .m_46246_(s.originalMobSpawning, s.player.m_20194_());
        removeBarrier(level, s);
        // The grade 1 advancement and chapter flag are set before cleanup, so the session's player
        // is still used here.
        grantGrade1Advancement(s.player);
        putPersisted(s.player, "rjjk_story_chapter6_done", true);
        sendTitle(s.player, "-涉谷事变-结束", 100);
        cleanup(s.player);
    }

    private static void spawnKyotoEnemies(StorySession s, ServerLevel level) {
        EntityType<?>[] types = {
                JujutsucraftModEntities.MIWA_KASUMI.get(),
                JujutsucraftModEntities.MECHAMARU.get(),
                JujutsucraftModEntities.KAMO_NORITOSHI.get(),
                JujutsucraftsModEntities.ZENIN_MAI.get()
        };
        for (int i = 0; i < types.length; i++) {
            LivingEntity e = spawnRaw(level, types[i],
                    s.player.m_20185_() + (i - 1) * 3.0, s.player.m_20186_(), s.player.m_20189_() + 6.0);
            if (e instanceof Mob mob) {
                mob.m_21530_();
                LivingEntity target = (i % 2 == 0) ? s.player : s.todo;
                if (target != null) mob.m_6710_(target);
            }
            s.kyotoEnemies.add(e);
        }
    }

    private static void spawnHanamiAndAllies(StorySession s, ServerLevel level) {
        s.hanami = spawnRaw(level, JujutsucraftModEntities.HANAMI.get(),
                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 6.0);
        if (s.hanami instanceof Mob mob) {
            mob.m_21530_();
            mob.m_6710_(s.player);
        }

        EntityType<?>[] allies = {
                JujutsucraftModEntities.ZENIN_MAKI.get(),
                JujutsucraftModEntities.KAMO_NORITOSHI.get(),
                JujutsucraftModEntities.INUMAKI_TOGE.get(),
                JujutsucraftModEntities.TODO_AOI.get()
        };
        for (EntityType<?> t : allies) {
            LivingEntity a = spawnAlly(s, level, t,
                    s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 2.0);
            if (a instanceof Mob allyMob && s.hanami != null)
                allyMob.m_6710_(s.hanami);
            s.hanamiAllies.add(a);
        }
    }

    private static void saveEntityRef(CompoundTag tag, String key, LivingEntity e) {
        // Only living entities are saved; a dead or null one leaves the key unset, so loading code
        // sees it as absent.
        if (e != null && e.m_6084_())
            tag.m_128362_(key, e.m_20148_());
    }

    private static void saveEntityListRef(CompoundTag tag, String key, List<LivingEntity> list) {
        if (list == null || list.isEmpty()) return;
        ListTag entries = new ListTag();
        for (LivingEntity e : list) {
            if (e != null && e.m_6084_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("id", e.m_20148_());
                entries.add(entry);
            }
        }
        // An empty list, or one with no living entities, writes no key rather than an empty list.
        if (!entries.isEmpty()) tag.m_128365_(key, entries);
    }

}
