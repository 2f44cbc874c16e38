package cn.lanvovik.realistic_jujutsu_kaisen.event;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class StoryModeHandler {

    /**
     * Drives the culling epilogue as a state machine that is stepped once per call, with s.phase
     * as the state. Phases 700 to 720 are not contiguous; 703, 709, 711, 713 and 717 have no case,
     * so setting one of them would leave the session stuck with no further progress. Most steps
     * wait for s.lines to drain, which keeps later spawns from running while dialogue is still
     * being shown.
     */
    private static void processCullingEpilogue(StorySession s, ServerLevel level) {
        switch (s.phase) {
            case 700:
                // Only queues the intro when no dialogue is pending, so a queue left over from an
                // earlier phase is never mixed into the narration.
                if (s.lines.isEmpty()) {
                    // Timing is reset before the first enqueue of each block so the new lines are
                    // paced from the moment they are queued rather than from an older line.
                    resetLineTiming(s);
                    enqueue(s, colored("\u65c1\u767d", "\u4ed9\u53f0\u7ed3\u754c\u5185\u7684\u6218\u51b5\u81ea\u5c55\u5f00\u4f0a\u59cb\uff0c\u6fc0\u70c8\u7a0b\u5ea6\u5c31\u8fdc\u8fdc\u51cc\u9a7e\u4e8e\u4e1c\u4eac\u7ed3\u754c\u4e4b\u4e0a\uff0c\u60e8\u70c8\u65e0\u6bd4", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u675c\u9c81\u592b\u00b7\u62c9\u514b\u8fbe\u74e6\u62c9  \u6301\u6709\u5f97\u520691\u5206", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u7b2c\u4e8c\u6b21\u53d7\u8089\u3002\u66fe\u4e8e\u502d\u56fd\u5927\u4e71\u65f6\u521b\u4e0b\u5355\u67aa\u5339\u9a6c\u9547\u538b\u6574\u4e2a\u5217\u5c9b\u58ee\u4e3e\u7684\u5bbf\u8001\u3002", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u62e5\u6709\u81ea\u7acb\u578b\u7684\u4e24\u79cd\u5f0f\u795e\uff0c\u53ef\u5c06\u5f0f\u795e\u7684\u884c\u52a8\u8f68\u8ff9\u53d8\u4e3a\u81ea\u8eab\u9886\u57df\u3002", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u77f3\u6d41\u9f99  \u6301\u6709\u5f97\u520677\u5206", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u5492\u529b\u8f93\u51fa\u582a\u79f0\u6cf3\u8005\u7b2c\u4e00\u7684\u5927\u70ae", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u4e4c\u9e6d\u4ea8\u5b50  \u6301\u6709\u5f97\u520670\u5206", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u5143\u85e4\u6c0f\u76f4\u5c5e\u6697\u6740\u90e8\u961f\u65e5\u6708\u661f\u8fdb\u961f\u961f\u957f\uff0c\u62e5\u6709\u53ef\u4ee5\u64cd\u7eb5\u300c\u5929\u7a7a\u300d\u7684\u672f\u5f0f", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u9ed1\u6c90\u6b7b  \u6301\u6709\u5f97\u520654\u5206", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u7f82\u7d22\u89e3\u9664\u4e86\u5492\u7075\u64cd\u672f\u5bf9\u5176\u652f\u914d\u7684\u87d1\u8782\u5492\u7075\u3002\u7b49\u7ea7\u662f\u7279\u7ea7\uff0c\u76ee\u524d\u5904\u4e8e\u4f11\u7720\u4e2d\uff0c\u76f4\u81f3\u5bfc\u5165\u6761\u4ef6\u6d88\u5931\u3002", 0xFFFFFF));
                    // Clears the counter before moving to 701, which increments it from zero;
                    // without this a leftover count could cut the 100-tick pause short.
                    s.waitTicks = 0;
                    s.phase = 701;
                }
                break;
            case 701:
                s.waitTicks++;
                // Both conditions must hold: the narration has finished and at least 100 calls
                // have passed since 701 began. Because the count keeps rising while lines remain,
                // the spawn happens as soon as the queue empties once 100 is reached.
                if (s.lines.isEmpty() && s.waitTicks >= 100) {
                    // The hostile is placed 10 units from the player along the third coordinate
                    // argument. A null result is allowed, and the effect below is skipped in that
                    // case.
                    s.c8Dhruv = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.DHRUV_LAKDAWALLA.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 10, "\u675c\u9c81\u592b\u00b7\u62c9\u514b\u8fbe\u74e6\u62c9");
                    if (s.c8Dhruv != null) {
                        // Effect instance of 200 ticks at amplifier 0. The three booleans hide the
                        // effect's ambient and particle flags and keep its icon shown.
                        s.c8Dhruv.m_147215_(new MobEffectInstance(
                                (MobEffect) JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                                200, 0, false, false, true), null);
                    }
                    // Advances even when the spawn returned null. Phase 702 then depends on isDead
                    // treating a null entity as dead; otherwise the story cannot move on.
                    s.phase = 702;
                }
                break;
            case 702:
                // This check does not wait for the queue, because phase 701 already required it to
                // be empty and nothing enqueues in between.
                if (isDead(s.c8Dhruv)) {
                    s.c8Dhruv = null;
                    s.c8Kuro = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.CURSED_SPIRIT_GRADE_04.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 4, "\u9ed1\u6c90\u6b7b");
                    resetLineTiming(s);
                    enqueue(s, colored("\u9ed1\u6c90\u6b7b", "\u4e3a\u4ec0\u4e48  \u8981\u6765  \u5e72\u6270", 0x88BB88));
                    enqueue(s, colored("\u9ed1\u6c90\u6b7b", "\u6211  \u559c\u6b22  \u94c1\u7684\u5473\u9053", 0x88BB88));
                    // Goes straight from 702 to 704. There is no case for 703.
                    s.phase = 704;
                }
                break;
            case 704:
                // Waits for both the death and the end of the two taunt lines, so the next pair
                // never appears while the previous speaker is still talking.
                if (isDead(s.c8Kuro) && s.lines.isEmpty()) {
                    s.c8Kuro = null;
                    s.c8Uro = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.URO_TAKAKO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 4, "\u4e4c\u9e6d\u4ea8\u5b50");
                    s.c8Ryu = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.ISHIGORI_RYU.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 4, "\u77f3\u6d41\u9f99");
                    // Uro gets 1.5e9 and Ryu gets 1.6e9. The values differ, so the two contestants
                    // do not share a friend number and can treat each other as opponents.
                    if (s.c8Uro != null) setFriendNum(s.c8Uro, 1.5e9);
                    if (s.c8Ryu != null) setFriendNum(s.c8Ryu, 1.6e9);
                    // Called once at spawn, and again on every call during 705, so the mutual
                    // targeting is reapplied if the entities' own AI replaces it.
                    forceC8ContestantsMutual(s);
                    resetLineTiming(s);
                    enqueue(s, colored("\u4e4c\u9e6d\u4ea8\u5b50", "\u6211\u7684\u672f\u58eb\u80fd\u6293\u4f4f\u5929\u7a7a\u7684\u5e73\u9762", 0x88BB88));
                    enqueue(s, colored("\u4e59\u9aa8\u5fe7\u592a", "\u4f60\u6ca1\u6709\u670b\u53cb\u6216\u8005\u604b\u4eba\u5417\uff0c\u4e3a\u4ec0\u4e48\u4f60\u80fd\u4e3a\u4e86\u4e00\u5df1\u79c1\u6b32\u5c31\u90a3\u4e48\u62fc\uff1f", 0xFF69B4));
                    enqueue(s, colored("\u4e4c\u9e6d\u4ea8\u5b50", "\u4f60  \u662f\u85e4\u539f\u7684\u540e\u4eba\uff01\uff1f\u4f60\u8fd9\u6837\u7684\u4e16\u5bb6\u5b50\u5f1f\u53c8\u61c2\u5f97\u4ec0\u4e48\uff01\uff1f", 0x88BB88));
                    enqueue(s, colored("\u77f3\u6d41\u9f99", "\u770b\u4f60\u4eec\u6253\u60c5\u9a82\u4fcf\uff0c\u770b\u5230\u6211\u90fd\u997f\u4e86", 0x4FA9FF));
                    enqueue(s, colored("\u4e59\u9aa8\u5fe7\u592a", "\u4f60\u80fd\u6253\u7684\u4f4e\u8c03\u70b9\u5417", 0xFF69B4));
                    enqueue(s, colored("\u77f3\u6d41\u9f99", "\u90a3\u6837\uff0c\u4f60\u80fd\u5c3d\u5174\u5417\uff1f\u4e59\u9aa8", 0x4FA9FF));
                    enqueue(s, colored("\u77f3\u6d41\u9f99", "\u6211\u7684\u4eba\u751f\uff0c\u6ca1\u6709\u751c\u70b9\u3002\u95ee\u6211\u6709\u4f55\u4e0d\u6ee1\uff01\uff1f", 0x4FA9FF));
                    enqueue(s, colored("\u77f3\u6d41\u9f99", "\u56e0\u4e3a\u6ca1\u88ab\u6ee1\u8db3\uff0c\u6240\u4ee5\u624d\u4e0d\u6ee1\u554a\uff01\uff01", 0x4FA9FF));
                    s.phase = 705;
                }
                break;
            case 705:
                // Runs before the death check, so targeting is refreshed on every call until both
                // contestants are dead.
                forceC8ContestantsMutual(s);
                // Both contestants must be dead and the exchange must be finished before the
                // 100-tick pause in 706 begins.
                if (isDead(s.c8Uro) && isDead(s.c8Ryu) && s.lines.isEmpty()) {
                    // Fields are cleared once the step is done, so later isDead checks and spawns
                    // never act on stale entities.
                    s.c8Uro = null; s.c8Ryu = null;
                    s.waitTicks = 0;
                    s.phase = 706;
                }
                break;
            case 706:
                s.waitTicks++;
                if (s.waitTicks >= 100) {
                    s.c8Kashimo = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.KASHIMO_HAJIME.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 4, "\u9e7f\u7d2b\u4e91\u4e00");
                    resetLineTiming(s);
                    enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00", "\u5582\uff0c\u522b\u8ba9\u6211\u592a\u8fc7\u671f\u5f85\u597d\u4e0d\u597d", 0xFFFFFF));
                    enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00", "\u4e0d\u8d56\u561b", 0xFFFFFF));
                    enqueue(s, colored("\u9e7f\u7d2b\u4e91\u4e00", "\u52bf\u5934\u4e0d\u9519\u561b", 0xFFFFFF));
                    s.phase = 707;
                }
                break;
            case 707:
                // The waitTicks reset happens here rather than in 708, so the pause in 708 is
                // counted only from the moment Kashimo's fight and lines have ended.
                if (isDead(s.c8Kashimo) && s.lines.isEmpty()) {
                    s.c8Kashimo = null;
                    s.waitTicks = 0;
                    s.phase = 708;
                }
                break;
            case 708:
                s.waitTicks++;
                if (s.waitTicks >= 100) {
                    s.c8Kamo = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.KAMO_NORITOSHI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 5);
                    // Renamed and given the C8 range only if the spawn succeeded. Allies are not
                    // given a name by spawnAlly, unlike spawnC8Hostile.
                    if (s.c8Kamo != null) { s.c8Kamo.m_6593_(Component.m_237113_("\u52a0\u8302\u5baa\u7eaa")); applyC8Range(s.c8Kamo); }
                    s.c8Naoya = spawnC8Hostile(s, level,
                            (EntityType<?>) JujutsucraftModEntities.ZENIN_NAOYA_CURSED_SPIRIT.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 5, "\u5492\u7075\u7985\u9662\u76f4\u54c9");
                    // Pattern matching means the ally is set to target the hostile only when both
                    // are Mob instances and neither is null.
                    if (s.c8Kamo instanceof Mob km && s.c8Naoya instanceof Mob nm) km.m_6710_(nm);
                    resetLineTiming(s);
                    enqueue(s, colored("\u5492\u7075\u7985\u9662\u76f4\u54c9", "\u5c0f\u771f\u5e0c\uff0c\u6211\u6765\u6740\u4f60\u4e86\u3002", 0xFFFFFF));
                    enqueue(s, colored("\u5492\u7075\u7985\u9662\u76f4\u54c9", "\u592a\u6162\u4e86", 0xFFFFFF));
                    enqueue(s, colored("\u5492\u7075\u7985\u9662\u76f4\u54c9", "\u4e0d\u662f\u5427\uff1f\u6211\u66fe\u8d25\u7ed9\u8fc7\u8fd9\u79cd\u8d27\u8272\uff1f", 0xFFFFFF));
                    // Resetting the flag guarantees the extra line in 710 can fire exactly once
                    // per run of this phase.
                    s.c8NaoyaSpecial = false;
                    s.waitTicks = 0;
                    // Moves from 708 to 710. There is no case for 709.
                    s.phase = 710;
                }
                break;
            case 710:
                s.waitTicks++;
                // The interjection plays only once, when the ally has died while the hostile is
                // still alive (the non-null check must come before the call on it) and the queue
                // is empty. If the hostile dies first, the line is skipped.
                if (!s.c8NaoyaSpecial && isDead(s.c8Kamo) && s.c8Naoya != null && s.c8Naoya.m_6084_() && s.lines.isEmpty()) {
                    s.c8NaoyaSpecial = true;
                    s.c8Kamo = null;
                    resetLineTiming(s);
                    enqueue(s, colored("\u5492\u7075\u7985\u9662\u76f4\u54c9", "\u5783\u573e\uff0c\u90fd\u4e0d\u61c2\u770b\u573a\u5408\u7684\u5417\uff1f", 0xFFFFFF));
                }
                // waitTicks started at zero in 708, so this check also enforces at least 100 calls
                // in 710 before the phase ends. It can pass in the same call that queued the
                // interjection only if the queue is empty, which it is not after that enqueue.
                if (isDead(s.c8Naoya) && s.lines.isEmpty() && s.waitTicks >= 100) {
                    s.c8Naoya = null;
                    s.phase = 712;
                }
                break;
            case 712:
                // The spawn block runs only on the first entry into 712. The step-zero test keeps
                // the block from running again after step 0 has discarded Yorozu and set the field
                // to null.
                if (s.c8Megumi == null && s.c8TfStep == 0) {
                    s.c8Megumi = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.FUSHIGURO_MEGUMI_SHIBUYA.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 3);
                    if (s.c8Megumi != null) { s.c8Megumi.m_6593_(Component.m_237113_("\u4f0f\u9ed1\u60e0")); applyC8Range(s.c8Megumi); }
                    s.c8Hana = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.KURUSU_HANA.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 4);
                    if (s.c8Hana != null) { s.c8Hana.m_6593_(Component.m_237113_("\u83b1\u6816\u534e")); applyC8Range(s.c8Hana); }
                    s.c8Yorozu = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftsModEntities.YOROZU_TSUMAKI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 5);
                    if (s.c8Yorozu != null) { s.c8Yorozu.m_6593_(Component.m_237113_("\u4e07")); applyC8Range(s.c8Yorozu); }
                    resetLineTiming(s);
                    enqueue(s, colored("\u6d25\u7f8e\u7eaa", "\u5c0f\u91d1\uff0c\u8ffd\u52a0\u89c4\u5219\u3002\u8ba9\u4eba\u53ef\u4ee5\u81ea\u7531\u51fa\u5165\u7ed3\u754c\u3002", 0xFFFFFF));
                    enqueue(s, colored("\u4f0f\u9ed1\u60e0", "\u4ec0\u4e48\u2026\u2026\u4f60\u2026\u2026\u662f\u8c01\uff01\uff1f", 0xFFFFFF));
                    enqueue(s, colored("\u6d25\u7f8e\u7eaa", "\u6211\u662f\u8c01\uff1f\u5f53\u7136\u662f\u4f60\u7684\u59d0\u59d0\u5440\uff01\uff01\u4f0f\u9ed1\u60e0\uff01\uff01", 0xFFFFFF));
                    enqueue(s, colored("\u6d25\u7f8e\u7eaa", "\u9017\u4f60\u4eec\u7684\u5566\u2764\ufe0f", 0xFFFFFF));
                    enqueue(s, colored("\u4e07", "\u6211\u53eb\u4e07\uff0c\u4ece\u524d\u7684\u90a3\u5e2e\u8001\u5bb6\u4f19\u5e94\u8be5\u8fd8\u8bb0\u5f97\u6211\u3002", 0xFF88CC));
                    enqueue(s, colored("\u4f0f\u9ed1\u60e0", "\u4e3a\u4ec0\u4e48\u2026\u2026\uff01\u8981\u6b3a\u9a97\u81f3\u4eca\uff01\uff01", 0xFFFFFF));
                    enqueue(s, colored("\u4e07", "\u662f\u4f60\u4eec\u5bf9\u6211\u8bf4\u660e\u7684\u5427\u3002\u4e0d\u8d39\u4e00\u70b9\u529f\u592b\u5c31\u80fd\u5f97\u5230100\u70b9\uff0c\u5f53\u7136\u8981\u5f00\u5fc3\u6536\u4e0b\u55bd\u3002", 0xFF88CC));
                    enqueue(s, colored("\u4e07", "\u4e45\u8fdd\u4e86\u5343\u5e74\u7684\u6218\u6597\uff0c\u6211\u5f53\u7136\u8981\u51ed\u81ea\u5df1\u7684\u559c\u6b22\u9009\u62e9\u5730\u70b9\u548c\u5bf9\u624b\uff0c\u679c\u7136\u8fd8\u662f\u4ece\u5bbf\u50a9\u5f00\u59cb\u5427", 0xFF88CC));
                    enqueue(s, colored("\u4e07", "\u518d\u89c1\u5566\uff0c\u7b49\u4f60\u4eec\u6765\u627e\u6211\u5594", 0xFF88CC));
                    s.c8TfStep = 0;
                    // Returns so that the transformation steps below wait for this dialogue to
                    // drain first.
                    return;
                }
                // Each transformation step runs only when the queue is empty. Because every step
                // except 5 enqueues at least one line, the steps advance once per emptied queue.
                if (!s.lines.isEmpty()) return;
                // Transformation sequence: one step per emptied dialogue queue
                switch (s.c8TfStep) {
                    case 0:
                        // Step 0 removes Yorozu here; a new Yorozu is spawned later in 714.
                        discardEntity(s.c8Yorozu);
                        s.c8Yorozu = null;
                        s.c8TfStep = 1;
                        resetLineTiming(s);
                        enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u5951\u9614", 0xFF3030));
                        break;
                    case 1:
                        discardEntity(s.c8Hana);
                        s.c8Hana = null;
                        s.c8TfStep = 2;
                        resetLineTiming(s);
                        enqueue(s, colored("\u4f0f\u9ed1\u60e0", "\u5bbf\u50a9\uff1f\u4e3a\u4ec0\u4e48\uff01\uff1f", 0xFFFFFF));
                        break;
                    case 2:
                        s.c8TfStep = 3;
                        resetLineTiming(s);
                        enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u8fdb\u884c\u4e00\u573a\u8c6a\u8d4c\u5427\uff0c\u5475\u2026\u2026\u5475\u5475\u5475\uff01\uff01", 0xFF3030));
                        enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u8fd9\u5c0f\u5b50\u771f\u662f\u611a\u8822\u4e4b\u81f3\uff0c\u4e0d\u80fd\u4f24\u4eba\u8fd9\u6761\u675f\u7f1a\uff0c\u5e76\u4e0d\u5305\u62ec\u81ea\u5df1\uff01\uff01", 0xFF3030));
                        break;
                    case 3:
                        s.c8TfStep = 4;
                        resetLineTiming(s);
                        enqueue(s, colored("\u4f0f\u9ed1\u60e0", "\u5e03\u7460\u90e8\u7531\u826f\u7531\u826f", 0xFFFFFF));
                        break;
                    case 4:
                        // The Megumi entity is discarded and replaced with a separate entity type
                        // at the same offset (-3), instead of being modified in place.
                        discardEntity(s.c8Megumi);
                        s.c8Megumi = null;
                        s.c8SukunaFh = spawnAlly(s, level,
                                (EntityType<?>) JujutsucraftModEntities.SUKUNA_FUSHIGURO.get(),
                                s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 3);
                        if (s.c8SukunaFh != null) {
                            s.c8SukunaFh.m_6593_(Component.m_237113_("\u4e24\u9762\u5bbf\u50a9\u00b7\u4f0f\u9ed1\u60e0"));
                            applyC8Range(s.c8SukunaFh);
                            // Equipment is set only when the spawned entity is a Mob. Three new
                            // stacks are created, one for each of the chest, legs and feet slots.
                            if (s.c8SukunaFh instanceof Mob m) {
                                m.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_CHESTPLATE.get()));
                                m.m_8061_(EquipmentSlot.LEGS, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_LEGGINGS.get()));
                                m.m_8061_(EquipmentSlot.FEET, new ItemStack(JujutsucraftModItems.UNIFORM_NORMAL_BOOTS.get()));
                            }
                        }
                        s.c8TfStep = 5;
                        resetLineTiming(s);
                        enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u8fd8\u8bb0\u5f97\u5417\uff0c\u6211\u66fe\u5bf9\u4f60\u8bf4\u8fc7\u3002\u4e0d\u4e45\u5c31\u80fd\u770b\u5230\u6709\u8da3\u7684\u4e8b\u3002", 0xFF3030));
                        enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u5c0f\u5b50", 0xFF3030));
                        break;
                    // Step 5 runs after the two lines from step 4 have drained. It discards the
                    // merged entity and hands control to 714, with c8TfStep left at 6 so that 712
                    // cannot repeat.
                    case 5:
                        discardEntity(s.c8SukunaFh);
                        s.c8SukunaFh = null;
                        s.c8TfStep = 6;
                        s.waitTicks = 0;
                        s.phase = 714;
                        break;
                }
                break;
            case 714:
                s.waitTicks++;
                if (s.waitTicks >= 100) {
                    s.c8Yorozu = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftsModEntities.YOROZU_TSUMAKI.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() + 4);
                    if (s.c8Yorozu != null) { s.c8Yorozu.m_6593_(Component.m_237113_("\u4e07")); applyC8Range(s.c8Yorozu); }
                    // Marks that this second Yorozu has been spawned. It is created through
                    // spawnAlly and is turned against the player only in 715.
                    s.c8YorozuHostileSpawned = true;
                    resetLineTiming(s);
                    enqueue(s, colored("\u4e07", "\u9047\u5230\u5929\u4f7f\u4e86\u5427\uff1f\u90a3\u5bb6\u4f19\u6ca1\u5bdf\u89c9\u5230\u4f60\uff1f", 0xFF88CC));
                    enqueue(s, colored("\u4e07", "\u4f46\u662f\u6211\u5bdf\u89c9\u5230\u4e86\uff0c\u4f60\u89c9\u5f97\u662f\u4e3a\u4ec0\u4e48\u5462\uff1f", 0xFF88CC));
                    enqueue(s, colored("\u4e24\u9762\u5bbf\u50a9", "\u6709\u8bdd\u5c31\u8bf4\uff0c\u522b\u8001\u662f\u63d0\u95ee", 0xFF3030));
                    enqueue(s, colored("\u4e07", "\u56e0\u4e3a\u7231\u5440\uff0c\u7231\u3002", 0xFF88CC));
                    s.phase = 715;
                }
                break;
            case 715:
                if (s.lines.isEmpty()) {
                    if (s.c8Yorozu != null) {
                        // After the dialogue, Yorozu is taken off the player's team and set to
                        // target the player. The turn is skipped if the spawn returned null, and
                        // 716 then relies on isDead treating null as dead.
                        removeAllyFromTeam(s, level, s.c8Yorozu);
                        if (s.c8Yorozu instanceof Mob ym) ym.m_6710_(s.player);
                    }
                    s.phase = 716;
                }
                break;
            case 716:
                if (isDead(s.c8Yorozu) && s.lines.isEmpty()) {
                    s.c8Yorozu = null;
                    // The name suggests a single grant. Phase 716 also leaves after this call, so
                    // the call is reached at most once per run of the epilogue.
                    giveGodBladeOnce(s.player);
                    resetLineTiming(s);
                    enqueue(s, colored("\u4e07", "\u8fd9\u4e2a\u7ed9\u4f60\u3002\u8981\u628a\u5b83\u5f53\u6210\u6211\uff0c\u5c0f\u5fc3\u4f7f\u7528\u54e6", 0xFF88CC));
                    s.phase = 718;
                }
                break;
            case 718:
                // Waits for the parting line, then restarts the counter so the 100-tick pause in
                // 719 is measured from this point.
                if (s.lines.isEmpty()) { s.waitTicks = 0; s.phase = 719; }
                break;
            case 719:
                s.waitTicks++;
                if (s.waitTicks >= 100) {
                    s.c8Gojo = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.GOJO_SATORU.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 3);
                    if (s.c8Gojo != null) { s.c8Gojo.m_6593_(Component.m_237113_("\u4e94\u6761\u609f")); applyC8Range(s.c8Gojo); }
                    s.c8Kenjaku = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.KENJAKU.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 4);
                    if (s.c8Kenjaku != null) { s.c8Kenjaku.m_6593_(Component.m_237113_("\u7f82\u7d22")); applyC8Range(s.c8Kenjaku); }
                    s.c8SukunaFh = spawnAlly(s, level,
                            (EntityType<?>) JujutsucraftModEntities.SUKUNA_FUSHIGURO.get(),
                            s.player.m_20185_(), s.player.m_20186_(), s.player.m_20189_() - 5);
                    if (s.c8SukunaFh != null) { s.c8SukunaFh.m_6593_(Component.m_237113_("\u4e24\u9762\u5bbf\u50a9\u00b7\u4f0f\u9ed1\u60e0")); applyC8Range(s.c8SukunaFh); }
                    resetLineTiming(s);
                    enqueue(s, colored("\u65c1\u767d", "\u7edd\u5bf9\u7684\u5f3a\u8005\uff01\uff01", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u9ad8\u5904\u4e0d\u80dc\u5bd2\u7684\u5b64\u72ec\uff01\uff01", 0xFFFFFF));
                    enqueue(s, colored("\u65c1\u767d", "\u6559\u4f1a\u4f60\u4ec0\u4e48\u662f\u7231\u7684\u4eba\u53ea\u6709\u2026\u2026", 0xFFFFFF));
                    enqueue(s, colored("\u4e94\u6761\u609f", "\u4eca\u5929\u51e0\u53f7\u4e86\uff1f", 0x4DA6FF));
                    enqueue(s, colored("\u7f82\u7d22", "11\u670819\u65e5", 0xAA66CC));
                    enqueue(s, colored("\u4e94\u6761\u609f", "\u90a3\u5c31\u6539\u523012\u670824\u65e5\u518d\u6218\u5427\u3002", 0x4DA6FF));
                    enqueue(s, colored("\u7f82\u7d22", "\u54c8\u54c8\uff0c\u4f60\u8fd8\u662f\u4e2a\u6d6a\u6f2b\u4e3b\u4e49\u8005\uff1f", 0xAA66CC));
                    enqueue(s, colored("\u7f82\u7d22", "\u51e0\u4e2a\u5927\u7537\u4eba\u7ea6\u5728\u5e73\u5b89\u591c\u76f8\u4f1a\uff0c\u60f3\u60f3\u5c31\u8ba9\u4eba\u53cd\u80c3\u3002", 0xAA66CC));
                    enqueue(s, colored("\u4e94\u6761\u609f", "\u4e00\u5929\u6709\u4e24\u4e2a\u5fcc\u65e5\u7684\u8bdd\u592a\u9ebb\u70e6\u4e86\u3002", 0x4DA6FF));
                    enqueue(s, colored("\u7f82\u7d22", "\u4f60\u89c9\u5f97\u81ea\u5df1\u80fd\u8d62\u5417", 0xAA66CC));
                    enqueue(s, colored("\u4e94\u6761\u609f", "\u5475  \u4f1a\u8d62\u7684\u3002", 0x4DA6FF));
                    s.phase = 720;
                }
                break;
            case 720:
                // Ends the story only after every line of the final exchange has been shown. Until
                // then the phase stays at 720 and nothing else happens.
                if (s.lines.isEmpty()) endCullingEpilogueStory(s, level);
                break;
        }
    }

}
