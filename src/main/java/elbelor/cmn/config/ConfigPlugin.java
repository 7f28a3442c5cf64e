/*
 * Gives typed, named accessors for bus, abus3d and mgai settings, each one a thin wrapper that
 * passes a slash-separated key path to the getBoolean, getString, getInt or getDouble methods
 * inherited from ConfigBase, or to the matching set method. Each getter pairs with a setter that
 * uses the same key constant and the same value type, so a value written through one accessor is
 * read back through its partner. Each getter also passes a fixed second value with its key. Each
 * setter returns whatever boolean its ConfigBase setter returns. The class holds no instance state
 * of its own, so its methods can be called in any order.
 */
package elbelor.cmn.config;

import elbelor.cmn.Config;

/**
 * The only fields declared here are static key strings; the Config handed to the constructor goes
 * straight to ConfigBase and is not kept here.
 */
public class ConfigPlugin extends ConfigBase {
	/**
	 * Keys are paths that start with a product prefix (bus, abus3d, mgai) and then a section such
	 * as diagnosis, ocr, ai or reportdata. The exact text, including mixed case such as
	 * aiImageSelectionMethod and lymphNodes, is what reaches ConfigBase, so editing a string makes
	 * both accessors of that pair address a different key.
	 */
	private final static String KEY_BUS_SIZE_BLANK = "bus/diagnosis/sizeblank";
	private final static String KEY_BUS_AI_IMAGE_SELECTION_METHOD = "bus/diagnosis/aiImageSelectionMethod";
	private final static String KEY_BUS_DIAGNOSIS_AUTO_RUN = "bus/diagnosis/autorun";
	private final static String KEY_BUS_BREAST_RADIUS = "bus/diagnosis/breastradius";
	private final static String KEY_BUS_AUTOCROP_NEW_VERSION = "bus/diagnosis/autocropnewversion";
	private final static String KEY_BUS_DISPLAY_MODE = "bus/diagnosis/displaymode";
	private final static String KEY_BUS_SHOW_AI_RESULT_TYPE = "bus/diagnosis/showairesulttype";
	private final static String KEY_BUS_GRADCAM_VISIBILITY = "bus/diagnosis/gradCamVisibility";
	private final static String KEY_BUS_SHOW_LONG_AXIS = "bus/diagnosis/showlongaxis";
	/**
	 * This key's getter default, "0.02", is the same text as the C4A default further down; the two
	 * are read and written through separate keys, so changing one does not move the other.
	 */
	private final static String KEY_BUS_BENIGN_MALIGNANT_MALIGNANCY = "bus/diagnosis/benignormalignant/malignancy";
	/**
	 * The four BIRADS keys default to a descending ladder: C5 0.95, C4C 0.5, C4B 0.1, C4A 0.02.
	 * The setters store any string, so keeping that order after an edit is up to the caller.
	 */
	private final static String KEY_BUS_BIRADS_C5 = "bus/diagnosis/birads/C5";
	private final static String KEY_BUS_BIRADS_C4C = "bus/diagnosis/birads/C4C";
	private final static String KEY_BUS_BIRADS_C4B = "bus/diagnosis/birads/C4B";
	private final static String KEY_BUS_BIRADS_C4A = "bus/diagnosis/birads/C4A";
	/**
	 * The echo pattern defaults rise from anechoic 0.5 to hypoechoic 1.4 to isoechoic 1.5; like
	 * the BIRADS values, they are kept as strings and are not checked for order or form.
	 */
	private final static String KEY_BUS_ECHOPATTERN_ANECHOIC = "bus/diagnosis/echopattern/anechoic";
	private final static String KEY_BUS_ECHOPATTERN_HYPOECHOIC = "bus/diagnosis/echopattern/hypoechoic";
	private final static String KEY_BUS_ECHOPATTERN_ISOECHOIC = "bus/diagnosis/echopattern/isoechoic";
	private final static String KEY_BUS_SHAPE_IRREGULAR = "bus/diagnosis/shape/irregular";
	private final static String KEY_BUS_SHAPE_OVALITY = "bus/diagnosis/shape/ovality";
	private final static String KEY_BUS_ORIENTATION_SIZE_RATIO = "bus/diagnosis/orientation/sizeratio";
	/**
	 * Margin sharpness defaults to "25", and the lobulate, angular and spicular counts default to
	 * "5", "1" and "2". They are whole numbers held as strings, so a caller that needs an int must
	 * parse them.
	 */
	private final static String KEY_BUS_MARGIN_SHARPNESS = "bus/diagnosis/margin/sharpness";
	private final static String KEY_BUS_MARGIN_LOBULATE_COUNT = "bus/diagnosis/margin/lobulatecount";
	private final static String KEY_BUS_MARGIN_ANGULAR_COUNT = "bus/diagnosis/margin/angularcount";
	private final static String KEY_BUS_MARGIN_SPICULAR_COUNT = "bus/diagnosis/margin/spicularcount";
	private final static String KEY_BUS_LESION_BOUNDARY_HALO_INTENSITY = "bus/diagnosis/lesionboundary/halointensity";
	/**
	 * The OCR and AI keys mix value types: the OCR batched count, OCR API version, AI API version
	 * and AI batched count are strings ("1", "0", "0", "8"), while the AI result batched count is
	 * an int (20).
	 */
	private final static String KEY_BUS_OCR_TYPE = "bus/ocr/type";
	private final static String KEY_BUS_OCR_BATCHED_COUNT = "bus/ocr/batchedcount";
	private final static String KEY_BUS_OCR_API_VERSION = "bus/ocr/apiversion";
	private final static String KEY_BUS_AI_ENABLE_AI_RESULT = "bus/ai/breast/enableairesult";
	private final static String KEY_BUS_AI_RESULT_BATCHED_COUNT = "bus/ai/breast/airesultbatchedcount";
	private final static String KEY_BUS_AI_API_VERSION = "bus/ai/breast/apiversion";
	private final static String KEY_BUS_AI_METHOD = "bus/ai/breast/aimethod";
	/**
	 * This key sits directly under bus/ai, while the other AI keys are under bus/ai/breast, so it
	 * is a separate setting from the AI result batched count even though the names look alike.
	 */
	private final static String KEY_BUS_AI_BATCHED_COUNT = "bus/ai/batchedcount";
	private final static String KEY_BUS_CUSTOM_SEGMENTATION_ENABLE = "bus/customsegmentation/enable";
	private final static String KEY_BUS_EXPORT_SEGMENTATION_ENABLE = "bus/exportsegmentation/enable";
	/**
	 * The ten report-data check-all keys here have twins under the abus3d prefix, with the same
	 * defaults: echo pattern, shape and orientation default to true and the other seven to false.
	 */
	private final static String KEY_BUS_REPORTDATA_ECHO_PATTERN_CHECKALL = "bus/reportdata/echopatterncolumnscheckall";
	private final static String KEY_BUS_REPORTDATA_SHAPE_CHECKALL = "bus/reportdata/shapecolumnscheckall";
	private final static String KEY_BUS_REPORTDATA_ORIENTATION_CHECKALL = "bus/reportdata/orientationcolumnscheckall";
	private final static String KEY_BUS_REPORTDATA_MARGIN_CHECKALL = "bus/reportdata/margincolumnscheckall";
	private final static String KEY_BUS_REPORTDATA_LESION_BOUNDARY_CHECKALL = "bus/reportdata/lesionboundarycolumnscheckall";
	private final static String KEY_BUS_REPORTDATA_ACOUSTIC_POSTERIOR_CHECKALL = "bus/reportdata/acousticposteriorcolumnscheckall";
	private final static String KEY_BUS_REPORTDATA_SURROUNDING_TISSUE_CHECKALL = "bus/reportdata/surroundingtissuecolumnscheckall";
	private final static String KEY_BUS_REPORTDATA_CALCIFICATIONS_CHECKALL = "bus/reportdata/calcificationscolumnscheckall";
	private final static String KEY_BUS_REPORTDATA_LYMPH_NODES_CHECKALL = "bus/reportdata/lymphNodescolumnscheckall";
	private final static String KEY_BUS_REPORTDATA_VASCULARITY_CHECKALL = "bus/reportdata/vascularitycolumnscheckall";
	/**
	 * The signature, method sentence and template keys all default to an empty string. Among the
	 * bus-versus-abus3d twins, abus3d has no method sentence key and no PDF preview zoom key.
	 */
	private final static String KEY_BUS_REPORTDATA_SIGNATURE = "bus/reportdata/signature";
	private final static String KEY_BUS_REPORTDATA_METHOD_SENTENCE = "bus/reportdata/methodSentence";
	private final static String KEY_BUS_REPORTDATA_COMMENT_TEMPLATE = "bus/reportdata/commenttemplete";
	private final static String KEY_BUS_REPORTDATA_BREAST_TEMPLATE = "bus/reportdata/breasttemplete";
	private final static String KEY_BUS_REPORTDATA_AXILLA_TEMPLATE = "bus/reportdata/axillatemplete";
	private final static String KEY_BUS_REPORTDATA_MASS_LIST_COMMENT_TEMPLATE = "bus/reportdata/massListcommentTemplete";
	/**
	 * This key is stored as a double and defaults to 1.0, unlike the threshold keys above, which
	 * are strings.
	 */
	private final static String KEY_BUS_REPORTDATA_ZOOM_RATE_PREVIEW_PDF = "bus/reportdata/zoomratepreviewpdf";
	/**
	 * The screen and comment dialog positions are each one string holding two comma-separated
	 * integers, "0,0" and "815,35" by default. The same two defaults are repeated for the abus3d
	 * keys.
	 */
	private final static String KEY_BUS_POSITION_SCREEN = "bus/position/screenposition";
	private final static String KEY_BUS_POSITION_COMMENT_DIALOG = "bus/position/commentdialogposition";
	/**
	 * This threshold is a double that defaults to 50.0, a different scale from the fractional
	 * string thresholds such as "0.02" and "0.95".
	 */
	private final static String KEY_BUS_CLINICAL_TRIAL_MALIGNANCY_THRESHOLD= "bus/clinicaltrial/malignancythreshold";
	/**
	 * The bus and mgai login popup position keys both default to an empty string, so an unset
	 * value is not in the "x,y" form used by the screen positions.
	 */
	private final static String KEY_BUS_GEOMETRY_LOGIN_POPUP_POSITION = "bus/geometry/loginpopupposition";

