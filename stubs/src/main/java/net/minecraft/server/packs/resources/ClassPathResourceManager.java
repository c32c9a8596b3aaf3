// Stand-in for Minecraft's resource loading (net.minecraft.server.packs.resources), written for this project.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * Resources of one pack type served from a class loader: {@code ns:path} is the class-path file
 * {@code assets/ns/path} (client resources) or {@code data/ns/path} (server data). Listing walks every such root on the
 * class path (directories and jars). The game's sound files are not served: a client resource
 * {@code minecraft:sounds/...ogg} that the class path lacks is a blank placeholder ({@link BlankSound}).
 */
public final class ClassPathResourceManager implements ResourceManager {
    private final ClassLoader loader;
    private final String packDirectory;

    /** The client resources of the class loader. */
    public ClassPathResourceManager(ClassLoader loader) {
        this(loader, PackType.CLIENT_RESOURCES);
    }

    public ClassPathResourceManager(ClassLoader loader, PackType type) {
        this.loader = loader;
        this.packDirectory = type.getDirectory();
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        String path = packDirectory + "/" + id.getNamespace() + "/" + id.getPath();
        URL url = loader.getResource(path);
        if (url == null && packDirectory.equals("assets") && id.getNamespace().equals("minecraft")
                && id.getPath().startsWith("sounds/") && id.getPath().endsWith(".ogg"))
            return Optional.of(new Resource("placeholder", () -> new ByteArrayInputStream(BlankSound.ogg())));
        if (url == null) return Optional.empty();
        return Optional.of(new Resource(pack(url, path), url::openStream));
    }

    @Override
    public Map<Identifier, Resource> listResources(String directory, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        Enumeration<URL> roots;
        try {
            roots = loader.getResources(packDirectory);
        } catch (IOException e) {
            return out;
        }
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            try {
                walk(root, directory, filter, out);
            } catch (IOException | URISyntaxException | RuntimeException e) {
                // A root that cannot be listed adds nothing.
            }
        }
        return out;
    }

    private void walk(URL root, String directory, Predicate<Identifier> filter, Map<Identifier, Resource> out)
            throws IOException, URISyntaxException {
        URI uri = root.toURI();
        if (uri.getScheme().equals("jar")) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            }
            scan(fs.getPath("/" + packDirectory), directory, filter, out);
        } else {
            scan(Path.of(uri), directory, filter, out);
        }
    }

    private void scan(Path top, String directory, Predicate<Identifier> filter, Map<Identifier, Resource> out)
            throws IOException {
        if (!Files.isDirectory(top)) return;
        try (Stream<Path> namespaces = Files.list(top)) {
            for (Path ns : namespaces.toList()) {
                Path dir = ns.resolve(directory);
                if (!Files.isDirectory(dir)) continue;
                String namespace = ns.getFileName().toString().replace("/", "");
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(Files::isRegularFile).toList()) {
                        String path = ns.relativize(file).toString().replace('\\', '/');
                        Identifier id = Identifier.tryParse(namespace + ":" + path);
                        if (id == null || out.containsKey(id) || !filter.test(id)) continue;
                        Optional<Resource> resource = getResource(id);
                        resource.ifPresent(r -> out.put(id, r));
                    }
                }
            }
        }
    }

    /**
     * The pack id given to each resource is its class-path root's URL text, which is the resource
     * URL without its own path, rather than a pack name as the game gives.
     */
    private static String pack(URL url, String path) {
        String text = url.toString();
        return text.endsWith(path) ? text.substring(0, text.length() - path.length()) : text;
    }
}
