/*
 * Turns an ARGB image into text-component JSON lines drawn with block glyphs: half blocks put two
 * pixel rows in each text row, and octant glyphs cover a 2x4 pixel block each. render works out
 * the grid from the requested column count and stops early when the line budget is exceeded.
 * Otherwise it box-filters the image and marks each pixel lit, either by colour distance from the
 * background or by a luminance threshold, with optional serpentine Floyd-Steinberg dithering. It
 * then packs each cell as a glyph index in the top byte over an RGB colour. Each cell row becomes
 * one component, and the sizes are tallied into a Result. Params carries and validates every
 * option.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Converts images into text-component lines drawn with block glyphs in the uniform font.
 */
public final class ImageArt {

    /**
     * Bounds checked by the Params constructor; width counts text columns, so octant mode samples
     * twice as many pixel columns.
     */
    public static final int MIN_WIDTH = 4;
    public static final int MAX_WIDTH = 128;
    public static final int DEFAULT_WIDTH = 48;
    /**
     * Line budget shared by both modes: render and renderOctant return an empty Result carrying
     * the would-be size when it is exceeded, and Result.tooManyLines reports it.
     */
    public static final int MAX_LINES = 256;
    public static final int MAX_ROWS = MAX_LINES * 2; // every line packs two pixel rows
    /**
     * Ceiling on the serialized length of the lines array as counted by render; Result.tooLarge
     * compares jsonChars against it.
     */
    public static final int MAX_JSON_CHARS = 512 * 1024;
    public static final int WORK_SIDE = 1024;
    /**
     * Font id written into every non-empty line component, so all block glyphs come from this one
     * font.
     */
    public static final String FONT = "minecraft:uniform";

    /** Each cell draws two source pixel rows: upper half by top, lower half by bottom. */
    static final char UPPER = 0x2580, LOWER = 0x2584, FULL = 0x2588, BLANK = 0x2002;
    /**
     * Glyph indexes stored in a half-mode cell's top byte; each doubles as the index into HALF_CP,
     * where index 0 is the blank glyph.
     */
    private static final int G_UPPER = 1, G_LOWER = 2, G_FULL = 3;
    /** Glyph codepoint per half-cell glyph value; 0 = no visible pixels. */
    private static final int[] HALF_CP = {BLANK, 0x2580, 0x2584, 0x2588};

    /**
     * Octant glyph codepoint per 8-bit dot pattern. Bit k is the dot in
     * column (k &amp; 1) and row (k &gt;&gt; 1) of a two-wide, four-tall cell.
     */
    static final int[] OCTANT_CP = {
        8194, 118440, 118443, 129922, 118016, 9624, 118017, 118018, 118019, 118020, 9629,
        118021, 118022, 118023, 118024, 9600, 118025, 118026, 118027, 118028, 130022, 118029, 118030, 118031,
        118032, 118033, 118034, 118035, 118036, 118037, 118038, 118039, 118040, 118041, 118042, 118043, 118044,
        118045, 118046, 118047, 130023, 118048, 118049, 118050, 118051, 118052, 118053, 118054, 118055, 118056,
        118057, 118058, 118059, 118060, 118061, 118062, 118063, 118064, 118065, 118066, 118067, 118068, 118069,
        129925, 118435, 118070, 118071, 118072, 118073, 118074, 118075, 118076, 118077, 118078, 118079, 118080,
        118081, 118082, 118083, 118084, 9622, 118085, 118086, 118087, 118088, 9612, 118089, 118090, 118091, 118092,
        9630, 118093, 118094, 118095, 118096, 9627, 118097, 118098, 118099, 118100, 118101, 118102, 118103, 118104,
        118105, 118106, 118107, 118108, 118109, 118110, 118111, 118112, 118113, 118114, 118115, 118116, 118117,
        118118, 118119, 118120, 118121, 118122, 118123, 118124, 118125, 118126, 118127, 118128, 118432, 118129,
        118130, 118131, 118132, 118133, 118134, 118135, 118136, 118137, 118138, 118139, 118140, 118141, 118142,
        118143, 118144, 118145, 118146, 118147, 118148, 118149, 118150, 118151, 118152, 118153, 118154, 118155,
        118156, 118157, 118158, 118159, 9623, 118160, 118161, 118162, 118163, 9626, 118164, 118165, 118166, 118167,
        9616, 118168, 118169, 118170, 118171, 9628, 118172, 118173, 118174, 118175, 118176, 118177, 118178, 118179,
        118180, 118181, 118182, 118183, 118184, 118185, 118186, 118187, 9602, 118188, 118189, 118190, 118191,
        118192, 118193, 118194, 118195, 118196, 118197, 118198, 118199, 118200, 118201, 118202, 118203, 118204,
        118205, 118206, 118207, 118208, 118209, 118210, 118211, 118212, 118213, 118214, 118215, 118216, 118217,
        118218, 118219, 118220, 118221, 118222, 118223, 118224, 118225, 118226, 118227, 118228, 118229, 118230,
        118231, 118232, 118233, 118234, 9604, 118235, 118236, 118237, 118238, 9625, 118239, 118240, 118241, 118242,
        9631, 118243, 9606, 118244, 118245, 9608};
    /** Dot masks of the left and the right column of an octant cell. */
    static final int LEFT_CELLS = 85, RIGHT_CELLS = 170;

