// Stand-in for Minecraft's GuiGraphics: draws into a BufferedImage; a glyph is a filled 5x7 block.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class GuiGraphics {
    private final Graphics2D graphics;

    public GuiGraphics(BufferedImage image) {
        this.graphics = image.createGraphics();
    }

    /** Fills the rectangle between two corners, blending by the colour's alpha. */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** The shadow is the text a quarter as bright, one pixel down and right. */
    public int m_280056_(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (shadow) {
            glyphs(text, x + 1, y + 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2));
        }
        glyphs(text, x, y, argb);
        return x + font.m_92895_(text);
    }

    private void glyphs(String text, int x, int y, int argb) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                m_280509_(x + i * Font.ADVANCE, y, x + i * Font.ADVANCE + 5, y + 7, argb);
            }
        }
    }
}
