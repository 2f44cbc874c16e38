// Stand-in for Mojang brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a parse or run error of a command.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message, String input, int cursor) {
        // Drops input and cursor, which brigadier keeps.
        super(message.getString(), null, true, false);
        this.message = message;
    }

    /** Host helper: an error at the reader's position. */
    public static CommandSyntaxException create(String text, StringReader reader) {
        return new CommandSyntaxException(new LiteralMessage(text), reader.getString(), reader.getCursor());
    }

}
