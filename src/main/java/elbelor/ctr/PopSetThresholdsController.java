/*
 * Backs a JavaFX settings screen for diagnosis thresholds: it loads each value from the Config
 * singleton into either a slider paired with a text field or a Double spinner, keeps each slider
 * and its text field in step, and writes values back through Config.setString. initialize runs
 * once after FXML injection and calls one setup method per section. Each section wires its own
 * default button, which reads Config.getStringDefault, and its own save button, which sets that
 * section's keys and then calls SaveAsync. Spinner groups keep a strict order through value
 * listeners that write the previous value back when a change breaks the order. For embedding,
 * getContentScrollPane, hideEmbeddedActionButtons, addInputChangeListener and applyAllToConfig let
 * a host show the form, hide per-section saving, react to edits and push every value into Config
 * without saving. Help buttons share a single open popup, tracked in two fields.
 */
package elbelor.ctr;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import elbelor.cmn.Config;
import elbelor.cmn.I18nUtil;
import elbelor.fx.MyFxSceneController;
import elbelor.util.core.NumberUtil;

/**
 * Apart from the help popup fields, all state lives in the injected controls, and Config is
 * fetched through getInstance at each use rather than held in a field.
 */
public class PopSetThresholdsController extends MyFxSceneController {

    /**
     * 임계값 전체 저장 대상 Config 키 목록.
     */
    public static final String[] THRESHOLD_KEYS = {
            "bus/diagnosis/benignormalignant/malignancy",
            "bus/diagnosis/birads/C5",
            "bus/diagnosis/birads/C4C",
            "bus/diagnosis/birads/C4B",
            "bus/diagnosis/birads/C4A",
            "bus/diagnosis/echopattern/anechoic",
            "bus/diagnosis/echopattern/hypoechoic",
            "bus/diagnosis/echopattern/isoechoic",
            "bus/diagnosis/shape/irregular",
            "bus/diagnosis/shape/ovality",
            "bus/diagnosis/orientation/sizeratio",
            "bus/diagnosis/margin/sharpness",
            "bus/diagnosis/margin/lobulatecount",
            "bus/diagnosis/margin/angularcount",
            "bus/diagnosis/margin/spicularcount",
            "bus/diagnosis/lesionboundary/halointensity"
    };

    /**
     * Wraps the whole form; initialize sets fit-to-width on it and getContentScrollPane hands this
     * same node to an embedding host.
     */
    @FXML ScrollPane fxScrollPane;

    // 악성도 관련 UI 컨트롤
    @FXML Slider fxMalignancySlider;
    /**
     * In each slider section the slider listener writes the text, and the Enter and focus-loss
     * handlers write the slider, so the user can edit either control.
     */
    @FXML TextField fxMalignancyTextField;
    @FXML Button fxMalignancyDefaultBtn;
    @FXML Button fxMalignancySaveBtn;

    // BI-RADS 관련 UI 컨트롤
    @FXML Spinner<Double> C5;
    /**
     * The four BI-RADS spinners must stay strictly descending, C5 > C4C > C4B > C4A, each within
     * 0.01 to 0.99; setBiRadsThresholds installs the listeners that hold this order.
     */
    @FXML Spinner<Double> C4C;
    @FXML Spinner<Double> C4B;
    @FXML Spinner<Double> C4A;
    @FXML Button fxBiRadsDefaultBtn;
    @FXML Button fxBiRadsSaveBtn;

    // 에코 패턴 관련 UI 컨트롤
    @FXML Spinner<Double> fxAnEchoic;
    /**
     * The echo spinners are ordered the other way, strictly ascending from anechoic to hypoechoic
     * to isoechoic, each within 0.01 to 2.00.
     */
    @FXML Spinner<Double> fxHypoEchoic;
    @FXML Spinner<Double> fxIsoEchoic;
    @FXML Button fxEchoPatternDefaultBtn;
    @FXML Button fxEchoPatternSaveBtn;

    // 형태 관련 UI 컨트롤
    @FXML Slider fxIrregularitySlider;
    /**
     * Both shape sliders span 0 to 1; only the max is set in code, and the min is the Slider
     * default of 0.
     */
    @FXML Slider fxOvalitySlider;
    @FXML TextField fxIrregularityTextField;
    @FXML TextField fxOvalityTextField;
    @FXML Button fxShapeDefaultBtn;
    @FXML Button fxShapeSaveBtn;

    // 방향 관련 UI 컨트롤
    @FXML Slider fxSizeRatioSlider;
    /**
     * Spans 0 to 5, the only decimal slider whose range goes above 1.
     */
    @FXML TextField fxSizeRatioTextField;
    @FXML Button fxOrientationDefaultBtn;
    @FXML Button fxOrientationSaveBtn;

    // 경계 관련 UI 컨트롤
    @FXML Slider fxSharpnessSlider;
    /**
     * The margin sliders hold whole numbers: sharpness spans 0 to 100, the three counts span 0 to
     * 10, and their text is shown without decimals.
     */
    @FXML TextField fxSharpnessTextField;
    @FXML Slider fxLobulateCountSlider;
    @FXML TextField fxLobulateCountTextField;
    @FXML Slider fxAngularCountSlider;
    @FXML TextField fxAngularCountTextField;
    @FXML Slider fxSpicularCountSlider;
    @FXML TextField fxSpicularCountTextField;
    @FXML Button fxMarginDefaultBtn;
    @FXML Button fxMarginSaveBtn;

    // 병변 경계 관련 UI 컨트롤
    @FXML Slider fxHaloIntensitySlider;
    @FXML TextField fxHaloIntensityTextField;
    @FXML Button fxLesionBoundaryDefaultBtn;
    @FXML Button fxLesionBoundarySaveBtn;

    /**
     * In a standalone window this closes the stage; hideEmbeddedActionButtons hides it together
     * with the section save buttons.
     */
    @FXML Button fxCloseBtn;

    // 연관 관계 정보 (항상 표시되는 짧은 정보 텍스트)
    @FXML Label fxRelationInfo;