	/**
	 * The abus3d keys mirror the bus report-data and position layout and add their own geometry
	 * and toolbar keys.
	 */
	private final static String KEY_ABUS3D_GEOMETRY_POSITION = "abus3d/geometry/position";
	private final static String KEY_ABUS3D_GEOMETRY_SPLIT_PANE_DIVIDER = "abus3d/geometry/splitpanedividerposition";
	private final static String KEY_ABUS3D_TOOLBAR_ZOOM_FIT = "abus3d/toolbar/zoomfit";
	private final static String KEY_ABUS3D_REPORTDATA_ECHO_PATTERN_CHECKALL = "abus3d/reportdata/echopatterncolumnscheckall";
	private final static String KEY_ABUS3D_REPORTDATA_SHAPE_CHECKALL = "abus3d/reportdata/shapecolumnscheckall";
	private final static String KEY_ABUS3D_REPORTDATA_ORIENTATION_CHECKALL = "abus3d/reportdata/orientationcolumnscheckall";
	private final static String KEY_ABUS3D_REPORTDATA_MARGIN_CHECKALL = "abus3d/reportdata/margincolumnscheckall";
	private final static String KEY_ABUS3D_REPORTDATA_LESION_BOUNDARY_CHECKALL = "abus3d/reportdata/lesionboundarycolumnscheckall";
	private final static String KEY_ABUS3D_REPORTDATA_ACOUSTIC_POSTERIOR_CHECKALL = "abus3d/reportdata/acousticposteriorcolumnscheckall";
	private final static String KEY_ABUS3D_REPORTDATA_SURROUNDING_TISSUE_CHECKALL = "abus3d/reportdata/surroundingtissuecolumnscheckall";
	private final static String KEY_ABUS3D_REPORTDATA_CALCIFICATIONS_CHECKALL = "abus3d/reportdata/calcificationscolumnscheckall";
	private final static String KEY_ABUS3D_REPORTDATA_LYMPH_NODES_CHECKALL = "abus3d/reportdata/lymphNodescolumnscheckall";
	private final static String KEY_ABUS3D_REPORTDATA_VASCULARITY_CHECKALL = "abus3d/reportdata/vascularitycolumnscheckall";
	private final static String KEY_ABUS3D_REPORTDATA_SIGNATURE = "abus3d/reportdata/signature";
	private final static String KEY_ABUS3D_REPORTDATA_COMMENT_TEMPLATE = "abus3d/reportdata/commenttemplete";
	private final static String KEY_ABUS3D_REPORTDATA_BREAST_TEMPLATE = "abus3d/reportdata/breasttemplete";
	private final static String KEY_ABUS3D_REPORTDATA_AXILLA_TEMPLATE = "abus3d/reportdata/axillatemplete";
	private final static String KEY_ABUS3D_REPORTDATA_MASS_LIST_COMMENT_TEMPLATE = "abus3d/reportdata/massListcommentTemplete";
	private final static String KEY_ABUS3D_POSITION_SCREEN = "abus3d/position/screenposition";
	private final static String KEY_ABUS3D_POSITION_COMMENT_DIALOG = "abus3d/position/commentdialogposition";
	/**
	 * This is the only mgai key, and it has the same suffix as the bus login popup key, so the two
	 * products keep separate login popup positions.
	 */
	private final static String KEY_MGAI_GEOMETRY_LOGIN_POPUP_POSITION = "mgai/geometry/loginpopupposition";

