/*
 * Hit-tests and moves the section lines drawn over the three orthogonal planes of the layout cell,
 * reading and writing the x, y and z section indices stored on the cell's ViewportMpr.
 * checkSelectSectLn reports which line lies within tolerance of a pointer position. Both
 * setSectionPos overloads write new indices and then refresh the cell with updateSegEdit,
 * draw(true) and amReset, in that order. Screen points are mapped to source coordinates through
 * the plane viewport's dst2src, and the axes are swapped when the viewport is turned by an odd
 * number of quarter turns. Some view position types store an axis mirrored, as length minus index,
 * and reading and writing flip the same axes for the same types.
 */
package elbelor.vm;

import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.geom.Point;
import elbelor.geom.Rectangle;

/**
 * 섹션 라인 처리 전담 클래스
 */
class MprSectionLineHandler {
    /**
     * Owning cell; its plane selection, plane rectangles, viewports and redraw methods are read or
     * called by every operation here.
     */
    private final LayoutCellMprBase cell;
    
    MprSectionLineHandler(LayoutCellMprBase cell) {
        this.cell = cell;
    }
    
    /**
     * Returns which section line of the selected plane lies within tolerance of the pointer (x,
     * y). It returns NONE when the stage mode is SGA or SGE, when the point lies outside the plane
     * viewport's source limits, or when planeSel matches none of the three plane orders. When the
     * point is near both lines of a plane, the second check overwrites the first, so the line
     * along the plane's second axis is reported.
     */
    LayoutCellMprBase.SectionLine checkSelectSectLn(ViewportMpr mvp, double x, double y) {
        LayoutCellMprBase.SectionLine sectln = LayoutCellMprBase.SectionLine.NONE;
        StageModeMgr.StageMode stageMode = StageModeMgr.getInstance().getStageMode();
        if (stageMode == StageModeMgr.StageMode.SGA || stageMode == StageModeMgr.StageMode.SGE) {
            return sectln;
        }

        assert mvp != null;
        assert mvp.getSegKey() != null;
        Enums.MGViewPosition type = mvp.getSegKey().getType();
        // The tolerance is applied in whichever space the comparison runs in: screen coordinates
        // for even rotation counts, and source indices for odd ones.
        int tolerance = 7;
        if (cell.planeSel == cell.xyPlaneOrder) {
            Viewport vpxy = mvp.getVpXy();
            if (cell.isPosInSrcLim(vpxy, x, y)) {
                {
                    int xpos = mvp.getXpos();
                    int ypos = mvp.getYpos();
                    double xlen = mvp.getXlen();
                    double ylen = mvp.getYlen();
                    double dx = 0;
                    double dy = 0;
                    // For RCC, RMLO and RAP the stored x index is mirrored, so it is flipped back
                    // before it is compared; e.g. xlen 512 and a stored xpos of 100 give 412.
                    if (type == Enums.MGViewPosition.RCC ||
                        type == Enums.MGViewPosition.RMLO ||
                        type == Enums.MGViewPosition.RAP) {
                        xpos = (int)Math.round(xlen - xpos);
                    }

                    // With an even rotation count, the section indices are projected to screen
                    // space and compared with the pointer directly: the x line against the
                    // pointer's x and the y line against its y.
                    if (vpxy.getRotate90Count()%2 == 0) {
                        dx = vpxy.src2dst(xpos, 0, vpxy.getRotate90Count()).x;
                        dy = vpxy.src2dst(0, ypos, vpxy.getRotate90Count()).y;
                        if ((x >= dx-tolerance) && (x <= dx+tolerance)) sectln = LayoutCellMprBase.SectionLine.XY_X;
                        if ((y >= dy-tolerance) && (y <= dy+tolerance)) sectln = LayoutCellMprBase.SectionLine.XY_Y;

                    }
                    else {
                        // A quarter turn swaps the screen axes: the pointer's y maps back to
                        // source x and its x maps back to source y, so the comparison runs in
                        // source indices. For rotation 1 the recovered y is flipped against ylen.
                        // Any other odd count leaves the result at NONE.
                        if (vpxy.getRotate90Count() == 1) {
                            Point px = vpxy.dst2src(0.0, y, 0);
                            Point py = vpxy.dst2src(x, 0.0, 0);

                            dx = (int)Math.round(px.y);
                            dy = (int)Math.round(py.x);
                            dy = (int)Math.round(ylen - dy);

                            if (xpos >= dx-tolerance && xpos <= dx+tolerance) sectln = LayoutCellMprBase.SectionLine.XY_X;
                            if (ypos >= dy-tolerance && ypos <= dy+tolerance) sectln = LayoutCellMprBase.SectionLine.XY_Y;
                        }
                        else if (vpxy.getRotate90Count() == -1) {
                            Point px = vpxy.dst2src(0.0, y, 0);
                            Point py = vpxy.dst2src(x, 0.0, 0);

                            dx = (int)Math.round(px.y);
                            dx = (int)Math.round(xlen - dx);
                            dy = (int)Math.round(py.x);

                            if (xpos >= dx-tolerance && xpos <= dx+tolerance) sectln = LayoutCellMprBase.SectionLine.XY_X;
                            if (ypos >= dy-tolerance && ypos <= dy+tolerance) sectln = LayoutCellMprBase.SectionLine.XY_Y;
                        }
                    }
                    return sectln;
                }
            }
        }
        else if (cell.planeSel == cell.zxPlaneOrder) {
            Viewport vpzx = mvp.getVpZx();
            if (cell.isPosInSrcLim(vpzx, x, y)) {
                {
                    int zpos = mvp.getZpos();
                    int xpos = mvp.getXpos();
                    double xlen = mvp.getXlen();
                    double zlen = mvp.getZlen();
                    double dz = 0;
                    double dx = 0;
                    // In the ZX plane, z is mirrored for LCC, RAP and LMLO and x for RCC, RMLO and
                    // RAP, so RAP flips both axes. These sets match those in
                    // updateZPositionIfChanged and updateXPositionIfChanged.
                    if (type == Enums.MGViewPosition.LCC ||
                        type == Enums.MGViewPosition.RAP ||
                        type == Enums.MGViewPosition.LMLO) {
                        zpos = (int)Math.round(zlen - zpos);
                    }
                    if (type == Enums.MGViewPosition.RCC ||
                        type == Enums.MGViewPosition.RMLO ||
                        type == Enums.MGViewPosition.RAP) {
                        xpos = (int)Math.round(xlen - xpos);
                    }

                    // This uses the same even/odd split as the XY plane, with z on the screen's
                    // vertical axis in place of y.
                    if (vpzx.getRotate90Count()%2 == 0) {
                        dx = vpzx.src2dst(xpos, 0, vpzx.getRotate90Count()).x;
                        dz = vpzx.src2dst(0, zpos, vpzx.getRotate90Count()).y;
                        if ((x >= dx-tolerance) && (x <= dx+tolerance)) sectln = LayoutCellMprBase.SectionLine.ZX_X;
                        if ((y >= dz-tolerance) && (y <= dz+tolerance)) sectln = LayoutCellMprBase.SectionLine.ZX_Z;
                    }
                    else {
                        // Rotation 1 flips the z recovered from the pointer's x against zlen;
                        // rotation -1 below flips x against xlen instead.
                        if (vpzx.getRotate90Count() == 1) {
                            Point px = vpzx.dst2src(0.0, y, 0);
                            Point pz = vpzx.dst2src(x, 0.0, 0);

                            dx = (int)Math.round(px.y);
                            dz = (int)Math.round(pz.x);
                            dz = (int)Math.round(zlen - dz);

                            if (xpos >= dx-tolerance && xpos <= dx+tolerance) sectln = LayoutCellMprBase.SectionLine.ZX_X;
                            if (zpos >= dz-tolerance && zpos <= dz+tolerance) sectln = LayoutCellMprBase.SectionLine.ZX_Z;
                        }
                        else if (vpzx.getRotate90Count() == -1) {
                            Point px = vpzx.dst2src(0.0, y, 0);
                            Point pz = vpzx.dst2src(x, 0.0, 0);

                            dx = (int)Math.round(px.y);
                            dx = (int)Math.round(xlen - dx);
                            dz = (int)Math.round(pz.x);

                            if (xpos >= dx-tolerance && xpos <= dx+tolerance) sectln = LayoutCellMprBase.SectionLine.ZX_X;
                            if (zpos >= dz-tolerance && zpos <= dz+tolerance) sectln = LayoutCellMprBase.SectionLine.ZX_Z;
                        }

                    }
                    return sectln;
                }
            }
        }
        else if (cell.planeSel == cell.yzPlaneOrder) {
            Viewport vpyz = mvp.getVpYz();
            if (cell.isPosInSrcLim(vpyz, x, y)) {
                {
                    int ypos = mvp.getYpos();
                    int zpos = mvp.getZpos();
                    double ylen = mvp.getYlen();
                    double zlen = mvp.getZlen();
                    double dz = 0;
                    double dy = 0;
                    // In the YZ plane only RAP mirrors z, and y is never mirrored. Here z lies on
                    // the horizontal screen axis, so with even rotation the z line is compared
                    // against the pointer's x.
                    if (type == Enums.MGViewPosition.RAP) {
                        zpos = (int)Math.round(zlen - zpos);
                    }

                    if (vpyz.getRotate90Count()%2 == 0) {
                        dz = vpyz.src2dst(zpos, 0, vpyz.getRotate90Count()).x;
                        dy = vpyz.src2dst(0, ypos, vpyz.getRotate90Count()).y;
                        if ((x >= dz-tolerance) && (x <= dz+tolerance)) sectln = LayoutCellMprBase.SectionLine.YZ_Z;
                        if ((y >= dy-tolerance) && (y <= dy+tolerance)) sectln = LayoutCellMprBase.SectionLine.YZ_Y;
                    }
                    else {
                        // Rotation 1 flips the recovered y against ylen; rotation -1 below flips
                        // the recovered z against zlen instead.
                        if (vpyz.getRotate90Count() == 1) {
                            Point pz = vpyz.dst2src(0.0, y, 0);
                            Point py = vpyz.dst2src(x, 0.0, 0);

                            dz = (int)Math.round(pz.y);
                            dy = (int)Math.round(py.x);
                            dy = (int)Math.round(ylen - dy);

                            if (zpos >= dz-tolerance && zpos <= dz+tolerance) sectln = LayoutCellMprBase.SectionLine.YZ_Z;
                            if (ypos >= dy-tolerance && ypos <= dy+tolerance) sectln = LayoutCellMprBase.SectionLine.YZ_Y;
                        }
                        else if (vpyz.getRotate90Count() == -1) {
                            Point pz = vpyz.dst2src(0.0, y, 0);
                            Point py = vpyz.dst2src(x, 0.0, 0);

                            dz = (int)Math.round(pz.y);
                            dz = (int)Math.round(zlen - dz);
                            dy = (int)Math.round(py.x);

                            if (zpos >= dz-tolerance && zpos <= dz+tolerance) sectln = LayoutCellMprBase.SectionLine.YZ_Z;
                            if (ypos >= dy-tolerance && ypos <= dy+tolerance) sectln = LayoutCellMprBase.SectionLine.YZ_Y;
                        }
                    }
                    return sectln;
                }
            }
        }
        // Reached when planeSel matches no plane order, or when the point lies outside the chosen
        // plane's source limits.
        return sectln;
    }

