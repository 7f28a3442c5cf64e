package elbelor.vm;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import elbelor.cmn.DicomEnums;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.MprVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.geom.Rectangle;
import elbelor.img.ImgProc;
import elbelor.mod.StudyModel;
import elbelor.vtk.Vtk3DUtil;

import vtk.vtkImageData;

/**
 * <p>
 * Three orthogonal views: x-y, y-z, z-x and setters and getters of these.
 */
public class ViewportMpr extends Viewport {

    protected MprVtkLib mprVtk = new MprVtkLib();

    protected Viewport vpXy = null;
    protected Viewport vpYz = null;
    protected Viewport vpZx = null;

    protected Rectangle rcXy = null;
    protected Rectangle rcYz = null;
    protected Rectangle rcZx = null;

    protected int xpos = 0;
    protected int ypos = 0;
    protected int zpos = 0;

    private volatile IVolumeViewListener volumeViewListener;

    public ViewportMpr(StudyModel smo, int vpn, int srn, Rectangle rcxy, Rectangle rcyz, Rectangle rczx) {
        // This viewport draws no image itself, so its own size is 1 x 1; the three views hold the
        // pixels.
        super(smo, 1, 1);
        this.studyModel = smo;
        this.viewportNumber = vpn;
        this.seriesNumber = srn;
        this.rcXy = rcxy;
        this.rcYz = rcyz;
        this.rcZx = rczx;

        // Each view gets the rectangle height minus the caption height, so the caption is not
        // drawn over the image.
        vpXy = new Viewport(smo, rcXy.w, rcXy.h - LayoutCellCaption.getCaptionHeight());
        vpYz = new Viewport(smo, rcYz.w, rcYz.h - LayoutCellCaption.getCaptionHeight());
        vpZx = new Viewport(smo, rcZx.w, rcZx.h - LayoutCellCaption.getCaptionHeight());
    }

    @Override
    public void updateFromDS(DcmDataSet ds) {
        super.updateFromDS(ds);

        // Keep the three orthogonal views in the same millimetre-per-output-pixel
        // scale, taken from the resample scale of the volume.
        // updateFromDS reads the data set's own spacing, so it runs before the subvoxel spacing
        // is set.
        double subvoxelMm = 1.0 / getResampleScaleCompat();

        if (getVpXy() != null) {
            getVpXy().updateFromDS(ds);
            getVpXy().setPixelSpacingX(subvoxelMm);
            getVpXy().setPixelSpacingY(subvoxelMm);
            getVpXy().setSliceThickness(subvoxelMm);
        }
        if (getVpYz() != null) {
            getVpYz().updateFromDS(ds);
            getVpYz().setPixelSpacingX(subvoxelMm);
            getVpYz().setPixelSpacingY(subvoxelMm);
            getVpYz().setSliceThickness(subvoxelMm);
        }
        if (getVpZx() != null) {
            getVpZx().updateFromDS(ds);
            getVpZx().setPixelSpacingX(subvoxelMm);
            getVpZx().setPixelSpacingY(subvoxelMm);
            getVpZx().setSliceThickness(subvoxelMm);
        }
    }

    /** A new slice's view keeps the subvoxel spacing (changeDcmImage re-reads the data set's). */
    private void setSubvoxelSpacing(Viewport v) {
        double subvoxelMm = 1.0 / getResampleScaleCompat();
        v.setPixelSpacingX(subvoxelMm);
        v.setPixelSpacingY(subvoxelMm);
        v.setSliceThickness(subvoxelMm);
    }

    /**
     * Mammography data always uses no anchor.
     */
    @Override
    public void setCoordinateAnchor(DicomEnums.COORD_ANCHOR anchor) {
        if (bIsMammous2Data) {
            super.setCoordinateAnchor(DicomEnums.COORD_ANCHOR.None);
        } else {
            super.setCoordinateAnchor(anchor);
        }
    }

    public Rectangle getRcXy() {
        return rcXy;
    }

    public Rectangle getRcYz() {
        return rcYz;
    }

    public Rectangle getRcZx() {
        return rcZx;
    }

    public Viewport getVpXy() {
        return vpXy;
    }

    public Viewport getVpYz() {
        return vpYz;
    }

    public Viewport getVpZx() {
        return vpZx;
    }

    public vtkImageData getVolume() {
        if (!mprVtk.hasVolume()) {
            return null;
        }
        return mprVtk.getVolume();
    }