	/**
	 * All storage goes through the inherited accessors, so the Config passed here decides where
	 * values are read from and written to.
	 */
	public ConfigPlugin(Config config) {
		super(config);
	}

	/**
	 * Passes true as the second value with the key, which makes this one of the few boolean bus
	 * diagnosis settings whose getter is handed true rather than false.
	 */
	public boolean isBusSizeBlank() {
		return getBoolean(KEY_BUS_SIZE_BLANK, true);
	}

	/**
	 * The flag is written under the same key the getter reads; the parameter name exclude is only
	 * a local name and does not invert the value.
	 */
	public boolean setBusSizeBlank(boolean exclude) {
		return setBoolean(KEY_BUS_SIZE_BLANK, exclude);
	}

	/**
	 * Passes a fixed method name string with the key; the setter accepts any string, so valid
	 * names are checked, if at all, outside this class.
	 */
	public String getBusAiImageSelectionMethod() {
		return getString(KEY_BUS_AI_IMAGE_SELECTION_METHOD, "medicalpark");
	}

	public boolean setBusAiImageSelectionMethod(String method) {
		return setString(KEY_BUS_AI_IMAGE_SELECTION_METHOD, method);
	}

	/**
	 * Passes false with the key, the same value passed for the autocrop, grad-cam,
	 * enable-AI-result and segmentation flags.
	 */
	public boolean isBusDiagnosisAutoRun() {
		return getBoolean(KEY_BUS_DIAGNOSIS_AUTO_RUN, false);
	}

	public boolean setBusDiagnosisAutoRun(boolean autoRun) {
		return setBoolean(KEY_BUS_DIAGNOSIS_AUTO_RUN, autoRun);
	}

	/**
	 * Reads the radius as an int with 6 passed alongside, one of only two int keys here; the other
	 * is the AI result batched count.
	 */
	public int getBusBreastRadius() {
		return getInt(KEY_BUS_BREAST_RADIUS, 6);
	}

	public boolean setBusBreastRadius(int radius) {
		return setInt(KEY_BUS_BREAST_RADIUS, radius);
	}

	/**
	 * Passes false with the key, the same as the other on/off diagnosis flags except size-blank
	 * and long-axis.
	 */
	public boolean isBusAutocropNewVersion() {
		return getBoolean(KEY_BUS_AUTOCROP_NEW_VERSION, false);
	}

	public boolean setBusAutocropNewVersion(boolean useNewVersion) {
		return setBoolean(KEY_BUS_AUTOCROP_NEW_VERSION, useNewVersion);
	}

	/**
	 * Returns a mode name string, with "BIRADs" passed alongside. Its case differs from the BIRADS
	 * letters used in the key names, so any caller that compares modes must match the exact case.
	 */
	public String getBusDisplayMode() {
		return getString(KEY_BUS_DISPLAY_MODE, "BIRADs");
	}

	public boolean setBusDisplayMode(String mode) {
		return setString(KEY_BUS_DISPLAY_MODE, mode);
	}

	/**
	 * Passes "showBoth" with the key; the setter stores any string, so callers comparing against
	 * this name rely on exact text.
	 */
	public String getBusShowAiResultType() {
		return getString(KEY_BUS_SHOW_AI_RESULT_TYPE, "showBoth");
	}

