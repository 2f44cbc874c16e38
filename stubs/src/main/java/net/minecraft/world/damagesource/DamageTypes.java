// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes: the vanilla damage type keys this mod uses, with their types registered.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;

public final class DamageTypes {
    private DamageTypes() {}

    public static final ResourceKey<DamageType> f_268468_ = register("in_fire", "inFire", 0.1F);
    public static final ResourceKey<DamageType> f_268450_ = register("lightning_bolt", "lightningBolt", 0.1F);
    public static final ResourceKey<DamageType> f_268546_ = register("on_fire", "onFire", 0.0F);
    public static final ResourceKey<DamageType> f_268612_ = register("in_wall", "inWall", 0.0F);
    public static final ResourceKey<DamageType> f_268722_ = register("drown", "drown", 0.0F);
    public static final ResourceKey<DamageType> f_268724_ = register("fell_out_of_world", "outOfWorld", 0.0F);
    public static final ResourceKey<DamageType> f_268433_ = register("generic", "generic", 0.0F);
    public static final ResourceKey<DamageType> f_268515_ = register("magic", "magic", 0.0F);
    public static final ResourceKey<DamageType> f_268493_ = register("wither", "wither", 0.0F);
    public static final ResourceKey<DamageType> f_268464_ = register("mob_attack", "mob", 0.1F);
    public static final ResourceKey<DamageType> f_268566_ = register("player_attack", "player", 0.1F);
    public static final ResourceKey<DamageType> f_268556_ = register("thorns", "thorns", 0.1F);
    public static final ResourceKey<DamageType> f_286979_ = register("generic_kill", "genericKill", 0.0F);

    static {
        // Other types (the mod's own) are data in the game: data/<ns>/damage_type/<path>.json on the classpath.
        BuiltInRegistries.DAMAGE_TYPE.setDataLoader(DamageTypes::load);
        // The vanilla tag contents (data/minecraft/tags/damage_type) for the types held here.
        bind(DamageTypeTags.f_268745_, f_268468_, f_268546_);
        bind(DamageTypeTags.f_268490_, f_268546_, f_268612_, f_268722_, f_268433_, f_268493_, f_268515_, f_268724_, f_286979_);
    }

    @SafeVarargs
    private static void bind(net.minecraft.tags.TagKey<DamageType> tag, ResourceKey<DamageType>... keys) {
        for (ResourceKey<DamageType> k : keys) BuiltInRegistries.DAMAGE_TYPE.bindTag(tag, BuiltInRegistries.DAMAGE_TYPE.m_6246_(k));
    }

    /**
     * Registers vanilla types into a global registry; in the game these keys name data-driven
     * entries of the level's registry.
     */
    private static ResourceKey<DamageType> register(String id, String msgId, float exhaustion) {
        ResourceLocation loc = new ResourceLocation("minecraft", id);
        BuiltInRegistries.DAMAGE_TYPE.register(loc, new DamageType(msgId, exhaustion));
        return ResourceKey.m_135785_(Registries.DAMAGE_TYPE, loc);
    }

    private static DamageType load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/damage_type/" + id.m_135815_() + ".json";
        try (java.io.InputStream in = DamageTypes.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return null;
            String json = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher msg = java.util.regex.Pattern.compile("\"message_id\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
            // Only message_id and exhaustion are read, by pattern, defaulting to the path and 0;
            // the game's codec also reads scaling, effects and death message type.
            java.util.regex.Matcher ex = java.util.regex.Pattern.compile("\"exhaustion\"\\s*:\\s*([-+0-9.eE]+)").matcher(json);
            return new DamageType(msg.find() ? msg.group(1) : id.m_135815_(), ex.find() ? Float.parseFloat(ex.group(1)) : 0.0F);
        } catch (java.io.IOException | NumberFormatException e) {
            return null;
        }
    }

    /** Host method: makes sure the vanilla damage types are in the registry. */
    public static void bootstrap() {}
}
