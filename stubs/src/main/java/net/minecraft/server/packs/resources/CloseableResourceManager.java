// Stand-in for Minecraft's interface net.minecraft.server.packs.resources.CloseableResourceManager, written for this project.
package net.minecraft.server.packs.resources;

/** The resource manager of a finished data reload (passed to reload callbacks; nothing is read from it here). */
public interface CloseableResourceManager extends AutoCloseable {
    @Override
    void close();
}