	public boolean setBusShowAiResultType(String type) {
		return setString(KEY_BUS_SHOW_AI_RESULT_TYPE, type);
	}

	/**
	 * Passes false with the key, matching the other optional display flags except long-axis.
	 */
	public boolean isBusGradCamVisibility() {
		return getBoolean(KEY_BUS_GRADCAM_VISIBILITY, false);
	}

	public boolean setBusGradCamVisibility(boolean visible) {
		return setBoolean(KEY_BUS_GRADCAM_VISIBILITY, visible);
	}

	/**
	 * Passes true with the key, so the long-axis flag is one of only two boolean bus diagnosis
	 * reads here handed true; the other is size-blank.
	 */
	public boolean isBusShowLongAxis() {
		return getBoolean(KEY_BUS_SHOW_LONG_AXIS, true);
	}

	public boolean setBusShowLongAxis(boolean show) {
		return setBoolean(KEY_BUS_SHOW_LONG_AXIS, show);
	}

	/**
	 * Returns the raw string; for example a caller using Double.parseDouble would get 0.02 from
	 * the value passed with the key.
	 */
	public String getBusBenignMalignantMalignancy() {
		return getString(KEY_BUS_BENIGN_MALIGNANT_MALIGNANCY, "0.02");
	}

	public boolean setBusBenignMalignantMalignancy(String threshold) {
		return setString(KEY_BUS_BENIGN_MALIGNANT_MALIGNANCY, threshold);
	}

	/**
	 * The highest rung of the ladder: with the values passed alongside, a score parsed from "0.95"
	 * sits above C4C's "0.5".
	 */
	public String getBusBiradsC5() {
		return getString(KEY_BUS_BIRADS_C5, "0.95");
	}

	public boolean setBusBiradsC5(String threshold) {
		return setString(KEY_BUS_BIRADS_C5, threshold);
	}

	/**
	 * Middle-upper rung: "0.5" lies between C5's "0.95" and C4B's "0.1".
	 */
	public String getBusBiradsC4C() {
		return getString(KEY_BUS_BIRADS_C4C, "0.5");
	}

	public boolean setBusBiradsC4C(String threshold) {
		return setString(KEY_BUS_BIRADS_C4C, threshold);
	}

	/**
	 * Middle-lower rung: "0.1" lies between C4C's "0.5" and C4A's "0.02".
	 */
	public String getBusBiradsC4B() {
		return getString(KEY_BUS_BIRADS_C4B, "0.1");
	}

	public boolean setBusBiradsC4B(String threshold) {
		return setString(KEY_BUS_BIRADS_C4B, threshold);
	}

	/**
	 * Lowest rung, "0.02", the same text as the malignancy threshold default.
	 */
	public String getBusBiradsC4A() {
		return getString(KEY_BUS_BIRADS_C4A, "0.02");
	}

	public boolean setBusBiradsC4A(String threshold) {
		return setString(KEY_BUS_BIRADS_C4A, threshold);
	}

	/**
	 * Lowest echo pattern value, "0.5", below hypoechoic's "1.4".
	 */
	public String getBusEchoPatternAnechoic() {
		return getString(KEY_BUS_ECHOPATTERN_ANECHOIC, "0.5");
	}

	public boolean setBusEchoPatternAnechoic(String threshold) {
		return setString(KEY_BUS_ECHOPATTERN_ANECHOIC, threshold);
	}

	/**
	 * "1.4" lies just below isoechoic's "1.5"; a gap of only 0.1 separates the two values passed
	 * with their keys.
	 */
	public String getBusEchoPatternHypoechoic() {
		return getString(KEY_BUS_ECHOPATTERN_HYPOECHOIC, "1.4");
	}

	public boolean setBusEchoPatternHypoechoic(String threshold) {
		return setString(KEY_BUS_ECHOPATTERN_HYPOECHOIC, threshold);
	}

	/**
	 * Highest echo pattern value, "1.5".
	 */
	public String getBusEchoPatternIsoechoic() {
		return getString(KEY_BUS_ECHOPATTERN_ISOECHOIC, "1.5");
	}

	public boolean setBusEchoPatternIsoechoic(String threshold) {
		return setString(KEY_BUS_ECHOPATTERN_ISOECHOIC, threshold);
	}

	/**
	 * Passes "0.1" with the key, a third of the "0.3" passed for ovality.
	 */
	public String getBusShapeIrregular() {
		return getString(KEY_BUS_SHAPE_IRREGULAR, "0.1");
	}

	public boolean setBusShapeIrregular(String threshold) {
		return setString(KEY_BUS_SHAPE_IRREGULAR, threshold);
	}

	public String getBusShapeOvality() {
		return getString(KEY_BUS_SHAPE_OVALITY, "0.3");
	}

	public boolean setBusShapeOvality(String threshold) {
		return setString(KEY_BUS_SHAPE_OVALITY, threshold);
	}

	/**
	 * Passes "1.2" with the key; like the other thresholds it is a string, so a parse is needed
	 * before comparing it with a number.
	 */
	public String getBusOrientationSizeRatio() {
		return getString(KEY_BUS_ORIENTATION_SIZE_RATIO, "1.2");
	}

	public boolean setBusOrientationSizeRatio(String threshold) {
		return setString(KEY_BUS_ORIENTATION_SIZE_RATIO, threshold);
	}

	/**
	 * Passes "25" with the key, the only whole number above 5 among the margin values.
	 */
	public String getBusMarginSharpness() {
		return getString(KEY_BUS_MARGIN_SHARPNESS, "25");
	}

	public boolean setBusMarginSharpness(String threshold) {
		return setString(KEY_BUS_MARGIN_SHARPNESS, threshold);
	}

