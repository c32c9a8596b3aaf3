/*
 * Keeps an entity element's cad-stand attribute applied through EditorStandPreview.apply. After
 * applyComponents returns, the new entity gets the attribute's current value. Each later
 * attributeChanged call for cad-stand applies the new value to the shadowed created entity, and
 * does nothing while none exists.
 */
package dev.pellano.editor.mixin.client;

import dev.oriel.engine.dom.Element;
import dev.oriel.mod.internal.client.replaced.TurnableContent;
import dev.pellano.editor.client.EditorStandPreview;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.oriel.mod.internal.client.replaced.EntityContent", remap = false)
public abstract class EditorEntityPoseMixin extends TurnableContent {

    @Shadow
    private Entity created;

    protected EditorEntityPoseMixin(Element element) {
        super(element);
    }

    @Inject(method = "applyComponents", at = @At("RETURN"))
    private void cadeditor$poseOnCreate(Entity entity, CallbackInfo ci) {
        EditorStandPreview.apply(entity, element.getAttribute("cad-stand"));
    }

    @Inject(method = "attributeChanged", at = @At("TAIL"))
    private void cadeditor$poseOnChange(String name, CallbackInfo ci) {
        if ("cad-stand".equals(name) && created != null) {
            EditorStandPreview.apply(created, element.getAttribute(name));
        }
    }
}
