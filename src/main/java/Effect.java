import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map: columns x rows map bytes, row by row, each the unsigned index of a tile in the
 * tile image, counted left to right, then top to bottom.
 */
public class Effect {

    private int columns;
    private int rows;
    private Image tiles;
    private int tileWidth;
    private int tileHeight;
    private byte[] map;

    public Effect(int columns, int rows, Image tiles, int tileWidth, int tileHeight, byte[] map) {
        this.columns = columns;
        this.rows = rows;
        this.tiles = tiles;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.map = map;
    }

    /** Draws the whole map with its top-left corner at (x, y). */
    public void draw(Graphics g, int x, int y) {
        int tilesPerRow = tiles.getWidth() / tileWidth;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // The & 0xFF reads the byte as unsigned, so byte -1 is tile 255 and indices 128 to
                // 255 work.
                int tile = map[row * columns + column] & 0xFF;
                int tileX = x + column * tileWidth;
                int tileY = y + row * tileHeight;
                // Clipping to this cell lets only the chosen tile of the whole tile image show.
                g.setClip(tileX, tileY, tileWidth, tileHeight);
                // With 4 tiles a row, tile 5 is column 1, row 1: the image is shifted one tile
                // left and one tile up.
                g.drawImage(tiles, tileX - tile % tilesPerRow * tileWidth, tileY - tile / tilesPerRow * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the caller's clip, which the loop replaced for every tile.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
