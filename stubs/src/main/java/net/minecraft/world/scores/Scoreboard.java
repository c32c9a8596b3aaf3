// Stand-in for Minecraft's class net.minecraft.world.scores.Scoreboard, written for this project.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jspecify.annotations.Nullable;

/** Teams by name and the team of each score holder (objectives and scores are not kept). */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public @Nullable PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    /** Adds a team; fails when the name is taken. */
    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team named '" + name + "' already exists");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        team.players.forEach(teamsByPlayer::remove);
        team.players.clear();
    }

    public Collection<String> getTeamNames() {
        return teams.keySet();
    }

    public Collection<PlayerTeam> getPlayerTeams() {
        return teams.values();
    }

    /** Puts the holder in the team, leaving any team it was in. */
    public boolean addPlayerToTeam(String holder, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.put(holder, team);
        if (old != null) old.players.remove(holder);
        team.players.add(holder);
        return true;
    }

    public @Nullable PlayerTeam getPlayersTeam(String holder) {
        return teamsByPlayer.get(holder);
    }
}
