// Stand-in for Paper's interface io.papermc.paper.command.brigadier.CommandSourceStack, written for this project.
package io.papermc.paper.command.brigadier;

/** Paper's source type of brigadier commands registered by plugins (the project only names the type). */
public interface CommandSourceStack {
}