    /**
     * Sets all three section indices from unscaled positions: each is multiplied by the resample
     * scale, capped at its axis length, rounded and floored at 0. The cell is refreshed
     * unconditionally, even if nothing changed.
     */
    void setSectionPos(double xPos, double yPos, double zPos) {
        ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
        double xlen = mvp.getXlen();
        double ylen = mvp.getYlen();
        double zlen = mvp.getZlen();
        int xposCur = mvp.getXpos();
        int yposCur = mvp.getYpos();
        int zposCur = mvp.getZpos();
        double resampleScale = mvp.getResampleScaleCompat();
        // Passing -1 for all three reapplies the current indices: each is divided by the scale
        // here and multiplied back below, so it is clamped again against the current lengths. A
        // single -1 is not special and ends up stored as 0.
        if (xPos==-1.0 && yPos==-1.0 && zPos==-1.0) {
            xPos = (xposCur) / resampleScale;
            xposCur = -1;
            yPos = (yposCur) / resampleScale;
            yposCur = -1;
            zPos = (zposCur) / resampleScale;
            zposCur = -1;
        }
        // Worked example with scale 2 and xlen 300: xPos 10.4 gives 20.8, which is stored as 21;
        // xPos 200 gives 400, capped to 300; xPos -3 gives -6, floored to 0.
        int xnPos = Math.max(0, (int)Math.round(Math.min(xlen, xPos*resampleScale)));
        int ynPos = Math.max(0, (int)Math.round(Math.min(ylen, yPos*resampleScale)));
        int znPos = Math.max(0, (int)Math.round(Math.min(zlen, zPos*resampleScale)));
        mvp.setXpos(xnPos);
        mvp.setYpos(ynPos);
        mvp.setZpos(znPos);
        // The refresh runs after all three setters, so it sees every new index.
        cell.updateSegEdit();
        cell.draw(true);
        cell.amReset();
    }

