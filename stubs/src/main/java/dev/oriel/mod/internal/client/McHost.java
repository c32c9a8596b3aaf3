// Stand-in for the UI library dev.oriel's class dev.oriel.mod.internal.client.McHost, written for this project.
package dev.oriel.mod.internal.client;

import dev.oriel.engine.Limits;
import dev.oriel.engine.host.Host;
import dev.oriel.mod.client.DocumentDriver;

/** The game's side of one page's host: the page's limits are the limits set for every page. */
public class McHost implements Host {
    private final DocumentDriver driver;

    public McHost(DocumentDriver driver) {
        this.driver = driver;
    }

    @Override
    public Limits limits() {
        return Limits.current();
    }
}
