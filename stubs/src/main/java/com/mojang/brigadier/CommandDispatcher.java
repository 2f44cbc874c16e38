// Stand-in for Mojang brigadier's com.mojang.brigadier.CommandDispatcher: a real (small) dispatcher of literal and argument nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return (LiteralCommandNode<S>) root.getChild(build.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    /** Walks the tree word by word: literals are tried before arguments; a node the source may not use is skipped. */
    public ParseResults<S> parse(StringReader reader, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            CommandNode<S> matched = null;
            // Brigadier keeps the child parse that reads furthest, trying arguments only when no
            // literal equals the next word; here the first child that parses wins, literals first.
            for (CommandNode<S> child : ordered(node)) {
                if (!child.canUse(source)) continue;
                int start = reader.getCursor();
                CommandContextBuilder<S> attempt = new CommandContextBuilder<>(source);
                try {
                    child.parse(reader, attempt);
                    if (reader.canRead() && reader.peek() != ' ') throw CommandSyntaxException.create("Expected whitespace to end one argument", reader);
                    attempt.getArguments().forEach(context::withArgument);
                    matched = child;
                    break;
                } catch (CommandSyntaxException e) {
                    // Errors gather over every depth and failed child, whereas brigadier keeps
                    // only the final level's, so execute's single-error branch counts them all.
                    errors.put(child, e);
                    reader.setCursor(start);
                }
            }
            if (matched == null) break;
            context.withNode(matched);
            context.withCommand(matched.getCommand());
            node = matched;
            if (reader.canRead()) reader.skip();
        }
        return new ParseResults<>(context, reader, errors);
    }

    private List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) out.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) out.add(c);
        return out;
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getNodes().isEmpty()) throw CommandSyntaxException.create("Unknown command", reader);
            throw CommandSyntaxException.create("Incorrect argument for command", reader);
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) throw CommandSyntaxException.create("Unknown or incomplete command", reader);
        return command.run(parse.getContext().build(reader.getString()));
    }
}
