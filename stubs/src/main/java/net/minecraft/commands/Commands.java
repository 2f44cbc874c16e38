// Stand-in for Minecraft 1.20.1's net.minecraft.commands.Commands: the server's command dispatcher and node builders.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Host constructor: an empty tree (no vanilla commands); RegisterCommandsEvent fills it. */
    public Commands() {}

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return LiteralArgumentBuilder.literal(name); }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** performPrefixedCommand: strips the slash. */
    public int m_230957_(CommandSourceStack source, String command) {
        return m_242611_(dispatcher.parse(command.startsWith("/") ? command.substring(1) : command, source), command);
    }

    /** performCommand: posts Forge's CommandEvent (cancel stops the command), then runs it; errors go to the source. */
    public int m_242611_(ParseResults<CommandSourceStack> parse, String command) {
        CommandEvent event = new CommandEvent(parse);
        if (MinecraftForge.EVENT_BUS.post(event)) return 0;
        try {
            if (event.getException() != null) throw event.getException();
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            parse.getContext().getSource().m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (Throwable e) {
            parse.getContext().getSource().m_81352_(Component.m_237113_(String.valueOf(e.getMessage())));
            return 0;
        }
    }
}
