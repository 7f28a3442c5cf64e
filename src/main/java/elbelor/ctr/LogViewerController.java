/*
 * Fetches log records from a server over HTTP POST in the background and shows them in a
 * searchable JavaFX table. initialize sets the labels, binds each column to a logItem getter and
 * builds the request object, then wires the refresh button; nothing loads until refresh is
 * pressed. onRefresh empties the cache, runs the request off the calling code and hands the parsed
 * rows to a callback that fills receivedLog. onSearch then rebuilds the table from that cache, so
 * receivedLog and refreshSeq are the state the methods share.
 */
package elbelor.ctr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

import elbelor.async.AsyncTaskManager;
import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.cmn.I18nUtil;
import elbelor.fx.MyFxSceneController;
import elbelor.net.HttpPostMessenger;
import elbelor.net.NetUtil;
import elbelor.util.system.HardwareUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogViewerController extends MyFxSceneController {
	protected static Logger log = LoggerFactory.getLogger(LogViewerController.class);

	@FXML
	private Button fxApplyBtn;

	@FXML
	private Button fxRefreshBtn;

	@FXML
	private TextField fxTfSearch;

	@FXML
	private TableView<logItem> tableLog;

	@FXML
	private TableColumn<logItem, LocalDateTime> colTimeStamp;

	@FXML
	private TableColumn<logItem, String> colID;

	@FXML
	private TableColumn<logItem, String> colOperation;

	@FXML
	private TableColumn<logItem, String> colDetail;

	@FXML
	private TableColumn<logItem, String> colMemo;

	@FXML
	private TableColumn<logItem, String> colConnectInfo;

	/**
	 * Unfiltered rows from the latest refresh; the table only ever gets a fresh copy of this list
	 * or a subset of it, never the list itself.
	 */
	List<logItem> receivedLog = new ArrayList<>();

	private HttpPostMessenger getLog = null; // 로그 조회 API 호출용

	/**
	 * The refresh callback compares its captured number with this one and drops its rows if a
	 * newer refresh has started since.
	 */
	private int refreshSeq = 0; // 가장 최근 로그 조회 요청 번호

	/**
	 * Row model. PropertyValueFactory finds these public getters by name, and onRefresh sets the
	 * private properties directly. Strings start as "" so onSearch's contains calls never see
	 * null.
	 */
	public static class logItem {
		private final ObjectProperty<LocalDateTime> timestamp = new SimpleObjectProperty<>();
		private final StringProperty id = new SimpleStringProperty("");
		private final StringProperty operation = new SimpleStringProperty("");
		private final StringProperty detail = new SimpleStringProperty("");
		private final StringProperty memo = new SimpleStringProperty("");
		private final StringProperty connectInfo = new SimpleStringProperty("");

		public String getConnectInfo() {
			return connectInfo.get();
		}

		public LocalDateTime getTimestamp() {
			return timestamp.get();
		}

		public String getId() {
			return id.get();
		}

		public String getOperation() {
			return operation.get();
		}

		public String getDetail() {
			return detail.get();
		}

		public String getMemo() {
			return memo.get();
		}
	}

	private void initializeUITexts() {
		if (fxApplyBtn != null) {
			fxApplyBtn.setText(I18nUtil.get("log.viewer.apply"));
		}
		if (fxRefreshBtn != null) {
			fxRefreshBtn.setText(I18nUtil.get("log.viewer.refresh"));
		}
		if (colTimeStamp != null) {
			colTimeStamp.setText(I18nUtil.get("log.viewer.timestamp"));
		}
		if (colID != null) {
			colID.setText(I18nUtil.get("log.viewer.id"));
		}
		if (colOperation != null) {
			colOperation.setText(I18nUtil.get("log.viewer.operation"));
		}
		if (colDetail != null) {
			colDetail.setText(I18nUtil.get("log.viewer.detail"));
		}
		if (colMemo != null) {
			colMemo.setText(I18nUtil.get("log.viewer.memo"));
		}
		if (colConnectInfo != null) {
			colConnectInfo.setText(I18nUtil.get("log.viewer.connectInfo"));
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// initConnection must run before any refresh, because getLog stays null until then.
		initializeUITexts();
		initTableView();
		initConnection();

		fxRefreshBtn.setOnAction((ActionEvent event) -> {
			onRefresh();
		});
	}

	@FXML
	void onClearSearch() {
		fxTfSearch.setText("");
		onSearch();
	}

	@FXML
	void onSearch() {
		// Matching is a case-sensitive substring test on every text column but the timestamp.
		// Keyword "log" matches "login" but not "Login", and blank text such as "  " shows every
		// row.
		tableLog.getItems().clear();
		if (fxTfSearch.getText().isBlank()) {
			tableLog.setItems(FXCollections.observableArrayList(receivedLog));
			return;
		}
		String keyword = fxTfSearch.getText();
		List<logItem> found = new ArrayList<>();
		for (logItem item : receivedLog) {
			if (item.getId().contains(keyword) || item.getOperation().contains(keyword)
					|| item.getDetail().contains(keyword) || item.getMemo().contains(keyword)
					|| item.getConnectInfo().contains(keyword)) {
				found.add(item);
			}
		}
		tableLog.setItems(FXCollections.observableArrayList(found));
	}

	// 로그조회
	private void onRefresh() {
		// 이전 검색결과 초기화
		receivedLog.clear();
		// Two quick clicks give seq 1 and 2. If request 1 finishes last, refreshSeq is already 2,
		// so its rows are thrown away.
		final int seq = ++refreshSeq;
		// receivedLog was just cleared, so this empties the table while the request runs.
		onSearch();
		AsyncTaskManager.getInstance().executeAsync(() -> {
			// 백그라운드 작업
			List<logItem> newItems = new ArrayList<>();
			try {
				// API 요청 파라미터 구성
				JsonObject jsonReq = new JsonObject();

				// 로그인 세션 ID
				jsonReq.addProperty("sessionId", Global.getInstance().getLoginUsr().getSessionId());

				// 접속 정보: 로컬 호스트, MAC 주소, 메인보드 시리얼
				String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s",
						NetUtil.getlocalHost(), NetUtil.getLocalMacAddress(), HardwareUtil.getMotherboardSerialNumber());
				// Sent as "LocalHost:<host>,MacAddress:<mac>,MotherboardSerialno:<serial>".
				jsonReq.addProperty("connectInfo", client_info);

				// 로그 조회 REST API 호출
				JsonObject jsonResp = getLog.requestPost(jsonReq).getResultAsJsonObject();
				// Returning the empty list still reaches the callback, so the table stays empty.
				if (jsonResp == null) {
					log.error("[API] 로그 조회 응답이 비어있음");
					return newItems; // 빈 목록 반환
				}

				// Status is compared ignoring case, so "ok" also counts. A missing or different
				// status yields an empty list without a log entry.
				boolean bSuccess = jsonResp.has("status")
						&& jsonResp.get("status").getAsString().equalsIgnoreCase("OK");
				if (bSuccess) {
					JsonElement jseLogs = jsonResp.get("logs");
					// If "logs" is absent, get returns null and this call throws; the outer catch
					// then turns that into an empty result.
					if (jseLogs.isJsonArray()) {
						JsonArray jsaLogs = jseLogs.getAsJsonArray();
						for (JsonElement jseLog : jsaLogs) {
							if (!jseLog.isJsonObject()) {
								// 잘못된 포맷의 로그는 무시
								continue;
							}
							JsonObject jsoLog = jseLog.getAsJsonObject();
							logItem item = new logItem();
							// ISO 포맷 타임스탬프 파싱
							if (jsoLog.has("timestamp")) {
								String strTimeStamp = jsoLog.get("timestamp").getAsString();
								try {
									// Accepts ISO local date-time text without a zone. Text
									// carrying an offset, or only a date, fails, and the cell
									// shows empty.
									item.timestamp.set(java.time.LocalDateTime.parse(strTimeStamp));
								} catch (Exception ex) {
									// 파싱 실패 시 timestamp는 비워 둠
									log.warn("[API] 로그 timestamp 파싱 실패", ex);
								}
							}

							// The server's "userID" key fills the id column.
							if (jsoLog.has("userID")) {
								item.id.set(jsoLog.get("userID").getAsString());
							}

							if (jsoLog.has("operation")) {
								item.operation.set(jsoLog.get("operation").getAsString());
							}

							if (jsoLog.has("detail")) {
								item.detail.set(jsoLog.get("detail").getAsString());
							}

							if (jsoLog.has("memo")) {
								item.memo.set(jsoLog.get("memo").getAsString());
							}

							if (jsoLog.has("connectInfo")) {
								item.connectInfo.set(jsoLog.get("connectInfo").getAsString());
							}

							newItems.add(item);
						}
					}
				}
			} catch (Exception e) {
				// An exception partway through the array stops parsing, but the rows already added
				// are still returned below.
				log.error("[API] 로그 조회 실패", e);
			}
			return newItems; // 성공/실패 여부와 관계없이 반환
		}, newItems -> {
			// 작업 완료 후 결과 반영
			if (seq == refreshSeq) {
				// onSearch reapplies whatever text is in the search box, so a filter typed while
				// waiting still takes effect.
				receivedLog.addAll(newItems);
				onSearch();
			}
		});
	}

	// 로그조회 API 설정
	private void initConnection() {
		// 서버 URL 설정
		String strUrl = Config.getInstance().server().getLoginReportUrl();
		log.debug("[API] 로그 조회 서버 URL: {}", strUrl);
		// The base URL comes from config and the request path is "/get_log".
		getLog = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/get_log");
		getLog.setTimeout(3000, 3000);
	}

	// TableView 설정
	private void initTableView() {
		// Each name must match a logItem getter, such as "timestamp" for getTimestamp, or the
		// column stays blank.
		colTimeStamp.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
		colID.setCellValueFactory(new PropertyValueFactory<>("id"));
		colOperation.setCellValueFactory(new PropertyValueFactory<>("operation"));
		colDetail.setCellValueFactory(new PropertyValueFactory<>("detail"));
		colMemo.setCellValueFactory(new PropertyValueFactory<>("memo"));
		colConnectInfo.setCellValueFactory(new PropertyValueFactory<>("connectInfo"));
	}
}