	/**
	 * Passes "5" with the key, the largest of the three margin counts; angular passes "1" and
	 * spicular "2".
	 */
	public String getBusMarginLobulateCount() {
		return getString(KEY_BUS_MARGIN_LOBULATE_COUNT, "5");
	}

	public boolean setBusMarginLobulateCount(String threshold) {
		return setString(KEY_BUS_MARGIN_LOBULATE_COUNT, threshold);
	}

	public String getBusMarginAngularCount() {
		return getString(KEY_BUS_MARGIN_ANGULAR_COUNT, "1");
	}

	public boolean setBusMarginAngularCount(String threshold) {
		return setString(KEY_BUS_MARGIN_ANGULAR_COUNT, threshold);
	}

	public String getBusMarginSpicularCount() {
		return getString(KEY_BUS_MARGIN_SPICULAR_COUNT, "2");
	}

	public boolean setBusMarginSpicularCount(String threshold) {
		return setString(KEY_BUS_MARGIN_SPICULAR_COUNT, threshold);
	}

	public String getBusLesionBoundaryHaloIntensity() {
		return getString(KEY_BUS_LESION_BOUNDARY_HALO_INTENSITY, "0.1");
	}

	public boolean setBusLesionBoundaryHaloIntensity(String threshold) {
		return setString(KEY_BUS_LESION_BOUNDARY_HALO_INTENSITY, threshold);
	}

	/**
	 * Passes a fixed type name string with the key; the setter stores whatever type string it is
	 * given.
	 */
	public String getBusOcrType() {
		return getString(KEY_BUS_OCR_TYPE, "selvas");
	}

	public boolean setBusOcrType(String type) {
		return setString(KEY_BUS_OCR_TYPE, type);
	}

	/**
	 * Returns a string, not an int, with "1" passed alongside; compare the int-typed AI result
	 * batched count, whose getter is handed 20.
	 */
	public String getBusOcrBatchedCount() {
		return getString(KEY_BUS_OCR_BATCHED_COUNT, "1");
	}

	public boolean setBusOcrBatchedCount(String count) {
		return setString(KEY_BUS_OCR_BATCHED_COUNT, count);
	}

	/**
	 * Passes "0" with the key as a string, the same as the AI API version getter.
	 */
	public String getBusOcrApiVersion() {
		return getString(KEY_BUS_OCR_API_VERSION, "0");
	}

	public boolean setBusOcrApiVersion(String version) {
		return setString(KEY_BUS_OCR_API_VERSION, version);
	}

	/**
	 * Passes false with the key, so AI results read as off unless a true value has been set.
	 */
	public boolean isBusAiEnableAiResult() {
		return getBoolean(KEY_BUS_AI_ENABLE_AI_RESULT, false);
	}

	public boolean setBusAiEnableAiResult(boolean enable) {
		return setBoolean(KEY_BUS_AI_ENABLE_AI_RESULT, enable);
	}

	/**
	 * Uses getInt, so callers receive a primitive; 20 is passed alongside.
	 */
	public int getBusAiResultBatchedCount() {
		return getInt(KEY_BUS_AI_RESULT_BATCHED_COUNT, 20);
	}

	public boolean setBusAiResultBatchedCount(int count) {
		return setInt(KEY_BUS_AI_RESULT_BATCHED_COUNT, count);
	}

	/**
	 * String-typed version, with "0" passed alongside, like the OCR API version.
	 */
	public String getBusAiApiVersion() {
		return getString(KEY_BUS_AI_API_VERSION, "0");
	}

	public boolean setBusAiApiVersion(String version) {
		return setString(KEY_BUS_AI_API_VERSION, version);
	}

	/**
	 * Passes "both" with the key; the setter stores any string.
	 */
	public String getBusAiMethod() {
		return getString(KEY_BUS_AI_METHOD, "both");
	}

	public boolean setBusAiMethod(String method) {
		return setString(KEY_BUS_AI_METHOD, method);
	}

	/**
	 * String-typed count with "8" passed alongside; the similar-sounding AI result batched count
	 * is an int under a different key.
	 */
	public String getBusAiBatchedCount() {
		return getString(KEY_BUS_AI_BATCHED_COUNT, "8");
	}

	public boolean setBusAiBatchedCount(String count) {
		return setString(KEY_BUS_AI_BATCHED_COUNT, count);
	}

	/**
	 * Passes false with the key, as the export segmentation flag also does.
	 */
	public boolean isBusCustomSegmentationEnable() {
		return getBoolean(KEY_BUS_CUSTOM_SEGMENTATION_ENABLE, false);
	}

	public boolean setBusCustomSegmentationEnable(boolean enable) {
		return setBoolean(KEY_BUS_CUSTOM_SEGMENTATION_ENABLE, enable);
	}

	public boolean isBusExportSegmentationEnable() {
		return getBoolean(KEY_BUS_EXPORT_SEGMENTATION_ENABLE, false);
	}

	public boolean setBusExportSegmentationEnable(boolean enable) {
		return setBoolean(KEY_BUS_EXPORT_SEGMENTATION_ENABLE, enable);
	}

	/**
	 * True is passed here and for shape and orientation; the remaining seven bus check-all getters
	 * pass false.
	 */
	public boolean isBusReportDataEchoPatternCheckAll() {
		return getBoolean(KEY_BUS_REPORTDATA_ECHO_PATTERN_CHECKALL, true);
	}

	public boolean setBusReportDataEchoPatternCheckAll(boolean checkAll) {
		return setBoolean(KEY_BUS_REPORTDATA_ECHO_PATTERN_CHECKALL, checkAll);
	}

