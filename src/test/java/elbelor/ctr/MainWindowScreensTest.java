/*
 * Drives the main window's menu screens end to end on the JavaFX thread. setUp starts the server
 * from ServerTestEnv with two users (admin1, doctor1) and logs in as admin1. It writes four small
 * images and an annotation JSON sidecar with dcmtk's dump2dcm and starts a storescp that receives
 * into rcv. It points user.dir at the temp folder so the Servers.json written there names that
 * storescp, then opens the study in the main window. All tests share the static window, the
 * logged-in user and the Config singleton. Tests that switch user or change settings restore
 * admin1 or the default before they return. open, fire, set and waitFor are the helpers every test
 * goes through.
 */
package elbelor.ctr;

import static elbelor.net.ServerTestEnv.PW;
import static elbelor.net.ServerTestEnv.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import elbelor.ams.AmPersistenceService;
import elbelor.ams.AmRect;
import elbelor.ams.AnnMea;
import elbelor.ams.AnnotationJsonValidator;
import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.dcm.DcmtkPeer;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.UserModel;
import elbelor.net.EssentialLOG;
import elbelor.net.ServerTestEnv;
import elbelor.ol.OverlayItem;
import elbelor.ol.OverlayText;
import elbelor.vm.ViewportMpr;
import stubserver.StubServer;

/**
 * The existing screens opened from the main window against the server stand-in and a dcmtk storescp:
 * send the open study, send it CD-imported (PatientID edit, JSON sidecar merge), users,
 * audit log, thresholds, AI display mode, overlay layout.
 */
class MainWindowScreensTest {
  /**
   * The study UID shared by the images, the sidecar name, the received file names and the
   * CD-import copy folder.
   */
  static final String STUDY = "1.2.826.0.1.3680043.99.7";
  @TempDir
  static Path WORK;
  static StubServer server;
  static DcmtkPeer storescp;
  static MViewMainController main;
  static String cwd;

  @BeforeAll
  static void setUp() throws Exception {
    Config.getInstance(); // made in the working folder before user.dir is moved below
    // Each "id:password" argument seeds one user; both are later logged in with the shared PW.
    server = ServerTestEnv.start("admin1:admin", "doctor1:doctor");
    ServerTestEnv.login("admin1", PW);
    Path study = Files.createDirectories(WORK.resolve("study"));
    Files.createDirectories(WORK.resolve("rcv"));
    for (int i = 1; i <= 4; i++) image(study, i);
    // Named after instance 1's SOP instance UID plus .json, so it sits beside that image in the
    // study folder.
    sidecar(study.resolve(STUDY + ".1.1.json"));
    storescp = DcmtkPeer.storescp(WORK.resolve("rcv"));
    // Servers.json (QRServers) lies in the working folder
    cwd = System.getProperty("user.dir");
    System.setProperty("user.dir", WORK.toString());
    // One server entry named SCP, pointing at the local storescp port. The send test later expects
    // SCP as the last used name.
    Files.writeString(WORK.resolve("Servers.json"), "{\"SERVERS\":[{\"QRN\":\"SCP\",\"AET\":\"STORESCP\",\"IP\":\"127.0.0.1\","
        + "\"PORT\":" + storescp.port + ",\"PROTOCOL\":\"Get\",\"ISUSED\":\"true\",\"ORDER\":0}]}");

    // The stage, controller and open call all run on the FX thread, because JavaFX nodes must be
    // made and shown there.
    main = onFx(() -> {
      Stage stg = new Stage();
      MViewMainController c = (MViewMainController) MyFxSceneController.create(
          MainWindowScreensTest.class.getResource("/vw/MViewMain.fxml"), stg, 1280, 800,
          MainWindowScreensTest.class.getResource("/aqua_black.css"), true);
      c.afterInit();
      stg.show();
      c.getViewer().open(study.toFile());
      return c;
    });
    // open may return before loading ends, so the tests wait until getSmo on the view model is
    // non-null.
    waitFor(() -> main.getViewer().getViewModel().getSmo() != null);
  }