    /** True when the lit dots occupy exactly one of the two columns. */
    static boolean oneSided(int pattern) {
        // 0x55 holds the even bits (left column, k & 1 == 0) and 0xAA the odd bits, so the two
        // tests differ only when exactly one column is empty. Example: 0x05 lights left dots in
        // rows 0 and 1 and is one-sided; 0x03 lights both dots of row 0 and is not.
        return pattern != 0 && ((pattern & 0x55) == 0) != ((pattern & 0xAA) == 0);
    }

    /** MC 16-color palette names for compact export. */
    private static final int[] LEGACY_RGB = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };
    /**
     * Parallel to LEGACY_RGB: index i names the colour at LEGACY_RGB[i], which colorName must
     * match exactly to use the name.
     */
    private static final String[] LEGACY_NAMES = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };

    private ImageArt() {}

    /** All knobs, with their defaults. */
    public record Params(int width, boolean color, boolean dither, int background,
                         int tolerance, int levels, int threshold, boolean invert, int foreground,
                         boolean octant) {

        /**
         * Used by parse for absent keys and for a null options object: 48 columns, colour,
         * dithered, 8% tolerance, 32 levels, 50% threshold, half blocks.
         */
        public static final Params DEFAULT = new Params(DEFAULT_WIDTH, true, true, 0x100010, 8, 32, 50, false, 0xFFFFFF, false);

        /**
         * Range checks run on every construction, including from parse, so an out-of-range JSON
         * value fails here with the field name as message; colours are masked to 24 bits so any
         * alpha byte is dropped.
         */
        public Params {
            if (width < MIN_WIDTH || width > MAX_WIDTH) throw new IllegalArgumentException("width");
            if (tolerance < 0 || tolerance > 100) throw new IllegalArgumentException("tolerance");
            if (levels < 2 || levels > 256) throw new IllegalArgumentException("levels");
            if (threshold < 1 || threshold > 99) throw new IllegalArgumentException("threshold");
            background &= 0xFFFFFF;
            foreground &= 0xFFFFFF;
        }

        /** Parses the options object, rejecting unknown keys and ill-typed values. */
        public static Params parse(JsonObject json) {
            // A null object means no options, not an error.
            if (json == null) return DEFAULT;
            // Every key is checked before any value is read, so a misspelt key fails even when all
            // other keys are valid.
            for (String key : json.keySet()) {
                switch (key) {
                    case "width", "mode", "dither", "background", "tolerance", "levels",
                        "threshold", "invert", "foreground", "cells" -> {}
                    default -> throw new IllegalArgumentException(key);
                }
            }
            // Mode and cells accept only their two listed strings; any other value is rejected
            // rather than defaulted.
            String mode = string(json, "mode", "color");
            if (!mode.equals("color") && !mode.equals("mono")) throw new IllegalArgumentException("mode");
            String cells = string(json, "cells", "half");
            if (!cells.equals("half") && !cells.equals("octant")) throw new IllegalArgumentException("cells");
            // Argument order must match the record components; numeric ranges are enforced
            // afterwards by the compact constructor.
            return new Params(
                integer(json, "width", DEFAULT.width),
                mode.equals("color"),
                bool(json, "dither", DEFAULT.dither),
                rgb(json, "background", DEFAULT.background),
                integer(json, "tolerance", DEFAULT.tolerance),
                integer(json, "levels", DEFAULT.levels),
                integer(json, "threshold", DEFAULT.threshold),
                bool(json, "invert", DEFAULT.invert),
                rgb(json, "foreground", DEFAULT.foreground),
                cells.equals("octant"));
        }

        /**
         * Returns the fallback only when the key is absent; a present value that is not a JSON
         * string, including JSON null, throws with the key as message.
         */
        private static String string(JsonObject json, String key, String fallback) {
            JsonElement e = json.get(key);
            if (e == null) return fallback;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw new IllegalArgumentException(key);
            return e.getAsString();
        }

        private static boolean bool(JsonObject json, String key, boolean fallback) {
            JsonElement e = json.get(key);
            if (e == null) return fallback;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException(key);
            return e.getAsBoolean();
        }

        /**
         * Accepts only whole numbers up to one million in magnitude, so 48 and 48.0 pass while
         * 48.5 or 1e9 throw; the bound keeps the int cast from overflowing, and the real ranges
         * are left to the constructor.
         */
        private static int integer(JsonObject json, String key, int fallback) {
            JsonElement e = json.get(key);
            if (e == null) return fallback;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException(key);
            double v = e.getAsDouble();
            if (v != Math.rint(v) || Math.abs(v) > 1e6) throw new IllegalArgumentException(key);
            return (int) v;
        }

        /**
         * Colours must be written as #RRGGBB in either letter case; for example "#FF8000" parses
         * to 0xFF8000, and short forms or names are rejected.
         */
        private static int rgb(JsonObject json, String key, int fallback) {
            String v = string(json, key, null);
            if (v == null) return fallback;
            if (!v.matches("#[0-9A-Fa-f]{6}")) throw new IllegalArgumentException(key);
            return Integer.parseInt(v.substring(1), 16);
        }
    }

    /** The rendered lines plus size statistics. */
    public record Result(JsonArray lines, int lineCount, int columns, int rows, long jsonChars, int runs) {
        /**
         * Callers check these after render: over MAX_LINES the lines array is empty and only the
         * sizes are filled in, and over MAX_JSON_CHARS the rendered array exceeds the character
         * budget.
         */
        public boolean tooManyLines() { return lineCount > MAX_LINES; }
        public boolean tooLarge()     { return jsonChars > MAX_JSON_CHARS; }
    }

    // --- sizing ------------------------------------------------------------

    /** Pixel-row count for an image scaled onto {@code columns} pixel columns, keeping its aspect. */
    public static int rowsFor(int imageWidth, int imageHeight, int columns) {
        // Rounds to the nearest row and never returns less than one. Example: a 200x100 image on
        // 48 columns gives round(48 * 100 / 200) = 24 rows, which linesFor packs into 12 lines.
        if (imageWidth <= 0 || imageHeight <= 0) throw new IllegalArgumentException("size");
        return (int) Math.max(1L, Math.round(columns * (double) imageHeight / imageWidth));
    }

    /** Two pixel rows share a text row. */
    public static int linesFor(int rows) {
        // Rounds up, so an odd row count leaves the last line with only a top pixel row; the cell
        // builders check for that missing bottom row.
        return (rows + 1) / 2;
    }

    /**
     * Box-filter resampling. Color is weighted by alpha so transparent pixels
     * never darken their neighbours; the output alpha is the average coverage.
     */
    public static int[] resample(int[] argb, int width, int height, int targetWidth, int targetHeight) {
        if (argb.length != width * height || targetWidth <= 0 || targetHeight <= 0) throw new IllegalArgumentException("size");
        int[] out = new int[targetWidth * targetHeight];
        // Each output pixel covers an sx-by-sy rectangle of source coordinates; when upscaling,
        // the rectangle is smaller than one source pixel.
        double sx = width / (double) targetWidth;
        double sy = height / (double) targetHeight;
        for (int ty = 0; ty < targetHeight; ty++) {
            double y0 = ty * sy, y1 = y0 + sy;
            for (int tx = 0; tx < targetWidth; tx++) {
                double x0 = tx * sx, x1 = x0 + sx;
                double a = 0, r = 0, g = 0, b = 0, area = 0;
                for (int y = (int) y0; y < Math.min(height, (int) Math.ceil(y1)); y++) {
                    // Each source pixel's weight is its overlap with the rectangle. Example: 100
                    // source columns onto 48 gives sx ≈ 2.083, so column tx = 1 spans 2.083..4.167
                    // and takes x = 2 with weight 0.917, x = 3 with 1 and x = 4 with 0.167.
                    double wy = Math.min(y1, y + 1) - Math.max(y0, y);
                    if (wy <= 0) continue;
                    for (int x = (int) x0; x < Math.min(width, (int) Math.ceil(x1)); x++) {
                        double wx = Math.min(x1, x + 1) - Math.max(x0, x);
                        if (wx <= 0) continue;
                        double w = wx * wy;
                        int p = argb[y * width + x];
                        // Channels are premultiplied by alpha here and divided by the summed alpha
                        // below, so a transparent black neighbour adds area but no colour.
                        double pa = (p >>> 24) / 255.0;
                        a += pa * w;
                        r += ((p >> 16) & 0xFF) * pa * w;
                        g += ((p >> 8) & 0xFF) * pa * w;
                        b += (p & 0xFF) * pa * w;
                        area += w;
                    }
                }
                if (area <= 0 || a <= 0) continue;  // fully transparent stays alpha 0
                // Alpha is the mean coverage over the whole area, while colour is the
                // alpha-weighted mean and is already within 0..255 before clamp rounds it.
                int oa = clamp(a / area * 255);
                int or = clamp(r / a), og = clamp(g / a), ob = clamp(b / a);
                out[ty * targetWidth + tx] = oa << 24 | or << 16 | og << 8 | ob;
            }
        }
        return out;
    }

    // --- rendering ---------------------------------------------------------

    public static Result render(int[] argb, int width, int height, Params params) {
        // Octant mode has its own sizing and cell packing, so it branches off before any
        // half-block sizing.
        if (params.octant()) return renderOctant(argb, width, height, params);
        int rows = rowsFor(width, height, params.width());
        int lineCount = linesFor(rows);
        if (lineCount > MAX_LINES) {
            // Over budget: report the size and stop before quantizing.
            return new Result(new JsonArray(), lineCount, params.width(), rows, 0, 0);
        }
        // Resampled straight to the output grid: one pixel per text column and per half line.
        int[] pixels = resample(argb, width, height, params.width(), rows);
        // Pass 1: one packed (glyph, color) value per text cell.
        int[] cells = params.color()
            ? colorCells(pixels, params.width(), rows, params)
            : monoCells(pixels, params, rows);
        // Pass 2: pack rows into text lines.
        JsonArray lines = new JsonArray();
        int runs = 0;
        long chars = 2;  // "[]"
        for (int line = 0; line < lineCount; line++) {
            Built built = params.color()
                ? colorLine(cells, line, params.width(), HALF_CP)
                : monoLine(cells, line, params.width(), params.foreground(), HALF_CP);
            lines.add(built.json);
            // Runs are summed over all lines as a measure of how many styled pieces the output
            // holds.
            runs += built.runs;
            // Adds each element's serialized length plus a separating comma after the first, so
            // chars equals the length of the whole array in Gson's compact form without
            // serializing it again.
            chars += built.json.toString().length() + (line > 0 ? 1 : 0);
        }
        return new Result(lines, lineCount, params.width(), rows, chars, runs);
    }

    /** Per-pixel lit flags, quantized colors (null in mono mode) and closeness scores used to widen octant cells. */
    record Pixels(boolean[] lit, int[] color, float[] close) {}

    /**
     * Blends each opaque pixel over the background, marks it lit when it is
     * farther from the background than the tolerance, and quantizes its color
     * with optional serpentine Floyd-Steinberg dithering.
     */
    private static Pixels colorPixels(int[] pixels, int width, int rows, Params params) {
        int count = width * rows;
        boolean[] lit = new boolean[count];
        float[] close = new float[count];
        float[] r = new float[count], g = new float[count], b = new float[count];
        int bg = params.background();
        // Tolerance is a percentage of 441.673, which is 255·√3, the distance from black to white.
        // At 100 no pixel is lit, and at 0 any pixel not exactly the background is lit.
        double tolerance = params.tolerance() / 100.0 * 441.673;
        for (int i = 0; i < count; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            if (a < 128) continue;  // below ~50% coverage is background
            double alpha = a / 255.0;
            // Composites over the background so semi-opaque edges take a blended colour; pixels
            // skipped above keep r, g, b at 0 and lit false.
            r[i] = (float) (((p >> 16) & 0xFF) * alpha + ((bg >> 16) & 0xFF) * (1 - alpha));
            g[i] = (float) (((p >> 8) & 0xFF) * alpha + ((bg >> 8) & 0xFF) * (1 - alpha));
            b[i] = (float) ((p & 0xFF) * alpha + (bg & 0xFF) * (1 - alpha));
            double distance = Math.sqrt(distance2(r[i], g[i], b[i], bg));
            lit[i] = distance > tolerance;
            // Closeness score: distance in units of the tolerance, capped at 1.5, with the divisor
            // kept at least 1 so a zero tolerance cannot divide by zero; widen uses it to choose
            // the dot it adds.
            close[i] = (float) Math.min(1.5, distance / Math.max(tolerance, 1));
        }
        int levels = params.levels();
        int[] color = new int[count];
        for (int y = 0; y < rows; y++) {
            // Serpentine order: when dithering, odd rows run right to left and dir mirrors the
            // error kernel, so error is not pushed the same way on every row.
            boolean reverse = params.dither() && (y & 1) == 1;
            for (int k = 0; k < width; k++) {
                int x = reverse ? width - 1 - k : k;
                int i = y * width + x;
                // Background pixels get no colour and never receive error, so dithering does not
                // spill into the background.
                if (!lit[i]) continue;
                int qr = quantize(r[i], levels), qg = quantize(g[i], levels), qb = quantize(b[i], levels);
                color[i] = qr << 16 | qg << 8 | qb;
                // At 256 levels quantize only rounds and clamps, so there is no quantization error
                // worth diffusing.
                if (!params.dither() || levels >= 256) continue;
                // Error is measured against the unclamped, already error-adjusted value, so
                // overshoot beyond 0..255 is carried forward too.
                float er = r[i] - qr, eg = g[i] - qg, eb = b[i] - qb;
                int dir = reverse ? -1 : 1;
                // Floyd-Steinberg weights of 7, 3, 5 and 1 sixteenths go to the next pixel in scan
                // direction and to the three below it; spread drops targets that are off the grid
                // or unlit.
                spread(lit, r, g, b, width, rows, x + dir, y, er, eg, eb, 7f / 16);
                spread(lit, r, g, b, width, rows, x - dir, y + 1, er, eg, eb, 3f / 16);
                spread(lit, r, g, b, width, rows, x, y + 1, er, eg, eb, 5f / 16);
                spread(lit, r, g, b, width, rows, x + dir, y + 1, er, eg, eb, 1f / 16);
            }
        }
        return new Pixels(lit, color, close);
    }

    /** Packs each vertical pixel pair as (glyph &lt;&lt; 24 | rgb24); 0 is an empty cell. */
    private static int[] colorCells(int[] pixels, int width, int rows, Params params) {
        Pixels px = colorPixels(pixels, width, rows, params);
        boolean[] lit = px.lit;
        int[] color = px.color;
        int bg = params.background();
        int levels = params.levels();
        int lines = linesFor(rows);
        int[] cells = new int[lines * width];
        for (int line = 0; line < lines; line++) {
            for (int x = 0; x < width; x++) {
                // Cell row line covers pixel rows 2·line and 2·line+1; on the last line of an odd
                // row count bottom points past the array, so haveBottom tests the row bound before
                // reading lit.
                int top = line * 2 * width + x;
                int bottom = top + width;
                boolean haveTop = lit[top];
                boolean haveBottom = line * 2 + 1 < rows && lit[bottom];
                int cell;
                // Encoding: glyph 0 is an empty cell, 1 an upper half in the top colour, 2 a lower
                // half in the bottom colour, and pair picks between 3 and the halves when both are
                // lit.
                if (!haveTop && !haveBottom) {
                    cell = 0;
                } else if (!haveBottom) {
                    cell = 1 << 24 | color[top];
                } else if (!haveTop) {
                    cell = 2 << 24 | color[bottom];
                } else {
                    cell = pair(color[top], color[bottom], bg, levels);
                }
                cells[line * width + x] = cell;
            }
        }
        return cells;
    }

    /**
     * Chooses a glyph for two lit pixels of different colors: a full block in
     * their averaged color when that errs less than dropping either pixel to
     * the background, otherwise the half block that loses less.
     */
    private static int pair(int top, int bottom, int bg, int levels) {
        if (top == bottom) return 3 << 24 | top;  // same color: full block
        int mixed = quantize(((top >> 16 & 0xFF) + (bottom >> 16 & 0xFF)) / 2f, levels) << 16
            | quantize(((top >> 8 & 0xFF) + (bottom >> 8 & 0xFF)) / 2f, levels) << 8
            | quantize(((top & 0xFF) + (bottom & 0xFF)) / 2f, levels);
        // Costs are squared RGB distances: paired is the error of painting both pixels in the
        // blend, upper the cost of showing only the top pixel so the bottom falls back to
        // background, and lower the reverse. Example on black with red top and blue bottom at 256
        // levels: mixed is 0x800080, paired = 65026 and upper = lower = 65025, so an upper half
        // block in red wins.
        double paired = distance2(top, mixed) + distance2(bottom, mixed);
        double upper = distance2(bottom, bg);
        double lower = distance2(top, bg);
        if (paired <= upper && paired <= lower) return 3 << 24 | mixed;  // blend is close enough
        // Ties go to the upper half block.
        return upper <= lower ? 1 << 24 | top : 2 << 24 | bottom;
    }

    /**
     * Builds one line as a root component whose extra holds runs of consecutive cells sharing a
     * colour; Built.runs is the number of runs. Empty cells join whichever run is open, since the
     * blank glyph shows no colour, and a leading blank run adopts the colour of the first coloured
     * cell instead of becoming its own run. Example: cells [empty, A, A, B, empty] trim to four
     * cells and give two runs: the blank with both A cells in A, then B.
     */
    private static Built colorLine(int[] cells, int line, int width, int[] glyphs) {
        List<StringBuilder> texts = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        StringBuilder current = null;
        int currentColor = -1;
        int end = width;
        while (end > 0 && cells[line * width + end - 1] == 0) end--;  // trailing blanks render as nothing
        for (int x = 0; x < end; x++) {
            int cell = cells[line * width + x];
            // glyphs maps the cell's top byte to a code point; the unsigned shift keeps octant
            // patterns above 127 positive despite the sign bit.
            int glyph = glyphs[cell >>> 24];
            int rgb = cell & 0xFFFFFF;
            if (current == null) {
                current = new StringBuilder();
                currentColor = cell == 0 ? -1 : rgb;  // all-background head: fold into the next color
                texts.add(current);
                colors.add(currentColor);
            } else if (cell != 0 && currentColor != rgb) {
                if (currentColor == -1) {
                    currentColor = rgb;
                    colors.set(colors.size() - 1, rgb);
                } else {
                    current = new StringBuilder();
                    currentColor = rgb;
                    texts.add(current);
                    colors.add(currentColor);
                }
            }
            current.appendCodePoint(glyph);
        }
        // Only reached when every cell is empty; the line becomes an empty string with zero runs.
        if (texts.isEmpty()) return new Built(new JsonPrimitive(""), 0);
        // Root color = most common, ties broken toward the smaller rgb so the
        // pick never depends on hash-map order.
        Map<Integer, Integer> uses = new HashMap<>();
        for (int c : colors) if (c >= 0) uses.merge(c, 1, Integer::sum);
        int base = -1, best = 0;
        for (Map.Entry<Integer, Integer> entry : uses.entrySet()) {
            // The key comparison only decides equal counts; base starts at -1, but the first entry
            // always beats best = 0 on count, so -1 never wins a tie.
            if (entry.getValue() > best || (entry.getValue() == best && entry.getKey() < base)) {
                best = entry.getValue();
                base = entry.getKey();
            }
        }
        // Style set on the root is inherited by every entry of extra, so runs only carry their own
        // colour.
        JsonObject root = new JsonObject();
        root.addProperty("text", "");
        root.addProperty("font", FONT);
        root.addProperty("italic", false);
        if (base >= 0) root.addProperty("color", colorName(base));
        JsonArray extra = new JsonArray();
        for (int i = 0; i < texts.size(); i++) {
            int c = colors.get(i);
            // Runs in the root colour are written as bare strings, which inherit it and take fewer
            // characters.
            if (c < 0 || c == base) {
                extra.add(texts.get(i).toString());
            } else {
                JsonObject run = new JsonObject();
                run.addProperty("text", texts.get(i).toString());
                run.addProperty("color", colorName(c));
                extra.add(run);
            }
        }
        root.add("extra", extra);
        return new Built(root, texts.size());
    }

    /**
     * Mono counterpart of colorPixels: blends every pixel with alpha of at least 128 over the
     * background, takes its luminance, thresholds it and, when dithering, diffuses the luminance
     * error. It returns no colours; close holds the luminance scaled to 0..1, flipped when
     * inverting, so widen favours dots nearest to being drawn.
     */
    private static Pixels monoPixels(int[] pixels, int width, int rows, Params params) {
        int count = width * rows;
        boolean[] opaque = new boolean[count];
        float[] light = new float[count];
        float[] close = new float[count];
        int bg = params.background();
        for (int i = 0; i < count; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            if (a < 128) continue;
            opaque[i] = true;
            double alpha = a / 255.0;  // blend partial coverage over the background
            double r = ((p >> 16) & 0xFF) * alpha + ((bg >> 16) & 0xFF) * (1 - alpha);
            double g = ((p >> 8) & 0xFF) * alpha + ((bg >> 8) & 0xFF) * (1 - alpha);
            double b = (p & 0xFF) * alpha + (bg & 0xFF) * (1 - alpha);
            light[i] = (float) (0.2126 * r + 0.7152 * g + 0.0722 * b);  // Rec. 709 luminance
            close[i] = (params.invert() ? 255 - light[i] : light[i]) / 255f;
        }
        // The threshold percentage maps onto 0..255 luminance; for example, 50 gives 127.5.
        float threshold = params.threshold() / 100f * 255f;
        boolean[] lit = new boolean[count];
        for (int y = 0; y < rows; y++) {
            boolean reverse = params.dither() && (y & 1) == 1;
            for (int k = 0; k < width; k++) {
                int x = reverse ? width - 1 - k : k;
                int i = y * width + x;
                if (!opaque[i]) continue;
                boolean on = light[i] >= threshold;
                // invert flips which side of the threshold is drawn, but the error is still taken
                // against black or white by luminance, so dithering is the same either way.
                lit[i] = params.invert() != on;
                if (!params.dither()) continue;
                float error = light[i] - (on ? 255 : 0);
                int dir = reverse ? -1 : 1;
                spread(opaque, light, width, rows, x + dir, y, error, 7f / 16);
                spread(opaque, light, width, rows, x - dir, y + 1, error, 3f / 16);
                spread(opaque, light, width, rows, x, y + 1, error, 5f / 16);
                spread(opaque, light, width, rows, x + dir, y + 1, error, 1f / 16);
            }
        }
        return new Pixels(lit, null, close);
    }

    /**
     * Same half-block pairing as colorCells but without colour: only the glyph index sits in the
     * top byte, so a cell is 0 exactly when both halves are unlit.
     */
    private static int[] monoCells(int[] pixels, Params params, int rows) {
        int width = params.width();
        boolean[] lit = monoPixels(pixels, width, rows, params).lit;
        int lines = linesFor(rows);
        int[] cells = new int[lines * width];
        for (int line = 0; line < lines; line++) {
            for (int x = 0; x < width; x++) {
                int top = line * 2 * width + x;
                int bottom = top + width;
                boolean haveTop = lit[top];
                boolean haveBottom = line * 2 + 1 < rows && lit[bottom];
                int glyph = haveTop && haveBottom ? G_FULL : haveTop ? G_UPPER : haveBottom ? G_LOWER : 0;
                cells[line * width + x] = glyph << 24;
            }
        }
        return cells;
    }

    /**
     * A mono line needs one component: all glyphs in the foreground colour, trailing empty cells
     * trimmed, and an all-empty line becoming an empty string with zero runs.
     */
    private static Built monoLine(int[] cells, int line, int width, int foreground, int[] glyphs) {
        int end = width;
        while (end > 0 && cells[line * width + end - 1] == 0) end--;
        if (end == 0) return new Built(new JsonPrimitive(""), 0);
        StringBuilder text = new StringBuilder(end);
        for (int x = 0; x < end; x++) text.appendCodePoint(glyphs[cells[line * width + x] >>> 24]);
        JsonObject root = new JsonObject();
        root.addProperty("text", text.toString());
        root.addProperty("font", FONT);
        root.addProperty("italic", false);
        root.addProperty("color", colorName(foreground));
        return new Built(root, 1);
    }

    // --- octant mode -------------------------------------------------------

    /** Octant cells are two pixels wide, so rows follow twice the column count. */
    public static int octantRowsFor(int imageWidth, int imageHeight, int width) {
        // Example: 48 columns on a 200x100 image give 96 pixel columns and 48 rows, which
        // octantLinesFor packs into 12 lines.
        return rowsFor(imageWidth, imageHeight, width * 2);
    }

    /** Four pixel rows share a text row. */
    public static int octantLinesFor(int rows) {
        // Rounds up; octantCells treats the missing rows of the last line as lying below the
        // image.
        return (rows + 3) / 4;
    }

    /**
     * Follows render's steps at double horizontal resolution: check the line budget, resample to
     * two pixels per column, classify the pixels, pack 2x4 blocks into cells, and write lines with
     * the same writers, passing OCTANT_CP so each cell's dot pattern selects its glyph.
     */
    private static Result renderOctant(int[] argb, int width, int height, Params params) {
        int columns = params.width();
        int pixelWidth = columns * 2;
        int rows = octantRowsFor(width, height, columns);
        int lineCount = octantLinesFor(rows);
        if (lineCount > MAX_LINES) {
            return new Result(new JsonArray(), lineCount, columns, rows, 0, 0);
        }
        int[] pixels = resample(argb, width, height, pixelWidth, rows);
        Pixels px = params.color()
            ? colorPixels(pixels, pixelWidth, rows, params)
            : monoPixels(pixels, pixelWidth, rows, params);
        int[] cells = octantCells(px, pixelWidth, rows, params);
        JsonArray lines = new JsonArray();
        int runs = 0;
        long chars = 2;  // "[]"
        for (int line = 0; line < lineCount; line++) {
            Built built = params.color()
                ? colorLine(cells, line, columns, OCTANT_CP)
                : monoLine(cells, line, columns, params.foreground(), OCTANT_CP);
            lines.add(built.json);
            runs += built.runs;
            chars += built.json.toString().length() + (line > 0 ? 1 : 0);
        }
        return new Result(lines, lineCount, columns, rows, chars, runs);
    }

    /** Packs each 2x4 pixel block as (dot pattern &lt;&lt; 24 | averaged rgb24); 0 is an empty cell. */
    static int[] octantCells(Pixels px, int pixelWidth, int rows, Params params) {
        int columns = pixelWidth / 2;
        int lines = octantLinesFor(rows);
        int[] cells = new int[lines * columns];
        // Scratch buffer reused for every cell; every slot is rewritten per dot, with -1 marking
        // dots past the last pixel row.
        float[] close = new float[8];
        for (int line = 0; line < lines; line++) {
            for (int cx = 0; cx < columns; cx++) {
                int pattern = 0, count = 0;
                float r = 0, g = 0, b = 0;
                for (int k = 0; k < 8; k++) {
                    // Dot k sits in column k & 1 and row k >> 1 of the block, matching the bit
                    // layout that OCTANT_CP is indexed by.
                    int sx = cx * 2 + (k & 1);
                    int sy = line * 4 + (k >> 1);
                    close[k] = -1;  // below the image
                    if (sy >= rows) continue;
                    int i = sy * pixelWidth + sx;
                    close[k] = px.close[i];
                    if (!px.lit[i]) continue;
                    pattern |= 1 << k;
                    // Colour is averaged over lit dots only; in mono mode px.color is null, count
                    // stays 0 and the cell colour is 0, which monoLine ignores.
                    if (px.color != null) {
                        int c = px.color[i];
                        r += c >> 16 & 0xFF;
                        g += c >> 8 & 0xFF;
                        b += c & 0xFF;
                        count++;
                    }
                }
                // A block lit in one column only gains one dot in the other column; the added dot
                // does not count toward the averaged colour.
                if (oneSided(pattern)) pattern = widen(pattern, close);
                int rgb = 0;
                if (count > 0) {
                    int levels = params.levels();
                    rgb = quantize(r / count, levels) << 16 | quantize(g / count, levels) << 8
                        | quantize(b / count, levels);
                }
                // A cell is stored as 0 only when no dot is lit, since any non-zero pattern sets a
                // bit in the top byte; the line writers rely on 0 to mean an empty or trailing
                // cell.
                cells[line * columns + cx] = pattern == 0 ? 0 : pattern << 24 | rgb;
            }
        }
        return cells;
    }

    /**
     * Adds the dot of the empty column with the highest closeness score; when
     * none is inside the image, the neighbour of the first lit dot is used.
     */
    static int widen(int pattern, float[] close) {
        // Expects a one-sided pattern, as octantCells checks first. Example: pattern 0x05 lights
        // left dots in rows 0 and 1, so empty is RIGHT_CELLS and the candidates are bits 1, 3, 5
        // and 7; the one with the highest score is added, and the lower bit wins ties because the
        // comparison is strict.
        int empty = (pattern & LEFT_CELLS) == 0 ? LEFT_CELLS : RIGHT_CELLS;
        int bestBit = -1;
        float best = Float.NEGATIVE_INFINITY;
        for (int k = 0; k < 8; k++) {
            if ((empty & 1 << k) != 0 && close[k] >= 0 && close[k] > best) {
                best = close[k];
                bestBit = k;
            }
        }
        // Fallback when every dot of the empty column is below the image: k ^ 1 is the dot beside
        // the first lit one in the same row, which lies inside the image because that row does.
        if (bestBit < 0) {
            for (int k = 0; k < 8; k++) {
                if ((pattern & 1 << k) != 0) {
                    bestBit = k ^ 1;
                    break;
                }
            }
        }
        return pattern | 1 << bestBit;
    }

    /**
     * One rendered line, either a component object or an empty string, with its count of text
     * runs.
     */
    private record Built(JsonElement json, int runs) {}

    // --- color -------------------------------------------------------------

    /** Legacy color name when the rgb matches one exactly, otherwise #RRGGBB. */
    public static String colorName(int rgb) {
        // Masks first so packed cells or ARGB values can be passed. 0x00AA00 matches the table and
        // returns dark_green; 0x000F00 gives hex F00, padded to #000F00.
        rgb &= 0xFFFFFF;
        for (int i = 0; i < LEGACY_RGB.length; i++) if (LEGACY_RGB[i] == rgb) return LEGACY_NAMES[i];
        String hex = Integer.toHexString(rgb).toUpperCase(Locale.ROOT);
        return "#" + "000000".substring(hex.length()) + hex;
    }

    // --- error diffusion ---------------------------------------------------

    /** Snap onto an evenly spaced scale with {@code levels} steps (2..256). */
    static int quantize(float value, int levels) {
        // Example: 100 at 32 levels gives step round(100 · 31 / 255) = 12 and returns round(12 ·
        // 255 / 31) = 99; the ends 0 and 255 map to themselves at every level count.
        int v = clamp(value);
        if (levels >= 256) return v;
        int step = Math.round(v * (levels - 1) / 255f);
        return clamp(step * 255f / (levels - 1));
    }

    private static void spread(boolean[] lit, float[] r, float[] g, float[] b,
                               int width, int rows, int x, int y, float er, float eg, float eb, float weight) {
        // Off-grid targets are dropped; y only moves to the current or next row, so just its upper
        // bound is tested. Unlit pixels never receive error.
        if (x < 0 || x >= width || y >= rows) return;
        int i = y * width + x;
        if (!lit[i]) return;
        r[i] += er * weight;
        g[i] += eg * weight;
        b[i] += eb * weight;
    }

    /**
     * Single-channel variant for mono mode: error goes to any opaque pixel, so pixels later judged
     * unlit still take part in diffusion.
     */
    private static void spread(boolean[] opaque, float[] light, int width, int rows, int x, int y, float error, float weight) {
        if (x < 0 || x >= width || y >= rows) return;
        int i = y * width + x;
        if (opaque[i]) light[i] += error * weight;
    }

    /**
     * Squared Euclidean RGB distance between a float colour and a packed one; squared values are
     * enough for comparisons, and colorPixels takes the root only to compare against the
     * tolerance.
     */
    private static double distance2(double r, double g, double b, int rgb) {
        double dr = r - ((rgb >> 16) & 0xFF);
        double dg = g - ((rgb >> 8) & 0xFF);
        double db = b - (rgb & 0xFF);
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Packed-to-packed form; swapping the arguments gives the same result.
     */
    private static double distance2(int a, int b) {
        return distance2((a >> 16) & 0xFF, (a >> 8) & 0xFF, a & 0xFF, b);
    }

    private static int clamp(double value) {
        // Rounds half up, then limits to 0..255, so negative dither overshoot becomes 0 and excess
        // becomes 255.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