	public boolean isBusReportDataShapeCheckAll() {
		return getBoolean(KEY_BUS_REPORTDATA_SHAPE_CHECKALL, true);
	}

	public boolean setBusReportDataShapeCheckAll(boolean checkAll) {
		return setBoolean(KEY_BUS_REPORTDATA_SHAPE_CHECKALL, checkAll);
	}

	public boolean isBusReportDataOrientationCheckAll() {
		return getBoolean(KEY_BUS_REPORTDATA_ORIENTATION_CHECKALL, true);
	}

	public boolean setBusReportDataOrientationCheckAll(boolean checkAll) {
		return setBoolean(KEY_BUS_REPORTDATA_ORIENTATION_CHECKALL, checkAll);
	}

	/**
	 * From margin onward, each bus check-all getter passes false.
	 */
	public boolean isBusReportDataMarginCheckAll() {
		return getBoolean(KEY_BUS_REPORTDATA_MARGIN_CHECKALL, false);
	}

	public boolean setBusReportDataMarginCheckAll(boolean checkAll) {
		return setBoolean(KEY_BUS_REPORTDATA_MARGIN_CHECKALL, checkAll);
	}

	public boolean isBusReportDataLesionBoundaryCheckAll() {
		return getBoolean(KEY_BUS_REPORTDATA_LESION_BOUNDARY_CHECKALL, false);
	}

	public boolean setBusReportDataLesionBoundaryCheckAll(boolean checkAll) {
		return setBoolean(KEY_BUS_REPORTDATA_LESION_BOUNDARY_CHECKALL, checkAll);
	}

	public boolean isBusReportDataAcousticPosteriorCheckAll() {
		return getBoolean(KEY_BUS_REPORTDATA_ACOUSTIC_POSTERIOR_CHECKALL, false);
	}

	public boolean setBusReportDataAcousticPosteriorCheckAll(boolean checkAll) {
		return setBoolean(KEY_BUS_REPORTDATA_ACOUSTIC_POSTERIOR_CHECKALL, checkAll);
	}

	public boolean isBusReportDataSurroundingTissueCheckAll() {
		return getBoolean(KEY_BUS_REPORTDATA_SURROUNDING_TISSUE_CHECKALL, false);
	}

	public boolean setBusReportDataSurroundingTissueCheckAll(boolean checkAll) {
		return setBoolean(KEY_BUS_REPORTDATA_SURROUNDING_TISSUE_CHECKALL, checkAll);
	}

	public boolean isBusReportDataCalcificationsCheckAll() {
		return getBoolean(KEY_BUS_REPORTDATA_CALCIFICATIONS_CHECKALL, false);
	}

	public boolean setBusReportDataCalcificationsCheckAll(boolean checkAll) {
		return setBoolean(KEY_BUS_REPORTDATA_CALCIFICATIONS_CHECKALL, checkAll);
	}

	public boolean isBusReportDataLymphNodesCheckAll() {
		return getBoolean(KEY_BUS_REPORTDATA_LYMPH_NODES_CHECKALL, false);
	}

	public boolean setBusReportDataLymphNodesCheckAll(boolean checkAll) {
		return setBoolean(KEY_BUS_REPORTDATA_LYMPH_NODES_CHECKALL, checkAll);
	}

	public boolean isBusReportDataVascularityCheckAll() {
		return getBoolean(KEY_BUS_REPORTDATA_VASCULARITY_CHECKALL, false);
	}

	public boolean setBusReportDataVascularityCheckAll(boolean checkAll) {
		return setBoolean(KEY_BUS_REPORTDATA_VASCULARITY_CHECKALL, checkAll);
	}

	/**
	 * Passes an empty string, so a caller cannot tell an unset signature from one deliberately
	 * cleared to "".
	 */
	public String getBusReportDataSignature() {
		return getString(KEY_BUS_REPORTDATA_SIGNATURE, "");
	}

	public boolean setBusReportDataSignature(String signature) {
		return setString(KEY_BUS_REPORTDATA_SIGNATURE, signature);
	}

	/**
	 * Empty string passed with the key; this key exists only under bus.
	 */
	public String getBusReportDataMethodSentence() {
		return getString(KEY_BUS_REPORTDATA_METHOD_SENTENCE, "");
	}

	public boolean setBusReportDataMethodSentence(String methodSentence) {
		return setString(KEY_BUS_REPORTDATA_METHOD_SENTENCE, methodSentence);
	}

	/**
	 * The comment, breast, axilla and mass-list template getters all pass an empty string, as do
	 * their abus3d twins.
	 */
	public String getBusReportDataCommentTemplate() {
		return getString(KEY_BUS_REPORTDATA_COMMENT_TEMPLATE, "");
	}

	public boolean setBusReportDataCommentTemplate(String template) {
		return setString(KEY_BUS_REPORTDATA_COMMENT_TEMPLATE, template);
	}

	public String getBusReportDataBreastTemplate() {
		return getString(KEY_BUS_REPORTDATA_BREAST_TEMPLATE, "");
	}

	public boolean setBusReportDataBreastTemplate(String template) {
		return setString(KEY_BUS_REPORTDATA_BREAST_TEMPLATE, template);
	}

	public String getBusReportDataAxillaTemplate() {
		return getString(KEY_BUS_REPORTDATA_AXILLA_TEMPLATE, "");
	}

	public boolean setBusReportDataAxillaTemplate(String template) {
		return setString(KEY_BUS_REPORTDATA_AXILLA_TEMPLATE, template);
	}

	public String getBusReportDataMassListCommentTemplate() {
		return getString(KEY_BUS_REPORTDATA_MASS_LIST_COMMENT_TEMPLATE, "");
	}

	public boolean setBusReportDataMassListCommentTemplate(String template) {
		return setString(KEY_BUS_REPORTDATA_MASS_LIST_COMMENT_TEMPLATE, template);
	}