  @AfterAll
  static void tearDown() throws Exception {
    // user.dir is restored first, so the other test classes in the same JVM get the usual working
    // folder back.
    System.setProperty("user.dir", cwd);
    storescp.close();
    server.stop();
    onFx(() -> {
      main.getStage().close();
      return null;
    });
  }

  @Test
  void sendsTheOpenStudyToStorescp() throws Exception {
    Parent dlg = open("menuFile", "menuSendDicom");
    // The send dialog shows the open study's UID, which proves it picked up the study from the
    // viewer.
    assertTrue(text(dlg, "fxStdinstuidLbl").contains(STUDY));
    // Echo shows the peer as up (green), then Upload sends all four files
    fire(dlg, "fxEchoBtn");
    waitFor(() -> dlg.lookupAll("ImageView").stream()
        .anyMatch(n -> ((ImageView) n).getImage() != null && ((ImageView) n).getImage().getUrl().endsWith("green.png")));
    fire(dlg, "fxUploadBtn");
    // All four images arrive in rcv, counted by file name.
    waitFor(() -> DcmtkPeer.names(WORK.resolve("rcv")).size() == 4);
    waitFor(() -> ((Label) dlg.lookup("#fxStatusLbl")).getText().contains("1 of 1"));
    // A successful send stores the chosen server name in Config.
    assertEquals("SCP", Config.getInstance().getString("common/sendscu/lastqrn"));
    close(dlg);
  }

  @Test
  void sendsWithChangedPatientIdAndMergesTheSidecar() throws Exception {
    Parent dlg = open("menuFile", "menuSendCdImported");
    // PID1 is the PatientID written into every image by image().
    assertEquals("PID1", text(dlg, "originalPatientIdLabel"));
    onFx(() -> {
      ((CheckBox) dlg.lookup("#patientIdCheckBox")).setSelected(true);
      ((TextField) dlg.lookup("#patientIdTextField")).setText("PID-CD");
      return null;
    });
    fire(dlg, "fxUploadBtn");
    // storescp names a received file by the "SC." prefix plus the SOP instance UID; instance 4 is
    // the last one.
    Path rcv = WORK.resolve("rcv").resolve("SC." + STUDY + ".1.4");
    // The received file must exist and its dcmdump must show the new PatientID, so the copy really
    // was edited before sending.
    waitFor(() -> Files.exists(rcv) && DcmtkPeer.run("dcmdump", rcv.toString()).contains("[PID-CD]"));
    UserModel user = Global.getInstance().getLoginUsr();
    // The sidecar's one annotation set is merged into the server's store for the study.
    waitFor(() -> AmPersistenceService.loadAms(user, null, "MVIEW", STUDY).size() == 1);
    // closing the window ends the run and removes the edited copies
    Path copies = Path.of(System.getProperty("java.io.tmpdir"), "mview_cd_import", STUDY);
    assertTrue(Files.isDirectory(copies));
    close(dlg);
    waitFor(() -> !Files.exists(copies));
  }

