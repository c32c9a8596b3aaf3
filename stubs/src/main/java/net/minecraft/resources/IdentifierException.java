// Stand-in for Minecraft's class net.minecraft.resources.IdentifierException, written for this project.
package net.minecraft.resources;

/** Thrown when text is not a valid namespaced id. */
public class IdentifierException extends RuntimeException {
    public IdentifierException(String message) {
        super(message);
    }
}