    // 개별 항목 설명 Help 버튼 (클릭 시 toggle popup)
    @FXML Button fxHelpMalignancy;
    /**
     * Each help button is tied to one i18n key in initializeHelpButtons; a button the FXML left
     * null is skipped by bindHelpButton.
     */
    @FXML Button fxHelpC5;
    @FXML Button fxHelpC4C;
    @FXML Button fxHelpC4B;
    @FXML Button fxHelpC4A;
    @FXML Button fxHelpIsoEchoic;
    @FXML Button fxHelpHypoEchoic;
    @FXML Button fxHelpAnEchoic;
    @FXML Button fxHelpIrregularity;
    @FXML Button fxHelpOvality;
    @FXML Button fxHelpSizeRatio;
    @FXML Button fxHelpSharpness;
    @FXML Button fxHelpLobulateCount;
    @FXML Button fxHelpAngularCount;
    @FXML Button fxHelpSpicularCount;
    @FXML Button fxHelpHaloIntensity;

    // 현재 열린 popup 참조 (하나씩만 표시하도록 관리)
    private Popup activeHelpPopup = null;
    // 현재 popup이 연결된 버튼 (같은 버튼 재클릭 시 toggle 닫기)
    private Button activeHelpButton = null;

    /**
     * Help 버튼에 클릭 popup 을 등록하고 연관 관계 정보 텍스트를 설정.
     */
    private void initializeHelpButtons() {
        // The text for a key is looked up only when its popup opens, so each click reads the
        // current I18nUtil value.
        bindHelpButton(fxHelpMalignancy, "thresholds.tooltip.malignancy");
        bindHelpButton(fxHelpC5, "thresholds.tooltip.birads.c5");
        bindHelpButton(fxHelpC4C, "thresholds.tooltip.birads.c4c");
        bindHelpButton(fxHelpC4B, "thresholds.tooltip.birads.c4b");
        bindHelpButton(fxHelpC4A, "thresholds.tooltip.birads.c4a");
        bindHelpButton(fxHelpIsoEchoic, "thresholds.tooltip.echo.isoechoic");
        bindHelpButton(fxHelpHypoEchoic, "thresholds.tooltip.echo.hypoechoic");
        bindHelpButton(fxHelpAnEchoic, "thresholds.tooltip.echo.anechoic");
        bindHelpButton(fxHelpIrregularity, "thresholds.tooltip.shape.irregularity");
        bindHelpButton(fxHelpOvality, "thresholds.tooltip.shape.ovality");
        bindHelpButton(fxHelpSizeRatio, "thresholds.tooltip.orientation.sizeratio");
        bindHelpButton(fxHelpSharpness, "thresholds.tooltip.margin.sharpness");
        bindHelpButton(fxHelpLobulateCount, "thresholds.tooltip.margin.lobulate");
        bindHelpButton(fxHelpAngularCount, "thresholds.tooltip.margin.angular");
        bindHelpButton(fxHelpSpicularCount, "thresholds.tooltip.margin.spicular");
        bindHelpButton(fxHelpHaloIntensity, "thresholds.tooltip.lesion.halo");

        // The null check lets the screen load when the FXML has no relation label.
        if (fxRelationInfo != null) {
            fxRelationInfo.setText(I18nUtil.get("thresholds.relation.info"));
        }
    }

    /**
     * 단일 Help 버튼에 대해 클릭 시 popup description 표시 등록.
     */
    private void bindHelpButton(Button button, String i18nKey) {
        // A null button is skipped instead of failing, because initializeHelpButtons calls this
        // for all sixteen help fields whatever the FXML injected.
        if (button == null) return;
        // The lambda captures both the button and the key, so toggleHelpPopup knows which button
        // was clicked and which text to show.
        button.setOnAction(e -> toggleHelpPopup(button, i18nKey));
    }

    /**
     * Help 버튼 클릭 시 popup toggle 처리.
     * - 같은 버튼이 이미 popup 보유: 다시 클릭 시 닫기
     * - 다른 버튼: 기존 popup 닫고 새 popup 열기
     */
    private void toggleHelpPopup(Button button, String i18nKey) {
        // A second click on the button that owns the open popup only closes it; the check compares
        // object identity, and each help button is a separate node.
        if (activeHelpPopup != null && activeHelpButton == button) {
            closeActiveHelpPopup();
            return;
        }

        // A popup belonging to another button is hidden before the new one is built, so at most
        // one help popup is open at a time.
        closeActiveHelpPopup();

        // Popup 내부 description Label
        Label descLabel = new Label(I18nUtil.get(i18nKey));
        // Wrapping at 220 pixels keeps long translated texts inside the 240-pixel container, which
        // adds 9 pixels of padding on each side: 220 + 18 = 238.
        descLabel.setWrapText(true);
        descLabel.setMaxWidth(220);
        descLabel.setStyle("-fx-font-size: 11px;");

        // popup 컨테이너
        VBox container = new VBox(descLabel);
        container.setMaxWidth(240);
        container.setPadding(new Insets(7, 9, 7, 9));
        // The background and border use the looked-up colors -fx-background and -fx-box-border
        // from the default stylesheet, and the drop shadow sets the popup apart from the form.
        container.setStyle("-fx-background-color: -fx-background;"
                + " -fx-border-color: -fx-box-border;"
                + " -fx-border-width: 1px;"
                + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 5, 0, 0, 2);");

        Popup popup = new Popup();
        // Auto-hide closes the popup when the user clicks elsewhere; that path goes through the
        // onHidden handler below, not through closeActiveHelpPopup.
        popup.setAutoHide(true);
        popup.getContent().add(container);

        // popup 닫힘 시 참조 cleanup
        popup.setOnHidden(ev -> {
            // The fields are cleared only while this popup is still the active one, so an older
            // popup that hides after a newer one has opened does not erase the newer references.
            if (activeHelpPopup == popup) {
                activeHelpPopup = null;
                activeHelpButton = null;
            }
        });

        // 버튼 왼쪽 아래에 위치
        double screenX = button.localToScreen(0, 0).getX();
        // localToScreen(0, 0) gives the button's top-left corner in screen coordinates; adding the
        // height plus 2 puts the popup just under the bottom edge. For example, a button at y=300
        // with height 24 gives y=326.
        double screenY = button.localToScreen(0, 0).getY() + button.getHeight() + 2;

        popup.show(button, screenX, screenY);
        // The references are stored after show, so the next click on the same button finds this
        // popup and closes it.
        activeHelpPopup = popup;
        activeHelpButton = button;
    }

