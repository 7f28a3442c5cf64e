/*
 * Hosts the report window of one study: a lesion table and text form that write into
 * BaseReportData and the lesion list, a preview that shows BusReportMaker pages, and actions that
 * export, copy or archive the report. Form edits reach data and masses at once through listeners
 * and commit handlers. Exports first rebuild the maker so the report tree matches the form while
 * keeping the edited sentences. group follows the screen on show and picks the shortcut set for
 * onKey, and hasSavedReport drives the toolbar indicator.
 */
package elbelor.rpt;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import elbelor.cmn.Enums;
import elbelor.cmn.Enums.BreastComposition;
import elbelor.cmn.Enums.Category;
import elbelor.cmn.Global;
import elbelor.cmn.I18nUtil;
import elbelor.ctr.PopWysiwygEditorController;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.ReportToggleSplitMenuButton;
import elbelor.mod.ReportArchiver;
import elbelor.mod.StudyModel;
import elbelor.shortcut.Hotkey;
import elbelor.shortcut.ShortcutItem;
import elbelor.shortcut.Shortcuts;
import elbelor.util.BreastImageExporter;
import elbelor.util.core.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BUS report window of the open study: the SmartReport form (lesion table, impression, comment)
 * and the Preview of the report pages with click-to-edit, with the actions of the Shortcuts groups
 * SMARTREPORT and PREVIEW (save, save-close, back/forward, breast image copy/save), PDF, template
 * PDF, clipboard text and DICOM PDF.
 */
public class BusReportWindow {
  private static final Logger log = LoggerFactory.getLogger(BusReportWindow.class);
  private static final Gson GSON = new Gson();

  final Stage stage = new Stage();
  final StudyModel study;
  final BufferedImage breastImage;
  /**
   * Shared with the maker, so the form listeners and the report read and write the same values.
   */
  final BaseReportData data = new BaseReportData();
  /**
   * Shared by the table and the maker, so adding or removing a lesion shows in both without
   * copying.
   */
  final ObservableList<MassBaseModel> masses = FXCollections.observableArrayList();
  final BusReportMaker maker;
  /**
   * Receives the maker's pages, both from forward and whenever needUpdate turns true.
   */
  final VBox pagesBox = new VBox(10);
  private final BorderPane root = new BorderPane();
  private final ScrollPane previewPane = new ScrollPane(pagesBox);
  private final TableView<MassBaseModel> table = new TableView<>(masses);
  private final TextArea impression = new TextArea();
  private final TextArea comment = new TextArea();
  private final ComboBox<BreastComposition> composition = new ComboBox<>();
  private VBox formPane;
  /**
   * back and forward switch it between SMARTREPORT and PREVIEW, and onKey looks shortcuts up in
   * it.
   */
  Shortcuts.Group group = Shortcuts.Group.SMARTREPORT;
  /**
   * Starts uncertified and is replaced by the signature check of a loaded report; every PDF export
   * is given it.
   */
  Enums.DigitalCertification certification = Enums.DigitalCertification.uncertified;
  /**
   * Set to true by a load or a save and never reset here.
   */
  boolean hasSavedReport = false;
  /** One series for every DICOM PDF made from this window. */
  private String reportSeriesUid = null;

  /** Opens the report window for the study; the capture is the breast image of the report. */
  public static BusReportWindow open(Window owner, StudyModel study, BufferedImage capture) {
    // Loading before show fills the form and sets hasSavedReport, so the window first appears with
    // the saved content.
    BusReportWindow w = new BusReportWindow(study, capture);
    if (owner != null) w.stage.initOwner(owner);
    w.loadFromServer();
    w.stage.show();
    return w;
  }