    /**
     * Moves section lines to the layout point (x, y) on the selected plane: a click moves both
     * lines of that plane, and a drag moves only cell.selectedSectionLine. It returns false only
     * when planeSel is outside planeRcs or when the point cannot be mapped into the viewport. A
     * point outside the plane rectangle, or a move that changes nothing, still returns true.
     */
    boolean setSectionPos(double x, double y, boolean clickEnable) {
        ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
        Viewport vp = cell.getViewport();
        if (cell.planeSel < 0 || cell.planeSel >= cell.planeRcs.size()) return false;
        
        Enums.MGViewPosition type = mvp.getSegKey().getType();
        Rectangle rcCur = cell.planeRcs.get(cell.planeSel);

        if (rcCur.ptInRc(x, y)) {
            // Converts layout coordinates to the plane viewport's screen space, which the
            // calculate*Coordinate helpers expect.
            Point pt = cell.posLy2VpDst(cell.planeSel, x, y);
            if (pt == null) return false;

            boolean bSectionMoving = false;
            if (clickEnable) {
                bSectionMoving = handleClickMode(mvp, vp, type, pt);
            } else {
                bSectionMoving = handleDragMode(mvp, vp, type, pt);
            }
            
            // The cell is refreshed only when a stored index actually changed, so repeated events
            // over the same index trigger no redraw.
            if (bSectionMoving) {
                cell.updateSegEdit();
                cell.draw(true);
                cell.amReset();
            }
        }
        return true;
    }
    