    /**
     * 활성 popup 닫기 (없으면 noop).
     */
    private void closeActiveHelpPopup() {
        // hide() fires onHidden, which already clears both fields while this popup is active; the
        // explicit resets clear them here without relying on that handler.
        if (activeHelpPopup != null) {
            activeHelpPopup.hide();
            activeHelpPopup = null;
            activeHelpButton = null;
        }
    }

    /**
     * UI 컨트롤의 텍스트를 i18n으로 로드
     */
    private void initializeUITexts() {
        // Every section shares the same two labels, thresholds.default and thresholds.save; each
        // button is null-checked before its text is set.
        if (fxMalignancyDefaultBtn != null) fxMalignancyDefaultBtn.setText(I18nUtil.get("thresholds.default"));
        if (fxMalignancySaveBtn != null) fxMalignancySaveBtn.setText(I18nUtil.get("thresholds.save"));
        if (fxBiRadsDefaultBtn != null) fxBiRadsDefaultBtn.setText(I18nUtil.get("thresholds.default"));
        if (fxBiRadsSaveBtn != null) fxBiRadsSaveBtn.setText(I18nUtil.get("thresholds.save"));
        if (fxEchoPatternDefaultBtn != null) fxEchoPatternDefaultBtn.setText(I18nUtil.get("thresholds.default"));
        if (fxEchoPatternSaveBtn != null) fxEchoPatternSaveBtn.setText(I18nUtil.get("thresholds.save"));
        if (fxShapeDefaultBtn != null) fxShapeDefaultBtn.setText(I18nUtil.get("thresholds.default"));
        if (fxShapeSaveBtn != null) fxShapeSaveBtn.setText(I18nUtil.get("thresholds.save"));
        if (fxOrientationDefaultBtn != null) fxOrientationDefaultBtn.setText(I18nUtil.get("thresholds.default"));
        if (fxOrientationSaveBtn != null) fxOrientationSaveBtn.setText(I18nUtil.get("thresholds.save"));
        if (fxMarginDefaultBtn != null) fxMarginDefaultBtn.setText(I18nUtil.get("thresholds.default"));
        if (fxMarginSaveBtn != null) fxMarginSaveBtn.setText(I18nUtil.get("thresholds.save"));
        if (fxLesionBoundaryDefaultBtn != null) fxLesionBoundaryDefaultBtn.setText(I18nUtil.get("thresholds.default"));
        if (fxLesionBoundarySaveBtn != null) fxLesionBoundarySaveBtn.setText(I18nUtil.get("thresholds.save"));
        if (fxCloseBtn != null) fxCloseBtn.setText(I18nUtil.get("common.close"));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // UI 텍스트를 i18n으로 로드
        initializeUITexts();
        // Help 버튼 toggle popup 설정 등록
        initializeHelpButtons();
        // Fit-to-width resizes the content to the viewport width, so the form scrolls vertically.
        fxScrollPane.setFitToWidth(true);
        // Each section setup reads its current values from Config and wires its own default and
        // save buttons; no section touches another section's controls.
        setMalignancyThreshold();
        setBiRadsThresholds();
        setEchoPatternThresholds();
        setShapeThresholds();
        setOrientationThresholds();
        setMarginThresholds();
        setLesionBoundaryThresholds();
        // getStage is inherited from MyFxSceneController; this handler only closes the window and
        // writes nothing to Config.
        fxCloseBtn.setOnAction(e -> getStage().close());
    }

