// Stand-in for Minecraft's class net.minecraft.core.component.DataComponentType, written for this project.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.registries.BuiltInRegistries;

/** A component key: its codec, or none for a transient (never saved) component. */
public class DataComponentType<T> {
    /** Any registered component type, by id. */
    public static final Codec<DataComponentType<?>> CODEC =
            Codec.lazyInitialized(() -> BuiltInRegistries.DATA_COMPONENT_TYPE.byNameCodec());
    /** Registered component types that are saved (have a codec). */
    public static final Codec<DataComponentType<?>> PERSISTENT_CODEC = CODEC.validate(type -> type.isTransient()
            ? DataResult.error(() -> "Encountered transient component " + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type))
            : DataResult.success(type));

    private final Codec<T> codec;

    protected DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public Codec<T> codec() {
        return codec;
    }

    public Codec<T> codecOrThrow() {
        if (codec == null) throw new IllegalStateException(this + " is not a persistent component");
        return codec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    @Override
    public String toString() {
        Object key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return key == null ? "unregistered component" : key.toString();
    }

    public static final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /**
         * Both methods below are no-ops here; Minecraft stores the network codec and caches
         * encoded values.
         */
        public Builder<T> networkSynchronized(Object streamCodec) {
            return this;
        }

        public Builder<T> cacheEncoding() {
            return this;
        }

        /**
         * No network codec is needed here; Minecraft's build throws when none was set.
         */
        public DataComponentType<T> build() {
            return new DataComponentType<>(codec);
        }
    }
}
