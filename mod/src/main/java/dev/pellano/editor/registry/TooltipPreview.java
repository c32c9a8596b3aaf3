/*
 * Converts an item stack's tooltip into a size-bounded JSON response made of styled text runs,
 * plus side entries for hidden components and for bundle, container and map previews. render gets
 * the stack's tooltip lines and passes the name and every line through the private flatten with
 * one shared Budget, so they all draw from the same codepoint and run limits. Flags set in the
 * Budget during flattening, and while extras are added, decide the "partial" and "truncated"
 * fields. After building the response, render drops rows from the end and then the extras until
 * the serialized JSON fits MAX_CHARS, and it throws if even that is not enough.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import dev.pellano.editor.ContainerCopies;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.BundleTooltip;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class TooltipPreview {
    /**
     * Cap on how many tooltip lines become rows; reaching it stops the loop and marks the result
     * partial.
     */
    public static final int MAX_LINES = 200;
    /**
     * Limit on the length of the whole serialized response string, enforced by the trimming at the
     * end of render.
     */
    public static final int MAX_CHARS = 24_000;
    /**
     * Codepoints that one Budget may spend across all flatten calls sharing it.
     */
    private static final int MAX_CODEPOINTS = 10_000;
    /**
     * Style runs that one Budget may open across all flatten calls sharing it.
     */
    private static final int MAX_RUNS = 1_000;

    private TooltipPreview() {
    }

    /**
     * The first tooltip line is used as the name and also appears again as the first row. When the
     * tooltip is hidden, name and lines stay empty and only the tooltip_display entry and the
     * style notice can appear in extra.
     */
    public static JsonObject render(String requestId, ItemStack stack, Item.TooltipContext context, Player player, boolean advanced) {
        TooltipDisplay display = stack.getOrDefault(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT);
        List<Component> lines = stack.getTooltipLines(context, player, advanced ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL);
        boolean hiddenTooltip = display.hideTooltip();
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("requestId", requestId);
        root.addProperty("ok", true);
        Budget budget = new Budget();
        // The name spends from the same budget as the rows, so a very long name leaves fewer
        // codepoints for the lines. When there are no tooltip lines, the styled hover name is used
        // instead.
        JsonArray name = hiddenTooltip
                ? new JsonArray()
                : flatten(lines.isEmpty() ? stack.getStyledHoverName() : lines.getFirst(), budget);
        root.add("name", name);
        JsonArray rows = new JsonArray();
        if (!hiddenTooltip) {
            for (Component line : lines) {
                // The check runs before flattening, so a line that exhausts the budget partway is
                // still added with its cut text, and the next pass stops. For example, 250 lines
                // within budget give 200 rows, and the later rows-versus-lines check marks the
                // result truncated.
                if (rows.size() >= MAX_LINES || budget.partial) {
                    budget.partial = true;
                    break;
                }
                rows.add(flatten(line, budget));
            }
        }
        Style title = stack.getStyledHoverName().getStyle();
        TextColor color = title.getColor();
        root.add("lines", rows);
        // Uses the colour of the hover name's style, or white when it has none, so an unstyled
        // name gives "#FFFFFF".
        root.addProperty("rarityColor", color(color == null ? 0xFFFFFF : color.getValue()));
        JsonArray extra = new JsonArray();
        if (hiddenTooltip || !display.hiddenComponents().isEmpty()) {
            JsonObject hiddenInfo = new JsonObject();
            hiddenInfo.addProperty("type", "tooltip_display");
            hiddenInfo.addProperty("hide_tooltip", hiddenTooltip);
            JsonArray hidden = new JsonArray();
            // At most 256 component ids are listed; String.valueOf turns a missing registry key
            // into "null".
            display.hiddenComponents().stream()
                    .limit(256)
                    .forEach(component -> hidden.add(String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component))));
            hiddenInfo.add("hidden_components", hidden);
            extra.add(hiddenInfo);
        }
        if (!hiddenTooltip) {
            Optional<TooltipComponent> componentImage = stack.getTooltipImage();
            if (componentImage.isPresent()) {
                JsonObject image = new JsonObject();
                TooltipComponent tooltipComponent = componentImage.get();
                if (tooltipComponent instanceof BundleTooltip bundle) {
                    BundleContents contents = bundle.contents();
                    image.addProperty("type", "bundle");
                    image.addProperty("count", contents.size());
                    image.addProperty("selectedIndex", contents.getSelectedItemIndex());
                    JsonArray preview = new JsonArray();
                    // Only the first 27 bundle items are summarized, and "truncated" tells whether
                    // more exist; for example, 30 items give 27 summaries and true.
                    ContainerCopies.copies(contents).limit(27).forEach(copy -> preview.add(summary(copy)));
                    image.add("items", preview);
                    image.addProperty("truncated", contents.size() > 27);
                } else {
                    image.addProperty("type", "tooltip_component");
                    // Any other tooltip image is reported only by its class name.
                    image.addProperty("class", tooltipComponent.getClass().getName());
                }
                extra.add(image);
                // Any tooltip image marks the response partial because only a text summary is
                // sent.
                budget.partial = true;
            }

            ItemContainerContents container = stack.get(DataComponents.CONTAINER);
            if (container != null && display.shows(DataComponents.CONTAINER)) {
                JsonObject image = new JsonObject();
                image.addProperty("type", "container");
                image.addProperty("textOnly", true);
                JsonArray preview = new JsonArray();
                // Container items are listed as text with the same cap of 27, and unlike bundles
                // and maps this does not mark the result partial.
                container.nonEmptyItemCopyStream().limit(27).forEach(copy -> preview.add(summary(copy)));
                image.add("items", preview);
                extra.add(image);
            }

            MapId mapId = stack.get(DataComponents.MAP_ID);
            if (mapId != null && display.shows(DataComponents.MAP_ID)) {
                JsonObject image = new JsonObject();
                image.addProperty("type", "map");
                image.addProperty("id", mapId.id());
                // Only the map id is sent and no image data is included, which is why the result
                // is marked partial.
                image.addProperty("imageAvailable", false);
                extra.add(image);
                budget.partial = true;
            }
        }
        // flatten sets stylePartial when a run's font has no InlineTextFont family or when the run
        // carries a shadow colour.
        if (budget.stylePartial) {
            JsonObject partial = new JsonObject();
            partial.addProperty("type", "style_features");
            partial.addProperty("reason", "player object or custom shadow is not represented by text runs");
            extra.add(partial);
            budget.partial = true;
        }
        root.add("extra", extra);
        root.addProperty("partial", budget.partial);
        // Counts as a limit hit only when the codepoint budget itself was used up, not when some
        // other cause made the result partial.
        boolean precategoryLimit = budget.partial && budget.chars >= MAX_CODEPOINTS;
        // Rows are dropped from the end one at a time, with the JSON serialized again after each,
        // until it fits or no rows remain.
        while (root.toString().length() > MAX_CHARS && !rows.isEmpty()) {
            rows.remove(rows.size() - 1);
            precategoryLimit = true;
            root.addProperty("partial", true);
            root.addProperty("truncated", true);
        }
        // When the JSON still does not fit with zero rows, all extra entries are discarded too.
        if (root.toString().length() > MAX_CHARS) {
            extra = new JsonArray();
            root.add("extra", extra);
            precategoryLimit = true;
        }
        // Marks the result truncated when any limit fired, the run cap was reached, or fewer rows
        // survived than the tooltip had lines; a hidden tooltip expects zero rows.
        if (precategoryLimit || budget.runs >= MAX_RUNS || rows.size() < (hiddenTooltip ? 0 : lines.size())) {
            root.addProperty("partial", true);
            root.addProperty("truncated", true);
        }
        // By this point rows and extra may already be empty, so what remains is mostly the name,
        // which is why the message names it.
        if (root.toString().length() > MAX_CHARS) {
            throw new IllegalArgumentException("Tooltip name exceeds response size limit");
        }
        return root;
    }

    /**
     * Public entry point with a fresh Budget, so each call gets its own full codepoint and run
     * limits, and its partial flags are discarded.
     */
    public static JsonArray flatten(Component component) {
        return flatten(component, new Budget());
    }

    /**
     * Walks the component's codepoints in visual order and merges neighbours whose style JSON
     * objects are equal into one run with a "text" field. For example, "ab" in red followed by an
     * unstyled "c" gives two runs and spends 3 chars and 2 runs. An empty component gives an empty
     * array.
     */
    private static JsonArray flatten(Component component, Budget budget) {
        JsonArray runs = new JsonArray();
        // A one-element array lets the lambda replace the run being built.
        JsonObject[] current = {null};
        StringBuilder text = new StringBuilder();
        component.getVisualOrderText().accept((index, style, codepoint) -> {
            // Returning false stops the visit, and the run collected so far is still flushed
            // below.
            if (budget.chars >= MAX_CODEPOINTS || budget.runs >= MAX_RUNS) {
                budget.partial = true;
                return false;
            }
            JsonObject styled = style(style);
            if (InlineTextFont.family(style.getFont()) == null || style.getShadowColor() != null) {
                budget.stylePartial = true;
            }
            if (current[0] == null || !current[0].equals(styled)) {
                if (current[0] != null) {
                    current[0].addProperty("text", text.toString());
                    runs.add(current[0]);
                }
                current[0] = styled;
                text.setLength(0);
                // A run is counted when it opens, so the run cap can be reached before that run
                // gets any text.
                budget.runs++;
            }
            text.appendCodePoint(codepoint);
            budget.chars++;
            return true;
        });
        // Flushes the last open run, which the visitor never closes itself.
        if (current[0] != null) {
            current[0].addProperty("text", text.toString());
            runs.add(current[0]);
        }
        return runs;
    }

    private static JsonObject summary(ItemStack stack) {
        JsonObject out = new JsonObject();
        out.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        out.addProperty("count", stack.getCount());
        String name = stack.getHoverName().getString();
        // Keeps at most the first 256 chars of the name.
        out.addProperty("name", name.substring(0, Math.min(name.length(), 256)));
        return out;
    }

    private static JsonObject style(Style style) {
        JsonObject object = new JsonObject();
        String font = InlineTextFont.family(style.getFont());
        // The font is written only when it has a known family and is not the default font, so runs
        // in the default font carry no font key.
        if (font != null && !FontDescription.DEFAULT.equals(style.getFont())) {
            object.addProperty("font", font);
        }
        if (style.getColor() == null) {
            // An unset colour is written as an explicit JSON null, so every run object has a color
            // key.
            object.add("color", JsonNull.INSTANCE);
        } else {
            object.addProperty("color", color(style.getColor().getValue()));
        }
        object.addProperty("bold", style.isBold());
        object.addProperty("italic", style.isItalic());
        object.addProperty("underlined", style.isUnderlined());
        object.addProperty("strikethrough", style.isStrikethrough());
        object.addProperty("obfuscated", style.isObfuscated());
        return object;
    }

    private static String color(int rgb) {
        // Keeps the low 24 bits and prints six uppercase hex digits; for example, 0xFF5555 gives
        // "#FF5555" and 0x12 gives "#000012".
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /**
     * Holds mutable counters and flags passed through every flatten call of one render. partial
     * means some limit or non-text feature cut the output, and stylePartial means a style could
     * not be fully expressed as runs.
     */
    private static final class Budget {
        int chars;
        int runs;
        boolean partial;
        boolean stylePartial;
    }
}
