/*
 * Builds a breast-ultrasound report as a tree of RMItem nodes and publishes that one tree three
 * ways: as fixed-size JavaFX page VBoxes, as a PDF through the com.lowagie library, and as plain
 * text on the system clipboard. makeReport assembles the root from the header, method sentence,
 * body sections, custom blocks and signature, and calls the subclass hooks AnalyzeData and
 * MakeBreastImage to fill the per-side mass lists and the breast diagram. Static helpers turn one
 * mass's BI-RADS attributes into text, either by joining tokens in a configurable attribute order
 * or by filling a bracketed sentence template. Each publisher walks the tree recursively with a
 * switch on item type; the screen path keeps a running vertical position in currentpos to break
 * pages, while the PDF path lets the Document flow and reorders containers by the style's field
 * order. reportStyle and reportdata are shared state read directly by the builders, so reportdata
 * must be non-null before makeReport runs.
 */
package elbelor.rpt;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.Enums.AcousticPosterior;
import elbelor.cmn.Enums.Calcification;
import elbelor.cmn.Enums.Category;
import elbelor.cmn.Enums.DigitalCertification;
import elbelor.cmn.Enums.EchoPattern;
import elbelor.cmn.Enums.LesionBoundary;
import elbelor.cmn.Enums.LymphNode;
import elbelor.cmn.Enums.Margin;
import elbelor.cmn.Enums.Nature;
import elbelor.cmn.Enums.Orientation;
import elbelor.cmn.Enums.Shape;
import elbelor.cmn.Enums.SurroundingTissue;
import elbelor.cmn.Enums.Vascularity;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.fx.MyFxGui;
import elbelor.mod.PersonNameFormatter;
import elbelor.mod.StudyModel;
import elbelor.ocr.PositionParser;
import elbelor.ocr.RawPositionExtractor;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply AnalyzeData, which fills the mass_desc_* lists, and MakeBreastImage; every
 * other section builder and all three publishers are defined here and can be overridden.
 */
public abstract class BaseReportMaker {
	protected static Logger log = LoggerFactory.getLogger(BaseReportMaker.class);
	/**
	 * The multiplier is used only on the JavaFX pages and in their width math; the PDF path
	 * multiplies by reportStyle.getIndentPixel instead, so changing this value does not move PDF
	 * text.
	 */
	protected final int INDENT_PIXEL = 5; // indent 에 곱할 픽셀 수
	/**
	 * On-screen fit width of the breast diagram; its displayed height is derived from this width
	 * by the image's aspect ratio in _publish_imp_breastimage, while the PDF uses
	 * reportStyle.getBreastImageWidth.
	 */
	protected final int BREASTIMAGE_WIDTH = 272; // 실험적으로 찾은 width value (단위 Pixel)
	/**
	 * On-screen width for DICOM images attached to CONTEXT items; the PDF uses
	 * reportStyle.getDicomWidth times getImageSizeScale instead.
	 */
	protected final int DICOM_WIDTH = 272; // 실험적으로 찾은 width value (단위 Pixel)
	// PDF 문서의 Border 와의 간격
	protected final int PDF_BORDER_GAP = 20;
	/**
	 * These JavaFX fonts are stored on RMItems for layout and height measurement; convertFont
	 * keeps only their size and bold/italic flags for the PDF and swaps in baseFont's face when it
	 * is loaded, so "Arial" reaches the PDF only when no embedded font could be loaded.
	 */
	protected final Font TitleFont = Font.font("Arial",FontWeight.BOLD, 16);
	protected final Font LargeFont = Font.font("Arial",FontWeight.NORMAL, 13);
	protected final Font MidFont = Font.font("Arial",FontWeight.NORMAL, 11);
	protected final Font SmallFont = Font.font("Arial",FontWeight.NORMAL, 9);
	/**
	 * Never null after setReportStyle, which substitutes a default; builders read labels and
	 * fallbacks from it during makeReport, and publishers read visibility, ordering and sizes at
	 * publish time, so a style change after makeReport only affects the latter.
	 */
	protected ReportStyle reportStyle = new ReportStyle();

	/**
	 * Fallback order of the finding sections in MakeFinding when the style gives none; the ids
	 * match the container names built there, and when "ductdilatrations" is not built
	 * orderSections simply skips it.
	 */
	public static final List<String> CLASSIC_FINDING_SECTION_ORDER = List.of(
			"breastcompositions", "ductdilatrations",
			"rightbreast", "rightaxilla", "leftbreast", "leftaxilla");

	/**
	 * These ids key the per-attribute value map in getBiRadsTerm and name entries in the
	 * attribute-order lists from ReportStyle; ATTR_ASSOCIATED_FEATURE has no value in that map and
	 * is only checked by usesAssociatedFeatureAggregate.
	 */
	public static final String ATTR_SIZE = "size";
	public static final String ATTR_ECHO = "echoPattern";
	public static final String ATTR_SHAPE = "shape";
	public static final String ATTR_ORIENTATION = "orientation";
	public static final String ATTR_MARGIN = "margin";
	public static final String ATTR_NATURE = "nature";
	public static final String ATTR_LOCATION = "location";
	public static final String ATTR_DISTANCE = "distance";
	public static final String ATTR_ACOUSTIC = "acoustic";
	public static final String ATTR_LESION_BOUNDARY = "lesionBoundary";
	public static final String ATTR_CALCIFICATION = "calcification";
	public static final String ATTR_LYMPH_NODE = "lymphNode";
	public static final String ATTR_VASCULARITY = "vascularity";
	public static final String ATTR_TISSUE = "tissue";
	public static final String ATTR_CATEGORY = "category";
	public static final String ATTR_ASSOCIATED_FEATURE = "associatedFeature";

	/**
	 * Default order when a style provides none, and also the full set of ids renderBiRadsTerm can
	 * emit: ids in a custom order that are not in this list are ignored, and ids of this list
	 * missing from a custom order are appended in this order.
	 */
	public static final List<String> CLASSIC_ATTRIBUTE_ORDER = List.of(
			ATTR_SIZE, ATTR_ECHO, ATTR_SHAPE, ATTR_ORIENTATION,
			ATTR_MARGIN, ATTR_NATURE, ATTR_LOCATION, ATTR_DISTANCE,
			ATTR_ACOUSTIC, ATTR_LESION_BOUNDARY, ATTR_CALCIFICATION,
			ATTR_LYMPH_NODE, ATTR_VASCULARITY, ATTR_TISSUE, ATTR_CATEGORY);
	/**
	 * Same list instance as the classic order, not a copy.
	 */
	public static final List<String> AGGREGATE_ATTRIBUTE_ORDER = CLASSIC_ATTRIBUTE_ORDER;

	/**
	 * True only when a style exists, has an aggregate attribute list, and that list contains
	 * associatedFeature; a null style or list yields false. MakeFinding uses this to drop the Duct
	 * Dilatation line.
	 */
	public static boolean usesAssociatedFeatureAggregate(ReportStyle style) {
		List<String> attrs = style != null ? style.getAggregateAttributes() : null;
		return attrs != null && attrs.contains(ATTR_ASSOCIATED_FEATURE);
	}

	/**
	 * Compared against reportStyle.getCategoryMode(); only overall_single changes behaviour,
	 * making MakeComment print one overall impression, while any other value, null included, keeps
	 * the standalone impression path.
	 */
	public static final String CATEGORY_MODE_PER_MASS = "per_mass";
	public static final String CATEGORY_MODE_OVERALL_SINGLE = "overall_single";

	/** 종합 단일 BI-RADS 선택지: Category 문자열 중 "0" 과 "4" 를 제외한 값 */
	public static final List<String> OVERALL_BIRADS_OPTIONS = buildOverallBiradsOptions();

	/**
	 * Copies Category.getStrings() in its original order, dropping entries equal to "0" or "4";
	 * List.copyOf makes the result unmodifiable.
	 */
	private static List<String> buildOverallBiradsOptions() {
		List<String> opts = new ArrayList<>();
		for (String s : Enums.Category.getStrings()) {
			if ("0".equals(s) || "4".equals(s)) {
				continue;
			}
			opts.add(s);
		}
		return List.copyOf(opts);
	}

	/**
	 * Maps each listed category to its standard BI-RADS assessment name; null, C0 and any constant
	 * not listed fall through to "", which callers treat as having no printable category.
	 */
	private static String standardBiRadsName(Enums.Category c) {
		if (c == null) {
			return "";
		}
		switch (c) {
			case C1: return "Negative";
			case C2: return "Benign";
			case C3: return "Probably Benign";
			case C4: return "Suspicious";
			case C4A: return "Low Suspicion for Malignancy";
			case C4B: return "Moderate Suspicion for Malignancy";
			case C4C: return "High Suspicion for Malignancy";
			case C5: return "Highly Suggestive of Malignancy";
			case C6: return "Known Biopsy-Proven Malignancy";
			default: return "";
		}
	}

	/**
	 * An empty name short-circuits to "", so a missing category prints nothing; otherwise the
	 * result is "BI-RADS category " plus the constant's toString and the name in parentheses, e.g.
	 * C3 ends with "(Probably Benign)".
	 */
	public static String overallBiradsText(Enums.Category c) {
		String name = standardBiRadsName(c);
		if (name.isEmpty()) {
			return "";
		}
		return "BI-RADS category " + c.toString() + " (" + name + ")";
	}

	/**
	 * Edited impression text wins even when an overall category is set; blank text counts as
	 * unedited. If both are missing the result is "", which MakeComment reads as no overall
	 * section.
	 */
	static String resolveOverallConclusionText(String editedImpression, Enums.Category overallCategory) {
		if (editedImpression != null && !editedImpression.isBlank()) {
			return editedImpression;
		}
		return overallBiradsText(overallCategory);
	}

	/**
	 * Outside overall_single a non-blank impression gets its own section; in overall_single the
	 * impression is already printed through resolveOverallConclusionText, so this returns false to
	 * keep it from appearing twice.
	 */
	static boolean shouldRenderStandaloneImpression(
			String categoryMode,
			String impressionText) {
		return !CATEGORY_MODE_OVERALL_SINGLE.equals(categoryMode)
				&& impressionText != null
				&& !impressionText.isBlank();
	}

	/**
	 * Returns the diagram image, which stays null until a subclass sets breastimg; both diagram
	 * publishers return false while it is null.
	 */
	public BufferedImage getRenderedBreastBuffered()
	{
		return this.breastimg;
	}
	
	public ReportStyle getReportStyle() {
		return reportStyle;
	}

	/**
	 * The font resource path depends on the style, so baseFont is reloaded here; without it
	 * convertFont would keep embedding the previous style's font.
	 */
	public void setReportStyle(ReportStyle reportStyle) {
		this.reportStyle = reportStyle != null ? reportStyle : new ReportStyle();
		this.baseFont = getBaseFont();
	}

	/**
	 * Embedded PDF font from getBaseFont, or null when neither the style font nor the fallback
	 * could be loaded, in which case convertFont asks FontFactory by family name.
	 */
	protected BaseFont baseFont = null;


	// 페이지 전체 크기 정보 A4(210mm x 297mm)
	public IntegerProperty pagewidth = new SimpleIntegerProperty(540);
	/**
	 * Page size in pixels for the JavaFX pages; addtopage and lastpage pin every page VBox to it,
	 * and the usable text width is pagewidth minus left and right padding, 540 - 10 - 10 = 520
	 * with the defaults.
	 */
	public IntegerProperty pageheight = new SimpleIntegerProperty(855);
	/**
	 * Insets take top, right, bottom, left: currentpos starts each page at the top value 5, and
	 * the bottom value 15 is kept free by the overflow test in addtopage.
	 */
	public ObjectProperty<Insets> pagepadding =
			new SimpleObjectProperty<Insets>(new Insets(
					5.0,
					10.0,
					15.0,
					10.0)); // 20 pixel 정도는 필요할듯

	/**
	 * showBound and editable are also re-applied to already published pages by the constructor's
	 * listeners; showBound and showWatermark are additionally bound into the PDF page decorator.
	 */
	public BooleanProperty showBound = new SimpleBooleanProperty(false);
	public BooleanProperty showImage = new SimpleBooleanProperty(false);
	public BooleanProperty showBreastComposition = new SimpleBooleanProperty(false);
	/**
	 * Passed into every isValid and addValidChild call, so this one flag governs how items without
	 * text are treated in all three outputs.
	 */
	public BooleanProperty showEmptystring = new SimpleBooleanProperty(false);
	public BooleanProperty needUpdate = new SimpleBooleanProperty(false);
	public BooleanProperty editable = new SimpleBooleanProperty(false);
	/**
	 * Used only by the PDF page decorator through a binding; the JavaFX pages never draw a
	 * watermark.
	 */
	public BooleanProperty showWatermark = new SimpleBooleanProperty(true);
	/**
	 * Y offset, in pixels, where the next node goes on the last page; Publish and each new page
	 * reset it to the top padding, and addtopage advances it by each node's height.
	 */
	protected DoubleProperty currentpos = new SimpleDoubleProperty(0.0);

	// 디버깅을 위한 장식 정보 추가 기능
	protected BooleanProperty showDebug = new SimpleBooleanProperty(false);

	// 전체 Report Class
	protected RMItem report = new RMItem(RMItem.Type.CONTAINER, "rootReport");

	/**
	 * One VBox per screen page, discarded and rebuilt on every Publish; getPages exposes the live
	 * list.
	 */
	protected ObservableList<VBox> pages = FXCollections.observableArrayList();

	protected BufferedImage breastimg = null;

	/**
	 * Entered report values; header, finding, comment, method, recommendation and signature
	 * builders all call it without null checks.
	 */
	protected BaseReportData reportdata = null;
	/**
	 * Patient and study metadata; the header and template resolver tolerate null, but
	 * _publish_imp_breastimage dereferences it whenever a diagram image exists.
	 */
	protected StudyModel study = null;
	public ObservableList<RMItem> get_Mass_desc_left()
	{
		return this.mass_desc_left;
	}

	/**
	 * Per-side mass descriptions, cleared and refilled by FillFinding on every makeReport; each
	 * list becomes the children of its finding section, while mass_desc_error is never rendered
	 * and only counted in a warning.
	 */
	protected ObservableList<RMItem> mass_desc_left = FXCollections.observableArrayList();
	protected ObservableList<RMItem> mass_desc_right = FXCollections.observableArrayList();
	protected ObservableList<RMItem> mass_desc_ax_left = FXCollections.observableArrayList();
	protected ObservableList<RMItem> mass_desc_ax_right = FXCollections.observableArrayList();
	protected ObservableList<RMItem> mass_desc_error = FXCollections.observableArrayList();

	/**
	 * Delegates to the root item; returns null only when report is null.
	 */
	public HashMap<String, String> getAdditionalText()
	{
		if(null!=this.report) {
			return this.report.getAdditionalText();
		}
		return null;
	}


	/**
	 * Each entry is applied by name through UpdateAdditionalText; names that match no item are
	 * skipped without notice, and a null map or root makes the call a no-op.
	 */
	public void setAdditionalText(HashMap<String, String> additonal)
	{
		if(null==this.report||null==additonal) return;

		additonal.forEach((strName, strAdditional)->
		{
			this.UpdateAdditionalText(strName, strAdditional);
		});

	}

	/**
	 * Reports whether the root had children before emptying it; makeReport does not clear the root
	 * itself, so call this before rebuilding.
	 */
	public Boolean Clear()
	{
		Boolean result = this.report.hasChild();
		this.report.children.clear();
		return result;
	}
	/**
	 * Searches the whole tree from the root by item name; null when no item matches or the root is
	 * null.
	 */
	public RMItem Find(String item_name){
		if(null==this.report) return null;
		return this.report.find(item_name);
	}

	/**
	 * Sets additional_text on the item Find returns; false when no item has that name.
	 */
	public Boolean UpdateAdditionalText(String item_name, String text)
	{
		RMItem found = this.Find(item_name);
		if(null!=found){
			found.additional_text.set(text);
			return true;
		}
		return false;
	}

