/*
 * Serves the "image_art" message channel of a client-side document driver. It lets the page pick a
 * PNG or JPEG from disk, decodes and downsizes that image on one background thread, and renders it
 * into lines through ImageArt when asked. Requests arrive through the handler set up in attach and
 * are moved onto the game thread before accept sends them to choose, generate or release. Each
 * driver has a State that holds the decoded Source and a ticket counter. Every load, generate,
 * release, close or document change bumps the ticket, and worker results are posted back to the
 * game thread and dropped unless the driver, document and ticket all still match.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.vault.VaultFileDialog;
import dev.pellano.editor.vault.VaultStore;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class ImageArtChannel {
  /**
   * Cap on the file size: 16 << 20 = 16,777,216 bytes (16 MiB). decode checks it before the file
   * is read into memory.
   */
  public static final long MAX_FILE_BYTES = 16L << 20;
  /**
   * Largest allowed width or height in pixels, checked from the image header before the full
   * decode.
   */
  public static final int MAX_SIDE = 8192;
  /**
   * Cap on width × height, also 16,777,216. For example, 8192 × 2048 passes, but 8192 × 2049 is
   * rejected even though both sides are within MAX_SIDE.
   */
  public static final long MAX_PIXELS = 16L << 20;

  /**
   * Weak keys let a driver's state be collected along with the driver even if onClose never runs.
   */
  private static final Map<DocumentDriver, State> STATES = new WeakHashMap<>();
  /**
   * One daemon thread runs every decode and render job in the order submitted, so an older job
   * always finishes before a newer one starts; being a daemon, it does not keep the process alive.
   */
  private static final ExecutorService WORKER =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "editor-image-art");
            t.setDaemon(true);
            return t;
          });

  private ImageArtChannel() {}

  public static void attach(DocumentDriver driver) {
    // Server-session drivers get no channel, and attaching a second time does nothing, so each
    // driver has one handler and one state.
    if (driver.serverSession() || STATES.containsKey(driver)) return;
    State state = new State();
    STATES.put(driver, state);
    driver.onMessage(
        "image_art",
        value -> {
          Minecraft mc = Minecraft.getInstance();
          // accept works on State and the document without locking, so a message that arrives off
          // the game thread is forwarded to it.
          if (mc.isSameThread()) accept(driver, value);
          else mc.execute(() -> accept(driver, value));
        });
    driver.onClose(
        () -> {
          // Clearing the source and bumping the ticket makes any in-flight worker result fail its
          // ticket check; the removed entry also fails the STATES.get(driver) != state check.
          State removed = STATES.remove(driver);
          if (removed != null) {
            removed.source = null;
            removed.ticket.incrementAndGet();
          }
        });
  }

  /**
   * Returns null for a driver that was never attached or is closed. When the driver now shows a
   * different document object (compared by identity), the old source is dropped and the ticket
   * bumped so that jobs started for the previous document are ignored.
   */
  private static State current(DocumentDriver driver) {
    State state = STATES.get(driver);
    if (state == null) return null;
    if (state.document != driver.document()) {
      state.document = driver.document();
      state.source = null;
      state.ticket.incrementAndGet();
    }
    return state;
  }

  private static void accept(DocumentDriver driver, JsonElement value) {
    State state = current(driver);
    if (state == null) return;
    // These are declared outside the try so the error reply can echo whatever was read before
    // validation failed. requestId is read first, so a bad op still replies with the caller's id.
    String id = "";
    String op = "";
    try {
      // Rejects non-objects, and any request whose serialized form is longer than 4096 characters,
      // before reading fields.
      if (value == null || !value.isJsonObject() || value.toString().length() > 4096)
        throw new IllegalArgumentException();
      JsonObject request = value.getAsJsonObject();
      id = text(request, "requestId");
      op = text(request, "op");
      if (id.isEmpty() || id.length() > 128) throw new IllegalArgumentException();
    } catch (RuntimeException invalid) {
      reply(
          driver,
          error(id, op, EditorI18n.tr("cadeditor.message.imageartchannel.bad_request")));
      return;
    }
    JsonObject request = value.getAsJsonObject();
    switch (op) {
      case "choose" -> choose(driver, state, id);
      case "generate" -> generate(driver, state, id, request);
      // Release frees the picked image and cancels pending jobs; it sends no reply.
      case "release" -> {
        state.source = null;
        state.ticket.incrementAndGet();
      }
      default ->
          reply(
              driver,
              error(id, op, EditorI18n.tr("cadeditor.message.imageartchannel.bad_request")));
    }
  }

  /**
   * Only one picker may be open at a time, tracked by state.choosing and by the dialog's own open
   * check. The callback either loads the picked file or replies cancelled or error.
   */
  private static void choose(DocumentDriver driver, State state, String id) {
    if (state.choosing || VaultFileDialog.open()) {
      reply(
          driver,
          error(id, "choose", EditorI18n.tr("cadeditor.message.imageartchannel.dialog_open")));
      return;
    }
    Object document = driver.document();
    state.choosing = true;
    try {
      VaultFileDialog.pick(
          Minecraft.getInstance().gameDirectory.toPath(),
          EditorI18n.tr("cadeditor.message.imageartchannel.filter_name"),
          "png;jpg;jpeg",
          picked -> {
            state.choosing = false;
            // choosing is cleared before this check, so a closed or switched driver cannot leave
            // the flag stuck. A stale answer is then dropped without a reply.
            if (STATES.get(driver) != state || driver.document() != document) return;
            if (picked.path().isPresent()) {
              load(driver, state, document, id, picked.path().get());
              return;
            }
            JsonObject out = base(id, "choose");
            // No path and no error text means the user dismissed the dialog.
            if (picked.error() == null || picked.error().isBlank()) {
              out.addProperty("status", "cancelled");
            } else {
              out.addProperty("status", "error");
              out.addProperty(
                  "reason",
                  EditorI18n.tr(
                      "cadeditor.message.imageartchannel.dialog_failed", clip(picked.error())));
            }
            reply(driver, out);
          });
    } catch (RuntimeException | LinkageError unavailable) {
      state.choosing = false;
      EditorDiagnostics.warning("image_art.dialog", "open", unavailable);
      // A VaultStore.Failure already carries a message for the user. Any other failure is wrapped
      // in the generic text, with the exception clipped to 300 characters.
      String reason =
          unavailable instanceof VaultStore.Failure
              ? unavailable.getMessage()
              : EditorI18n.tr(
                  "cadeditor.message.imageartchannel.dialog_failed", clip(unavailable.toString()));
      reply(driver, error(id, "choose", reason));
    }
  }

  /**
   * Decodes the picked file on the worker and answers the original choose request. The ticket
   * taken here marks this load; a later request or release bumps it, and then this result is
   * neither stored nor sent.
   */
  private static void load(
      DocumentDriver driver, State state, Object document, String id, Path file) {
    long ticket = state.ticket.incrementAndGet();
    WORKER.execute(
        () -> {
          Source source = null;
          JsonObject out;
          try {
            source = decode(file);
            out = base(id, "choose");
            out.addProperty("status", "chosen");
            out.addProperty("name", source.name());
            out.addProperty("width", source.originalWidth());
            out.addProperty("height", source.originalHeight());
            out.addProperty("bytes", source.bytes());
          } catch (UserError failure) {
            out = error(id, "choose", failure.getMessage());
          } catch (IOException | RuntimeException | OutOfMemoryError failure) {
            EditorDiagnostics.warning("image_art.decode", file.getFileName().toString(), failure);
            out =
                error(
                    id,
                    "choose",
                    EditorI18n.tr("cadeditor.message.imageartchannel.decode_failed"));
          }
          Source decoded = source;
          JsonObject reply = out;
          Minecraft.getInstance()
              .execute(
                  () -> {
                    if (STATES.get(driver) != state
                        || driver.document() != document
                        || state.ticket.get() != ticket) return;
                    // A failed decode sends its error but keeps whatever source was stored before.
                    if (decoded != null) state.source = decoded;
                    reply(driver, reply);
                  });
        });
  }

  /**
   * Checks run cheapest first: extension, file size, leading bytes, then header dimensions. Files
   * and images that are too large are therefore rejected before their pixels are allocated. Every
   * rejection meant for the user is thrown as UserError.
   */
  static Source decode(Path file) throws IOException {
    String name = file.getFileName() == null ? "" : file.getFileName().toString();
    String lower = name.toLowerCase(Locale.ROOT);
    if (!lower.endsWith(".png") && !lower.endsWith(".jpg") && !lower.endsWith(".jpeg"))
      throw new UserError(
          EditorI18n.tr("cadeditor.message.imageartchannel.only_png_jpg"));
    long size = Files.size(file);
    // Sizes are shown in whole KiB by integer division: a 20,000,000-byte file shows as 19531 KiB
    // against a limit of 16384 KiB.
    if (size > MAX_FILE_BYTES)
      throw new UserError(
          EditorI18n.tr(
              "cadeditor.message.imageartchannel.file_too_large",
              (size / 1024) + " KiB",
              (MAX_FILE_BYTES / 1024) + " KiB"));
    byte[] data = Files.readAllBytes(file);
    // The content must also begin like a PNG or JPEG, so a renamed file of another type is
    // rejected.
    if (!png(data) && !jpeg(data))
      throw new UserError(
          EditorI18n.tr("cadeditor.message.imageartchannel.only_png_jpg"));
    // The native buffer is freed in the outer finally on every path, including UserError throws.
    ByteBuffer buffer = MemoryUtil.memAlloc(data.length);
    try (MemoryStack stack = MemoryStack.stackPush()) {
      buffer.put(data).flip();
      IntBuffer w = stack.mallocInt(1);
      IntBuffer h = stack.mallocInt(1);
      IntBuffer channels = stack.mallocInt(1);
      // Reads only the header, so the size limits are applied before the full decode allocates
      // width × height × 4 bytes.
      if (!STBImage.stbi_info_from_memory(buffer, w, h, channels))
        throw new UserError(
            EditorI18n.tr("cadeditor.message.imageartchannel.decode_failed"));
      int width = w.get(0);
      int height = h.get(0);
      // The product is computed as a long so it cannot overflow int before the comparison.
      if (width <= 0
          || height <= 0
          || width > MAX_SIDE
          || height > MAX_SIDE
          || (long) width * height > MAX_PIXELS)
        throw new UserError(
            EditorI18n.tr(
                "cadeditor.message.imageartchannel.image_too_large",
                width + "×" + height,
                MAX_SIDE,
                MAX_PIXELS));
      // Asking for 4 channels makes STB return RGBA for any input, so the loop below can read
      // fixed 4-byte pixels.
      ByteBuffer rgba = STBImage.stbi_load_from_memory(buffer, w, h, channels, 4);
      if (rgba == null)
        throw new UserError(
            EditorI18n.tr("cadeditor.message.imageartchannel.decode_failed"));
      // width * height cannot overflow here because the checks above cap it at MAX_PIXELS.
      int[] argb = new int[width * height];
      try {
        for (int i = 0; i < argb.length; i++) {
          int r = rgba.get(i * 4) & 255;
          int g = rgba.get(i * 4 + 1) & 255;
          int b = rgba.get(i * 4 + 2) & 255;
          int a = rgba.get(i * 4 + 3) & 255;
          // Packs each RGBA quadruple into one ARGB int. For example, bytes 0x10, 0x20, 0x30, 0xFF
          // become 0xFF102030.
          argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
      } finally {
        // STB allocated this buffer, so it must be released with stbi_image_free even if the
        // conversion throws.
        STBImage.stbi_image_free(rgba);
      }
      int longSide = Math.max(width, height);
      int[] kept = argb;
      int keptW = width;
      int keptH = height;
      // Scales proportionally so the longer side becomes 1024: a 4000 × 3000 image becomes 1024 ×
      // 768 (3000 × 1024 / 4000). Math.max keeps thin images at least one pixel wide: 8192 × 1
      // gives round(0.125) = 0, which is raised to 1.
      if (longSide > 1024) {
        keptW = Math.max(1, (int) Math.round((double) width * 1024 / longSide));
        keptH = Math.max(1, (int) Math.round((double) height * 1024 / longSide));
        kept = ImageArt.resample(argb, width, height, keptW, keptH);
      }
      return new Source(kept, keptW, keptH, name, width, height, size);
    } finally {
      MemoryUtil.memFree(buffer);
    }
  }

  /**
   * Compares the first eight bytes with a fixed signature; anything shorter is rejected.
   */
  static boolean png(byte[] data) {
    byte[] magic = {
      (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };
    if (data.length < magic.length) return false;
    for (int i = 0; i < magic.length; i++) if (data[i] != magic[i]) return false;
    return true;
  }

  /**
   * Looks only at the first three bytes, matching them against fixed marker values.
   */
  static boolean jpeg(byte[] data) {
    return data.length >= 3
        && (data[0] & 255) == 0xFF
        && (data[1] & 255) == 0xD8
        && (data[2] & 255) == 0xFF;
  }

  /**
   * A missing params field is parsed as null, while a non-object params field is rejected as a bad
   * parameter. Rendering needs an earlier successful choose; without one, the reply is no_image.
   */
  private static void generate(
      DocumentDriver driver, State state, String id, JsonObject request) {
    ImageArt.Params params;
    try {
      JsonElement raw = request.get("params");
      if (raw != null && !raw.isJsonObject()) throw new IllegalArgumentException("params");
      params = ImageArt.Params.parse(raw == null ? null : raw.getAsJsonObject());
    } catch (IllegalArgumentException invalid) {
      reply(
          driver,
          error(
              id,
              "generate",
              EditorI18n.tr(
                  "cadeditor.message.imageartchannel.bad_param",
                  clip(invalid.getMessage()))));
      return;
    }
    // The source is read once on the game thread, so the worker renders this image even if a later
    // choose replaces state.source.
    Source source = state.source;
    if (source == null) {
      reply(
          driver,
          error(
              id,
              "generate",
              EditorI18n.tr("cadeditor.message.imageartchannel.no_image")));
      return;
    }
    // Bumping the ticket supersedes any earlier generate or load, so only the newest request's
    // result is delivered.
    long ticket = state.ticket.incrementAndGet();
    Object document = driver.document();
    WORKER.execute(
        () -> {
          // Skips rendering altogether if a newer request arrived while this job waited in the
          // queue.
          if (state.ticket.get() != ticket) return;
          JsonObject out;
          try {
            ImageArt.Result result =
                ImageArt.render(source.pixels(), source.width(), source.height(), params);
            out = base(id, "generate");
            out.addProperty("status", "result");
            out.addProperty("lineCount", result.lineCount());
            out.addProperty("columns", result.columns());
            out.addProperty("rows", result.rows());
            out.addProperty("jsonChars", result.jsonChars());
            out.addProperty("runs", result.runs());
            out.addProperty("maxLines", 256);
            out.addProperty("maxJsonChars", 524288);
            out.addProperty("tooManyLines", result.tooManyLines());
            out.addProperty("tooLarge", result.tooLarge());
            // Lines are attached only when neither limit flag is set, so an oversized result
            // carries its counts but no line data.
            if (!result.tooManyLines() && !result.tooLarge()) out.add("lines", result.lines());
          } catch (RuntimeException | OutOfMemoryError failure) {
            EditorDiagnostics.warning("image_art.generate", source.name(), failure);
            out =
                error(
                    id,
                    "generate",
                    EditorI18n.tr("cadeditor.message.imageartchannel.generate_failed"));
          }
          // The possibly large result is serialized on the worker thread, and the game thread only
          // forwards the finished string.
          String json = out.toString();
          Minecraft.getInstance()
              .execute(
                  () -> {
                    if (STATES.get(driver) != state
                        || driver.document() != document
                        || state.ticket.get() != ticket) return;
                    driver.patchJson("image_art", json);
                  });
        });
  }

  /**
   * pixels are packed ARGB rows of width × height, possibly downsized. The original dimensions and
   * bytes describe the file as it was picked.
   */
  private record Source(
      int[] pixels,
      int width,
      int height,
      String name,
      int originalWidth,
      int originalHeight,
      long bytes) {}

  /**
   * document records which document the source belongs to, and choosing blocks a second picker.
   * ticket is atomic because the generate worker reads it off the game thread.
   */
  private static final class State {
    Object document;
    Source source;
    boolean choosing;
    final AtomicLong ticket = new AtomicLong();
  }

  /**
   * Carries a message shown to the user as is; it is built without suppression or a writable stack
   * trace.
   */
  private static final class UserError extends RuntimeException {
    UserError(String message) {
      super(message, null, false, false);
    }
  }

  /**
   * A missing or non-string field throws with the field name, which accept turns into a
   * bad_request reply.
   */
  private static String text(JsonObject request, String name) {
    JsonElement value = request.get(name);
    if (value != null
        && value.isJsonPrimitive()
        && value.getAsJsonPrimitive().isString()) return value.getAsString();
    throw new IllegalArgumentException(name);
  }

  /**
   * Caps text at 300 characters and maps null to an empty string before it goes into a reply.
   */
  private static String clip(String text) {
    if (text == null) return "";
    return text.length() > 300 ? text.substring(0, 300) : text;
  }

  /**
   * Every reply starts with version 1 and echoes the request's id and op so it can be matched to
   * its request.
   */
  private static JsonObject base(String id, String op) {
    JsonObject out = new JsonObject();
    out.addProperty("version", 1);
    out.addProperty("requestId", id);
    out.addProperty("op", op);
    return out;
  }

  private static JsonObject error(String id, String op, String reason) {
    JsonObject out = base(id, op);
    out.addProperty("status", "error");
    out.addProperty("reason", reason);
    return out;
  }

  private static void reply(DocumentDriver driver, JsonObject out) {
    driver.patch("image_art", out);
  }
}
