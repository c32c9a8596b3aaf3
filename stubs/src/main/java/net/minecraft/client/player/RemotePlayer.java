// Stand-in for Minecraft's class net.minecraft.client.player.RemotePlayer, written for this project.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.GameType;
import org.jspecify.annotations.Nullable;

/** Another player seen by this client; its game mode is unknown. */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public @Nullable GameType gameMode() {
        return null;
    }
}
