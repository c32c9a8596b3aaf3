// Stand-in for the UI library dev.oriel's interface dev.oriel.engine.host.Host, written for this project.
package dev.oriel.engine.host;

import dev.oriel.engine.Limits;

/** What the engine asks of the program that hosts a page. */
public interface Host {
    Limits limits();
}
