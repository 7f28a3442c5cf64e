/*
 * Provides an editor panel for overlay layouts: a combo box of named layouts held by an
 * OverlayText, a palette list of insertable overlay items, a 3x3 preview grid of eight position
 * holders, and an inspector for the selected item's text, prefix and suffix. Layout switches,
 * holder update requests and item moves all funnel into onChangeOverlay, which empties every
 * holder and rebuilds them from the selected layout's item list. Until setOverlayText supplies the
 * OverlayText, fillLayouts and onChangeOverlay leave the layout list and preview empty. Edits
 * write straight into the shared OverlayItem objects and layout lists and raise the changed flag,
 * which nothing in this class sets back to false.
 */
package elbelor.ol;

import com.google.gson.Gson;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import elbelor.cmn.Config;
import elbelor.cmn.I18nUtil;
import elbelor.fx.MyFxAlert;
import elbelor.util.ui.JavaFXUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayPreview extends HBox {
	/**
	 * Dirty flag for the whole editor; code in this class only ever sets it to true, so any reset
	 * has to happen elsewhere.
	 */
	public BooleanProperty changed = new SimpleBooleanProperty(false);

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@FXML
	protected GridPane preview;

	@FXML
	protected ListView<OverlayItem> olItems;

	@FXML
	private Button btnDeleteOverlays;

	@FXML
	private ComboBox<String> cbLayouts;

	@FXML
	private Label selectedName;

	@FXML
	private HBox hboxText;

	@FXML
	private HBox hboxPrefix;
	
	@FXML
	private HBox hboxSuffix;

	@FXML
	private Label lbText;

	@FXML
	private TextField tfText;

	@FXML
	private TextField tfPrefix;

	@FXML
	private TextField tfSuffix;

	@FXML
	private Button btnUp;

	@FXML
	private Button btnDown;

	@FXML
	private Button btnDelete;

	@FXML
	private SplitPane spMain;

	@FXML
	private Label lbLayout;

	@FXML
	private Button btnNew;

	@FXML
	private Button btnSetDefault;

	@FXML
	private Button btnClear;

	@FXML
	private Button btnResetAll;

	@FXML
	private Label lbReady;

	@FXML
	private Label lbAvailableItems;

	@FXML
	private Label lbInspector;

	@FXML
	private Label lbPrefix;

	@FXML
	private Label lbSuffix;

	/**
	 * Source of all layouts; null until setOverlayText is called, and fillLayouts and
	 * onChangeOverlay check for that and leave the view empty.
	 */
	OverlayText overlayText = null;
	/**
	 * One holder per preview position, filled by initPreview with eight entries; Pos.CENTER has no
	 * entry, so items whose position is CENTER are never placed in the preview.
	 */
	Map<Pos, OverlayVBox> holders = new HashMap<Pos, OverlayVBox>();
	/**
	 * True while selectedItemTextField copies an item into the text fields, so the field listeners
	 * write the values back into the item without marking the editor changed.
	 */
	private boolean fillingInspector = false;


	/**
	 * Config key under which saveSplitPositions stores the divider fractions as comma-separated
	 * text.
	 */
	private static final String KEY_SPLIT = "mView/overlay/preview/split";

	public OverlayPreview() {
		initLayout();
		initializeUITexts();
		addShortkey();
		initPreview();
		initAllOverlayItems();
		fillAllOverlayItems();

		restoreSplitPositions();

		// Any layout switch, including those caused by fillLayouts clearing and refilling the
		// combo, rebuilds the preview with nothing highlighted.
		cbLayouts.getSelectionModel().selectedItemProperty().addListener((ob, o, n) -> {
			onChangeOverlay(null);
		});
		spMain.getDividers().forEach(d -> d.positionProperty()
				.addListener((ob, o, n) -> {
					saveSplitPositions();
				}));
	}

	@FXML
	void onNewOverlayTexts() {
		// The constructor argument is the editor's default value, not the dialog title; setText
		// below replaces it so the field opens empty and shows only the prompt.
		TextInputDialog td = new TextInputDialog(I18nUtil.get("overlay.preview.newDialogTitle"));
		JavaFXUtil.setupAlertForCenteredDisplay_Dialog(td);
		td.setHeaderText(I18nUtil.get("overlay.enterName.header"));
		td.setContentText(I18nUtil.get("overlay.enterName.content"));
		td.getEditor().setPromptText(I18nUtil.get("overlay.preview.newDialogPrompt"));
		td.getEditor().setText("");
		Optional<String> rs = td.showAndWait();
		if (rs.isPresent()) {
			// Names are compared exactly, so "ct" and "CT" count as different layouts.
			List<String> names = List.of(overlayText.getOverlayModalities());
			if (names.contains(rs.get())) {
				MyFxAlert.showWarningBox(String.format(I18nUtil.get("overlay.preview.duplicateName"), rs.get()),
						MyFxAlert.NORMAL_WAIT);
				return;
			}
			// 1. 애드 하기.
			overlayText.setOverlays(rs.get(), new ArrayList<>());
			// 2. 다시 이름 채우기
			fillLayouts(rs.get());

			changed.set(true);
		}
	}

	@FXML
	void onDeleteOverlayTexts() {
		String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
		if (keySelected == null)
			return;
		// compareTo returns zero only for an identical string, so only "Default" with exactly this
		// case is protected; onChangeOverlay also disables the delete button for it.
		if (keySelected.compareTo("Default") == 0) {
			MyFxAlert.showWarningBox(I18nUtil.get("overlay.preview.cannotDeleteDefault"), MyFxAlert.NORMAL_WAIT);
			return;
		}
		boolean result = MyFxAlert.showConfirmBox(I18nUtil.get("overlay.preview.confirmDeleteTitle"),
				String.format(I18nUtil.get("overlay.preview.confirmDeleteBody"), keySelected));
		if (result) {
			overlayText.deleteOverlays(keySelected);
			// An empty key makes fillLayouts fall back to the current selection, which is the
			// deleted name; since it is no longer listed, the first remaining layout gets
			// selected.
			fillLayouts("");

			changed.set(true);
		}
	}

	@FXML
	void onClearOverlayText() {
		String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
		boolean result = MyFxAlert.showConfirmBox(I18nUtil.get("overlay.preview.confirmClearTitle"),
				String.format(I18nUtil.get("overlay.preview.confirmClearBody"), keySelected));
		if (result) {
			// Hands the selected layout a new empty list rather than emptying the old one, then
			// refills the combo with the same key so the preview is rebuilt.
			overlayText.setOverlays(keySelected, new ArrayList<>());
			fillLayouts(keySelected);

			changed.set(true);
		}
	}

	@FXML
	void onSetDefaultOverlayText() {
		String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
		boolean result = MyFxAlert.showConfirmBox(I18nUtil.get("overlay.preview.confirmSetDefaultTitle"),
				String.format(I18nUtil.get("overlay.preview.confirmSetDefaultBody"), keySelected));
		if (result) {
			// Hands the selected layout the list returned by defaultOverlays, then refills the
			// combo keeping that layout selected so the preview is rebuilt from it.
			overlayText.setOverlays(keySelected, overlayText.defaultOverlays());
			fillLayouts(keySelected);

			changed.set(true);
		}
	}

	@FXML
	void onResetOverlayTexts() {
		boolean result = MyFxAlert.showConfirmBox(I18nUtil.get("overlay.preview.confirmResetAllTitle"),
				I18nUtil.get("overlay.preview.confirmResetAllBody"));
		if (result) {
			// Calls clear on the whole OverlayText with no setDefault afterwards, unlike
			// onResetAllOverlays; fillLayouts then reselects the previous key if it is still
			// listed, or the first layout otherwise.
			overlayText.clear();
			fillLayouts("");

			changed.set(true);
		}
	}

	@FXML
	void onSelectedUp() {
		String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
		// The inspector label's user data holds the item currently shown in the inspector; it is
		// null when nothing is selected, so the button and Alt+Up shortcut do nothing then.
		OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
		if (overlayItem == null)
			return;
		// moveUpOverlay reports whether the item moved; on success the preview is rebuilt with
		// this item passed as the selected one, and on false neither the preview nor the changed
		// flag is touched.
		if (overlayText.moveUpOverlay(keySelected, overlayItem)) {
			onChangeOverlay(overlayItem);

			changed.set(true);
		}
	}

	@FXML
	void onSelectedDown() {
		String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
		OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
		if (overlayItem == null)
			return;
		// Same as onSelectedUp but downward; passing the item keeps it selected in its new place.
		if (overlayText.moveDownOverlay(keySelected, overlayItem)) {
			onChangeOverlay(overlayItem);

			changed.set(true);
		}
	}

	@FXML
	void onSelectedDelete() {
		String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
		OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
		// The item is removed from the list getOverlays returns and the preview is then rebuilt
		// from getOverlays, with no separate setOverlays call.
		List<OverlayItem> curOverlays = overlayText.getOverlays(keySelected);
		if (curOverlays == null)
			return;
		if (overlayItem == null)
			return;

		curOverlays.remove(overlayItem);
		// Rebuilding with null also hides the inspector, since the removed item can no longer be
		// edited.
		onChangeOverlay(null);

		changed.set(true);
	}

	@FXML
	void onResetAllOverlays() {
		if (overlayText == null)
			return;
		boolean result = MyFxAlert.showConfirmBox(I18nUtil.get("overlay.preview.confirmResetAllTitle"),
				I18nUtil.get("overlay.preview.confirmResetAllBody"));
		if (!result)
			return;
		// Keep the current layout selected after restoring the defaults
		String keep = cbLayouts.getSelectionModel().getSelectedItem();
		overlayText.clear();
		// Runs clear before setDefault, then refills the combo with the kept key; if that name is
		// not among the restored layouts, fillLayouts selects the first one.
		overlayText.setDefault();
		fillLayouts(keep);

		changed.set(true);
	}

	public void setOverlayText(OverlayText overlayText) {
		// On first attach nothing is selected yet, so fillLayouts ends up selecting the first
		// layout name, and that selection change rebuilds the preview.
		this.overlayText = overlayText;
		fillLayouts("");
	}

	/**
	 * Sets the localized captions; each field is null-checked, so a failed or partial FXML load
	 * does not stop construction at this step.
	 */
	private void initializeUITexts() {
		if (lbLayout != null) lbLayout.setText(I18nUtil.get("overlay.preview.layout"));
		if (btnNew != null) btnNew.setText(I18nUtil.get("overlay.preview.new"));
		if (btnSetDefault != null) btnSetDefault.setText(I18nUtil.get("overlay.preview.setDefault"));
		if (btnClear != null) btnClear.setText(I18nUtil.get("overlay.preview.clear"));
		if (btnResetAll != null) btnResetAll.setText(I18nUtil.get("overlay.preview.resetAll"));
		if (lbReady != null) lbReady.setText(I18nUtil.get("overlay.preview.ready"));

		if (lbAvailableItems != null) lbAvailableItems.setText(I18nUtil.get("overlay.preview.availableItems"));
		if (lbInspector != null) lbInspector.setText(I18nUtil.get("overlay.preview.inspector"));
		if (btnDeleteOverlays != null) btnDeleteOverlays.setText(I18nUtil.get("overlay.preview.delete"));
		if (lbPrefix != null) lbPrefix.setText(I18nUtil.get("overlay.preview.prefix"));
		if (lbSuffix != null) lbSuffix.setText(I18nUtil.get("overlay.preview.suffix"));

		// Button texts and tooltips
		if (btnUp != null) {
			btnUp.setText(I18nUtil.get("overlay.preview.up"));
			btnUp.setTooltip(new Tooltip(I18nUtil.get("overlay.preview.up")));
		}
		if (btnDown != null) {
			btnDown.setText(I18nUtil.get("overlay.preview.down"));
			btnDown.setTooltip(new Tooltip(I18nUtil.get("overlay.preview.down")));
		}
		if (btnDelete != null) {
			btnDelete.setText(I18nUtil.get("overlay.preview.remove"));
			btnDelete.setTooltip(new Tooltip(I18nUtil.get("overlay.preview.remove")));
		}
	}

	protected void initLayout() {
		// Loads the FXML with this object as both root and controller, so the file must use
		// fx:root and its fx:id names must match the fields above.
		URL urlFxml = getClass().getResource("/vw/OverlayPreview.fxml");

		FXMLLoader fxmlLoader = new FXMLLoader(urlFxml);
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
		} catch (Exception e) {
			// A load failure is only logged, not thrown, so construction continues with the @FXML
			// fields left null.
			log.warn("fxmlLoader failed. {}", e.getMessage(), e);
		}

		ObservableList<String> stylesheets = this.getStylesheets();
		try {
			// The stylesheet is optional: a missing resource is skipped, and any failure is logged
			// at trace level only.
			URL res = this.getClass().getResource("/overlay.css");
			if (res != null) {
				String form = res.toExternalForm();
				if ((form != null) && (!form.isEmpty())) {
					stylesheets.add(form);
				}
			}
		} catch (Exception e) {
			log.trace("Failed to load css file : ", e);
		}
	}

	protected void addShortkey() {
		// An event filter runs before the focused child handles the key, so these shortcuts work
		// from anywhere in the panel, and consume() keeps the key from reaching that child.
		this.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			switch (e.getCode()) {
			case DELETE:
				// Delete typed inside one of the three inspector fields is left alone, so it still
				// deletes characters instead of removing the selected overlay item.
				if (e.getTarget() == tfText || e.getTarget() == tfPrefix || e.getTarget() == tfSuffix)
					break;
				onSelectedDelete();
				e.consume();
				break;
			case UP:
				// Only Alt+Up and Alt+Down move the item; plain arrow keys pass through to the
				// focused control.
				if (e.isAltDown()) {
					onSelectedUp();
					e.consume();
				}
				break;
			case DOWN:
				if (e.isAltDown()) {
					onSelectedDown();
					e.consume();
				}
				break;
			default:
				break;
			}
		});
	}

	protected void initPreview() {
		holders.clear();
		// The three parallel arrays map each position to a grid cell: index n goes to column[n],
		// row[n]. For example, n=3 is CENTER_LEFT at row 1, column 0. The centre cell (1,1) is
		// left empty, so eight holders cover the 3x3 grid.
		Pos[] alignment = new Pos[] { Pos.TOP_LEFT, Pos.TOP_CENTER, Pos.TOP_RIGHT, Pos.CENTER_LEFT, Pos.CENTER_RIGHT,
				Pos.BOTTOM_LEFT, Pos.BOTTOM_CENTER, Pos.BOTTOM_RIGHT };
		int[] row = { 0, 0, 0, 1, 1, 2, 2, 2 };
		int[] column = { 0, 1, 2, 0, 2, 0, 1, 2 };

		for (int n = 0; n < alignment.length; n++) {
			OverlayVBox overlayholder = new OverlayVBox();
			overlayholder.setAlignment(alignment[n]);
			overlayholder.setHolderPos(alignment[n]);
			overlayholder.setOpacity(0.64);
			overlayholder.setPadding(new Insets(5, 5, 5, 5));
			VBox.setMargin(overlayholder, new Insets(5, 5, 5, 5));
			preview.add(overlayholder, column[n], row[n]);
			holders.put(alignment[n], overlayholder);
			// A holder reports a click on one of its items by setting selected to that item's text
			// field; null values are ignored, so a deselection does not clear the inspector.
			overlayholder.selected.addListener((ob, o, n1) -> {
				if (n1 != null) {
					selectedItemTextField(n1);
				}
			});
			// The flag is reset before rebuilding, so the holder's next request is again a
			// false-to-true change and fires this listener.
			overlayholder.needUpdate.addListener((ob, o, n2) -> {
				if ((boolean) n2) {
					overlayholder.needUpdate.set(false);
					onChangeOverlay(null);
					changed.set(true);
				}
			});
		}

		// The inspector fields write directly into the selected item on every keystroke; there is
		// no apply step, and the preview is not rebuilt here.
		tfText.textProperty().addListener((ob, o, n) -> {
			OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
			if (overlayItem == null)
				return;
			overlayItem.strkey = n;

			if (!fillingInspector)
				changed.set(true);
		});
		tfPrefix.textProperty().addListener((ob, o, n) -> {
			OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
			if (overlayItem == null)
				return;
			overlayItem.prefix = n;

			if (!fillingInspector)
				changed.set(true);
		});
		tfSuffix.textProperty().addListener((ob, o, n) -> {
			OverlayItem overlayItem = (OverlayItem) selectedName.getUserData();
			if (overlayItem == null)
				return;
			overlayItem.suffix = n;

			if (!fillingInspector)
				changed.set(true);
		});

		// Icons are optional; if a resource is missing, the button keeps only its text.
		URL imgurl = this.getClass().getResource("/ico/up_16.png");
		if (imgurl != null) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			btnUp.setGraphic(iv);
		}
		URL imgurl1 = this.getClass().getResource("/ico/down_16.png");
		if (imgurl1 != null) {
			ImageView iv = new ImageView(imgurl1.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			btnDown.setGraphic(iv);
		}
		URL imgurl2 = this.getClass().getResource("/ico/remove_16.png");
		if (imgurl2 != null) {
			ImageView iv = new ImageView(imgurl2.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			btnDelete.setGraphic(iv);
		}

		// Starts with the inspector hidden and the move and remove buttons disabled.
		selectedItemTextField(null);

	}

	/**
	 * Shows the inspector for the item stored as the text field's user data, or hides it when tf
	 * is null or carries no item. The item is copied into selectedName's user data, which the
	 * move, delete and field listeners read as the current selection. Up and down are enabled only
	 * where the OverlayText says the item can move within the selected layout.
	 */
	protected void selectedItemTextField(TextField tf) {
		selectedName.setVisible((tf != null) && (tf.getUserData() != null));
		hboxText.setVisible((tf != null) && (tf.getUserData() != null));
		hboxPrefix.setVisible((tf != null) && (tf.getUserData() != null));
		hboxSuffix.setVisible((tf != null) && (tf.getUserData() != null));
		btnUp.setVisible((tf != null) && (tf.getUserData() != null));
		btnUp.setDisable((tf == null) || (tf.getUserData() == null));
		btnDown.setVisible((tf != null) && (tf.getUserData() != null));
		btnDown.setDisable((tf == null) || (tf.getUserData() == null));
		btnDelete.setVisible((tf != null) && (tf.getUserData() != null));
		btnDelete.setDisable((tf == null) || (tf.getUserData() == null));

		if ((tf != null) && (tf.getUserData() != null)) {
			OverlayItem overlayItem = (OverlayItem) tf.getUserData();
			if (overlayItem == null) {
				selectedName.setVisible(false);
				selectedName.setUserData(null);
				hboxText.setVisible(false);
				hboxPrefix.setVisible(false);
				hboxSuffix.setVisible(false);
				btnUp.setVisible(true);
				btnUp.setDisable(true);
				btnDown.setVisible(true);
				btnDown.setDisable(true);
				btnDelete.setVisible(true);
				btnDelete.setDisable(true);
				return;
			}
			selectedName.setUserData(overlayItem);
			selectedName.setText("[" + overlayItem.name + "] ");
			// The text row is relabelled for Tag and Text items and hidden for Key items.
			if (overlayItem.type == OverlayText.OverlayType.Tag) {
				lbText.setText("Tag : ");
			} else if (overlayItem.type == OverlayText.OverlayType.Text) {
				lbText.setText("Text : ");
			} else if (overlayItem.type == OverlayText.OverlayType.Key) {
				hboxText.setVisible(false);
			}

			// The flag suppresses the changed mark while these setText calls fire the field
			// listeners, which write the same values back into the item.
			fillingInspector = true;
			tfText.setText(overlayItem.strkey);
			tfPrefix.setText(overlayItem.prefix);
			tfSuffix.setText(overlayItem.suffix);
			fillingInspector = false;
			String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
			btnUp.setDisable(!overlayText.CanMoveUpOverlay(keySelected, overlayItem));
			btnDown.setDisable(!overlayText.CanMoveDownOverlay(keySelected, overlayItem));
		} else {
			selectedName.setUserData(null);
		}
	}

	protected void initAllOverlayItems() {
		// Refreshing on width changes lets the cells lay out again at the new width; the fixed
		// height of 30 keeps every row, headers included, the same size.
		olItems.widthProperty().addListener((ob, o, n) -> {
			olItems.refresh();
        });
		olItems.setCellFactory(lv -> new OverlayListCell());
		olItems.setFixedCellSize(30);

		// A double-click adds the chosen palette item (not a group header) to the top-left holder
		// and to the selected layout, as a drop does. The palette list itself stays unchanged.
		olItems.setOnMouseClicked(e -> {
			if (e.getClickCount() == 2) {
				if (olItems.getSelectionModel().getSelectedItem() == null
						|| "-----".equals(olItems.getSelectionModel().getSelectedItem().name)) {
					return;
				}
				// 더블 클릭 처리. (드롭과 같이 선택된 레이아웃에 추가)
				OverlayItem added = holders.get(Pos.TOP_LEFT).AddOverlayItem(olItems.getSelectionModel().getSelectedItem().name,
						new Gson().toJson(olItems.getSelectionModel().getSelectedItem().toJson()));
				// The palette item is passed to the top-left holder as its name plus its toJson
				// form serialized by Gson. The returned item is appended to the selected layout's
				// list only when both exist, and the preview is then rebuilt from that list.
				List<OverlayItem> curOverlays = (overlayText == null) ? null
						: overlayText.getOverlays(cbLayouts.getSelectionModel().getSelectedItem());
				if (added != null && curOverlays != null)
					curOverlays.add(added);
				onChangeOverlay(null);

				changed.set(true);
			}
		});
	}

	protected void fillAllOverlayItems() {
		// Builds the fixed palette. Each "-----" row is a group header that carries the group
		// title in its third argument, and every entry is created at Pos.CENTER, a position with
		// no preview holder.
		olItems.getItems().clear();
		olItems.getItems().add(new OverlayItem("-----", OverlayText.OverlayType.Text, "General", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Text", OverlayText.OverlayType.Text, "", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("DICOM Tag", OverlayText.OverlayType.Tag, "", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("-----", OverlayText.OverlayType.Text, "Patient", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Patient ID", OverlayText.OverlayType.Key, "Patient ID", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Patient Name", OverlayText.OverlayType.Key, "Patient Name", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Patient Birth Date", OverlayText.OverlayType.Key, "Patient Birth Date", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Patient Gender", OverlayText.OverlayType.Key, "Patient Gender", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Patient Gender + Age", OverlayText.OverlayType.Key, "Patient Gender + Age", "", "", Pos.CENTER));

		olItems.getItems().add(new OverlayItem("-----", OverlayText.OverlayType.Text, "Study", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Study Date", OverlayText.OverlayType.Tag, "Study Date", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Study Time", OverlayText.OverlayType.Key, "Study Time", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Study Date Time", OverlayText.OverlayType.Key, "Study Date Time", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Study Modality", OverlayText.OverlayType.Key, "Modality", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Study ID", OverlayText.OverlayType.Tag, "StudyID", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Study Bodypart", OverlayText.OverlayType.Key, "BodyPart", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Study Description", OverlayText.OverlayType.Tag, "StudyDescription", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Study View Position", OverlayText.OverlayType.Tag, "ViewPosition", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Referring Physician Name", OverlayText.OverlayType.Key, "Referring Physician Name", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("-----", OverlayText.OverlayType.Text, "Series", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Series No", OverlayText.OverlayType.Key, "Series No", "Series : ", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Series Description", OverlayText.OverlayType.Key, "Series Description", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("-----", OverlayText.OverlayType.Text, "Image", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Instance No", OverlayText.OverlayType.Key, "Instance No", "Instance : ", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Institution Name", OverlayText.OverlayType.Key, "Institution Name", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Manufacturer", OverlayText.OverlayType.Tag, "Manufacturer", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Manufacturer Model Name", OverlayText.OverlayType.Tag, "ManufacturerModelName", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Operators Name", OverlayText.OverlayType.Key, "Operators Name", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Pixel Spacing", OverlayText.OverlayType.Key, "Pixel Spacing", "", " mm", Pos.CENTER));

		olItems.getItems().add(new OverlayItem("-----", OverlayText.OverlayType.Text, "Display", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Brightness", OverlayText.OverlayType.Key, "Brightness", "Brightness : ", "%", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Contrast", OverlayText.OverlayType.Key, "Contrast", "Contrast : ", "%", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Zoom Rate", OverlayText.OverlayType.Key, "Zoom Rate", "Zoom : ", "%", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Image Size", OverlayText.OverlayType.Key, "Image Size", "", " px", Pos.CENTER));

		olItems.getItems().add(new OverlayItem("-----", OverlayText.OverlayType.Text, "CT/MR", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Orientation(Top)", OverlayText.OverlayType.Key, "Orientation(Top)", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Orientation(Bottom)", OverlayText.OverlayType.Key, "Orientation(Bottom)", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Orientation(Left)", OverlayText.OverlayType.Key, "Orientation(Left)", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Orientation(Right)", OverlayText.OverlayType.Key, "Orientation(Right)", "", "", Pos.CENTER));

		olItems.getItems().add(new OverlayItem("-----", OverlayText.OverlayType.Text, "ABUS 3D MPR", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Anatomical Mark(Top)", OverlayText.OverlayType.Key, "Anatomical Mark(Top)", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Anatomical Mark(Bottom)", OverlayText.OverlayType.Key, "Anatomical Mark(Bottom)", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Anatomical Mark(Left)", OverlayText.OverlayType.Key, "Anatomical Mark(Left)", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Anatomical Mark(Right)", OverlayText.OverlayType.Key, "Anatomical Mark(Right)", "", "", Pos.CENTER));

		olItems.getItems().add(new OverlayItem("-----", OverlayText.OverlayType.Text, "US/MG", "", "", Pos.CENTER));
		olItems.getItems().add(new OverlayItem("Mammo Position", OverlayText.OverlayType.Key, "Mammo Position", "", "", Pos.CENTER));
	}

	protected void fillLayouts(String selectKey) {
		// A null or blank key means keep whatever is selected now; it is read before clear()
		// because clearing the items drops the selection.
		String prevSelectedKey = selectKey;

		if ((prevSelectedKey == null) || (prevSelectedKey.isBlank())) {
			prevSelectedKey = cbLayouts.getSelectionModel().getSelectedItem();
		}

		// Clearing and refilling the items typically fires the combo's selection listener twice,
		// once when the clear drops the selection and once when a layout is selected again, and
		// each time onChangeOverlay rebuilds the preview.
		cbLayouts.getItems().clear();
		if (overlayText == null) {
			return;
		}
		for (String name : overlayText.getOverlayModalities()) {
			cbLayouts.getItems().add(name);
		}

		cbLayouts.getSelectionModel().select(prevSelectedKey);
		// When the key is not among the names, the selected index stays below zero and the first
		// layout is chosen instead, as happens right after the selected layout is deleted.
		if (cbLayouts.getSelectionModel().selectedIndexProperty().get() < 0) {
			if (!cbLayouts.getItems().isEmpty()) {
				cbLayouts.getSelectionModel().select(0);
			}
		}
	}

	protected void onChangeOverlay(OverlayItem selItem) {
		// Holders are first emptied and given an empty layout key, and the inspector is hidden, so
		// an early return below leaves a blank preview rather than stale items.
		btnDeleteOverlays.setDisable(false);
		for (OverlayVBox holder : holders.values()) {
			holder.getChildren().clear();
			holder.setOverlayText(overlayText, "");
		}
		this.selectedItemTextField(null);
		if (overlayText == null)
			return;
		String keySelected = cbLayouts.getSelectionModel().getSelectedItem();
		List<OverlayItem> overlays = overlayText.getOverlays(keySelected);
		if (overlays == null) {
			return;
		}
		// Only the layout named Default cannot be deleted, so its delete button is disabled.
		btnDeleteOverlays.setDisable(((keySelected != null) && (keySelected.compareTo("Default") == 0)));

		// 초기화
		for (OverlayVBox holder : holders.values()) {
			holder.setOverlayText(overlayText, keySelected);
		}

		if (overlays.isEmpty())
			return;
		// 아이템 정렬
		for (OverlayItem item : overlays) {
			// Items go to the holder for their position in list order, and positions without a
			// holder, such as CENTER, are skipped. The item equal to selItem is passed with a true
			// flag, as with the item just moved by onSelectedUp.
			OverlayVBox holder = holders.get(item.getPosition());
			if (holder == null)
				continue;
			holder.SetOverlayItem(item, ((selItem != null) && selItem.equals(item)));
		}
	}

	public BooleanProperty changedProperty() {
		return changed;
	}

	private void restoreSplitPositions() {
		// Positions are stored as comma-separated fractions such as "0.2500,0.7000"; if any entry
		// fails to parse, the whole set is discarded and the current positions stay.
		String s = Config.getInstance().getString(KEY_SPLIT, "");
		if ((s == null) || (s.isBlank())) return;
		String[] parts = s.split(",");
		try {
			double[] vals = new double[parts.length];
			for (int i = 0; i < parts.length; i++) {
				vals[i] = Double.parseDouble(parts[i]);
			}
			spMain.setDividerPositions(vals);
		}catch (Exception ex) {
			// malformed saved positions are ignored
		}
	}

	private void saveSplitPositions() {
		// Runs on every divider move. Locale.US forces a dot as the decimal separator, so a locale
		// that uses commas cannot collide with the comma delimiter or break Double.parseDouble on
		// restore. For example, 0.25 is written as "0.2500".
		double[] pos = spMain.getDividerPositions();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pos.length; i++) {
			if (i > 0) sb.append(",");
			sb.append(String.format(Locale.US, "%.4f", pos[i]));
		}
		Config.getInstance().setString(KEY_SPLIT, sb.toString(), "", "Overlay preivew UI에서의 2개 spliter의 위치");
	}
}
