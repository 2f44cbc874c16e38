/*
 * Extends the GameRules.Category enum during class initialization with one more constant named
 * JJKR, created without a constructor through Unsafe. The new object gets its enum name and
 * ordinal written into Enum's fields and a description key written into the category's first
 * String field. It is then appended to a copy of the enum's static array-of-self field, and that
 * copy replaces the old array. If either field is missing, the method returns without adding
 * anything; reflection failures abort class initialization with a RuntimeException.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import net.minecraft.world.level.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import sun.misc.Unsafe;

/**
 * <p>After {@code GameRules.Category} is initialized, creates an extra {@code JJKR} enum
 * constant through {@code sun.misc.Unsafe} and appends it to the enum's values array.</p>
 */
@Mixin(GameRules.Category.class)
public abstract class MixinGameRulesCategory {

	private MixinGameRulesCategory() {}

	@Inject(method = "<clinit>", at = @At("RETURN"))
	private static void rjjk$addJjkrCategory(CallbackInfo ci) {
		try {
			Class<?> categoryClass = GameRules.Category.class;
			Unsafe unsafe = getUnsafe();
			Object jjkr = unsafe.allocateInstance(categoryClass);
			// Enum name and ordinal
			for (Field f : Enum.class.getDeclaredFields()) {
				if (f.getType() == String.class) {
					unsafe.putObject(jjkr, unsafe.objectFieldOffset(f), "JJKR");
				} else if (f.getType() == int.class) {
					unsafe.putInt(jjkr, unsafe.objectFieldOffset(f), 7);
				}
			}
			// Description id: first String field of the category
			Field desc = null;
			// Takes the first declared String field, so field declaration order decides where the
			// description key lands.
			for (Field f : categoryClass.getDeclaredFields()) {
				if (f.getType() == String.class) { desc = f; break; }
			}
			if (desc == null) return;
			unsafe.putObject(jjkr, unsafe.objectFieldOffset(desc), "gamerule.category.jjkr");
			Field valuesField = null;
			for (Field f : categoryClass.getDeclaredFields()) {
				if (f.getType().isArray() && f.getType().getComponentType() == categoryClass) {
					valuesField = f; break;
				}
			}
			if (valuesField == null) return;
			valuesField.setAccessible(true);
			Object old = valuesField.get(null);
			int oldLen = Array.getLength(old);
			Object neu = Array.newInstance(categoryClass, oldLen + 1);
			for (int i = 0; i < oldLen; i++) Array.set(neu, i, Array.get(old, i));
			Array.set(neu, oldLen, jjkr);
			long offset = unsafe.staticFieldOffset(valuesField);
			Object base = unsafe.staticFieldBase(valuesField);
			// Writing at the static base and offset through Unsafe replaces the array even though
			// the field is final, which a plain reflective set would reject.
			unsafe.putObject(base, offset, neu);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Failed to add JJKR gamerule category", e);
		}
	}

	private static Unsafe getUnsafe() throws ReflectiveOperationException {
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (Unsafe) f.get(null);
	}
}
