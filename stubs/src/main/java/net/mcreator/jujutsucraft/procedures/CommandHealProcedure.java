// Stand-in for the base mod's net.mcreator.jujutsucraft.procedures.CommandHealProcedure: only the members this mod calls.
package net.mcreator.jujutsucraft.procedures;

import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;

public class CommandHealProcedure {
	public static void execute(CommandContext<CommandSourceStack> arguments) {
	}
}
