/*
 * Mixin accessor onto the audio Channel: it reads the int source field, reads and replaces the
 * current AudioStream, and calls the private removeProcessedBuffers, returning its int result.
 */
package dev.pellano.editor.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.sounds.AudioStream;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Channel.class)
public interface EditorAudioChannelAccessor {
    @Accessor("source")
    int cadeditor$source();

    @Accessor("stream")
    AudioStream cadeditor$stream();

    @Accessor("stream")
    void cadeditor$stream(AudioStream stream);

    @Invoker("removeProcessedBuffers")
    int cadeditor$removeProcessedBuffers();
}