	/**
	 * Loads baseFont for the default style and installs listeners so toggling borders, editability
	 * or the composition line after publishing updates existing pages without a new Publish.
	 */
	public BaseReportMaker() {
		this.baseFont = getBaseFont();
		// Only pages already in the list are touched here; pages created later read showBound in
		// addtopage and lastpage.
		this.showBound.addListener((ov, prevVisible, curVisible)->{
			for(int i=0;i<pages.size();i++) {
				if(curVisible) {
					pages.get(i).setBorder(new Border(
							new BorderStroke(Color.BLACK, 
									BorderStrokeStyle.SOLID, CornerRadii.EMPTY, 
									BorderStroke.DEFAULT_WIDTHS)));
				}else {
					pages.get(i).setBorder(Border.EMPTY);
				}
			}
		});
		
		this.editable.addListener((ov, prevEditable, curEditable)->{
			for(int i=0;i<pages.size();i++) {
				setEditable(pages.get(i), curEditable);
			}
		});

		// The item is looked up at change time, so a change made before makeReport has built
		// "breastcompositions" does not reach it.
		showBreastComposition.addListener((ov, prevVisible, curVisible) -> {
			RMItem item = this.report.find("breastcompositions");
			if (item != null)
				item.visible.set(curVisible);
		});

		// 현재 위치 변화 로깅
		currentpos.addListener((ov, oldVal, newVal) -> {
			// Position logging runs only in debug mode, since addtopage moves currentpos for every
			// node.
			if (showDebug.get()) {
			log.trace("[Report] 현재 위치: {} → {} / {}", oldVal, newVal, pageheight.get());
			}
		});
	}

	/**
	 * Copies in 1 KB chunks until read reports no more bytes; try-with-resources closes both
	 * streams even on failure, and FileOutputStream truncates an existing destination first.
	 */
	protected static void copyFileUsingStream(File source, File dest) throws IOException {
		if(null==source||null==dest) throw new IOException("Source or destination file is null");
		try (InputStream is = new FileInputStream(source);
				OutputStream os = new FileOutputStream(dest);){
			byte[] buffer = new byte[1024]; // 1kb 단위로 보내기, 즉 읽어들이기
			int length;
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		}
	}

	/**
	 * Finds the first h:mm or hh:mm anywhere in the text, e.g. "10:30" in "R 10:30 3cm"; only the
	 * template {clock} token uses it.
	 */
	private static final Pattern CLOCK_HHMM_PATTERN = Pattern.compile("(\\d{1,2}:\\d{2})");

	// 오버로드: attributeOrder/massTermOverride 없이 호출
	public static String getBiRadsDescription(
			int iLR, double dMassDirectionClock, double dMassDistance, String rawPosition,
			String strSizeAsMm,
			Nature nature, Category category,
			EchoPattern echoPattern, Shape shape, Orientation orientation, Margin margin,
			LesionBoundary lesionBoundary, AcousticPosterior acoustic,
			Vascularity vascularity, Calcification calcification,
			LymphNode lymphNode, List<SurroundingTissue> listTissue,
			boolean saArea, boolean axArea, boolean scar)
	{
		// Passes no attribute order and no mass label, so the result uses CLASSIC_ATTRIBUTE_ORDER
		// and the Nature constant's own text.
		return getBiRadsDescription(iLR, dMassDirectionClock, dMassDistance, rawPosition,
				strSizeAsMm, nature, category,
				echoPattern, shape, orientation, margin,
				lesionBoundary, acoustic,
				vascularity, calcification, lymphNode, listTissue,
				saArea, axArea, scar, null, null);
	}

	// 오버로드: massTermOverride 없이 호출
	public static String getBiRadsDescription(
			int iLR, double dMassDirectionClock, double dMassDistance, String rawPosition,
			String strSizeAsMm,
			Nature nature, Category category,
			EchoPattern echoPattern, Shape shape, Orientation orientation, Margin margin,
			LesionBoundary lesionBoundary, AcousticPosterior acoustic,
			Vascularity vascularity, Calcification calcification,
			LymphNode lymphNode, List<SurroundingTissue> listTissue,
			boolean saArea, boolean axArea, boolean scar,
			List<String> attributeOrder)
	{
		// Same as the classic call but with a caller-chosen attribute order; the mass label stays
		// the Nature constant's text.
		return getBiRadsDescription(iLR, dMassDirectionClock, dMassDistance, rawPosition,
				strSizeAsMm, nature, category,
				echoPattern, shape, orientation, margin,
				lesionBoundary, acoustic,
				vascularity, calcification, lymphNode, listTissue,
				saArea, axArea, scar, attributeOrder, null);
	}

	// 오버로드: massTermOverride 지원 (nature==MASS 인 경우 자연어 라벨 대체)
	public static String getBiRadsDescription(
			int iLR, double dMassDirectionClock, double dMassDistance, String rawPosition,
			String strSizeAsMm,
			Nature nature, Category category,
			EchoPattern echoPattern, Shape shape, Orientation orientation, Margin margin,
			LesionBoundary lesionBoundary, AcousticPosterior acoustic,
			Vascularity vascularity, Calcification calcification,
			LymphNode lymphNode, List<SurroundingTissue> listTissue,
			boolean saArea, boolean axArea, boolean scar,
			List<String> attributeOrder, String massTermOverride)
	{
		// A one-element size array makes getBiRadsTerm skip dimension formatting, so size comes
		// only from strSizeAsMm; no sentence template is passed and the clock uses hour precision.
		double[] arrDepthLengthWidth = { 0.0 };
		return getBiRadsTerm(iLR, dMassDirectionClock, dMassDistance, arrDepthLengthWidth, rawPosition, strSizeAsMm,
				nature, category,
				echoPattern, shape, orientation, margin,
				lesionBoundary, acoustic, vascularity, calcification, lymphNode,
				listTissue, saArea, axArea, scar, attributeOrder, massTermOverride, null, false);
	}

	/**
	 * Only this overload forwards a sentence template and minute precision, so only it can yield
	 * template sentences; a null style behaves like the classic overload.
	 */
	public static String getBiRadsDescription(
			int iLR,
			double dMassDirectionClock,
			double dMassDistance,
			String rawPosition,
			String strSizeAsMm,
			Nature nature, Category category,
			EchoPattern echoPattern,
			Shape shape,
			Orientation orientation,
			Margin margin,
			LesionBoundary lesionBoundary,
			AcousticPosterior acoustic,
			Vascularity vascularity,
			Calcification calcification, LymphNode lymphNode,
			List<SurroundingTissue> listTissue,
			boolean saArea, boolean axArea, boolean scar,
			ReportStyle style)
	{
		List<String> attributeOrder = style != null ? style.getAttributeOrder() : null;
		String massTermOverride = style != null ? style.getMassNatureLabel() : null;
		String massSentenceFormat = style != null ? style.getMassSentenceFormat() : null;
		boolean minutePrecision = style != null && style.isClockMinutePrecision();
		// 1. Setting string for depth, length, width
		double[] arrDepthLengthWidth =
		{ 0.0 };

		return getBiRadsTerm(iLR, dMassDirectionClock, dMassDistance, arrDepthLengthWidth, rawPosition, strSizeAsMm, nature, category,
				echoPattern, shape, orientation, margin,
				lesionBoundary, acoustic, vascularity, calcification, lymphNode, listTissue,
				saArea, axArea, scar, attributeOrder, massTermOverride, massSentenceFormat, minutePrecision);
	}

	// 오버로드: rawPosition 없이 호출
	public static String getBiRadsDescription(
			int iLR,
			double dMassDirectionClock,
			double dMassDistance,
			String strSizeAsMm,
			Nature nature, Category category,
			EchoPattern echoPattern,
			Shape shape,
			Orientation orientation,
			Margin margin,
			LesionBoundary lesionBoundary,
			AcousticPosterior acoustic,
			Vascularity vascularity,
			Calcification calcification, LymphNode lymphNode,
			List<SurroundingTissue> listTissue,
			boolean saArea, boolean axArea, boolean scar)
	{
		// Forwards with rawPosition set to null, so no area term or hh:mm clock can be taken from
		// free text.
		return getBiRadsDescription(iLR, dMassDirectionClock, dMassDistance, null, strSizeAsMm, nature, category,
				echoPattern, shape, orientation, margin, lesionBoundary, acoustic, vascularity, calcification,
				lymphNode, listTissue, saArea, axArea, scar);
	}

	/**
	 * 치수 문자열 구성 (depth/length/width)
	 */
	private static String buildDimensionString(double dDepth, double dLength, double dWidth) {
		// Joins positive dimensions in length, width, depth order, each with one decimal and "cm",
		// separated by commas; zero or negative values are left out. Example: depth 0.8, length
		// 1.2, width 0 gives " 1.2cm, 0.8cm", whose leading space the caller trims. Locale.ROOT
		// keeps "." as the decimal mark.
		String result = "";
		int dimCount = 0;
		Locale locale = Locale.ROOT;

		if (dLength > 0.0) {
			String strLength = String.format(locale, "%.01f", dLength);
			result += " " + strLength + "cm";
			dimCount++;
		}
		if (dWidth > 0.0) {
			String strWidth = String.format(locale, "%.01f", dWidth);
			if (dimCount > 0)
				result += ",";
			result += " " + strWidth + "cm";
			dimCount++;
		}
		if (dDepth > 0.0) {
			String strDepth = String.format(locale, "%.01f", dDepth);
			if (dimCount > 0)
				result += ",";
			result += " " + strDepth + "cm";
		}
		return result;
	}

	/**
	 * strSizeAsMm("A" 또는 "A x B", cm)의 각 치수를 MassMeasurementBounds 로 점검.
	 * 비정상 값이 있으면 false. 비어 있으면 통과.
	 */
	static boolean isSizeStringWithinBounds(String strSizeAsMm) {
		// Splits on commas and then on x, X or ×, so "1.2x0.8" checks 1.2 and 0.8 separately; each
		// piece is converted by NumberUtil.safeCastDouble and must pass
		// MassMeasurementBounds.isValidSizeCm, and one failing piece rejects the whole string,
		// which makes the caller drop the size phrase. Null or empty passes.
		if (strSizeAsMm == null || strSizeAsMm.isEmpty()) return true;
		for (String token : strSizeAsMm.split(",")) {
			for (String dim : token.split("[xX×]")) {
				double cm = NumberUtil.safeCastDouble(dim);
				if (!MassMeasurementBounds.isValidSizeCm(cm)) return false;
			}
		}
		return true;
	}

	/**
	 * 위치 문자열 구성 (clock 또는 rawPosition fallback)
	 */
	private static String buildLocationString(int iMassDirection, String clockDisplay, String rawPosition,
			boolean saArea, boolean axArea) {
		// Precedence: subareolar flag, axillary flag (no location at all), a known clock
		// direction, an area term mapped from rawPosition, a clock hour 1–12 extracted from
		// rawPosition, else "". Every non-empty result begins with a space, which is why
		// attributeSeparator adds none. Example: direction -1 and rawPosition "Left UOQ" give " at
		// upper outer quadrant".
		if (saArea) {
			return " at subareolar area";
		}

		if (axArea) {
			return "";
		}

		if (iMassDirection >= 0) {
			return " at the " + clockDisplay + " o'clock";
		}

		String areaTerm = mapToBiRadsAreaTerm(rawPosition);
		if (!areaTerm.isEmpty()) {
			return " at " + areaTerm;
		}

		int clockFromRaw = RawPositionExtractor.extractClockHour(rawPosition).orElse(-1);
		if (clockFromRaw >= 1 && clockFromRaw <= 12) {
			return " at the " + clockFromRaw + " o'clock";
		}
		return "";
	}

	/**
	 * 입력된 자연어 위치(rawPosition)를 BI-RADS `Location in the breast` 어휘로 매핑. BI-RADS 에는
	 * "Right/Left" suffix 가 없으므로 LR 접두는 제거. 매핑 실패 시 빈 문자열 반환 → 호출자가 clock 등
	 * fallback 처리.
	 */
	private static String mapToBiRadsAreaTerm(String rawPosition) {
		// Trace: "Right upper outer quadrant" becomes "RIGHT UPPER OUTER QUADRANT", loses "RIGHT "
		// and then " QUADRANT", and "UPPER OUTER" maps to "upper outer quadrant". Only one
		// trailing word, QUADRANT or AREA, is removed, and any text that matches no case yields
		// "".
		if (rawPosition == null || rawPosition.isBlank()) {
			return "";
		}
		String upper = rawPosition.trim().toUpperCase();
		String afterLr = upper;
		if (upper.startsWith("RIGHT ")) {
			afterLr = upper.substring("RIGHT ".length());
		} else if (upper.startsWith("LEFT ")) {
			afterLr = upper.substring("LEFT ".length());
		} else if (upper.startsWith("R ") || upper.startsWith("L ")) {
			afterLr = upper.substring(2);
		}
		afterLr = afterLr.trim();
		if (afterLr.endsWith(" QUADRANT")) {
			afterLr = afterLr.substring(0, afterLr.length() - " QUADRANT".length()).trim();
		} else if (afterLr.endsWith(" AREA")) {
			afterLr = afterLr.substring(0, afterLr.length() - " AREA".length()).trim();
		}

		// BI-RADS 어휘 매핑 — UOQ/UIQ/LOQ/LIQ 같은 단축형도 지원
		switch (afterLr) {
		case "UPPER CENTER":
		case "UC":
			return "upper central area";
		case "UPPER OUTER":
		case "UOQ":
			return "upper outer quadrant";
		case "UPPER INNER":
		case "UIQ":
			return "upper inner quadrant";
		case "LOWER OUTER":
		case "LOQ":
			return "lower outer quadrant";
		case "LOWER INNER":
		case "LIQ":
			return "lower inner quadrant";
		case "LOWER CENTER":
		case "LC":
			return "lower central area";
		case "MEDIAL CENTER":
		case "MC":
			return "medial central area";
		default:
			return "";
		}
	}

	/**
	 * 거리 문자열 구성
	 */
	private static String buildDistanceString(double dMassDistance, boolean saArea, boolean axArea) {
		// Checks run in order: negative or NaN gives "" silently, an out-of-bounds value gives ""
		// with a warning, and subareolar or axillary positions give "". Whole numbers print
		// without decimals and others with one, so 2.0 yields ", 2cm from nipple" and 2.46 yields
		// ", 2.5cm from nipple".
		if (dMassDistance < 0.0 || Double.isNaN(dMassDistance))
			return "";
		if (!MassMeasurementBounds.isValidDistanceCm(dMassDistance)) {
			log.warn("[Report] mass 거리 구절 생략: 비정상 유두 거리(cm 상한 {} 초과/비수치)",
					30.0);
			return "";
		}
		if (saArea || axArea)
			return "";

		// out context! 거리를 삽입함
		String formatted = (dMassDistance == Math.floor(dMassDistance)) && !Double.isInfinite(dMassDistance)
				? Integer.toString((int) dMassDistance)
				: String.format(Locale.ROOT, "%.1f", dMassDistance);
		return ", " + formatted + "cm from nipple";
	}

