/*
 * Runs a JavaFX user-administration screen. Accounts are loaded either from a local DBH2Model
 * store, when the app mode has the NO_SERVER feature, or from three HTTP endpoints that all carry
 * the logged-in user's session id. They are shown in a table and can be created, edited, deleted
 * and given certificate DN/password pairs. An integer form-mode property decides which fields and
 * buttons are enabled. Field listeners move it from new to add and from modify to edit once an ID
 * is typed, and onSelectItem moves it back to select. Edits live only in the table rows and a
 * pending-removal list, flagged by the changed property, until onApply writes them out and
 * reloads.
 */
package elbelor.ctr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Callback;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Global;
import elbelor.cmn.I18nUtil;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.login.DBH2Model;
import elbelor.mod.UserModel;
import elbelor.net.HttpPostMessenger;
import elbelor.util.core.NumberUtil;
import elbelor.util.ui.JavaFXUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopConfigUserController extends MyFxSceneController {
    protected static Logger log = LoggerFactory.getLogger(PopConfigUserController.class);

    /**
     * Joins a DN and its password into the single string that each row of tvDNs holds, for example
     * "cn=a" + this + "pw1". String.split treats it as a regex, and it contains no regex
     * metacharacters, so it splits literally.
     */
    private final String _DN_SEPERATOR_ = "_DNSEP_";

    /**
     * Form modes. NEW clears and unlocks the form, ADD enables the Add button, and SEL shows a
     * selected user read-only. MOD unlocks the fields of the selected user, EDT means those fields
     * were changed, and DEL bounces straight back to SEL. NON is the neutral start value, and no
     * branch of the mode listener handles it.
     */
    private final int _NEW = 0;
    private final int _ADD = 1;
    private final int _SEL = 2;
    private final int _MOD = 3;
    private final int _EDT = 4;
    private final int _DEL = 5;
    private final int _NON = 9999;

    /**
     * Set whenever rows or pending removals differ from what was last loaded. A listener ties the
     * Apply button's enabled state to it, and only a fully successful onApply clears it.
     */
    protected BooleanProperty changed = new SimpleBooleanProperty(false);
    /**
     * Users that must be deleted on the next Apply, either deleted rows or the old-ID copies of
     * renamed users. Each reload clears it.
     */
    private final List<UserModel> remove_users = new ArrayList<UserModel>();
    /**
     * Starts at NON so that the first real mode set always differs from the current value and
     * fires the change listener. The listener does not run when a property is set to the value it
     * already holds.
     */
    private final IntegerProperty formModeProp = new SimpleIntegerProperty(_NON);

    /**
     * Used only when the app mode has NO_SERVER, for reading, changing and deleting users locally.
     */
    DBH2Model db = new DBH2Model("", "");

    @FXML private Label labelTitle;

    @FXML private Button fxRefreshBtn;
    @FXML private Button fxAddBtn;
    @FXML private Button fxDeleteBtn;
    @FXML private Button fxModifyBtn;
    @FXML private Button fxApplyBtn;

    @FXML private PasswordField tfPassword;
    @FXML private Button fxNewBtn;
    @FXML private TextField tfID;
    @FXML private TextField tfIName;
    @FXML private TextField tfIGroup;
    @FXML private TextField tfIExpiration;
    @FXML private TableView<UserModel> fxUserTv;
    @FXML private ComboBox<UserModel.Role> cbRole;

    @FXML private HBox hboxDNs;
    @FXML private TableView<String> tvDNs;
    @FXML private Button btnAddDN;
    @FXML private Button btnRemoveDN;

    @FXML private Hyperlink linkManageSysMsg;

    /**
     * 사용중 요청 객체
     */
    private HttpPostMessenger getUserCon = null;
    /**
     * Both are null when no login server URL is configured, and postUser then reports a failure
     * instead of sending.
     */
    private HttpPostMessenger updateUserCon = null;
    private HttpPostMessenger removeUserCon = null;

    /**
     * Set by postUser on any failed request during one onApply run. onApply resets it first and
     * checks it after all requests have been sent.
     */
    private boolean postFailed = false;

    /**
     * Reads a comma-separated list of rule names from the "common/passwordRegex" setting and turns
     * each name into a PASSWORD_REGULATION. Names that fail to convert are logged and skipped, and
     * pieces keep any surrounding spaces. A blank setting accepts every password. Each rule passes
     * if its regex is found anywhere in pw, since find is used rather than matches. The
     * explanations of all failing rules are appended with no separator. For example, with two
     * rules where only the second fails, the result is (false, explanation of the second rule).
     */
    public static AbstractMap.SimpleEntry<Boolean, String> checkPasswordRegex(String pw) {
        Config cfg = Config.getInstance();
        String regexPattern = cfg.getString("common/passwordRegex");
        if (regexPattern.isBlank()) {
            return new AbstractMap.SimpleEntry<>(true, "passwordRegex is blank");
        }

        String[] regexPatternList = regexPattern.split(",");
        log.debug("[Config] 비밀번호 정규식 패턴: {}", regexPattern);

        List<Enums.PASSWORD_REGULATION> regexList = new ArrayList<>();
        for (String r:regexPatternList) {
            try {
                regexList.add(Enums.PASSWORD_REGULATION.getTypeFromName(r));
            }
            catch(Exception e) {
                log.warn("[Config] 비밀번호 정규식 타입 변환 실패: '{}'", r, e);
            }
        }

        StringBuilder returnMessage = new StringBuilder();
        boolean bOK = true;
        for (Enums.PASSWORD_REGULATION regex:regexList) {
            Pattern passwordPattern = Pattern.compile(regex.getRegulation());
            Matcher matcher = passwordPattern.matcher(pw);
            if(! matcher.find() ) {
                returnMessage.append(regex.getExplanation());
                bOK = false;
            }
        }

        return new AbstractMap.SimpleEntry<>(bOK, returnMessage.toString());
    }

    public BooleanProperty changed() {
        return changed;
    }
    public boolean hasChanged() {
        return changed.get();
    }

    /**
     * Each control is null-checked so that the texts can be set even when a control is absent from
     * the loaded FXML.
     */
    private void initializeUITexts() {
        if (fxRefreshBtn != null) fxRefreshBtn.setText(I18nUtil.get("config.user.refresh"));
        if (fxAddBtn != null) fxAddBtn.setText(I18nUtil.get("config.user.add"));
        if (fxDeleteBtn != null) fxDeleteBtn.setText(I18nUtil.get("config.user.delete"));
        if (fxModifyBtn != null) fxModifyBtn.setText(I18nUtil.get("config.user.modify"));
        if (fxApplyBtn != null) fxApplyBtn.setText(I18nUtil.get("common.apply"));
        if (fxNewBtn != null) fxNewBtn.setText(I18nUtil.get("config.user.new"));
        if (btnAddDN != null) btnAddDN.setText(I18nUtil.get("config.user.addDN"));
        if (btnRemoveDN != null) btnRemoveDN.setText(I18nUtil.get("config.user.removeDN"));
        if (linkManageSysMsg != null) linkManageSysMsg.setText(I18nUtil.get("config.user.manageSystemMessage"));
    }

    /**
     * @param location The location used to resolve relative paths for the root object, or
     * <tt>null</tt> if the location is not known.
     *
     * @param resources The resources used to localize the root object, or <tt>null</tt> if
     * the root object was not localized.
     */
    @Override public void initialize(URL location, ResourceBundle resources) {
        // Texts are set before the DN-table visibility and title logic below. The title label is
        // set separately because its key depends on the app mode.
        initializeUITexts();

        cbRole.getItems().setAll(UserModel.Role.values());
        // Gives the password field the visible-password skin, so a stored password loaded by
        // onSelectItem can be viewed while editing.
        tfPassword.setSkin(new MyFxVisiblePasswordFieldSkin(tfPassword, false));

        fxRefreshBtn.setOnAction(e -> onRefresh());
        fxNewBtn.setOnAction(e -> onNew());
        fxAddBtn.setOnAction(e -> onAdd());
        fxModifyBtn.setOnAction(e -> onModify());
        fxDeleteBtn.setOnAction(e -> onDelete());

        fxApplyBtn.setOnAction(e -> onApply());

        btnAddDN.setOnAction(e -> onAddDN());
        btnRemoveDN.setOnAction(e -> onRemoveDN());

        linkManageSysMsg.setOnAction(e -> onManageSystemMessage());

        // Builds both tables and registers the selection listener that calls onSelectItem. It must
        // run before the mode listener below, because selecting a row relies on it.
        createTableViewColumns();

        // Each editable field gets the same rule: with a non-empty ID, any change promotes NEW to
        // ADD or MOD to EDT. Changes made while in SEL are ignored, which is why onSelectItem sets
        // SEL before filling the fields.
        tfID.textProperty().addListener((observable, oldValue, newValue) -> {
            if(!tfID.getText().isEmpty()) {
                if(formModeProp.get() == _NEW) {
                    formModeProp.set(_ADD);
                }
                else if(formModeProp.get() == _MOD) {
                    formModeProp.set(_EDT);
                }
            }
        });

        tfPassword.textProperty().addListener((observable, oldValue, newValue) -> {
            if(!tfID.getText().isEmpty()) {
                if(formModeProp.get() == _NEW) {
                    formModeProp.set(_ADD);
                }
                else if(formModeProp.get() == _MOD) {
                    formModeProp.set(_EDT);
                }
            }
        });

        tfIGroup.textProperty().addListener((observable, oldValue, newValue) -> {
            if(!tfID.getText().isEmpty()) {
                if(formModeProp.get() == _NEW) {
                    formModeProp.set(_ADD);
                }
                else if(formModeProp.get() == _MOD) {
                    formModeProp.set(_EDT);
                }
            }
        });

        tfIName.textProperty().addListener((observable, oldValue, newValue) -> {
            if(!tfID.getText().isEmpty()) {
                if(formModeProp.get() == _NEW) {
                    formModeProp.set(_ADD);
                }
                else if(formModeProp.get() == _MOD) {
                    formModeProp.set(_EDT);
                }
            }
        });

        tfIExpiration.textProperty().addListener((observable, oldValue, newValue) -> {
            // Strips every non-digit from the expiration field. For example, typing "3a0" becomes
            // "30". The setText call fires this listener once more with the clean value, and it
            // then passes the check.
            if (!newValue.matches("\\d*")) {
                tfIExpiration.setText(newValue.replaceAll("[^\\d]", ""));
            }

            if(!tfID.getText().isEmpty()) {
                if(formModeProp.get() == _NEW) {
                    formModeProp.set(_ADD);
                }
                else if(formModeProp.get() == _MOD) {
                    formModeProp.set(_EDT);
                }
            }
        });

        cbRole.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            if(!tfID.getText().isEmpty()) {
                if(formModeProp.get() == _NEW) {
                    formModeProp.set(_ADD);
                }
                else if(formModeProp.get() == _MOD) {
                    formModeProp.set(_EDT);
                }
            }
        });

        // Applies the enabled and disabled state for each mode. For NEW it also clears the fields
        // and fills in a default password, an expiration of 0 and the first role. The fields are
        // cleared after the mode is already NEW with an empty ID, so those sets do not promote the
        // mode to ADD.
        formModeProp.addListener((observable, oldValue, newValue) -> {
            int v = (Integer)newValue;
            if(v == _NEW) {
                tfID.setDisable(false);
                tfPassword.setDisable(false);
                tfIName.setDisable(false);
                tfIGroup.setDisable(false);
                tfIExpiration.setDisable(false);
                cbRole.setDisable(false);

                tfID.setText("");
                tfPassword.setText("medicalpark");
                tfIName.setText("");
                tfIGroup.setText("");
                tfIExpiration.setText("0");
                cbRole.getSelectionModel().select(0);
                tvDNs.getItems().clear();

                tvDNs.setDisable(false);
                btnAddDN.setDisable(false);
                btnRemoveDN.setDisable(false);

                fxNewBtn.setDisable(false);
                fxAddBtn.setDisable(true);
                fxModifyBtn.setDisable(true);
                fxDeleteBtn.setDisable(true);
                fxNewBtn.setText("NEW");
                // Clearing the selection here means that onRemoveDN, which needs a selected user,
                // refuses to run while a new user is being entered.
                fxUserTv.getSelectionModel().clearSelection();
            }
            else if(v == _ADD) {
                fxAddBtn.setDisable(false);
            }
            else if(v == _SEL) {
                tfID.setDisable(true);
                tfPassword.setDisable(true);
                tfIName.setDisable(true);
                tfIGroup.setDisable(true);
                tfIExpiration.setDisable(true);
                cbRole.setDisable(true);
                tvDNs.setDisable(true);
                btnAddDN.setDisable(true);
                btnRemoveDN.setDisable(true);

                fxNewBtn.setDisable(false);
                fxAddBtn.setDisable(true);
                fxModifyBtn.setDisable(false);
                fxDeleteBtn.setDisable(false);
            }
            else if(v == _MOD) {
                tfID.setDisable(false);
                tfPassword.setDisable(false);
                tfIName.setDisable(false);
                tfIGroup.setDisable(false);
                tfIExpiration.setDisable(false);
                cbRole.setDisable(false);
                tvDNs.setDisable(false);
                btnAddDN.setDisable(false);
                btnRemoveDN.setDisable(false);

                fxNewBtn.setDisable(false);
                fxAddBtn.setDisable(true);
                fxModifyBtn.setDisable(false);
                fxDeleteBtn.setDisable(false);
                fxNewBtn.setText("NEW");
            }
            else if(v == _DEL) {
                // Setting SEL from inside the listener leaves the property at SEL instead of DEL.
                // The next delete therefore changes the value again and fires the listener again.
                formModeProp.set(_SEL);
            }
        });

        changed.addListener((InvalidationListener)b -> fxApplyBtn.setDisable(!changed.get()));
        // Starts disabled because changed begins false, and an InvalidationListener does not fire
        // until the property changes.
        fxApplyBtn.setDisable(true);

        MyFxGui.setVisible(hboxDNs, !Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER));
        MyFxGui.setVisible(linkManageSysMsg, !Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER));

        if(Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)) {
            labelTitle.setText(I18nUtil.get("config.user.titleLocal"));
        }
        else {
            labelTitle.setText(I18nUtil.get("config.user.title"));
        }

        // All three endpoints share one base URL from the configuration and differ only in their
        // sub-path.
        getUserCon = initConnection("v1/oauth/get-user");
        updateUserCon = initConnection("v1/oauth/update-user");
        removeUserCon = initConnection("v1/oauth/remove-user");
    }

    @Override public void afterInit() {}

    /**
     * Each time the window is shown, the table is reloaded and the first user is loaded into the
     * form, so pending edits from a previous showing are dropped.
     */
    @Override public void onShown(boolean bShow) {
        super.onShown(bShow);

        if (bShow) {
            fillUsers_retrive();

            onSelectItem(fxUserTv.getItems().isEmpty() ? null : fxUserTv.getItems().getFirst());
        }
    }

    /**
     * Opens the system browser on the configured web server's message page, passing the logged-in
     * user's id and session id as query parameters. They are inserted with String.format without
     * URL encoding. It does nothing when no user is logged in. A missing desktop or browse
     * support, or a failure to browse, is only logged.
     */
    private void onManageSystemMessage() {
        String strConnect = Config.getInstance().getString("common/server/WEB/connect");

        UserModel curUser = Global.getInstance().getLoginUsr();
        if (curUser == null) return;

        String url = String.format("%s/message?id=%s&sessionId=%s", strConnect, curUser.getId(), curUser.getSessionId());

        if (Desktop.isDesktopSupported()) {
            final Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                try {
                    desktop.browse(new URI(url));
                }
                catch (Exception e) {
                    log.warn("[UI] 시스템 메시지 관리 브라우저 열기 실패", e);
                }
            }
            else {
                log.warn("[UI] 시스템 메시지 관리: BROWSE 액션 미지원 환경");
            }
        }
        else {
            log.warn("[UI] 시스템 메시지 관리: Desktop API 미지원 환경");
        }
    }

    /**
     * Sets NON first so that the SEL set in onSelectItem is a real change and the mode listener
     * locks the form again, even if the mode was already SEL. Reloading drops all unsaved edits
     * and pending removals.
     */
    public void onRefresh() {
        formModeProp.set(_NON);
        fillUsers_retrive();

        onSelectItem(fxUserTv.getItems().isEmpty() ? null : fxUserTv.getItems().getFirst());

        fxUserTv.requestFocus();
    }

    public void onNew() {
        formModeProp.set(_NEW);
    }

    /**
     * Checks run in a fixed order and stop at the first failure. A blank password also empties the
     * field, so a password of only spaces is cleared rather than kept. The default password skips
     * the configured rules. The duplicate-ID check ignores case, so "Admin" clashes with an
     * existing "admin", and it also counts rows added but not yet applied.
     */
    protected Pair<Boolean, String> checkAddValid(String id, String pw, String group) {
        if(id.isBlank()) {
            return new Pair<>(false, "ID is empty");
        }
        if(pw.isBlank()) {
            tfPassword.setText("");
            return new Pair<>(false, "Password is empty");
        }
        if(pw.contains(" ")) {
            return new Pair<>(false, "Password contains blank");
        }
        if(group.isBlank()) {
            return new Pair<>(false, "Group is empty");
        }

        if (!pw.equals("medicalpark")) {
            AbstractMap.SimpleEntry<Boolean, String> passwordValidationResult = checkPasswordRegex(pw);
            if (!passwordValidationResult.getKey()) {
                return new Pair<>(false, "Password validation failed.\n" + passwordValidationResult.getValue());
            }
        }

        for(UserModel user : fxUserTv.getItems()) {
            if (user.getId().equalsIgnoreCase(id)) {
                return new Pair<>(false, "ID is already exist");
            }
        }

        return new Pair<>(true, "OK");
    }

    /**
     * Same checks as checkAddValid, but the configured password rules apply to every password,
     * including the default one. The selected user is left out of the duplicate-ID check, so
     * keeping or recasing one's own ID passes.
     */
    protected Pair<Boolean, String> checkModifyValid(UserModel me, String id, String pw, String group) {
        if(me == null) {
            return new Pair<>(false, "Nothing selected");
        }
        if(id.isBlank()) {
            return new Pair<>(false, "ID is empty");
        }
        if(pw.isBlank()) {
            tfPassword.setText("");
            return new Pair<>(false, "Password is empty");
        }
        if(pw.contains(" ")) {
            return new Pair<>(false, "Password contains blank");
        }
        if(group.isBlank()) {
            return new Pair<>(false, "Group is empty");
        }

        AbstractMap.SimpleEntry<Boolean, String> passwordValidationResult = checkPasswordRegex(pw);
        if ( ! passwordValidationResult.getKey() ) {
            return new Pair<>(false, "Password validation failed.\n" + passwordValidationResult.getValue() );
        }

        for(UserModel user : fxUserTv.getItems()) {
            if(user.hashCode() == me.hashCode()) { // 본인의 해시 값은 동일하기 때문에 중복 여부를 판단 할 경우에 제외한다.
                log.debug("[Login] 수정 대상 본인 사용자 - 중복 체크 건너뜀");
                continue;
            }

            if(user.getId().equalsIgnoreCase(id)) {
                return new Pair<>(false, "ID is already exist");
            }
        }

        return new Pair<>(true, "OK");
    }

    /**
     * Rebuilds the DN-to-password map from the DN table rows. A row whose split does not give
     * exactly two parts is skipped. For example, "cn=a_DNSEP_" splits to just ["cn=a"], because
     * split drops trailing empty strings. If two rows have the same DN, the row that comes later
     * overwrites the earlier one in the HashMap.
     */
    protected Map<String, String> getDNsFromTableView() {
        Map<String, String> dns = new HashMap<>();
        for(String onedn : tvDNs.getItems()) {
            String[] onedn_split = onedn.split(_DN_SEPERATOR_);
            if(onedn_split.length != 2) continue;
            dns.put(onedn_split[0], onedn_split[1]);
        }
        return dns;
    }

    /**
     * Only ADD mode creates a user, and only after validation succeeds. In any other mode, and
     * after a successful add, it switches to NEW, which clears the form for the next entry. The
     * new row is only added to the table; nothing is stored until onApply.
     */
    public void onAdd() {
        log.debug("[Login] 사용자 추가 요청 - 현재 폼 모드: {}", formModeProp.get());
        if(formModeProp.get() == _ADD) {
            Pair<Boolean, String> checkResult = checkAddValid(tfID.getText(), tfPassword.getText(), tfIGroup.getText());

            if ( !checkResult.getFirst() ) {
                String strReason = checkResult.getSecond();
                MyFxAlert.showErrBox(strReason);
                return;
            }

            // An expiration field left empty by the digit filter is passed to
            // NumberUtil.safeCastInt as it stands, and the int value of its result is stored.
            UserModel user = new UserModel("", tfID.getText(), tfPassword.getText(), cbRole.getSelectionModel().getSelectedItem(), tfIName.getText(), tfIGroup.getText(), getDNsFromTableView(), NumberUtil.safeCastInt(tfIExpiration.getText()).intValue());
            fxUserTv.getItems().add(user);

            changed.set(true);

            log.debug("[Login] 사용자 추가 완료: {}", user);
        }

        formModeProp.set(_NEW);
    }

    /**
     * Works in two steps. A press outside EDT switches to MOD and unlocks the fields. After a
     * field changes, the mode is EDT, and the next press validates the fields and writes them into
     * the selected row object in place.
     */
    public void onModify() {
        if(formModeProp.get() == _EDT) {

            UserModel user = fxUserTv.getSelectionModel().getSelectedItem();

            Pair<Boolean, String> checkResult = checkModifyValid(user, tfID.getText(), tfPassword.getText(), tfIGroup.getText());

            if ( !checkResult.getFirst() ) {
                String strReason = checkResult.getSecond();
                MyFxAlert.showErrBox(strReason);
                return;
            }

            // A rename must also delete the old account. A copy is queued before the setters below
            // change the same object, so the copy keeps the old ID. Without it, onApply would save
            // the new ID and leave the old one in place.
            if(!user.getId().equals(tfID.getText())) {
                remove_users.add(new UserModel(user));
            }

            user.setId(tfID.getText());
            user.setPassword(tfPassword.getText());
            user.setRole(cbRole.getSelectionModel().getSelectedItem());
            user.setName(tfIName.getText());
            user.setGroup(tfIGroup.getText());
            user.setCertDNs(getDNsFromTableView());
            user.setPasswordExpiration(NumberUtil.safeCastInt(tfIExpiration.getText()));

            // Needed because the row object was changed in place rather than replaced, so the
            // table would otherwise keep showing the old cell values.
            fxUserTv.refresh();

            changed.set(true);

            formModeProp.set(_SEL);
        }
        else {
            formModeProp.set(_MOD);
        }
    }

    /**
     * After confirmation, the user is queued for deletion and removed from the table. The mode
     * goes to DEL, which the listener turns into SEL.
     */
    public void onDelete() {
        UserModel user = fxUserTv.getSelectionModel().getSelectedItem();

        if(user == null) {
            MyFxAlert.showWarningBox("Select the user you want to delete.", MyFxAlert.NORMAL_WAIT);
            return;
        }

        if(MyFxAlert.showConfirmBox("Delete user", "Are you sure you want to delete user (" + user.getId() + ") ?")) {
            remove_users.add(user);
            fxUserTv.getItems().remove(user);

            changed.set(true);

            formModeProp.set(_DEL);
        }
    }

    /**
     * If nothing is flagged as changed but the form is in EDT, the pending edit is applied first
     * through onModify. If that edit fails validation, changed stays false and Apply stops.
     * Otherwise, the queued removals are sent, then every row in the table is saved, not just
     * edited ones.
     */
    public void onApply() {
        if(!changed.get()) {
            if(formModeProp.get() != _EDT) {
                MyFxAlert.showMsgBox("No update data...", MyFxAlert.NORMAL_WAIT);
                return;
            }

            onModify();
            if(!changed.get()) return;
        }

        postFailed = false;
        boolean local = Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER);
        // In local mode, each removal goes to the database and the entry is kept in the list; the
        // reload at the end clears it. In server mode, removeIf drops only the users whose remove
        // request succeeded, so failed ones stay queued for the next Apply.
        remove_users.removeIf(user -> {
            if (local) { db.deleteUser(user); return false; }
            return postUser(removeUserCon, "id", new JsonPrimitive(user.getId()));
        });

        for(UserModel user : fxUserTv.getItems()) {
            if (local) db.changeUser(user);
            else postUser(updateUserCon, "user", toServerJson(user));
        }

        // On any failed request, changed stays true and the table is not reloaded, so the operator
        // can retry Apply with the same data.
        if(postFailed) {
            MyFxAlert.showErrBox("Failed to save users to the server.");
            return;
        }

        changed.set(false);

        fillUsers_retrive();
    }

    /** 서버 모드: update-user / remove-user 요청 (get-user 와 같은 session, 비밀번호는 AES) */
    private boolean postUser(HttpPostMessenger con, String key, JsonElement value) {
        // Sends {"session": <login session id>, <key>: <value>} to the given endpoint. It succeeds
        // only if the response holds a "result" field that reads as true. On every failure path it
        // also sets postFailed, which onApply checks once all requests are done.
        UserModel me = Global.getInstance().getLoginUsr();
        if (con == null || me == null) {
            postFailed = true;
            log.error("[Login] 사용자 저장 실패: connection 또는 로그인 사용자 없음");
            return false;
        }
        JsonObject jsonReq = new JsonObject();
        jsonReq.addProperty("session", me.getSessionId());
        jsonReq.add(key, value);
        JsonObject jsonResp = con.requestPost(jsonReq).getResultAsJsonObject();
        if (jsonResp == null || !jsonResp.has("result") || !jsonResp.get("result").getAsBoolean()) {
            postFailed = true;
            log.error("[Login] 사용자 저장 실패: {} {}", con.getUrlSub(), jsonResp);
            return false;
        }
        return true;
    }

    /**
     * Builds the JSON that update-user receives. The account password and each certificate DN
     * password are passed through DBH2Model.encryptPassword. fillUsers_retrive_remote reverses
     * this with decryptPassword when reading. The role is sent as its toString form.
     */
    private static JsonObject toServerJson(UserModel user) {
        JsonObject jsonUser = new JsonObject();
        jsonUser.addProperty("id", user.getId());
        jsonUser.addProperty("name", user.getName());
        jsonUser.addProperty("password", DBH2Model.encryptPassword(user.getPassword()));
        jsonUser.addProperty("role", user.getRole().toString());
        jsonUser.addProperty("group", user.getGroup());
        JsonObject jsonDns = new JsonObject();
        user.getCertDNs().forEach((dn, pw) -> jsonDns.addProperty(dn, DBH2Model.encryptPassword(pw)));
        jsonUser.add("certificate", jsonDns);
        jsonUser.addProperty("expiration", user.getPasswordExpiration());
        return jsonUser;
    }

    /**
     * Returns null when no login report URL is configured, so nothing is built in that case. Each
     * connection gets the same value of 3000 for both timeouts passed to setTimeout.
     */
    private HttpPostMessenger initConnection(String strUrlSub) {
        String strUrl = Config.getInstance().server().getLoginReportUrl();
        log.debug("[Login] 사용자 관리 서버 URL: {}", strUrl);

        if (strUrl == null || strUrl.isBlank()) {
            return null;
        }

        HttpPostMessenger con = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, strUrlSub);
        con.setTimeout(3000, 3000);

        return con;
    }

    /**
     * Picks local or server loading with the same NO_SERVER check that onApply uses to pick how it
     * saves.
     */
    protected void fillUsers_retrive() {
        if (Global.getInstance().getAppMode().hasFeature(Enums.APP_MODE.AppFeature.NO_SERVER)) {
            fillUsers_retrive_local();
        }
        else {
            fillUsers_retrive_remote();
        }
    }

    /**
     * Remembers the selected index, then clears the table and pending removals before any check.
     * Any early return or error therefore leaves an empty table. An exception, such as a "user"
     * field that is not an array, is caught and shown as a load error.
     */
    protected void fillUsers_retrive_remote() {
        int nSelected = fxUserTv.getSelectionModel().getSelectedIndex();
        fxUserTv.getItems().clear();
        remove_users.clear();

        if (getUserCon == null) {
            log.error("[Login] 사용자 목록 조회 실패: connection is null");
            return;
        }

        UserModel user = Global.getInstance().getLoginUsr();
        if (user == null) {
            log.error("[Login] 사용자 목록 조회 실패: 로그인 사용자 없음");
            return;
        }

        try {
            JsonObject jsonReq = new JsonObject();
            jsonReq.addProperty("session", user.getSessionId());

            JsonObject jsonResp = getUserCon.requestPost(jsonReq).getResultAsJsonObject();

            if (jsonResp == null) {
                log.error("[Login] 사용자 목록 조회 실패: 응답이 비어있음");
                MyFxAlert.showErrBox("Failed to load users from the server.");
                return;
            }

            // A response missing "result" is abandoned with only a log entry. The value of
            // "result" is not read here; users are read whenever a "user" field is present.
            if (jsonResp.has("result") == false) {
                log.error("[Login] 사용자 목록 조회 실패: result 필드 없음");
                return;
            }

            if(jsonResp.has("user")) {
                JsonArray jsonUserArray = jsonResp.get("user").getAsJsonArray();
                if(jsonUserArray == null) { // user param not found...
                    log.error("[Login] 사용자 목록 조회 실패: user 배열 파싱 실패");
                    return;
                }

                // Entries with a blank or missing id are skipped. Other missing fields default to
                // an empty string, or to 0 for expiration. The account password is decrypted
                // without a local catch, so a failure there falls to the outer handler and ends
                // the load.
                for(int n = 0; n < jsonUserArray.size(); n++) {
                    JsonObject jsonUserItem = jsonUserArray.get(n).getAsJsonObject();
                    String id = jsonUserItem.has("id") ? jsonUserItem.get("id").getAsString() : "";
                    if(id.isBlank()) continue;

                    String name = jsonUserItem.has("name") ? jsonUserItem.get("name").getAsString() : "";
                    String pw = jsonUserItem.has("password") ? jsonUserItem.get("password").getAsString() : "";
                    pw = DBH2Model.decryptPassword(pw);

                    String role = jsonUserItem.has("role") ? jsonUserItem.get("role").getAsString() : "";
                    String group = jsonUserItem.has("group") ? jsonUserItem.get("group").getAsString() : "";
                    Map<String, String> dns = new HashMap<>();

                    if(jsonUserItem.has("certificate") && jsonUserItem.get("certificate").isJsonObject()) {
                        JsonObject jsonDns = jsonUserItem.get("certificate").getAsJsonObject();
                        Set<String> keys = jsonDns.keySet();

                        for(String key : keys) {
                            String dnpw = jsonDns.get(key).getAsString();
                            // A DN password that fails to decrypt is kept as an empty string, so
                            // one bad entry does not stop the load.
                            try {
                                dnpw = DBH2Model.decryptPassword(dnpw);
                            }
                            catch(Exception e) {
                                log.warn("[Login] 인증서 비밀번호 복호화 실패", e);
                                dnpw = "";
                            }
                            dns.put(key, dnpw);
                        }
                    }
                    int pw_expiration = jsonUserItem.has("expiration") ? jsonUserItem.get("expiration").getAsInt() : 0;

                    UserModel usr = new UserModel("", id, pw, role, name, group, dns, pw_expiration);
                    fxUserTv.getItems().add(usr);
                }
            }

            // Reselects by the position remembered before the reload, so after deletions or
            // reordering it can land on a different user.
            fxUserTv.getSelectionModel().select(nSelected);
        }
        catch (Exception e) {
            log.error("[Login] 사용자 목록 조회 네트워크 오류: ", e);
            MyFxAlert.showErrBox("Failed to load users from the server.");
        }
    }

    /**
     * Same reload steps as the server version, but the users come from the local database.
     */
    protected void fillUsers_retrive_local() {
        int nSelected = fxUserTv.getSelectionModel().getSelectedIndex();
        fxUserTv.getItems().clear();
        remove_users.clear();

        List<UserModel> users = db.getUsers();
        fxUserTv.getItems().addAll(users);

        fxUserTv.getSelectionModel().select(nSelected);
    }

    /**
     * Builds six user columns (ID, password, name, group, role, DNs) and two DN columns, indexed
     * by position in tcs and tcsDN. Both tables are cleared first, so the method also resets them.
     * It also registers the selection listener that keeps the form in step with the selected row.
     */
    protected void createTableViewColumns() {
        fxUserTv.getItems().clear();
        fxUserTv.getColumns().clear();

        List<TableColumn<UserModel, String>> tcs = new ArrayList<>();

        for(int i = 0 ; i < 6 ; i++) {
            TableColumn<UserModel, String> tc = new TableColumn<>();
            fxUserTv.getColumns().add(tc);
            tcs.add(tc);
        }

        // The password column uses PasswordCell, so it shows the value masked inside a read-only
        // PasswordField instead of as plain text.
        Callback<TableColumn<UserModel, String>, TableCell<UserModel, String>> passwordCellFactory = (TableColumn<UserModel, String> param) -> new PasswordCell();
        tcs.get(1).setCellFactory(passwordCellFactory);

        tcs.get(0).setCellValueFactory(
            c -> {
                UserModel user = c.getValue();
                if(user == null) return new SimpleStringProperty("");
                return new SimpleStringProperty(user.getId());
            }
        );

        tcs.get(1).setCellValueFactory(
            c -> {
                UserModel user = c.getValue();
                if(user == null) return new SimpleStringProperty("");
                return new SimpleStringProperty(user.getPassword());
            }
        );

        tcs.get(2).setCellValueFactory(
            c -> {
                UserModel user = c.getValue();
                if(user == null) return new SimpleStringProperty("");
                return new SimpleStringProperty(user.getName());
            }
        );

        tcs.get(3).setCellValueFactory(
            c -> {
                UserModel user = c.getValue();
                if(user == null) return new SimpleStringProperty("");
                return new SimpleStringProperty(user.getGroup());
            }
        );

        tcs.get(4).setCellValueFactory(
            c -> {
                UserModel user = c.getValue();
                if(user == null) return new SimpleStringProperty("");
                // getRole is called without a null check, so every row is expected to carry a
                // role.
                return new SimpleStringProperty(user.getRole().toString());
            }
        );

        tcs.get(5).setCellValueFactory(
            c -> {
                UserModel user = c.getValue();
                if(user == null) return new SimpleStringProperty("");

                // Joins every DN with its password in map order. For example, {cn=a: x, cn=b: y}
                // shows as "[cn=a]=[x],[cn=b]=[y]".
                Map<String, String> dns = user.getCertDNs();
                StringJoiner sj = new StringJoiner(",");
                for(String dn : dns.keySet()) sj.add(String.format("[%s]=[%s]", dn, dns.get(dn)));

                return new SimpleStringProperty(sj.toString());
            }
        );

        tcs.get(0).setText(I18nUtil.get("config.user.id")); // ID
        tcs.get(1).setText(I18nUtil.get("config.user.password")); // Password
        tcs.get(2).setText(I18nUtil.get("config.user.name")); // Name
        tcs.get(3).setText(I18nUtil.get("config.user.group")); // Group
        tcs.get(4).setText(I18nUtil.get("config.user.role")); // Role
        tcs.get(5).setText(I18nUtil.get("config.user.dns")); // DN

        tcs.get(0).setPrefWidth(120);
        tcs.get(1).setPrefWidth(180);
        tcs.get(2).setPrefWidth(150);
        tcs.get(3).setPrefWidth(150);
        tcs.get(4).setPrefWidth(120);
        tcs.get(5).setPrefWidth(500);

        // Fires on any change in the selected row. A cleared selection passes null, which
        // onSelectItem ignores, so the form keeps its contents.
        fxUserTv.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) m -> onSelectItem(fxUserTv.getSelectionModel().getSelectedItem() ));

        tvDNs.getItems().clear();
        tvDNs.getColumns().clear();

        List<TableColumn<String, String>> tcsDN = new ArrayList<>();

        for(int i = 0 ; i < 2 ; i++) {
            TableColumn<String, String> tc = new TableColumn<>();
            tvDNs.getColumns().add(tc);
            tcsDN.add(tc);
        }

        Callback<TableColumn<String, String>, TableCell<String, String>> dnPwCellFactory = (TableColumn<String, String> param) -> new DNPasswordCell();
        tcsDN.get(1).setCellFactory(dnPwCellFactory);

        // DN rows are "dn_DNSEP_password" strings. The first column shows the part before the
        // separator, and the second shows the part after it only when the split gives exactly two
        // parts.
        tcsDN.get(0).setCellValueFactory(
            c -> {
                String dn = c.getValue();
                if(dn.isBlank()) return new SimpleStringProperty("");
                String[] dns = dn.split(_DN_SEPERATOR_);
                if(dns.length < 1) return new SimpleStringProperty("");
                return new SimpleStringProperty(dns[0]);
            }
        );

        tcsDN.get(1).setCellValueFactory(
            c -> {
                String dn = c.getValue();
                if(dn.isBlank()) return new SimpleStringProperty("");
                String[] dns = dn.split(_DN_SEPERATOR_);
                if(dns.length != 2) return new SimpleStringProperty("");
                return new SimpleStringProperty(dns[1]);
            }
        );

        tcsDN.get(0).setText(I18nUtil.get("config.user.dns")); // DN
        tcsDN.get(1).setText(I18nUtil.get("config.user.password")); // Password

        tcsDN.get(0).setPrefWidth(450);
        tcsDN.get(1).setPrefWidth(150);
    }

    /**
     * Matches IDs exactly, with case, unlike the case-insensitive duplicate checks. It returns the
     * first match, or null.
     */
    protected UserModel findUser(String userID) {
        for(UserModel user : fxUserTv.getItems()) {
            if(user.getId().equals(userID)) {
                return user;
            }
        }

        return null;
    }

    /**
     * Sets SEL before filling the fields, so the field listeners see SEL and do not promote the
     * mode. Filled in the other order, loading a user would at once enable Modify as if it had
     * been edited. The DN table is rebuilt from the user's map as joined separator strings.
     */
    protected void onSelectItem(UserModel user) {
        if(user == null) return;

        formModeProp.set(_SEL);

        tfID.setText(user.getId());
        tfPassword.setText(user.getPassword());
        tfIName.setText(user.getName());
        tfIGroup.setText(user.getGroup());
        cbRole.getSelectionModel().select(user.getRole());
        tfIExpiration.setText(String.format("%d", user.getPasswordExpiration()));

        Map<String, String> dns = user.getCertDNs();
        tvDNs.getItems().clear();
        for(String dn : dns.keySet()) {
            tvDNs.getItems().add(dn + _DN_SEPERATOR_ + dns.get(dn));
        }
    }

    /**
     * Asks for a DN and a password in a modal dialog. If either is blank or the dialog is
     * cancelled, the converter returns null, and the empty result is reported as error code 9000.
     * A new pair is added to the DN table only, and it reaches a user when Add or Modify is
     * applied. Adding also promotes NEW to ADD or MOD to EDT.
     */
    protected void onAddDN() {
        log.debug("[Login] 인증서 DN 추가 다이얼로그 열기");

        try {
            Dialog<String> dialog = new Dialog<>();
            dialog.setTitle(I18nUtil.get("userConfig.certDn.title"));
            dialog.setHeaderText(I18nUtil.get("userConfig.certDn.header"));

            Circle ellipse = new Circle(15, Color.RED);
            dialog.setGraphic(ellipse);

            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

            VBox content = new VBox();
            content.setSpacing(10);

            HBox line1 = new HBox();
            line1.setAlignment(Pos.CENTER_LEFT);
            line1.setSpacing(10);

            TextField tfDN = new TextField();
            line1.getChildren().addAll(new Label("Please input your dn : "), tfDN);

            HBox line2 = new HBox();
            line2.setAlignment(Pos.CENTER_LEFT);
            line2.setSpacing(10);

            // This local field shadows the form's tfPassword, so text typed in the dialog never
            // touches the account password.
            PasswordField tfPassword = new PasswordField();
            line2.getChildren().addAll(new Label("Please input your password : "), tfPassword);

            content.getChildren().addAll(line1, line2);

            dialog.getDialogPane().setContent(content);
            dialog.setResultConverter(dialogButton -> {
                if (dialogButton == ButtonType.OK) {
                    if(tfDN.getText().isBlank() || tfPassword.getText().isBlank()) {
                        return null;
                    }
                    return tfDN.getText() + _DN_SEPERATOR_ + tfPassword.getText();
                }
                return null;
            });

            tfDN.requestFocus();

            Map<String, Object> result = new HashMap<>();

            JavaFXUtil.setupAlertForCenteredDisplay_Dialog(dialog);
            Optional<String> dlgResult = dialog.showAndWait();

            if (dlgResult.isEmpty()) {
                log.warn("[Login] 인증서 DN 입력 취소 또는 빈 값");
                result.put("result", false);
                result.put("errorcode", 9000);
                result.put("showerror", true);
                result.put("errormsg", "Password not entered.");
            }
            else {
                String resultString = dlgResult.get();
                result.put("result", true);
                result.put("dn", resultString.split(_DN_SEPERATOR_)[0]);
                result.put("password", resultString.split(_DN_SEPERATOR_)[1]);
            }

            if(result.containsKey("result") && (! (Boolean)result.get("result"))) {
                int errorCode = (Integer)result.get("errorcode");
                String errorMsg = (String)result.get("errormsg");

                MyFxAlert.showErrBox(String.format("Get certificate dn and password failed.\n %s ( error code : %d )", errorMsg, errorCode));
                return;
            }

            if(!result.containsKey("result") || !(Boolean)result.get("result")) return;

            String dn = (String)result.get("dn");
            String password = (String)result.get("password");

            // Add DN
            if (!tvDNs.getItems().contains(dn + _DN_SEPERATOR_ + password)) {
                tvDNs.getItems().add(dn + _DN_SEPERATOR_ + password);
                if(formModeProp.get() == _NEW) {
                    formModeProp.set(_ADD);
                }
                else if(formModeProp.get() == _MOD) {
                    formModeProp.set(_EDT);
                }
            }
            else {
                MyFxAlert.showWarningBox("The same certificate-DN already exists.", MyFxAlert.NORMAL_WAIT);
            }
        } catch (Exception e) {
            log.warn("[Login] 인증서 DN 추가 실패", e);
        }
    }

    /**
     * Needs both a selected user and a selected DN row. Unlike adding, removal is written straight
     * into the selected user and sets changed, so it is saved on the next Apply without pressing
     * Modify.
     */
    protected void onRemoveDN() {
        UserModel user = fxUserTv.getSelectionModel().getSelectedItem();
        int nselected = tvDNs.getSelectionModel().getSelectedIndex();

        if(user == null || nselected < 0) {
            MyFxAlert.showWarningBox("First select the user and DN you want to delete.", MyFxAlert.NORMAL_WAIT);
            return;
        }

        if(MyFxAlert.showConfirmBox("Delete Certificate DN", "Are you sure you want to delete certificate-DN (" + tvDNs.getItems().get(nselected) + ") ?" )) {
            tvDNs.getItems().remove(nselected);
            user.setCertDNs(getDNsFromTableView());

            if(formModeProp.get() == _NEW) {
                formModeProp.set(_ADD);
            }
            else if(formModeProp.get() == _MOD) {
                formModeProp.set(_EDT);
            }

            changed.set(true);
        }
    }

    /**
     * Draws the user table's password value inside a read-only PasswordField, so it appears
     * masked. Empty rows get no graphic. One field is created per cell and reused as the cell is
     * updated.
     */
    static class PasswordCell extends TableCell<UserModel, String> {
        private PasswordField passwordField;

        private PasswordCell() {
            createTextField();
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(item);
                setGraphic(null);
            } else {
                // Copies the current item into the reused field each time, because the cell is
                // recycled for different rows as the table scrolls.
                if(passwordField != null) passwordField.setText(getString());
                setText(null);
                setGraphic(passwordField);
            }
        }

        private void createTextField() {
            passwordField = new PasswordField();
            passwordField.setText(getString());
            passwordField.setEditable(false);
            passwordField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            passwordField.setOnAction(e -> commitEdit(passwordField.getText()));
            passwordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    commitEdit(passwordField.getText());
                }
            });
        }

        private String getString() {
            return getItem() == null ? "" : getItem();
        }
    }

    /**
     * Same display as PasswordCell, but for the DN table. Its field uses the visible-password
     * skin, so a DN password can be viewed like the form's account password.
     */
    class DNPasswordCell extends TableCell<String, String> {
        private PasswordField passwordField;

        private DNPasswordCell() {
            createTextField();
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(item);
                setGraphic(null);
            } else {
                if(passwordField != null) passwordField.setText(getString());
                setText(null);
                setGraphic(passwordField);
            }
        }

        private void createTextField() {
            passwordField = new PasswordField();
            passwordField.setSkin(new MyFxVisiblePasswordFieldSkin(passwordField, false));

            passwordField.setText(getString());
            passwordField.setEditable(false);
            passwordField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            passwordField.setOnAction(e -> commitEdit(passwordField.getText()));
            passwordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    commitEdit(passwordField.getText());
                }
            });
        }

        private String getString() {
            return getItem() == null ? "" : getItem();
        }
    }
}
