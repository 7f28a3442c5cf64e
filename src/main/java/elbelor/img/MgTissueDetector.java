/*
 * Finds a bounding box of bright tissue in a grayscale or RGB image. sample() reduces the image to
 * an int intensity grid that takes one pixel every step pixels. detectInternal trims uniform
 * border columns and uniform bright rows, stretches the remaining content range into 256 bins and
 * thresholds it with otsu. It then flood-fills 8-connected foreground components, keeps the
 * largest one that passes the anchor-side rule, and maps its box back to full-resolution pixels
 * with a small margin. detect turns any RuntimeException into null, and toExtent converts a
 * returned rectangle into width/height extents about the image centre or the anchored edge.
 */
package elbelor.img;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

import elbelor.cmn.DicomEnums;
import elbelor.geom.Rectangle;

/**
 * 在布局锚定图像上检测乳腺组织外接矩形：先剪除纯色边框带，再做 Otsu 二值化与 8-邻域连通域。
 *
 * <p>灰阶图走 {@link BufferedImage#getRaster()} 直接取原始像素，不经 {@link BufferedImage#getRGB} 的换算。</p>
 *
 * <h3>二值化</h3>
 * <p>内容区灰阶线性拉伸到 256 桶后取 Otsu 阈值；高于阈值为前景。</p>
 *
 * <h3>组织区域重建</h3>
 * <p>取面积最大的合格 8-邻域连通域，<b>附加两条放弃规则</b>：</p>
 * <ul>
 *   <li>其 bbox 面积 ≥ 图像面积 {@link #MAX_BBOX_RATIO} 时放弃检测（防边框条/全亮块）。</li>
 *   <li>其前景面积 < 下采样总面积 {@link #MIN_AREA_RATIO} 时放弃检测（防噪点碎片）。</li>
 * </ul>
 *
 * <h3>锚侧选择性排除</h3>
 * <p>锚左：连通域的 {@code minX ≤ contentLeft + 锚侧触头带}（约 {@value #ANCHOR_TOUCH_RATIO}·图像宽）才能参选，避免非锚侧大色块误判为组织。锚右镜像。无锚不施加排除。</p>
*/
public final class MgTissueDetector {
	/** 最长边下采样到 {@value} 后做连通域。*/
	static final int TARGET_LONG_SIDE = 512;

	/** 组织 bbox 外扩比例（防 Otsu 阈值偏紧吃边缘）。*/
	static final double MARGIN_RATIO = 0.03;

	/** 组织最小面积占比（下采样图总面积）；小于此视作噪声碎片、放弃检测。*/
	static final double MIN_AREA_RATIO = 0.03;

	/** bbox 面积 / 图像面积 的放弃阈值；达到则视作填满背景、放弃检测。*/
	static final double MAX_BBOX_RATIO = 0.95;

	/** 锚侧触侧判据：连通域的锚侧边要落在锚侧 {@code CONTENT + 该比例·宽} 之内。*/
	static final double ANCHOR_TOUCH_RATIO = 0.02;

	/**
	 * toBin maps the content range onto indices 0..HIST_BINS-1, and otsu iterates over this many
	 * bins.
	 */
	private static final int HIST_BINS = 256;

	private MgTissueDetector() {
	}

	/**
	 * 在<b>已得到的布局锚定图像</b>上找乳腺组织外接矩形（纯图像处理）。
	 *
	 * <p>锚为 Left/Right 时对锚侧施加排除规则；传 {@code null} 表示无锚。</p>
	 * @param img 已锚定图像（BufferedImage；UShort/Byte 灰阶或 RGB 类）
	 * @param anchor 布局锚定（Left/Right 激活侧排除）
	 * @return 组织外接矩形（图像像素坐标系）；不支持的图像 / 全边框填涂 / 未找到合格组织 / 异常返回 {@code null}
	 */
	public static Rectangle detect(final BufferedImage img, final DicomEnums.COORD_ANCHOR anchor) {
		try {
			// A null anchor becomes None, so the Left/Right comparisons later fall through to the
			// no-exclusion branch.
			return detectInternal(img, anchor==null?DicomEnums.COORD_ANCHOR.None:anchor);
		} catch (final RuntimeException e) {
			// A runtime failure anywhere in the pipeline is reported the same way as "no tissue
			// found".
			return null;
		}
	}

