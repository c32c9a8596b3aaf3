// Stand-in for Mojang's brigadier interface com.mojang.brigadier.exceptions.CommandExceptionType, written for this project.
package com.mojang.brigadier.exceptions;

/** Marks the kind of a CommandSyntaxException. */
public interface CommandExceptionType {
}