    /**
     * Moves both section lines of the selected plane, but only when the cell's current viewport is
     * that plane's viewport and the point is inside its source limits. Using |= means the second
     * update always runs even when the first already changed an index; the result is true if
     * either changed.
     */
    private boolean handleClickMode(ViewportMpr mvp, Viewport vp, Enums.MGViewPosition type, Point pt) {
        boolean bSectionMoving = false;
        
        if (cell.getPlaneSel() == cell.xyPlaneOrder && vp.equals(mvp.getVpXy())) {
            if (cell.isPosInSrcLim(vp, pt.x, pt.y)) {
                int xpos2 = calculateXCoordinate(vp, pt, mvp.getXlen());
                int ypos2 = calculateYCoordinate(vp, pt, mvp.getYlen());
                
                bSectionMoving = updateXPositionIfChanged(mvp, type, xpos2, mvp.getXlen());
                bSectionMoving |= updateYPositionIfChanged(mvp, ypos2);
            }
        }
        else if (cell.getPlaneSel() == cell.yzPlaneOrder && vp.equals(mvp.getVpYz())) {
            if (cell.isPosInSrcLim(vp, pt.x, pt.y)) {
                int ypos2 = calculateYCoordinate(vp, pt, mvp.getYlen());
                int zpos2 = calculateZCoordinate(vp, pt, mvp.getZlen());
                
                bSectionMoving = updateYPositionIfChanged(mvp, ypos2);
                bSectionMoving |= updateZPositionIfChanged(mvp, type, zpos2, mvp.getZlen());
            }
        }
        else if (cell.getPlaneSel() == cell.zxPlaneOrder && vp.equals(mvp.getVpZx())) {
            if (cell.isPosInSrcLim(vp, pt.x, pt.y)) {
                int xpos2 = calculateXCoordinate(vp, pt, mvp.getXlen());
                int zpos2 = calculateZCoordinate(vp, pt, mvp.getZlen());
                
                bSectionMoving = updateZPositionIfChanged(mvp, type, zpos2, mvp.getZlen());
                bSectionMoving |= updateXPositionIfChanged(mvp, type, xpos2, mvp.getXlen());
            }
        }
        
        return bSectionMoving;
    }
    
