// Stand-in for Minecraft's class net.minecraft.network.chat.ComponentSerialization, written for this project.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapLike;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ExtraCodecs;

/**
 * Codecs for text. CODEC reads a string (literal text), a non-empty list (first element followed
 * by the rest as siblings) or an object with one content key (text, translate with optional
 * fallback and with, keybind), style fields (color, shadow_color, bold, italic, underlined,
 * strikethrough, obfuscated, click_event, hover_event, insertion, font) and extra (siblings).
 * FLAT_CODEC reads the same text written as a JSON string.
 */
public final class ComponentSerialization {
    /** Text written as a JSON string of at most maxFlatSize characters. */
    public static Codec<Component> flatRestrictedCodec(int maxFlatSize) {
        // This anonymous class must stay the first one in this file (ComponentSerialization$1):
        // registry/ComponentSchema reads its captured maxFlatSize.
        return new Codec<Component>() {
            @Override
            public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStringValue(input).flatMap(json -> {
                    if (json.length() > maxFlatSize) return DataResult.error(() -> "String is too long: " + json.length() + " > " + maxFlatSize);
                    JsonElement element;
                    try {
                        element = JsonParser.parseString(json);
                    } catch (JsonParseException e) {
                        return DataResult.error(() -> "Invalid JSON text: " + e.getMessage());
                    }
                    return CODEC.parse(jsonOps(ops), element).map(text -> Pair.of(text, ops.empty()));
                });
            }

            @Override
            public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
                return CODEC.encodeStart(jsonOps(ops), input).flatMap(json -> {
                    String text = json.toString();
                    if (text.length() > maxFlatSize) return DataResult.error(() -> "String is too long: " + text.length() + " > " + maxFlatSize);
                    return ops.mergeToPrimitive(prefix, ops.createString(text));
                });
            }

