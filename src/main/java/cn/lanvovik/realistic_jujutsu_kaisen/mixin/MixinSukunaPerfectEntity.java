/*
 * Injects at the start of the Sukuna entity's name getter. When no custom name is set, it returns
 * a translatable name chosen by the runtime subclass, which cancels the original method. The
 * subclass checks run in a fixed order. Any other Sukuna instance falls through to the flawless
 * name.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectFifthNerfEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectThirdNerfEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaYutaUnstableEntity;

import net.mcreator.jujutsucraft.entity.SukunaPerfectEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 未设置自定义名称时，按 {@link SukunaPerfectEntity} 的具体子类返回可翻译的显示名
 * （{@code entity.realistic_jujutsu_kaisen.sukuna_*} 键）。
 */
@Mixin(value = SukunaPerfectEntity.class, remap = false)
public abstract class MixinSukunaPerfectEntity extends LivingEntity {

    /**
     * Exists only so the mixin can extend LivingEntity and call its members. It takes the type and
     * level that LivingEntity's constructor requires.
     */
    protected MixinSukunaPerfectEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Inject(method = "m_5446_", at = @At("HEAD"), cancellable = true, remap = false)
    private void rjjk$displayName(CallbackInfoReturnable<Component> cir) {
        // A non-null custom name returns without setting a value, so the original method runs and
        // the custom name is still shown.
        if (this.m_7770_() != null) return;
        // The cast to Object is needed because the mixin class is not related to these entity
        // classes at compile time. At runtime `this` is the Sukuna entity. Each setReturnValue on
        // this cancellable injection also skips the original body.
        if ((Object) this instanceof SukunaPerfectThirdNerfEntity) {
            cir.setReturnValue(Component.m_237115_("entity.realistic_jujutsu_kaisen.sukuna_perfect_third_nerf"));
        } else if ((Object) this instanceof SukunaPerfectFifthNerfEntity) {
            cir.setReturnValue(Component.m_237115_("entity.realistic_jujutsu_kaisen.sukuna_perfect_fifth_nerf"));
        } else if ((Object) this instanceof SukunaYutaUnstableEntity) {
            cir.setReturnValue(Component.m_237115_("entity.realistic_jujutsu_kaisen.sukuna_yuta_unstable"));
        } else {
            // 其余宿傩实体统一显示为完美宿傩。
            cir.setReturnValue(Component.m_237115_("entity.realistic_jujutsu_kaisen.sukuna_perfect_flawless"));
        }
    }
}
