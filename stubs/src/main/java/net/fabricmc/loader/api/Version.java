// Stand-in for Fabric Loader's interface net.fabricmc.loader.api.Version, written for this project.
package net.fabricmc.loader.api;

/** A mod version; here just its text. */
public interface Version {
    String getFriendlyString();

    static Version of(String text) {
        return () -> text;
    }
}
