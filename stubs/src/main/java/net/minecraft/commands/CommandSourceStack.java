// Stand-in for Minecraft 1.20.1's net.minecraft.commands.CommandSourceStack: who runs a command, where, with which permission.
package net.minecraft.commands;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    @Nullable private final Entity entity;
    @Nullable private final ServerLevel level;
    @Nullable private final MinecraftServer server;

    /** Host constructor (the game's also takes position, rotation, names and the output). */
    public CommandSourceStack(@Nullable Entity entity, @Nullable ServerLevel level, @Nullable MinecraftServer server, int permissionLevel) {
        // Permission level is dropped; the game keeps it for checks.
        this.entity = entity;
        this.level = level;
        this.server = server;
    }

    /** getEntity */
    @Nullable
    public Entity m_81373_() { return entity; }

    /** sendFailure: the text goes to the entity, as the game sends it to the source. */
    public void m_81352_(Component message) {
        if (entity != null) entity.m_213846_(message);
    }
}
