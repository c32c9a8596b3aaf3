// Stand-in for Minecraft's class net.minecraft.commands.CommandSourceStack, written for this project.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

/**
 * Who runs a command: the output (a {@link CommandSource}), the entity if any, the permissions, the name and the
 * server. Success and failure messages both go to the output; failures are styled red.
 */
public class CommandSourceStack {
    /**
     * The game gives this and the entity error translatable messages; here they are fixed English
     * text.
     */
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType ERROR_NOT_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final CommandSource source;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final @Nullable Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, PermissionSet permissions, String textName, Component displayName,
                              MinecraftServer server, @Nullable Entity entity) {
        this(source, permissions, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, PermissionSet permissions, String textName, Component displayName,
                               MinecraftServer server, @Nullable Entity entity, boolean silent) {
        this.source = source;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withSource(CommandSource output) {
        return new CommandSourceStack(output, permissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withPermission(PermissionSet newPermissions) {
        return new CommandSourceStack(source, newPermissions, textName, displayName, server, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, permissions, textName, displayName, server, entity, true);
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    public Entity getEntityOrException() throws CommandSyntaxException {
        if (entity == null) throw ERROR_NOT_ENTITY.create();
        return entity;
    }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public boolean isPlayer() {
        return entity instanceof ServerPlayer;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * The game stores the level in the stack itself; here it is the entity's server level, else
     * the overworld.
     */
    public ServerLevel getLevel() {
        return entity != null && entity.level() instanceof ServerLevel level ? level : server.overworld();
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /**
     * Here informAdmins is ignored; the game also sends the message to operators when it is true
     * and the source accepts that.
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (!silent && source.acceptsSuccess()) source.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent && source.acceptsFailure()) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * The game sends this straight to the entity when it is a server player and does not check the
     * silent flag.
     */
    public void sendSystemMessage(Component message) {
        if (!silent) source.sendSystemMessage(message);
    }
}
