package elbelor.vm;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Shape;
import javafx.scene.text.FontWeight;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmPoint;
import elbelor.ams.AmText;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.I18nUtil;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.etc.Pair;
import elbelor.geom.Point;

/**
 * MPR 도구 — annotation(측정/텍스트) drag·move·unclick·selection·편집 모드 manager.
 *
 * <p><b>책임</b>: cell 당 1개 인스턴스로 다음 method 를 담당:
 * <ul>
 *   <li>{@link #amClear()} / {@link #amReset()} — XY/YZ/ZX plane annotation 객체 reset · 재 attach</li>
 *   <li>{@link #amDrag(double, double)} — drag 중 annotation move + drag distance tracking</li>
 *   <li>{@link #amMove(double, double)} — hover 중 임시 객체 실시간 drawing</li>
 *   <li>{@link #amUnclick()} — drag end 시 am.addAmObj + 텍스트 편집 모드 진입 trigger</li>
 *   <li>{@link #getSelectedAmObj()} — 현재 plane 의 선택된 annotation 객체 inspect</li>
 *   <li>{@link #amTextAreaClick(String, double, double)} — 신규 텍스트 입력 모드 진입</li>
 *   <li>{@link #amTextAreaEdit(AmText, Runnable, double, double)} — 기존 텍스트 편집 모드 진입</li>
 *   <li>{@link #amClick(double, double)} / {@link #amDelete()} — 누름 (선택·생성 시작·각도 마침) / 선택 객체 삭제</li>
 *</ul>
 *
 * <p><b>cell field 의존 (cell.* prefix 로 direct 접근)</b>:
 * <ul>
 *   <li>read-only: {@code vm} / {@code ownerPane} / {@code planePanes} / {@code xyPlaneOrder} / {@code yzPlaneOrder}
 *       / {@code zxPlaneOrder} / {@code planeSel} / {@code finalViewport} / {@code mouseclickX} / {@code mouseclickY} / {@code log}</li>
 *   <li>{@link LayoutCellMprBase#posInSrcLim(Viewport, double, double)} — 화면 좌표 → source 좌표 변환</li>
 * </ul>
 */
class MprAnnotationHandler {

    private final LayoutCellMprBase cell;

    // ================================================================
    // Owned state
    // ================================================================

    /** XY plane 의 현재 cell annotation 객체 (default null). */
    AnnMea amXy = null;
    /** YZ plane 의 현재 cell annotation 객체 (default null). */
    AnnMea amYz = null;
    /** ZX plane 의 현재 cell annotation 객체 (default null). */
    AnnMea amZx = null;
    /** drag 진행 중 flag (default false). */
    boolean amDragging = false;
    /** reset flag (default false, 본 class 내에서는 사용하지 않음). */
    boolean bAmReset = false;

    /** text 작성 모드 TextArea 참조. */
    TextArea amTmpTxf = null;
    /** text 작성 모드 VBox container 참조. */
    VBox amTextContainer = null;

    /** text 작성 closing flag — container 제거 중 재진입 방지. */
    boolean amTextClosing = false;
    /** text 작성 위치 X (amTextAreaClosenCreateAmText 의 amText.attach 입력). */
    double amtx_x = 0.0;
    /** text 작성 위치 Y. */
    double amtx_y = 0.0;

    /** drag 시작 위치 X (-1 = 미설정). */
    private double amDragStartX = -1.0;
    /** drag 시작 위치 Y (-1 = 미설정). */
    private double amDragStartY = -1.0;
    /** drag 시작점으로부터의 이동 거리. */
    private double amDragDist = 0.0;

    // ================================================================
    // Constructor
    // ================================================================

    MprAnnotationHandler(LayoutCellMprBase cell) {
        this.cell = cell;
    }

    // ================================================================
    // API
    // ================================================================

    /**
     * 3 plane AnnMea detach + null reset.
     */
    void amClear()
    {
        // Detach before dropping the references. A nulled field can no longer be detached later.
        if(amXy!=null) amXy.detach();
        if(amYz!=null) amYz.detach();
        if(amZx!=null) amZx.detach();
        amXy=null;
        amYz=null;
        amZx=null;
    }

