/*
 * Keeps the loaded SeriesImageModel list in the inherited ts field and offers lookups over it: the
 * first or middle dataset, images filtered by series number and view position, and removal by
 * series UID. clearImages drops image references so the images can be released.
 */
package elbelor.mod;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;
import elbelor.vm.MyModelList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ロードされた画像をまとめたクラス
 */
public class SeriesImages extends MyModelList<SeriesImageModel> {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public SeriesImages() {
	}

	public SeriesImages(final List<SeriesImageModel> imos) {
		// The caller's list is stored as is, not copied.
		this.ts = imos;
	}

	/**
	 * Only models whose getBufferedImage is non-null, which requires a valid image, have their
	 * DicomImage cleared.
	 */
	public void clearImages() {
		if (ts != null) {
			for (SeriesImageModel m : ts) {
				if (m != null) {
					BufferedImage bi = m.getBufferedImage();
					if (bi != null) {
						bi.getGraphics().dispose();
						m.setDicomImage(null);
					}
				}
			}
		}
	}

	@Override
	public synchronized SeriesImageModel get(String uid) {
		// Always returns null, whatever the uid.
		return null;
	}

	@Override
	public synchronized void del(String uid) {
		for (SeriesImageModel tmp : ts) {
			if (uid != null && uid.equals(tmp.getSeriesInstanceUID())) {
				// The loop breaks right after removal, so only the first match is removed and
				// iteration stops once the list has changed.
				ts.remove(tmp);
				break;
			}
		}
	}

	// 先頭の画像のDcmDataSetを取得
	public DcmDataSet get1stDs() {
		return !ts.isEmpty() ? ts.getFirst().getDataSet() : null;
	}

	public DcmDataSet getCenterDs() {
		// 中央の画像のDcmDataSetを取得
		if (ts.isEmpty())
			return null;
		// Takes index size/2: 4 images give index 2, and 5 images also give index 2.
		int centerIdx = Math.max(0, Math.min(ts.size() - 1, ts.size() / 2));
		return ts.get(centerIdx).getDataSet();
	}

	public List<SeriesImageModel> getSims() {
		return this.ts;
	}

	public List<DicomImage> getDcmImgs(int srn, Enums.MGViewPosition type) {
		List<DicomImage> dcmImgs = new ArrayList<>();
		for (SeriesImageModel m : ts) {
			// Models with a null DicomImage still add a null entry to the result.
			if (m.getSeriesNumber() == srn && m.getmgViewPosition() == type) {
				dcmImgs.add(m.getDicomImage());
			}
		}
		return dcmImgs;
	}

	public BufferedImage getBi(int idx) {
		return ts.get(idx).getBufferedImage();
	}
}