  /**
   * Main window toolbar entry: opens the BUS report of the open study with the viewer capture as
   * breast image; the indicator shows whether the study has a saved report.
   */
  public static ReportToggleSplitMenuButton reportButton(Window owner, Supplier<StudyModel> study,
      Supplier<BufferedImage> capture) {
    MenuItem open = new MenuItem(I18nUtil.get("report.window.open", "BUS Report"));
    ReportToggleSplitMenuButton b = new ReportToggleSplitMenuButton(open, templateEditorMenuItem());
    b.setGraphic(new ImageView(new Image(BusReportWindow.class.getResourceAsStream("/ico/report_24.png"))));
    b.setTooltip(new Tooltip("Show report"));
    Runnable run = () -> {
      // The toggle is cleared at once; the indicator shows hasSavedReport, not the selected state.
      b.setSelected(false);
      StudyModel smo = study.get();
      if (smo == null) {
        MyFxAlert.showWarningBox(I18nUtil.get("report.window.noStudy", "Open a study first."), MyFxAlert.NORMAL_WAIT);
        return;
      }
      BusReportWindow w = open(owner, smo, capture.get());
      // Shows the state after the load done in open; the onHidden handler updates it again, so a
      // save made while the window was open is shown after closing.
      b.updateReportStatus(w.hasSavedReport, false);
      w.stage.setOnHidden(e -> b.updateReportStatus(w.hasSavedReport, false));
    };
    open.setOnAction(e -> run.run());
    // The menu item and the button's main action run the same routine.
    b.setOnAction(e -> run.run());
    return b;
  }

  /** Settings menu entry that opens the HTML template editor. */
  public static MenuItem templateEditorMenuItem() {
    MenuItem mi = new MenuItem(I18nUtil.get("wysiwyg.editor.title", "Report Template Editor"));
    mi.setOnAction(e -> openTemplateEditor());
    return mi;
  }

  public static PopWysiwygEditorController openTemplateEditor() {
    Stage stg = new Stage();
    PopWysiwygEditorController ctr = (PopWysiwygEditorController) MyFxSceneController.create(
        BusReportWindow.class.getResource("/vw/PopWysiwygEditor.fxml"), stg, 1280, 820, null, false);
    // A null controller stops here, so the editor stage is never shown.
    if (ctr == null) return null;
    ctr.setTemplateManager(new ReportTemplateManager(sessionId()));
    ctr.setInstitutionName(Global.getInstance().getInstitutionName());
    ctr.setReportType("BUS");
    stg.setTitle(I18nUtil.get("wysiwyg.editor.title", "Report Template Editor"));
    stg.show();
    return ctr;
  }

  /**
   * Empty when no user is logged in; the value goes to the template, profile and archive managers.
   */
  static String sessionId() {
    return Global.getInstance().getLoginUsr() != null ? Global.getInstance().getLoginUsr().getSessionId() : "";
  }

  BusReportWindow(StudyModel study, BufferedImage breastImage) {
    this.study = study;
    this.breastImage = breastImage;
    // The maker gets the same data and lesion objects, not copies, so it always reads the live
    // form.
    this.maker = new BusReportMaker(data, study, breastImage, masses);
    ReportProfile profile = new ReportProfileManager(sessionId()).loadDefault(Global.getInstance().getInstitutionName(), "BUS");
    // Without a default profile the maker keeps its own report style.
    if (profile != null) maker.setReportStyle(profile.toReportStyle());
    // The flag is cleared before publishing, so each raise repaints once and raising it again
    // triggers another repaint.
    maker.needUpdate.addListener((o, ov, nv) -> {
      if (nv) {
        maker.needUpdate.set(false);
        maker.Publish(pagesBox);
      }
    });
    // Must run before the scene is set up, because formPane becomes the center below.
    buildForm();
    pagesBox.setPadding(new Insets(10));
    pagesBox.setStyle("-fx-background-color: #888;");
    ToolBar bar = new ToolBar(
        button("Back", this::back), button("Preview", this::forward), button("Save", this::saveToServer),
        button("Save Close", this::saveClose), button("PDF", () -> chooseAndRun("pdf", this::savePdf)),
        button("Template PDF", () -> chooseAndRun("pdf", this::saveTemplatePdf)),
        button("DICOM PDF", () -> chooseAndRun("dcm", this::saveDicomPdf)), button("Copy Text", this::copyText),
        button("Copy Breast Image", this::copyBreastImage), button("Save Breast Image", this::saveBreastImage));
    root.setTop(bar);
    root.setCenter(formPane);
    Scene scene = new Scene(root, 900, 900);
    // A filter sees keys before focused controls such as the text areas, so a matched shortcut
    // works while typing and is consumed before those controls get it.
    scene.addEventFilter(KeyEvent.KEY_PRESSED, this::onKey);
    stage.setScene(scene);
    stage.setTitle("BUS Report - " + (study != null ? study.getPatientId() : ""));
  }

