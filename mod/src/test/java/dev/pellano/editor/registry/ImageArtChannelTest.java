package dev.pellano.editor.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/**
 * An image rendered to text-component lines with the page's generate options. (The page's image
 * comes from the SDL open-file dialog, which has no driver on a headless machine: choose answers
 * status "error" there.)
 */
class ImageArtChannelTest {
    @Test
    void imageIsRenderedToHalfBlockLines() {
        int[] argb = new int[8 * 8];
        for (int i = 0; i < argb.length; i++) argb[i] = i % 8 < 4 ? 0xFFFF0000 : 0xFF0000FF;
        var params = ImageArt.Params.parse(JsonParser.parseString("{width:8,mode:'color',dither:false}").getAsJsonObject());
        ImageArt.Result result = ImageArt.render(argb, 8, 8, params);
        assertEquals(4, result.lineCount());
        var line = result.lines().get(0).getAsJsonObject();
        assertEquals("minecraft:uniform", line.get("font").getAsString());
        assertTrue(line.toString().contains("#FF0000") || line.toString().contains("#ff0000"), line.toString());
    }
}