    /**
     * 좌버튼 누름 (AMS 모드). 각도의 두 번째 변이 그려지는 중이면 그 각도를 마치고, 현재 plane 의 객체를 누르면
     * 선택 (이어지는 drag 로 이동, 텍스트면 놓을 때 편집), 아니면 TEXT 는 입력창, POINT 는 바로 생성,
     * 나머지 도형은 그리기를 시작한다.
     *
     * @param x plane 좌표 x
     * @param y plane 좌표 y
     */
    void amClick(double x, double y) {
        if(cell.finalViewport==null) return;
        AmGlobal amg = AmGlobal.getInstance();
        AmGlobal.AM_SHAPE shape = amg.getAmShape();
        if(shape == AmGlobal.AM_SHAPE.ANG && amg.getCurPreCreateObj() instanceof Arc) {
            IAmObj amo = amg.preCreateObjDrawEnd2();
            if(amo != null) amAddToPlane(amo);
            return;
        }
        AnnMea am = (cell.planeSel == cell.xyPlaneOrder) ? amXy : (cell.planeSel == cell.yzPlaneOrder) ? amYz
                : (cell.planeSel == cell.zxPlaneOrder) ? amZx : null;
        if(am != null && am.select(x, y) != null) {
            amDragStartX = x;
            amDragStartY = y;
            amDragDist = 0.0;
            return;
        }
        ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
        Viewport vp = (cell.planeSel == cell.xyPlaneOrder) ? mvp.getVpXy() : (cell.planeSel == cell.yzPlaneOrder) ? mvp.getVpYz()
                : (cell.planeSel == cell.zxPlaneOrder) ? mvp.getVpZx() : null;
        if(vp == null || !cell.isPosInSrcLim(vp, x, y)) return;
        if(shape == AmGlobal.AM_SHAPE.TEXT) {
            amTextAreaClick("", x, y);
        } else if(shape == AmGlobal.AM_SHAPE.POINT) {
            AmPoint amPoint = new AmPoint();
            amPoint.attach(cell.planePanes.get(cell.planeSel), amg.getAmPointStyle(), x, y, amg.getAmColor());
            amAddToPlane(amPoint);
        } else if(shape != AmGlobal.AM_SHAPE.NONE) {
            amg.preCreateObjDrawBeg(shape, cell.planePanes.get(cell.planeSel), x, y);
        }
    }

    /**
     * 현재 plane 에서 선택된 객체를 지운다.
     *
     * @return 지웠으면 true
     */
    boolean amDelete() {
        Pair<AnnMea, IAmObj> sel = getSelectedAmObj();
        if(sel == null) return false;
        sel.getFirst().delAmObj(sel.getSecond());
        cell.vm.markAnnotationsChanged();
        return true;
    }

    /**
     * 새 객체를 현재 plane 의 AnnMea 에 넣는다 (없으면 만들어 vm 에 등록). amUnclick 과 같은 순서.
     */
    private void amAddToPlane(IAmObj amo) {
        ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
        AnnMea am;
        Viewport vp;
        int pos;
        ViewportMpr.MPRPLANE pln;
        if(cell.planeSel == cell.xyPlaneOrder) {
            am = amXy; vp = mvp.getVpXy(); pos = mvp.getZpos(); pln = ViewportMpr.MPRPLANE.XY;
        } else if(cell.planeSel == cell.yzPlaneOrder) {
            am = amYz; vp = mvp.getVpYz(); pos = mvp.getXpos(); pln = ViewportMpr.MPRPLANE.ZY;
        } else {
            am = amZx; vp = mvp.getVpZx(); pos = mvp.getYpos(); pln = ViewportMpr.MPRPLANE.XZ;
        }
        if(am == null) {
            am = new AnnMea(cell.vm.getWkl(), cell.vm.getSmo().getStudyInstanceUID(), cell.finalViewport.getSeriesNumber(), pos, pln,
                    cell.finalViewport.getSegKey());
            am.setSeriesInstanceUID(cell.finalViewport.getSeriesInstanceUID());
            am.setViewport(vp);
            cell.vm.addAm(am);
            amReset();
        } else {
            cell.vm.markAnnotationsChanged();
        }
        am.addAmObj(amo);
    }

