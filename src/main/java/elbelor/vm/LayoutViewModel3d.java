/*
 * Shows a DICOM folder as a single MPR cell. The static steps can run off the FX thread:
 * loadFolder turns the folder's files into a StudyModel, mainSeriesNumber picks the series with
 * the most images, and buildMpr creates a ViewportMpr volume for it, loading VTK once per process.
 * show then runs on the FX thread, replacing any previous cell with a new LayoutCellMpr bound to
 * that viewport. Later pane size changes reach resizeVps through refresh and onDrawGrid.
 */
package elbelor.vm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.scene.layout.AnchorPane;

import elbelor.ams.AnnMea;
import elbelor.cmn.DicomEnums;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.fx.MyFxController;
import elbelor.geom.Rectangle;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.SeriesImageModelSort;
import elbelor.mod.StudyModel;
import elbelor.util.core.NumberUtil;

import vtk.vtkNativeLibrary;

/**
 * MPR 셀 하나로 시리즈를 보여주는 레이아웃 viewmodel.
 */
public class LayoutViewModel3d extends LayoutViewModelBase {
	/**
	 * Shared by all instances and guarded by loadVtk's class lock. It stays false when native
	 * loading fails, so later calls try again.
	 */
	private static boolean vtkLoaded = false;
	/**
	 * Makes sure the pane size listeners are added once per view model, however many times show
	 * runs.
	 */
	private boolean resizeListening = false;

	public LayoutViewModel3d(MyFxController ownerCtr) {
		super(ownerCtr);
	}

	/** VTK 네이티브 라이브러리를 한 번만 로드. */
	public static synchronized boolean loadVtk() {
		if (!vtkLoaded) {
			// DisableOutputWindow runs after every load attempt, including failed ones.
			vtkLoaded = vtkNativeLibrary.LoadAllNativeLibraries();
			vtkNativeLibrary.DisableOutputWindow(null);
		}
		return vtkLoaded;
	}

	/**
	 * 폴더의 DICOM 파일을 읽어 StudyModel 로. 헤더는 DcmVtkLib.loadDataSet, 픽셀은 ExtCmdLoader.
	 * 이미지가 없으면 null.
	 */
	public static StudyModel loadFolder(File dir) {
		// listFiles returns null when dir is not a readable directory, which ends as "no study".
		// Sorting by path makes the first usable file deterministic.
		File[] files = dir.listFiles(File::isFile);
		if (files == null)
			return null;
		Arrays.sort(files);
		StudyModel smo = null;
		List<SeriesImageModel> sims = new ArrayList<>();
		for (File f : files) {
			DcmVtkLib lib = new DcmVtkLib(f);
			// Files that are not valid DICOM, or that yield no data set or no images, are skipped
			// without notice.
			if (!lib.isValid())
				continue;
			DcmDataSet ds = lib.loadDataSet();
			List<DicomImage> imgs = (ds == null) ? null : lib.loadImgs(ds);
			if (imgs == null || imgs.isEmpty())
				continue;
			// Study-level fields come only from the first file that produced images. Later files
			// only add series images.
			if (smo == null) {
				smo = new StudyModel();
				smo.setStudyInstanceUID(ds.findValue("StudyInstanceUID", ""));
				smo.setPatientId(ds.findValue("PatientID", ""));
				smo.setPatientName(ds.findValue("PatientName", ""));
				smo.setStudyDate(ds.findValue("StudyDate", ""));
				smo.setModality(ds.findValue("Modality", ""));
				smo.setStudyDescription(ds.findValue("StudyDescription", ""));
				smo.setSeriesDescription(ds.findValue("SeriesDescription", ""));
				smo.setStudyTime(ds.findValue("StudyTime", ""));
				smo.setAccessionNumber(ds.findValue("AccessionNumber", ""));
				smo.setSex(ds.findValue("PatientSex", ""));
				smo.setBirthday(ds.findValue("PatientBirthDate", ""));
				smo.setAge(ds.findValue("PatientAge", ""));
				smo.setBodypart(ds.findValue("BodyPartExamined", ""));
				smo.setRefPhysicianName(ds.findValue("ReferringPhysicianName", ""));
				smo.setOperatorName(ds.findValue("OperatorsName", ""));
				smo.setInstitutionName(ds.findValue("InstitutionName", ""));
				smo.setManufacturer(ds.findValue("Manufacturer", ""));
				smo.setManufacturerModelName(ds.findValue("ManufacturerModelName", ""));
			}
			// A missing or non-numeric SeriesNumber or InstanceNumber becomes 0 through
			// safeCastInt's default.
			int srn = NumberUtil.safeCastInt(ds.findValue("SeriesNumber", "0"), 0);
			int ins = NumberUtil.safeCastInt(ds.findValue("InstanceNumber", "0"), 0);
			// Each image from one file becomes its own SeriesImageModel, sharing that file's UIDs,
			// numbers and path.
			for (DicomImage di : imgs) {
				SeriesImageModel sim = new SeriesImageModel(ds.findValue("StudyInstanceUID", ""),
						ds.findValue("SeriesInstanceUID", ""), ds.findValue("SOPInstanceUID", ""), srn, ins,
						Enums.MGViewPosition.Undefined, f.getAbsolutePath());
				sim.setDicomImage(di);
				sims.add(sim);
			}
		}
		if (smo == null)
			return null;
		// Sorted by ascending instance number before being stored as both the series image list
		// and the model list.
		sims.sort(new SeriesImageModelSort(DicomEnums.ImageSortType.instance_no_asc));
		smo.getSeriesImages().setAll(sims);
		smo.setSeriesImageModels(sims);
		smo.setImageCount(sims.size());
		return smo;
	}

