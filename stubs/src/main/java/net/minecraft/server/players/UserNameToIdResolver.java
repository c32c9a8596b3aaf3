// Stand-in for Minecraft's interface net.minecraft.server.players.UserNameToIdResolver, written for this project (as a class).
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** The names and UUIDs of players seen before, held in memory; nothing is looked up online. */
public class UserNameToIdResolver {
    private final Map<UUID, NameAndId> byId = new LinkedHashMap<>();

    public void add(NameAndId entry) {
        byId.put(entry.id(), entry);
    }

    public Optional<NameAndId> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<NameAndId> get(String name) {
        return byId.values().stream().filter(entry -> entry.name().equalsIgnoreCase(name)).findFirst();
    }
}