    /**
     * drag 중 annotation move + drag distance tracking. cell.finalViewport null 시 silent return.
     *
     * @param x 현재 x
     * @param y 현재 y
     */
    void amDrag(double x, double y) {
        if(cell.finalViewport==null) return;

        ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
        AnnMea am=null;
        Viewport vp = null;
        if(cell.planeSel == cell.xyPlaneOrder) {
            vp = mvp.getVpXy();
            am=amXy;
        } else if (cell.planeSel == cell.yzPlaneOrder){
            vp = mvp.getVpYz();
            am=amYz;
        }
        else if (cell.planeSel == cell.zxPlaneOrder){
            vp = mvp.getVpZx();
            am=amZx;
        }
        double resampleScale=mvp.getResampleScaleCompat();
        // Example: resampleScale 2.0 gives pixelSpacingScale 0.5.
        double pixelSpacingScale=1.0/resampleScale;
        double ratio=1.0;
        amDragging = true;

        // Screen position converted to a source position limited by posInSrcLim. The pre-create
        // drawing and temp object work in these coordinates.
        Point limpt = cell.posInSrcLim(vp, x, y);
        IAmObj amo=null;
        if(am!=null) {
            amo = am.getSelectedAmObj();
        }

        if( amo != null ){
            // Distance is measured only from a recorded start point above zero. While the start is
            // -1, amDragDist stays 0, which amUnclick reads as a click. Example: start (10,10),
            // now (13,14) gives distance 5.
            if( amDragStartX > 0 && amDragStartY > 0 ) {
                amDragDist = Math.sqrt((y-amDragStartY)*(y-amDragStartY)+(x-amDragStartX)*(x-amDragStartX));
            }
            // With an object selected, the drag moves it in screen coordinates. Only the creation
            // branch uses the source-limited point.
            am.move(x, y);
        } else {
            // Get global Annotation object
            AmGlobal amg = AmGlobal.getInstance();
            if(amg.isDrawingPreCreateObj()) {
                amg.preCreateObjDrawing(limpt.x, limpt.y, vp.getZoomRate(), pixelSpacingScale, ratio);
                amg.tempObjCreate(limpt.x, limpt.y);
            }
        }
    }

    /**
     * hover 중 임시 객체 실시간 drawing.
     *
     * @param x hover 위치 x
     * @param y hover 위치 y
     */
    void amMove(double x, double y) {
        if(cell.finalViewport==null) return;

        Viewport vp = null;
        ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
        if(cell.planeSel == cell.xyPlaneOrder) {
            vp = mvp.getVpXy();
        } else if (cell.planeSel == cell.yzPlaneOrder){
            vp = mvp.getVpYz();
        }
        else if (cell.planeSel == cell.zxPlaneOrder){
            vp = mvp.getVpZx();
        }

        Point limpt = cell.posInSrcLim(vp, x, y);

        AmGlobal amg = AmGlobal.getInstance();
        amg.tempObjDrawing(limpt.x, limpt.y);
    }