    public DcmDataSet getDataSet() {
        // Returns null when there is no study model or no series images.
        if (studyModel == null || studyModel.getSeriesImages() == null) {
            log.warn("DcmDataSet is null. studyModel is null");
            return null;
        }

        return studyModel.getSeriesImages().getCenterDs();
    }

    public int getXlen() {
        return mprVtk.xlen();
    }

    public int getYlen() {
        return mprVtk.ylen();
    }

    public int getZlen() {
        return mprVtk.zlen();
    }

    /** The resample scale (output pixels per millimetre) the slices are cut with:
     *  Vtk3DUtil.createTransformMatrix and vtkImageData2BufferedImage both use
     *  getResampleScale of the spacing, so rulers, section positions and the
     *  views' spacing follow the same scale. */
    public double getResampleScaleCompat() {
        return Vtk3DUtil.getResampleScale(getPixelSpacingX(), getPixelSpacingY(), getSliceThickness());
    }

    public int getXpos() {
        return xpos;
    }

    /**
     * Clamps pos to the volume and shows the y-z slice at it.
     */
    public void setXpos(int pos) {
        // Out-of-range positions are clamped rather than rejected, so callers may pass pos +/- 1
        // freely.
        int xlen = mprVtk.xlen();
        xpos = pos;
        if (xpos < 0) {
            xpos = 0;
        } else if (xpos > xlen - 1) {
            xpos = xlen - 1;
        }

        BufferedImage bi = mprVtk.x2yz(xpos);

        // -1 rotates counter-clockwise, 0 leaves the image as is, 1 rotates clockwise, and any
        // other count rotates 180 degrees.
        switch (vpYz.getRotate90Count()) {
            case -1:
                bi = ImgProc.rotate_90ccw(bi);
                break;
            case 0:
                break;
            case 1:
                bi = ImgProc.rotate_90cw(bi);
                break;
            default:
                bi = ImgProc.rotate_180(bi);
        }

        vpYz.changeDcmImage(new DicomImage(bi, mprVtk.getDataSet(), null));
        setSubvoxelSpacing(vpYz);

        // The volatile field is read once so the null check and the call use the same listener
        // even if another thread changes it meanwhile.
        IVolumeViewListener listener = volumeViewListener;
        if (listener != null) {
            listener.onSlicePositionChanged(xpos, ypos, zpos);
        }
    }

    public int getYpos() {
        return ypos;
    }

    /**
     * Clamps pos to the volume and shows the z-x slice at it.
     */
    public void setYpos(int pos) {
        int ylen = mprVtk.ylen();
        ypos = pos;
        if (ypos < 0) {
            ypos = 0;
        } else if (ypos > ylen - 1) {
            ypos = ylen - 1;
        }

        BufferedImage bi = mprVtk.y2zx(ypos);

        switch (vpZx.getRotate90Count()) {
            case -1:
                bi = ImgProc.rotate_90ccw(bi);
                break;
            case 0:
                break;
            case 1:
                bi = ImgProc.rotate_90cw(bi);
                break;
            default:
                bi = ImgProc.rotate_180(bi);
        }

        vpZx.changeDcmImage(new DicomImage(bi, mprVtk.getDataSet(), null));
        setSubvoxelSpacing(vpZx);

        IVolumeViewListener listener = volumeViewListener;
        if (listener != null) {
            listener.onSlicePositionChanged(xpos, ypos, zpos);
        }
    }

    public int getZpos() {
        return zpos;
    }

    /**
     * Clamps pos to the volume and shows the x-y slice at it.
     */
    public void setZpos(int pos) {
        int zlen = mprVtk.zlen();
        zpos = pos;
        if (zpos < 0) {
            zpos = 0;
        } else if (zpos > zlen - 1) {
            zpos = zlen - 1;
        }

        BufferedImage bi = mprVtk.z2xy(zpos);

        switch (vpXy.getRotate90Count()) {
            case -1:
                bi = ImgProc.rotate_90ccw(bi);
                break;
            case 0:
                break;
            case 1:
                bi = ImgProc.rotate_90cw(bi);
                break;
            default:
                bi = ImgProc.rotate_180(bi);
        }

        vpXy.changeDcmImage(new DicomImage(bi, mprVtk.getDataSet(), null));
        setSubvoxelSpacing(vpXy);

        IVolumeViewListener listener = volumeViewListener;
        if (listener != null) {
            listener.onSlicePositionChanged(xpos, ypos, zpos);
        }
    }

    /**
     * Releases the three views and the volume.
     */
    @Override
    public void release() {
        clearVps();
        mprVtk.release();
    }