    /**
     * Moves only the line named by cell.selectedSectionLine. It returns false when that line is
     * NONE, when the current viewport belongs to a different plane than the line, or when the
     * point lies outside source limits.
     */
    private boolean handleDragMode(ViewportMpr mvp, Viewport vp, Enums.MGViewPosition type, Point pt) {
        boolean bSectionMoving = false;
        
        if (cell.selectedSectionLine.equals(LayoutCellMprBase.SectionLine.XY_X) && vp.equals(mvp.getVpXy())) {
            if (cell.isPosInSrcLim(vp, pt.x, pt.y)) {
                int xpos2 = calculateXCoordinate(vp, pt, mvp.getXlen());
                bSectionMoving = updateXPositionIfChanged(mvp, type, xpos2, mvp.getXlen());
            }
        }
        else if (cell.selectedSectionLine.equals(LayoutCellMprBase.SectionLine.XY_Y) && vp.equals(mvp.getVpXy())) {
            if (cell.isPosInSrcLim(vp, pt.x, pt.y)) {
                int ypos2 = calculateYCoordinate(vp, pt, mvp.getYlen());
                bSectionMoving = updateYPositionIfChanged(mvp, ypos2);
            }
        }
        else if (cell.selectedSectionLine.equals(LayoutCellMprBase.SectionLine.YZ_Y) && vp.equals(mvp.getVpYz())) {
            if (cell.isPosInSrcLim(vp, pt.x, pt.y)) {
                int ypos2 = calculateYCoordinate(vp, pt, mvp.getYlen());
                bSectionMoving = updateYPositionIfChanged(mvp, ypos2);
            }
        }
        else if (cell.selectedSectionLine.equals(LayoutCellMprBase.SectionLine.YZ_Z) && vp.equals(mvp.getVpYz())) {
            if (cell.isPosInSrcLim(vp, pt.x, pt.y)) {
                int zpos2 = calculateZCoordinate(vp, pt, mvp.getZlen());
                bSectionMoving = updateZPositionIfChanged(mvp, type, zpos2, mvp.getZlen());
            }
        }
        else if (cell.selectedSectionLine.equals(LayoutCellMprBase.SectionLine.ZX_Z) && vp.equals(mvp.getVpZx())) {
            if (cell.isPosInSrcLim(vp, pt.x, pt.y)) {
                int zpos2 = calculateZCoordinate(vp, pt, mvp.getZlen());
                bSectionMoving = updateZPositionIfChanged(mvp, type, zpos2, mvp.getZlen());
            }
        }
        else if (cell.selectedSectionLine.equals(LayoutCellMprBase.SectionLine.ZX_X) && vp.equals(mvp.getVpZx())) {
            if (cell.isPosInSrcLim(vp, pt.x, pt.y)) {
                int xpos2 = calculateXCoordinate(vp, pt, mvp.getXlen());
                bSectionMoving = updateXPositionIfChanged(mvp, type, xpos2, mvp.getXlen());
            }
        }
                
        return bSectionMoving;
    }
    
    /**
     * Maps a screen point to a source x index in display orientation; mirroring by view type is
     * applied later by updateXPositionIfChanged. With even rotation, x comes from the pointer's x;
     * with a quarter turn, it comes from the pointer's y. For rotation -1 it is measured from
     * xlen, e.g. xlen 511.6 and sx 100.4 give 512 - 100 = 412. Odd counts other than ±1 leave sx
     * at 0 and return 0.
     */
    private int calculateXCoordinate(Viewport vp, Point pt, double xlen) {
        double sx = 0;
        int rotateCount = vp.getRotate90Count();
        if (rotateCount % 2 == 0) {
            sx = vp.dst2src(pt.x, 0.0, rotateCount).x;
        } else if (rotateCount == 1) {
            sx = vp.dst2src(0.0, pt.y, 0).y;
        } else if (rotateCount == -1) {
            sx = vp.dst2src(0.0, pt.y, 0).y;
            return (int)Math.round(xlen) - (int)Math.round(sx);
        }
        return (int)Math.round(sx);
    }
    
    /**
     * This is the y counterpart of calculateXCoordinate: y comes from the pointer's y for even
     * rotation and from its x with a quarter turn. Here the flip against ylen happens for rotation
     * 1 rather than -1.
     */
    private int calculateYCoordinate(Viewport vp, Point pt, double ylen) {
        double sy = 0;
        int rotateCount = vp.getRotate90Count();
        if (rotateCount % 2 == 0) {
            sy = vp.dst2src(0.0, pt.y, rotateCount).y;
        } else if (rotateCount == 1) {
            sy = vp.dst2src(pt.x, 0.0, 0).x;
            return (int)Math.round(ylen) - (int)Math.round(sy);
        } else if (rotateCount == -1) {
            sy = vp.dst2src(pt.x, 0.0, 0).x;
        }
        return (int)Math.round(sy);
    }
    
