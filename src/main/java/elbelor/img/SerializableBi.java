/*
 * Stores a BufferedImage's width, height, type and pixels in plain arrays so it can go through
 * Java serialization, and rebuilds an image from them. Gray images keep one byte per pixel. Any
 * other type is first converted with ImgProc.convert to TYPE_INT_BGR and kept as packed ints.
 * getBufferedImage reverses either path, and converts the rebuilt gray image to TYPE_INT_BGR as
 * well.
 */
package elbelor.img;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class SerializableBi implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private final int bw;
	private final int bh;
	/**
	 * Original image type; it decides which pixel array is filled and which path getBufferedImage
	 * takes.
	 */
	private final int type;
	private int[] pxls = null;
	private byte[] pxls_byte = null;
	
	public SerializableBi(BufferedImage bi) {
		this.type = bi.getType();
		this.bw = bi.getWidth();
		this.bh = bi.getHeight();
		if (this.type == BufferedImage.TYPE_BYTE_GRAY) {
			java.nio.ByteBuffer b = ByteBuffer.allocate(this.bw * this.bh);
			byte[] pxy = (byte[]) bi.getRaster().getDataElements(0, 0, this.bw, this.bh, null);
			// Copies only when the raster data fits the bw*bh buffer, so put cannot overflow; a
			// longer array leaves the stored pixels at zero.
			if (pxy.length <= this.bw * this.bh) {
				b.put(pxy);
			}
			this.pxls_byte = b.array();
		} else {
			// BGR 强制格式化
			bi = ImgProc.convert(bi, BufferedImage.TYPE_INT_BGR);
			
			this.pxls = new int[this.bw * this.bh];
			// Stride bw stores rows back to back, so pixel (x, y) is at y*bw+x; a 4x3 image gives
			// 12 ints.
			bi.getRGB(0, 0, this.bw, this.bh, pxls, 0, this.bw);
		}
	}
	
	public BufferedImage getBufferedImage() {
		BufferedImage bi;
		if (this.type == BufferedImage.TYPE_BYTE_GRAY) {
			bi = new BufferedImage(this.bw, this.bh, BufferedImage.TYPE_BYTE_GRAY);
			if (this.pxls_byte != null) {
				ByteBuffer buff = ByteBuffer.wrap(this.pxls_byte);
				// Fills the new image's own backing bytes directly instead of setting pixels one
				// by one.
				byte[] dst = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
				buff.get(dst);
				bi = ImgProc.convert(bi, BufferedImage.TYPE_INT_BGR);
			}
		} else {
			bi = new BufferedImage(this.bw, this.bh, BufferedImage.TYPE_INT_BGR);
			if (this.pxls != null) {
				bi.setRGB(0, 0, this.bw, this.bh, this.pxls, 0, this.bw);
			}
		}
		return bi;
	}
	
	
}
