/*
 * Serves as the mixin library's service, backed by whichever GameClassLoader was constructed last.
 * Class lookups, resources and raw class files go through that loader. The library hands over a
 * transformer factory through offer, and transformer() later builds one transformer from it, which
 * GameClassLoader.withMod installs after moving the environment from PREINIT through INIT to
 * DEFAULT. So offer must come before the first transformer() call. Global properties sit in one
 * static map keyed by plain names, shared by every instance.
 */
package dev.pellano.editor.examples.launch;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterDefault;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * The mixin library's service for the {@link GameClassLoader}, as a loader gives one: classes and class files come
 * from the game class loader, the side is the client, and the transformer the library offers is handed to the loader.
 * The library finds it (as service, its bootstrap and its global properties) through META-INF/services.
 */
public final class MixinGameService implements IMixinService, IMixinServiceBootstrap, IGlobalPropertyService,
        IClassProvider, IClassBytecodeProvider {
    /**
     * Shared by all instances and keyed by name, so any two keys with the same name reach one
     * entry; as a ConcurrentHashMap it rejects null values with a NullPointerException.
     */
    private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<>();
    /**
     * Written by offer and read by transformer(); volatile so a factory offered on one thread is
     * seen on another.
     */
    private static volatile IMixinTransformerFactory factory;
    /**
     * Read and written only inside the synchronized transformer(), which is enough to publish it
     * safely.
     */
    private static IMixinTransformer transformer;
    private final ReEntranceLock lock = new ReEntranceLock(1);

    /**
     * Record equality compares the name, so a fresh Key from resolveKey finds values stored under
     * an earlier one. The property methods cast to Key, so a key made elsewhere fails with
     * ClassCastException.
     */
    private record Key(String name) implements IPropertyKey {
    }

    /** The transformer made by the factory the library offered (one for the JVM). */
    static synchronized IMixinTransformer transformer() {
        // Built on the first call only; later calls return that same transformer even if offer has
        // stored another factory since.
        if (transformer == null) {
            if (factory == null) throw new IllegalStateException("the mixin library offered no transformer");
            transformer = factory.createTransformer();
        }
        return transformer;
    }

    /**
     * Null until a GameClassLoader is constructed; each constructor call replaces it.
     */
    private static GameClassLoader loader() {
        return GameClassLoader.current();
    }

    @Override public String getName() { return "GameClassLoader"; }
    @Override public String getServiceClassName() { return MixinGameService.class.getName(); }
    @Override public void bootstrap() { }
    /**
     * The service counts as usable only once a game class loader exists.
     */
    @Override public boolean isValid() { return loader() != null; }
    @Override public void prepare() { }
    @Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }

    @Override
    public void offer(IMixinInternal internal) {
        // Anything offered that is not a transformer factory is ignored; a later factory replaces
        // an earlier one.
        if (internal instanceof IMixinTransformerFactory offered) factory = offered;
    }

    @Override public void init() { }
    @Override public void beginPhase() { }
    @Override public void checkEnv(Object bootSource) { }
    @Override public ReEntranceLock getReEntranceLock() { return lock; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    /**
     * Null here means no transformer provider, class tracker or audit trail is supplied.
     */
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }
    @Override public String getSideName() { return "CLIENT"; }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
    /**
     * Accepts class files from Java 8 up to Java 25.
     */
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_25; }
    @Override public ILogger getLogger(String name) { return new LoggerAdapterDefault(name); }

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        // The cast is unchecked, so a stored value of another type fails only where the caller
        // uses it as T.
        return (T) PROPERTIES.get(((Key) key).name());
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        PROPERTIES.put(((Key) key).name(), value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) PROPERTIES.getOrDefault(((Key) key).name(), defaultValue);
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        // If the key is absent and the default is null, String.valueOf yields the text "null".
        return String.valueOf(PROPERTIES.getOrDefault(((Key) key).name(), defaultValue));
    }

    @Override public URL[] getClassPath() { return new URL[0]; }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // Defines and initializes the class through the game class loader, so a mixin target gets
        // its mixins applied.
        return Class.forName(name, true, loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        // Agent classes come from this service's own loader, not the game class loader.
        return Class.forName(name, initialize, MixinGameService.class.getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException {
        return getClassNode(name, runTransformers, 0);
    }

    /** The class file as the game class loader would define it before any mixin. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException {
        // Names may arrive in slash form and are turned into dotted form for classBytes. The bytes
        // are read straight from the resource, so runTransformers has no effect.
        byte[] bytes = loader().classBytes(name.replace('/', '.'));
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        // Both shorter overloads pass 0 here, which makes ASM parse the whole class, code and
        // debug information included.
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }
}