    /**
     * drag end 시 생성된 객체를 am 에 추가. 선택된 객체가 있고 이동이 없었으며 현재 shape 가 TEXT 이면
     * {@link #amTextAreaEdit(AmText, Runnable, double, double)} 로 편집 모드 진입.
     */
    void amUnclick() {
        // Even without a viewport, the dragging flag is cleared so the next press starts fresh.
        if(cell.finalViewport==null) {
            amDragging = false;
            return;
        }

        // same as amDrag()
        ViewportMpr mvp = (ViewportMpr)cell.finalViewport;

        AnnMea am=null;
        Viewport vp = null;
        int pos=0;
        ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
        if(cell.planeSel == cell.xyPlaneOrder) {
            vp = mvp.getVpXy();
            am=amXy;
            pos = mvp.getZpos();
            pln = ViewportMpr.MPRPLANE.XY;
        } else if (cell.planeSel == cell.yzPlaneOrder){
            vp = mvp.getVpYz();
            am=amYz;
            pos = mvp.getXpos();
            pln = ViewportMpr.MPRPLANE.ZY;
        }
        else if (cell.planeSel == cell.zxPlaneOrder){
            vp = mvp.getVpZx();
            am=amZx;
            pos = mvp.getYpos();
            pln = ViewportMpr.MPRPLANE.XZ;
        }
        else {
            return;
        }
        double resampleScale=mvp.getResampleScaleCompat();
        double pixelSpacingScale=1.0/resampleScale;
        double ratio=1.0;

        IAmObj amo=null;
        // Get Global variable
        AmGlobal amg = AmGlobal.getInstance();
        if(am!=null) amo = am.getSelectedAmObj();
        if(amo == null) {
            String wkl = cell.vm.getWkl();
            String stdinstuid = cell.vm.getSmo().getStudyInstanceUID();
            Shape preShape = amg.getCurPreCreateObj();

            if(amDragging){
                // Create & Add AmObj
                if(amg.isDrawingPreCreateObj()) {
                    amo = amg.preCreateObjDrawEnd(cell.planePanes.get(cell.planeSel), vp.getZoomRate(), pixelSpacingScale, ratio, pos);

                    // An Arc created here is never added to an AnnMea.
                    if(preShape instanceof Arc) {
                        // Arc 는 am 에 추가하지 않음
                    } else {
                        if(am==null){
                            int srn = cell.finalViewport.getSeriesNumber();
                            SegKey sk = cell.finalViewport.getSegKey();
                            am = new AnnMea(wkl,stdinstuid,srn,pos, pln, sk);
                            am.setSeriesInstanceUID(cell.finalViewport.getSeriesInstanceUID());
                            cell.log.trace("[Render] LayoutCellMpr.amUnclick() am.getPlane() = {}", am.getPlane());
                            am.setViewport(vp);
                            cell.vm.addAm(am);
                            // addAm must come before amReset. amReset clears amXy/amYz/amZx and
                            // reloads them through vm.findAm, so that lookup is what attaches the
                            // new AnnMea to its plane pane. The local am still points at the new
                            // object for addAmObj below.
                            amReset();
                        } else {
                            cell.vm.markAnnotationsChanged();
                        }
                        am.addAmObj(amo);
                    }
                }
            } else {
                // Release without a drag leaves no half-built temporary or pre-create object
                // behind.
                amg.tempObjClear();
                amg.preCreateObjClear();
            }
        } else {
            // Effectively final copies so the delete callback can capture them.
            AnnMea amRef = am;
            IAmObj amoRef = amo;
            // Zero distance means the selected object was clicked without being moved. Only then,
            // and only when the current shape is TEXT, does the click open the editor instead of
            // ending a move.
            if(amDragDist==0){
                AmGlobal.AM_SHAPE annShape = amg.getAmShape();
                if(annShape.equals(AmGlobal.AM_SHAPE.TEXT) && amo instanceof AmText){
                    // onDelete removes the object from its AnnMea when the edit leaves no text.
                    amTextAreaEdit((AmText)amo,()-> amRef.delAmObj(amoRef), cell.mouseclickX, cell.mouseclickY);
                }
            }
        }
        // Clear the drag tracking so the next press starts with no start point and zero distance.
        amDragStartX=-1;
        amDragStartY=-1;
        amDragDist=0.0;

        amDragging = false;
    }