	/**
	 * 组织检测结果在指定锚定布局下的 extent。
	 *
	 * <ul>
	 *   <li>纵向恒为 {@code 2×max(中心到上、下边的距离)}；横向锚左用 {@code r.x+r.w}、锚右用 {@code ow-r.x}，其他取 {@code 2×max(中心到左、右边的距离)}。</li>
	 * </ul>
	 * @param r 已检测到的组织外接矩形（{@link #detect} 返回值）；null 直接返回 null
	 * @param ow 锚定图像宽
	 * @param oh 锚定图像高
	 * @param anchor 锚定方向；Left/Right 取锚侧横向 extent，其他取中心横向 extent
	 * @return {@code [ew, eh]}（原始像素单位）；r 为 null 返回 null
	 */
	public static double[] toExtent(final Rectangle r, final int ow, final int oh, final DicomEnums.COORD_ANCHOR anchor) {
		if(r==null) {
			return null;
		}
		final double halfH = oh/2.0;
		// Vertical extent is symmetric about the image centre: oh=100, r.y=10, r.h=50 gives
		// halfH=50, max(40, 10)=40, ehu=80.
		final double ehu = 2.0*Math.max(halfH-r.y, r.y+r.h-halfH);
		final double ewu;
		if(anchor==DicomEnums.COORD_ANCHOR.Left) {
			// Left anchor measures from x=0 to the box's right edge: r.x=20, r.w=30 gives 50.
			ewu = r.x+r.w;
		} else if(anchor==DicomEnums.COORD_ANCHOR.Right) {
			ewu = ow-r.x;
		} else {
			final double halfW = ow/2.0;
			// Horizontal extent is symmetric about the centre: ow=200, r.x=20, r.w=100 gives
			// halfW=100, max(80, 20)=160.
			ewu = 2.0*Math.max(halfW-r.x, r.x+r.w-halfW);
		}
		return new double[] {ewu, ehu};
	}

