/*
 * Resolves a private method handle once, at class load, and exposes a static wrapper that invokes
 * it. Unchecked throwables from the call are rethrown unchanged, and any checked one is wrapped in
 * IllegalStateException.
 */
package cn.nordanex.cadeditorpaper;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

/**
 * Calls the non-public two-argument {@code setGameModeForPlayer} of
 * {@link ServerPlayerGameMode} through a private method handle.
 */
public final class PaperAccess {

    private static final MethodHandle SET_GAME_MODE_FOR_PLAYER;

    static {
        try {
            SET_GAME_MODE_FOR_PLAYER = MethodHandles
                    .privateLookupIn(ServerPlayerGameMode.class, MethodHandles.lookup())
                    .findVirtual(ServerPlayerGameMode.class, "setGameModeForPlayer",
                            MethodType.methodType(void.class, GameType.class, GameType.class));
        } catch (ReflectiveOperationException e) {
            // If the method cannot be found, class initialization fails, so the first use of
            // PaperAccess throws.
            throw new ExceptionInInitializerError(e);
        }
    }

    private PaperAccess() {
    }

    public static void setGameModeForPlayer(ServerPlayerGameMode gameMode, GameType type,
            @Nullable GameType previous) {
        try {
            // invokeExact requires the call site's static types to match the resolved type
            // exactly: a ServerPlayerGameMode receiver, two GameType arguments and a void result.
            SET_GAME_MODE_FOR_PLAYER.invokeExact(gameMode, type, previous);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