    /**
     * 현재 cell 의 viewport 기반으로 3 plane AnnMea (amXy / amYz / amZx) 를 재구성.
     * amClear() 호출 후 plane 별 위치로 vm.findAm 하여 각 plane pane 에 attach.
     */
    void amReset() {
        // Detach first so objects from a previous viewport or slice do not remain on the panes.
        amClear();
        if(cell.finalViewport == null) return;

        int srn=cell.finalViewport.getSeriesNumber();
        SegKey sk = cell.finalViewport.getSegKey();
        String suid = cell.finalViewport.getSeriesInstanceUID();
        Pane pnxy = cell.planePanes.get(cell.xyPlaneOrder);
        Pane pnyz = cell.planePanes.get(cell.yzPlaneOrder);
        Pane pnzx = cell.planePanes.get(cell.zxPlaneOrder);
        ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
        int posz=mvp.getZpos();
        int posx=mvp.getXpos();
        int posy=mvp.getYpos();

        // Each plane is keyed by its slice index on the perpendicular axis: XY by z, YZ by x, ZX
        // by y. The same pairing is used in amUnclick, getSelectedAmObj and text creation.
        amXy=cell.vm.findAm(srn, posz, ViewportMpr.MPRPLANE.XY, sk, suid);
        amYz=cell.vm.findAm(srn, posx, ViewportMpr.MPRPLANE.ZY, sk, suid);
        amZx=cell.vm.findAm(srn, posy, ViewportMpr.MPRPLANE.XZ, sk, suid);
        // Attach only when both the AnnMea and its plane pane exist. Otherwise the field keeps the
        // found object without showing it.
        if(amXy!=null && pnxy!=null) {
            amXy.setViewport(mvp.getVpXy());
            amXy.attach(pnxy,posz);
        }
        if(amYz!=null && pnyz!=null) {
            amYz.setViewport(mvp.getVpYz());
            amYz.attach(pnyz,posx);
        }
        if(amZx!=null && pnzx!=null) {
            amZx.setViewport(mvp.getVpZx());
            amZx.attach(pnzx,posy);
        }
    }

    /**
     * 현재 cell 의 plane (planeSel) 별 pos + plane 결정 → vm.findAm 으로 해당 위치 AnnMea 를 찾아 그 안의 selectedAmObj 반환.
     *
     * @return (am, selectedAmObj) Pair — 선택된 객체가 없거나 finalViewport null 이면 null
     */
    Pair<AnnMea, IAmObj> getSelectedAmObj() {
        if (cell.finalViewport != null) {
            ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
            int srn = cell.finalViewport.getSeriesNumber();
            SegKey sk = cell.finalViewport.getSegKey();
            int pos=-1;
            ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
            if(cell.planeSel == cell.xyPlaneOrder) {
                pos = mvp.getZpos();
                pln = ViewportMpr.MPRPLANE.XY;
            } else if (cell.planeSel == cell.yzPlaneOrder){
                pos = mvp.getXpos();
                pln = ViewportMpr.MPRPLANE.ZY;
            }
            else if (cell.planeSel == cell.zxPlaneOrder){
                pos = mvp.getYpos();
                pln = ViewportMpr.MPRPLANE.XZ;
            }
            // -1 and Undefined mark a planeSel that matches no plane. Negative positions also
            // return null. The lookup goes through vm.findAm, not the cached amXy/amYz/amZx
            // fields.
            if( pos > -1 && pln != ViewportMpr.MPRPLANE.Undefined) {
                AnnMea am = cell.vm.findAm(srn, pos, pln, sk, cell.finalViewport.getSeriesInstanceUID());
                if (am != null) {
                    IAmObj amo = am.getSelectedAmObj();
                    if(amo!=null) {
                        return new Pair<>(am,amo);
                    }
                }
            }
        }
        return null;
    }

    // ================================================================
    // Text input
    // ================================================================