  @Test
  void usersAreAddedChangedAndRemovedOnTheServer() throws Exception {
    Parent dlg = open("menuSettings", "menuUsers");
    @SuppressWarnings("unchecked")
    TableView<UserModel> tv = (TableView<UserModel>) dlg.lookup("#fxUserTv");
    // The two users seeded in setUp.
    waitFor(() -> tv.getItems().size() == 2);
    onFx(() -> {
      fire(dlg, "fxNewBtn");
      set(dlg, "tfID", "reader3");
      set(dlg, "tfPassword", PW);
      set(dlg, "tfIName", "Reader Three");
      set(dlg, "tfIGroup", "Radiology");
      // Add puts the user into the table and Apply sends the changes to the server.
      fire(dlg, "fxAddBtn");
      fire(dlg, "fxApplyBtn");
      return null;
    });
    // Logging in as reader3 proves the server now knows the user; the next line restores admin1
    // for the rest of the test.
    ServerTestEnv.login("reader3", PW);
    ServerTestEnv.login("admin1", PW);

    onFx(() -> {
      tv.getSelectionModel().select(users(tv).indexOf("reader3"));
      // Modify is pressed once before and once after the name edit, and Refresh reloads the table
      // from the server.
      fire(dlg, "fxModifyBtn");
      set(dlg, "tfIName", "Reader 3");
      fire(dlg, "fxModifyBtn");
      fire(dlg, "fxApplyBtn");
      fire(dlg, "fxRefreshBtn");
      return null;
    });
    // The refreshed row shows the new name, so the change reached the server.
    assertEquals("Reader 3", onFx(() -> tv.getItems().get(users(tv).indexOf("reader3")).getName()));

    // Posted without waiting, because the delete opens a confirmation dialog that this thread must
    // then find and answer with OK.
    Platform.runLater(() -> {
      tv.getSelectionModel().select(users(tv).indexOf("reader3"));
      fire(dlg, "fxDeleteBtn");
    });
    ServerTestEnv.press(ServerTestEnv.waitWindow(ServerTestEnv::isDialog), ButtonBar.ButtonData.OK_DONE);
    onFx(() -> {
      fire(dlg, "fxApplyBtn");
      return null;
    });
    // After removal the server refuses reader3's login, which shows up as IllegalStateException.
    assertThrows(IllegalStateException.class, () -> ServerTestEnv.login("reader3", PW));
    ServerTestEnv.login("admin1", PW);
    close(dlg);
  }

  @Test
  void certificateDnIsKeptWhenTheUserIsChanged() throws Exception {
    Parent dlg = open("menuSettings", "menuUsers");
    @SuppressWarnings("unchecked")
    TableView<UserModel> tv = (TableView<UserModel>) dlg.lookup("#fxUserTv");
    waitFor(() -> users(tv).contains("doctor1"));
    onFx(() -> {
      UserModel doc = tv.getItems().get(users(tv).indexOf("doctor1"));
      // The DN map is set on the table's own row before it is modified, so the edit form's save
      // has to carry it through.
      doc.setCertDNs(Map.of("CN=doctor1", "dnpw"));
      // Clearing before selecting makes sure a selection change is fired even if doctor1 was
      // already selected.
      tv.getSelectionModel().clearSelection();
      tv.getSelectionModel().select(doc);
      fire(dlg, "fxModifyBtn");
      set(dlg, "tfIGroup", "Radiology");
      fire(dlg, "fxModifyBtn");
      fire(dlg, "fxApplyBtn");
      fire(dlg, "fxRefreshBtn");
      return null;
    });
    // After Refresh the server's copy still holds the DN map.
    assertEquals(Map.of("CN=doctor1", "dnpw"), onFx(() -> tv.getItems().get(users(tv).indexOf("doctor1")).getCertDNs()));
    close(dlg);
  }