            @Override
            public String toString() {
                return "FlatComponent[" + maxFlatSize + "]";
            }
        };
    }

    public static final Codec<Component> CODEC = new TextCodec();
    public static final Codec<Component> FLAT_CODEC = flatRestrictedCodec(Integer.MAX_VALUE);
    public static final Codec<Optional<Component>> OPTIONAL_CODEC = CODEC.xmap(Optional::of, text -> text.orElse(Component.empty()));

    private ComponentSerialization() {
    }

    private static DynamicOps<JsonElement> jsonOps(DynamicOps<?> ops) {
        return ops instanceof RegistryOps<?> registryOps ? registryOps.withParent(JsonOps.INSTANCE) : JsonOps.INSTANCE;
    }

    /** The recursive text codec behind CODEC. */
    static final class TextCodec implements Codec<Component> {
        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(text -> Pair.of(text, ops.empty()));
        }

        private <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
            DataResult<String> string = ops.getStringValue(input);
            if (string.isSuccess()) return DataResult.success(Component.literal(string.getOrThrow()));
            DataResult<MapLike<T>> map = ops.getMap(input);
            if (map.isSuccess()) return readObject(ops, map.getOrThrow());
            DataResult<Stream<T>> list = ops.getStream(input);
            if (list.isSuccess()) {
                List<T> elements = list.getOrThrow().toList();
                if (elements.isEmpty()) return DataResult.error(() -> "Empty list of text components");
                DataResult<MutableComponent> out = read(ops, elements.get(0)).map(Component::copy);
                for (int i = 1; i < elements.size(); i++) {
                    T element = elements.get(i);
                    out = out.flatMap(head -> read(ops, element).map(head::append));
                }
                return out.map(text -> text);
            }
            return DataResult.error(() -> "Not a text component: " + input);
        }

        private <T> DataResult<Component> readObject(DynamicOps<T> ops, MapLike<T> map) {
            DataResult<ComponentContents> contents;
            if (map.get("text") != null) {
                contents = ops.getStringValue(map.get("text")).map(PlainTextContents::create);
            } else if (map.get("translate") != null) {
                DataResult<String> fallback = map.get("fallback") == null ? DataResult.success(null) : ops.getStringValue(map.get("fallback"));
                DataResult<Object[]> args = map.get("with") == null ? DataResult.success(TranslatableContents.NO_ARGS) : readArgs(ops, map.get("with"));
                contents = ops.getStringValue(map.get("translate")).flatMap(key -> fallback.flatMap(
                        fb -> args.map(with -> (ComponentContents) new TranslatableContents(key, fb, with))));
            } else if (map.get("keybind") != null) {
                contents = ops.getStringValue(map.get("keybind")).map(KeybindContents::new);
            } else {
                // Only text, translate and keybind objects are read. Score, selector and nbt
                // contents, which the game's codec also reads, end in this error, and a type key
                // is never consulted to choose the kind.
                return DataResult.error(() -> "No text content key (text, translate or keybind) in " + map);
            }
            if (contents.isError()) return DataResult.error(() -> "Invalid text contents: " + contents.error().get().message());
            DataResult<Style> style = readStyle(ops, map);
            if (style.isError()) return DataResult.error(() -> style.error().get().message());
            MutableComponent out = MutableComponent.create(contents.getOrThrow()).setStyle(style.getOrThrow());
            T extra = map.get("extra");
            if (extra != null) {
                DataResult<Stream<T>> list = ops.getStream(extra);
                if (list.isError()) return DataResult.error(() -> "extra is not a list");
                List<T> elements = list.getOrThrow().toList();
                if (elements.isEmpty()) return DataResult.error(() -> "extra must not be empty");
                for (T element : elements) {
                    DataResult<Component> sibling = read(ops, element);
                    if (sibling.isError()) return sibling;
                    out.append(sibling.getOrThrow());
                }
            }
            return DataResult.success(out);
        }

        private <T> DataResult<Object[]> readArgs(DynamicOps<T> ops, T with) {
            DataResult<Stream<T>> list = ops.getStream(with);
            if (list.isError()) return DataResult.error(() -> "with is not a list");
            List<Object> args = new ArrayList<>();
            for (T element : list.getOrThrow().toList()) {
                DataResult<String> string = ops.getStringValue(element);
                if (string.isSuccess()) {
                    args.add(string.getOrThrow());
                    continue;
                }
                DataResult<Number> number = ops.getNumberValue(element);
                if (number.isSuccess()) {
                    Number n = number.getOrThrow();
                    double d = n.doubleValue();
                    args.add(d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE ? (Object) (int) d : (Object) d);
                    continue;
                }
                DataResult<Component> text = read(ops, element);
                if (text.isError()) return DataResult.error(() -> text.error().get().message());
                args.add(text.getOrThrow());
            }
            return DataResult.success(args.toArray());
        }

        private <T> DataResult<Style> readStyle(DynamicOps<T> ops, MapLike<T> map) {
            Style style = Style.EMPTY;
            T value;
            if ((value = map.get("color")) != null) {
                DataResult<TextColor> color = ops.getStringValue(value).flatMap(TextColor::parseColor);
                if (color.isError()) return DataResult.error(() -> color.error().get().message());
                style = style.withColor(color.getOrThrow());
            }
            if ((value = map.get("shadow_color")) != null) {
                DataResult<Integer> shadow = ExtraCodecs.ARGB_COLOR_CODEC.parse(ops, value);
                if (shadow.isError()) return DataResult.error(() -> shadow.error().get().message());
                style = style.withShadowColor(shadow.getOrThrow());
            }
            String[] flags = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};
            for (String flag : flags) {
                if ((value = map.get(flag)) == null) continue;
                DataResult<Boolean> on = ops.getBooleanValue(value);
                if (on.isError()) return DataResult.error(() -> flag + " is not a boolean");
                Boolean b = on.getOrThrow();
                style = switch (flag) {
                    case "bold" -> style.withBold(b);
                    case "italic" -> style.withItalic(b);
                    case "underlined" -> style.withUnderlined(b);
                    case "strikethrough" -> style.withStrikethrough(b);
                    default -> style.withObfuscated(b);
                };
            }
            if ((value = map.get("insertion")) != null) {
                DataResult<String> insertion = ops.getStringValue(value);
                if (insertion.isError()) return DataResult.error(() -> "insertion is not a string");
                style = style.withInsertion(insertion.getOrThrow());
            }
            if ((value = map.get("font")) != null) {
                DataResult<Identifier> font = Identifier.CODEC.parse(ops, value);
                if (font.isError()) return DataResult.error(() -> font.error().get().message());
                style = style.withFont(new FontDescription.Resource(font.getOrThrow()));
            }
            if ((value = map.get("click_event")) != null) {
                DataResult<ClickEvent> click = readClick(ops, value);
                if (click.isError()) return DataResult.error(() -> click.error().get().message());
                style = style.withClickEvent(click.getOrThrow());
            }
            if ((value = map.get("hover_event")) != null) {
                DataResult<HoverEvent> hover = readHover(ops, value);
                if (hover.isError()) return DataResult.error(() -> hover.error().get().message());
                style = style.withHoverEvent(hover.getOrThrow());
            }
            return DataResult.success(style);
        }

        private <T> DataResult<ClickEvent> readClick(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T action = map.get("action");
                if (action == null) return DataResult.error(() -> "click_event has no action");
                return ops.getStringValue(action).flatMap(name -> switch (name) {
                    case "open_url" -> string(ops, map, "url").flatMap(url -> {
                        try {
                            URI uri = new URI(url);
                            String scheme = uri.getScheme();
                            if (scheme == null || !(scheme.equals("http") || scheme.equals("https"))) return DataResult.error(() -> "Unsupported URL scheme: " + url);
                            return DataResult.success((ClickEvent) new ClickEvent.OpenUrl(uri));
                        } catch (Exception e) {
                            return DataResult.error(() -> "Invalid URL: " + url);
                        }
                    });
                    case "open_file" -> string(ops, map, "path").map(ClickEvent.OpenFile::new);
                    case "run_command" -> string(ops, map, "command").map(ClickEvent.RunCommand::new);
                    case "suggest_command" -> string(ops, map, "command").map(ClickEvent.SuggestCommand::new);
                    case "copy_to_clipboard" -> string(ops, map, "value").map(ClickEvent.CopyToClipboard::new);
                    case "change_page" -> map.get("page") == null ? DataResult.error(() -> "No key page in click_event")
                            : ops.getNumberValue(map.get("page")).flatMap(page -> page.intValue() >= 1
                                    ? DataResult.success((ClickEvent) new ClickEvent.ChangePage(page.intValue()))
                                    : DataResult.error(() -> "Page must be positive: " + page));
                    default -> DataResult.error(() -> "Unknown click_event action: " + name);
                });
            });
        }

        private <T> DataResult<HoverEvent> readHover(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T action = map.get("action");
                if (action == null) return DataResult.error(() -> "hover_event has no action");
                return ops.getStringValue(action).flatMap(name -> switch (name) {
                    case "show_text" -> map.get("value") == null ? DataResult.error(() -> "No key value in hover_event")
                            : read(ops, map.get("value")).map(HoverEvent.ShowText::new);
                    case "show_item" -> {
                        JsonElement json = ops.convertTo(JsonOps.INSTANCE, input);
                        JsonObject item = json.getAsJsonObject().deepCopy();
                        item.remove("action");
                        // Only the presence of id and the form of its value are checked, and the
                        // rest of the object is kept as raw JSON. The game instead decodes an item
                        // stack, so an id that names no registered item, or a bad count or
                        // component, is rejected there but accepted here.
                        if (!item.has("id")) yield DataResult.error(() -> "No key id in show_item");
                        yield Identifier.read(item.get("id").isJsonPrimitive() ? item.get("id").getAsString() : "")
                                .map(id -> (HoverEvent) new HoverEvent.ShowItem(item));
                    }
                    case "show_entity" -> {
                        T id = map.get("id");
                        T uuid = map.get("uuid");
                        if (id == null || uuid == null) yield DataResult.error(() -> "show_entity needs id and uuid");
                        // Any well-formed identifier is taken as the entity type, while the game's
                        // codec also requires it to name a registered entity type.
                        DataResult<Identifier> type = Identifier.CODEC.parse(ops, id);
                        DataResult<UUID> entity = UUIDUtil.LENIENT_CODEC.parse(ops, uuid);
                        DataResult<Optional<Component>> label = map.get("name") == null ? DataResult.success(Optional.empty())
                                : read(ops, map.get("name")).map(Optional::of);
                        yield type.flatMap(t -> entity.flatMap(u -> label.map(n -> (HoverEvent) new HoverEvent.ShowEntity(t, u, n))));
                    }
                    default -> DataResult.error(() -> "Unknown hover_event action: " + name);
                });
            });
        }

        private static <T> DataResult<String> string(DynamicOps<T> ops, MapLike<T> map, String key) {
            T value = map.get(key);
            return value == null ? DataResult.error(() -> "No key " + key + " in click_event") : ops.getStringValue(value);
        }

        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, write(ops, input));
        }

        private <T> T write(DynamicOps<T> ops, Component text) {
            Style style = text.getStyle();
            if (text.getContents() instanceof PlainTextContents plain && style.isEmpty() && text.getSiblings().isEmpty()) {
                return ops.createString(plain.text());
            }
            Map<T, T> out = new LinkedHashMap<>();
            ComponentContents contents = text.getContents();
            if (contents instanceof TranslatableContents translatable) {
                out.put(ops.createString("translate"), ops.createString(translatable.getKey()));
                if (translatable.getFallback() != null) out.put(ops.createString("fallback"), ops.createString(translatable.getFallback()));
                if (translatable.getArgs().length > 0) {
                    List<T> args = new ArrayList<>();
                    for (Object arg : translatable.getArgs()) args.add(writeArg(ops, arg));
                    out.put(ops.createString("with"), ops.createList(args.stream()));
                }
            } else if (contents instanceof KeybindContents keybind) {
                out.put(ops.createString("keybind"), ops.createString(keybind.name()));
            } else {
                out.put(ops.createString("text"), ops.createString(contents.text()));
            }
            if (style.color != null) out.put(ops.createString("color"), ops.createString(style.color.serialize()));
            if (style.shadowColor != null) out.put(ops.createString("shadow_color"), ops.createInt(style.shadowColor));
            if (style.bold != null) out.put(ops.createString("bold"), ops.createBoolean(style.bold));
            if (style.italic != null) out.put(ops.createString("italic"), ops.createBoolean(style.italic));
            if (style.underlined != null) out.put(ops.createString("underlined"), ops.createBoolean(style.underlined));
            if (style.strikethrough != null) out.put(ops.createString("strikethrough"), ops.createBoolean(style.strikethrough));
            if (style.obfuscated != null) out.put(ops.createString("obfuscated"), ops.createBoolean(style.obfuscated));
            if (style.clickEvent != null) out.put(ops.createString("click_event"), writeClick(ops, style.clickEvent));
            if (style.hoverEvent != null) out.put(ops.createString("hover_event"), writeHover(ops, style.hoverEvent));
            if (style.insertion != null) out.put(ops.createString("insertion"), ops.createString(style.insertion));
            if (style.font instanceof FontDescription.Resource resource) out.put(ops.createString("font"), ops.createString(resource.id().toString()));
            if (!text.getSiblings().isEmpty()) {
                List<T> extra = new ArrayList<>();
                for (Component sibling : text.getSiblings()) extra.add(write(ops, sibling));
                out.put(ops.createString("extra"), ops.createList(extra.stream()));
            }
            return ops.createMap(out);
        }

        private <T> T writeArg(DynamicOps<T> ops, Object arg) {
            if (arg instanceof Component component) return write(ops, component);
            if (arg instanceof Boolean bool) return ops.createBoolean(bool);
            if (arg instanceof Number number) return ops.createNumeric(number);
            return ops.createString(String.valueOf(arg));
        }

        private <T> T writeClick(DynamicOps<T> ops, ClickEvent event) {
            Map<T, T> out = new LinkedHashMap<>();
            out.put(ops.createString("action"), ops.createString(event.action().getSerializedName()));
            switch (event) {
                case ClickEvent.OpenUrl e -> out.put(ops.createString("url"), ops.createString(e.uri().toString()));
                case ClickEvent.OpenFile e -> out.put(ops.createString("path"), ops.createString(e.path()));
                case ClickEvent.RunCommand e -> out.put(ops.createString("command"), ops.createString(e.command()));
                case ClickEvent.SuggestCommand e -> out.put(ops.createString("command"), ops.createString(e.command()));
                case ClickEvent.ChangePage e -> out.put(ops.createString("page"), ops.createInt(e.page()));
                case ClickEvent.CopyToClipboard e -> out.put(ops.createString("value"), ops.createString(e.value()));
                default -> { }
            }
            return ops.createMap(out);
        }

        private <T> T writeHover(DynamicOps<T> ops, HoverEvent event) {
            if (event instanceof HoverEvent.ShowItem item) {
                JsonObject json = item.item().deepCopy();
                json.addProperty("action", "show_item");
                return JsonOps.INSTANCE.convertTo(ops, json);
            }
            Map<T, T> out = new LinkedHashMap<>();
            out.put(ops.createString("action"), ops.createString(event.action().getSerializedName()));
            if (event instanceof HoverEvent.ShowText text) out.put(ops.createString("value"), write(ops, text.value()));
            if (event instanceof HoverEvent.ShowEntity entity) {
                out.put(ops.createString("id"), ops.createString(entity.id().toString()));
                out.put(ops.createString("uuid"), UUIDUtil.CODEC.encodeStart(ops, entity.uuid()).getOrThrow());
                entity.name().ifPresent(name -> out.put(ops.createString("name"), write(ops, name)));
            }
            return ops.createMap(out);
        }

        @Override
        public String toString() {
            return "TextComponent";
        }
    }
}