    /**
     * 신규 text 작성 모드 진입 — 이미 편집 container 가 열려 있으면 무시.
     *
     * @param s TextArea 초기 텍스트
     * @param dx 생성될 AmText 의 x 좌표
     * @param dy 생성될 AmText 의 y 좌표
     */
    void amTextAreaClick(String s, double dx, double dy)
    {
        // Only one text container may be open at a time. A second request while one is open is
        // ignored.
        if(amTextContainer!=null) return;

        if(cell.finalViewport!=null) {
            ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
            Viewport vp = null;
            int pos=-1;
            ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
            if(cell.planeSel == cell.xyPlaneOrder) {
                vp = mvp.getVpXy();
                pos = mvp.getZpos();
                pln = ViewportMpr.MPRPLANE.XY;
            } else if (cell.planeSel == cell.yzPlaneOrder){
                vp = mvp.getVpYz();
                pos = mvp.getXpos();
                pln = ViewportMpr.MPRPLANE.ZY;
            } else if (cell.planeSel == cell.zxPlaneOrder){
                vp = mvp.getVpZx();
                pos = mvp.getYpos();
                pln = ViewportMpr.MPRPLANE.XZ;
            } else {
                return;
            }
            if( vp!=null && pos > -1 && pln != ViewportMpr.MPRPLANE.Undefined) {
                double z = vp.getZoomRate();
                // The zoom rate is captured when the editor opens. The AmText is created at that
                // zoom even if the view zooms before OK.
                Runnable onOk = () -> amTextAreaClosenCreateAmText(z, true);
                Runnable onCancel = () -> amTextAreaClosenCreateAmText(z, false);
                amTextContainer = createAmTextContainer(s, onOk, onCancel);
                // The AmText anchor (dx, dy) is stored separately from the container position,
                // which uses the last mouse click.
                amtx_x = dx;
                amtx_y = dy;
                Point pt=new Point(cell.mouseclickX,cell.mouseclickY);
                amTextContainer.setLayoutX(pt.x);
                amTextContainer.setLayoutY(pt.y);
                cell.ownerPane.getChildren().add(amTextContainer);
                // Focus is requested on a later pulse, once the new container is in the scene
                // graph.
                Platform.runLater(() -> amTmpTxf.requestFocus());
            }
        }

    }

    /**
     * 기존 text 편집 모드 진입. amTextAreaClick 과 같은 container 를 쓰되, 결과는 기존 AmText 의 텍스트 갱신
     * (빈 결과 시 onDelete 호출) 으로 처리.
     *
     * @param amTxtObj 편집할 AmText 객체
     * @param onDelete 결과가 빈 텍스트일 때 호출
     * @param layoutX textarea container 의 layout X 좌표
     * @param layoutY textarea container 의 layout Y 좌표
     */
    void amTextAreaEdit(AmText amTxtObj, Runnable onDelete, double layoutX, double layoutY)
    {
        if(amTextContainer!=null) return;

        if (cell.finalViewport != null) {
            ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
            Viewport vp = null;
            if(cell.planeSel == cell.xyPlaneOrder) {
                vp = mvp.getVpXy();
            } else if (cell.planeSel == cell.yzPlaneOrder){
                vp = mvp.getVpYz();
            } else if (cell.planeSel == cell.zxPlaneOrder){
                vp = mvp.getVpZx();
            } else {
                return;
            }
            if(vp!=null) {
                Runnable onOk = () -> {
                    // The current text is the fallback. If a close is already in progress, the
                    // same text is written back, so the object is left as it was. An empty or
                    // blank result deletes the object through onDelete.
                    String newText = amTextAreaUnclick(amTxtObj.getText());
                    if (!newText.isEmpty()) {
                        amTxtObj.setText(newText);
                    } else {
                        onDelete.run();
                    }
                };
                // Cancel only closes the container. The returned text is ignored, so the AmText
                // keeps its old content.
                Runnable onCancel = () -> { amTextAreaUnclick(""); };
                amTextContainer = createAmTextContainer(amTxtObj.getText(), onOk, onCancel);
                amTextContainer.setLayoutX(layoutX);
                amTextContainer.setLayoutY(layoutY);
                cell.ownerPane.getChildren().add(amTextContainer);
                Platform.runLater(() -> {
                    // Caret goes to the end of the existing text before focus, so typing appends.
                    amTmpTxf.positionCaret(amTmpTxf.getText().length());
                    amTmpTxf.requestFocus();
                });
            }
        }
    }

