/*
 * Helpers for reading 16-bit values stored low byte first and for drawing a part of an image
 * clipped to its bounds, with flip and rotate bits turned into a transform code.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDrawer implements Constants {
	
	public static final short[] transformFlags = { 0, 16384, 8192, 24576, 20480, 28672, 4096, 12288 };
	
	// Reads a little-endian 16-bit value
	public static short readShort(InputStream in) {
		short value = 0;
		short[] buffer = new short[2];
		try {
			buffer[0] = (short)in.read();
			buffer[1] = (short)in.read();
			// The low byte is read first: 0x34 then 0x12 give 0x1234. If a read throws, the trace
			// is printed and 0 is returned.
			value = (short)((buffer[1] << 8) + buffer[0]);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	public static void drawImageRegion(Graphics g, int x, int y, Image image, int rx, int ry, int rw, int rh, int orientation) {
		if(image == null) {
			return;
		}
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();

		// A region whose start lies past the right or bottom edge is skipped entirely.
		if(rx >= imgWidth || ry >= imgHeight) return;
		int trans = 0;
		
		// Convert the flip and rotate flags to a sprite transform
		if((orientation & 0x1000) != 0) {
			trans = 6;
			if((orientation & 0x2000) != 0) {
				trans = 7;
			}
			if((orientation & 0x4000) != 0) {
				trans ^= 2;
			}
		} else {
			if((orientation & 0x2000) != 0) {
				trans = 2;
			}
			if((orientation & 0x4000) != 0) {
				trans |= 1;
			}
		}
			
		// Prevent reading outside of the image
		if(rx + rw > imgWidth) {
			rw = imgWidth - rx;
		} if(ry + rh > imgHeight) {
			rh = imgHeight - ry;
		}

		Gfx.drawRegion(g, image, rx, ry, rw, rh, trans, x, y, 0);
	}
}
