/*
 * Runs a set of server-side powers for players who pass isEligible, which needs grade level 2 and
 * the Maruru technique. A power is picked either through handleMaruSkill, which turns a skill
 * number into an action index, or by calling handleAction directly. The powers are a
 * pseudo-creative toggle, teleporting across dimensions, erasing creatures in sight, copying the
 * offhand item, and opening an editor. Teleporting takes two steps: handleTeleportAction stores a
 * self flag in persistent data and sends the dimension list to the client, and the client's choice
 * comes back through handleTeleportToDimension. Forge event handlers keep pseudo-creative in force
 * on every tick, at login and on respawn, and register the /rjjkchaos tp command used by the
 * clickable chat link.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.network.ChaosHarmonyDimListPacket;
import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class ChaosHarmonyHandler {
    /**
     * handleMaruSkill divides skill numbers by this value and keeps the remainder, so only the
     * remainder picks the power.
     */
    public static final double SKILL_BASE = 11300D;
    /**
     * Slot numbers 15 to 19 are those remainders, mapped to action indexes 0 to 4 in
     * handleMaruSkill.
     */
    public static final int SLOT_PSEUDO_CREATIVE = 15;
    public static final int SLOT_TELEPORT = 16;
    public static final int SLOT_ERASE = 17;
    public static final int SLOT_COPY = 18;
    public static final int SLOT_IDLE_TRANSFIGURATION = 19;

    public static final double SKILL_COST = 2000;
    public static final int SKILL_COOLDOWN_TICKS = 40;

    public static final String PSEUDO_CREATIVE_KEY = "rjjk_pseudo_creative";
    private static final String TELEPORT_KEEPALIVE_KEY = "rjjk_chaos_teleport_keepalive";
    private static final String TELEPORT_SELF_KEY = "rjjk_chaos_teleport_self";
    /**
     * Radius in blocks for targetsInSight, used both to grow the search box and for the exact
     * distance check.
     */
    private static final double VIEW_RANGE = 64.0D;
    /**
     * Smallest dot product between the look vector and the direction to a target; 0.7 allows about
     * 45.6 degrees off centre.
     */
    private static final double VIEW_COS = 0.7D;

    /**
     * Action indexes 0 to 4 match the order of the SLOT_ constants; any other value does nothing.
     * Eligibility is checked before any branch, and the copy and editor branches also need
     * WorldTuningHandler.isActive. A return inside those case blocks ends the whole method.
     */
    public static void handleAction(ServerPlayer player, int action) {
        if (!isEligible(player)) {
            player.m_213846_(Component.m_237113_("[混沌调和] 需要选择马鲁鲁术式且成为超越特级咒术师才能使用。"));
            return;
        }
        switch (action) {
            case 0 -> togglePseudoCreative(player);
            case 1 -> handleTeleportAction(player);
            case 2 -> eraseInSight(player);
            case 3 -> {
                if (!WorldTuningHandler.isActive(player)) {
                    player.m_213846_(Component.m_237113_("[混沌调和:复制] 需要先吃下世界调律石才能使用这个技能。"));
                    return;
                }
                copyOffhandToMainhand(player);
            }
            case 4 -> {
                if (!WorldTuningHandler.isActive(player)) {
                    player.m_213846_(Component.m_237113_("[混沌调和:无为转变] 需要先吃下世界调律石才能使用这个技能。"));
                    return;
                }
                IdleTransfigurationHandler.openEditor(player);
            }
            default -> {
            }
        }
    }

    /**
     * Only records the self flag and sends the dimension list. The flag is stored now because the
     * teleport itself happens later, when the client answers through handleTeleportToDimension.
     */
    private static void handleTeleportAction(ServerPlayer player) {
        boolean self = player.m_6047_();
        player.getPersistentData().m_128379_(TELEPORT_SELF_KEY, self);
        openDimensionSelect(player);
    }

    /**
     * Picks a random column near the destination's spawn point, finds a place to stand there and
     * moves the player across. If the dimension does not resolve, the player gets a message and
     * nothing moves.
     */
    private static void teleportSelfToDimension(ServerPlayer player, ResourceLocation dim) {
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dim);
        ServerLevel dest = player.f_8924_.m_129880_(key);
        if (dest == null) {
            player.m_213846_(Component.m_237113_("[混沌调和:传送] 目标维度不存在，无法传送。"));
            return;
        }
        BlockPos spawn = dest.m_220360_();
        // 在出生点 ±4000 范围内随机横坐标，并检查落脚点。
        int range = 4000;
        // nextInt's upper bound is exclusive, so range + 1 makes both ends reachable. With spawn x
        // = 100, x lands in -3900..4100.
        int x = spawn.m_123341_() + ThreadLocalRandom.current().nextInt(-range, range + 1);
        int z = spawn.m_123343_() + ThreadLocalRandom.current().nextInt(-range, range + 1);
        int y = findStandingY(dest, x, z, spawn.m_123342_());
        // 落点低于维度最低高度时退回出生点高度。
        if (y < dest.m_141937_()) {
            y = spawn.m_123342_();
        }
        // Adding 0.5 centres the player on the block; x = 12 gives px = 12.5.
        double px = x + 0.5, pz = z + 0.5;
        teleportEntityAcross(player, dest, px, y, pz, player.m_146908_(), player.m_146909_());
        player.m_213846_(Component.m_237113_(String.format(
                "[混沌调和:传送] 已将你传送到 %s (%.0f, %d, %.0f)", dim, px, y, pz)));
    }

    // 从地表往下找到首个非空气、无流体、实心且不是排除方块的落脚面(返回其上方一格)，
    // 找不到就返回 fallback。
    private static int findStandingY(ServerLevel dest, int x, int z, int fallback) {
        // Scanning starts from the WORLD_SURFACE height of the column and moves down one block at
        // a time.
        int surface = dest.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
        // The loop stops while candidateY is still above the minimum height, so the lowest block
        // it tests is the one at the minimum height itself.
        for (int candidateY = surface; candidateY > dest.m_141937_(); candidateY--) {
            BlockPos below = new BlockPos(x, candidateY - 1, z);
            BlockState state = dest.m_8055_(below);
            if (!state.m_60795_() && state.m_60819_().m_76178_() && state.m_280296_()
                    && !state.m_60713_(Blocks.f_50752_)) {
                return candidateY;
            }
        }
        return fallback;
    }

    /**
     * Clears the stored "skill" value, then swaps any cooldown effect for a fresh 40-tick one with
     * no particles or icon. Only then does it work out the slot, so the cooldown is set even when
     * the slot matches no power.
     */
    public static void handleMaruSkill(ServerPlayer player, double skill) {
        player.getPersistentData().m_128347_("skill", 0D);
        player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
        player.m_147215_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), SKILL_COOLDOWN_TICKS, 0, false, false), null);
        // Math.round lets a remainder near a whole number count as that number. For example, 11316
        // % 11300 = 16, which is SLOT_TELEPORT, giving action 1; 11315.4 rounds to 15, which is
        // pseudo-creative.
        int slot = (int) Math.round(skill % SKILL_BASE);
        int action = switch (slot) {
            case SLOT_PSEUDO_CREATIVE -> 0;
            case SLOT_TELEPORT -> 1;
            case SLOT_ERASE -> 2;
            case SLOT_COPY -> 3;
            case SLOT_IDLE_TRANSFIGURATION -> 4;
            default -> -1;
        };
        if (action >= 0) {
            handleAction(player, action);
        }
    }

    public static boolean isEligible(Player player) {
        return RewardManager.getGradeLevel(player) == 2 && isMaruruTechnique(player);
    }

    private static boolean isMaruruTechnique(Player player) {
        return WorldTuningHandler.hasMaruruTechnique(player);
    }

    /**
     * A missing key reads as false, so the first use turns the mode on.
     */
    private static void togglePseudoCreative(ServerPlayer player) {
        if (!isEligible(player)) {
            return;
        }
        boolean active = player.getPersistentData().m_128471_(PSEUDO_CREATIVE_KEY);
        setPseudoCreative(player, !active);
    }

    /**
     * The key is written before the flags change, so onLivingTick and the login and clone handlers
     * see the same state. Turning it on also restores full health.
     */
    private static void setPseudoCreative(ServerPlayer player, boolean active) {
        player.getPersistentData().m_128379_(PSEUDO_CREATIVE_KEY, active);
        var abilities = player.m_150110_();
        if (active) {
            abilities.f_35934_ = true;
            abilities.f_35936_ = true;
            abilities.f_35937_ = true;
            player.m_21153_(player.m_21233_());
        } else {
            // When the mode is turned off, the flags are set back to match the game mode. Creative
            // and spectator keep their own flags, and the third flag stays true only in creative.
            // Any other mode clears all four flags the mode can touch.
            GameType gt = player.f_8941_.m_9290_();
            if (gt == GameType.CREATIVE || gt == GameType.SPECTATOR) {
                abilities.f_35934_ = true;
                abilities.f_35936_ = true;
                abilities.f_35937_ = gt == GameType.CREATIVE;
            } else {
                abilities.f_35934_ = false;
                abilities.f_35936_ = false;
                abilities.f_35937_ = false;
                abilities.f_35935_ = false;
            }
        }
        // Runs on both branches so the changed ability flags take effect for the player.
        player.m_6885_();
    }

    /**
     * Keeps pseudo-creative in force on every server tick while the key is set. If the player
     * loses eligibility, the mode is switched off, which clears the key, and later ticks then
     * return early.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        boolean active = player.getPersistentData().m_128471_(PSEUDO_CREATIVE_KEY);
        if (!active) {
            return;
        }
        if (!isEligible(player)) {
            setPseudoCreative(player, false);
            return;
        }
        var abilities = player.m_150110_();
        // Flags are forced back only when one was cleared elsewhere, so the update call does not
        // run on every tick.
        if (!abilities.f_35934_ || !abilities.f_35936_ || !abilities.f_35937_) {
            abilities.f_35934_ = true;
            abilities.f_35936_ = true;
            abilities.f_35937_ = true;
            player.m_6885_();
        }
        FoodData food = player.m_36324_();
        // Food level and saturation are both topped up to 20 as soon as either drops below 20.
        if (food.m_38702_() < 20 || food.m_38722_() < 20.0F) {
            food.m_38705_(20);
            food.m_38717_(20.0F);
        }
    }

    /**
     * Lists every loaded level's id and sends the list only to this player. The client's choice
     * comes back through handleTeleportToDimension.
     */
    private static void openDimensionSelect(ServerPlayer player) {
        List<ResourceLocation> dims = new ArrayList<>();
        for (ResourceKey<Level> key : player.f_8924_.m_129784_()) {
            dims.add(key.m_135782_());
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ChaosHarmonyDimListPacket(dims));
    }

    /**
     * The self flag is read and then removed, so each dimension list answers one request only. A
     * reply with no stored flag reads false and falls into the creature branch.
     */
    public static void handleTeleportToDimension(ServerPlayer player, ResourceLocation dim) {
        if (!isEligible(player)) {
            player.m_213846_(Component.m_237113_("[混沌调和] 需要选择马鲁鲁术式且成为超越特级咒术师才能使用。"));
            return;
        }
        boolean self = player.getPersistentData().m_128471_(TELEPORT_SELF_KEY);
        player.getPersistentData().m_128473_(TELEPORT_SELF_KEY);
        if (self) {
            teleportSelfToDimension(player, dim);
            return;
        }
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dim);
        ServerLevel dest = player.f_8924_.m_129880_(key);
        // In the creature branch an unknown dimension is dropped without a message, unlike the
        // self branch.
        if (dest == null) {
            return;
        }

        List<LivingEntity> targets = targetsInSight(player);
        if (targets.isEmpty()) {
            player.m_213846_(Component.m_237113_(String.format(
                    "[混沌调和] %s 视线内没有可传送的非玩家生物", dim)));
            return;
        }

        // Each target keeps its x and z and is placed one block above the destination's
        // WORLD_SURFACE height at that column.
        for (LivingEntity target : targets) {
            double x = target.m_20185_();
            double z = target.m_20189_();
            int y = dest.m_6924_(Heightmap.Types.WORLD_SURFACE, (int) Math.floor(x), (int) Math.floor(z));
            Entity arrived = teleportEntityAcross(target, dest, x, y + 1.0, z, target.m_146908_(), target.m_146909_());
            if (arrived instanceof Mob mob) {
                // The mob that arrives (for a non-player, a new copy in the destination) is kept
                // from despawning, and the keepalive flag is written into its persistent data.
                mob.m_21530_();
                mob.getPersistentData().m_128379_(TELEPORT_KEEPALIVE_KEY, true);
            }
        }

        // The reported coordinates come from the first target, with the height worked out the same
        // way as in the loop.
        LivingEntity first = targets.get(0);
        double fx = first.m_20185_();
        double fz = first.m_20189_();
        int fy = dest.m_6924_(Heightmap.Types.WORLD_SURFACE, (int) Math.floor(fx), (int) Math.floor(fz)) + 1;
        MutableComponent coords = Component.m_237113_(String.format(
                "[混沌调和] 已将 %d 个生物传送到 %s, 最终坐标: %.1f, %d, %.1f  ", targets.size(), dim, fx, fy, fz));
        // The link runs /rjjkchaos tp with the same dimension and coordinates. That command is
        // handled by teleportPlayerToDim, which checks eligibility again.
        Component jump = Component.m_237113_("传送")
                .m_130938_(style -> style.m_178520_(0x5555FF)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/rjjkchaos tp " + dim + " " + fx + " " + fy + " " + fz))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("点击传送到此坐标, 寻找被传送的生物"))));
        player.m_213846_(coords.m_7220_(jump));
    }

    /**
     * Moves any entity to an exact position in another dimension through a Forge ITeleporter. It
     * returns what changeDimension returns, which callers treat as the entity that arrived.
     */
    private static Entity teleportEntityAcross(Entity entity, ServerLevel dest, double x, double y, double z,
                                               float yaw, float pitch) {
        return entity.changeDimension(dest, new ITeleporter() {
            @Override
            public boolean isVanilla() {
                return false;
            }

            @Override
            public PortalInfo getPortalInfo(Entity portalEntity, ServerLevel destWorld,
                    Function<ServerLevel, PortalInfo> defaultPortalInfo) {
                // The portal info carries the given position and angles, so the target is placed
                // exactly there and no search is made.
                return new PortalInfo(new Vec3(x, y, z), Vec3.f_82478_, yaw, pitch);
            }

            @Override
            public Entity placeEntity(Entity placedEntity, ServerLevel currentWorld, ServerLevel destWorld,
                    float newYaw, Function<Boolean, Entity> repositionEntity) {
                // Uses the default placement callback passed in, with the argument true, and
                // returns its entity.
                return repositionEntity.apply(true);
            }
        });
    }

    private static void eraseInSight(ServerPlayer player) {
        for (LivingEntity target : targetsInSight(player)) {
            // 清空生物 persistentData 中的所有键，然后移除生物。
            var persist = target.getPersistentData();
            // The keys are copied into a list first so that removing them does not change the set
            // being looped over.
            List<String> keys = new ArrayList<>(persist.m_128431_());
            for (String key : keys) {
                persist.m_128473_(key);
            }
            target.m_142687_(Entity.RemovalReason.DISCARDED);
        }
    }

    /**
     * Works only when the main hand is empty and the offhand holds something. The main hand gets a
     * copy of the offhand stack, so the two hands do not share one stack and the offhand stays as
     * it was.
     */
    private static void copyOffhandToMainhand(ServerPlayer player) {
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        if (!main.m_41619_()) {
            player.m_213846_(Component.m_237113_("[混沌调和:复制] 主手不是空手，无法复制。"));
            return;
        }
        if (off.m_41619_()) {
            player.m_213846_(Component.m_237113_("[混沌调和:复制] 副手没有物品可复制。"));
            return;
        }
        player.m_21008_(InteractionHand.MAIN_HAND, off.m_41777_());
        player.m_213846_(Component.m_237113_("[混沌调和:复制] 已把副手的物品复制到主手。"));
    }

    /**
     * Finds non-player living entities the player can see. Each must be within VIEW_RANGE, inside
     * the cone set by VIEW_COS, and have a clear line of sight. Results keep the order the level
     * returns them in.
     */
    private static List<LivingEntity> targetsInSight(ServerPlayer player) {
        List<LivingEntity> result = new ArrayList<>();
        Vec3 view = player.m_20252_(1.0F).m_82541_();
        Vec3 eye = player.m_20299_(1.0F);
        AABB box = player.m_20191_().m_82400_(VIEW_RANGE);
        for (Entity entity : player.m_9236_().m_6249_(player, box, candidate -> candidate instanceof LivingEntity && !(candidate instanceof Player))) {
            LivingEntity living = (LivingEntity) entity;
            // The box grown by VIEW_RANGE is a cube, so this distance check drops entities in its
            // corners that are more than 64 blocks away.
            if (player.m_20270_(living) > VIEW_RANGE) {
                continue;
            }
            Vec3 to = living.m_20299_(1.0F).m_82546_(eye).m_82541_();
            // Both vectors are normalised, so the dot product is the cosine of the angle. A target
            // straight ahead gives 1 and is kept; one at 90 degrees gives 0 and is skipped.
            if (view.m_82526_(to) < VIEW_COS) {
                continue;
            }
            if (!player.m_142582_(living)) {
                continue;
            }
            result.add(living);
        }
        return result;
    }

    /**
     * Registers /rjjkchaos tp <dim> <x> <y> <z> with no permission check on the node. Whether the
     * player may use it is decided inside teleportPlayerToDim.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("rjjkchaos")
                .then(Commands.m_82127_("tp")
                        .then(Commands.m_82129_("dim", ResourceLocationArgument.m_106984_())
                                .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                                                .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                                                        .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                                                                .executes(ChaosHarmonyHandler::teleportPlayerToDim)))))));
    }

    /**
     * Returns 1 only when the source is an eligible player and the dimension resolves; any other
     * case returns 0 without a message. The player keeps their current yaw and pitch.
     */
    private static int teleportPlayerToDim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            if (!isEligible(player)) {
                return 0;
            }
            ResourceLocation dim = ResourceLocationArgument.m_107011_(ctx, "dim");
            double x = DoubleArgumentType.getDouble(ctx, "x");
            double y = DoubleArgumentType.getDouble(ctx, "y");
            double z = DoubleArgumentType.getDouble(ctx, "z");
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dim);
            ServerLevel dest = player.f_8924_.m_129880_(key);
            if (dest == null) {
                return 0;
            }
            teleportEntityAcross(player, dest, x, y, z, player.m_146908_(), player.m_146909_());
            return 1;
        }
        return 0;
    }

    /**
     * The key is kept in persistent data, so the ability flags and full health are applied again
     * when the player logs in.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.getPersistentData().m_128471_(PSEUDO_CREATIVE_KEY)) {
            setPseudoCreative(player, true);
        }
    }

    /**
     * The flag is read from the old player entity. setPseudoCreative then writes the key onto the
     * new entity, so the mode carries over to the clone.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getOriginal().getPersistentData().m_128471_(PSEUDO_CREATIVE_KEY)) {
            setPseudoCreative(player, true);
        }
    }
}