    private void clearVps() {
        if (vpXy != null) {
            vpXy.release();
        }
        if (vpYz != null) {
            vpYz.release();
        }
        if (vpZx != null) {
            vpZx.release();
        }
    }

    /**
     * Sets the new rectangles, resizes or creates the views, fits them and
     * redraws the current slices.
     */
    public void resetVpsByRcs(Rectangle rcxy, Rectangle rcyz, Rectangle rczx) {
        this.rcXy = rcxy;
        this.rcYz = rcyz;
        this.rcZx = rczx;

        if (rcXy != null) {
            if (vpXy != null) {
                vpXy.setDest(rcXy.w, rcXy.h - LayoutCellCaption.getCaptionHeight());
            } else {
                vpXy = new Viewport(studyModel, rcXy.w, rcXy.h - LayoutCellCaption.getCaptionHeight());
            }
        }

        if (rcYz != null) {
            if (vpYz != null) {
                vpYz.setDest(rcYz.w, rcYz.h - LayoutCellCaption.getCaptionHeight());
            } else {
                vpYz = new Viewport(studyModel, rcYz.w, rcYz.h - LayoutCellCaption.getCaptionHeight());
            }
        }

        if (rcZx != null) {
            if (vpZx != null) {
                vpZx.setDest(rcZx.w, rcZx.h - LayoutCellCaption.getCaptionHeight());
            } else {
                vpZx = new Viewport(studyModel, rcZx.w, rcZx.h - LayoutCellCaption.getCaptionHeight());
            }
        }

        // Only views that already hold an image (original width > 0) are fitted. The y-z view
        // keeps its own vertical-only setting.
        if (vpXy != null && vpXy.getOriginalWidth() > 0) {
            vpXy.fit(false);
        }
        if (vpYz != null && vpYz.getOriginalWidth() > 0) {
            vpYz.fit(vpYz.getFitVertOnly());
        }
        if (vpZx != null && vpZx.getOriginalWidth() > 0) {
            vpZx.fit(false);
        }

        // Re-setting the positions clamps them to the current volume, redraws all three slices and
        // notifies the listener three times.
        setZpos(zpos);
        setXpos(xpos);
        setYpos(ypos);
    }

    /**
     * Calls vp's fit().
     */
    @Override
    public void fit(boolean fitVertOnly) {
        if (vpXy != null) {
            vpXy.fit(fitVertOnly);
        }
        if (vpYz != null) {
            vpYz.fit(fitVertOnly);
        }
        if (vpZx != null) {
            vpZx.fit(fitVertOnly);
        }
    }

    /**
     * Sets data as an image stack to a 3D source. Then creates mpr views and
     * sets to vp.
     *
     * @param lsnr listener for response
     */
    public void createMpr(ProgressListener lsnr) {
        if (!createMpr_prepare(lsnr)) {
            return;
        }

        // Each step returns early without calling succeeded, so a listener hears of success only
        // when all three steps pass.
        if (!mprVtk.createVolume(getSegKey().getType(), lsnr)) {
            return;
        }

        if (!createMpr_postprocess(lsnr)) {
            return;
        }

        // Aspect ratio is kept in mprVtk.
        if (lsnr != null) {
            lsnr.succeeded(this);
        }
    }