	/**
	 * Double-typed, with 1.0 passed alongside; this zoom key exists only under bus.
	 */
	public double getBusReportDataZoomRatePreviewPdf() {
		return getDouble(KEY_BUS_REPORTDATA_ZOOM_RATE_PREVIEW_PDF, 1.0d);
	}

	public boolean setBusReportDataZoomRatePreviewPdf(double zoomRate) {
		return setDouble(KEY_BUS_REPORTDATA_ZOOM_RATE_PREVIEW_PDF, zoomRate);
	}

	/**
	 * Returns the whole "x,y"-style string unsplit; with the value passed alongside, a split on
	 * the comma gives "0" and "0".
	 */
	public String getBusPositionScreen() {
		return getString(KEY_BUS_POSITION_SCREEN, "0,0");
	}

	public boolean setBusPositionScreen(String position) {
		return setString(KEY_BUS_POSITION_SCREEN, position);
	}

	/**
	 * Passes "815,35" with the key; a split on the comma gives "815" and "35".
	 */
	public String getBusPositionCommentDialog() {
		return getString(KEY_BUS_POSITION_COMMENT_DIALOG, "815,35");
	}

	public boolean setBusPositionCommentDialog(String position) {
		return setString(KEY_BUS_POSITION_COMMENT_DIALOG, position);
	}

	/**
	 * Double-typed; 50.0 is passed with the key, on a different scale from the fractional string
	 * thresholds.
	 */
	public double getBusClinicalTrialMalignancyThreshold() {
		return getDouble(KEY_BUS_CLINICAL_TRIAL_MALIGNANCY_THRESHOLD, 50.0d);
	}

	public boolean setBusClinicalTrialMalignancyThreshold(double threshold) {
		return setDouble(KEY_BUS_CLINICAL_TRIAL_MALIGNANCY_THRESHOLD, threshold);
	}

	/**
	 * Empty string passed with the key, unlike the "0,0" passed for the screen position, so
	 * callers must handle the empty case before parsing.
	 */
	public String getBusGeometryLoginPopupPosition() {
		return getString(KEY_BUS_GEOMETRY_LOGIN_POPUP_POSITION, "");
	}

	public boolean setBusGeometryLoginPopupPosition(String position) {
		return setString(KEY_BUS_GEOMETRY_LOGIN_POPUP_POSITION, position);
	}

	/**
	 * Empty string passed with the key, the same as for the login popup positions.
	 */
	public String getAbus3dGeometryPosition() {
		return getString(KEY_ABUS3D_GEOMETRY_POSITION, "");
	}

	public boolean setAbus3dGeometryPosition(String position) {
		return setString(KEY_ABUS3D_GEOMETRY_POSITION, position);
	}

	/**
	 * Double-typed, with 0.85 passed alongside; it shares the geometry section with the position
	 * key but not its type.
	 */
	public double getAbus3dGeometrySplitPaneDivider() {
		return getDouble(KEY_ABUS3D_GEOMETRY_SPLIT_PANE_DIVIDER, 0.85);
	}

	public boolean setAbus3dGeometrySplitPaneDivider(double position) {
		return setDouble(KEY_ABUS3D_GEOMETRY_SPLIT_PANE_DIVIDER, position);
	}

	/**
	 * Passes true with the key, the only abus3d boolean outside the report-data group.
	 */
	public boolean isAbus3dToolbarZoomFit() {
		return getBoolean(KEY_ABUS3D_TOOLBAR_ZOOM_FIT, true);
	}

	public boolean setAbus3dToolbarZoomFit(boolean zoomFit) {
		return setBoolean(KEY_ABUS3D_TOOLBAR_ZOOM_FIT, zoomFit);
	}

	/**
	 * True is passed here and for shape and orientation, matching the bus twins of these getters.
	 */
	public boolean isAbus3dReportDataEchoPatternCheckAll() {
		return getBoolean(KEY_ABUS3D_REPORTDATA_ECHO_PATTERN_CHECKALL, true);
	}

	public boolean setAbus3dReportDataEchoPatternCheckAll(boolean checkAll) {
		return setBoolean(KEY_ABUS3D_REPORTDATA_ECHO_PATTERN_CHECKALL, checkAll);
	}

	public boolean isAbus3dReportDataShapeCheckAll() {
		return getBoolean(KEY_ABUS3D_REPORTDATA_SHAPE_CHECKALL, true);
	}

	public boolean setAbus3dReportDataShapeCheckAll(boolean checkAll) {
		return setBoolean(KEY_ABUS3D_REPORTDATA_SHAPE_CHECKALL, checkAll);
	}

	public boolean isAbus3dReportDataOrientationCheckAll() {
		return getBoolean(KEY_ABUS3D_REPORTDATA_ORIENTATION_CHECKALL, true);
	}

	public boolean setAbus3dReportDataOrientationCheckAll(boolean checkAll) {
		return setBoolean(KEY_ABUS3D_REPORTDATA_ORIENTATION_CHECKALL, checkAll);
	}

	/**
	 * From margin onward, each abus3d check-all getter passes false, matching its bus twin.
	 */
	public boolean isAbus3dReportDataMarginCheckAll() {
		return getBoolean(KEY_ABUS3D_REPORTDATA_MARGIN_CHECKALL, false);
	}

	public boolean setAbus3dReportDataMarginCheckAll(boolean checkAll) {
		return setBoolean(KEY_ABUS3D_REPORTDATA_MARGIN_CHECKALL, checkAll);
	}

	public boolean isAbus3dReportDataLesionBoundaryCheckAll() {
		return getBoolean(KEY_ABUS3D_REPORTDATA_LESION_BOUNDARY_CHECKALL, false);
	}