	/** 이미지가 가장 많은 시리즈 번호. */
	public static int mainSeriesNumber(StudyModel smo) {
		// Counts images per series number. For example, series 2 with 120 images and series 3 with
		// 4 gives 2. An empty study gives -1, and with tied counts the pick follows HashMap
		// iteration order.
		java.util.Map<Integer, Integer> cnt = new java.util.HashMap<>();
		for (SeriesImageModel sim : smo.getSeriesImages().getAll())
			cnt.merge(sim.getSeriesNumber(), 1, Integer::sum);
		return cnt.entrySet().stream().max(java.util.Map.Entry.comparingByValue()).map(java.util.Map.Entry::getKey).orElse(-1);
	}

	/**
	 * 시리즈 srn 의 MPR 볼륨을 만든다 (VTK, FX 스레드 밖에서 호출 가능). 실패 시 null.
	 */
	public static ViewportMpr buildMpr(StudyModel smo, int srn, ProgressListener lsnr) {
		loadVtk();
		// A 512x512 placeholder rectangle serves all three planes until the cell's resizeRelocate
		// calls resetVpsByRcs with the real layout.
		Rectangle rc = new Rectangle(0d, 0d, 512d, 512d);
		ViewportMpr mvp = new ViewportMpr(smo, 0, srn, rc, rc, rc);
		SeriesImageModel first = null;
		// The first image of series srn in the sorted list supplies the header data.
		for (SeriesImageModel sim : smo.getSeriesImages().getAll()) {
			if (sim.getSeriesNumber() == srn) {
				first = sim;
				break;
			}
		}
		if (first == null)
			return null;
		// spacing/thickness/SegKey 는 updateFromDS 가 정한다 (createMpr_prepare 가 읽음)
		mvp.setDcmImg(first.getDicomImage(), false);
		mvp.setSeriesInstanceUID(first.getSeriesInstanceUID());
		// The one-element array lets the anonymous listener record failure or cancellation. Every
		// callback is forwarded to lsnr when it is non-null, and run returns true without a
		// listener, so creation never stops because none was given.
		boolean[] ok = { true };
		mvp.createMpr(new ProgressListener() {
			@Override public void beg() { if (lsnr != null) lsnr.beg(); }
			@Override public boolean run(double percent) { return lsnr == null || lsnr.run(percent); }
			@Override public void succeeded(Object o) { if (lsnr != null) lsnr.succeeded(o); }
			@Override public void failed(String msg) { ok[0] = false; if (lsnr != null) lsnr.failed(msg); }
			@Override public void cancelled() { ok[0] = false; if (lsnr != null) lsnr.cancelled(); }
			@Override public void information(String msg) { if (lsnr != null) lsnr.information(msg); }
		});
		// Returns null when creation failed, was cancelled or left no volume.
		if (!ok[0] || mvp.getVolume() == null)
			return null;
		// The cursor starts at the volume centre; for example, an Xlen of 512 puts Xpos at 256.
		mvp.setXpos(mvp.getXlen() / 2);
		mvp.setYpos(mvp.getYlen() / 2);
		mvp.setZpos(mvp.getZlen() / 2);
		return mvp;
	}