    /**
     * 악성도 임계값 설정
     */
    private void setMalignancyThreshold() {
        // 악성도 설정
        String malignancy = Config.getInstance().getString("bus/diagnosis/benignormalignant/malignancy");
        // The field shows the stored string exactly as returned, because the slider's text
        // listener is attached only later. For example, a stored "0.500" stays "0.500" until the
        // slider moves.
        fxMalignancyTextField.setText(malignancy);
        fxMalignancySlider.setValue(NumberUtil.safeCastDouble(malignancy));
        fxMalignancySlider.setMax(1.0);
        fxMalignancySlider.setMin(0.0);
        // Every slider change rewrites the text with at most two decimals, for example 0.456
        // becomes "0.46" and 1.0 becomes "1". DecimalFormat rounds half-even and always uses a
        // dot as the decimal separator.
        fxMalignancySlider.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
            fxMalignancyTextField.setText(df.format((Number) newValue));
        });
        // Enter commits the typed text to the slider, and the slider listener then rewrites the
        // field in two-decimal form. For example, "0.333" becomes 0.333 on the slider and "0.33"
        // in the field.
        fxMalignancyTextField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxMalignancySlider.setValue(NumberUtil.safeCastDouble(fxMalignancyTextField.getText()));
                // The listener's setText can move the caret, so the caret is placed at the end of
                // whatever text the field now holds.
                fxMalignancyTextField.positionCaret(fxMalignancyTextField.getText().length());
            }
        });
        // Leaving the field commits the text the same way Enter does. If the parsed value equals
        // the slider's current value, no change event fires and the text stays as typed; for
        // example, "0.50" against a slider at 0.5 stays "0.50".
        fxMalignancyTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxMalignancySlider.setValue(NumberUtil.safeCastDouble(fxMalignancyTextField.getText()));
            }
        });
        // The default is read on each click. The text is set first and the slider second, so if
        // the slider value changes its listener replaces the text with the formatted value.
        fxMalignancyDefaultBtn.setOnAction((e) -> {
            String malignancyDefault = Config.getInstance().getStringDefault("bus/diagnosis/benignormalignant/malignancy");
            if (malignancyDefault != null) {
                fxMalignancyTextField.setText(malignancyDefault);
                fxMalignancySlider.setValue(NumberUtil.safeCastDouble(malignancyDefault));
            } else {
                log.warn("[Config] 임계값 기본값 조회 결과가 null");
            }
        });

        // Config receives the field's current text, not the slider value, under the key it was
        // loaded from; SaveAsync is called after the key is set.
        fxMalignancySaveBtn.setOnAction((event) -> {
            if (fxMalignancyTextField.getText() != null) {
                Config.getInstance().setString("bus/diagnosis/benignormalignant/malignancy", fxMalignancyTextField.getText());
                Config.getInstance().SaveAsync();
            } else {
                log.warn("[Config] 임계값 텍스트 필드 값이 null — 저장 건너뜀");
            }
        });
    }

    /**
     * BI-RADS 임계값 설정
     */
    private void setBiRadsThresholds() {

        // BI-RADS 설정
        SpinnerValueFactory.DoubleSpinnerValueFactory c5Vf =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99,
                        NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C5")), 0.01);
        // Each factory starts from the stored value with a step of 0.01 inside 0.01 to 0.99, and
        // each spinner's order listener is attached right after its factory.
        C5.setValueFactory(c5Vf);
        // C5 must stay strictly above C4C. A change to a value at or below C4C is undone by
        // writing oldValue back, which fires this listener again with the restored value, and that
        // value passes. For example, with C4C at 0.70, stepping C5 down from 0.71 to 0.70 reverts
        // it to 0.71.
        C5.valueProperty().addListener( (observable, oldValue, newValue) -> {
            if (newValue <= C4C.getValue()) {
                C5.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory c4cVf =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99,
                        NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4C")), 0.01);
        C4C.setValueFactory(c4cVf);
        // C4C is bounded on both sides, below C5 and above C4B; each check tests the new value,
        // and either failure writes oldValue back.
        C4C.valueProperty().addListener( (observable, oldValue, newValue) -> {
            if (newValue >= C5.getValue()) {
                C4C.getValueFactory().setValue(oldValue);
            }
            if (newValue <= C4B.getValue()) {
                C4C.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory c4bVf =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99,
                        NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4B")), 0.01);
        C4B.setValueFactory(c4bVf);
        // C4B follows the same two-sided rule, between C4C above and C4A below.
        C4B.valueProperty().addListener( (observable, oldValue, newValue) -> {
            if (newValue >= C4C.getValue()) {
                C4B.getValueFactory().setValue(oldValue);
            }
            if (newValue <= C4A.getValue()) {
                C4B.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory c4aVf =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 0.99,
                        NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/birads/C4A")), 0.01);
        C4A.setValueFactory(c4aVf);
        // C4A is the lowest tier, so it only has to stay below C4B.
        C4A.valueProperty().addListener( (observable, oldValue, newValue) -> {
            if (newValue >= C4B.getValue()) {
                C4A.getValueFactory().setValue(oldValue);
            }
        });

        // 기본값은 핸들러 등록 전에 미리 조회
        double c5Default =
                NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/birads/C5"));
        double c4cDefault =
                NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/birads/C4C"));
        double c4bDefault =
                NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/birads/C4B"));
        double c4aDefault =
                NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/birads/C4A"));
        // The four defaults were fetched before this handler was created, so every click reuses
        // those numbers without asking Config again.
        fxBiRadsDefaultBtn.setOnAction(e -> {
            // 순서 제약 리스너가 되돌린 값까지 반영되도록 반복 설정
            for (int i = 0; i < 4; i++) {
                // Repeating the four setters lets spinners that were blocked by stale neighbours
                // succeed on a later pass. For example, with current values 0.9/0.8/0.7/0.6 and
                // defaults 0.5/0.4/0.3/0.2 for C5/C4C/C4B/C4A, pass 1 accepts only C4A, pass 2
                // C4B, pass 3 C4C and pass 4 C5.
                c5Vf.setValue(c5Default);
                c4cVf.setValue(c4cDefault);
                c4bVf.setValue(c4bDefault);
                c4aVf.setValue(c4aDefault);
            }
        });

        fxBiRadsSaveBtn.setOnAction(e -> {
            // Each value is saved as Double.toString text, so 0.75 becomes "0.75"; all four keys
            // are set before the single SaveAsync call.
            Config.getInstance().setString("bus/diagnosis/birads/C5", C5.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/birads/C4C", C4C.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/birads/C4B", C4B.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/birads/C4A", C4A.getValue().toString());
            Config.getInstance().SaveAsync();
        });
    }

    /**
     * 에코 패턴 임계값 설정
     */
    private void setEchoPatternThresholds() {

        // 에코 패턴 설정
        SpinnerValueFactory.DoubleSpinnerValueFactory anEchoicVf =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 2.00,
                        NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/anechoic")), 0.01);
        // The echo spinners share a wider range, 0.01 to 2.00, with the same 0.01 step; their
        // order is ascending, the reverse of BI-RADS.
        fxAnEchoic.setValueFactory(anEchoicVf);
        // Anechoic must stay strictly below hypoechoic. For example, with hypoechoic at 0.40,
        // stepping anechoic from 0.39 to 0.40 is undone.
        fxAnEchoic.valueProperty().addListener( (observable, oldValue, newValue) -> {
            if (newValue >= fxHypoEchoic.getValue()) {
                fxAnEchoic.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory hypoEchoicVf =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 2.00,
                        NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/hypoechoic")), 0.01);
        fxHypoEchoic.setValueFactory(hypoEchoicVf);
        // Hypoechoic sits between the other two and writes oldValue back if either bound is
        // broken.
        fxHypoEchoic.valueProperty().addListener( (observable, oldValue, newValue) -> {
            if (newValue <= fxAnEchoic.getValue()) {
                fxHypoEchoic.getValueFactory().setValue(oldValue);
            }
            if (newValue >= fxIsoEchoic.getValue()) {
                fxHypoEchoic.getValueFactory().setValue(oldValue);
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory isoEchoicVf =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 2.00,
                        NumberUtil.safeCastDouble(Config.getInstance().getString("bus/diagnosis/echopattern/isoechoic")), 0.01);
        fxIsoEchoic.setValueFactory(isoEchoicVf);
        // Isoechoic only has to stay above hypoechoic.
        fxIsoEchoic.valueProperty().addListener( (observable, oldValue, newValue) -> {
            if (newValue <= fxHypoEchoic.getValue()) {
                fxIsoEchoic.getValueFactory().setValue(oldValue);
            }
        });

        // 기본값은 핸들러 등록 전에 미리 조회
        double anEchoicDefault =
                NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/echopattern/anechoic"));
        double hypoEchoicDefault =
                NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/echopattern/hypoechoic"));
        double isoEchoicDefault =
                NumberUtil.safeCastDouble(Config.getInstance().getStringDefault("bus/diagnosis/echopattern/isoechoic"));
        // The defaults captured during setup are reused on every click.
        fxEchoPatternDefaultBtn.setOnAction(e -> {
            // 순서 제약 리스너가 되돌린 값까지 반영되도록 반복 설정
            for (int i = 0; i < 3; i++) {
                // Three passes cover three chained spinners. For example, with current values
                // 0.1/0.2/0.3 and defaults 0.5/0.6/0.7 for anechoic/hypoechoic/isoechoic, pass 1
                // accepts only isoechoic, pass 2 hypoechoic and pass 3 anechoic.
                anEchoicVf.setValue(anEchoicDefault);
                hypoEchoicVf.setValue(hypoEchoicDefault);
                isoEchoicVf.setValue(isoEchoicDefault);
            }
        });

        fxEchoPatternSaveBtn.setOnAction(e -> {
            // Uses the same conversion as BI-RADS, Double.toString of each spinner value, and sets
            // all three keys before one SaveAsync.
            Config.getInstance().setString("bus/diagnosis/echopattern/anechoic", fxAnEchoic.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/echopattern/hypoechoic", fxHypoEchoic.getValue().toString());
            Config.getInstance().setString("bus/diagnosis/echopattern/isoechoic", fxIsoEchoic.getValue().toString());
            Config.getInstance().SaveAsync();
        });
    }

    /**
     * 형태 임계값 설정
     */
    private void setShapeThresholds() {
        // 형태 설정 - 불규칙성
        String irregularity = Config.getInstance().getString("bus/diagnosis/shape/irregular");
        // Loaded like the malignancy pair: the text listener is added after the initial setValue,
        // so the stored string appears unformatted at first.
        fxIrregularityTextField.setText(irregularity);
        fxIrregularitySlider.setValue(NumberUtil.safeCastDouble(irregularity));
        // Only the max is narrowed here; the min stays at the Slider default of 0, giving a range
        // of 0 to 1.
        fxIrregularitySlider.setMax(1.0);
        fxIrregularitySlider.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            // Uses the same root-locale two-decimal format as the other decimal sliders; for
            // example, 0.125 is shown as "0.12".
            DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
            fxIrregularityTextField.setText(df.format((Number) newValue));
        });
        // Enter and focus loss both push the parsed text into the slider, and the slider listener
        // rewrites the text only when the value actually changed.
        fxIrregularityTextField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxIrregularitySlider.setValue(NumberUtil.safeCastDouble(fxIrregularityTextField.getText()));
                fxIrregularityTextField.positionCaret(fxIrregularityTextField.getText().length());
            }
        });
        fxIrregularityTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxIrregularitySlider.setValue(NumberUtil.safeCastDouble(fxIrregularityTextField.getText()));
            }
        });

        // 형태 설정 - 타원성
        String ovality = Config.getInstance().getString("bus/diagnosis/shape/ovality");
        // Ovality repeats the irregularity wiring with its own key and controls.
        fxOvalityTextField.setText(ovality);
        fxOvalitySlider.setValue(NumberUtil.safeCastDouble(ovality));
        fxOvalitySlider.setMax(1.0);
        fxOvalitySlider.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
            fxOvalityTextField.setText(df.format((Number) newValue));
        });
        fxOvalityTextField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxOvalitySlider.setValue(NumberUtil.safeCastDouble(fxOvalityTextField.getText()));
                fxOvalityTextField.positionCaret(fxOvalityTextField.getText().length());
            }
        });
        fxOvalityTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxOvalitySlider.setValue(NumberUtil.safeCastDouble(fxOvalityTextField.getText()));
            }
        });

        // Both defaults must be present; if either is null, neither pair is changed and only a
        // warning is logged.
        fxShapeDefaultBtn.setOnAction((e) -> {
            String irregularityDefault = Config.getInstance().getStringDefault("bus/diagnosis/shape/irregular");
            String ovalityDefault = Config.getInstance().getStringDefault("bus/diagnosis/shape/ovality");
            if (irregularityDefault != null && ovalityDefault != null) {
                fxIrregularityTextField.setText(irregularityDefault);
                fxOvalityTextField.setText(ovalityDefault);
                fxIrregularitySlider.setValue(NumberUtil.safeCastDouble(irregularityDefault));
                fxOvalitySlider.setValue(NumberUtil.safeCastDouble(ovalityDefault));
            } else {
                log.warn("[Config] 임계값 기본값 조회 결과가 null");
            }
        });

        // Saves only when both texts are non-null, setting both keys before a single SaveAsync.
        fxShapeSaveBtn.setOnAction((event) -> {
            if (fxIrregularityTextField.getText() != null && fxOvalityTextField.getText() != null) {
                Config.getInstance().setString("bus/diagnosis/shape/irregular", fxIrregularityTextField.getText());
                Config.getInstance().setString("bus/diagnosis/shape/ovality", fxOvalityTextField.getText());
                Config.getInstance().SaveAsync();
            } else {
                log.warn("[Config] 임계값 텍스트 필드 값이 null — 저장 건너뜀");
            }
        });
    }

    /**
     * 방향 임계값 설정
     */
    private void setOrientationThresholds() {

        // 방향 설정
        String sizeRatio = Config.getInstance().getString("bus/diagnosis/orientation/sizeratio");
        // Loaded verbatim like the other slider pairs; the 0 to 5 range allows ratios above 1.
        fxSizeRatioTextField.setText(sizeRatio);
        fxSizeRatioSlider.setValue(NumberUtil.safeCastDouble(sizeRatio));
        fxSizeRatioSlider.setMax(5.0);
        fxSizeRatioSlider.setMin(0.0);
        fxSizeRatioSlider.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            // Trailing zeros are dropped by the "#.##" pattern, so 3.0 shows as "3" and 1.50 as
            // "1.5".
            DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
            fxSizeRatioTextField.setText(df.format((Number) newValue));
        });
        fxSizeRatioTextField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                // The typed text is parsed as a double, so a value like "1.25" keeps its fraction
                // on the slider.
                fxSizeRatioSlider.setValue(NumberUtil.safeCastDouble(fxSizeRatioTextField.getText()));
                fxSizeRatioTextField.positionCaret(fxSizeRatioTextField.getText().length());
            }
        });
        fxSizeRatioTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxSizeRatioSlider.setValue(NumberUtil.safeCastDouble(fxSizeRatioTextField.getText()));
            }
        });

        // A null default leaves both controls unchanged and logs a warning.
        fxOrientationDefaultBtn.setOnAction((e) -> {
            String sizeRatioDefault = Config.getInstance().getStringDefault("bus/diagnosis/orientation/sizeratio");
            if (sizeRatioDefault != null) {
                fxSizeRatioTextField.setText(sizeRatioDefault);
                fxSizeRatioSlider.setValue(NumberUtil.safeCastDouble(sizeRatioDefault));
            } else {
                log.warn("[Config] 임계값 기본값 조회 결과가 null");
            }
        });

        // Stores the field text, not the slider value, under the orientation key.
        fxOrientationSaveBtn.setOnAction((event) -> {
            if (fxSizeRatioTextField.getText() != null) {
                Config.getInstance().setString("bus/diagnosis/orientation/sizeratio", fxSizeRatioTextField.getText());
                Config.getInstance().SaveAsync();
            } else {
                log.warn("[Config] 임계값 텍스트 필드 값이 null — 저장 건너뜀");
            }
        });
    }

    /**
     * 경계 임계값 설정
     */
    private void setMarginThresholds() {

        // 경계 설정 - 선명도
        DecimalFormat df = new DecimalFormat("##");
        // The "##" formatter created above is shared by all four margin listeners. It prints no
        // fraction and rounds half-even, so dragging to 42.6 shows "43" and 42.5 shows "42".
        String sharpness = Config.getInstance().getString("bus/diagnosis/margin/sharpness");
        fxSharpnessTextField.setText(sharpness);
        // The margin sections read their values with safeCastInt, unlike the decimal sections, so
        // the slider starts on the integer NumberUtil gives for the stored text.
        fxSharpnessSlider.setValue(NumberUtil.safeCastInt(sharpness));
        // Sharpness spans 0 to 100; the three counts below span 0 to 10.
        fxSharpnessSlider.setMax(100.0);
        fxSharpnessSlider.setMin(0.0);
        fxSharpnessSlider.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            fxSharpnessTextField.setText(df.format((Number) newValue));
        });
        fxSharpnessTextField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Enter commits through safeCastInt, so the slider receives an integer, and its
                // listener then rewrites the text without decimals.
                fxSharpnessSlider.setValue(NumberUtil.safeCastInt(fxSharpnessTextField.getText()));
                fxSharpnessTextField.positionCaret(fxSharpnessTextField.getText().length());
            }
        });
        fxSharpnessTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxSharpnessSlider.setValue(NumberUtil.safeCastInt(fxSharpnessTextField.getText()));
            }
        });

        // 경계 설정 - 융기수
        String lobulateCount = Config.getInstance().getString("bus/diagnosis/margin/lobulatecount");
        // Lobulate count uses the same shared formatter and integer parsing as sharpness.
        fxLobulateCountTextField.setText(lobulateCount);
        fxLobulateCountSlider.setValue(NumberUtil.safeCastInt(lobulateCount));
        fxLobulateCountSlider.setMax(10.0);
        fxLobulateCountSlider.setMin(0.0);
        fxLobulateCountSlider.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            fxLobulateCountTextField.setText(df.format((Number) newValue));
        });
        fxLobulateCountTextField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxLobulateCountSlider.setValue(NumberUtil.safeCastInt(fxLobulateCountTextField.getText()));
                fxLobulateCountTextField.positionCaret(fxLobulateCountTextField.getText().length());
            }
        });
        fxLobulateCountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxLobulateCountSlider.setValue(NumberUtil.safeCastInt(fxLobulateCountTextField.getText()));
            }
        });

        // 경계 설정 - 각진수
        String angularCount = Config.getInstance().getString("bus/diagnosis/margin/angularcount");
        // Angular count has the same wiring, with its own key and controls.
        fxAngularCountTextField.setText(angularCount);
        fxAngularCountSlider.setValue(NumberUtil.safeCastInt(angularCount));
        fxAngularCountSlider.setMax(10.0);
        fxAngularCountSlider.setMin(0.0);
        fxAngularCountSlider.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            fxAngularCountTextField.setText(df.format((Number) newValue));
        });
        fxAngularCountTextField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxAngularCountSlider.setValue(NumberUtil.safeCastInt(fxAngularCountTextField.getText()));
                fxAngularCountTextField.positionCaret(fxAngularCountTextField.getText().length());
            }
        });
        fxAngularCountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxAngularCountSlider.setValue(NumberUtil.safeCastInt(fxAngularCountTextField.getText()));
            }
        });

        // 경계 설정 - 침습수
        String spicularCount = Config.getInstance().getString("bus/diagnosis/margin/spicularcount");
        // Spicular count has the same wiring, with its own key and controls.
        fxSpicularCountTextField.setText(spicularCount);
        fxSpicularCountSlider.setValue(NumberUtil.safeCastInt(spicularCount));
        fxSpicularCountSlider.setMax(10.0);
        fxSpicularCountSlider.setMin(0.0);
        fxSpicularCountSlider.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            fxSpicularCountTextField.setText(df.format((Number) newValue));
        });
        fxSpicularCountTextField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxSpicularCountSlider.setValue(NumberUtil.safeCastInt(fxSpicularCountTextField.getText()));
                fxSpicularCountTextField.positionCaret(fxSpicularCountTextField.getText().length());
            }
        });
        fxSpicularCountTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxSpicularCountSlider.setValue(NumberUtil.safeCastInt(fxSpicularCountTextField.getText()));
            }
        });

        // All four defaults are applied together. The texts are set first, then each slider from
        // the same string through safeCastDouble; a slider that actually moves rewrites its text
        // with the shared "##" formatter, so a default "3.0" would end as "3".
        fxMarginDefaultBtn.setOnAction((e) -> {
            String sharpnessDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/sharpness");
            String lobulateCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/lobulatecount");
            String angularCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/angularcount");
            String spicularCountDefault = Config.getInstance().getStringDefault("bus/diagnosis/margin/spicularcount");
            fxSharpnessTextField.setText(sharpnessDefault);
            fxLobulateCountTextField.setText(lobulateCountDefault);
            fxAngularCountTextField.setText(angularCountDefault);
            fxSpicularCountTextField.setText(spicularCountDefault);
            fxSharpnessSlider.setValue(NumberUtil.safeCastDouble(sharpnessDefault));
            fxLobulateCountSlider.setValue(NumberUtil.safeCastDouble(lobulateCountDefault));
            fxAngularCountSlider.setValue(NumberUtil.safeCastDouble(angularCountDefault));
            fxSpicularCountSlider.setValue(NumberUtil.safeCastDouble(spicularCountDefault));
        });

        // Writes the four texts exactly as displayed; this path does not pass them through
        // normalizeIntText, whereas applyAllToConfig does.
        fxMarginSaveBtn.setOnAction((event) -> {
            Config.getInstance().setString("bus/diagnosis/margin/sharpness", fxSharpnessTextField.getText());
            Config.getInstance().setString("bus/diagnosis/margin/lobulatecount", fxLobulateCountTextField.getText());
            Config.getInstance().setString("bus/diagnosis/margin/angularcount", fxAngularCountTextField.getText());
            Config.getInstance().setString("bus/diagnosis/margin/spicularcount", fxSpicularCountTextField.getText());
            Config.getInstance().SaveAsync();
        });
    }

    /**
     * 병변 경계 임계값 설정
     */
    private void setLesionBoundaryThresholds() {
        // 병변 경계 설정 - 헤일로 강도
        String haloIntensity = Config.getInstance().getString("bus/diagnosis/lesionboundary/halointensity");
        // Halo intensity uses the decimal wiring of the malignancy section: the initial text is
        // shown verbatim, the range is 0 to 1, and the text uses two-decimal root-locale
        // formatting.
        fxHaloIntensityTextField.setText(haloIntensity);
        fxHaloIntensitySlider.setValue(NumberUtil.safeCastDouble(haloIntensity));
        fxHaloIntensitySlider.setMax(1.0);
        fxHaloIntensitySlider.setMin(0.0);
        fxHaloIntensitySlider.valueProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
            fxHaloIntensityTextField.setText(df.format((Number) newValue));
        });
        fxHaloIntensityTextField.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                fxHaloIntensitySlider.setValue(NumberUtil.safeCastDouble(fxHaloIntensityTextField.getText()));
                fxHaloIntensityTextField.positionCaret(fxHaloIntensityTextField.getText().length());
            }
        });
        fxHaloIntensityTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                fxHaloIntensitySlider.setValue(NumberUtil.safeCastDouble(fxHaloIntensityTextField.getText()));
            }
        });

        // A null default is logged and otherwise ignored.
        fxLesionBoundaryDefaultBtn.setOnAction((e) -> {
            String haloIntensityDefault = Config.getInstance().getStringDefault("bus/diagnosis/lesionboundary/halointensity");
            if (haloIntensityDefault != null) {
                fxHaloIntensityTextField.setText(haloIntensityDefault);
                fxHaloIntensitySlider.setValue(NumberUtil.safeCastDouble(haloIntensityDefault));
            } else {
                log.warn("[Config] 임계값 기본값 조회 결과가 null");
            }
        });

        // Saves the field's raw text under the halo key.
        fxLesionBoundarySaveBtn.setOnAction((event) -> {
            if (fxHaloIntensityTextField.getText() != null) {
                Config.getInstance().setString("bus/diagnosis/lesionboundary/halointensity", fxHaloIntensityTextField.getText());
                Config.getInstance().SaveAsync();
            } else {
                log.warn("[Config] 임계값 텍스트 필드 값이 null — 저장 건너뜀");
            }
        });
    }

    /**
     * 현재 UI 값 전체를 Config에 반영한다 (파일 저장은 하지 않음).
     * 수집된 값이 없는 키는 경고 로그 후 건너뛰고 다른 키는 반영한다.
     */
    public void applyAllToConfig() {
        // Only sets values, with no SaveAsync call, so the caller decides when to persist.
        Config cfg = Config.getInstance();
        // The values are read from the controls by collectThresholdValues, keyed by the same
        // strings as THRESHOLD_KEYS.
        Map<String, String> values = collectThresholdValues();
        // Looping over THRESHOLD_KEYS rather than over the map fixes the write order and logs a
        // warning for any key the map lacks; keys that are in the map but not in the array are not
        // written.
        for (String key : THRESHOLD_KEYS) {
            String v = values.get(key);
            if (v != null) {
                cfg.setString(key, v);
            } else {
                // collectThresholdValues ↔ THRESHOLD_KEYS 불일치를 조용히 흡수하지 않고 표면화
                log.warn("[Config] 임계값 키 '{}' 에 수집된 값 없음 (THRESHOLD_KEYS/collectThresholdValues 불일치) — 건너뜀", key);
            }
        }
    }

    /**
     * 모든 임계값 컨트롤의 현재 값을 Config 키 → 문자열 맵으로 수집 (Config/I/O 없음).
     * 정수형 항목(margin 계열)은 normalizeIntText 로 "12.0" → "12" 정규화.
     * 텍스트 필드 값이 null 인 경우 해당 키는 맵에서 생략한다.
     *
     * @return Config 키 → 값 맵, null 값을 가진 TextField 대응 키는 생략
     */
    private Map<String, String> collectThresholdValues() {
        // LinkedHashMap keeps insertion order, which follows the section order of the screen and
        // of THRESHOLD_KEYS.
        Map<String, String> m = new LinkedHashMap<>();

        // 악성도 (TextField 값)
        putIfNotNull(m, "bus/diagnosis/benignormalignant/malignancy", fxMalignancyTextField.getText());

        // BI-RADS (C5/C4C/C4B/C4A) — Spinner 값
        m.put("bus/diagnosis/birads/C5", C5.getValue().toString());
        // Spinner values go straight into the map as Double.toString text, so 0.55 becomes "0.55";
        // only the text-field values pass through putIfNotNull.
        m.put("bus/diagnosis/birads/C4C", C4C.getValue().toString());
        m.put("bus/diagnosis/birads/C4B", C4B.getValue().toString());
        m.put("bus/diagnosis/birads/C4A", C4A.getValue().toString());

        // 에코 패턴 — Spinner 값
        m.put("bus/diagnosis/echopattern/anechoic", fxAnEchoic.getValue().toString());
        m.put("bus/diagnosis/echopattern/hypoechoic", fxHypoEchoic.getValue().toString());
        m.put("bus/diagnosis/echopattern/isoechoic", fxIsoEchoic.getValue().toString());

        // 형태 (TextField 값)
        putIfNotNull(m, "bus/diagnosis/shape/irregular", fxIrregularityTextField.getText());
        putIfNotNull(m, "bus/diagnosis/shape/ovality", fxOvalityTextField.getText());

        // 방향 (TextField 값)
        putIfNotNull(m, "bus/diagnosis/orientation/sizeratio", fxSizeRatioTextField.getText());

        // 경계 (TextField 값 — 정수형은 정수 문자열로 정규화)
        putIfNotNull(m, "bus/diagnosis/margin/sharpness", normalizeIntText(fxSharpnessTextField.getText()));
        // normalizeIntText returns null for null input, so a null field still drops its key; "7.0"
        // is stored as "7".
        putIfNotNull(m, "bus/diagnosis/margin/lobulatecount", normalizeIntText(fxLobulateCountTextField.getText()));
        putIfNotNull(m, "bus/diagnosis/margin/angularcount", normalizeIntText(fxAngularCountTextField.getText()));
        putIfNotNull(m, "bus/diagnosis/margin/spicularcount", normalizeIntText(fxSpicularCountTextField.getText()));

        // 병변 경계 (TextField 값)
        putIfNotNull(m, "bus/diagnosis/lesionboundary/halointensity", fxHaloIntensityTextField.getText());

        // Holds sixteen entries when every text field has text, one for each entry of
        // THRESHOLD_KEYS.
        return m;
    }

    /**
     * 정수형 임계값 텍스트를 정수 문자열로 정규화한다 (예: "12.0" → "12").
     * NumberUtil.safeCastDouble 로 파스 후 반올림하여 정수 문자열로 돌려준다.
     *
     * @param text 입력 텍스트 (null 허용)
     * @return 정수 문자열, null 입력 시 null
     */
    public static String normalizeIntText(String text) {
        // Null is passed through so that putIfNotNull can drop the key.
        if (text == null) return null;
        // Math.round rounds halves toward positive infinity before the int cast: "12.0" gives
        // "12", "12.5" gives "13" and "-2.5" gives "-2".
        return String.valueOf((int) Math.round(NumberUtil.safeCastDouble(text)));
    }

    /** value 가 null 이 아닐 때만 m 에 넣는다. */
    private static void putIfNotNull(Map<String, String> m, String key, String value) {
        // Absent values leave the key out instead of mapping it to null, which is how
        // applyAllToConfig detects and logs them.
        if (value != null) {
            m.put(key, value);
        }
    }

    // ---- 한 화면(스크롤 단일 창) 전환용 헬퍼 ----

    /**
     * 임베드용 스크롤 컨테이너를 반환한다.
     *
     * @return 임계값 화면 전체를 담은 스크롤 컨테이너
     */
    public ScrollPane getContentScrollPane() {
        // Returns the injected node itself, not a copy, so a host shows and edits the same
        // controls this controller reads and writes.
        return fxScrollPane;
    }

    /**
     * 섹션별 저장 버튼과 닫기 버튼을 숨기고 레이아웃 공간도 차지하지 않게 한다
     * (visible/managed 동시 false).
     */
    public void hideEmbeddedActionButtons() {
        // The default buttons are not in this list and stay visible, so an embedded form can still
        // reset sections while saving is left to whatever embeds it.
        Button[] toHide = {
                fxMalignancySaveBtn,
                fxBiRadsSaveBtn,
                fxEchoPatternSaveBtn,
                fxShapeSaveBtn,
                fxOrientationSaveBtn,
                fxMarginSaveBtn,
                fxLesionBoundarySaveBtn,
                fxCloseBtn
        };
        for (Button b : toHide) {
            if (b != null) {
                // Setting managed to false as well as visible makes the parent layout skip the
                // button, so no empty gap is left.
                b.setVisible(false);
                b.setManaged(false);
            }
        }
    }

    /**
     * Spinner 값과 TextField 텍스트의 변경을 구독하여 onChange 를 호출한다.
     *
     * @param onChange 값 변경 시 실행할 Runnable
     */
    public void addInputChangeListener(Runnable onChange) {
        // Each call adds another full set of listeners and none are removed, so calling it twice
        // runs onChange twice per edit.
        C5.valueProperty().addListener((o, a, b) -> onChange.run());
        C4C.valueProperty().addListener((o, a, b) -> onChange.run());
        C4B.valueProperty().addListener((o, a, b) -> onChange.run());
        C4A.valueProperty().addListener((o, a, b) -> onChange.run());
        // A spinner change rejected by the order listeners still reaches onChange, which may run
        // for the attempted value and again for the restored one.
        fxAnEchoic.valueProperty().addListener((o, a, b) -> onChange.run());
        fxHypoEchoic.valueProperty().addListener((o, a, b) -> onChange.run());
        fxIsoEchoic.valueProperty().addListener((o, a, b) -> onChange.run());
        // Sliders are not listened to directly: a slider move rewrites its paired field, and that
        // field's text listener fires onChange. A move that leaves the formatted text the same,
        // such as 0.501 to 0.504 (both shown as "0.5"), does not call onChange.
        TextField[] textFields = {
                fxMalignancyTextField,
                fxIrregularityTextField,
                fxOvalityTextField,
                fxSizeRatioTextField,
                fxSharpnessTextField,
                fxLobulateCountTextField,
                fxAngularCountTextField,
                fxSpicularCountTextField,
                fxHaloIntensityTextField
        };
        for (TextField tf : textFields) {
            // Text listeners also fire on every keystroke, before Enter or focus loss commits the
            // value to the slider.
            tf.textProperty().addListener((o, a, b) -> onChange.run());
        }
    }
}
