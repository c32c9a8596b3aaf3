package dev.pellano.editor.examples.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The class loader the client starts run the game in, as the loaders do: the game's classes (the stand-ins), the
 * starts and the mods are defined here from their class files, each transformed by the mixin configs that the mods
 * name as it is defined; everything else (the JDK, the mixin library, ASM and the other libraries) comes from the
 * parent. A start's main runs itself again inside one ({@link #relaunch}); the starts' tests get one as the JVM's
 * system class loader ({@code -Djava.system.class.loader}).
 */
public final class GameClassLoader extends URLClassLoader {
    /** Packages defined here: the game, the UI library, the loaders' and Paper's stand-ins and this project's own. */
    private static final List<String> GAME = List.of("net.minecraft.", "com.mojang.", "dev.oriel.", "net.fabricmc.",
            "net.neoforged.", "org.bukkit.", "io.papermc.", "dev.pellano.");
    private static volatile GameClassLoader current;
    private volatile IMixinTransformer transformer;
    /** The classes that a mixin changed as they were defined. */
    private final Set<String> transformed = new TreeSet<>();
    /** The mixin configs added. */
    private final List<Config> configs = new ArrayList<>();

    static {
        registerAsParallelCapable();
    }

    public GameClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
        current = this;
    }

    static GameClassLoader current() {
        return current;
    }

    /**
     * Runs the main class's {@code main} again inside a new game class loader, unless it already runs in one.
     * False when it does (the caller goes on), true when the run inside has ended.
     */
    public static boolean relaunch(Class<?> main, String[] args) throws Exception {
        if (main.getClassLoader() instanceof GameClassLoader) return false;
        var loader = new GameClassLoader(main.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Method inside = Class.forName(main.getName(), true, loader).getMethod("main", String[].class);
        inside.invoke(null, (Object) args);
        return true;
    }

    /**
     * The game class loader the caller runs in, with the mod's jar added and its mixin configs applied from now on:
     * the mixin environment is started (once), the configs are added and it goes to its default phase.
     */
    public static GameClassLoader withMod(Class<?> caller, Path jar, List<String> mixinConfigs) throws IOException {
        if (!(caller.getClassLoader() instanceof GameClassLoader loader))
            throw new IllegalStateException("the client starts run in a " + GameClassLoader.class.getName()
                    + " (run the start's main, or give -Djava.system.class.loader=" + GameClassLoader.class.getName() + ")");
        loader.addURL(jar.toUri().toURL());
        if (loader.transformer == null) MixinBootstrap.init();
        for (String config : mixinConfigs) Mixins.addConfiguration(config);
        for (Config config : Mixins.getConfigs()) if (!loader.configs.contains(config)) loader.configs.add(config);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("the mixin environment cannot change phase", failure);
        }
        loader.transformer = MixinGameService.transformer();
        return loader;
    }

    /**
     * Every target of the added mixin configs is loaded (as the mixin audit does) and must have been changed by its
     * mixins: a target loaded before the configs were added, or a mixin that did not apply, fails the start.
     * Returns one line that says what applied.
     */
    public String audit() {
        MixinEnvironment.getCurrentEnvironment().audit();
        List<String> lines = new ArrayList<>();
        for (Config config : configs) {
            Set<String> targets = config.getConfig().getTargets();
            for (String target : targets) {
                synchronized (transformed) {
                    if (!transformed.contains(target))
                        throw new IllegalStateException(config.getName() + ": " + target + " was not transformed");
                }
            }
            lines.add(config.getName() + " applied to " + targets.size() + " classes, no mixin skipped");
        }
        return String.join("; ", lines);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!game(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) throw new ClassNotFoundException(name);
                IMixinTransformer mixins = transformer;
                if (mixins != null) {
                    byte[] changed = mixins.transformClassBytes(name, name, bytes);
                    if (changed != bytes) {
                        synchronized (transformed) {
                            transformed.add(name);
                        }
                    }
                    bytes = changed;
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private static boolean game(String name) {
        if (name.startsWith(GameClassLoader.class.getPackageName() + ".")) return false;
        for (String prefix : GAME) if (name.startsWith(prefix)) return true;
        return false;
    }

    /** The class file of a class, from the mods' jars or the parent's class path; null when there is none. */
    byte[] classBytes(String name) {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException failure) {
            return null;
        }
    }
}
