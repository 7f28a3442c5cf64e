/*
 * Transforms BufferedImages and encodes them as PNG bytes, base64 text, files or JSON metadata.
 * Rotation, inversion and equalization copy raster samples into an image made by blank, so the
 * source format and colour model carry over. convert, convertBGR2RGB and resize instead redraw the
 * source onto a new image of a chosen type. toPng backs bi2str and BufferedImagesToBytes, and
 * every transform answers a null source with null.
 */
package elbelor.img;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BufferedImage 처리 유틸리티 (회전, 형식 변환, 반전, 히스토그램 평활화, 저장/인코딩).
 */
public class ImgProc {
	protected static Logger log = LoggerFactory.getLogger(ImgProc.class);

	private ImgProc() {
	}

	/** 같은 형식의 빈 이미지 (custom 형식은 원본 색 모델 유지). */
	private static BufferedImage blank(BufferedImage src, int w, int h) {
		// Standard types can be rebuilt from the type code alone, but TYPE_CUSTOM has no
		// constructor by type, so its raster is made from the source colour model.
		if (src.getType() != BufferedImage.TYPE_CUSTOM) {
			return new BufferedImage(w, h, src.getType());
		}
		ColorModel cm = src.getColorModel();
		WritableRaster r = cm.createCompatibleWritableRaster(w, h);
		return new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null);
	}

	/** 픽셀 복사 회전. mode 1 = 시계 90, -1 = 반시계 90, 2 = 180. */
	private static BufferedImage rotate(BufferedImage src, int mode) {
		if (src == null) return null;
		int w = src.getWidth(), h = src.getHeight();
		// Quarter turns swap the dimensions, so a 640x480 source gives a 480x640 destination; only
		// the half turn keeps w and h.
		BufferedImage dst = (mode == 2) ? blank(src, w, h) : blank(src, h, w);
		Raster in = src.getRaster();
		WritableRaster out = dst.getRaster();
		// px is reused: getDataElements fills it when non-null, so no array is allocated per
		// pixel, and raw data elements carry the pixel bits unchanged under any colour model.
		Object px = null;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				px = in.getDataElements(x, y, px);
				switch (mode) {
				// Clockwise: source (x,y) goes to column h-1-y, row x. With w=4 and h=3, pixel
				// (0,0) lands at (2,0), the top-right corner.
				case 1: out.setDataElements(h - 1 - y, x, px); break;
				case -1: out.setDataElements(y, w - 1 - x, px); break;
				// Every mode other than 1 and -1 ends here and mirrors both axes, so (0,0) maps to
				// (w-1,h-1).
				default: out.setDataElements(w - 1 - x, h - 1 - y, px); break;
				}
			}
		}
		return dst;
	}

	public static BufferedImage rotate_90cw(BufferedImage src) {
		return rotate(src, 1);
	}

	public static BufferedImage rotate_90ccw(BufferedImage src) {
		return rotate(src, -1);
	}

	public static BufferedImage rotate_180(BufferedImage src) {
		return rotate(src, 2);
	}

	/**
	 * 다른 형식으로 변환. 16bit gray → 8bit gray 는 상위 8bit (Java2D 의 gray 변환과 같은 값).
	 */
	public static BufferedImage convert(BufferedImage src, int imageType) {
		if (src == null) return null;
		// The same instance comes back when the type already matches, so a caller cannot count on
		// getting a separate copy.
		if (src.getType() == imageType) return src;
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), imageType);
		Graphics2D g = dst.createGraphics();
		try {
			g.drawImage(src, 0, 0, null);
		} finally {
			g.dispose();
		}
		return dst;
	}

	/** R,G,B 바이트 순서(interleaved)의 byte 기반 이미지로 변환. */
	public static BufferedImage convertBGR2RGB(BufferedImage src) {
		if (src == null) return null;
		int w = src.getWidth(), h = src.getHeight();
		// A scanline stride of w*3, a pixel stride of 3 and band offsets 0,1,2 put R, G and B in
		// consecutive bytes with no row padding.
		WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, w * 3, 3, new int[] { 0, 1, 2 }, null);
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		BufferedImage dst = new BufferedImage(cm, raster, false, null);
		Graphics2D g = dst.createGraphics();
		try {
			g.drawImage(src, 0, 0, null);
		} finally {
			g.dispose();
		}
		return dst;
	}

	/** 색 모델 픽셀 하나를 R,G,B 3 바이트로. */
	public static byte[] convertPixel_ColorModelTo3BytesColor(ColorModel cm, Object dataElements) {
		// Each channel is cast to a signed byte, so values above 127 come out negative; red 200 is
		// stored as -56.
		return new byte[] { (byte) cm.getRed(dataElements), (byte) cm.getGreen(dataElements), (byte) cm.getBlue(dataElements) };
	}

	/** 값 반전. gray 는 형식의 최대값(16bit 는 BitsStored 와 무관하게 실제 최대값) 기준, 색상은 채널별 255 기준. */
	public static BufferedImage invert(BufferedImage src) {
		if (src == null) return null;
		if (src.getColorModel() instanceof IndexColorModel) src = convert(src, BufferedImage.TYPE_INT_ARGB);
		int w = src.getWidth(), h = src.getHeight();
		BufferedImage dst = blank(src, w, h);
		Raster in = src.getRaster();
		WritableRaster out = dst.getRaster();
		int bands = in.getNumBands();
		int[] row = new int[w * bands];
		int max = 0;
		// For 16-bit gray the reference is the brightest sample present, so with a peak of 4095
		// the value 4095 becomes 0 and 0 becomes 4095.
		if (src.getType() == BufferedImage.TYPE_USHORT_GRAY) {
			for (int y = 0; y < h; y++) {
				in.getPixels(0, y, w, 1, row);
				for (int v : row) max = Math.max(max, v);
			}
		} else {
			max = (1 << in.getSampleModel().getSampleSize(0)) - 1;
		}
		boolean alpha = src.getColorModel().hasAlpha();
		for (int y = 0; y < h; y++) {
			in.getPixels(0, y, w, 1, row);
			for (int i = 0; i < row.length; i++) {
				// When the model has alpha, the last band of each pixel is skipped, which leaves
				// transparency unchanged.
				if (alpha && i % bands == bands - 1) continue;
				row[i] = max - row[i];
			}
			out.setPixels(0, y, w, 1, row);
		}
		return dst;
	}

	/** gray 이미지의 히스토그램 평활화. 색상 이미지는 각 채널에 같은 평활화를 적용. */
	public static BufferedImage histogramEqualization(BufferedImage src) {
		if (src == null) return null;
		int w = src.getWidth(), h = src.getHeight();
		Raster in = src.getRaster();
		int bits = in.getSampleModel().getSampleSize(0);
		int levels = 1 << Math.min(16, bits);
		int bands = in.getNumBands();
		// cb counts only colour bands, so an alpha band beyond the colour components is neither
		// counted nor remapped.
		int cb = Math.min(bands, src.getColorModel().getNumColorComponents());
		int[] row = new int[w * bands];
		int[] hist = new int[levels];
		for (int y = 0; y < h; y++) {
			in.getPixels(0, y, w, 1, row);
			for (int i = 0; i < row.length; i++) if (i % bands < cb) hist[Math.min(levels - 1, row[i])]++;
		}
		// Counts samples over all colour channels, so a 100x100 RGB image gives 30000; long keeps
		// large images from overflowing.
		long total = (long) w * h * cb;
		long[] cdf = new long[levels];
		long acc = 0, cdfMin = 0;
		for (int i = 0; i < levels; i++) {
			acc += hist[i];
			cdf[i] = acc;
			if (cdfMin == 0 && acc > 0) cdfMin = acc;
		}
		BufferedImage dst = blank(src, w, h);
		WritableRaster out = dst.getRaster();
		// Math.max(1, ...) keeps the divisor above zero when all samples share one value, and in
		// that case every sample maps to 0.
		double denom = Math.max(1, total - cdfMin);
		for (int y = 0; y < h; y++) {
			in.getPixels(0, y, w, 1, row);
			for (int i = 0; i < row.length; i++) {
				if (i % bands >= cb) continue;
				int v = Math.min(levels - 1, row[i]);
				// Example at 8 bits with samples 10,10,20,30: cdfMin=2 and denom=2, so 10 maps to
				// 0, 20 to round(0.5*255)=128 and 30 to 255.
				row[i] = (int) Math.round((cdf[v] - cdfMin) / denom * (levels - 1));
			}
			out.setPixels(0, y, w, 1, row);
		}
		return dst;
	}

	public static BufferedImage resize(BufferedImage src, int w, int h) {
		if (src == null) return null;
		// TYPE_CUSTOM cannot be passed to the constructor, so custom images are scaled into
		// INT_RGB, which drops any alpha.
		int type = src.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : src.getType();
		BufferedImage dst = new BufferedImage(w, h, type);
		Graphics2D g = dst.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
		} finally {
			g.dispose();
		}
		return dst;
	}

	private static byte[] toPng(BufferedImage bi) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// write returns false, without writing, when no PNG writer takes this layout; the INT_RGB
		// retry then writes into the still empty stream.
		if (!ImageIO.write(bi, "png", bos)) {
			ImageIO.write(convert(bi, BufferedImage.TYPE_INT_RGB), "png", bos);
		}
		return bos.toByteArray();
	}

	/** PNG 로 인코딩한 base64 문자열. */
	public static String bi2str(BufferedImage bi) {
		try {
			return Base64.getEncoder().encodeToString(toPng(bi));
		} catch (IOException e) {
			log.warn("[IMG] bi2str 실패: {}", e.getMessage());
			return "";
		}
	}

	/** 확장자(.jpg/.jpeg/.bmp/.png)에 따른 형식으로 저장. */
	public static void save(BufferedImage bi, String path) throws IOException {
		// The extension match ignores case; any other extension, or none at all, gives a PNG
		// written under the name as given.
		String lower = path.toLowerCase();
		String fmt = "png";
		BufferedImage out = bi;
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			fmt = "jpg";
			out = convert(bi, BufferedImage.TYPE_INT_RGB);
		} else if (lower.endsWith(".bmp")) {
			fmt = "bmp";
			out = convert(bi, BufferedImage.TYPE_INT_RGB);
		}
		File f = new File(path);
		// A bare file name has no parent, so mkdirs only runs for paths that have a directory
		// part; its result is not checked.
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		if (!ImageIO.write(out, fmt, f)) {
			throw new IOException("no writer for " + fmt);
		}
	}

	/** 각 이미지를 PNG 바이트로. */
	public static List<byte[]> BufferedImagesToBytes(List<BufferedImage> bis) throws IOException {
		List<byte[]> list = new ArrayList<>();
		for (BufferedImage bi : bis) {
			list.add(toPng(bi));
		}
		return list;
	}

	/** 이미지별 메타데이터 (index, 파일명, 크기, 형식). */
	@SuppressWarnings("unchecked")
	public static JSONArray getImagesMetaData(List<BufferedImage> bis) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < bis.size(); i++) {
			BufferedImage bi = bis.get(i);
			JSONObject o = new JSONObject();
			// index counts from zero while the file name counts from one, so element 0 becomes
			// image1.png.
			o.put("index", i);
			o.put("filename", "image" + (i + 1) + ".png");
			// A null entry still gets an object with width and height 0, so the array keeps one
			// element per input.
			o.put("width", bi == null ? 0 : bi.getWidth());
			o.put("height", bi == null ? 0 : bi.getHeight());
			o.put("format", "png");
			arr.add(o);
		}
		return arr;
	}
}