	/**
	 * 만든 MPR viewport 를 apn 에 MPR 셀로 보여준다 (FX 스레드). 이전 셀/viewport 는 해제.
	 */
	public LayoutCellMpr show(AnchorPane apn, StudyModel smo, String wkl, ViewportMpr mvp) {
		// Order matters. Old cells are detached and annotations released before setupMprView binds
		// the new pane, study and worklist, and attach runs before the new cell is created.
		detach();
		relaseAms();
		setupMprView(apn, smo, wkl);
		attach();
		LayoutCellMpr cell = new LayoutCellMpr(this, 0, cellType, false);
		// Width and height are clamped to at least 1 because the pane may not have been laid out
		// yet.
		cell.attach(apn, 0, 0, Math.max(1, apn.getWidth()), Math.max(1, apn.getHeight()));
		lcs.add(cell);
		ivps.add(mvp);
		// The viewport is set before resizeRelocate so that layout pass can size it and place the
		// volume.
		cell.setFinalViewport(mvp, true);
		cell.resizeRelocate(0, 0, Math.max(1, apn.getWidth()), Math.max(1, apn.getHeight()));
		if (!resizeListening) {
			resizeListening = true;
			// Added only on the first show, so they stay bound to the pane passed at that time.
			apn.widthProperty().addListener((o, ov, nv) -> refresh());
			apn.heightProperty().addListener((o, ov, nv) -> refresh());
		}
		return cell;
	}

	/** 크기가 바뀌면 (refresh → gridApn.redraw) 셀을 apn 크기로 다시 배치. */
	@Override
	protected void onDrawGrid(List<javafx.scene.Node> listNode, double cw, double ch) {
		// The grid node list and cell sizes passed in are ignored; all resizing goes through
		// resizeVps.
		resizeVps();
	}

	@Override
	public void resizeVps() {
		if (apn == null)
			return;
		synchronized (lcs) {
			for (IBaseLayoutCell lc : lcs) {
				Rectangle rc = lc.getDisplayRectangle();
				// Only cells whose rectangle differs from the pane size are laid out again, so a
				// refresh at an unchanged size does no layout work. Cells without a rectangle are
				// skipped.
				if (rc != null && (rc.w != apn.getWidth() || rc.h != apn.getHeight()))
					lc.resizeRelocate(0, 0, apn.getWidth(), apn.getHeight());
			}
		}
	}

	/** MPR 셀 레이아웃 (QUAD/ORTH/LADV/LADH/FULL) 전환. */
	public void setMprCellType(LayoutCellMprBase.MPRCELL_TYPE type) {
		// Records the type first, then switches each existing MPR cell; other cell kinds are left
		// alone.
		setCellType(type);
		synchronized (lcs) {
			for (IBaseLayoutCell lc : lcs) {
				if (lc instanceof LayoutCellMprBase mc)
					mc.chageMprCellType(type);
			}
		}
	}

	@Override
	public IBaseLayoutCell getLcCur() {
		// Only one cell is ever added by show, so the current cell is the first.
		return lcs.isEmpty() ? null : lcs.get(0);
	}

	@Override
	public IFinalViewport getIvpCur() {
		IBaseLayoutCell lc = getLcCur();
		return (lc == null) ? null : lc.getFinalViewport();
	}

	@Override
	public AnnMea findAm(int srn, int instanceuid, ViewportMpr.MPRPLANE plane_order, SegKey segKey, String refSeriesInsUid) {
		// capture() asks with the plane view's own keys (Undefined, index 0): its annotation is the one the cell shows there
		if (plane_order == ViewportMpr.MPRPLANE.Undefined && getLcCur() instanceof LayoutCellMprBase mc && getIvpCur() instanceof ViewportMpr mvp) {
			Viewport vp = getVpCur();
			return (vp == mvp.getVpXy()) ? mc.getAmXy() : (vp == mvp.getVpYz()) ? mc.getAmYz() : (vp == mvp.getVpZx()) ? mc.getAmZx() : null;
		}
		synchronized (ams) {
			for (AnnMea am : ams) {
				// Otherwise the first stored annotation matching series number, image index, plane
				// and segment key is returned. The series instance UID is compared only when both
				// sides have one.
				if (am.getSeriesNumber() == srn && am.getImageIndex() == instanceuid && am.getPlane() == plane_order
						&& Objects.equals(am.getSegKey(), segKey)
						&& (refSeriesInsUid == null || am.getSeriesInstanceUID() == null
								|| refSeriesInsUid.equals(am.getSeriesInstanceUID())))
					return am;
			}
		}
		return null;
	}
}
