/*
 * Draws single tiles out of one image, taken either from a uniform grid set by setGrid or from a
 * per-tile table read by loadTiles; whether the table arrays are null tells the two apart.
 * drawTile clips the graphics to the tile's screen rectangle and draws the whole image shifted so
 * only that tile shows, then restores the previous clip. When animated is set, updateAnimation
 * reports the old and new tile rectangles to the listener and records the new position as current.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {

    public boolean animated = false;

    protected Image image;
    protected int nextIndex;

    private int currentX;
    private int currentY;
    private int currentIndex;
    private int tileWidth;
    private int tileHeight;
    private short[] xOffsets;
    private short[] yOffsets;
    private short[] widths;
    private short[] heights;
    private short[] trimX;
    private short[] trimY;
    private boolean visible = true;
    private GameScreen listener;
    private int nextX;
    private int nextY;


    public TileSheet(GameScreen listener, Image image, int tileWidth, int tileHeight) {

        this.listener = listener;
        this.setGrid(image, tileWidth, tileHeight);
    }

    public TileSheet(GameScreen listener, Image image, byte[] data) {

        this.listener = listener;
        this.loadTiles(image, data);
    }

    /**
     * Clearing the table arrays switches the sheet to grid mode.
     */
    public void setGrid(Image image, int tileWidth, int tileHeight) {

        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        this.xOffsets = null;
        this.yOffsets = null;
        this.widths = null;
        this.heights = null;
        this.trimX = null;
        this.trimY = null;

        this.updateAnimation();
    }

    public void loadTiles(Image image, byte[] data) {

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        try {
            this.image = image;

            // The table is a short count followed by six shorts per tile: screen offset x and y,
            // width, height, and source x and y in the image.
            short count = dis.readShort();

            this.xOffsets = new short[count];
            this.yOffsets = new short[count];
            this.widths = new short[count];
            this.heights = new short[count];
            this.trimX = new short[count];
            this.trimY = new short[count];

            for (int i = 0; i < count; i++) {
                this.xOffsets[i] = dis.readShort();
                this.yOffsets[i] = dis.readShort();
                this.widths[i] = dis.readShort();
                this.heights[i] = dis.readShort();
                this.trimX[i] = dis.readShort();
                this.trimY[i] = dis.readShort();
            }

        } catch (Exception e) {}

        this.updateAnimation();
    }


    public int getTileCount() {

        if (this.heights == null) {
            // Integer division drops partial tiles: a 70 by 40 image with 16-pixel tiles gives 4 x
            // 2 = 8.
            int cols = image.getWidth() / this.tileWidth;
            int rows = image.getHeight() / this.tileHeight;
            return cols * rows;
        }

        return this.heights.length;
    }

    public void drawTile(Graphics g, int x, int y, int index) {

        if (!visible) return;

        int ty;
        int th;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        int tx;
        int tw;
        if (this.trimX != null) {
            tx = x + this.xOffsets[index];
            ty = y + this.yOffsets[index];
            tw = this.widths[index];
            th = this.heights[index];
        }
        else {
            tx = x;
            ty = y;
            tw = this.tileWidth;
            th = this.tileHeight;
        }

        // clipRect intersects with the caller's clip, so the tile never draws outside either area.
        g.clipRect(tx, ty, tw, th);

        // Placing the image at tx - trimX puts source pixel (trimX, trimY) at the tile's screen
        // corner.
        if (this.trimX != null)
            g.drawImage(image, tx - trimX[index], ty - trimY[index], Graphics.TOP | Graphics.LEFT);
        else {
            // Grid example: a 64-pixel-wide image of 16-pixel tiles has 4 columns, so index 6 is
            // column 2, row 1, source (32, 16), and the image is drawn at (x - 32, y - 16).
            int cols = image.getWidth() / this.tileWidth;
            int tx1 = (index % cols) * this.tileWidth;
            int ty1 = (index / cols) * this.tileHeight;
            g.drawImage(image, tx - tx1, ty - ty1, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    protected void updateAnimation() {

        // Constructors call this while animated is still false, so it returns at once there.
        if (!this.animated) return;

        int i = nextIndex;

        // Both the rectangle last drawn and the next one go to the listener, with table offsets
        // included when a table is loaded.
        if (this.trimY != null) {
            listener.setClip(this.currentX + this.xOffsets[this.currentIndex],
            this.currentY + this.yOffsets[this.currentIndex],
            this.widths[this.currentIndex],
            this.heights[this.currentIndex]);

            listener.setClip(this.nextX + this.xOffsets[i],
            this.nextY + this.yOffsets[i],
            this.widths[i],
            this.heights[i]);

        }
        else {

            listener.setClip(this.currentX, this.currentY,
            this.tileWidth, this.tileHeight);

            listener.setClip(this.nextX, this.nextY,
            this.tileWidth, this.tileHeight);
        }

        this.currentX = this.nextX;
        this.currentY = this.nextY;
        this.currentIndex = i;
    }


	/**
	 * Used by BitmapFont to measure a string's last glyph.
	 */
	int getTileWidth(int index) {

        return this.trimX != null ? this.widths[index]:this.tileWidth;
    }
}