    /**
     * text 작성 모드 closing — container 를 제거하고 입력 텍스트를 반환. closing 중 재호출 시 s 를 그대로 반환.
     *
     * @param s amTmpTxf 가 없거나 closing 중일 때 반환할 텍스트
     * @return 최종 텍스트 (blank → "")
     */
    String amTextAreaUnclick(String s)
    {
        // Re-entrancy guard. OK, Cancel, Ctrl+Enter, Escape and focus loss can all lead here for
        // the same container. Only the first call closes it; later calls get back their own
        // argument unchanged.
        if(amTextClosing) return s;
        amTextClosing = true;
        String ss = s;
        if(amTmpTxf != null)
        {
            ss = amTmpTxf.getText();
            if(ss!=null) {
                if (ss.isBlank()) ss = "";
            }
        }
        if(amTextContainer!=null)
            cell.ownerPane.getChildren().remove(amTextContainer);
        amTmpTxf = null;
        amTextContainer = null;

        // Reset on a later pulse, not here. Removing the container at 470 makes its nodes lose
        // focus, and the focus check queued by that is posted before this reset. Platform.runLater
        // runs tasks in posting order, so the check still sees amTextClosing true and does not
        // fire onOk a second time.
        Platform.runLater(() -> amTextClosing = false);
        return ss;
    }

    /**
     * text 작성 closing + (createAmText 이고 텍스트가 있으면) 현재 plane 의 am 에 AmText 신규 생성·추가.
     * 현재 plane 의 am 이 없으면 새로 만들어 vm 에 등록.
     */
    private void amTextAreaClosenCreateAmText(double zoomrate, Boolean createAmText)
    {
        // When a close is already under way, the container is gone and the text has been taken, so
        // nothing is created.
        if(amTextClosing) return;

        AmGlobal amg = AmGlobal.getInstance();
        double txSizeRatio = amg.getAmTextSizeRatio();
        String fs=amg.getAmFontFamily();
        FontWeight fw=amg.getAmFontWeight();
        Color c = amg.getAmColor();
        // The container is closed and its text read before any AmText is built. A false
        // createAmText, used by Cancel, discards the text. Empty or blank text never creates an
        // object.
        String ss = amTextAreaUnclick("");

        if(!ss.isEmpty() && createAmText)
        {
            if(cell.finalViewport!=null) {
                ViewportMpr mvp = (ViewportMpr)cell.finalViewport;
                AnnMea am=null;
                Viewport vp = null;
                int pos=-1;
                ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
                if(cell.planeSel == cell.xyPlaneOrder) {
                    vp = mvp.getVpXy();
                    am=amXy;
                    pos = mvp.getZpos();
                    pln = ViewportMpr.MPRPLANE.XY;
                } else if (cell.planeSel == cell.yzPlaneOrder){
                    vp = mvp.getVpYz();
                    am=amYz;
                    pos = mvp.getXpos();
                    pln = ViewportMpr.MPRPLANE.ZY;
                }
                else if (cell.planeSel == cell.zxPlaneOrder){
                    vp = mvp.getVpZx();
                    am=amZx;
                    pos = mvp.getYpos();
                    pln = ViewportMpr.MPRPLANE.XZ;
                }
                else {
                    return;
                }
                if(vp!=null && pos > -1 && pln != ViewportMpr.MPRPLANE.Undefined) {
                    if(am==null)
                    {
                        String wkl=cell.vm.getWkl();
                        String stdinstuid = cell.vm.getSmo().getStudyInstanceUID();
                        int srn=cell.finalViewport.getSeriesNumber();
                        SegKey sk=cell.finalViewport.getSegKey();
                        am = new AnnMea(wkl,stdinstuid,srn,pos, pln, sk);
                        am.setSeriesInstanceUID(cell.finalViewport.getSeriesInstanceUID());
                        am.setViewport(vp);
                        cell.vm.addAm(am);
                        // Same order as in amUnclick. Register with vm first, then amReset
                        // re-finds the new AnnMea and attaches it to its pane before the text is
                        // added.
                        amReset();
                    } else {
                        cell.vm.markAnnotationsChanged();
                    }
                    AmText amText=new AmText();
                    amText.attach(cell.planePanes.get(cell.planeSel),ss,amtx_x,amtx_y,zoomrate);
                    amText.setFontFamily(fs);
                    amText.setTextSizeRatio(txSizeRatio);
                    amText.setFontWeight(fw);
                    amText.setColor(c);
                    am.addAmObj(amText);
                }
            }
        }
    }

    // ================================================================
    // Text input container
    // ================================================================

