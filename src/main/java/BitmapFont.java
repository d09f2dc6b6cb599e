/*
 * Draws text from a tile sheet using per-glyph metrics parsed from a byte array. The constructor
 * reads the height, glyph count, spacing, and a char, advance and offset for each glyph, then
 * builds a 256-entry table from character code to glyph index. drawString shifts the start point
 * by the alignment anchors, measuring with getStringWidth, then draws each mapped glyph and moves
 * the pen by advance minus offset.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {

    private TileSheet sheet;
    private int glyphCount = 0;
    private int height = 0;
    private short[] advances;
    private short[] offsets;
    /**
     * Maps a character code to its glyph index, or -1 when the font lacks it; it is filled with -1
     * before glyphs are entered, so unmapped codes are skipped.
     */
    private int[] charIndex;
    private int spacing = 0;


    public BitmapFont(TileSheet sheet, byte[] data) {

        this.sheet = sheet;
        charIndex = new int[256];

        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            int i = 0;
            this.height = dis.readShort();
            this.glyphCount = dis.readShort();

            dis.readByte();
            dis.readByte();

            this.spacing = dis.readShort();

            this.advances = new short[glyphCount];
            this.offsets = new short[glyphCount];
            char[] ch = new char[glyphCount];

            for (i = 0; i < this.glyphCount; i++) {
                ch[i] = (char)dis.readShort();
                this.advances[i] = dis.readShort();
                this.offsets[i] = dis.readShort();
            }

            for (i = 0; i < 256; i++) charIndex[i] = -1;

            // A character listed twice keeps the later glyph index.
            for (i = 0; i < this.glyphCount; i++)
                this.charIndex[ch[i]] = i;

        } catch (Exception e) {}
    }


    public void drawString(Graphics g, String s, int x, int y, int align) {

        if (sheet == null) return;

        int xp = x;
        int yp = y;
        int ch = 0;
        int idx = 0;
        int i = 0;

        if ((align & Graphics.BOTTOM) != 0)
            yp -= this.getHeight();
        else if ((align & Graphics.VCENTER) != 0)
            yp -= this.getHeight() / 2;

        if ((align & Graphics.RIGHT) != 0)
            xp -= this.getStringWidth(s);
        else if ((align & Graphics.HCENTER) != 0)
            xp -= this.getStringWidth(s) / 2;

        for (i = 0; i < s.length(); i++) {
            ch = s.charAt(i);
            idx = charIndex[ch];

            if (idx >= 0 || idx >= sheet.getTileCount()) {
                sheet.drawTile(g, xp, yp, idx);
                // The pen moves by advance minus offset, so a glyph with advance 7 and offset 1
                // moves the next glyph 6 pixels right.
                xp += advances[idx] - offsets[idx];
            }
        }
    }

    public int getHeight() { return this.height; }


    public int getStringWidth(String s) {

        int i = 0;
		int width = 0;
        int len = s.length();
        int ch = 0;
        int idx = 0;

        for (i = 0; i < len; i++) {

            ch = s.charAt(i);
            idx = charIndex[ch];

            if (idx >= 0) {
                // The last glyph adds its tile width instead of its advance, so the width ends at
                // its right edge; "ab" with a's advance 7 and offset 1 and b's tile width 5
                // measures 6 + 5 = 11.
                if (i < len - 1)
                    width += advances[idx] - offsets[idx];
                else
                    width += sheet.getTileWidth(idx);
            }
        }
		
        return width;
    }
}
