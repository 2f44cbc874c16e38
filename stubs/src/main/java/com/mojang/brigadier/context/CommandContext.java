// Stand-in for Mojang brigadier's com.mojang.brigadier.context.CommandContext: the source, input and parsed arguments of a run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() { return source; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object v = arguments.get(name);
        if (v == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (clazz.isInstance(v)) return clazz.cast(v);
        // Unlike brigadier, which throws when the stored value is not already a Double, this stub
        // converts any Number; an Integer 3 comes back as 3.0.
        if (clazz == Double.class && v instanceof Number n) return clazz.cast(n.doubleValue());
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + v.getClass().getSimpleName() + ", not " + clazz);
    }
}
