// Stand-in for Minecraft's Font: a fixed-width font of 5-pixel glyphs 7 high, 6 pixels apart.
package net.minecraft.client.gui;

public class Font {
    public static final int ADVANCE = 6;

    public int m_92895_(String text) {
        return text.length() * ADVANCE;
    }
}
