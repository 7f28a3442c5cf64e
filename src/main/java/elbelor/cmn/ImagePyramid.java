/*
 * Builds a chain of downscaled copies of one image and picks the copy whose resolution best fits a
 * requested display scale. The constructor stores the source as level 0. buildAsync halves it
 * repeatedly on the common fork-join pool and appends all halves under the list lock at once, so
 * readers see either only the source or the full set. Every reader, dispose and toString lock the
 * same list, and a build that finishes after dispose adds nothing.
 */
package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import elbelor.img.ImgProc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Viewport LOD 용 이미지 피라미드. 레벨 0 은 원본, 이후 레벨마다 가로/세로 1/2.
 */
public class ImagePyramid {
	protected static Logger log = LoggerFactory.getLogger(ImagePyramid.class);

	/** 이 크기(긴 변) 이상일 때만 피라미드를 만든다. */
	static final int MIN_PYRAMID_SIZE = 2048;
	/** 가장 작은 레벨의 긴 변 하한. */
	static final int MIN_LEVEL_SIZE = 256;

	private final List<BufferedImage> levels = new ArrayList<>();

	public static boolean shouldCreatePyramid(int w, int h) {
		return Math.max(w, h) >= MIN_PYRAMID_SIZE;
	}

	public ImagePyramid(BufferedImage source) {
		levels.add(source);
	}

	public CompletableFuture<?> buildAsync() {
		return CompletableFuture.runAsync(this::build);
	}

	private void build() {
		BufferedImage cur = levels.get(0);
		List<BufferedImage> built = new ArrayList<>();
		// Stops once halving would push the long side below 256. For example, 5000x3000 gives
		// 2500, 1250, 625 and 312, then stops because 312/2 = 156.
		while (cur != null && Math.max(cur.getWidth(), cur.getHeight()) / 2 >= MIN_LEVEL_SIZE) {
			cur = half(cur);
			built.add(cur);
		}
		synchronized (levels) {
			// An empty list means dispose already ran, so the built levels are dropped rather than
			// revived.
			if (!levels.isEmpty()) levels.addAll(built);
		}
		log.debug("[LOD] pyramid built: {}", this);
	}

	private static BufferedImage half(BufferedImage src) {
		return ImgProc.resize(src, Math.max(1, src.getWidth() / 2), Math.max(1, src.getHeight() / 2));
	}

	public int getLevelCount() {
		synchronized (levels) {
			return levels.size();
		}
	}

	public double getLevelScale(int level) {
		return Math.pow(0.5, level);
	}

	/** scale 이상의 해상도를 가진 가장 작은 레벨. */
	public BufferedImage getBestLevel(double scale) {
		synchronized (levels) {
			if (levels.isEmpty()) return null;
			int best = 0;
			for (int i = 1; i < levels.size(); i++) {
				// Scales fall as 0.5^i, so the last index still at or above scale is the smallest
				// adequate level. With scale 0.3 and four levels, 0.5 passes and 0.25 fails, so
				// level 1 is chosen. Any scale above 1 keeps level 0.
				if (getLevelScale(i) >= scale) best = i;
			}
			return levels.get(best);
		}
	}

	public void dispose() {
		synchronized (levels) {
			// Starts at 1 so the caller's source image is not flushed.
			for (int i = 1; i < levels.size(); i++) levels.get(i).flush();
			levels.clear();
		}
	}

	@Override
	public String toString() {
		synchronized (levels) {
			StringBuilder sb = new StringBuilder("levels=").append(levels.size());
			for (BufferedImage bi : levels) sb.append(' ').append(bi.getWidth()).append('x').append(bi.getHeight());
			return sb.toString();
		}
	}
}