	public boolean setAbus3dReportDataLesionBoundaryCheckAll(boolean checkAll) {
		return setBoolean(KEY_ABUS3D_REPORTDATA_LESION_BOUNDARY_CHECKALL, checkAll);
	}

	public boolean isAbus3dReportDataAcousticPosteriorCheckAll() {
		return getBoolean(KEY_ABUS3D_REPORTDATA_ACOUSTIC_POSTERIOR_CHECKALL, false);
	}

	public boolean setAbus3dReportDataAcousticPosteriorCheckAll(boolean checkAll) {
		return setBoolean(KEY_ABUS3D_REPORTDATA_ACOUSTIC_POSTERIOR_CHECKALL, checkAll);
	}

	public boolean isAbus3dReportDataSurroundingTissueCheckAll() {
		return getBoolean(KEY_ABUS3D_REPORTDATA_SURROUNDING_TISSUE_CHECKALL, false);
	}

	public boolean setAbus3dReportDataSurroundingTissueCheckAll(boolean checkAll) {
		return setBoolean(KEY_ABUS3D_REPORTDATA_SURROUNDING_TISSUE_CHECKALL, checkAll);
	}

	public boolean isAbus3dReportDataCalcificationsCheckAll() {
		return getBoolean(KEY_ABUS3D_REPORTDATA_CALCIFICATIONS_CHECKALL, false);
	}

	public boolean setAbus3dReportDataCalcificationsCheckAll(boolean checkAll) {
		return setBoolean(KEY_ABUS3D_REPORTDATA_CALCIFICATIONS_CHECKALL, checkAll);
	}

	public boolean isAbus3dReportDataLymphNodesCheckAll() {
		return getBoolean(KEY_ABUS3D_REPORTDATA_LYMPH_NODES_CHECKALL, false);
	}

	public boolean setAbus3dReportDataLymphNodesCheckAll(boolean checkAll) {
		return setBoolean(KEY_ABUS3D_REPORTDATA_LYMPH_NODES_CHECKALL, checkAll);
	}

	public boolean isAbus3dReportDataVascularityCheckAll() {
		return getBoolean(KEY_ABUS3D_REPORTDATA_VASCULARITY_CHECKALL, false);
	}

	public boolean setAbus3dReportDataVascularityCheckAll(boolean checkAll) {
		return setBoolean(KEY_ABUS3D_REPORTDATA_VASCULARITY_CHECKALL, checkAll);
	}

	/**
	 * Empty string passed with the key; it is kept apart from the bus signature, so each product
	 * can hold its own text.
	 */
	public String getAbus3dReportDataSignature() {
		return getString(KEY_ABUS3D_REPORTDATA_SIGNATURE, "");
	}

	public boolean setAbus3dReportDataSignature(String signature) {
		return setString(KEY_ABUS3D_REPORTDATA_SIGNATURE, signature);
	}

	public String getAbus3dReportDataCommentTemplate() {
		return getString(KEY_ABUS3D_REPORTDATA_COMMENT_TEMPLATE, "");
	}

	public boolean setAbus3dReportDataCommentTemplate(String template) {
		return setString(KEY_ABUS3D_REPORTDATA_COMMENT_TEMPLATE, template);
	}

	public String getAbus3dReportDataBreastTemplate() {
		return getString(KEY_ABUS3D_REPORTDATA_BREAST_TEMPLATE, "");
	}

	public boolean setAbus3dReportDataBreastTemplate(String template) {
		return setString(KEY_ABUS3D_REPORTDATA_BREAST_TEMPLATE, template);
	}

	public String getAbus3dReportDataAxillaTemplate() {
		return getString(KEY_ABUS3D_REPORTDATA_AXILLA_TEMPLATE, "");
	}

	public boolean setAbus3dReportDataAxillaTemplate(String template) {
		return setString(KEY_ABUS3D_REPORTDATA_AXILLA_TEMPLATE, template);
	}

	public String getAbus3dReportDataMassListCommentTemplate() {
		return getString(KEY_ABUS3D_REPORTDATA_MASS_LIST_COMMENT_TEMPLATE, "");
	}

	public boolean setAbus3dReportDataMassListCommentTemplate(String template) {
		return setString(KEY_ABUS3D_REPORTDATA_MASS_LIST_COMMENT_TEMPLATE, template);
	}

	/**
	 * Passes "0,0" with the key, the same value as its bus twin, but read and written separately.
	 */
	public String getAbus3dPositionScreen() {
		return getString(KEY_ABUS3D_POSITION_SCREEN, "0,0");
	}

	public boolean setAbus3dPositionScreen(String position) {
		return setString(KEY_ABUS3D_POSITION_SCREEN, position);
	}

	/**
	 * Passes "815,35" with the key, matching the bus comment dialog value.
	 */
	public String getAbus3dPositionCommentDialog() {
		return getString(KEY_ABUS3D_POSITION_COMMENT_DIALOG, "815,35");
	}

	public boolean setAbus3dPositionCommentDialog(String position) {
		return setString(KEY_ABUS3D_POSITION_COMMENT_DIALOG, position);
	}

	/**
	 * Empty string passed with the key, the same as the bus login popup getter, but under the mgai
	 * prefix.
	 */
	public String getMgaiGeometryLoginPopupPosition() {
		return getString(KEY_MGAI_GEOMETRY_LOGIN_POPUP_POSITION, "");
	}

	/**
	 * Writes under the mgai key only; the bus login popup position is left unchanged.
	 */
	public boolean setMgaiGeometryLoginPopupPosition(String position) {
		return setString(KEY_MGAI_GEOMETRY_LOGIN_POPUP_POSITION, position);
	}

}
