// Stand-in for Minecraft's class net.minecraft.core.particles.ParticleTypes, written for this project.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

/** Particle options, kept as the particle type's id (no particle is ever shown here). */
public final class ParticleTypes {
    public static final Codec<Identifier> CODEC = Identifier.CODEC.xmap(id -> id, id -> id);

    private ParticleTypes() {}
}
