/*
 * Mirrors an image left-right, top-bottom or both as it streams through the filter. Incoming
 * pixels of any color model are converted to default RGB and written at their mirrored place in a
 * full-frame buffer. Nothing reaches the consumer until imageComplete sends the buffer in one
 * top-down pass. setDimensions must arrive before any pixels, since it allocates the buffer.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

class FlipFilter extends ImageFilter {

    final ColorModel defaultRGB = ColorModel.getRGBdefault();
    int width;
    int height;
    int intPixels[];
    boolean flip_x;
    boolean flip_y;

    public FlipFilter( boolean flipx, boolean flipy ) {
        super();
        flip_x = flipx;
        flip_y = flipy;
    }

    public void setDimensions( int w, int h ) {
        width = w;
        height = h;
        // The buffer covers the whole image, because a mirrored pixel can land in a part of the
        // frame not yet delivered.
        intPixels = new int[ w*h ];
        consumer.setDimensions( width, height );
    }
    /**
     * The consumer is told default RGB whatever model the producer uses, because the buffer holds
     * converted colors.
     */
    public void setColorModel( ColorModel cm ) {
        consumer.setColorModel( defaultRGB );
    }
    public void setHints( int hints ) {
        // Since the whole frame goes out in one call at the end, the consumer is promised top-down
        // complete scanlines and random order is ruled out.
        consumer.setHints( (hints|
                            TOPDOWNLEFTRIGHT|COMPLETESCANLINES) &
                           ~RANDOMPIXELORDER );
    }
    public void setPixels( int x, int y, int w, int h, ColorModel cm,
                           int pixels[], int off, int scansize ) {
        int newx = -1;
        int newy = -1;
        int j = 0;
        int row = 0;
        int col = 0;

        for ( row = 0; row < h; row++ ) {
            for ( col = 0; col < w; col++ ) {
                newx = x + col;
                // Mirroring maps x to width-1-x: in a 10-pixel-wide image, column 2 goes to 7.
                if ( flip_x )
                    newx = (width - newx)-1;

                newy = y + row;
                if ( flip_y )
                    newy = (height - newy)-1;

                j = newy*width + newx;
                // The source pixel sits at off + row*scansize + col in the producer's array.
                intPixels[j] = cm.getRGB( pixels[off+row*scansize+col] );
            }
        }
    }

    public void setPixels( int x, int y, int w, int h, ColorModel cm,
                           byte pixels[], int off, int scansize ) {
        int newx = -1;
        int newy = -1;
        int row = 0;
        int col = 0;
        int j = 0;

        for ( row = 0; row < h; row++ ) {
            for ( col = 0; col < w; col++ ) {
                newx = x + col;
                if ( flip_x )
                    newx = (width - newx)-1;

                newy = y + row;
                if ( flip_y )
                    newy = (height - newy)-1;

                j = newy*width + newx;
                // The mask turns the signed byte into 0 to 255 before the color model lookup, so
                // index 200 is not read as -56.
                intPixels[j] = cm.getRGB( pixels[off+row*scansize+col] & 0xff );
            }
        }
    }

    public void imageComplete( int status ) {
        // On error or abort only the status is forwarded, and the buffered pixels are never sent.
        if ( status == IMAGEERROR || status == IMAGEABORTED ) {
            consumer.imageComplete( status );
            return;
        } else {
            consumer.setPixels( 0, 0, width, height, defaultRGB,
                                intPixels, 0, width );
            consumer.imageComplete( status );
        }
    }
}