    protected boolean createMpr_prepare(ProgressListener lsnr) {
        // Restrict the stack to the one of the currently shown image so
        // mixed-geometry series build one volume.
        DcmDataSet selDs = dcmImages != null && !dcmImages.isEmpty()
            ? dcmImages.get(0).getDataSet() : null;

        List<DicomImage> dcmImgs = studyModel.getSeriesImages().getDcmImgs(seriesNumber, getSegKey().getType());
        // The list comes back empty rather than null when nothing matches; only this failure is
        // reported to lsnr here.
        if (dcmImgs.isEmpty()) {
            if (lsnr != null) {
                lsnr.failed("image is empty");
            }
            return false;
        }

        dcmImgs = restrictToSelectedStack(dcmImgs, selDs);

        dcmImages = dcmImgs;

        // Find an image size shared by consecutive images.
        double w = 0;
        double h = 0;
        double n = 0;
        // n counts images whose size equals the one before them and is not reset on a mismatch, so
        // the loop stops at the fifth such match. Without a break, w and h end as the size of the
        // last image.
        for (DicomImage dcmImg : dcmImgs) {
            if (w == dcmImg.getBufferedImage().getWidth() && h == dcmImg.getBufferedImage().getHeight()) {
                if (n > 2) {
                    break;
                }
                n++;
            }

            w = dcmImg.getBufferedImage().getWidth();
            h = dcmImg.getBufferedImage().getHeight();
        }

        double constw = w;
        double consth = h;
        // Images of any other size are dropped, so the volume can hold fewer slices than the
        // series.
        dcmImgs = dcmImgs.stream()
            .filter(dcmImg -> dcmImg.getBufferedImage().getWidth() == constw
            && dcmImg.getBufferedImage().getHeight() == consth)
            .collect(Collectors.toList()
            );

        // The product is taken in double so it cannot overflow; 512 * 512 * 10000 = 2,621,440,000
        // is over Integer.MAX_VALUE (2,147,483,647) and triggers the thinning below.
        double size = w * h * dcmImgs.size() * 1.0;
        if (size > Integer.MAX_VALUE) {
            log.warn("volume size is too big");
            // A one-element array serves as the counter because a lambda may only capture
            // effectively final locals. The stream is sequential, so indices 0, 2, 4, ... are kept
            // and about half the slices are dropped.
            int index[] = {0};
            // reduce the z directional size.
            dcmImgs = dcmImgs.stream().filter(c -> index[0]++ % 2 == 0).collect(Collectors.toList());
            // Doubling the thickness keeps the z extent in millimetres after every other slice is
            // dropped. Only one halving is applied.
            setSliceThickness(getSliceThickness() * 2);
        }
        mprVtk.setSliceImages(dcmImgs);
        mprVtk.setAspect(pixelSpacingX, pixelSpacingY, thickness);
        return true;
    }

    /**
     * Restricts the images to those with the stack key of selDs. Returns all
     * images when selDs has no stack key or no image matches.
     */
    static List<DicomImage> restrictToSelectedStack(List<DicomImage> collected, DcmDataSet selDs) {
        if (selDs == null) {
            return collected;
        }
        String targetKey = selDs.getStackKey();
        if (targetKey == null || targetKey.isEmpty()) {
            return collected;
        }

        List<DicomImage> same = collected.stream()
            .filter(di -> di.getDataSet() != null && targetKey.equals(di.getDataSet().getStackKey()))
            .collect(Collectors.toList());
        // An empty match falls back to every image, so a volume is still built.
        return same.isEmpty() ? collected : same;
    }

    /**
     * Returning false stops createMpr before succeeded is reported.
     */
    protected boolean createMpr_postprocess(ProgressListener lsnr) {
        // Overridden in subclasses.
        return true;
    }

    /**
     * Releases the three views and the volume.
     */
    @Override
    public void finalImpl_release() {
        clearVps();
        mprVtk.release();
    }

    /**
     * Resizes the three views to their rectangles with the subvoxel spacing.
     */
    @Override
    public void finalImpl_resize(double w, double h, boolean fit) {
        double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();

        if (vpXy != null && rcXy != null) {
            // The views take the subvoxel spacing before resizing so all three share one scale.
            setSubvoxelSpacing(vpXy);
            vpXy.resize(rcXy.w, rcXy.h - CAPTION_HEIGHT, fit, fitVertOnly);
        }
        if (vpYz != null && rcYz != null) {
            setSubvoxelSpacing(vpYz);
            vpYz.resize(rcYz.w, rcYz.h - CAPTION_HEIGHT, fit, fitVertOnly);
        }
        if (vpZx != null && rcZx != null) {
            setSubvoxelSpacing(vpZx);
            vpZx.resize(rcZx.w, rcZx.h - CAPTION_HEIGHT, fit, fitVertOnly);
        }
    }

    /**
     * Fits the three views with the subvoxel spacing.
     */
    @Override
    public void finalImpl_fit() {
        log.trace("ViewportMpr.finalImpl_fit");

        if (vpXy != null) {
            setSubvoxelSpacing(vpXy);
            vpXy.fit(fitVertOnly);
        }

        if (vpYz != null) {
            setSubvoxelSpacing(vpYz);
            vpYz.fit(fitVertOnly);
        }

        if (vpZx != null) {
            setSubvoxelSpacing(vpZx);
            vpZx.fit(fitVertOnly);
        }
    }

    public void setVolumeViewListener(IVolumeViewListener listener) {
        this.volumeViewListener = listener;
    }

    public enum MPRPLANE {
        XY, ZY, XZ, Undefined
    };

    @FunctionalInterface
    public interface IVolumeViewListener {

        void onSlicePositionChanged(int xPos, int yPos, int zPos);
    }
}