	private static Rectangle detectInternal(final BufferedImage img, final DicomEnums.COORD_ANCHOR anchor) {
		if(img==null) {
			return null;
		}
		final int w = img.getWidth();
		final int h = img.getHeight();
		if(w<=0||h<=0) {
			return null;
		}
		// 1. 下采样采样（按"目标长边 = TARGET_LONG_SIDE"算步长，>=1）。
		final int step = Math.max(1, (int) Math.ceil((double) Math.max(w, h)/TARGET_LONG_SIDE));
		// Ceiling division gives a partial last block its own sample: w=2000, h=3000 gives
		// step=ceil(3000/512)=6, sw=334, sh=500.
		final int sw = (w+step-1)/step;
		final int sh = (h+step-1)/step;
		final int[] s = sample(img, step, sw, sh);
		if(s==null) {
			return null;
		}
		// 2-0. 跳过左右两侧向内连续的同值列，以及上下两侧向内连续的同值亮行（纯色边框带），避免其干扰阈值。
		// 注意这里只剪整列/整行同值的带，不剪背景内的亮/暗斑。
		int contentLeft = 0;
		// Columns are trimmed whenever every row holds the same value, at any brightness.
		while(contentLeft<sw&&isConstantColumn(s, sw, sh, contentLeft)) {
			contentLeft++;
		}
		// Every column is uniform, so there is no content to threshold.
		if(contentLeft>=sw) {
			return null;
		}
		int contentRight = sw-1;
		// Stopping at contentLeft keeps at least one content column.
		while(contentRight>contentLeft&&isConstantColumn(s, sw, sh, contentRight)) {
			contentRight--;
		}
		// 先在内部 X 范围内求最小值作为背景候选，用于判"上下纯色亮带"。
		int bgMin = Integer.MAX_VALUE;
		// bgMin spans all rows, including top/bottom bands that are trimmed afterwards.
		for(int y = 0;y<sh;y++) {
			final int row = y*sw;
			for(int x = contentLeft;x<=contentRight;x++) {
				final int v = s[row+x];
				if(v<bgMin) {
					bgMin = v;
				}
			}
		}
		int contentTop = 0;
		// Only rows that are uniform and strictly brighter than bgMin are trimmed, so uniform dark
		// rows remain content.
		while(contentTop<sh&&isBrightConstantRow(s, sw, contentLeft, contentRight, contentTop, bgMin)) {
			contentTop++;
		}
		if(contentTop>=sh) {
			return null;
		}
		int contentBottom = sh-1;
		while(contentBottom>contentTop&&isBrightConstantRow(s, sw, contentLeft, contentRight, contentBottom, bgMin)) {
			contentBottom--;
		}
		// 2-1. 内容区内 min/max（背景 / 组织）。
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for(int y = contentTop;y<=contentBottom;y++) {
			final int row = y*sw;
			for(int x = contentLeft;x<=contentRight;x++) {
				final int v = s[row+x];
				if(v<min) {
					min = v;
				}
				if(v>max) {
					max = v;
				}
			}
		}
		// Flat content cannot be split; this check also guarantees range>0 for toBin.
		if(max<=min) {
			return null;
		}
		// 3. 线性拉至 [0,255] + Otsu。
		final double range = (double) (max-min);
		final int[] hist = new int[HIST_BINS];
		for(int y = contentTop;y<=contentBottom;y++) {
			final int row = y*sw;
			for(int x = contentLeft;x<=contentRight;x++) {
				hist[toBin(s[row+x], min, range)]++;
			}
		}
		// Because min maps to bin 0 and max to bin 255, both end bins are non-empty, so otsu
		// always evaluates at least one threshold.
		final int thBin = otsu(hist);
		// 4. 二值化（true=前景）。直接用桶下标比较（toBin 单调不减，等效原灰阶比较）。
		final boolean[] fg = new boolean[sw*sh];
		for(int y = contentTop;y<=contentBottom;y++) {
			final int row = y*sw;
			for(int x = contentLeft;x<=contentRight;x++) {
				// Cells outside the content rectangle stay false, so trimmed bands never seed or
				// join a component; pixels in the threshold bin itself count as background.
				fg[row+x] = toBin(s[row+x], min, range)>thBin;
			}
		}
		// 5. 8-邻域连通域（迭代 BFS，避免栈溢出）。内容边框内 BFS，不越出填充带。锚侧触头带 = ANCHOR_TOUCH_RATIO·图像宽对应的下采样列数。
		final int touchCols = (int) Math.ceil(ANCHOR_TOUCH_RATIO*w/step);
		// The queue is sized sw*sh, which suffices because each index is marked visited before it
		// is enqueued and so is enqueued at most once.
		final int[] queue = new int[sw*sh];
		final boolean[] visited = new boolean[sw*sh];
		int bestArea = 0, bMinX = 0, bMaxX = 0, bMinY = 0, bMaxY = 0;
		for(int y0 = contentTop;y0<=contentBottom;y0++) {
			for(int x0 = contentLeft;x0<=contentRight;x0++) {
				final int i0 = y0*sw+x0;
				if(!fg[i0]||visited[i0]) {
					continue;
				}
				int head = 0, tail = 0;
				queue[tail++] = i0;
				visited[i0] = true;
				int area = 0, minX = x0, maxX = x0, minY = y0, maxY = y0;
				while(head<tail) {
					final int idx = queue[head++];
					// Decodes the row-major index back into sampled coordinates.
					final int cx = idx%sw, cy = idx/sw;
					area++;
					if(cx<minX) minX = cx;
					if(cx>maxX) maxX = cx;
					if(cy<minY) minY = cy;
					if(cy>maxY) maxY = cy;
					for(int dy = -1;dy<=1;dy++) {
						final int ny = cy+dy;
						// Neighbours are limited to the content rectangle, matching where fg was
						// filled.
						if(ny<contentTop||ny>contentBottom) continue;
						for(int dx = -1;dx<=1;dx++) {
							if(dx==0&&dy==0) continue;
							final int nx = cx+dx;
							if(nx<contentLeft||nx>contentRight) continue;
							final int ni = ny*sw+nx;
							if(!fg[ni]||visited[ni]) continue;
							visited[ni] = true;
							queue[tail++] = ni;
						}
					}
				}
				// 锚侧排除：锚左候选 minX 必须 ≤ contentLeft+touchCols，锚右候选 maxX 必须 ≥ contentRight-touchCols。
				boolean eligible;
				if(anchor==DicomEnums.COORD_ANCHOR.Left) {
					// Left anchor: the component must reach within touchCols of the content's left
					// edge; Right mirrors this with maxX against contentRight.
					eligible = minX<=contentLeft+touchCols;
				} else if(anchor==DicomEnums.COORD_ANCHOR.Right) {
					eligible = maxX>=contentRight-touchCols;
				} else {
					eligible = true;
				}
				// Strict comparison keeps the first component found in row-major scan order when
				// areas tie.
				if(eligible&&area>bestArea) {
					bestArea = area;
					bMinX = minX;
					bMaxX = maxX;
					bMinY = minY;
					bMaxY = maxY;
				}
			}
		}
		// No eligible foreground component exists.
		if(bestArea==0) {
			return null;
		}
		// Otsu 只反映灰度分割，不代表最大连通域就是组织 —— 面积 < 阈值直接放弃。
		if(bestArea<MIN_AREA_RATIO*((double) sw*sh)) {
			// The area limit is in sampled pixels: sw=334, sh=500 requires at least
			// 0.03*167000=5010.
			return null;
		}
		// 全屏填涂：bbox 几乎覆盖整图 → 边框条/大亮块而非组织。
		final double x0 = (double) bMinX*step, x1 = Math.min(w, (double) (bMaxX+1)*step);
		final double y0 = (double) bMinY*step, y1 = Math.min(h, (double) (bMaxY+1)*step);
		final double bw = x1-x0, bh = y1-y0;
		// The box is compared against the whole image area, not the trimmed content area.
		if(bw*bh>=MAX_BBOX_RATIO*((double) w*h)) {
			return null;
		}
		// 6. 外接矩形 + 外扩，裁到图像内。
		final double mx = bw*MARGIN_RATIO, my = bh*MARGIN_RATIO;
		// The margin is 3% of the box size on each side and is clipped to the image: bw=1000 gives
		// mx=30.
		final double rx0 = Math.max(0, x0-mx), ry0 = Math.max(0, y0-my);
		final double rx1 = Math.min(w, x1+mx), ry1 = Math.min(h, y1+my);
		return new Rectangle(rx0, ry0, rx1-rx0, ry1-ry0);
	}

