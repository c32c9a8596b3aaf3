/*
 * Registers the /cadeditor testkit command, where a bare testkit acts like the all mode. Each run
 * checks the TESTKIT permission and switches messages to the requester's language. It then
 * snapshots the chosen slots and has TestKitInventory plan new contents, either placing the
 * filtered kit or clearing it. Finally it writes back only the slots that changed and syncs the
 * player's menus.
 */
package dev.pellano.editor;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.pellano.editor.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class TestKitCommand {
    private TestKitCommand() {
    }

    /**
     * True when either flag is set.
     */
    static boolean allowedMode(boolean creative, boolean operator) {
        return creative || operator;
    }

    static void register(Supplier<EditorPolicy> policy) {
        Platform.get().onCommands(dispatcher -> dispatcher.register(tree(policy)));
    }

    /**
     * The requires filter on testkit also hides the node and its four mode literals from sources
     * that fail allowed.
     */
    static LiteralArgumentBuilder<CommandSourceStack> tree(Supplier<EditorPolicy> policy) {
        return Commands.literal("cadeditor")
                .then(Commands.literal("testkit")
                        .requires(source -> allowed(source, policy))
                        .executes(context -> run(context.getSource(), policy, "all"))
                        .then(Commands.literal("all")
                                .executes(context -> run(context.getSource(), policy, "all")))
                        .then(Commands.literal("hotbar")
                                .executes(context -> run(context.getSource(), policy, "hotbar")))
                        .then(Commands.literal("inventory")
                                .executes(context -> run(context.getSource(), policy, "inventory")))
                        .then(Commands.literal("clear")
                                .executes(context -> run(context.getSource(), policy, "clear"))));
    }

    private static boolean allowed(CommandSourceStack source, Supplier<EditorPolicy> policy) {
        // Console and other non-player sources fail here, as do players when the supplier returns
        // null.
        return source.getEntity() instanceof ServerPlayer player
                && policy.get() != null
                && policy.get().allowed(player, EditorPermission.TESTKIT);
    }

    private static int run(CommandSourceStack source, Supplier<EditorPolicy> policy, String mode) {
        // Sources that are not players get en_us messages. The try-with-resources keeps that
        // language active only until runLocalized returns.
        String language = source.getEntity() instanceof ServerPlayer requester
                ? requester.clientInformation().language() : "en_us";
        try (var ignored = EditorI18n.forLanguage(language)) {
            return runLocalized(source, policy, mode);
        }
    }

    private static int runLocalized(CommandSourceStack source, Supplier<EditorPolicy> policy, String mode) {
        try {
            // Execution repeats the requires checks. Any failure becomes an
            // IllegalArgumentException with a translated message, which the catch below reports.
            if (!(source.getEntity() instanceof ServerPlayer player))
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.testkitcommand.f975a352a0"));
            if (!allowed(source, policy)) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.testkitcommand.1094fd2251"));
            policy.get().require(player, EditorPermission.TESTKIT, "permission_denied");
            // Slots 0-8 are the hotbar, 9-35 the main inventory and 40 the off-hand.
            var indices = new ArrayList<Integer>();
            // Worked numbers: hotbar gives slots 0-8 (9 indices), inventory gives 0-35 (36), and
            // all or clear gives 0-35 plus 40 (37).
            for (int i = 0; i < (mode.equals("hotbar") ? 9 : 36); i++) indices.add(i);
            if (mode.equals("all") || mode.equals("clear")) indices.add(40);
            // Copies snapshot the slots so that planning never touches the live inventory.
            // Position i in before and after always stands for slot indices.get(i).
            var before = indices.stream().map(i -> player.getInventory().getItem(i).copy()).toList();
            int specimens = 0;
            List<ItemStack> after;
            if (mode.equals("clear")) {
                after = TestKitInventory.clear(before);
            } else {
                // The second argument is true in every mode except hotbar, which then keeps only
                // the first nine specimens.
                List<TestKit.Specimen> kit = TestKit.create(player.registryAccess(), !mode.equals("hotbar"));
                if (mode.equals("hotbar")) kit = kit.subList(0, 9);
                // Specimens for which ItemRules reports a violation when replacing an empty stack
                // are dropped, and the reported count covers only those that remain.
                kit = kit.stream()
                        .filter(specimen -> ItemRules.violation(player, ItemStack.EMPTY, specimen.stack()) == null).toList();
                specimens = kit.size();
                after = TestKitInventory.give(before, kit, player.registryAccess());
            }
            // Only slots whose planned stack differs from the snapshot are written, so untouched
            // slots keep their live stack.
            for (int i = 0; i < indices.size(); i++) if (!ItemStack.matches(before.get(i), after.get(i)))
                player.getInventory().setItem(indices.get(i), after.get(i));
            player.getInventory().setChanged();
            // Both the inventory menu and any open container menu broadcast, so the client sees
            // the new slots whichever screen is open.
            player.inventoryMenu.broadcastChanges();
            player.containerMenu.broadcastChanges();
            // The specimen count is copied into an effectively final local so that the message
            // lambda can capture it.
            int count = specimens;
            // Clear sends a fixed message. The other modes report the specimen count together with
            // either a hotbar note or the size of TestKit.expectedComponents(). The false argument
            // keeps the message from being broadcast to operators.
            source.sendSuccess(() -> Component.literal(mode.equals("clear") ? EditorI18n.tr("cadeditor.message.testkitcommand.e43f7eb151")
                            : EditorI18n.tr("cadeditor.message.testkitcommand.96f862dea7", count,
                            mode.equals("hotbar") ? EditorI18n.tr("cadeditor.message.testkitcommand.e787cbf75c")
                                    : EditorI18n.tr("cadeditor.message.testkitcommand.8ea3219ec9",
                            TestKit.expectedComponents().size()))), false);
            return 1;
        } catch (RuntimeException error) {
            // Any runtime error, including the "no free slot" error from TestKitInventory.give,
            // becomes a failure message with the result 0. An error without a message falls back
            // to a generic translated text.
            source.sendFailure(Component.literal(error.getMessage() == null
                    ? EditorI18n.tr("cadeditor.message.testkitcommand.bad3ad0561") : error.getMessage()));
            return 0;
        }
    }
}