    /**
     * Z lies on a different screen axis in each plane, so the branch depends on planeSel. For the
     * YZ or XY order it reads like calculateXCoordinate (pointer x for even rotation, flipped for
     * -1). Otherwise it reads like calculateYCoordinate (pointer y for even rotation, flipped for
     * 1).
     */
    private int calculateZCoordinate(Viewport vp, Point pt, double zlen) {
        double size = 0;
        int rotateCount = vp.getRotate90Count();
        if (rotateCount % 2 == 0) {
            if (cell.getPlaneSel() == cell.xyPlaneOrder || cell.getPlaneSel() == cell.yzPlaneOrder) {
                size = vp.dst2src(pt.x, 0.0, rotateCount).x;
            } else {
                size = vp.dst2src(0.0, pt.y, rotateCount).y;
            }
        } else if (rotateCount == 1) {
            if (cell.getPlaneSel() == cell.xyPlaneOrder || cell.getPlaneSel() == cell.yzPlaneOrder) {
                size = vp.dst2src(0.0, pt.y, 0).y;
            } else {
                size = vp.dst2src(pt.x, 0.0, 0).x;
                return (int)Math.round(zlen) - (int)Math.round(size);
            }
        } else if (rotateCount == -1) {
            if (cell.getPlaneSel() == cell.xyPlaneOrder || cell.getPlaneSel() == cell.yzPlaneOrder) {
                size = vp.dst2src(0.0, pt.y, 0).y;
                return (int)Math.round(zlen) - (int)Math.round(size);
            } else {
                size = vp.dst2src(pt.x, 0.0, 0).x;
            }
        }
        return (int)Math.round(size);
    }
    
    /**
     * Stores an x index in mirrored form for RCC, RMLO and RAP, as round(xlen) - xpos2 (e.g. 512 -
     * 100 = 412). The comparison uses that same form, so an unchanged position returns false
     * without writing.
     */
    private boolean updateXPositionIfChanged(ViewportMpr mvp, Enums.MGViewPosition type, int xpos2, double xlen) {
        int xpos1 = mvp.getXpos();
        boolean mirrored = type == Enums.MGViewPosition.RCC ||
            type == Enums.MGViewPosition.RMLO ||
            type == Enums.MGViewPosition.RAP;
        if (xpos1 != (mirrored ? (int)Math.round(xlen) - xpos2 : xpos2)) {
            if (type == Enums.MGViewPosition.RCC || 
                type == Enums.MGViewPosition.RMLO ||
                type == Enums.MGViewPosition.RAP) {
                    mvp.setXpos((int)Math.round(xlen) - xpos2);
            } else {
                mvp.setXpos(xpos2);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Y is never mirrored, so the index is compared and stored as given.
     */
    private boolean updateYPositionIfChanged(ViewportMpr mvp, int ypos2) {
        int ypos1 = mvp.getYpos();
        if (ypos1 != ypos2) {
            mvp.setYpos(ypos2);
            return true;
        }
        return false;
    }
    
    /**
     * Whether z is mirrored depends on both plane and type: RAP in the YZ plane, LCC, RAP or LMLO
     * in the ZX plane, and no type in any other plane. These match the flips checkSelectSectLn
     * applies when it reads z back.
     */
    private boolean updateZPositionIfChanged(ViewportMpr mvp, Enums.MGViewPosition type, int zpos2, double zlen) {
        int zpos1 = mvp.getZpos();
        boolean mirrored = (cell.getPlaneSel() == cell.yzPlaneOrder && type == Enums.MGViewPosition.RAP) ||
            (cell.getPlaneSel() == cell.zxPlaneOrder &&
                (type == Enums.MGViewPosition.LCC ||
                 type == Enums.MGViewPosition.RAP ||
                 type == Enums.MGViewPosition.LMLO));
        // The write branches below repeat the mirrored test, so any change to the sets must be
        // made in both places.
        if (zpos1 != (mirrored ? (int)Math.round(zlen) - zpos2 : zpos2)) {
            if (cell.getPlaneSel() == cell.yzPlaneOrder) {
                if (type == Enums.MGViewPosition.RAP) {
                    mvp.setZpos((int)Math.round(zlen) - zpos2);
                } else {
                    mvp.setZpos(zpos2);
                }
            } else if (cell.getPlaneSel() == cell.zxPlaneOrder) {
                if (type == Enums.MGViewPosition.LCC || 
                    type == Enums.MGViewPosition.RAP ||
                    type == Enums.MGViewPosition.LMLO) {
                        mvp.setZpos((int)Math.round(zlen) - zpos2);
                } else {
                    mvp.setZpos(zpos2);
                }
            } else {
                mvp.setZpos(zpos2);
            }
            return true;
        }
        return false;
    }
}