	/** 把 [min,max] 线性拉伸为整型桶下标（0..HIST_BINS-1）；range 已 >0 未做校验（调用方保证）。*/
	private static int toBin(final int v, final int min, final double range) {
		// Maps min..max onto 0..255 by truncation: min=100, max=1100, v=600 gives
		// 500*255/1000=127.5, so bin 127.
		int b = (int) ((double) (v-min)*(HIST_BINS-1)/range);
		if(b<0) b = 0;
		else if(b>HIST_BINS-1) b = HIST_BINS-1;
		return b;
	}

	/** 在 256 桶直方图上算 Otsu 最优阈值（返回桶下标）。*/
	private static int otsu(final int[] hist) {
		long total = 0;
		double sumAll = 0;
		for(int i = 0;i<hist.length;i++) {
			total += hist[i];
			sumAll += (double) i*hist[i];
		}
		long wB = 0;
		double sumB = 0;
		double bestVar = -1;
		int best = 0;
		// t stops at 254, so the foreground side always keeps at least the last bin.
		for(int t = 0;t<hist.length-1;t++) {
			wB += hist[t];
			// Leading empty bins contribute nothing to sumB, so skipping them loses nothing.
			if(wB==0) {
				continue;
			}
			final long wF = total-wB;
			if(wF==0) {
				// Every pixel is already in the background class, and larger t cannot change that.
				break;
			}
			sumB += (double) t*hist[t];
			final double mB = sumB/wB;
			final double mF = (sumAll-sumB)/wF;
			// This is the between-class variance times total², a constant factor that does not
			// move the argmax.
			final double between = (double) wB*wF*(mB-mF)*(mB-mF);
			// Strict comparison keeps the lowest threshold when scores tie.
			if(between>bestVar) {
				bestVar = between;
				best = t;
			}
		}
		return best;
	}

	/**
	 * 判定第 y 行在 [x0..x1] 上是否是「纯色亮带」（所有像素同值且 > bgMin）。用于 Y 方向跳过首尾纯色背景带。
	 */
	private static boolean isBrightConstantRow(final int[] s, final int sw, final int x0, final int x1, final int y, final int bgMin) {
		final int row = y*sw;
		final int v0 = s[row+x0];
		// 必须 > 内部背景候选才算"亮带"。
		if(v0<=bgMin) {
			return false;
		}
		for(int x = x0+1;x<=x1;x++) {
			if(s[row+x]!=v0) {
				return false;
			}
		}
		return true;
	}

