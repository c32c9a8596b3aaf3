// Stand-in for Minecraft's class net.minecraft.world.scores.PlayerTeam, written for this project.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** A scoreboard team: its name and the score holder names in it. */
public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getPlayers() {
        return Collections.unmodifiableSet(players);
    }
}
