/*
 * Finds crop rectangles for the picture area of an image and decides whether it holds one panel or
 * two side by side. The autoCrop entry points run autoCrop_v2 first. That method copies the raster
 * into per-channel arrays, finds each edge with a coarse uniform-strip scan (oldCrop_*), refines
 * it on a min-filtered first channel (newCrop_*), then asks isDualImage whether to split the box.
 * autoCropV1 scans the raster directly and trims margins through _getRcWOAnnote, and autoCrop uses
 * it when a v2 box starts at row 0. Paths that build rectangles store the panel count in the
 * shared static curROICount, which GetROICount reads back, so the value reflects whichever call
 * ran last.
 */
package elbelor.cmn.image;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import elbelor.geom.Rectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CropTools {

	protected static Logger log = LoggerFactory.getLogger(CropTools.class);
	/**
	 * Section count from the last crop run: 1 or 2, or -1 right after autoCrop resets it. Being
	 * static, concurrent calls overwrite one another's value.
	 */
	protected static AtomicInteger curROICount = new AtomicInteger(-1);

	public static int GetROICount() {
		return curROICount.get();
	}// end of GetROICount

	/**
	 * Runs autoCrop_v2 and checks each box in order. A box at row 0 hands over to the two-argument
	 * form, which on the same image ends in autoCropV1. A box wider than 85% of the image keeps
	 * its x and shrinks to 87.5% of its width, trimming the right side only: on a 1000-wide image
	 * a 900-wide box becomes 787.5.
	 */
	public static List<Rectangle> autoCrop(BufferedImage image) {
		curROICount.set(-1);
		double width = (double) image.getWidth();
		List<Rectangle> autoCropRc = autoCrop_v2(image, true);
		// fall back when no top edge was found; narrow crops wider than 85% of the image
		for (int i = 0; i < autoCropRc.size(); i++) {
			// y == 0 is read as no top edge found; the early return drops any boxes already
			// narrowed in this loop.
			if (autoCropRc.get(i).y == 0) {
				return autoCrop(image, true);
			} // end of if
			else if (autoCropRc.get(i).w > (width * 0.85)) {
				double x = autoCropRc.get(i).x;
				double y = autoCropRc.get(i).y;
				double h = autoCropRc.get(i).h;
				double w = (autoCropRc.get(i).w) * 0.875;
				Rectangle setRc = new Rectangle(x, y, w, h);
				autoCropRc.set(i, setRc);
			} // end of else
		} // end of for i

		return autoCropRc;
	}// end of autoCrop

	/**
	 * With forceNewVersion this repeats the v2-plus-narrowing logic of autoCrop(image), but a box
	 * at row 0 goes straight to autoCropV1; otherwise only autoCropV1 runs.
	 */
	public static List<Rectangle> autoCrop(BufferedImage image, boolean forceNewVersion) {

		if (forceNewVersion) {
			double width = (double) image.getWidth();
			List<Rectangle> autoCropRc = autoCrop_v2(image, true);
			// fall back when no top edge was found; narrow crops wider than 85% of the image
			for (int i = 0; i < autoCropRc.size(); i++) {
				if (autoCropRc.get(i).y == 0) {
					return autoCropV1(image, true);
				} // end of if
				else if (autoCropRc.get(i).w > (width * 0.85)) {
					double x = autoCropRc.get(i).x;
					double y = autoCropRc.get(i).y;
					double h = autoCropRc.get(i).h;
					double w = (autoCropRc.get(i).w) * 0.875;
					Rectangle setRc = new Rectangle(x, y, w, h);
					autoCropRc.set(i, setRc);
				} // end of else
			} // end of for i

			return autoCropRc;
		} else {
			return autoCropV1(image, true);
		} // end of else

	}// end of autoCrop

	/**
	 * crop 1 or 2
	 */
	private static List<Rectangle> autoCropV1(BufferedImage image, boolean cropActivate) {
		// The 400x300 start size is replaced by the full image size below; with cropActivate false
		// that full-image box is the only result and the count becomes 1.
		Rectangle rc = new Rectangle(0, 0, 400, 300);
		int sectionCount = 0;
		BufferedImage bi = image;
		int w = bi.getWidth();
		int h = bi.getHeight();
		rc.w = w;
		rc.h = h;

		if (!cropActivate) {
			List<Rectangle> listResult = new ArrayList<Rectangle>();
			listResult.add(rc);
			curROICount.set(listResult.size());
			return listResult;
		} // end of if

		Raster raster = bi.getRaster();
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		int[] curc = { 0, 0, 0 };
		int[] oldc = { 0, 0, 0 };
		// Nine sample positions from 40% to 60% of the other axis. A line counts as uniform only
		// when all eight later samples equal the first in the three channels read.
		double[] checkPos = { 0.4, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6 };

		// x1
		for (int x = w / 2; x >= 0; x--) {
			// Walks left from the centre column; reaching column 0 without a uniform column leaves
			// the left edge at 0.
			if (x == 0) {
				x1 = x;
				break;
			}
			int matchCount = 0;
			for (int i = 0; i < checkPos.length; i++) {
				curc = raster.getPixel(x, (int) (h * checkPos[i]), curc);

				if (i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} // end of if
				else {
					if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
						matchCount++;
				} // end of else
			} // end of for checkPos.length

			if (matchCount >= (checkPos.length - 1)) {
				// The edge is the column just inside the first uniform column found.
				x1 = x + 1;
				break;
			} // end of if
		} // end of for x

		// y1
		oldc = new int[] { 0, 0, 0 };
		// Same scan upward from the centre row, sampling columns at 40-60% of the width.
		for (int y = h / 2; y >= 0; y--) {
			if (y == 0) {
				y1 = y;
				break;
			}
			int matchCount = 0;
			for (int i = 0; i < checkPos.length; i++) {
				curc = raster.getPixel((int) (w * checkPos[i]), y, curc);

				if (i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} // end of if
				else {
					if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
						matchCount++;
				} // end of else
			} // end of for checkPos.length

			if (matchCount >= (checkPos.length - 1)) {
				y1 = y + 1;
				break;
			} // end of if
		} // end of for y

		// x2
		oldc = new int[] { 0, 0, 0 };
		// The rightward and downward scans mirror the first two: the edge sits one pixel inside
		// the uniform line, or at the last column or row when none is found.
		for (int x = w / 2; x < w; x++) {
			if (x == w - 1) {
				x2 = x;
				break;
			}
			int matchCount = 0;
			for (int i = 0; i < checkPos.length; i++) {
				curc = raster.getPixel(x, (int) (h * checkPos[i]), curc);

				if (i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} // end of if
				else {
					if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
						matchCount++;
				} // end of else
			} // end of for checkPos.length

			if (matchCount >= (checkPos.length - 1)) {
				x2 = x - 1;
				break;
			} // end of if
		} // end of for x

		// y2
		oldc = new int[] { 0, 0, 0 };
		for (int y = h / 2; y < h; y++) {
			if (y == h - 1) {
				y2 = y;
				break;
			}
			int matchCount = 0;
			for (int i = 0; i < checkPos.length; i++) {
				curc = raster.getPixel((int) (w * checkPos[i]), y, curc);

				if (i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} // end of if
				else {
					if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
						matchCount++;
				} // end of else
			} // end of for checkPos.length

			if (matchCount >= (checkPos.length - 1)) {
				y2 = y - 1;
				break;
			} // end of if
		} // end of for y

		oldc = new int[] { 0, 0, 0 };

		// Insets the box one more pixel on each side, so width is x2 - x1 - 2. Height is floored
		// at 300 even if the scanned span is shorter: y1 = 100 and y2 = 250 give 148, which is
		// raised to 300.
		rc.x = x1 + 1;
		rc.y = y1 + 1;
		rc.w = x2 - x1 - 2;
		rc.h = y2 - y1 - 2;
		rc.h = rc.h < 300 ? 300 : rc.h;

		// For every tenth row between y1 and y2, records the column inside a window of midX ± 200
		// where adjacent pixels differ most (sum of channel differences), or -1 when no pair was
		// compared.
		List<Integer> listMaxDiffPosX = new ArrayList<Integer>();

		int midX = x1 + (x2 - x1) / 2;
		int midX1 = midX - 200;
		int midX2 = midX + 200;
		if (midX1 < 0)
			midX1 = 0;
		if (midX2 >= w)
			midX2 = w - 1;

		int iy = 0;
		for (int y = y1; y < y2; y += 10) {
			int maxDiff = 0;

			listMaxDiffPosX.add(-1);
			// A zeroed predecessor makes the first pixel of each row serve only as a reference;
			// any pixel with a zero channel is likewise never used as the left side of a pair.
			oldc[0] = 0;
			oldc[1] = 0;
			oldc[2] = 0;
			for (int x = midX1; x < midX2; x++) {
				curc = raster.getPixel(x, y, curc);

				if (oldc[0] == 0 || oldc[1] == 0 || oldc[2] == 0) {

				} // end of if
				else {
					int diff = Math.abs(curc[0] - oldc[0]) + Math.abs(curc[1] - oldc[1]) + Math.abs(curc[2] - oldc[2]);
					if (diff > maxDiff) {
						maxDiff = diff;

						listMaxDiffPosX.set(iy, x);
					} // end of if
				} // end of else
				oldc[0] = curc[0];
				oldc[1] = curc[1];
				oldc[2] = curc[2];
			} // end of for x

			iy++;
		} // end of for y

		// Tallies positions. The first sighting stores 0, so each stored count is occurrences
		// minus one, and -1 rows are tallied like any column.
		HashMap<Integer, Integer> mapMaxPos = new HashMap<Integer, Integer>();
		for (Integer posX : listMaxDiffPosX) {
			int iVal = 0;
			if (mapMaxPos.get(posX) != null)
				iVal = mapMaxPos.get(posX) + 1;
			mapMaxPos.put(posX, iVal);
		} // end of for posX

		// Keeps the highest tally in HashMap iteration order. Because the test is a strict >, ties
		// keep the earlier key and a tally of 0 never wins, leaving maxPos at 0.
		int maxPosCount = 0;
		int maxPos = 0;
		for (int iKey : mapMaxPos.keySet()) {
			if (mapMaxPos.get(iKey) > maxPosCount) {
				maxPosCount = mapMaxPos.get(iKey);
				maxPos = iKey;
			} // end of if
		} // end of for iKey

		sectionCount = 1;
		// Two panels when the winning column beats 30% of sampled rows and lies within 10 px of
		// the centre. With 40 rows, a column seen in 14 rows has tally 13 > 12 and qualifies if it
		// lies at midX ± 9.
		if (maxPosCount > iy * 0.3) {
			if (Math.abs(maxPos - midX) < 10) {
				sectionCount = 2;
			} // end of if
		}
		if (sectionCount == 2) {
			// The left panel runs from the box's x to the centre and is made square.
			rc.w = midX - rc.x;
			rc.h = rc.w;
		} // end of if sectionCount == 2

		// Square forcing is off, so a one-panel result gets the fixed side padding in
		// _getRcWOAnnote.
		return _getRcWOAnnote(rc, bi, sectionCount, false);
	}// end of autoCropV1

	/**
	 * A null image gives an empty list and leaves the count untouched; cropActivate false gives
	 * the full image and count 1.
	 */
	public static List<Rectangle> autoCrop_v2(BufferedImage image, boolean cropActivate) {
		List<Rectangle> listRc = new ArrayList<Rectangle>();
		Rectangle rc = new Rectangle(0, 0, 400, 300);
		if (image == null)
			return listRc;

		int w = image.getWidth();
		int h = image.getHeight();
		rc.w = w;
		rc.h = h;

		if (!cropActivate) {
			listRc.add(rc);
			curROICount.set(1);
			return listRc;
		} // end of if

		Raster raster = image.getRaster();
		// Copies the first three bands into [x][y] arrays once, so the scans below index arrays
		// instead of the raster.
		int[][] data_o1 = new int[w][h];
		int[][] data_o2 = new int[w][h];
		int[][] data_o3 = new int[w][h];

		int[] curc = { 0, 0, 0 };
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				curc = raster.getPixel(i, j, curc);
				data_o1[i][j] = curc[0];
				data_o2[i][j] = curc[1];
				data_o3[i][j] = curc[2];
			} // end of for i
		} // end of for j

		// Only the first channel is min-filtered, and only it drives the refined edges.
		int[][] data_m1 = min_filter(data_o1, w, h);

		// coarse edges from uniform strips, refined on the min-filtered first channel
		int y1_tmp = oldCrop_y1(data_o1, data_o2, data_o3, w, h);
		// Each coarse edge is passed as the stop row or column of its refinement, which bounds the
		// search between the inner start and that edge. When the coarse edge lies outside that
		// span, the scan runs on to the image border.
		int y1 = newCrop_y1(data_m1, w, h, y1_tmp);

		int y2_tmp = oldCrop_y2(data_o1, data_o2, data_o3, w, h);
		int y2 = newCrop_y2(data_m1, w, h, y2_tmp);

		int x1_tmp = oldCrop_x1(data_o1, data_o2, data_o3, w, h);
		int x1 = newCrop_x1(data_m1, w, h, x1_tmp);

		int x2_tmp = oldCrop_x2(data_o1, data_o2, data_o3, w, h);
		int x2 = newCrop_x2(data_m1, w, h, x2_tmp);

		rc.x = x1;
		rc.y = y1;
		rc.w = x2 - x1;

		rc.h = y2 - y1;

		// The dual test reads raw channels over the unsplit box.
		int sectionCount = isDualImage(data_o1, data_o2, data_o3, w, h, rc);
		if (sectionCount == 2) {
			// Splits at the midpoint into two boxes of equal width, each height capped at its
			// width: a 1200x700 box becomes two 600x600 boxes.
			rc.w = (x2 - x1) / 2;
			Rectangle rc2 = new Rectangle(x1 + (x2 - x1) / 2, y1, (x2 - x1) / 2, (y2 - y1));
			rc.h = rc.h > rc.w ? rc.w : rc.h;
			rc2.h = rc2.h > rc2.w ? rc2.w : rc2.h;
			listRc.add(rc);
			listRc.add(rc2);
		} // end of if sectionCount == 2
		else {
			rc.h = rc.h > rc.w ? rc.w : rc.h;
			listRc.add(rc);
		} // end of else

		curROICount.set(sectionCount);
		data_o1 = null;
		data_o2 = null;
		data_o3 = null;

		data_m1 = null;

		return listRc;
	}// end of autoCrop_v2

	/**
	 * remove annotation
	 */
	private static List<Rectangle> _getRcWOAnnote(Rectangle rc, BufferedImage bi, int secCount,
			boolean bForceToBeSquare) {
		// Mutates and returns the given rectangle. A section count other than 1 or 2 yields an
		// empty list, though the count is still stored.
		if (rc == null)
			return null;

		List<Rectangle> listRc = new ArrayList<Rectangle>();

		if (secCount == 2) {

			// Two panels: inset 20 px on each side, make it square, and shift it down 17. The
			// right panel is a copy placed one width plus 40 px further right, so x 120 with w 400
			// puts it at x 560.
			int padLeft = 20;
			rc.x += padLeft;
			rc.w -= 2 * padLeft;
			rc.h = rc.w;
			int padTop = 17;
			rc.y += padTop;
			int padRight = 10;
			listRc.add(rc);

			Rectangle rRc = new Rectangle(rc.x, rc.y, rc.w, rc.h);

			rRc.x = rRc.x + rRc.w + padRight * 4;
			listRc.add(rRc);
		} // end of if sectionCount == 2
		else if (secCount == 1) {
			if (bForceToBeSquare) {

				// Forced square: trim 5 from the top and 25 from the bottom, then narrow the width
				// to the new height, centred. w 800 with h 630 gives h 600, x moved by 100 and w
				// 600; a box taller than wide gets a negative difference and widens instead.
				int padTop = 5;
				rc.y += padTop;
				int padBottom = 25;
				rc.h = rc.h - padTop - padBottom;

				double dSizeDiff = rc.w - rc.h;
				rc.x += (dSizeDiff / 2);
				rc.w -= dSizeDiff;
			} // end of if bForceToBeSquare
			else {
				// Boxes starting within 20 px of the left edge are placed at x = 65 instead of
				// being shifted by 65.
				int padLeft = 65;
				if (rc.x >= 0 && rc.x < 20)
					rc.x = padLeft;
				else
					rc.x += padLeft;
				int padTop = 5;
				rc.y += padTop;
				int padRight = 65;
				rc.w = rc.w - padLeft - padRight;
				int padBottom = 25;
				rc.h = rc.h - padTop - padBottom;

				// Width is raised to the height if smaller, then pulled back 20 px inside the
				// right edge on overflow. x 10, w 400, h 700 in a 500-wide image gives x 65, h 670
				// and w 670, trimmed to 415 so the box ends at 480.
				rc.w = rc.h > rc.w ? rc.h : rc.w;
				if (bi != null && (rc.x + rc.w) > bi.getWidth()) {
					double width = rc.x + rc.w;
					double dif = width - (bi.getWidth());
					rc.w = rc.w - dif - 20;
				} // end of if
			} // end of else

			listRc.add(rc);

		} // end of if sectionCount == 1

		curROICount.set(secCount);
		return listRc;
	}// end of _getRcWOAnnote

	/**
	 * Array form of autoCropV1's upward scan on the raw channels. The top row found is moved 5
	 * rows outward and clamped at 0: row 40 gives 35, row 3 gives 0.
	 */
	private static int oldCrop_y1(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int y1 = 0;
		int[] curc = { 0, 0, 0 };
		int[] oldc = { 0, 0, 0 };
		double[] checkPos = { 0.4, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6 };
		for (int y = h / 2; y >= 0; y--) {
			if (y == 0) {
				y1 = y;
				break;
			} // end of if
			int matchCount = 0;
			for (int i = 0; i < checkPos.length; i++) {
				curc[0] = val_r[(int) (w * checkPos[i])][y];
				curc[1] = val_g[(int) (w * checkPos[i])][y];
				curc[2] = val_b[(int) (w * checkPos[i])][y];

				if (i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} // end of if
				else {
					if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2]) {
						matchCount++;
					} // end of if
				} // end of else
			} // end of for checkPos.length

			if (matchCount >= (checkPos.length - 1)) {
				y1 = y + 1;
				break;
			} // end of if
		} // end of for y
		return y1 < 5 ? 0 : y1 - 5;
	}// end of oldCrop_y1

	/**
	 * Downward counterpart: returns the bottom row plus 5, or h - 1 when that row is above h - 5.
	 * With h = 600, row 500 gives 505 and row 598 gives 599.
	 */
	private static int oldCrop_y2(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		// y2
		int y2 = 0;
		int[] curc = { 0, 0, 0 };
		int[] oldc = { 0, 0, 0 };
		double[] checkPos = { 0.4, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6 };
		for (int y = h / 2; y < h; y++) {
			if (y == h - 1) {
				y2 = y;
				break;
			}
			int matchCount = 0;
			for (int i = 0; i < checkPos.length; i++) {
				curc[0] = val_r[(int) (w * checkPos[i])][y];
				curc[1] = val_g[(int) (w * checkPos[i])][y];
				curc[2] = val_b[(int) (w * checkPos[i])][y];

				if (i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} // end of if
				else {
					if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
						matchCount++;
				} // end of else
			} // end of for checkPos.length

			if (matchCount >= (checkPos.length - 1)) {
				y2 = y - 1;
				break;
			} // end of if
		} // end of for y
		return y2 > h - 5 ? h - 1 : y2 + 5;
	}// end of oldCrop_y2

	/**
	 * Column form of oldCrop_y1, sampling rows at 40-60% of the height and stepping 5 columns
	 * outward.
	 */
	private static int oldCrop_x1(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int x1 = 0;
		int[] curc = { 0, 0, 0 };
		int[] oldc = { 0, 0, 0 };
		double[] checkPos = { 0.4, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6 };
		for (int x = w / 2; x >= 0; x--) {
			if (x == 0) {
				x1 = x;
				break;
			} // end of if

			int matchCount = 0;
			for (int i = 0; i < checkPos.length; i++) {
				curc[0] = val_r[x][(int) (h * checkPos[i])];
				curc[1] = val_g[x][(int) (h * checkPos[i])];
				curc[2] = val_b[x][(int) (h * checkPos[i])];

				if (i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} // end of if
				else {
					if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2])
						matchCount++;
				} // end of else
			} // end of for checkPos.length

			if (matchCount >= (checkPos.length - 1)) {
				x1 = x + 1;
				break;
			} // end of if
		} // end of for x
		return x1 < 5 ? 0 : x1 - 5;
	}// end of oldCrop_x1

	/**
	 * Rightward counterpart: returns w - 1 when the edge is past w - 5, otherwise the edge plus 5.
	 */
	private static int oldCrop_x2(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int x2 = 0;
		int[] curc = { 0, 0, 0 };
		int[] oldc = { 0, 0, 0 };
		double[] checkPos = { 0.4, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6 };

		for (int x = w / 2; x < w; x++) {
			if (x == w - 1) {
				x2 = x;
				break;
			} // end of if

			int matchCount = 0;
			for (int i = 0; i < checkPos.length; i++) {
				curc[0] = val_r[x][(int) (h * checkPos[i])];
				curc[1] = val_g[x][(int) (h * checkPos[i])];
				curc[2] = val_b[x][(int) (h * checkPos[i])];

				if (i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} // end of if
				else {
					if (oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2]) {
						matchCount++;
					} // end of if
				} // end of else
			} // end of for checkPos.length

			if (matchCount >= (checkPos.length - 1)) {
				x2 = x - 1;
				break;
			} // end of if
		} // end of for x
		return x2 > w - 5 ? w - 1 : x2 + 5;
	}// end of oldCrop_x2

	/**
	 * Same row-sampling vote as in autoCropV1, but run on the arrays over rc: rows y1 up to y2
	 * exclusive in steps of 10, columns midX ± 200 clamped to the image.
	 */
	private static int isDualImage(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h, Rectangle rc) {
		int sectionCount = 1;
		int[] curc = { 0, 0, 0 };
		int[] oldc = { 0, 0, 0 };
		int x1 = (int) rc.x;
		int x2 = (int) (rc.x + rc.w);
		int y1 = (int) rc.y;
		int y2 = (int) (rc.y + rc.h);

		List<Integer> listMaxDiffPosX = new ArrayList<Integer>();

		int midX = x1 + (x2 - x1) / 2;
		int midX1 = midX - 200;
		int midX2 = midX + 200;
		if (midX1 < 0)
			midX1 = 0;
		// midX2 is clamped to w - 1 and the loop stops before it, so the last column is never
		// read.
		if (midX2 >= w)
			midX2 = w - 1;

		int iy = 0;
		for (int y = y1; y < y2; y += 10) {
			int maxDiff = 0;

			listMaxDiffPosX.add(-1);
			oldc[0] = 0;
			oldc[1] = 0;
			oldc[2] = 0;

			for (int x = midX1; x < midX2; x++) {
				curc[0] = val_r[x][y];
				curc[1] = val_g[x][y];
				curc[2] = val_b[x][y];

				if (oldc[0] == 0 || oldc[1] == 0 || oldc[2] == 0) {

				} // end of if
				else {
					int diff = Math.abs(curc[0] - oldc[0]) + Math.abs(curc[1] - oldc[1]) + Math.abs(curc[2] - oldc[2]);
					if (diff > maxDiff) {
						maxDiff = diff;

						listMaxDiffPosX.set(iy, x);
					} // end of if
				} // end of else
				oldc[0] = curc[0];
				oldc[1] = curc[1];
				oldc[2] = curc[2];

			} // end of for x

			iy++;
		} // end of for y

		HashMap<Integer, Integer> mapMaxPos = new HashMap<Integer, Integer>();
		for (Integer posX : listMaxDiffPosX) {
			int iVal = 0;
			if (mapMaxPos.get(posX) != null)
				iVal = mapMaxPos.get(posX) + 1;
			mapMaxPos.put(posX, iVal);
		} // end of for posX

		int maxPosCount = 0;
		int maxPos = 0;
		for (int iKey : mapMaxPos.keySet()) {
			if (mapMaxPos.get(iKey) > maxPosCount) {
				maxPosCount = mapMaxPos.get(iKey);
				maxPos = iKey;
			} // end of if
		} // end of for iKey

		sectionCount = 1;
		// An empty box samples no rows, leaving iy and maxPosCount at 0, so the result stays 1.
		if (maxPosCount > iy * 0.3) {
			if (Math.abs(maxPos - midX) < 10) {
				sectionCount = 2;
			} // end of if
		}
		return sectionCount;

	}// end of isDualImage

	/**
	 * Builds a new array of neighbourhood minima and leaves the input unchanged.
	 */
	private static int[][] min_filter(int[][] data, int w, int h) {
		int[][] ret = new int[w][h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				ret[i][j] = get_min(data, w, h, i, j);
			}
		}
		return ret;
	}// end of min_filter

	private static int get_min(int[][] data, int w, int h, int x, int y) {
		int min = 1000;
		int window_size = 1;

		// j runs from y - 1 to y only, because the upper bound is exclusive, while i covers x - 1
		// to x + 1. The window is thus three columns by two rows: the pixel's row and the one
		// above. Cells outside the image are skipped, so at (0,0) only (0,0) and (1,0) count; a
		// window whose cells all exceed 1000 returns 1000.
		for (int j = y - window_size; j < y + window_size; j++) {
			for (int i = x - window_size; i <= x + window_size; i++) {
				if (i < 0)
					continue;
				if (j < 0)
					continue;
				if (i >= w)
					continue;
				if (j >= h)
					continue;
				if (data[i][j] <= min)
					min = data[i][j];
			}
		}
		return min;
	}// end of get_min

	/**
	 * Walks rows from h/2 up to end, or to row 0 if end is never met, summing each filtered row.
	 * diff is this row's sum minus the row below it, so the most negative diff marks the sharpest
	 * darkening going outward.
	 */
	private static int newCrop_y1(int[][] data, int w, int h, int end) {
		int sum_save = 0;
		int min_diff = 1000000;
		int min_diff_index = -1;
		int min_diff_index_save = -1;

		int min_diff_sum = 1000000;

		for (int j = h / 2; j >= 0; j--) {

			int sum = 0;
			for (int i = 0; i < w; i++) {
				sum += data[i][j];
			}
			int diff = sum - sum_save;
			// The start row has no predecessor, so its diff is 0, which beats the initial 1000000
			// and makes it the first candidate.
			if (j == h / 2)
				diff = 0;
			sum_save = sum;

			// Clears the candidate when this row sums below 70% of the candidate row and the
			// candidate index plus 20 is below j; the test just below then takes this row as the
			// new candidate.
			if (min_diff_sum * 0.7 > sum) {
				if (min_diff_index + 20 < j) {
					min_diff = 1000000;
					min_diff_index = -1;
					min_diff_sum = 1000000;
				}
			}

			if (min_diff > diff) {
				min_diff = diff;

				// A new candidate more than 50 rows beyond the previous one keeps the previous as
				// the secondary edge.
				if (min_diff_index - j > 50) {
					min_diff_index_save = min_diff_index;
				}

				min_diff_index = j;
				min_diff_sum = sum;
			}

			if (j == end)
				break;
		}

		// Averages row sums over the band 5 to 2 rows beyond each candidate, clamped at row 0: a
		// candidate at row 3 averages rows 0 and 1.
		int ps, pe, ss, se;
		ps = min_diff_index - 5;
		ps = ps > 0 ? ps : 0;
		pe = min_diff_index - 2;
		pe = pe > 0 ? pe : 0;
		ss = min_diff_index_save - 5;
		ss = ss > 0 ? ss : 0;
		se = min_diff_index_save - 2;
		se = se > 0 ? se : 0;
		int primary = avr_y(data, w, h, ps, pe);
		int secondary = avr_y(data, w, h, ss, se);

		// Prefers the secondary when the band beyond it averages under 1.2 times the primary's
		// band. A primary band averaging over 10000 sends the edge to row 0 regardless.
		if ((secondary < (primary * 1.2)) && min_diff_index_save != -1)
			min_diff_index = min_diff_index_save;
		if (primary > 10000)
			min_diff_index = 0;

		return min_diff_index;
	}// end of newCrop_y1

	/**
	 * Downward mirror of newCrop_y1: diff compares each row with the row above, and bands are
	 * taken 2 to 5 rows below each candidate, clamped at h - 1. The override edge is h - 1.
	 */
	private static int newCrop_y2(int[][] data, int w, int h, int end) {
		int sum_save = 0;
		int min_diff = 1000000;
		int min_diff_index = -1;
		int min_diff_index_save = -1;

		int min_diff_sum = 1000000;

		for (int j = h / 2; j < h; j++) {

			int sum = 0;
			for (int i = 0; i < w; i++) {
				sum += data[i][j];
			}
			int diff = sum - sum_save;
			if (j == h / 2)
				diff = 0;
			sum_save = sum;

			if (min_diff_sum * 0.7 > sum) {
				// Scanning upward in index, candidates lie behind j. This reset fires once j is
				// more than 20 rows past a candidate whose sum exceeds about 1.43 times this
				// row's.
				if (min_diff_index + 20 < j) {
					min_diff = 1000000;
					min_diff_index = -1;
					min_diff_sum = 1000000;
				}
			}

			if (min_diff > diff) {
				min_diff = diff;

				// After a reset the candidate is -1, so any j above 49 copies -1 into the
				// secondary, which disables the secondary swap below.
				if (j - min_diff_index > 50) {
					min_diff_index_save = min_diff_index;
				}

				min_diff_index = j;
				min_diff_sum = sum;
			}

			if (j == end)
				break;
		}

		int ps, pe, ss, se;
		ps = min_diff_index + 2;
		ps = ps < h - 1 ? ps : h - 1;
		pe = min_diff_index + 5;
		pe = pe < h - 1 ? pe : h - 1;
		ss = min_diff_index_save + 2;
		ss = ss < h - 1 ? ss : h - 1;
		se = min_diff_index_save + 5;
		se = se < h - 1 ? se : h - 1;
		int primary = avr_y(data, w, h, ps, pe);
		int secondary = avr_y(data, w, h, ss, se);

		if ((secondary < (primary * 1.2)) && min_diff_index_save != -1)
			min_diff_index = min_diff_index_save;
		if (primary > 10000)
			min_diff_index = h - 1;

		return min_diff_index;
	}// end of newCrop_y2

	/**
	 * Column form of newCrop_y1, starting at 40% of the width rather than the centre and summing
	 * each column over the full height.
	 */
	private static int newCrop_x1(int[][] data, int w, int h, int end) {

		int sum_save = 0;
		int min_diff = 1000000;
		int min_diff_index = -1;
		int min_diff_index_save = -1;

		int min_diff_sum = 1000000;
		int start_index = (int) (w * 0.4);

		for (int j = start_index; j >= 0; j--) {

			int sum = 0;
			for (int i = 0; i < h; i++) {
				sum += data[j][i];
			}
			int diff = sum - sum_save;
			if (j == start_index)
				diff = 0;
			sum_save = sum;

			if (min_diff_sum * 0.7 > sum) {
				if (min_diff_index + 20 < j) {
					min_diff = 1000000;
					min_diff_index = -1;
					min_diff_sum = 1000000;
				}
			}

			if (min_diff > diff) {
				min_diff = diff;

				if (min_diff_index - j > 50) {
					min_diff_index_save = min_diff_index;
				}

				min_diff_index = j;
				min_diff_sum = sum;
			}

			if (j == end)
				break;
		}

		int ps, pe, ss, se;
		ps = min_diff_index - 5;
		ps = ps > 0 ? ps : 0;
		pe = min_diff_index - 2;
		pe = pe > 0 ? pe : 0;
		ss = min_diff_index_save - 5;
		ss = ss > 0 ? ss : 0;
		se = min_diff_index_save - 2;
		se = se > 0 ? se : 0;
		int primary = avr_x(data, w, h, ps, pe);
		int secondary = avr_x(data, w, h, ss, se);

		if ((secondary < (primary * 1.2)) && min_diff_index_save != -1)
			min_diff_index = min_diff_index_save;
		if (primary > 10000)
			min_diff_index = 0;

		return min_diff_index;

	}// end of newCrop_x1

	/**
	 * Column form of newCrop_y2, starting at the centre column; the override edge is w - 1.
	 */
	private static int newCrop_x2(int[][] data, int w, int h, int end) {
		int sum_save = 0;
		int min_diff = 1000000;
		int min_diff_index = -1;
		int min_diff_index_save = -1;

		int min_diff_sum = 1000000;
		int start_index = (int) (w * 0.5);

		for (int j = start_index; j < w; j++) {

			int sum = 0;
			for (int i = 0; i < h; i++) {
				sum += data[j][i];
			}
			int diff = sum - sum_save;
			if (j == start_index)
				diff = 0;
			sum_save = sum;

			if (min_diff_sum * 0.7 > sum) {
				if (min_diff_index + 20 < j) {
					min_diff = 1000000;
					min_diff_index = -1;
					min_diff_sum = 1000000;
				}
			}

			if (min_diff > diff) {
				min_diff = diff;

				if (j - min_diff_index > 50) {
					min_diff_index_save = min_diff_index;
				}

				min_diff_index = j;
				min_diff_sum = sum;
			}

			if (j == end)
				break;
		}

		int ps, pe, ss, se;
		ps = min_diff_index + 2;
		ps = ps < w - 1 ? ps : w - 1;
		pe = min_diff_index + 5;
		pe = pe < w - 1 ? pe : w - 1;
		ss = min_diff_index_save + 2;
		ss = ss < w - 1 ? ss : w - 1;
		se = min_diff_index_save + 5;
		se = se < w - 1 ? se : w - 1;
		int primary = avr_x(data, w, h, ps, pe);
		int secondary = avr_x(data, w, h, ss, se);

		if ((secondary < (primary * 1.2)) && min_diff_index_save != -1)
			min_diff_index = min_diff_index_save;
		if (primary > 10000)
			min_diff_index = w - 1;

		return min_diff_index;
	}// end of newCrop_x2

	/**
	 * Mean column sum over columns start to end inclusive, by integer division. Callers clamp both
	 * ends into the image with start never above end, so at least one column is averaged.
	 */
	private static int avr_x(int[][] data, int w, int h, int start, int end) {
		int sum = 0;
		for (int j = start; j <= end; j++) {
			for (int i = 0; i < h; i++) {
				sum += data[j][i];
			}
		}
		return sum / (end - start + 1);
	}// end of avr_x

	/**
	 * Row counterpart of avr_x: a 4-row band with sums 8000, 8200, 8400 and 8600 gives 33200 / 4 =
	 * 8300.
	 */
	private static int avr_y(int[][] data, int w, int h, int start, int end) {
		int sum = 0;
		for (int j = start; j <= end; j++) {
			for (int i = 0; i < w; i++) {
				sum += data[i][j];
			}
		}
		return sum / (end - start + 1);
	}// end of avr_y

}// end of CropTools
