// Stand-in for FML's annotation net.neoforged.fml.common.Mod, written for this project.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

/** Marks a mod's entry class; the value is the mod id from neoforge.mods.toml. The loader constructs the class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    /** The sides on which the loader constructs the class (both unless given). */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