	/**
	 * 조립 BI-RADS 소견 문장 생성. 단 하나의 렌더링 진입점. attributeOrder 미지정(null/비어있음) 시
	 * CLASSIC_ATTRIBUTE_ORDER 로 폴백. {@code massTermOverride!=null} && nature==MASS 일 때
	 * Nature enum 토큰 대신 massTermOverride(예: "lesion") 사용.
	 */
	private static String getBiRadsTerm(
			int iLR,
			double dMassDirectionClock,
			double dMassDistance,
			double[] arrDepthLengthWidth,
			String rawPosition,
			String strSizeAsMm,
			Nature nature, Category category,
			EchoPattern echoPattern,
			Shape shape,
			Orientation orientation,
			Margin margin,
			LesionBoundary lesionBoundary,
			AcousticPosterior acoustic,
			Vascularity vascularity,
			Calcification calcification, LymphNode lymphNode,
			List<SurroundingTissue> listTissue,
			boolean saArea, boolean axArea, boolean scar,
			List<String> attributeOrder,
			String massTermOverride,
			String massSentenceFormat,
			boolean minutePrecision)
	{
		// 1. Setting string for size (depth/length/width) 또는 검사 단계의 mm 사이즈
		String sizeStr = "";
		// Only a three-element depth/length/width array is formatted; any other length leaves
		// sizeStr empty, so strSizeAsMm decides, and the literal "(Empty)" counts as no size.
		if (arrDepthLengthWidth.length == 3) {
			sizeStr = buildDimensionString(arrDepthLengthWidth[0], arrDepthLengthWidth[1], arrDepthLengthWidth[2])
					.trim();
		}
		if (sizeStr.isEmpty() && strSizeAsMm != null && !strSizeAsMm.isEmpty() && !"(Empty)".equals(strSizeAsMm)) {
			if (isSizeStringWithinBounds(strSizeAsMm)) {
				// strSizeAsMm 은 cm 수치("1.2"/"1.2x0.8") — 단위 접미만 붙인다.
				sizeStr = strSizeAsMm + " cm";
			} else {
				log.warn("[Report] mass size 구절 생략: 비정상 크기(cm 상한 {} 초과/비수치)",
						30.0);
			}
		}
		// direction 을 받는 곳에서 반올림 (int 캐스팅 금지). -1(미정) 만 출력 생략.
		int iMassDirection = (dMassDirectionClock < 0.0 || Double.isNaN(dMassDirectionClock))
				? -1
				: (int) Math.round(dMassDirectionClock);
		String clockDisplay = iMassDirection >= 0 ? PositionParser.formatClock(dMassDirectionClock, minutePrecision) : "";

		// 2. Mass nature (MASS 인 경우 사용자 지정 자연어 라벨, 아니면 enum 토큰)
		String natureStr;
		// A scar replaces the nature wording entirely; otherwise nature must be non-null because
		// its toString is called, and a non-blank mass label only applies when nature is MASS.
		if (scar) {
			natureStr = "Op(Bx.) scar without recurrence";
		} else if (nature == Nature.MASS && massTermOverride != null && !massTermOverride.isBlank()) {
			natureStr = massTermOverride.toLowerCase();
		} else {
			natureStr = nature.toString().toLowerCase();
		}

		// 3. Setting string for listTissue
		StringJoiner tissueJoiner = new StringJoiner(", ");
		if (listTissue != null) {
			for (SurroundingTissue tissue : listTissue) {
				if (tissue == SurroundingTissue.EMPTY)
					continue;
				tissueJoiner.add(tissue.toString().toLowerCase());
			}
		}

		// 4. Setting string for category (showCategory 설정에 따라 출력/생략)
		String strCategory = category.getDescription().toLowerCase();
		boolean showCategory = Config.getInstance().getBoolean("bus/report/showCategory", true);
		String categoryStr = (showCategory && !strCategory.isEmpty()) ? strCategory : "";

		// 5. 속성별 토큰 값 맵 구성 (속성 ID -> 값)
		Map<String, String> values = new LinkedHashMap<>();
		values.put(ATTR_SIZE, sizeStr);
		values.put(ATTR_ECHO, echoPattern != EchoPattern.EMPTY ? echoPattern.toString().toLowerCase() : "");
		values.put(ATTR_SHAPE, shape != Shape.EMPTY ? shape.toString().toLowerCase() : "");
		values.put(ATTR_ORIENTATION, orientation != Orientation.EMPTY ? orientation.toString().toLowerCase() : "");
		values.put(ATTR_MARGIN, margin != Margin.EMPTY ? margin.toString().toLowerCase() : "");
		values.put(ATTR_NATURE, natureStr);
		values.put(ATTR_LOCATION, buildLocationString(iMassDirection, clockDisplay, rawPosition, saArea, axArea));
		// The term-path distance requires a resolved clock direction; the template path computes
		// its own {distance} without that condition.
		values.put(ATTR_DISTANCE, iMassDirection >= 0 ? buildDistanceString(dMassDistance, saArea, axArea) : "");
		values.put(ATTR_ACOUSTIC, acoustic != AcousticPosterior.EMPTY ? acoustic.toString().toLowerCase() : "");
		values.put(ATTR_LESION_BOUNDARY,
				lesionBoundary == LesionBoundary.ECHOGENIC_HALO ? lesionBoundary.toString().toLowerCase() : "");
		values.put(ATTR_CALCIFICATION,
				calcification != Calcification.EMPTY ? calcification.toString().toLowerCase() : "");
		values.put(ATTR_LYMPH_NODE, lymphNode != LymphNode.EMPTY ? lymphNode.toString().toLowerCase() : "");
		values.put(ATTR_VASCULARITY, vascularity != Vascularity.EMPTY ? vascularity.toString().toLowerCase() : "");
		values.put(ATTR_TISSUE, tissueJoiner.toString());
		values.put(ATTR_CATEGORY, categoryStr);

		// 문장 템플릿이 있으면 토큰/조건부 블록을 치환한 서술형 문장을 반환.
		if (massSentenceFormat != null && !massSentenceFormat.isBlank()) {
			Map<String, String> tokens = buildTemplateTokens(values, natureStr, sizeStr, iMassDirection,
					dMassDistance, rawPosition, saArea, axArea, dMassDirectionClock, minutePrecision);
			return renderSentenceTemplate(massSentenceFormat, tokens);
		}

		// 토큰 기반 BI-RADS 용어를 orderSections 로 순서화해 조립
		return renderBiRadsTerm(attributeOrder, values);
	}