  @Test
  void auditLogListsEntriesForAdminsOnly() throws Exception {
    UserModel admin = Global.getInstance().getLoginUsr();
    // Writes a known login entry with detail "screens-test", so the log has a row this test can
    // find.
    EssentialLOG.log(admin, EssentialLOG.LOG_OP.login, "screens-test", "");
    Parent dlg = open("menuSettings", "menuAuditLog");
    @SuppressWarnings("unchecked")
    TableView<LogViewerController.logItem> tv = (TableView<LogViewerController.logItem>) dlg.lookup("#tableLog");
    fire(dlg, "fxRefreshBtn");
    // Waits for admin1's entry to appear after Refresh.
    waitFor(() -> tv.getItems().stream().anyMatch(i -> i.getDetail().equals("screens-test") && i.getId().equals("admin1")));
    // the search keeps matching rows only
    onFx(() -> {
      set(dlg, "fxTfSearch", "screens-test");
      ((TextField) dlg.lookup("#fxTfSearch")).fireEvent(new javafx.event.ActionEvent());
      return null;
    });
    // Read on the FX thread after the search's ActionEvent; only rows whose detail is screens-test
    // remain.
    assertTrue(onFx(() -> tv.getItems().stream().allMatch(i -> i.getDetail().equals("screens-test"))));
    close(dlg);

    // a doctor gets no rows: the server refuses /get_log
    ServerTestEnv.login("doctor1", PW);
    try {
      Parent dlg2 = open("menuSettings", "menuAuditLog");
      fire(dlg2, "fxRefreshBtn");
      // An empty table cannot be polled for, since it is empty from the start, so a fixed pause
      // gives the refused request time to end.
      Thread.sleep(1500);
      assertTrue(onFx(() -> ((TableView<?>) dlg2.lookup("#tableLog")).getItems().isEmpty()));
      close(dlg2);
    } finally {
      // Restores admin1 even if an assertion failed, because later tests depend on that login.
      ServerTestEnv.login("admin1", PW);
    }
  }

  @Test
  void thresholdIsSavedAndResetToDefault() throws Exception {
    Config cfg = Config.getInstance();
    String key = "bus/diagnosis/benignormalignant/malignancy";
    Parent dlg = open("menuSettings", "menuThresholds");
    onFx(() -> {
      set(dlg, "fxMalignancyTextField", "0.5");
      fire(dlg, "fxMalignancySaveBtn");
      return null;
    });
    // Saving writes the text field's value straight to Config.
    assertEquals("0.5", cfg.getString(key));
    onFx(() -> {
      fire(dlg, "fxMalignancyDefaultBtn");
      fire(dlg, "fxMalignancySaveBtn");
      return null;
    });
    // Default then Save puts the shipped default back.
    assertEquals(cfg.getStringDefault(key), cfg.getString(key));
    // BI-RADS order C4A < C4B < C4C < C5: a C4A above C4B is refused
    @SuppressWarnings("unchecked")
    Spinner<Double> c4a = (Spinner<Double>) dlg.lookup("#C4A");
    double before = onFx(c4a::getValue);
    onFx(() -> {
      c4a.getValueFactory().setValue(0.9);
      return null;
    });
    // Setting C4A to 0.9 is refused, so the spinner keeps its earlier value.
    assertEquals(before, onFx(c4a::getValue));
    close(dlg);
  }

  @Test
  void aPageBuiltOnTheSharedSceneIsReleasedWhenLeft() throws Exception {
    // The page is held only through a WeakReference, so once the method returns the scene graph is
    // the only thing that could keep it alive.
    WeakReference<MyFxSceneController> page = onFx(() -> {
      MyFxSceneController c = MyFxSceneController.createWithScene(
          MainWindowScreensTest.class.getResource("/vw/PopSetAiResultDisplayMode.fxml"),
          main.getStage(), main.getScene(), null, true);
      c.afterInit();
      return new WeakReference<>(c);
    });
    // GC is asked for on each poll. If the controller is still reachable after the 20 s of
    // waitFor, the test fails.
    waitFor(() -> {
      System.gc();
      return page.get() == null;
    });
  }

  @Test
  void sliderValueIsSavedWithADotInACommaLocale() throws Exception {
    Config cfg = Config.getInstance();
    String key = "bus/diagnosis/benignormalignant/malignancy";
    Locale before = Locale.getDefault(Locale.Category.FORMAT);
    // In the German format locale a decimal prints as "0,25", so the saved "0.25" shows that the
    // value is written without locale formatting.
    Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
    try {
      Parent dlg = open("menuSettings", "menuThresholds");
      onFx(() -> {
        ((Slider) dlg.lookup("#fxMalignancySlider")).setValue(0.25);
        fire(dlg, "fxMalignancySaveBtn");
        return null;
      });
      assertEquals("0.25", cfg.getString(key));
      close(dlg);
    } finally {
      Locale.setDefault(Locale.Category.FORMAT, before);
      // Config is a process-wide singleton, so the key is put back to its default for the tests
      // that follow.
      cfg.setString(key, cfg.getStringDefault(key));
    }
  }

