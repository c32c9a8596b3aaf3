// Stand-in for Minecraft's class net.minecraft.client.sounds.ChannelAccess, written for this project.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

/** Access to the audio channels of playing sounds. */
public class ChannelAccess {
    /** One playing sound's channel; tasks run against it (here at once, on the caller's thread) while it is open. */
    public static class ChannelHandle {
        private Channel channel;
        private boolean stopped;

        public ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public void execute(Consumer<Channel> task) {
            if (channel != null) task.accept(channel);
        }

        public boolean isStopped() {
            return stopped;
        }

        /** Stops the channel and frees its source. */
        public void release() {
            stopped = true;
            if (channel != null) channel.destroy();
            channel = null;
        }
    }
}
