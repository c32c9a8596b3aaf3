/*
 * Replaces McHost.limits() so each host reports whatever EditorPageRecovery.limits returns for its
 * own shadowed DocumentDriver, with Limits.current() passed in as the base value.
 */
package dev.pellano.editor.mixin.client;

import dev.oriel.engine.Limits;
import dev.oriel.engine.host.Host;
import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.client.EditorPageRecovery;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "dev.oriel.mod.internal.client.McHost", remap = false)
public abstract class EditorPageBudgetMixin implements Host {

    @Shadow
    @Final
    private DocumentDriver driver;

    @Override
    public Limits limits() {
        return EditorPageRecovery.limits(driver, Limits.current());
    }
}