  @Test
  void aiDisplayModeIsStored() throws Exception {
    Parent dlg = open("menuSettings", "menuAiDisplayMode");
    @SuppressWarnings("unchecked")
    ComboBox<String> cb = (ComboBox<String>) dlg.lookup("#fxModeComboBox");
    // Picks any entry that is not the current one, so the stored value has to change.
    String other = onFx(() -> cb.getItems().stream().filter(s -> !s.equals(cb.getValue())).findFirst().orElseThrow());
    onFx(() -> {
      cb.setValue(other);
      fire(dlg, "fxApplyAndCloseBtn");
      return null;
    });
    assertEquals(other, Config.getInstance().getString("bus/diagnosis/displaymode"));
    // Apply-and-close also hides the dialog.
    assertFalse(onFx(() -> dlg.getScene().getWindow().isShowing()));
  }

  @Test
  void overlayDoubleClickAddsToTheLayoutTheViewerReads() throws Exception {
    Config cfg = Config.getInstance();
    // An empty saved layout makes the editor start from its default, where Patient ID sits at the
    // top right.
    cfg.ui().setOverlaySave("");
    Parent ed = open("menuSettings", "menuOverlayLayout");
    @SuppressWarnings("unchecked")
    ListView<OverlayItem> palette = (ListView<OverlayItem>) ed.lookup("#olItems");
    OverlayItem pid = new OverlayItem("Patient ID", OverlayText.OverlayType.Key, "Patient ID", "", "", Pos.CENTER);
    onFx(() -> {
      // The palette is selected by equality with a freshly built item, not by the list's own
      // instance.
      palette.getSelectionModel().select(pid);
      // The click count of 2 makes this a double click on the palette.
      palette.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
          false, false, false, false, true, false, false, true, false, false, null));
      return null;
    });
    close(ed);
    // saved to mView/overlay/save on close: Patient ID moved from the top right to the top left, not lost
    OverlayText saved = new OverlayText();
    assertTrue(saved.fromJsonString(cfg.ui().getOverlaySave()));
    // Exactly one Patient ID item is found in the Default layout, now at TOP_LEFT, so it was
    // moved, not duplicated or dropped.
    assertEquals(List.of(Pos.TOP_LEFT),
        saved.getOverlays("Default").stream().filter(pid::equals).map(OverlayItem::getPosition).toList());
  }

  // ---- helpers ----

  /** Fires a menu item of the main window and returns the root of the window it opens. */
  static Parent open(String menuId, String itemId) throws Exception {
    // Windows open before the click, so the new window can be told apart afterwards.
    List<Window> before = onFx(() -> new ArrayList<>(Window.getWindows()));
    onFx(() -> {
      MenuBar bar = (MenuBar) main.getRoot().lookup("#menuBar");
      Menu menu = bar.getMenus().stream().filter(m -> menuId.equals(m.getId())).findFirst().orElseThrow();
      MenuItem mi = menu.getItems().stream().filter(i -> itemId.equals(i.getId())).findFirst().orElseThrow();
      // Fails with NoSuchElementException if either ID is not in the menu bar.
      mi.fire();
      return null;
    });
    // Waits for the first window that was not in the earlier list; its scene root is what the test
    // looks up IDs in.
    Window w = ServerTestEnv.waitWindow(x -> !before.contains(x));
    return w.getScene().getRoot();
  }

  static void fire(Parent root, String id) {
    ((Button) root.lookup("#" + id)).fire();
  }

  static void set(Parent root, String id, String text) {
    ((TextField) root.lookup("#" + id)).setText(text);
  }

  static String text(Parent root, String id) throws Exception {
    // Reads the label on the FX thread so the value is current.
    return onFx(() -> ((Label) root.lookup("#" + id)).getText());
  }

  static List<String> users(TableView<UserModel> tv) {
    // The user IDs in table order; their indices match tv.getItems(), so indexOf can select a row.
    return tv.getItems().stream().map(UserModel::getId).toList();
  }

  static void close(Parent root) throws Exception {
    onFx(() -> {
      ((Stage) root.getScene().getWindow()).close();
      return null;
    });
  }

  /**
   * Polls cond on the FX thread up to 200 times, 100 ms apart, which is the 20 s in the message.
   */
  static void waitFor(Callable<Boolean> cond) throws Exception {
    for (int i = 0; i < 200; i++) {
      if (onFx(cond)) return;
      Thread.sleep(100);
    }
    throw new AssertionError("condition not met in 20 s");
  }

  /** A 16x16 US image of the study, instance i, made by dump2dcm. */
  static void image(Path dir, int i) throws Exception {
    Path raw = dir.resolve(i + ".raw");
    // 256 bytes make a 16x16 frame of 8-bit samples.
    byte[] px = new byte[256];
    // Each instance is offset by 16, and the byte cast wraps values above 127, so the four images
    // hold different pixels.
    for (int k = 0; k < px.length; k++) px[k] = (byte) (k + i * 16);
    Files.write(raw, px);
    Path dump = dir.resolve(i + ".dump");
    // The dump gives all four images the same study, series and PatientID. The instance number and
    // the position's third value are both i, and the pixel data is read from the raw file.
    Files.writeString(dump, String.join("\n", "(0002,0010) UI [1.2.840.10008.1.2.1]",
        "(0008,0016) UI [" + DcmtkPeer.SC_IMAGE + "]", "(0008,0018) UI [" + STUDY + ".1." + i + "]",
        "(0008,0060) CS [US]", "(0010,0010) PN [Test^Patient]", "(0010,0020) LO [PID1]",
        "(0020,000d) UI [" + STUDY + "]", "(0020,000e) UI [" + STUDY + ".1]", "(0020,0011) IS [1]",
        "(0020,0013) IS [" + i + "]", "(0020,0032) DS [0\\0\\" + i + "]", "(0020,0037) DS [1\\0\\0\\0\\1\\0]",
        "(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]", "(0028,0010) US 16", "(0028,0011) US 16",
        "(0028,0030) DS [0.5\\0.5]", "(0028,0100) US 8", "(0028,0101) US 8", "(0028,0102) US 7", "(0028,0103) US 0",
        "(7fe0,0010) OB =" + raw) + "\n");
    // dump2dcm turns the text dump and the raw bytes into a DICOM file named by the SOP instance
    // UID plus .dcm.
    DcmtkPeer.run("dump2dcm", "+te", dump.toString(), dir.resolve(STUDY + ".1." + i + ".dcm").toString());
    // The raw and dump files are deleted so that only .dcm files are left in the study folder when
    // it is opened.
    Files.delete(raw);
    Files.delete(dump);
  }

  /** A JSON annotation sidecar as the CD import reads it: version 1.x, allowed generator, SHA-256 of Image. */
  static void sidecar(Path file) throws Exception {
    // One annotation set for the study carrying one rectangle.
    AnnMea am = new AnnMea("MVIEW", STUDY, 1, 0, ViewportMpr.MPRPLANE.Undefined, null);
    am.addAmObj(new AmRect());
    JsonObject j = AmPersistenceService.toJson(List.of(am));
    j.addProperty("version", "1.0");
    j.addProperty("generator", "mView-Java");
    // The checksum is the SHA-256 of the Image array as Gson writes it, so it must be computed
    // after the array is final.
    j.addProperty("checksum",
        AnnotationJsonValidator.calculateSHA256(new GsonBuilder().create().toJson(j.getAsJsonArray("Image"))));
    Files.writeString(file, j.toString());
  }
}
