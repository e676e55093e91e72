package app;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image scaled as a nine-patch, caching the scaled images by size.
 */

public class Backdrop {

    private Image source;
    private int columns[];
    private int rows[];
    private Hashtable cache;
    private boolean memoryFailed;

    public Backdrop() {
    }

    public Backdrop(final Image image, final int borderWidth,
            final int borderHeight) {

        // Initialise
        this.cache = new Hashtable();
        this.memoryFailed = false;
        this.source = image;

        // Work out the sizes of columns & rows
        int w = image.getWidth();
        int h = image.getHeight();

        // Each border must be at most half the image size, or the middle column or row gets a
        // negative width or height.
        columns = new int[] { borderWidth, w - 2 * borderWidth, borderWidth };
        rows = new int[] { borderHeight, h - 2 * borderHeight, borderHeight };
    }

    /**
     * Nine-patch scale the image and draw it to the graphics object. If no image can be created, the
     * patches are drawn directly to the graphics object.
     *
     * @param g - graphics object to draw to
     * @param x - not used
     * @param y - not used
     * @param width - new width
     * @param height - new height
     * @return true if a scaled image was drawn
     */
    public boolean drawNineSlice(final Graphics g, final int x, final int y, final int width,
            final int height) {

        // Returns true only when a cached or newly built image was drawn. Drawing straight to g
        // returns false even when it succeeds.
        Image image = null;
        boolean createImage = false;
        Graphics graphics = g;
        boolean createGraphics = false;

        // Look in the cache for the right image
        Integer key = new Integer((width << 16) + height);

        // memoryFailed is never reset, so after one failed allocation every later call draws
        // straight to g. The key packs the width into the high 16 bits: 240x320 gives
        // 240*65536+320 = 15728960, and sizes stay distinct while both are below 65536.
        if (memoryFailed)
            createGraphics = true;
        else if ((image = (Image) cache.get(key)) == null) {
            // On a cache hit nothing is redrawn and the stored image is reused as it is.
            createImage = true;

            // Create the image
            try {
                image = Image.createImage(width, height);
                graphics = image.getGraphics();
                createGraphics = true;
            } catch (OutOfMemoryError e) {
                // Out of memory: draw directly from now on
                memoryFailed = true;
                image = null;
                createGraphics = true;
            }
        }

        if (createGraphics)
            try {
            // Clear out the cache data
                int patchPixels[][] = new int[9][];
                // Source pixels for each of the nine patches (index row*3+col) are read once per
                // call and reused for every tile of that patch.
                for (int z = 0; z < 9; z++)
                    patchPixels[z] = null;

                // Precalculate variables
                int patchWidth = width - columns[0] - columns[2];
                int patchHeight = height - rows[0] - rows[2];

                // Main loop - render 9-patch
                int sy = 0;
                int ty = 0;
                for (int row = 0; row < 3; ++row) {
                    int rh = rows[row];
                    int ny = ty + rh;
                    if (row == 1) {
                        // The middle row and column fill the space between the borders by tiling.
                        // A 30-pixel source with border 10 drawn 45 wide gives middle tiles of 10,
                        // 10 and 5.
                        ny = height - rows[2];
                        if (rh > patchHeight)
                            rh = patchHeight;
                    }
                    while (ty < ny) {
                        // The last tile is clipped to the space left.
                        int ph = Math.min(rh, ny - ty);
                        int sx = 0;
                        int tx = 0;
                        for (int col = 0; col < 3; col++) {
                            int rw = columns[col];
                            int nx = tx + rw;
                            if (col == 1) {
                                nx = width - columns[2];
                                if (rw > patchWidth)
                                    rw = patchWidth;
                            }
                            while (tx < nx) {
                                int pw = Math.min(rw, nx - tx);
                                int z = (row * 3) + col;
                                int[] rgb = patchPixels[z];

                                // Grab and cache RGB data if necessary
                                if (rgb == null) {
                                    rgb = new int[pw * ph];
                                    this.source.getRGB(rgb, 0, pw, sx, sy, rw, rh);
                                    patchPixels[z] = rgb;
                                }

                                // Draw
                                graphics.drawRGB(rgb, 0, rw, tx, ty, pw, ph, false);
                                tx += pw;
                            }
                            // Source offsets advance by the full patch size, while target offsets
                            // advance by the size actually drawn.
                            sx += columns[col];
                        }
                        ty += ph;
                    }
                    sy += rows[row];
                }
            } catch (Exception e) {
                // Something went wrong. No image for them.
                image = null;
            }

        // If we have an image, draw it
        if (image != null) {

            // Conditionally cache the image
            if (createImage)
                cache.put(key, image);

            // Draw
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        return image != null;
    }
}