  private static Button button(String text, Runnable r) {
    // The i18n key is report.window. plus the text without spaces, so "Save Close" looks up
    // report.window.SaveClose and falls back to the English text.
    Button b = new Button(I18nUtil.get("report.window." + text.replace(" ", ""), text));
    b.setOnAction(e -> r.run());
    return b;
  }

  private void onKey(KeyEvent e) {
    // The lookup uses the current group, so one key can mean different actions in the form and in
    // the preview.
    ShortcutItem item = Shortcuts.getInstance().getShortcut(group, Hotkey.fromKeyEvent(e));
    if (item == null || item.isInactived()) return;
    // Every active shortcut of the group is consumed, even one whose name matches no case below.
    e.consume();
    switch (item.getName()) {
      case "Save": saveToServer(); break;
      case "Save Close": saveClose(); break;
      case "Back": back(); break;
      case "Forward": forward(); break;
      case "Copy Breast Image": copyBreastImage(); break;
      case "Save Breast Image": saveBreastImage(); break;
      default: break;
    }
  }

  // ---- SmartReport form ----

  private void buildForm() {
    table.setEditable(true);
    TableColumn<MassBaseModel, String> no = new TableColumn<>("#");
    no.setId("massNoCol");
    // The number is the lesion's index plus one, so rows renumber after a removal.
    no.setCellValueFactory(c -> new SimpleStringProperty(Integer.toString(masses.indexOf(c.getValue()) + 1)));
    no.setCellFactory(c -> new LockedTableCell<>(true));
    table.getColumns().add(no);
    // Text edits go straight into the lesion field, and the table is then refreshed so every cell
    // is redrawn.
    table.getColumns().add(textColumn("Position", m -> m.position, (m, v) -> m.position = v));
    table.getColumns().add(textColumn("Size (cm)", m -> m.size, (m, v) -> m.size = v));
    table.getColumns().add(enumColumn("Nature", Enums.Nature.values(), m -> m.nature, (m, v) -> m.nature = v));
    table.getColumns().add(enumColumn("Echo", Enums.EchoPattern.values(), m -> m.echoPattern, (m, v) -> m.echoPattern = v));
    table.getColumns().add(enumColumn("Shape", Enums.Shape.values(), m -> m.shape, (m, v) -> m.shape = v));
    table.getColumns().add(enumColumn("Margin", Enums.Margin.values(), m -> m.margin, (m, v) -> m.margin = v));
    table.getColumns().add(enumColumn("Category", Category.values(), m -> m.category, (m, v) -> m.category = v));
    // Both picker columns share one cell factory; the boolean chooses the tissue list or the
    // feature list.
    table.getColumns().add(pickerColumn("Tissue", true));
    table.getColumns().add(pickerColumn("Assoc. feature", false));
    TableColumn<MassBaseModel, MassBaseModel> ai = new TableColumn<>("AI");
    ai.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
    ai.setCellFactory(c -> new TableCell<>() {
      @Override
      protected void updateItem(MassBaseModel m, boolean empty) {
        super.updateItem(m, empty);
        // Shows the lesion's malignancy value; the table does not edit it.
        setGraphic(empty || m == null ? null : new ShapeCategory(m.malignancy, true));
      }
    });
    table.getColumns().add(ai);
    // The BI-RADS sentence of the selected lesion is drawn under its row.
    table.setRowFactory(tv -> {
      Label sentence = new Label();
      CommentTableRow<MassBaseModel> row = new CommentTableRow<>(sentence);
      // The label holds the lesion's sentence only while the row is selected and has an item;
      // otherwise it is emptied.
      Runnable upd = () -> sentence.setText(row.isSelected() && row.getItem() != null ? maker.sentence(row.getItem()) : "");
      row.selectedProperty().addListener((o, ov, nv) -> upd.run());
      // Listening to the item as well keeps the label right when a reused row gets another lesion
      // while scrolling.
      row.itemProperty().addListener((o, ov, nv) -> upd.run());
      return row;
    });
    Button add = new Button("Add Lesion");
    add.setOnAction(e -> masses.add(new MassBaseModel("", "", Category.C3)));
    Button remove = new Button("Remove Lesion");
    // With no selection this removes null, which leaves the list unchanged.
    remove.setOnAction(e -> masses.remove(table.getSelectionModel().getSelectedItem()));
    composition.getItems().addAll(BreastComposition.HOMOGENEOUS_FAT, BreastComposition.HOMOGENEOUS_FIBROGLANDULAR,
        BreastComposition.HEREROGENEOUS);
    composition.setValue(data.getBreastComposition());
    // Each change is copied into data at once; there is no separate apply step before a build.
    composition.valueProperty().addListener((o, ov, nv) -> data.setBreastComposition(nv));
    impression.textProperty().addListener((o, ov, nv) -> data.setImpression(nv));
    comment.textProperty().addListener((o, ov, nv) -> data.setComment(nv));
    impression.setPrefRowCount(3);
    comment.setPrefRowCount(3);
    formPane = new VBox(6, table, new HBox(6, add, remove), new Label("Breast Composition"), composition,
        new Label("Impression"), impression, new Label("Comment"), comment);
    formPane.setPadding(new Insets(8));
  }