	// --- 서술형 문장 템플릿 치환 ---

	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{([^}]+)\\}");
	private static final Pattern AGE_FORMAT = Pattern.compile("(\\d{1,3})\\s*([YMWDymwd])?");

	/** 템플릿 치환용 평탄 토큰 맵 생성 ({echo} 등 bare 키 + {location}/{clock}/{distance} 위치 파생값). */
	private static Map<String, String> buildTemplateTokens(
			Map<String, String> values, String natureStr, String sizeStr,
			int iMassDirection, double dMassDistance, String rawPosition,
			boolean saArea, boolean axArea, double dMassDirectionClock, boolean minutePrecision) {
		// Template keys are the bare names, e.g. {echo} or {shape}, copied from the attribute map;
		// a null natureStr becomes "".
		Map<String, String> t = new HashMap<>();
		t.put("echo", values.getOrDefault(ATTR_ECHO, ""));
		t.put("shape", values.getOrDefault(ATTR_SHAPE, ""));
		t.put("orientation", values.getOrDefault(ATTR_ORIENTATION, ""));
		t.put("margin", values.getOrDefault(ATTR_MARGIN, ""));
		t.put("acoustic", values.getOrDefault(ATTR_ACOUSTIC, ""));
		t.put("lesionBoundary", values.getOrDefault(ATTR_LESION_BOUNDARY, ""));
		t.put("calcification", values.getOrDefault(ATTR_CALCIFICATION, ""));
		t.put("lymphNode", values.getOrDefault(ATTR_LYMPH_NODE, ""));
		t.put("vascularity", values.getOrDefault(ATTR_VASCULARITY, ""));
		t.put("tissue", values.getOrDefault(ATTR_TISSUE, ""));
		t.put("category", values.getOrDefault(ATTR_CATEGORY, ""));
		t.put("nature", natureStr == null ? "" : natureStr);

		// {clock}: rawPosition 에 hh:mm 이 있으면 그 값, 없고 방향값이 있으면 모드 클록값. axillary 은 미출력,
		// subareolar 은 분 단위 정밀도일 때만 출력.
		String clock = "";
		// Example: rawPosition "R 10:30" gives clock "10:30" even when the direction value is
		// 10.0, because text in rawPosition is tried before the numeric direction.
		if (!axArea && !(saArea && !minutePrecision)) {
			if (rawPosition != null) {
				Matcher m = CLOCK_HHMM_PATTERN.matcher(rawPosition);
				if (m.find()) {
					clock = m.group(1);
				}
			}
			if (clock.isEmpty() && iMassDirection >= 0) {
				clock = PositionParser.formatClockColon(dMassDirectionClock, minutePrecision);
			}
		}
		t.put("clock", clock);

		// {distance}: subareolar/axillary 은 미출력.
		String dist = "";
		// Only the bare number is produced here, without the bounds check and the "cm from nipple"
		// wording of buildDistanceString, so the template supplies its own unit text; 3.0 becomes
		// "3" and 2.46 becomes "2.5".
		if (!saArea && !axArea && dMassDistance >= 0 && !Double.isNaN(dMassDistance)) {
			dist = (dMassDistance == Math.floor(dMassDistance)) && !Double.isInfinite(dMassDistance)
					? Integer.toString((int) dMassDistance)
					: String.format(Locale.ROOT, "%.1f", dMassDistance);
		}
		t.put("distance", dist);

		// {location}: buildLocationString 앞의 " at " 전치사를 제거한 본문(영역/subareolar 이름).
		// clock 이 이미 출력된 경우에는 중복 방지를 위해 미출력.
		String location = "";
		// The leading "at " is stripped so templates can place their own preposition: a subareolar
		// mass gives "subareolar area", and with no clock a rawPosition of "Right UOQ" gives
		// "upper outer quadrant".
		if (saArea) {
			location = buildLocationString(iMassDirection, "", rawPosition, true, false)
					.replaceFirst("^\\s*at\\s+", "").trim();
		} else if (clock.isEmpty()) {
			String clkDisp = (iMassDirection >= 0) ? PositionParser.formatClock(dMassDirectionClock, minutePrecision) : "";
			String loc = buildLocationString(iMassDirection, clkDisp, rawPosition, false, axArea);
			location = loc.replaceFirst("^\\s*at\\s+", "").trim();
		}
		t.put("location", location);

		// {size}: sizeStr 은 뒤에 " cm" 접미가 붙어 있음 → 원숫자만 추출.
		String sizeRaw = sizeStr == null ? "" : (sizeStr.endsWith(" cm") ? sizeStr.substring(0, sizeStr.length() - 3) : sizeStr);
		t.put("size", sizeRaw);

		// {article}: 부정관사. 토큰(shape→echo→orientation→margin→nature) 중 첫 비어있지 않은 값으로 결정 —
		// 숫자로 시작하면 8/11/18=an, 그 외 a. 아니면 모음(a/e/i/o/u)→an, 그 외 a.
		t.put("article", computeArticle(t.get("shape"), t.get("echo"), t.get("orientation"), t.get("margin"), natureStr));
		return t;
	}

	/** 첫 비어있지 않은 토큰 기준 부정관사("a"/"an") 산출. 전부 비면 "a". */
	private static String computeArticle(String... candidates) {
		// Candidates are tried in order and null or empty ones skipped, so nature decides only
		// when shape, echo, orientation and margin are all blank. Examples: "8", "11" and "18"
		// give "an", "1.2" gives "a", "oval" gives "an", "round" gives "a", and all-empty input
		// gives "a".
		for (String s : candidates) {
			if (s == null || s.isEmpty()) {
				continue;
			}
			char c0 = s.charAt(0);
			if (Character.isDigit(c0)) {
				return (s.startsWith("8") || s.startsWith("11") || s.startsWith("18")) ? "an" : "a";
			}
			char c = Character.toLowerCase(c0);
			return (c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u') ? "an" : "a";
		}
		return "a";
	}

	/** BI-RADS 용어 조립: attributeOrder 순으로 토큰 값 concat. */
	private static String renderBiRadsTerm(List<String> attributeOrder, Map<String, String> values) {
		// An identity map lets orderSections work on ids alone. Nature is always emitted even when
		// empty; other empty values are skipped and a period always ends the text. Example: size
		// "1.2 cm", echo "e", nature "mass", location " at the 3 o'clock", distance ", 2cm from
		// nipple" give "1.2 cm, e mass at the 3 o'clock, 2cm from nipple."
		Map<String, String> idIdentity = new LinkedHashMap<>();
		for (String id : CLASSIC_ATTRIBUTE_ORDER)
			idIdentity.put(id, id);
		List<String> orderedIds = orderSections(idIdentity, attributeOrder, CLASSIC_ATTRIBUTE_ORDER);

		StringBuilder sb = new StringBuilder();
		for (String id : orderedIds) {
			String v = values.get(id);
			if (v == null)
				continue;
			boolean isNature = ATTR_NATURE.equals(id);
			if (!isNature && v.isEmpty())
				continue;
			sb.append(attributeSeparator(id, sb.length() == 0)).append(v);
		}
		sb.append(".");
		return sb.toString();
	}

	// location/distance는 buildLocationString/buildDistanceString가 앞에 공백을 이미 포함.
	// 그 외는 ", " 구분자, 첫 토큰은 구분자 없음, nature 앞은 공백 1개.
	private static String attributeSeparator(String id, boolean resultEmpty) {
		if (resultEmpty)
			return "";
		if (ATTR_LOCATION.equals(id) || ATTR_DISTANCE.equals(id))
			return "";
		if (ATTR_NATURE.equals(id))
			return " ";
		return ", ";
	}

	/**
	 * 대괄호 조건부 서술형 템플릿을 토큰 값으로 치환한다. [...] 세그먼트는 내부 토큰 중 하나라도 값이
	 * 있거나 토큰이 없을 때만 (재귀 치환하여) 출력하고, {key} 는 토큰 값(없으면 빈 문자열)으로 치환한다.
	 */
	static String renderSentenceTemplate(String template, Map<String, String> tokens) {
		// Scans one character at a time: a bracket segment is rendered recursively when it has
		// content, a {key} becomes its token value or "" for unknown keys, and an unmatched "[" or
		// "{" is copied literally. Example: "[{shape} ]{nature}[ at {clock}]" with shape "",
		// nature "mass", clock "3:00" gives "mass at 3:00".
		if (template == null)
			return "";
		StringBuilder out = new StringBuilder();
		int i = 0;
		int n = template.length();
		while (i < n) {
			char c = template.charAt(i);
			if (c == '[') {
				int close = findMatchingBracket(template, i);
				if (close < 0) {
					out.append(c);
					i++;
					continue;
				}
				String inner = template.substring(i + 1, close);
				// The content test scans the whole inner text, nested brackets included, so an
				// outer segment survives when any placeholder inside it has a value; the inner
				// segments are then tested again during the recursive call.
				if (segmentHasContent(inner, tokens)) {
					out.append(renderSentenceTemplate(inner, tokens));
				}
				i = close + 1;
			} else if (c == '{') {
				int close = template.indexOf('}', i);
				if (close < 0) {
					out.append(c);
					i++;
					continue;
				}
				String key = template.substring(i + 1, close);
				String val = tokens.get(key);
				out.append(val == null ? "" : val);
				i = close + 1;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/** 대괄호 세그먼트의 토큰 중 하나라도 값이 있는지 판단 (토큰이 없는 리터럴 세그먼트는 콘텐츠로 간주). */
	private static boolean segmentHasContent(String inner, Map<String, String> tokens) {
		// Returns true at the first non-empty value; a segment whose placeholders are all empty or
		// unknown returns false, while one with no placeholders returns true, so literal-only
		// brackets always print without their brackets.
		Matcher m = PLACEHOLDER_PATTERN.matcher(inner);
		boolean hasPlaceholder = false;
		while (m.find()) {
			hasPlaceholder = true;
			String val = tokens.get(m.group(1));
			if (val != null && !val.isEmpty()) {
				return true;
			}
		}
		return !hasPlaceholder;
	}

	/**
	 * Counts depth from the opening bracket so nested pairs are skipped; in "[a[b]c]" starting at
	 * 0 the result is 6. Returns -1 when the closing bracket is missing.
	 */
	private static int findMatchingBracket(String s, int open) {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				if (--depth == 0)
					return i;
			}
		}
		return -1;
	}

	public ObservableList<VBox> getPages() {
		return this.pages;
	}

	/**
	 * Tries the style's font resource first, embedded with Identity-H encoding so any glyph the
	 * font contains can be written; fontName only names the font, the glyph data comes from the
	 * stream. Failures are logged rather than thrown, the NanumGothic resource is tried only when
	 * the style did not already ask for it, and null means both attempts failed.
	 */
	protected BaseFont getBaseFont() {
		String fontPath = reportStyle.getFontResourcePath();
		String fontName = reportStyle.getFontFamily() + ".ttf";
		try (InputStream fontStream = getClass().getResourceAsStream(fontPath)) {
			if (fontStream != null) {
				return BaseFont.createFont(fontName, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true,
						fontStream.readAllBytes(), null);
			}
		} catch (Exception e) {
			log.debug("[Report] 지정 폰트 로딩 실패, 기본 폰트로 fallback: {}", fontPath, e);
		}
		// fallback: NanumGothic
		if (!"NanumGothic".equals(reportStyle.getFontFamily())) {
			try (InputStream fallbackStream = getClass().getResourceAsStream("/font/NanumGothic.ttf")) {
				if (fallbackStream != null) {
					return BaseFont.createFont("NanumGothic.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true,
							fallbackStream.readAllBytes(), null);
				}
			} catch (Exception e) {
				log.warn("[Report] fallback 폰트(NanumGothic) 로딩도 실패", e);
			}
		}
		return null;
	}

	/**
	 * Old pages are emptied and dropped, and currentpos is reset to the top padding before
	 * rendering so the first overflow test does not use the previous run's position. Pages are
	 * attached to the container only when the root renders successfully; an invalid root returns
	 * false without rendering anything.
	 */
	public Boolean Publish(VBox container) {
		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).getChildren().clear();
		}
		pages.clear();
		if (container != null) {
			container.getChildren().clear();
		}
		this.currentpos.set(this.pagepadding.get().getTop());
		if (this.report.isValid(this.showEmptystring.get())) {
			Boolean result = this.Publish_imp(this.report);
			if (result && container != null) {
				container.getChildren().addAll(this.pages);
			}
			return result;
		}
		return false;
	}

	/**
	 * reportStyle.paperSize(문자열)에서 iText Rectangle 로 매핑. null 또는 알 수 없는 값이면 A4.
	 */
	private Rectangle resolvePaperSize() {
		// Matching ignores case, so "letter" selects LETTER; a null value or an unknown name gives
		// A4, the latter with a debug log.
		String size = reportStyle.getPaperSize();
		if (size == null) {
			return PageSize.A4;
		}
		switch (size.toUpperCase()) {
		case "A4":
			return PageSize.A4;
		case "LETTER":
			return PageSize.LETTER;
		case "LEGAL":
			return PageSize.LEGAL;
		default:
			log.debug("[Report] 알 수 없는 paperSize: '{}' - A4로 fallback", size);
			return PageSize.A4;
		}
	}

	/** RMItem 의 item_name → Config field ID 매핑 */
	private static final java.util.Map<String, String> RMITEM_TO_FIELD_ID = java.util.Map.of(
			"headercontainer", "patient_info",
			"breastcompositions", "exam_info",
			"finding", "findings",
			"comments", "conclusion",
			"signature", "signature"
	);

	/**
	 * 설정된 필드 순서에 따라 children을 정렬한다. 순서가 설정되지 않은 필드는 뒤에 원래 순서대로(stable) 놓인다.
	 */
	private List<RMItem> getOrderedChildrenForPdf(List<RMItem> children) {
		// Items are sorted by their configured position after mapping item names to field ids;
		// List.sort is stable, so unconfigured items get Integer.MAX_VALUE and keep their original
		// order at the end. Example: orderMap {findings:1, patient_info:2} puts "finding" before
		// "headercontainer" and everything else after both. An empty map returns the original list
		// untouched.
		java.util.Map<String, Integer> orderMap = reportStyle.getFieldOrder();
		if (orderMap.isEmpty()) {
			return children;
		}
		List<RMItem> sorted = new ArrayList<>(children);
		sorted.sort((a, b) -> {
			String fieldIdA = RMITEM_TO_FIELD_ID.getOrDefault(a.item_name.get(), a.item_name.get());
			String fieldIdB = RMITEM_TO_FIELD_ID.getOrDefault(b.item_name.get(), b.item_name.get());
			int orderA = orderMap.getOrDefault(fieldIdA, Integer.MAX_VALUE);
			int orderB = orderMap.getOrDefault(fieldIdB, Integer.MAX_VALUE);
			return Integer.compare(orderA, orderB);
		});
		// 서명이 집계 소견보다 앞서지 않도록 보정
		ensureAggregateBeforeSignature(sorted);
		return sorted;
	}

	/** "aggregatefindings" 가 "signature" 보다 먼저 오도록 순서 보정. */
	private static void ensureAggregateBeforeSignature(List<RMItem> sorted) {
		// Records the last index of each name, then moves aggregatefindings to the signature's
		// slot, pushing the signature one place later. Example: [signature, a, aggregatefindings]
		// becomes [aggregatefindings, signature, a]; nothing changes when either is missing or
		// already in order.
		int aggIdx = -1, sigIdx = -1;
		for (int i = 0; i < sorted.size(); i++) {
			String name = sorted.get(i).item_name.get();
			if ("aggregatefindings".equals(name)) aggIdx = i;
			else if ("signature".equals(name)) sigIdx = i;
		}
		if (aggIdx >= 0 && sigIdx >= 0 && aggIdx > sigIdx) {
			sorted.add(sigIdx, sorted.remove(aggIdx));
		}
	}

	/**
	 * Parent folders are created only when the target file does not exist yet. Any exception is
	 * logged and leaves the result false, and the finally block closes the Document so the writer
	 * flushes whatever was written.
	 */
	public Boolean PublishPDF(String filePath, DigitalCertification certification) {
		Boolean result = false;
		Document doc = null;
		File isExistedFolder = new File(filePath);
		if (!isExistedFolder.exists()) {
			isExistedFolder.getParentFile().mkdirs();
		}
		try {

			// PDF 생성 전 여백 계산:
			//   - 설정 top margin 과 border gap + header 예약 높이 중 더 큰 값 사용
			//   - 본문이 헤더와 겹치지 않게 보장
			float topMargin = Math.max(reportStyle.getDocumentMarginTop(),
					reportStyle.getPdfBorderGap() + reportStyle.getHeaderReserveHeight());
			doc = new Document(resolvePaperSize(),
					reportStyle.getDocumentMarginLeft(),
					reportStyle.getDocumentMarginRight(),
					topMargin,
					reportStyle.getDocumentMarginBottom());
			PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(filePath));
			// Strict image sequence keeps images at their position in the added content instead of
			// letting the library defer them to a later page.
			writer.setStrictImageSequence(true);
			doc.open();
			// Border 와 Watermark 장식은 ReportPageDecorator(PdfPageEventHelper)에 위임.
			ReportPageDecorator event = new ReportPageDecorator(reportStyle, this::convertFont);
			event.showBound.bind(showBound);
			event.showWatermark.bind(showWatermark);
			event.setCertification(certification);
			// The decorator is registered after doc.open(), so its onOpenDocument is invoked by
			// hand here to run its setup for the first page.
			event.onOpenDocument(writer, doc);
			writer.setPageEvent(event);
			// 본문 적재 직전 재검증. 실패하면 본문 없이 저장한다.
			if (report.isValid(this.showEmptystring.get(), true)) {
				result = this.PublishPDF_imp(doc, report);
			} else {
				log.debug("[Report] PDF 발행 건너뜀: 리포트가 유효하지 않음");
			}
		} catch (Exception ex) {
			log.error("[Report] PDF 생성 실패: {}", ex.getMessage(), ex);
		} finally {
			if (doc != null) {
				try {
					// 본문이 비어 있어도 close 는 수행
					doc.close();
				} catch (Exception closeEx) {
					log.debug("[Report] Document close 실패(리포트 비어있을 때 정상): {}", closeEx.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * Only the "body" subtree is copied, so the header table and the method sentence, which sit
	 * outside body, never reach the clipboard; the clipboard is written only when publishing
	 * succeeds, and JavaFX clipboard access belongs on the FX application thread.
	 */
	public Boolean PublishClipboard() {
		StringJoiner sj = new StringJoiner(System.lineSeparator());
		RMItem body = this.report.find("body");
		if (body == null) return false;
		Boolean result = this.PublishClipboard_imp(sj, body);
		if (result) {
			Clipboard clipboard = Clipboard.getSystemClipboard();
			ClipboardContent content = new ClipboardContent();
			content.putString(sj.toString());
			clipboard.setContent(content);
		}
		return result;
	}


	/**
	 * Appends to the existing root without clearing it, so a second call without Clear adds a
	 * second header and body. Section order here is the default order the PDF path may later
	 * re-sort; the trailing-blank removal runs before custom blocks are appended, so separators at
	 * the very end survive.
	 */
	protected void makeReport()
	{
		// 1. header 섹션
		RMItem header = new RMItem(RMItem.Type.CONTAINER, "header");
		header.addValidChild(MakeHeader(), this.showEmptystring.get());
		this.report.addValidChild(header, this.showEmptystring.get());

		// 2. 방법문 — 제목 바로 아래, 본문 앞에 단독 행으로 배치.
		RMItem methodSentence = MakeMethodSentence();
		// The method sentence is placed on the root between header and body, not inside body.
		if (methodSentence != null) {
			this.report.addValidChild(methodSentence, this.showEmptystring.get());
		}

		// 3. body 섹션
		RMItem body = new RMItem(RMItem.Type.CONTAINER, "body");
		body.addValidChild(MakeBreastImage(), this.showEmptystring.get());
		body.addValidChild(MakeFinding(), this.showEmptystring.get());
		RMItem summaryFindings = MakeSummaryFindings();
		if (summaryFindings != null)
			body.addValidChild(summaryFindings, this.showEmptystring.get());
		body.addValidChild(MakeComment(), this.showEmptystring.get());
		// 집계 소견: null 이면 생략
		RMItem aggregateFindings = MakeAggregateFindings();
		if (aggregateFindings != null) body.addValidChild(aggregateFindings, this.showEmptystring.get());
		// 권고 사항: null 이면 생략
		RMItem recommendation = MakeRecommendation();
		if (recommendation != null) body.addValidChild(recommendation, this.showEmptystring.get());
		body.addValidChild(MakeSignature(), this.showEmptystring.get());
		this.report.addValidChild(body, this.showEmptystring.get());

		// 4. 마지막 빈 줄 제거
		while (this.removeLastBlank(this.report)) {}

		// 5. customBlocks: Config 정의대로 모든 빌트인 섹션 뒤에 append
		for (ReportStyle.CustomBlockConfig block : reportStyle.getCustomBlocks()) {
			// Custom blocks are attached with addChild rather than addValidChild, so they are kept
			// whatever showEmptystring says; a null result means an unknown block type and is
			// skipped.
			RMItem customItem = createCustomBlockRMItem(block);
			if (customItem != null) {
				body.addChild(customItem);
			}
		}
	}

	private RMItem createCustomBlockRMItem(ReportStyle.CustomBlockConfig block) {
		// A text_block becomes a container with an optional title label and an optional content
		// item whose text has template variables resolved; with both blank the container is empty.
		// A separator becomes a BLANK line, and any other type returns null.
		if ("text_block".equals(block.getType())) {
			RMItem container = new RMItem(RMItem.Type.CONTAINER, block.getId());
			if (block.getLabel() != null && !block.getLabel().isBlank()) {
				RMItem label = new RMItem(RMItem.Type.LABEL, block.getId() + "_title");
				label.text.set(block.getLabel());
				container.addChild(label);
			}
			if (block.getContent() != null && !block.getContent().isBlank()) {
				RMItem context = new RMItem(RMItem.Type.CONTEXT, block.getId() + "_content");
				context.text.set(resolveTemplateVariables(block.getContent()));
				container.addChild(context);
			}
			return container;
		} else if ("separator".equals(block.getType())) {
			return new RMItem(RMItem.Type.BLANK, block.getId());
		}
		return null;
	}

	/**
	 * {변수명} 패턴을 study 정보로 치환한다. 변수가 없으면 원문 그대로 반환.
	 */
	protected String resolveTemplateVariables(String text) {
		// Text that is null or has no variables is returned as it is; with a null study the
		// resolver gets no values, and how unfilled variables appear then depends on
		// TemplateVariableResolver.
		if (text == null || !TemplateVariableResolver.containsVariables(text)) {
			return text;
		}
		TemplateVariableResolver resolver = new TemplateVariableResolver();
		if (study != null) {
			resolver.put("patient_id", study.getPatientId());
			resolver.put("patient_name", PersonNameFormatter.forDisplay(study.getPatientName()));
			resolver.put("patient_gender", study.getSex());
			resolver.put("patient_age", study.getAge());
			resolver.put("study_date", study.getStudyDate());
			resolver.put("modality", study.getModality());
		}
		return resolver.resolve(text);
	}


	/**
	 * The two checks are independent, so an EditableArea that is also a Region still has its
	 * children visited; nodes that are not Regions end the recursion.
	 */
	protected void setEditable(Node node, Boolean editable) {
		if (node instanceof EditableArea) {
			EditableArea area = (EditableArea) node;
			area.setEditable(editable);
		}
		if (node instanceof Region) {
			Region rgn = (Region) node;
			for (int n = 0; n < rgn.getChildrenUnmodifiable().size(); n++) {
				setEditable(rgn.getChildrenUnmodifiable().get(n), editable);
			}
		}
	}

	/**
	 * The order matters: AnalyzeData fills the lists, FillText appends free text after the masses,
	 * and FillEmpty runs last so a placeholder appears only when a side has neither masses nor
	 * free text.
	 */
	protected void FillFinding()
	{
		// all lists prepare
		mass_desc_left.clear();
		mass_desc_right.clear();
		mass_desc_ax_left.clear();
		mass_desc_ax_right.clear();
		mass_desc_error.clear();
		AnalyzeData();
		FillText();
		FillEmpty();
	}

	protected abstract void AnalyzeData();

	protected void FillText()
	{
		// The same pattern repeats for all four areas: free text is appended as a small-font
		// CONTEXT at indent 4, preceded by a BLANK only when the list already holds a valid item.
		// Example: two masses plus text give mass, mass, blank, text; no masses give just the
		// text.
		if (!this.reportdata.getRightBreastTextArea().isEmpty()) {
			Boolean bvalid = false;
			for (RMItem ri: mass_desc_right) {
				if (ri.isValid(this.showEmptystring.get(), true)) {
					bvalid = true;
					break;
				}
			}
			if (bvalid) {
				mass_desc_right.add(new RMItem(RMItem.Type.BLANK, ""));
			}
			RMItem item = new RMItem(RMItem.Type.CONTEXT, "brright");
			item.text.set(this.reportdata.getRightBreastTextArea());
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_right.add(item);
		}

		if (!this.reportdata.getRightAxillaTextArea().isEmpty()) {
			Boolean bvalid = false;
			for (RMItem ri: mass_desc_ax_right) {
				if (ri.isValid(this.showEmptystring.get(), true)) {
					bvalid = true;
					break;
				}
			}
			if (bvalid) {
				mass_desc_ax_right.add(new RMItem(RMItem.Type.BLANK, ""));
			}
			RMItem item = new RMItem(RMItem.Type.CONTEXT, "axright");
			item.text.set(this.reportdata.getRightAxillaTextArea());
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_ax_right.add(item);
		}

		if (!this.reportdata.getLeftBreastTextArea().isEmpty()) {
			Boolean bvalid = false;
			for (RMItem ri: mass_desc_left) {
				if (ri.isValid(this.showEmptystring.get(), true)) {
					bvalid = true;
					break;
				}
			}
			if (bvalid) {
				mass_desc_left.add(new RMItem(RMItem.Type.BLANK, ""));
			}
			RMItem item = new RMItem(RMItem.Type.CONTEXT, "brleft");
			item.text.set(this.reportdata.getLeftBreastTextArea());
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_left.add(item);
		}

		if (!this.reportdata.getLeftAxillaTextArea().isEmpty()) {
			Boolean bvalid = false;
			for (RMItem ri: mass_desc_ax_left) {
				if (ri.isValid(this.showEmptystring.get(), true)) {
					bvalid = true;
					break;
				}
			}
			if (bvalid) {
				mass_desc_ax_left.add(new RMItem(RMItem.Type.BLANK, ""));
			}
			RMItem item = new RMItem(RMItem.Type.CONTEXT, "axleft");
			item.text.set(this.reportdata.getLeftAxillaTextArea());
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_ax_left.add(item);
		}
	}

	/**
	 * Placeholders are added only to lists still empty after AnalyzeData and FillText; they set
	 * the empty property rather than text, using the style's "findings" fallback for that area or
	 * the built-in wording when none is configured.
	 */
	protected void FillEmpty() {
		if (mass_desc_right.isEmpty()) {
			RMItem item = new RMItem(RMItem.Type.CONTEXT, "brright");
			String brRightFallback = reportStyle.getFieldFallback("findings", "breast_right");
			item.empty.set(brRightFallback != null ? brRightFallback : "No mass or abnormality.");
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_right.add(item);
		}
		if (mass_desc_ax_right.isEmpty()) {
			RMItem item = new RMItem(RMItem.Type.CONTEXT, "axright");
			String axRightFallback = reportStyle.getFieldFallback("findings", "axilla_right");
			item.empty.set(axRightFallback != null ? axRightFallback : "No mass or enlarged lymph node.");
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_ax_right.add(item);
		}
		if (mass_desc_left.isEmpty()) {
			RMItem item = new RMItem(RMItem.Type.CONTEXT, "brleft");
			String brLeftFallback = reportStyle.getFieldFallback("findings", "breast_left");
			item.empty.set(brLeftFallback != null ? brLeftFallback : "No mass or abnormality.");
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_left.add(item);
		}
		if (mass_desc_ax_left.isEmpty()) {
			RMItem item = new RMItem(RMItem.Type.CONTEXT, "axleft");
			String axLeftFallback = reportStyle.getFieldFallback("findings", "axilla_left");
			item.empty.set(axLeftFallback != null ? axLeftFallback : "No mass or enlarged lymph node.");
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_ax_left.add(item);
		}
	}

	/**
	 * 환자 나이를 리포트 표시용으로 포맷. "064Y"→"64", "07Y"→"7", "07M"→"7M", "08W"→"8W",
	 * "03D"→"3D", "65"→"65" (접미사 없음→Y). 0("000Y" 등)은 ""(빈 표시). 선행 0을 떼고 단위는
	 * 대문자로 정규화하며, Y 는 단위 생략. 정규식에 안 맞는 포맷은 그대로 반환.
	 */
	private static String formatPatientAge(String raw) {
		// Beyond the documented cases: " 064Y " is trimmed to "64", "65 y" matches because
		// whitespace and lowercase units are allowed, and "1234Y" has four digits, fails the match
		// and is returned unchanged.
		if (raw == null) {
			return "";
		}
		String s = raw.trim();
		if (s.isEmpty()) {
			return "";
		}
		try {
			Matcher m = AGE_FORMAT.matcher(s);
			if (!m.matches()) {
				return s;
			}
			int n = Integer.parseInt(m.group(1));
			if (n == 0) {
				return ""; // 나이 미상(0·000 등) — "0"/"000"을 띄우지 않고 빈 칸으로 둠
			}
			String unit = m.group(2);
			if (unit == null || "Y".equalsIgnoreCase(unit)) {
				return Integer.toString(n); // 나이는 Y 고정 → 단위 생략
			}
			return n + unit.toUpperCase(); // M/W/D → 선행 0 제거, 대문자(05M→5M)
		} catch (NumberFormatException e) {
			return s;
		}
	}

	/**
	 * 헤더 정보를 (id, 라벨, 값) 목록으로 모은다.
	 */
	protected List<HeaderField> buildHeaderFields() {
		// Fields come out in display order and the optional sex/age entry occupies the second
		// slot. With both shown, "F" and "64" give "F / 64" while one empty value leaves just the
		// other; a null study gives "Unknown ( Unknown )" for the name. reportdata and its purpose
		// value must be non-null.
		List<HeaderField> fields = new ArrayList<>();
		fields.add(new HeaderField("patient_name", reportStyle.getDetailLabel("patient_name", "Patient : "),
				study != null ? study.getReportPatientName(reportStyle != null && reportStyle.isPatientNameKoreanOnly()) + " (" + study.getPatientId() + ")" : "Unknown ( Unknown )"));
		boolean showSex = reportStyle.isFieldVisible("patient_sex", false);
		boolean showAge = reportStyle.isFieldVisible("patient_age", false);
		if (showSex || showAge) {
			String sexVal = study != null ? study.getSex() : "";
			String ageVal = study != null ? formatPatientAge(study.getAge()) : "";
			String sexAgeLabel;
			String sexAgeValue;
			if (showSex && showAge) {
				sexAgeLabel = reportStyle.getDetailLabel("patient_sex_age", "Gender / Age : ");
				sexAgeValue = (!sexVal.isEmpty() && !ageVal.isEmpty()) ? sexVal + " / " + ageVal : sexVal + ageVal;
			} else if (showSex) {
				sexAgeLabel = reportStyle.getDetailLabel("patient_sex", "Gender : ");
				sexAgeValue = sexVal;
			} else {
				sexAgeLabel = reportStyle.getDetailLabel("patient_age", "Age : ");
				sexAgeValue = ageVal;
			}
			fields.add(new HeaderField("patient_sex_age", sexAgeLabel, sexAgeValue));
		}
		fields.add(new HeaderField("report_date", reportStyle.getDetailLabel("report_date", "Report Date : "), reportdata.getReportDate()));
		fields.add(new HeaderField("modality", reportStyle.getDetailLabel("modality", "Modality : "), study != null ? study.getModality() : ""));
		fields.add(new HeaderField("study_date", reportStyle.getDetailLabel("study_date", "Study Date : "), study != null ? study.getStudyDate() : ""));
		fields.add(new HeaderField("body_part", reportStyle.getDetailLabel("body_part", "Body Part : "), study != null ? study.getBodypart() : ""));
		fields.add(new HeaderField("physician", reportStyle.getDetailLabel("physician", "Physician : "), study != null ? study.getRefPhysicianNameDisplay() : ""));
		fields.add(new HeaderField("purpose", reportStyle.getDetailLabel("purpose", "Purpose of study : "), reportdata.getProposeOfStudy().toString()));
		return fields;
	}

	/** Report Header 생성 (라벨/값 테이블). 항목은 buildHeaderFields 참조. */
	protected RMItem MakeHeader() {
		// Label and value items alternate in the TABLE_COL4, which the screen path lays out as two
		// fields per row and the PDF path turns into one cell per pair in a two-column table.
		RMItem header = new RMItem(RMItem.Type.CONTAINER, "headercontainer");

		// report title 중앙 정렬 출력
		RMItem title = new RMItem(RMItem.Type.LABEL, "title");
		title.text.set(reportStyle.getFieldLabel("patient_info", "Ultrasound Examination Report"));
		title.font.set(TitleFont);
		title.align.set(Pos.CENTER);
		header.addChild(title);

		header.addChild(new RMItem(RMItem.Type.BLANK, ""));

		RMItem patientinfo = new RMItem(RMItem.Type.TABLE_COL4, "patientinfo");
		for (HeaderField field : buildHeaderFields()) {
			RMItem labelItem = new RMItem(RMItem.Type.LABEL, field.id + "_label");
			labelItem.text.set(field.label);
			labelItem.font.set(MidFont);
			patientinfo.addChild(labelItem);
			RMItem valueItem = new RMItem(RMItem.Type.CONTEXT, field.id + "_value");
			valueItem.text.set(field.value);
			valueItem.font.set(MidFont);
			patientinfo.addChild(valueItem);
		}
		header.addChild(patientinfo);

		return header;
	}


	protected abstract RMItem MakeBreastImage();


	/**
	 * FillFinding runs first so the mass lists are ready before sections are built. The sections
	 * are collected by id in a map and then ordered by the style's finding order or the classic
	 * order, so an id omitted from a custom order is still appended and nothing is lost.
	 */
	protected RMItem MakeFinding()
	{
		FillFinding();

		RMItem finding = new RMItem(RMItem.Type.CONTAINER, "finding");

		// Finding title
		RMItem findingLabel = new RMItem(RMItem.Type.LABEL, "findinglabel");
		findingLabel.text.set(this.reportStyle.getFieldLabel("findings", "Finding"));
		findingLabel.font.set(this.LargeFont);
		finding.addChild(findingLabel);

		// finding 섹션 빌더 — config 정의 순서를 따라 조립.
		java.util.Map<String, RMItem> sections = new java.util.LinkedHashMap<>();

		RMItem compositions = new RMItem(RMItem.Type.CONTAINER, "breastcompositions");
		RMItem composition = new RMItem(RMItem.Type.CONTEXT, "breastcomposition");
		composition.text.set("Breast Composition : " + reportdata.getBreastCompositionString());
		composition.indent.set(4);
		composition.font.set(MidFont);
		compositions.addChild(composition);
		sections.put("breastcompositions", compositions);

		// associatedFeature 집계를 쓰는 스타일에서는 Duct Dilatation 줄을 생략.
		if (!usesAssociatedFeatureAggregate(reportStyle)) {
			RMItem dilatrations = new RMItem(RMItem.Type.CONTAINER, "ductdilatrations");
			RMItem dilatration = new RMItem(RMItem.Type.CONTEXT, "ductdilatration");
			dilatration.text.set("Duct Dilatation : " + reportdata.getDuctDilatrationString());
			dilatration.indent.set(4);
			dilatration.font.set(MidFont);
			dilatrations.addChild(dilatration);
			sections.put("ductdilatrations", dilatrations);
		}

		sections.put("rightbreast", buildFindingMassSection("rightbreast", "rightbreastlabel", "Right breast", mass_desc_right));
		sections.put("rightaxilla", buildFindingMassSection("rightaxilla", "rightaxillalabel", "Right axilla", mass_desc_ax_right));
		sections.put("leftbreast", buildFindingMassSection("leftbreast", "leftbreastlabel", "Left breast", mass_desc_left));
		sections.put("leftaxilla", buildFindingMassSection("leftaxilla", "leftaxillalabel", "Left axilla", mass_desc_ax_left));

		// 좌우(L/R) 판별에 실패한 mass 는 어느 섹션에도 들어가지 않아 리포트에서 누락되므로 경고로 남긴다.
		if (!mass_desc_error.isEmpty()) {
			log.warn("[Report] 좌우(L/R) 판별 실패로 finding 섹션에 렌더되지 않은 mass {}건 — position 에 좌우 표기가 없어 리포트에서 누락됨. 해당 mass 의 position 좌우(L/R) 확인 필요(임상 안전).",
					mass_desc_error.size());
		}

		for (RMItem section : orderSections(sections, reportStyle.getFindingSectionOrder(), CLASSIC_FINDING_SECTION_ORDER))
			finding.addChild(section);

		// This trailing BLANK is removed by makeReport only when it ends up as the very last leaf
		// of the whole tree.
		finding.addChild(new RMItem(RMItem.Type.BLANK, ""));

		return finding;
	}

	/** finding 유방/액와(라벨 + mass 설명) 섹션 빌더. 컨테이너 id = containerId. */
	private RMItem buildFindingMassSection(String containerId, String labelId, String labelText, List<RMItem> massDescs) {
		// The label sits at indent 2 and the mass items are added as they are, keeping their own
		// indent of 4 or whatever AnalyzeData set.
		RMItem section = new RMItem(RMItem.Type.CONTAINER, containerId);
		RMItem label = new RMItem(RMItem.Type.LABEL, labelId);
		label.text.set(labelText);
		label.font.set(MidFont);
		label.indent.set(2);
		section.addChild(label);
		for (RMItem ri : massDescs) {
			section.addChild(ri);
		}
		return section;
	}

	/**
	 * 설정된 {@code order}(섹션 ID 리스트)를 따라 섹션을 배치한다. order가 비어 있으면 defaultOrder 를
	 * 사용한다. sections 맵에 없는 ID는 무시하고, order에 명시되지 않은 섹션은 sections 맵 삽입 순서대로
	 * 뒤에 붙여 한 섹션도 사라지지 않는다.
	 */
	static <T> List<T> orderSections(Map<String, T> sections, List<String> order, List<String> defaultOrder) {
		// Example: sections {a, b, c} with order [c, x, c] give c, then skip unknown x and the
		// duplicate c, then append a and b from the map, yielding [c, a, b]; null ids are skipped
		// and a null or empty order falls back to defaultOrder.
		List<String> effective = (order == null || order.isEmpty()) ? defaultOrder : order;
		List<T> result = new ArrayList<>();
		Set<String> used = new HashSet<>();
		if (effective != null) {
			for (String id : effective) {
				if (id == null || used.contains(id)) continue;
				T sec = sections.get(id);
				if (sec != null) {
					result.add(sec);
					used.add(id);
				}
			}
		}
		for (Map.Entry<String, T> e : sections.entrySet()) {
			if (!used.contains(e.getKey()) && e.getValue() != null) {
				result.add(e.getValue());
			}
		}
		return result;
	}

	/**
	 * In overall_single mode the overall impression block uses the edited impression or the
	 * category text; in other modes an overall category other than C0 is logged as not printed.
	 * The comment block follows in every mode when its text is non-blank.
	 */
	protected RMItem MakeComment()
	{
		RMItem comments = new RMItem(RMItem.Type.CONTAINER, "comments");

		if (CATEGORY_MODE_OVERALL_SINGLE.equals(reportStyle.getCategoryMode())) {
			String overallText = resolveOverallConclusionText(reportdata.getImpression(), reportdata.getOverallCategory());
			if (!overallText.isEmpty()) {
				RMItem overallLabel = new RMItem(RMItem.Type.LABEL, "overallbiradslabel");
				overallLabel.text.set(this.reportStyle.getFieldLabel("conclusion", "Impression"));
				overallLabel.font.set(this.LargeFont);
				comments.addChild(overallLabel);

				RMItem overall = new RMItem(RMItem.Type.CONTEXT, "overallbirads");
				overall.text.set(overallText);
				overall.indent.set(2);
				overall.font.set(this.MidFont);
				comments.addChild(overall);
				comments.addChild(new RMItem(RMItem.Type.BLANK, ""));
			}
		} else if (reportdata.getOverallCategory() != null && reportdata.getOverallCategory() != Category.C0) {
			// 입력된 종합 BI-RADS가 현재 템플릿에서 출력되지 않는 경우를 기록
			log.warn("MakeComment - 입력된 종합 BI-RADS({})가 현재 템플릿(categoryMode={})에서 미출력 — institutionName/preset/template 설정 일치 여부 점검 필요",
					reportdata.getOverallCategory(), reportStyle.getCategoryMode());
		}

		String impressionText = reportdata.getImpression();
		if (shouldRenderStandaloneImpression(reportStyle.getCategoryMode(), impressionText)) {
			// Impression
			RMItem impressionlabel = new RMItem(RMItem.Type.LABEL, "impressionlabel");
			impressionlabel.text.set(this.reportStyle.getFieldLabel("conclusion", "Impression"));
			impressionlabel.font.set(this.LargeFont);
			comments.addChild(impressionlabel);

			RMItem impression = new RMItem(RMItem.Type.CONTEXT, "impression");
			impression.text.set(impressionText);
			impression.indent.set(2);
			impression.font.set(this.MidFont);
			comments.addChild(impression);
			comments.addChild(new RMItem(RMItem.Type.BLANK, ""));
		}

		// Comment (자유 텍스트 free-text). 비어있으면 섹션 전체 생략. 설정과 무관하게 데이터가 있으면 출력.
		String commentText = reportdata.getComment();
		if (commentText != null && !commentText.isBlank()) {
			RMItem commentlabel = new RMItem(RMItem.Type.LABEL, "commentlabel");
			commentlabel.text.set(this.reportStyle.getFieldLabel("conclusion", "Comment"));
			commentlabel.font.set(this.LargeFont);
			comments.addChild(commentlabel);

			RMItem comment = new RMItem(RMItem.Type.CONTEXT, "comment");
			comment.text.set(commentText);
			comment.indent.set(2);
			comment.font.set(this.MidFont);
			comments.addChild(comment);
			comments.addChild(new RMItem(RMItem.Type.BLANK, ""));
		}

		return comments;
	}

	/**
	 * 집계 소견을 생성한다. 반환 null 시 섹션 생략. 기본 구현은 null.
	 */
	protected RMItem MakeAggregateFindings() {
		// Hook for subclasses; makeReport places a non-null result after the comments, and the PDF
		// ordering keeps it ahead of the signature.
		return null;
	}

	/**
	 * 3줄 요약 소견(Microcalcification / Duct Dilatation / Abnormal enlarged lymph node).
	 * 스타일에서 꺼져 있거나 세 줄 모두 숨김이면 null.
	 */
	protected RMItem MakeSummaryFindings() {
		// The three lines carry fixed text, not entered values; reportdata only decides which are
		// hidden, and the whole section is dropped when the style disables it or all three are
		// hidden.
		if (!reportStyle.isSummaryFindings()) return null;
		RMItem container = new RMItem(RMItem.Type.CONTAINER, "summaryfindings");
		boolean anyRendered = false;
		if (!reportdata.isHideSummaryMicrocalcification()) {
			container.addChild(makeSummaryLine("summarymicrocalcification",
					reportStyle.getDetailLabel("summarymicrocalcification", "Microcalcification"),
					SUMMARY_MICROCALC_DEFAULT));
			anyRendered = true;
		}
		if (!reportdata.isHideSummaryDuctDilatation()) {
			container.addChild(makeSummaryLine("summaryductdilatation",
					reportStyle.getDetailLabel("summaryductdilatation", "Duct Dilatation"),
					SUMMARY_DUCT_DEFAULT));
			anyRendered = true;
		}
		if (!reportdata.isHideSummaryAbnormalLymphNode()) {
			container.addChild(makeSummaryLine("summarylymphnode",
					reportStyle.getDetailLabel("summarylymphnode", "Abnormal enlarged lymph node"),
					SUMMARY_LYMPH_DEFAULT));
			anyRendered = true;
		}
		if (!anyRendered) return null; // 3개 모두 생략 시 섹션 전체 생략
		return container;
	}

	/**
	 * Produces e.g. "Duct Dilatation : None" at indent 4 in the mid font.
	 */
	private RMItem makeSummaryLine(String id, String label, String fixedText) {
		RMItem line = new RMItem(RMItem.Type.CONTEXT, id);
		line.text.set(label + " : " + fixedText);
		line.indent.set(4);
		line.font.set(MidFont);
		return line;
	}

	public static final String SUMMARY_MICROCALC_DEFAULT = "None but limited evaluation by ultrasound";
	public static final String SUMMARY_DUCT_DEFAULT = "None";
	public static final String SUMMARY_LYMPH_DEFAULT = "None";

	/**
	 * 방법문 한 줄. reportdata.methodSentence 가 있으면 본문 앞에 단독 행으로 출력하며,
	 * 앞뒤에 {@code \n} 을 붙여 상하 여백을 확보한다. 없으면 null.
	 */
	protected RMItem MakeMethodSentence() {
		// The text is stripped before the newlines are added, so exactly one extra line of height
		// appears above and below it in the height measurement.
		String text = reportdata.getMethodSentence();
		if (text == null || text.isBlank()) {
			return null;
		}
		RMItem method = new RMItem(RMItem.Type.CONTEXT, "methodsentence");
		method.text.set("\n" + text.strip() + "\n");
		method.font.set(MidFont);
		method.align.set(Pos.CENTER_LEFT);
		return method;
	}

	/**
	 * 권고 사항. 라벨과 reportdata.recommendation 을 한 줄로 합성한다. 권고가 비어 있으면 null.
	 */
	protected RMItem MakeRecommendation() {
		// Label and text are concatenated directly, so the default label's trailing space is the
		// only separator, e.g. "Recommendation : " plus "Follow-up" gives "Recommendation :
		// Follow-up".
		String text = reportdata.getRecommendation();
		if (!shouldRenderRecommendation(text)) {
			return null;
		}
		RMItem rec = new RMItem(RMItem.Type.CONTEXT, "recommendation");
		rec.text.set(composeRecommendationText(
				reportStyle.getDetailLabel("recommendation", "Recommendation : "), text));
		rec.font.set(MidFont);
		rec.align.set(Pos.CENTER_LEFT);
		return rec;
	}

	/**
	 * 권고 텍스트가 비공백일 때만 출력한다.
	 */
	static boolean shouldRenderRecommendation(String recommendation) {
		return recommendation != null && !recommendation.isBlank();
	}

	/**
	 * 라벨과 본문을 단일 line 으로 합성.
	 */
	static String composeRecommendationText(String label, String recommendation) {
		return label + recommendation;
	}

	/**
	 * 서명 이미지를 fixed height 안에서 비율 유지해 그릴 폭 산출 (UI/PDF 양쪽 공통).
	 */
	public static float signatureImageWidth(float origW, float origH, float fixedH) {
		// Keeps the aspect ratio at a fixed height: 200×100 at height 55 gives width 110. A zero
		// or negative original height returns fixedH, i.e. a square box.
		if (origH <= 0) return fixedH;
		return fixedH * origW / origH;
	}

	/** 서명 이미지 높이 (UI ImageView fitHeight + PDF scaleAbsolute 양쪽 동일 상수). */
	public static final float SIGNATURE_IMG_HEIGHT = 55;

	/** Report Signature 생성 — 서명 텍스트 + 서명 이미지(있으면) */
	protected RMItem MakeSignature()
	{
		// Base64 bytes from reportdata take priority; the Config path is used only when no bytes
		// decoded and the path names an existing file, and both publishers read imageBytes before
		// imagePath in the same order.
		RMItem signature = new RMItem(RMItem.Type.CONTEXT, "signature");
		signature.text.set(reportdata.getSignatureText());
		signature.font.set(MidFont);
		signature.align.set(Pos.CENTER_RIGHT);
		// 이미지 source 우선순위: reportdata.signatureImageB64 → bus/reportdata/signature_image 경로(Config.getString).
		String sigB64 = reportdata.getSignatureImageB64();
		if (sigB64 != null && !sigB64.isBlank()) {
			try {
				signature.imageBytes = java.util.Base64.getDecoder().decode(sigB64);
			} catch (IllegalArgumentException e) {
				// 깨진 base64 는 무시 — imageBytes null 이면 아래 Config 경로로 폴백.
				log.trace("[Report] 서명 이미지 base64 디코드 실패 - config 경로 폴백: {}", e.getMessage());
			}
		}
		if (signature.imageBytes == null) {
			// 미설정 시 빈 문자열
			String imgPath = Config.getInstance()
					.getString("bus/reportdata/signature_image", "");
			if (imgPath != null && !imgPath.isBlank() && new java.io.File(imgPath).isFile()) {
				signature.imagePath.set(imgPath);
			}
		}
		return signature;
	}

	/**
	 * Each node's height is predicted before placement and the node is pinned to it. Example: page
	 * height 855 and bottom padding 15 give a limit of 840; at currentpos 830 a 12 px node reaches
	 * 842, so a new page starts, currentpos resets to 5 and ends at 17. A node taller than a page
	 * is still placed whole on the new page.
	 */
	protected void addtopage(Region rgn, double height) {
		if (this.showDebug.get()) {
			if (rgn instanceof Label) {
				log.trace("[Report] addtopage Label='{}', height={}", ((Label) rgn).getText(), height);
			} else if (rgn instanceof EditableArea) {
				log.trace("[Report] addtopage EditableArea='{}', height={}", ((EditableArea) rgn).getText(),
						height);
			} else {
				log.trace("[Report] addtopage Node, height={}", height);
			}
		}
		// 모든 페이지는 진단명/mass 설명에 따라 길이가 변화되므로, 미리 height를 예측하여 현재 페이지의 Empty space가 height보다
		// 작으면 새로운 페이지를 생성함
		if (pageheight.get() - this.pagepadding.get().getBottom() <= this.currentpos.get() + height) {
			VBox nextpage = new VBox();
			nextpage.setMinSize(pagewidth.get(), pageheight.get());
			nextpage.setMaxSize(pagewidth.get(), pageheight.get());
			nextpage.setPadding(this.pagepadding.get());
			if (this.showBound.get()) {
				nextpage.setBorder(new Border(
						new BorderStroke(Color.BLACK, 
								BorderStrokeStyle.SOLID, CornerRadii.EMPTY, 
								BorderStroke.DEFAULT_WIDTHS)));
			}else {
				nextpage.setBorder(Border.EMPTY);
			}
			MyFxGui.SetBackground(nextpage, Color.WHITE);
			pages.add(nextpage);
			this.currentpos.set(this.pagepadding.get().getTop());
			if (this.showDebug.get()) {
				log.trace("[Report] addtopage 다음 페이지로 이동, 총 페이지 수: {}", this.pages.size());
			}
		} // 예측 종료...
		// 예측 후 처리 시작...
		VBox page = this.lastpage();
		try {
			rgn.setMinHeight(height);
			rgn.setMaxHeight(height);
			page.getChildren().add(rgn);
			// On an exception the failure is only traced and currentpos is not advanced.
			this.currentpos.set(this.currentpos.get() + height);
		} catch (Exception e) {
			log.trace("[Report] addtopage 오류: ", e);
		}

	}

	/**
	 * Creates the first page on demand, styled like the pages addtopage creates, so callers can
	 * always add to the last page.
	 */
	protected VBox lastpage() {
		if (pages.isEmpty()) {
			VBox page = new VBox();
			page.setMinSize(pagewidth.get(), pageheight.get());
			page.setMaxSize(pagewidth.get(), pageheight.get());
			page.setPadding(this.pagepadding.get());
			if (this.showBound.get()) {
				page.setBorder(new Border(
						new BorderStroke(Color.BLACK, 
								BorderStrokeStyle.SOLID, CornerRadii.EMPTY, 
								BorderStroke.DEFAULT_WIDTHS)));
			}else {
				page.setBorder(Border.EMPTY);
			}
			MyFxGui.SetBackground(page, Color.WHITE);
			pages.add(page);
		}
		return pages.get(pages.size() - 1);
	}

	/**
	 * Height is measured by MyFxGui.calcHeight from the item's text, font and the given width; any
	 * other item type throws.
	 */
	protected double calcHeight(RMItem item, double maxWidth)
	{
		// LABEL/CONTEXT/BLANK 만 허용. BLANK 는 빈 줄이라도 font size 로 line height 계산.
		RMItem.Type type = item.itemType.get();
		if( type != RMItem.Type.LABEL && type != RMItem.Type.CONTEXT && type != RMItem.Type.BLANK)
			throw new IllegalArgumentException(
				"calcHeight() requires LABEL, CONTEXT, or BLANK item type, but got: " + type);
		return MyFxGui.calcHeight(item.getText(), item.font.get(), maxWidth, true);
	}

	/**
	 * Bold and italic are detected by substring in the JavaFX style name and OR-ed into the PDF
	 * style; e.g. TitleFont becomes a bold 16-point PDF font in baseFont's face, or in
	 * FontFactory's "Arial" when baseFont is null.
	 */
	protected com.lowagie.text.Font convertFont(Font javafxfont){
		String fontFamily = javafxfont.getFamily();
		float fontSize = (float) javafxfont.getSize();
		int fontStyle = com.lowagie.text.Font.NORMAL;
		if (javafxfont.getStyle().contains("Bold")) {
			fontStyle |= com.lowagie.text.Font.BOLD;
		}
		if (javafxfont.getStyle().contains("Italic")) {
			fontStyle |= com.lowagie.text.Font.ITALIC;
		}
		if (this.baseFont != null) {
			return new com.lowagie.text.Font(this.baseFont, fontSize, fontStyle);
		}
		return FontFactory.getFont(fontFamily, fontSize, fontStyle);
	}

	/**
	 * Follows the last child at each level down to a leaf and removes it only if it is a BLANK
	 * with a parent, returning true so makeReport's loop can try again. Example: body ending in a
	 * childless signature CONTEXT returns false; a tree ending in a BLANK loses it and returns
	 * true.
	 */
	protected boolean removeLastBlank(RMItem root)
	{
			if(!root.hasChild())
			{
				if(root.itemType.get()==RMItem.Type.BLANK && null!=root.parent)
				{
					root.parent.children.remove(root);
					return true;

				}
				return false;
			}

			return removeLastBlank(root.children.get(root.children.size() - 1));
	}
	
	/**
	 * Labels, blanks and images are rendered without a validity check, while CONTEXT, CONTAINER
	 * and both table types render only when valid; a container ignores its children's results and
	 * returns true.
	 */
	protected boolean Publish_imp(RMItem item)
	{
		RMItem.Type type = item.itemType.get();
		switch(type) {
		case BREASTIMAGE:
			return _publish_imp_breastimage(item);
		case IMAGE:
			return _publish_imp_image(item);
		case LABEL:
			return _publish_imp_label(item);
		case CONTEXT:
			if (item.isValid(this.showEmptystring.get())) {
				return _publish_imp_context(item);
			}
			break;
		case BLANK:
			return _publish_imp_blank(item);
		case CONTAINER:
			if (item.isValid(this.showEmptystring.get())) {
				for(RMItem ri : item.children) {
					this.Publish_imp(ri);
				}
				return true;
			}
			break;
		case TABLE_COL4:
			if (item.isValid(this.showEmptystring.get())) {
				return _publish_imp_tablecol4(item);	
			}
			break;
		case COLUMN_2:
			if (item.isValid(this.showEmptystring.get())) {
				return _publish_imp_column2(item);	
			}
			break;
		default:
			break;
		}	                                                                
		return false;
	}
	
	
	// 실제 화면에 출력하기 위한 Function
			// breast image는 변환요구함. (화면 사이즈에 따라 변화시켜야 하는 구성이므로 (PDF는 항상 고정폭)
		protected boolean _publish_imp_breastimage(RMItem item)
		{
			// The pane height is width times height over width: a 544×400 diagram at 272 px wide
			// gives 200. The page slot, however, uses the Viewport's destination height, and the
			// Viewport needs study's first data set, so study must be non-null here.
			if(null!=this.breastimg)
			{
				AnchorPane pane4Padding = new AnchorPane();
				pane4Padding.setPadding(new Insets(0.0, 0.0, 0.0, item.indent.get() * this.INDENT_PIXEL));
				Pane pane = new Pane();
				ImageView ivw = new ImageView(SwingFXUtils.toFXImage(this.breastimg, null));
				ivw.setPreserveRatio(true);
				ivw.setFitWidth(this.BREASTIMAGE_WIDTH);
				pane.getChildren().add(ivw);
				pane.setMaxWidth(ivw.getFitWidth());
				pane.setPrefWidth(ivw.getFitWidth());
				double calcHeight = ivw.getFitWidth() * this.breastimg.getHeight() / this.breastimg.getWidth();
				pane.setMinHeight(calcHeight);
				pane.setPrefHeight(calcHeight);
				pane.setUserData("breast_image");

				DcmDataSet ds = this.study.getSeriesImages().get1stDs();
				Viewport vp = new Viewport(this.study,ivw.getFitWidth(), calcHeight);
				vp.setDcmImg(new DicomImage(this.breastimg, ds, null),true);
				vp.fit(false);
				pane4Padding.getChildren().add(pane);
				MyFxGui.setAnchor(pane, 0.0);
				this.addtopage(pane4Padding, vp.getDestHeight());
				if (this.showDebug.get()) {
					pane4Padding.setStyle("-fx-border-color: yellow;");
				}
				return true;
			}
			return false;
		}

		/**
		 * With default padding the label spans 520 px, while the height is measured on 520 minus
		 * totalIndent times 5, e.g. 510 for a total indent of 2; children are rendered after the
		 * label.
		 */
		protected boolean _publish_imp_label(RMItem item) {
			Label label = new Label(item.getText());
			label.getStyleClass().add("report-label");
			label.setPadding(new Insets(0.0, 0.0, 0.0, item.indent.get() * this.INDENT_PIXEL));
			label.setFont(item.font.get());
			double maxWidth = this.pagewidth.get() - this.pagepadding.get().getLeft()
					- this.pagepadding.get().getRight();
			double maxTextWidth = maxWidth - item.totalIndent() * this.INDENT_PIXEL;
			label.setMaxWidth(maxWidth);
			label.setMinWidth(maxWidth);
			label.setWrapText(true);
			label.setAlignment((Pos) item.align.get());
			label.setUserData(item.item_name.get());
			double height = this.calcHeight(item, maxTextWidth);
			this.addtopage(label, height);
			if (item.hasChild()) {
				for (RMItem ri : item.children) {
					this.Publish_imp(ri);
				}
			}
			return true;
		}

		/**
		 * Placement order is attached DICOM images first (when showImage is on), then the text
		 * area, then any signature image, then children.
		 */
		protected boolean _publish_imp_context(RMItem item) {
			if (this.showDebug.get()) {
				log.trace("[Report] RMItem indent: {}", item.indent.get());
			}
			if (this.showImage.get() && null != item.getImages() && (!item.getImages().isEmpty())) {
				this._publish_imp_dicomimg(item);
			}
			EditableArea area = new EditableArea();
			area.setPadding(new Insets(0.0, 0.0, 0.0, item.indent.get() * this.INDENT_PIXEL));
			area.setReportMaker(this);
			area.setFont(item.font.get());
			area.setEditable(this.editable.get());
			double maxWidth = this.pagewidth.get() - this.pagepadding.get().getLeft()
					- this.pagepadding.get().getRight();
			double maxTextWidth = maxWidth - item.totalIndent() * this.INDENT_PIXEL;
			area.setMaxWidth(maxWidth);
			area.setAlignment((Pos) item.align.get());
			area.setOriginalText(item.getText());
			area.setUserData(item.item_name.get());
			if (item.isDeleted()) {
				area.setDeletedDisplay(true);
			}
			double height = this.calcHeight(item, maxTextWidth);
			if (this.showDebug.get()) {
				area.setStyle("-fx-border-color: black;");
			}

			this.addtopage(area, height);

			// 서명 이미지를 context 하단에 우측 정렬로 추가
			try {
				// Bytes take priority over the path, and a path is used only if it names an
				// existing file.
				javafx.scene.image.Image sigImage = null;
				if (item.imageBytes != null && item.imageBytes.length > 0) {
					sigImage = new javafx.scene.image.Image(new java.io.ByteArrayInputStream(item.imageBytes));
				} else if (item.imagePath != null && !item.imagePath.get().isEmpty()) {
					java.io.File sigFile = new java.io.File(item.imagePath.get());
					if (sigFile.isFile()) {
						sigImage = new javafx.scene.image.Image(sigFile.toURI().toString());
					}
				}
				if (sigImage != null) {
					ImageView iv = new ImageView(sigImage);
					iv.setPreserveRatio(true);
					iv.setFitHeight(SIGNATURE_IMG_HEIGHT);
					// 우측 정렬을 위해 HBox 로 감싸고 폭을 본문 폭으로 설정
					javafx.scene.layout.HBox sigBox = new javafx.scene.layout.HBox(iv);
					sigBox.setAlignment(Pos.CENTER_RIGHT);
					double sigMaxWidth = this.pagewidth.get() - this.pagepadding.get().getLeft()
							- this.pagepadding.get().getRight();
					sigBox.setMinWidth(sigMaxWidth);
					sigBox.setPrefWidth(sigMaxWidth);
					this.addtopage(sigBox, SIGNATURE_IMG_HEIGHT);
				}
			} catch (Exception ie) {
				// 서명 이미지 렌더 실패 — 본문 출력은 유지
				log.trace("[Report] 서명 이미지 렌더 실패: ", ie);
			}

			if (item.hasChild()) {
				for (RMItem ri : item.children) {
					this.Publish_imp(ri);
				}
			}
			return true;
		}

		/**
		 * Images are shown at their own pixel size, unlike the DICOM images of CONTEXT items,
		 * which are fitted to DICOM_WIDTH.
		 */
		protected boolean _publish_imp_image(RMItem item) {
			List<DicomImage> images = item.getImages();
			int count = 0;
			for (DicomImage image : images) {
				AnchorPane pane4Padding = new AnchorPane();
				pane4Padding.setPadding(new Insets(0.0, 0.0, 0.0, item.indent.get() * this.INDENT_PIXEL));
				Pane pane = new Pane();
				ImageView ivw = new ImageView(SwingFXUtils.toFXImage(image.getBufferedImage(), null));
				ivw.setPreserveRatio(true);
				ivw.setFitWidth(image.getBufferedImage().getWidth());
				ivw.setFitHeight(image.getBufferedImage().getHeight());
				pane.getChildren().add(ivw);
				pane.setUserData(item.item_name.get() + "_image" + count++);
				Viewport vp = new Viewport(null, ivw.getFitWidth(), ivw.getFitHeight());
				vp.setDcmImg(image, true);
				vp.fit(false);
				if (this.showDebug.get()) {
					log.trace("[Report] DICOM image pane: {}", vp);
				}
				pane4Padding.getChildren().add(pane);
				MyFxGui.setAnchor(pane, 0.0);
				this.addtopage(pane4Padding, vp.getDestHeight());
			}
			return true;
		}

		/**
		 * Each image is fitted to 272 px width with height scaled by its aspect ratio; the pane is
		 * pinned to that size.
		 */
		protected boolean _publish_imp_dicomimg(RMItem item) {
			List<DicomImage> images = item.getImages();
			int count = 0;
			for (DicomImage image : images) {
				AnchorPane pane4Padding = new AnchorPane();
				pane4Padding.setPadding(new Insets(0.0, 0.0, 0.0, item.indent.get() * this.INDENT_PIXEL));
				Pane pane = new Pane();
				ImageView ivw = new ImageView(SwingFXUtils.toFXImage(image.getBufferedImage(), null));
				ivw.setPreserveRatio(true);
				ivw.setFitWidth(DICOM_WIDTH);
				pane.getChildren().add(ivw);
				pane.setMaxWidth(ivw.getFitWidth());
				pane.setPrefWidth(ivw.getFitWidth());
				pane.setMinWidth(ivw.getFitWidth());
				double calcHeight = ivw.getFitWidth() * image.getBufferedImage().getHeight()
						/ image.getBufferedImage().getWidth();
				pane.setMinHeight(calcHeight);
				pane.setPrefHeight(calcHeight);
				pane.setMaxHeight(calcHeight);
				pane.setUserData(item.item_name.get() + "_image" + count++);
				Viewport vp = new Viewport(null, ivw.getFitWidth(), calcHeight);
				vp.setDcmImg(image, true);
				vp.fit(false);
				if (this.showDebug.get()) {
					log.trace("[Report] DICOM image pane: {}", vp);
				}
				pane4Padding.getChildren().add(pane);
				MyFxGui.setAnchor(pane, 0.0);
				this.addtopage(pane4Padding, vp.getDestHeight());
			}
			return true;
		}

		/**
		 * An empty Label in the item's font reserves one measured line of that font.
		 */
		protected boolean _publish_imp_blank(RMItem item) {
			Label blank = new Label("");
			blank.setFont(item.font.get());
			if (this.showDebug.get()) {
				blank.setStyle("-fx-border-color: green;");
			}
			double maxWidth = this.pagewidth.get() - this.pagepadding.get().getLeft()
					- this.pagepadding.get().getRight();
			double maxTextWidth = maxWidth - item.totalIndent() * this.INDENT_PIXEL;
			double height = this.calcHeight(item, maxTextWidth);
			this.addtopage(blank, height);
			if (item.hasChild()) {
				for (RMItem ri : item.children) {
					this.Publish_imp(ri);
				}
			}
			return true;
		}

		/**
		 * Four equal columns of 5/20, i.e. 25% each. Each row's height is its tallest cell and the
		 * total is the sum of rows; e.g. 7 header fields make 14 children, 3 full rows plus a half
		 * row ending at column 2, and that last row's height is still added.
		 */
		protected boolean _publish_imp_tablecol4(RMItem item) {
			if (!item.hasChild())
				return false;
			final int[] COL_SPANS = { 5, 5, 5, 5 };     // LABEL + CONTEXT, 2쌍
			int colSum = 0;
			for (int s : COL_SPANS)
				colSum += s;
			final int COL = colSum; // 전체 span 합
			final double SECOND_PAIR_GAP_PIXEL = 15.0;  // 두 번째 LABEL 앞 전용 indent
			double maxWidth = this.pagewidth.get() - this.pagepadding.get().getLeft()
					- this.pagepadding.get().getRight();// PAGE - padding(양쪽)
			double height = 0.0, totalheight = 0.0;
			GridPane table = new GridPane();
			// column 셋업
			for (int c = 0; c < 4; c++) {
				ColumnConstraints cc = new ColumnConstraints();
				cc.setPercentWidth(100.0 * COL_SPANS[c] / COL);
				if (c % 2 == 0) {
					// LABEL 자리 (col 0, 2): 남는 폭을 차지하지 않도록 고정.
					cc.setHgrow(Priority.NEVER);
				} else {
					// CONTEXT 자리 (col 1, 3): 남는 공간을 채우도록 grow.
					cc.setHgrow(Priority.SOMETIMES);
					cc.setFillWidth(true);
				}
				table.getColumnConstraints().add(cc);
			}
			table.setMaxWidth(Double.MAX_VALUE);
			int row = 0;
			int column = 0;
			for (int i = 0; i < item.children.size(); i++) {
				RMItem child = item.children.get(i);
				if (child.itemType.get() == RMItem.Type.LABEL) {
					Label label = new Label(child.getText());
					label.getStyleClass().add("report-label");
					// 두 번째 LABEL 쌍(column == 2)에만 추가 들여쓰기 적용
					double labelLeftPad = child.indent.get() * this.INDENT_PIXEL
							+ (column == 2 ? SECOND_PAIR_GAP_PIXEL : 0.0);
					label.setPadding(new Insets(0.0, 0.0, 0.0, labelLeftPad));
					label.setFont(child.font.get());
					label.setAlignment((Pos) child.align.get());
					label.setUserData(child.item_name.get());
					double labelW = maxWidth * (column == 2 ? COL_SPANS[2] : COL_SPANS[0]) / COL;
					label.setWrapText(true);
					label.setMaxWidth(labelW);
					table.add(label, column, row);
					GridPane.setHgrow(label, Priority.NEVER);
					GridPane.setVgrow(label, Priority.NEVER);
					height = Math.max(height, this.calcHeight(child, labelW));
					column++;
				} else if (child.itemType.get() == RMItem.Type.CONTEXT) {
					EditableArea area = new EditableArea();
					area.setPadding(new Insets(0.0, 0.0, 0.0, child.indent.get() * this.INDENT_PIXEL));
					area.setReportMaker(this);
					area.setFont(child.font.get());
					area.setEditable(this.editable.get());
					// With default padding the value column is 520 × 5 / 20 = 130 px; the text
					// width subtracts the table item's own totalIndent, not the child's.
					double maxChildWidth = maxWidth * (column == 3 ? COL_SPANS[3] : COL_SPANS[1]) / COL;
					double maxChildTextWidth = maxChildWidth - item.totalIndent() * this.INDENT_PIXEL;
					area.setMaxWidth(maxChildWidth);
					area.setAlignment((Pos) child.align.get());
					area.setOriginalText(child.getText());
					area.setUserData(child.item_name.get());
					if (child.isDeleted()) {
						area.setDeletedDisplay(true);
					}
					double childHeight = this.calcHeight(child, maxChildTextWidth);
					height = Math.max(height, childHeight);
					table.add(area, column, row);
					GridPane.setHgrow(area, Priority.SOMETIMES);
					GridPane.setVgrow(area, Priority.NEVER);
					column++;
				}
				// A row's height is the tallest cell in it, and totalheight is the sum of
				// all rows, an incomplete last row included.
				if (column >= 4) {
					row++;
					column = 0;
					totalheight += height;
					height = 0.0;
				}
			}
			if (column > 0) {
				totalheight += height;
			}
			this.addtopage(table, totalheight);
			return true;
		}

		/**
		 * The value column gets two of three spans, about 347 px of the 520 px default width.
		 */
		protected boolean _publish_imp_column2(RMItem item) {
			if (!item.hasChild())
				return false;
			final int LABELSPAN = 1;
			final int CONTEXTSPAN = 2;
			final int COL = LABELSPAN + CONTEXTSPAN;
			double maxWidth = this.pagewidth.get() - this.pagepadding.get().getLeft()
					- this.pagepadding.get().getRight();// PAGE - padding(양쪽)
			double height = 0.0;
			GridPane table = new GridPane();
			int row = 0;
			int column = 0;
			for (int i = 0; i < item.children.size(); i++) {
				RMItem child = item.children.get(i);
				if (row == 0) {
					height += this.calcHeight(child, maxWidth);
				}
				if (child.itemType.get() == RMItem.Type.LABEL) {
					Label label = new Label(child.getText());
					label.setPadding(new Insets(0.0, 0.0, 0.0, child.indent.get() * this.INDENT_PIXEL));
					label.setFont(child.font.get());
					label.setAlignment((Pos) child.align.get());
					label.setUserData(child.item_name.get());
					table.add(label, row, column);
					GridPane.setHgrow(label, Priority.NEVER);
					GridPane.setVgrow(label, Priority.NEVER);
					row++;
				} else if (child.itemType.get() == RMItem.Type.CONTEXT) {
					EditableArea area = new EditableArea();
					area.setPadding(new Insets(0.0, 0.0, 0.0, child.indent.get() * this.INDENT_PIXEL));
					area.setReportMaker(this);
					area.setFont(child.font.get());
					area.setEditable(this.editable.get());
					double maxChildWidth = (this.pagewidth.get() - this.pagepadding.get().getLeft()
							- this.pagepadding.get().getRight()) * CONTEXTSPAN / COL;
					double maxChildTextWidth = maxChildWidth - item.totalIndent() * this.INDENT_PIXEL;
					area.setMaxWidth(maxChildWidth);
					area.setAlignment((Pos) child.align.get());
					area.setOriginalText(child.getText());
					area.setUserData(child.item_name.get());
					if (child.isDeleted()) {
						area.setDeletedDisplay(true);
					}
					this.calcHeight(child, maxChildTextWidth);
					table.add(area, row, column);
					GridPane.setHgrow(area, Priority.SOMETIMES);
					GridPane.setVgrow(area, Priority.NEVER);
					row++;
				}
				if (row >= 2) {
					column++;
					row = 0;
				}
			}
			this.addtopage(table, height);
			return true;
		}

		/**
		 * Deleted items are skipped but count as success. A field disabled in the style returns
		 * false before any type dispatch; labels, blanks, images and tables are rendered without a
		 * validity check, and containers reorder their children by field order.
		 */
		protected boolean PublishPDF_imp(Document doc, RMItem item)
		{
			if(null==doc) return false;
			if(null==item) return false;
			if(item.isDeleted()) return true; // pass!
			// config에서 해당 필드가 비활성화되면 PDF 출력 스킵
			String fieldId = RMITEM_TO_FIELD_ID.get(item.item_name.get());
			if (fieldId == null) fieldId = item.item_name.get();
			if (fieldId != null && !reportStyle.isFieldVisible(fieldId)) {
				return false;
			}
			RMItem.Type type = item.itemType.get();
			switch(type)
			{
			case BREASTIMAGE:
				return this._publishpdf_imp_breastimage(doc, item);
			case IMAGE:
				return this._publishpdf_imp_image(doc, item);
			case LABEL:
				return this._publishpdf_imp_label(doc, item);
			case CONTEXT:
				if(item.isValid(this.showEmptystring.get(), true))
				{
					return this._publishpdf_imp_context(doc, item);
				}
				break;
			case BLANK:
				return this._publishpdf_imp_blank(doc, item);
			case CONTAINER:
				if(item.isValid(this.showEmptystring.get(), true)&&item.hasChild())
				{
					// 설정된 필드 순서가 있으면 그 순서로 정렬
					List<RMItem> orderedChildren = getOrderedChildrenForPdf(item.children);
					for(RMItem ri : orderedChildren) {
						PublishPDF_imp(doc, ri);
					}
					return true;
				}
				break;
			case TABLE_COL4:
				return this._publishpdf_imp_tablecol4(doc, item);
			case COLUMN_2:
				return this._publishpdf_imp_column2(doc, item);
			default:
				break;
			}
			return false;
		}

		/**
		 * The scale percent is the configured width over the image's pixel width times 100, e.g.
		 * 272 / 544 × 100 = 50 %.
		 */
		protected boolean _publishpdf_imp_breastimage(Document doc, RMItem item)
		{
			// config 기반 필드 노출 체크
			if (!reportStyle.isFieldVisible("images")) return false;
			if(null==this.breastimg) return false;
			try
			{
				com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(this.breastimg, null, false);
				// 설정 기반 비율 계산
				float scaleRatio = (reportStyle.getBreastImageWidth() / image.getWidth()) * 100.0f;
				image.scalePercent(scaleRatio);
				doc.add(image);
				return true;
			}
			catch(Exception e) {
				// 유방 이미지 PDF 렌더 실패를 침묵시키지 않도록 기록.
				log.trace("[Report] PDF 모식도 이미지 렌더 실패: ", e);
			}
			return false;
		}

			// context 와 label 의 font 가 단일화 되어 있어서 label을 그대로 두었음
		protected boolean _publishpdf_imp_label(Document doc, RMItem item)
		{
			// A negative first-line indent with a left indentation of (indent + 1) steps makes a
			// hanging indent: with 5 px and indent 2 the first line starts at 10 and wrapped lines
			// at 15.
			try {
				com.lowagie.text.Paragraph label = new com.lowagie.text.Paragraph(
						item.getText(), this.convertFont(item.font.get()));
				label.setFirstLineIndent(-1 * this.reportStyle.getIndentPixel());
				label.setIndentationLeft((item.indent.get() + 1) * this.reportStyle.getIndentPixel());
				switch(item.align.get())
				{
				case BOTTOM_LEFT:
					label.setAlignment(com.lowagie.text.Element.ALIGN_TOP);
					break;
				case TOP_LEFT:
					label.setAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);
					break;
				case CENTER_RIGHT:
					label.setAlignment(com.lowagie.text.Element.ALIGN_RIGHT);
					break;
				case BOTTOM_RIGHT:
					label.setAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);
					break;
				case TOP_RIGHT:
					label.setAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);
					break;
				case CENTER:
					label.setAlignment(com.lowagie.text.Element.ALIGN_CENTER);
					break;
				default:
					label.setAlignment(com.lowagie.text.Element.ALIGN_LEFT);
					break;
				}

				doc.add(label);
				if(item.hasChild())
				{
					for(RMItem ri : item.children) {
						this.PublishPDF_imp(doc,ri);
					}
				}
				return true;
			} catch (Exception e) {
				// 실패를 침묵시키지 않도록 trace 로 한 줄 기록.
				log.trace("[Report] PDF 라벨 렌더 실패: ", e);
				return false;
			}
		}

		/**
		 * DICOM images are added before the paragraph only when showImage is on and the "images"
		 * field is visible; a signature-image failure is traced and does not stop the text or
		 * children.
		 */
		protected boolean _publishpdf_imp_context(Document doc, RMItem item) {
			if (this.showImage.get() && null != item.getImages() && (!item.getImages().isEmpty())
				&& reportStyle.isFieldVisible("images")) {
				this._publishpdf_imp_dicomimg(doc, item);
			}
			try {
				// context 와 label 의 font 가 단일화 되어 있어서 label 을 그대로 사용했음
				com.lowagie.text.Paragraph area = new com.lowagie.text.Paragraph(
						item.getText(), this.convertFont(item.font.get()));
				area.setFirstLineIndent(-1 * this.reportStyle.getIndentPixel());
				area.setIndentationLeft((item.indent.get() + 1) * this.reportStyle.getIndentPixel());
				switch ((Pos) item.align.get()) {
				case BOTTOM_LEFT:
					area.setAlignment(com.lowagie.text.Element.ALIGN_TOP);
					break;
				case TOP_LEFT:
					area.setAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);
					break;
				case CENTER_RIGHT:
					area.setAlignment(com.lowagie.text.Element.ALIGN_RIGHT);
					break;
				case BOTTOM_RIGHT:
					area.setAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);
					break;
				case TOP_RIGHT:
					area.setAlignment(com.lowagie.text.Element.ALIGN_BOTTOM);
					break;
				case CENTER:
					area.setAlignment(com.lowagie.text.Element.ALIGN_CENTER);
					break;
				default:
					area.setAlignment(com.lowagie.text.Element.ALIGN_LEFT);
					break;
				}
				doc.add(area);

				// 서명 이미지를 context 하단에 추가. 원본 종횡비 유지하며 fixed height 적용.
				try {
					com.lowagie.text.Image sigImg = null;
					if (item.imageBytes != null && item.imageBytes.length > 0) {
						sigImg = com.lowagie.text.Image.getInstance(item.imageBytes);
					} else if (item.imagePath != null && !item.imagePath.get().isEmpty()) {
						sigImg = com.lowagie.text.Image.getInstance(item.imagePath.get());
					}
					if (sigImg != null) {
						// Example: a 300×150 signature is scaled to 110×55.
						sigImg.scaleAbsolute(signatureImageWidth(sigImg.getWidth(), sigImg.getHeight(), SIGNATURE_IMG_HEIGHT), SIGNATURE_IMG_HEIGHT);
						sigImg.setAlignment(com.lowagie.text.Image.ALIGN_RIGHT);
						doc.add(sigImg);
					}
				} catch (Exception ie) {
					log.trace("[Report] PDF 서명 이미지 렌더 실패: ", ie);
				}

				if (item.hasChild()) {
					for (RMItem ri : item.children) {
						this.PublishPDF_imp(doc, ri);
					}
				}
				return true;
			} catch (Exception e) {
				log.trace("[Report] PDF context 렌더 실패: ", e);
				return false;
			}
		}

		/**
		 * Every image is scaled to 100 %, so each pixel becomes one point; a failing image is
		 * traced and the rest still render.
		 */
		protected boolean _publishpdf_imp_image(Document doc, RMItem item)
		{
			List<DicomImage> images = item.getImages();
			for(DicomImage image : images)
			{
				try
				{
					com.lowagie.text.Image pdfimage = com.lowagie.text.Image.getInstance(image.getBufferedImage(), null, false);
					pdfimage.scalePercent(100);
					pdfimage.setIndentationLeft(item.indent.get() * this.reportStyle.getIndentPixel());
					doc.add(pdfimage);
				} catch(Exception e) {
					// 실패를 침묵시키지 않도록 trace 로 한 줄 기록.
					log.trace("[Report] PDF 이미지 렌더 실패: ", e);
				}
			}
			return true;
		}

		/**
		 * Example: maxImages 2 with five images keeps the first two; null or non-positive means no
		 * cap. The subList is copied, so the item's own list is untouched. More than one image
		 * goes to the two-column layout.
		 */
		protected boolean _publishpdf_imp_dicomimg(Document doc, RMItem item)
		{
			List<DicomImage> images = item.getImages();
			Integer maxImages = reportStyle.getMaxImages();
			if (maxImages != null && maxImages > 0 && images.size() > maxImages) {
				images = new ArrayList<>(images.subList(0, maxImages));
			}
			if (images.size() > 1) {
				return _publishpdf_imp_dicomimg_col2(doc, item, images);
			}
			return _publishpdf_imp_dicomimg_col1(doc, item, images);
		}

		protected boolean _publishpdf_imp_dicomimg_col1(Document doc, RMItem item, List<DicomImage> images)
		{
			// Example: dicomWidth 272 times scale 0.5 gives 136, so an 800 px wide image is scaled
			// to 17 %.
			float scaledDicomWidth = reportStyle.getDicomWidth() * reportStyle.getImageSizeScale();
			for(DicomImage image : images)
			{
				try
				{
					com.lowagie.text.Image pdfimage = com.lowagie.text.Image.getInstance(image.getBufferedImage(), null, false);
					// 설정 기반 비율 계산
					float scaleRatio = (scaledDicomWidth / image.getBufferedImage().getWidth()) * 100.0f;
					pdfimage.scalePercent(scaleRatio);
					pdfimage.setIndentationLeft(item.indent.get() * this.reportStyle.getIndentPixel());
					doc.add(pdfimage);
				} catch(Exception e) {
					// 실패를 침묵시키지 않도록 trace 로 한 줄 기록.
					log.trace("[Report] PDF img 렌더 실패: ", e);
				}
			}
			return true;
		}

		protected boolean _publishpdf_imp_dicomimg_col2(Document doc, RMItem item, List<DicomImage> images)
		{
			float scaledDicomWidth = reportStyle.getDicomWidth() * reportStyle.getImageSizeScale();
			try
			{
				// Images fill a two-column table row by row; for an odd count such as 3, one
				// borderless empty cell completes the last row so the table is added.
				PdfPTable infoTable = new PdfPTable(2);
				int column = 0;
				for(DicomImage image : images)
				{
					com.lowagie.text.Image pdfimage = com.lowagie.text.Image.getInstance(image.getBufferedImage(), null, false);
					float scaleRatio = (scaledDicomWidth / image.getBufferedImage().getWidth()) * 100.0f;
					pdfimage.scalePercent(scaleRatio);
					pdfimage.setIndentationLeft(item.indent.get() * this.reportStyle.getIndentPixel());
					pdfimage.setIndentationRight(item.indent.get() * this.reportStyle.getIndentPixel());
					infoTable.addCell(pdfimage);
					if(++column >= 2) column = 0;
				}
				// Fill last row if odd number
				if(column > 0)
				{
					PdfPCell label_cell = new PdfPCell();
					label_cell.setBorder(0);
					label_cell.setNoWrap(false);
					label_cell.setPadding(0.0f);
					infoTable.addCell(label_cell);
				}
				infoTable.setWidthPercentage(100);
				infoTable.setSpacingBefore(reportStyle.getDicomCol2SpacingBefore());
				doc.add(infoTable);
				return true;
			}
			catch(Exception e) {
				log.trace("[Report] PDF DICOM 이미지(col2) 렌더 실패: ", e);
			}
			return false;
		}

		protected boolean _publishpdf_imp_blank(Document doc, RMItem item)
		{
			try
			{
				// A line break in the item's font adds one empty line of that font's height.
				com.lowagie.text.Paragraph blank = new com.lowagie.text.Paragraph("\r\n",
						this.convertFont(item.font.get()));
				doc.add(blank);
			}
			catch(Exception e) { log.trace("[Report] PDF blank 단락 렌더 실패: ", e); return false; }
			if(item.hasChild())
			{
				for(RMItem ri : item.children) {
					this.PublishPDF_imp(doc,ri);
				}
			}
			return true;
		}

		protected boolean _publishpdf_imp_tablecol4(Document doc, RMItem item)
		{
			if(!item.hasChild()) return false;
			try
			{
				// Each label/value pair shares one cell. Example: 7 pairs give 7 cells and one
				// empty cell completes the fourth row; an odd child count leaves the last label
				// without a value.
				PdfPTable infoTable = new PdfPTable(2);
				infoTable.setWidthPercentage(100);
				List<RMItem> kids = item.children;
				int cellCount = 0;
				// label + value 를 한 셀에 담는다.
				for(int i = 0; i < kids.size(); i += 2)
				{
					RMItem labelItem = kids.get(i);
					RMItem valueItem = (i + 1 < kids.size()) ? kids.get(i + 1) : null;
					Phrase phrase = new Phrase();
					phrase.add(new Chunk(labelItem.getText(), this.convertFont(labelItem.font.get())));
					if (valueItem != null)
						phrase.add(new Chunk(valueItem.getText(), this.convertFont(valueItem.font.get())));

					PdfPCell cell = new PdfPCell(phrase);
					cell.setBorder(0);
					cell.setNoWrap(false);
					cell.setPadding(0.0f);
					cell.setPaddingBottom(3.0f);
					cell.setPaddingRight(10.0f);
					infoTable.addCell(cell);
					cellCount++;
				}
				// 셀 수가 홀수면 마지막 행을 빈 셀로 채워 2열 유지.
				if(cellCount % 2 == 1)
				{
					PdfPCell empty = new PdfPCell();
					empty.setBorder(0);
					empty.setPadding(0.0f);
					infoTable.addCell(empty);
				}
				doc.add(infoTable);
				return true;
			}
			catch(Exception e) { log.trace("[Report] PDF 테이블(col4) 렌더 실패: ", e); return false; }
		}

		protected boolean _publishpdf_imp_column2(Document doc, RMItem item)
		{
			// Spans come from the style, e.g. label 1 and context 2 give 3 columns, so one label
			// and one value fill a row. The last row's free columns are filled by one empty cell
			// spanning COL minus column.
			final int LABELSPAN = reportStyle.getTableLabelSpan();
			final int CONTEXTSPAN = reportStyle.getTableContextSpan();
			final int COL = LABELSPAN + CONTEXTSPAN;
			try
			{
				PdfPTable infoTable = new PdfPTable(COL);
				int column = 0;
				for(int i=0;i<item.children.size();i++)
				{
					RMItem child = item.children.get(i);

					if(child.itemType.get()==RMItem.Type.LABEL)
					{

						com.lowagie.text.Paragraph label = new com.lowagie.text.Paragraph(
								child.getText(),
								this.convertFont(child.font.get()));
						PdfPCell label_cell = new PdfPCell(label);
						label_cell.setBorder(0);
						label_cell.setNoWrap(false);
						label_cell.setColspan(LABELSPAN);
						label_cell.setPadding(0.0f);
						label_cell.setIndent(child.indent.get() * this.reportStyle.getIndentPixel());
						infoTable.addCell(label_cell);
						column+=LABELSPAN;
					}
					else if(child.itemType.get()==RMItem.Type.CONTEXT)
					{
						com.lowagie.text.Paragraph label = new com.lowagie.text.Paragraph(
								child.getText(),
								this.convertFont(child.font.get()));
						PdfPCell label_cell = new PdfPCell(label);
						label_cell.setBorder(0);
						label_cell.setNoWrap(false);
						label_cell.setColspan(CONTEXTSPAN);
						label_cell.setIndent(child.indent.get() * this.reportStyle.getIndentPixel());
						infoTable.addCell(label_cell);
						column+=CONTEXTSPAN;

					}
					if(column>=COL)
					{
						column=0;
					}
				}
				if(column>0) // 마지막 행의 남은 column 을 빈 셀로 채움
				{
					PdfPCell label_cell = new PdfPCell();
					label_cell.setBorder(0);
					label_cell.setNoWrap(false);
					label_cell.setPadding(0.0f);
					label_cell.setColspan(COL-column);
					infoTable.addCell(label_cell);
				}
				infoTable.setWidthPercentage(100);
				doc.add(infoTable);
				return true;
			}
			catch(Exception e) { log.trace("[Report] PDF 2단 컬럼 렌더 실패: ", e); return false; }
		}


		/**
		 * Images are skipped but count as success. Containers use the same two-argument validity
		 * check as the PDF path, while CONTEXT and the tables use the one-argument form.
		 */
		protected boolean PublishClipboard_imp(StringJoiner sj, RMItem item)
		{
			if(item.isDeleted()) return true;
			RMItem.Type type = item.itemType.get();
			switch(type)
			{
			case BREASTIMAGE:
				return true;
			case IMAGE:
				return true;
			case LABEL:
				return this._publishclipboard_imp_text(sj, item);
			case CONTEXT:
				if(item.isValid(this.showEmptystring.get()))
				{
					return this._publishclipboard_imp_text(sj, item);
				}
				break;
			case BLANK:
				return this._publishclipboard_imp_blank(sj,item);
			case CONTAINER:
				if(item.isValid(this.showEmptystring.get(), true))
				{
					for(RMItem ri : item.children)
					{
						this.PublishClipboard_imp(sj,ri);
					}
					return true;
				}
				break;
			case TABLE_COL4:
				if(item.isValid(this.showEmptystring.get()))
				{
					return this._publishclipboard_imp_tablecol4(sj,item);
				}
				break;
			case COLUMN_2:
				if(item.isValid(this.showEmptystring.get()))
				{
					return this._publishclipboard_imp_column2(sj,item);
				}
				break;
			default:
				break;
			}
			return false;
		}

		protected boolean _publishclipboard_imp_text(StringJoiner sj, RMItem item)
		{
			// Indent 처리를 한다
			String strIndex = "";
			// One space per indent level, not INDENT_PIXEL pixels, so indent 4 adds four spaces.
			for(int indent=0;indent<item.indent.get(); ++indent)
				strIndex += " ";
			sj.add(strIndex+item.getText());
			if(item.hasChild())
			{
				for(RMItem ri : item.children) {
					this.PublishClipboard_imp(sj,ri);
				}
			}

			return true;
		}

		protected boolean _publishclipboard_imp_blank(StringJoiner sj, RMItem item)
		{
			if(item.hasChild())
			{
				for(RMItem ri : item.children) {
					this.PublishClipboard_imp(sj,ri);
				}
			}
			return true;
		}

		/**
		 * Every four label/value cells become one line joined by single spaces, prefixed by the
		 * table item's indent; a partial last row is flushed after the loop.
		 */
		protected boolean _publishclipboard_imp_tablecol4(StringJoiner sj, RMItem item)
		{
			if (!item.hasChild()) return false;
			final int COL_PER_ROW = 4; // 한 row 에 4개 column(LABEL/VALUE/LABEL/VALUE)
			int col = 0;
			StringJoiner sjinner = new StringJoiner(" "); // inner 로 받음으로서 row 들 사이에 개행이 들어가도록

			for (int i = 0; i < item.children.size(); i++) {
				RMItem child = item.children.get(i);

				if (child.itemType.get() == RMItem.Type.LABEL || child.itemType.get() == RMItem.Type.CONTEXT) {
					String strIndex = "";
					for (int indent = 0; indent < item.indent.get(); ++indent)
						strIndex += " ";
					sjinner.add(strIndex + child.getText());
					col++;
				}

				if (col >= COL_PER_ROW) {
					if (!sjinner.toString().isEmpty())
						sj.add(sjinner.toString());
					sjinner = new StringJoiner(" ");
					col = 0;
				}
			} // row 끝나는 부분에서 강제 개행 적용
			// 나머지 col 처리...
			if (!sjinner.toString().isEmpty())
				sj.add(sjinner.toString());
			return true;

		}

		protected boolean _publishclipboard_imp_column2(StringJoiner sj, RMItem item)
		{
			if(!item.hasChild()) return false;
			int column = 0;
			// The two cells of a row are concatenated without a separator, so the label's own
			// trailing text does the spacing.
			StringJoiner sjinner = new StringJoiner("");
			for(int i=0;i<item.children.size();i++)
			{
				RMItem child = item.children.get(i);
				if(child.itemType.get()==RMItem.Type.LABEL || child.itemType.get()==RMItem.Type.CONTEXT)
				{
					// Indent 처리를 한다
					String strIndex = "";
					for(int indent=0;indent<child.indent.get(); ++indent)
						strIndex += " ";
					sjinner.add(strIndex + child.getText());
					column++;
				}
				if(column>=2)
				{
					if (!sjinner.toString().isEmpty())
						sj.add(sjinner.toString());
					sjinner = new StringJoiner("");
					column = 0;
				}
			} // row 끝나는 부분에서 강제 개행 적용
			// 나머지 col 처리...
			if (!sjinner.toString().isEmpty())
				sj.add(sjinner.toString());
			return true;
		}

		/**
		 * Segments split on "|" are trimmed of blank ones, end in a period and are joined by
		 * spaces, with one leading space. Example: " a|b.| |c" gives " a. b. c."; input without
		 * non-blank segments gives "".
		 */
		protected String GetSegmentComment(String comments)
		{
			String cmt = comments.trim();
			// 세그먼트는 | 로 구분
			String[] cmts = cmt.split("\\|", -1);
			StringBuffer sb = new StringBuffer();
			for(String onecmt : cmts)
			{
				if(!onecmt.isBlank())
				{
					if(!sb.isEmpty())
					{
						sb.append(" ");
					}
					sb.append(onecmt);
					if(!onecmt.endsWith("."))
						sb.append(".");
				}
			}
			if(!sb.isEmpty())
			{
				sb.insert(0, " ");
			}
			return sb.toString();
		}

		/**
		 * Holds one header row; a null value is stored as "" so the table cells never receive null
		 * text.
		 */
		protected static class HeaderField {
			final String id;
			final String label;
			final String value;

			HeaderField(String id, String label, String value) {
				this.id = id;
				this.label = label;
				this.value = value != null ? value : "";
			}
		}

		}
