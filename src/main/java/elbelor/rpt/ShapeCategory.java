/*
 * Builds a small rounded badge that shows an AI malignancy score as a BI-RADS category, a
 * benign/malignant category, a percentage, or nothing, depending on a display mode read from
 * configuration. A constructor turns the score into the mode's value, stores it in a field and
 * calls _create. _create then sets the label text, sizes and fills the rounded rectangle, styles a
 * border region and stacks the rectangle, region and label. Because _create reads those fields,
 * they must be set before it runs. The textAlignment property repositions all three children
 * whenever it changes.
 */
package elbelor.rpt;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;

import java.util.Locale;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShapeCategory extends StackPane {

    private final Label                   text       = new Label();
    private final DropShadow              dropShadow = new DropShadow();
    /**
     * Sized to the label's height in _create and used only to carry the thin border style.
     */
    private final Region                  rgn   = new Region();
    private final Rectangle               rect  = new Rectangle();
    /**
     * _create applies the current value to each child, and the listeners added by the constructors
     * re-apply any later change.
     */
    public SimpleObjectProperty<Pos> textAlignment    = new SimpleObjectProperty(Pos.TOP_CENTER);

    /** [LoggerTest] Logger */
    protected Logger log = LoggerFactory.getLogger(this.getClass());


    private Enums.Category category;

    /**
     * Only the field matching displayMode is filled before _create runs: bm for benign/malignant,
     * malignancy as an already formatted percentage string (or null), category for BI-RADS.
     */
    private Enums.BMCategory bm;
    private String malignancy;
    private Enums.AIResultDisplayMode displayMode = Enums.AIResultDisplayMode.BIRADs;

    // 표시용 공통 텍스트
    private String commonText = "";

    /**
     * Converts a score in the 0..1 range into the configured mode's value; isTableCell shrinks the
     * badge and keeps it visible even with no score.
     */
    public ShapeCategory(double malignancy, boolean isTableCell) {

        // BI-RADS, Benign/Malignant, Malignancy 표시 설정
        this.displayMode = Enums.AIResultDisplayMode.BIRADs;
        // A missing or unreadable setting leaves the BI-RADS mode in place.
        try {
            this.displayMode = Enums.AIResultDisplayMode.getType(Config.getInstance().getString("bus/diagnosis/displaymode"));
        } catch ( Exception e ) {
            this.displayMode = Enums.AIResultDisplayMode.BIRADs;
        }

        // Hidden until the end of the constructor decides whether there is anything to show.
        setVisible(false);

        int width = 40;
        int height = 30;

        if(isTableCell){
            width = 30;
            height = 20;
        }

        switch (displayMode) {
            // No _create call here, so the node has no children and commonText stays "".
            case None:
                break;
            case Malignancy:
                String malForDisplay = null;
                // A score of 0 or below leaves the text null; 0.734 becomes "73.4%", with
                // Locale.ROOT keeping the decimal point regardless of the user's locale.
                if ( malignancy > 0.0 ) {
                    malForDisplay = String.format(Locale.ROOT, "%.1f", malignancy * 100) + "%";
                    log.trace("[Report] malignancy: {}", malignancy);
                }

                this.malignancy = malForDisplay;
                this.commonText = malForDisplay;

                // Wider than the other modes so that a string such as "73.4%" fits: 50 in a table
                // cell, otherwise 45.
                int malWidth = isTableCell ? 50 : width + 5;
                _create(malWidth, height);
                break;
            case BenignMalignant:
                Enums.BMCategory bmCategory = Enums.BMCategory.N;
                double malignancyThreshold = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/benignormalignant/malignancy"));

                // With a threshold of 0.5, a score of 0.3 gives B and 0.7 gives M; a score of 0
                // that is below the threshold stays N.
                if(malignancy > 0.0 && malignancy < malignancyThreshold) {
                    bmCategory = Enums.BMCategory.B;
                } else if(malignancy >= malignancyThreshold){
                    bmCategory = Enums.BMCategory.M;
                }

                if ( malignancy > 0.0 ) {
                    log.trace("[Report] malignancy: {}, 임계값: {}", malignancy, malignancyThreshold);
                }

                this.bm = bmCategory;
                this.commonText = bmCategory.toString();
                _create(width, height);
                break;
            default:
                // The C3 default applies when the score exceeds none of the four thresholds.
                Enums.Category category = Enums.Category.C3;
                double c5Th = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C5"));
                double c4cTh = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4C"));
                double c4bTh = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4B"));
                double c4aTh = NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4A"));

                // The checks go from the highest category down with strict comparisons, so the
                // first threshold exceeded wins; with thresholds 0.9/0.5/0.1/0.02, a score of 0.3
                // fails C5 and C4C and lands in C4B.
                if(malignancy > c5Th){
                    category = Enums.Category.C5;
                } else if(malignancy > c4cTh){
                    category = Enums.Category.C4C;
                } else if(malignancy > c4bTh){
                    category = Enums.Category.C4B;
                } else if(malignancy > c4aTh){
                    category = Enums.Category.C4A;
                }

                if ( malignancy > 0.0 ) {
                    log.trace("[Report] malignancy: {}, BI-RADS 임계값: {},{},{},{}", malignancy, c5Th, c4cTh, c4bTh, c4aTh);
                }

                this.category = category;
                this.commonText = category.toString();
                _create(width, height);


        }

        // A table cell shows even an empty badge, presumably so its column keeps its size;
        // elsewhere a non-positive score stays hidden.
        if ( malignancy > 0.0 ) {
            setVisible(true);
        }
        else if (isTableCell ) {
            setVisible(true);
        }

        textAlignment.addListener((ob, ov, nv) -> {
            setAlignment(rect, nv);
            setAlignment(rgn, nv);
            setAlignment(text, nv);
        });
    }


    /**
     * Shows a fixed BI-RADS category at table-cell size; unlike the score constructor, it never
     * hides the node.
     */
    public ShapeCategory(Enums.Category cat) {
        this.category = cat;
        this.displayMode = Enums.AIResultDisplayMode.BIRADs;
        _create(30, 20);

        textAlignment.addListener((ob, ov, nv) -> {
            setAlignment(rect, nv);
            setAlignment(rgn, nv);
            setAlignment(text, nv);
        });
    }

    /**
     * Safe to call again, because the children are cleared before being re-added.
     */
    protected void _create(double width, double height) {


        switch (displayMode) {
            case None:
                commonText = "";
                text.setText("");
                break;
            case Malignancy:
                // May be null when no score was given; the null case is handled again below, where
                // the fill is chosen.
                commonText = malignancy;
                text.setText(malignancy);
                text.setTextFill(Color.BLACK);
                break;
            case BenignMalignant:
                commonText = bm.toString();
                text.setText(bm.toString());
                break;
            default:
                commonText = category.toString();
                text.setText(category.toString());
                break;
        }

        text.setTextAlignment(TextAlignment.CENTER);
        text.setAlignment(Pos.CENTER);

        text.setPrefWidth(width);
        dropShadow.setOffsetX(0);
        dropShadow.setOffsetY(0);

        dropShadow.setRadius(1);
        dropShadow.setSpread(0.5);
        dropShadow.setColor(Color.WHITE);

        text.setEffect(dropShadow);
        text.setCache(true);

        rect.setWidth(width);
        rect.setHeight(height);

        // Rounding scales with the badge, so a 40x30 badge gets arcs of 20 by 21.
        rect.setArcWidth(width * 0.5);
        rect.setArcHeight(height * 0.7);

        switch (displayMode) {
            case None:
                break;
            case Malignancy:
                // The threshold is on the percent scale, because the stored string was already
                // multiplied by 100.
                final double threshold = Config.getInstance().getDouble("bus/clinicaltrial/malignancythreshold", 50.0);
                if (malignancy != null) {
                    try {
                        // String에서 %를 제거하고 double 파싱
                        String malStr = malignancy.replace("%", "");
                        // "73.4%" parses to 73.4, and with the default threshold of 50 this gives
                        // a GRAY fill; 42.0 would give LIGHTGRAY.
                        double dMalignancy = Double.parseDouble(malStr);

                        boolean isMalignancyOverThreshold = threshold < dMalignancy;
                        Color malCol = isMalignancyOverThreshold ? Color.GRAY : Color.LIGHTGRAY;
                        rect.setFill(malCol);
                    } catch (NumberFormatException e) {
                        // 숫자가 아닌 경우 기본 색상 설정
                        log.warn("[Report] malignancy 값 파싱 실패: {}", malignancy);
                        rect.setFill(Color.LIGHTGRAY);
                    }
                } else {
                    // No score: the rectangle is invisible, leaving only the empty label.
                    rect.setFill(Color.TRANSPARENT);
                }
                break;
            case BenignMalignant:
                rect.setFill(bm.getColor());
                break;
            default:
                rect.setFill(category.getColor());
                break;
        }

        // The label's bounds are read after its text is set, so the region matches the text
        // height.
        rgn.setPrefSize(width, text.getBoundsInLocal().getHeight());
        rgn.setMaxSize(width, text.getBoundsInLocal().getHeight());

        switch (displayMode) {
            case None:
                break;
            case Malignancy:
                rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
                break;
            case BenignMalignant:
                // A black border outlines a badge whose fill would not stand out. The colors are
                // compared by reference, so only null or the WHITE and TRANSPARENT constants
                // trigger it.
                if ((bm.getColor() == null || bm.getColor() == Color.WHITE) || (bm.getColor() == Color.TRANSPARENT)) {
                    rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: black;");
                } else {
                    rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
                }
                break;
            default:
                if ((category.getColor() == null || category.getColor() == Color.WHITE) || (category.getColor() == Color.TRANSPARENT)) {
                    rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: black;");
                } else {
                    rgn.setStyle("-fx-border-style: solid; -fx-border-width: 0.2; -fx-border-color: transparent;");
                }
                break;
        }

        if (displayMode == Enums.AIResultDisplayMode.BIRADs || displayMode == Enums.AIResultDisplayMode.BenignMalignant) {
            // 항상 배경색과 대비되는 글씨 색상 적용
            applyContrastTextColor();
        }

        // Later children are drawn on top, so the label sits over the border region, which sits
        // over the rectangle.
        getChildren().clear();
        getChildren().addAll(rect, rgn, text);


        setAlignment(rect, textAlignment.get());
        setAlignment(rgn, textAlignment.get());
        setAlignment(text, textAlignment.get());

    }

    /**
     * In the BI-RADS and benign/malignant modes, selection is ignored and the text keeps its
     * background contrast; in the other modes, white text on a black shadow marks the selected
     * state.
     */
    public void setIsSelected(Boolean isSelected) {
        if (this.displayMode==Enums.AIResultDisplayMode.BIRADs || this.displayMode==Enums.AIResultDisplayMode.BenignMalignant) {
            // 항상 대비 텍스트 색상 유지 , 테이블 선택 여부와 무관하게 배경색 기반 대비색
            applyContrastTextColor();
        }
        else {
            // In these modes isSelected is unboxed, so a null value throws here.
            text.setTextFill(isSelected.booleanValue() ? Color.WHITE : Color.BLACK);
            dropShadow.setColor(isSelected.booleanValue() ? Color.BLACK : Color.WHITE);
        }

    }

    // 내부: 배경색과 대비되는 텍스트/음영 색상 적용
    private void applyContrastTextColor() {
        // The shadow takes the opposite of the text color, giving a halo that keeps the letters
        // legible.
        Color bg = backgroundColor();
        Color txt = contrastTextColor(bg);
        text.setTextFill(txt);
        // 대비되는 색을 드롭 섀도우에도 반영(가독성 강화)
        dropShadow.setColor(txt == Color.WHITE ? Color.BLACK : Color.WHITE);
    }

    // 내부: 배경색 추출
    private Color backgroundColor() {
        // The two category modes take the enum's color, which can differ from the rectangle fill;
        // the other modes read the fill that _create set.
        switch (displayMode) {
            case BenignMalignant:
                return bm != null ? bm.getColor() : null;
            case BIRADs:
                return category != null ? category.getColor() : null;
            default:
                // Malignancy 등에서 rect를 사용하는 경우
                if (rect != null && rect.getFill() instanceof Color) {
                    return (Color) rect.getFill();
                }
                return null;
        }
    }

    // 배경색에 대한 대비 결정 (밝기 0.6 미만이면 흰색 텍스트)
    static Color contrastTextColor(Color bg) {
        if (bg == null) return Color.BLACK;
        // Weighted luminance using the standard 0.299/0.587/0.114 factors: pure red gives 0.299
        // and gets white text, while yellow gives 0.886 and gets black.
        double lum = 0.299 * bg.getRed() + 0.587 * bg.getGreen() + 0.114 * bg.getBlue();
        return (lum < 0.6) ? Color.WHITE : Color.BLACK;
    }

    // 표시용 공통 텍스트 반환
    public String getCommonText() {
        // Returns "" in the None mode, null in the Malignancy mode without a score, and otherwise
        // the category name or the percentage.
        return commonText;
    }




}