  private TableColumn<MassBaseModel, String> textColumn(String title, Function<MassBaseModel, String> get,
      BiConsumer<MassBaseModel, String> set) {
    TableColumn<MassBaseModel, String> col = new TableColumn<>(title);
    col.setCellValueFactory(c -> new SimpleStringProperty(get.apply(c.getValue())));
    col.setCellFactory(TextFieldTableCell.forTableColumn());
    // A commit sets the field and redraws the table; a cancelled edit leaves the lesion unchanged.
    col.setOnEditCommit(e -> { set.accept(e.getRowValue(), e.getNewValue()); table.refresh(); });
    return col;
  }

  @SuppressWarnings("unchecked")
  private <E> TableColumn<MassBaseModel, E> enumColumn(String title, E[] values, Function<MassBaseModel, E> get,
      BiConsumer<MassBaseModel, E> set) {
    TableColumn<MassBaseModel, E> col = new TableColumn<>(title);
    col.setCellValueFactory(c -> new SimpleObjectProperty<>(get.apply(c.getValue())));
    col.setCellFactory(c -> new LockedComboBoxTableCell<>(false, values));
    col.setOnEditCommit(e -> { set.accept(e.getRowValue(), e.getNewValue()); table.refresh(); });
    return col;
  }

  /** Surrounding tissue or associated feature column; a click opens the picker popup. */
  private TableColumn<MassBaseModel, MassBaseModel> pickerColumn(String title, boolean tissue) {
    TableColumn<MassBaseModel, MassBaseModel> col = new TableColumn<>(title);
    col.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue()));
    col.setCellFactory(c -> new TableCell<>() {
      @Override
      protected void updateItem(MassBaseModel m, boolean empty) {
        super.updateItem(m, empty);
        // Shows the list's toString form, such as [A, B].
        setText(empty || m == null ? null : (tissue ? m.tissues : m.features).toString());
        // Empty rows get no click handler, because a reused cell would otherwise keep the handler
        // of an earlier lesion.
        setOnMouseClicked(empty || m == null ? null : ev -> openPicker(m, tissue, this));
      }
    });
    return col;
  }

  void openPicker(MassBaseModel m, boolean tissue, javafx.scene.Node anchor) {
    try {
      FXMLLoader loader = tissue ? TissueWindow.CreateTissueWindowLoader()
          : AssociatedFeatureWindow.CreateAssociatedFeatureWindowLoader();
      Parent p = loader.load();
      Stage popup = new Stage(StageStyle.UNDECORATED);
      popup.initOwner(stage);
      popup.setScene(new Scene(p));
      if (anchor != null && anchor.getScene() != null) {
        // Places the popup under the cell by converting the cell's bottom-left corner to screen
        // coordinates; a null result keeps the default position.
        javafx.geometry.Point2D pt = anchor.localToScreen(0, anchor.getBoundsInLocal().getHeight());
        if (pt != null) { popup.setX(pt.getX()); popup.setY(pt.getY()); }
      }
      if (tissue) {
        TissueWindow tw = loader.getController();
        // EnumSet.copyOf rejects an empty list, so an empty selection is passed as null.
        tw.setTissue(m.tissues.isEmpty() ? null : EnumSet.copyOf(m.tissues));
        // On close, the picked set replaces the lesion's list without the EMPTY entry, and the
        // table is redrawn.
        popup.setOnHidden(e -> { m.tissues = new ArrayList<>(tw.getTissue()); m.tissues.remove(Enums.SurroundingTissue.EMPTY); table.refresh(); });
        popup.show();
        // afterInit runs only after show, once the popup is on screen.
        tw.afterInit();
      } else {
        AssociatedFeatureWindow aw = loader.getController();
        aw.setFeatures(m.features.isEmpty() ? null : EnumSet.copyOf(m.features));
        popup.setOnHidden(e -> { m.features = new ArrayList<>(aw.getFeatures()); m.features.remove(Enums.AssociatedFeature.EMPTY); table.refresh(); });
        popup.show();
        aw.afterInit();
      }
    } catch (Exception e) {
      // Failures are only logged; the lesion keeps its previous values.
      log.warn("[Report] lesion picker failed", e);
    }
  }

  // ---- report ----

  /** Builds the report from the form and shows its pages (Preview). */
  void forward() {
    // The order is build, then editable, then publish, so the pages reflect the form and allow
    // click-to-edit.
    maker.build();
    maker.editable.set(true);
    maker.Publish(pagesBox);
    root.setCenter(previewPane);
    group = Shortcuts.Group.PREVIEW;
  }

  void back() {
    root.setCenter(formPane);
    group = Shortcuts.Group.SMARTREPORT;
  }

  /** The report tree from the current form, keeping the edited sentences. */
  private void ensureBuilt() {
    // Rebuilt on every call so no export uses an outdated tree; build keeps the edited sentences.
    maker.build();
  }

  boolean savePdf(String path) {
    ensureBuilt();
    return maker.PublishPDF(path, certification);
  }

  /** Renders the report through the institution's default HTML template. */
  boolean saveTemplatePdf(String path) {
    ensureBuilt();
    List<HtmlReportTemplate> list = new ReportTemplateManager(sessionId()).listHtml(Global.getInstance().getInstitutionName(), "BUS");
    // Takes the template marked default, otherwise the first in the list; an empty list warns and
    // returns false.
    HtmlReportTemplate t = list.stream().filter(HtmlReportTemplate::isDefault).findFirst().orElse(list.isEmpty() ? null : list.get(0));
    if (t == null) {
      MyFxAlert.showWarningBox(I18nUtil.get("report.window.noTemplate", "No HTML report template for this institution."), MyFxAlert.NORMAL_WAIT);
      return false;
    }
    return new HtmlReportRenderer().renderToPdf(t, maker.getReportRoot(), resolver(), path, certification);
  }

  TemplateVariableResolver resolver() {
    TemplateVariableResolver r = new TemplateVariableResolver();
    // Report fields are always set; patient and study fields only when a study is open.
    r.put("hospital_name", Global.getInstance().getInstitutionName());
    r.put("report_date", data.getReportDate());
    r.put("writer", data.getReportWriter());
    if (study != null) {
      r.put("patient_id", study.getPatientId());
      r.put("patient_name", study.getPatientName());
      r.put("patient_gender", study.getSex());
      r.put("patient_age", study.getAge());
      r.put("study_date", study.getStudyDate());
      r.put("modality", study.getModality());
      r.put("body_part", study.getBodypart());
    }
    return r;
  }

  /** Report PDF → DICOM Encapsulated PDF, then the send dialog for it. */
  boolean saveDicomPdf(String dcmPath) {
    try {
      // The PDF only passes through a temp file, which deleteOnExit removes when the JVM ends, not
      // when this method returns.
      File pdf = File.createTempFile("bus_report_", ".pdf");
      pdf.deleteOnExit();
      if (!savePdf(pdf.getAbsolutePath())) return false;
      // Created on the first DICOM PDF and reused afterwards, so repeated exports go into one
      // series.
      if (reportSeriesUid == null) reportSeriesUid = org.dcm4che3.util.UIDUtils.createUID();
      // The highest existing series number, 0 when there are no series, is passed to Pdf2dcm.
      int maxSeriesNo = 0;
      for (elbelor.mod.SeriesImageModel sim : study.getSeriesImages().getSims()) {
        maxSeriesNo = Math.max(maxSeriesNo, sim.getSeriesNumber());
      }
      boolean ok = PreviewPDFModel.Pdf2dcm(study, reportSeriesUid, maxSeriesNo, pdf.getAbsolutePath(), dcmPath);
      // The send dialog opens only when the conversion worked and the window is still showing.
      if (ok && stage.isShowing()) openSendDialog(dcmPath);
      return ok;
    } catch (Exception e) {
      log.warn("[Report] DICOM PDF failed", e);
      return false;
    }
  }

  private void openSendDialog(String dcmPath) {
    Stage stg = new Stage();
    stg.initOwner(stage);
    stg.initModality(Modality.WINDOW_MODAL);
    elbelor.ctr.PopDcmSendController ctr = (elbelor.ctr.PopDcmSendController) MyFxSceneController.create(
        BusReportWindow.class.getResource("/vw/PopDcmSend.fxml"), stg, 0, 0, null, false);
    if (ctr == null) return;
    ctr.setUser(Global.getInstance().getLoginUsr());
    ctr.setFilelist(study.getStudyInstanceUID(), List.of(dcmPath));
    stg.show();
    // afterInit runs after the stage is shown.
    ctr.afterInit();
  }

  void copyText() {
    ensureBuilt();
    maker.PublishClipboard();
  }

  void copyBreastImage() {
    BreastImageExporter.copyToClipboard(breastImage);
  }

  void saveBreastImage() {
    if (breastImage == null) return;
    BreastImageExporter.saveToFile(stage, breastImage, BreastImageExporter.buildDefaultFileName(
        study != null ? study.getPatientId() : null, study != null ? study.getStudyDate() : null));
  }

  private void chooseAndRun(String ext, Function<String, Boolean> action) {
    FileChooser fc = new FileChooser();
    fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.toUpperCase(), "*." + ext));
    // The default name is the patient ID plus _report and the extension, such as P123_report.pdf,
    // or report_report.pdf without a study.
    fc.setInitialFileName((study != null ? study.getPatientId() : "report") + "_report." + ext);
    File f = fc.showSaveDialog(stage);
    // Cancelling returns without action; otherwise a box always reports success or failure.
    if (f == null) return;
    boolean ok = action.apply(f.getAbsolutePath());
    MyFxAlert.showWarningBox(ok ? "Saved: " + f.getName() : "Failed: " + f.getName(), MyFxAlert.NORMAL_WAIT);
  }

  // ---- server archive ----

  /** Report data, lesions and edited sentences as stored on the server. */
  JsonObject toReportJson() {
    JsonObject reportData = data.toJson();
    reportData.addProperty("writer", data.getReportWriter());
    // A plain ArrayList copy is serialized, so Gson sees only the lesions and not the observable
    // wrapper.
    reportData.add("masses", GSON.toJsonTree(new ArrayList<>(masses)));
    JsonObject edits = new JsonObject();
    // Rebuilt before the edits are read, so the saved sentences match the current form.
    ensureBuilt();
    // Blank edited sentences are left out of the saved object.
    maker.getAdditionalText().forEach((k, v) -> { if (v != null && !v.isBlank()) edits.addProperty(k, v); });
    JsonObject report = new JsonObject();
    report.add("report_data", reportData);
    report.add("additional_text", edits);
    return report;
  }

  void fromReportJson(JsonObject report) {
    // Without report_data the form is left as it is.
    if (report == null || !report.has("report_data")) return;
    JsonObject reportData = report.getAsJsonObject("report_data");
    data.fromJson(reportData);
    if (reportData.has("masses")) {
      List<MassBaseModel> list = GSON.fromJson(reportData.get("masses"), new TypeToken<List<MassBaseModel>>() {}.getType());
      // setAll replaces the lesions in place, keeping the list instance that the table and maker
      // share.
      masses.setAll(list);
    }
    // Setting these controls fires their listeners, which write the same values back into data.
    impression.setText(data.getImpression());
    comment.setText(data.getComment());
    composition.setValue(data.getBreastComposition());
    // The build comes before the edits are applied, so they land on the tree of the loaded lesions
    // and later builds keep them.
    maker.build();
    if (report.has("additional_text")) {
      HashMap<String, String> edits = new HashMap<>();
      for (Map.Entry<String, JsonElement> e : report.getAsJsonObject("additional_text").entrySet()) {
        edits.put(e.getKey(), e.getValue().getAsString());
      }
      maker.setAdditionalText(edits);
    }
  }

  boolean saveToServer() {
    if (study == null) return false;
    // A blank writer becomes the logged-in user's ID; a writer that is already set stays.
    if (data.getReportWriter().isBlank() && Global.getInstance().getLoginUsr() != null) {
      data.setReportWriter(Global.getInstance().getLoginUsr().getId());
    }
    JsonObject resp = new ReportArchiver(sessionId()).uploadReport(study.getStudyInstanceUID(), toReportJson(), "", "");
    // A null response counts as a failed upload; hasSavedReport then keeps its old value.
    if (resp == null) {
      MyFxAlert.showWarningBox(I18nUtil.get("report.window.saveFailed", "Report save failed."), MyFxAlert.NORMAL_WAIT);
      return false;
    }
    hasSavedReport = true;
    // After a successful upload, other parts of the application are told a BUS report was saved.
    Global.getInstance().notifyReportSaved(Enums.ReportSaveType.BUS);
    return true;
  }

  private void saveClose() {
    // The window stays open when the save fails, so the form is not lost.
    if (saveToServer()) stage.close();
  }

  /** Loads the newest report of the study from the server, if any. */
  boolean loadFromServer() {
    if (study == null) return false;
    try {
      List<LoadedReport> list = new ReportArchiver(sessionId()).downloadReport(study.getStudyInstanceUID());
      if (list.isEmpty()) return false;
      // The first entry is taken as the newest, so this relies on the order of the archiver's
      // list.
      LoadedReport latest = list.get(0);
      // Set before parsing, so a report that fails to parse still counts as saved.
      hasSavedReport = true;
      fromReportJson(JsonUtil.str2jsonobject(latest.getReport()));
      // The signature check of the loaded report sets the certification used by later PDFs.
      certification = ReportSignatureVerifier.verify(latest);
      return true;
    } catch (Exception e) {
      log.warn("[Report] report load failed: {}", e.getMessage());
      // The warning notes that saving now may replace the report that could not be read.
      MyFxAlert.showWarningBox(I18nUtil.get("report.window.loadFailed",
          "The saved report could not be loaded. Saving now may replace it."), MyFxAlert.NORMAL_WAIT);
      return false;
    }
  }
}
