/*
 * Builds the vault file path from a system-property override or else from the per-OS user data
 * folder, ending in vault.json.
 */
package dev.pellano.editor.vault;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

/** Chooses the world-independent location of the vault file. */
public final class VaultPaths {
	private VaultPaths() {}

	public static Path file() {
		return resolve(
				System.getProperty("cadeditor.vault.dir"),
				System.getProperty("os.name"),
				System.getProperty("user.home"),
				System.getenv());
	}

	/**
	 * Example with home /home/a: the override vaults gives /home/a/vaults/vault.json with no
	 * cadeditor folder. On Linux without XDG_DATA_HOME the result is
	 * /home/a/.local/share/cadeditor/vault.json.
	 */
	static Path resolve(String override, String os, String home, Map<String, String> env) {
		if (override != null && !override.isBlank()) {
			Path path = Path.of(override);
			if (!path.isAbsolute()) path = Path.of(home).resolve(path);
			return path.toAbsolutePath().normalize().resolve("vault.json");
		}
		String name = os.toLowerCase(Locale.ROOT);
		Path root;
		if (name.startsWith("windows")) {
			String appData = env.get("APPDATA");
			root = appData != null && !appData.isBlank() ? Path.of(appData) : Path.of(home, "AppData", "Roaming");
		} else if (name.contains("mac")) {
			root = Path.of(home, "Library", "Application Support");
		} else {
			String xdg = env.get("XDG_DATA_HOME");
			root = xdg != null && !xdg.isBlank() ? Path.of(xdg) : Path.of(home, ".local", "share");
		}
		return root.toAbsolutePath().normalize().resolve("cadeditor").resolve("vault.json");
	}
}