    /**
     * TextArea + (Clear/Cancel/OK) 버튼 bar 로 구성된 텍스트 입력 container 생성.
     * Ctrl+Enter = OK, Escape = Cancel, TAB 은 소비. container 밖으로 focus 가 빠지면 onOk 실행.
     */
    private VBox createAmTextContainer(String s, Runnable onOk, Runnable onCancel)
    {
        amTmpTxf = new TextArea(s);
        amTmpTxf.setId("amTextInput");
        amTmpTxf.setWrapText(true);
        amTmpTxf.setPrefRowCount(3);
        amTmpTxf.setPrefColumnCount(20);
        amTmpTxf.setStyle("-fx-control-inner-background: rgba(0,0,0,0.7); "
            + "-fx-text-fill: white; -fx-font-size: 13; "
            + "-fx-prompt-text-fill: #999;");
        amTmpTxf.setPromptText(I18nUtil.get("annotation.text.prompt"));

        // Buttons
        Button btnClear = new Button(I18nUtil.get("common.clear"));
        Button btnCancel = new Button(I18nUtil.get("common.cancel"));
        Button btnOk = new Button(I18nUtil.get("common.ok"));
        // Clear only empties the text area. The container stays open.
        btnClear.setOnAction(e -> amTmpTxf.clear());
        btnCancel.setOnAction(e -> onCancel.run());
        btnOk.setOnAction(e -> onOk.run());
        String btnStyle = "-fx-font-size: 10; -fx-padding: 2 8; "
            + "-fx-background-color: #555; -fx-text-fill: white; -fx-cursor: hand;";
        btnClear.setStyle(btnStyle);
        btnCancel.setStyle(btnStyle);
        btnOk.setStyle(btnStyle + "-fx-background-color: #2a7fff;");

        HBox buttonBar = new HBox(4, btnClear, btnCancel, btnOk);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setPadding(new Insets(2, 0, 0, 0));

        VBox container = new VBox(0, amTmpTxf, buttonBar);
        container.setStyle("-fx-background-color: rgba(0,0,0,0.85); "
            + "-fx-background-radius: 4; -fx-border-color: #666; "
            + "-fx-border-radius: 4; -fx-padding: 4;");

        // Keyboard handler on TextArea
        amTmpTxf.setOnKeyPressed(e -> {
            // Plain Enter is left to the TextArea, which inserts a new line. Only Ctrl+Enter
            // commits.
            if(e.getCode() == KeyCode.ENTER && e.isControlDown()) {
                onOk.run();
                e.consume();
            } else if(e.getCode() == KeyCode.ESCAPE) {
                onCancel.run();
                e.consume();
            } else if(e.getCode() == KeyCode.TAB) {
                // TAB is consumed here, so it does not reach the TextArea's own key handling.
                e.consume();
            }
        });

        // container 내 모든 노드에서 focus 가 빠지면 onOk 실행
        setupContainerFocusTracking(onOk, amTmpTxf, btnClear, btnCancel, btnOk);

        return container;
    }

    /**
     * nodes 중 어느 것도 focus 를 갖지 않게 되면 fn 실행. focus 이동이 끝난 뒤 판정하도록 Platform.runLater 로 지연하며,
     * closing 중(amTextClosing)에는 무시.
     *
     * @param fn focus 를 모두 잃었을 때 실행할 callback
     * @param nodes focus tracking 대상 Node 들
     */
    private void setupContainerFocusTracking(Runnable fn, Node... nodes)
    {
        // focus lost listener
        for (Node node:nodes)
            node.focusedProperty().addListener((obs,oldVal,newVal)->{
                if(!newVal){
                    // The check is deferred because the old node loses focus before the new one
                    // gains it. Checking at once would see no focused node during a move from the
                    // TextArea to a button and commit too early.
                    Platform.runLater(()->{
                        // Once a close has started, a focus loss must not run onOk again.
                        if(amTextClosing) return;
                        boolean anyFocused = false;
                        for (Node n:nodes)
                        {
                            if (n.isFocused())
                            {
                                anyFocused = true;
                                break;
                            }
                        }
                        if(!anyFocused) fn.run();
                    });
                }
            });

    }
}