	private static boolean isConstantColumn(final int[] s, final int sw, final int sh, final int x) {
		// Every row is compared with row 0 of the same column.
		final int v0 = s[x];
		for(int y = 1;y<sh;y++) {
			if(s[y*sw+x]!=v0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 取 (sw,sh) 下采样图的 int 灰阶缓冲（unsigned）。UShort/Byte 灰阶与 RGB 类型支持；其他类型返回 {@code null}。
	 * 灰阶走 raster.getSampleModel 抽原始缓冲，不经 BufferedImage.getRGB 的换算。
	 * @return 长度 sw*sh 的 int[]；不支持则 null
	 */
	private static int[] sample(final BufferedImage img, final int step, final int sw, final int sh) {
		final int type = img.getType();
		final int[] out = new int[sw*sh];
		// Grayscale images are read straight from the data buffer, so 16-bit samples keep their
		// full range.
		if(type==BufferedImage.TYPE_USHORT_GRAY||type==BufferedImage.TYPE_BYTE_GRAY) {
			final Raster raster = img.getRaster();
			final SampleModel smRaw = raster.getSampleModel();
			if(!(smRaw instanceof ComponentSampleModel)) {
				return null;
			}
			final ComponentSampleModel sm = (ComponentSampleModel) smRaw;
			final DataBuffer db = raster.getDataBuffer();
			final int stride = sm.getScanlineStride();
			final int ps = sm.getPixelStride();
			// Buffer index of pixel (0,0): buffer offset plus band offset, shifted back by the
			// sample-model translation that a child raster carries.
			final int base = db.getOffset()+sm.getBandOffsets()[0]-raster.getSampleModelTranslateY()*stride-raster.getSampleModelTranslateX()*ps;
			if(db instanceof DataBufferUShort&&type==BufferedImage.TYPE_USHORT_GRAY) {
				final short[] d = ((DataBufferUShort) db).getData();
				for(int sy = 0;sy<sh;sy++) {
					// Sampled row sy reads image row sy*step; the column offset below steps by
					// step pixels of pixelStride elements.
					final int rowBase = base+sy*step*stride;
					final int o = sy*sw;
					for(int sx = 0;sx<sw;sx++) {
						// Masking turns the signed short into an unsigned 0..65535 value.
						out[o+sx] = d[rowBase+sx*step*ps]&0xFFFF;
					}
				}
			} else if(db instanceof DataBufferByte&&type==BufferedImage.TYPE_BYTE_GRAY) {
				final byte[] d = ((DataBufferByte) db).getData();
				for(int sy = 0;sy<sh;sy++) {
					final int rowBase = base+sy*step*stride;
					final int o = sy*sw;
					for(int sx = 0;sx<sw;sx++) {
						out[o+sx] = d[rowBase+sx*step*ps]&0xFF;
					}
				}
			} else {
				// A grayscale type whose buffer is not the expected class is treated as
				// unsupported.
				return null;
			}
			return out;
		}
		if(isRgbType(type)) {
			for(int sy = 0;sy<sh;sy++) {
				final int y = sy*step;
				final int o = sy*sw;
				for(int sx = 0;sx<sw;sx++) {
					final int rgb = img.getRGB(sx*step, y);
					final int r = (rgb>>16)&0xFF, g = (rgb>>8)&0xFF, b = rgb&0xFF;
					// Integer luma in thousandths gives 0..255: pure red (255,0,0) yields
					// 76245/1000=76.
					out[o+sx] = (299*r+587*g+114*b)/1000;
				}
			}
			return out;
		}
		// 其他类型（USHORT_565/555 / 调色 / CUSTOM 等）：不支持。
		return null;
	}

	private static boolean isRgbType(final int t) {
		// These are the packed and interleaved RGB types that the getRGB branch accepts.
		return t==BufferedImage.TYPE_INT_RGB||t==BufferedImage.TYPE_INT_ARGB||t==BufferedImage.TYPE_INT_ARGB_PRE||t==BufferedImage.TYPE_INT_BGR||t==BufferedImage.TYPE_3BYTE_BGR||t==BufferedImage.TYPE_4BYTE_ABGR||t==BufferedImage.TYPE_4BYTE_ABGR_PRE;
	}
}
