// Stand-in for Minecraft's interface net.minecraft.world.level.storage.WorldData, written for this project (as a class).
package net.minecraft.world.level.storage;

import java.util.UUID;
import org.jspecify.annotations.Nullable;

/** The server's world data: the world spawn and the single-player owner's UUID (null on a dedicated server). */
public class WorldData implements LevelData {
    private RespawnData respawnData = RespawnData.DEFAULT;
    private @Nullable UUID singlePlayerUUID;

    @Override
    public RespawnData getRespawnData() {
        return respawnData;
    }

    public void setSpawn(RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    public @Nullable UUID getSinglePlayerUUID() {
        return singlePlayerUUID;
    }

    public void setSinglePlayerUUID(@Nullable UUID uuid) {
        this.singlePlayerUUID = uuid;
    }
}
