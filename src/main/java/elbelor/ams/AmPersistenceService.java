package elbelor.ams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.cmn.I18nUtil;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;
import elbelor.net.APIResult;
import elbelor.net.EssentialLOG;
import elbelor.net.HttpPostMessenger;
import elbelor.util.ui.JavaFXUtil;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * [Annot]
 * Annotation ({@link AnnMea})의 Backend 영속화 서비스.
 *
 * <p>서버 API 호출(save/load/delete), JSON 직렬화/역직렬화, 진단 로그
 * 포맷팅을 담당한다. 상태를 갖지 않는 정적 유틸리티.
 *
 * <h3>REST 엔드포인트</h3>
 * <ul>
 *   <li>{@code /v1/annotation/save-annotation} — 전량 교체</li>
 *   <li>{@code /v1/annotation/load-annotation} — 조회</li>
 * </ul>
 * 전송된 Image[] 목록으로 해당 worklist의 entry를 교체하므로,
 * 빈 목록을 보내면 전체 삭제가 된다 ({@link #deleteAllAms}).
 *
 * <h3>IVIEW ↔ MVIEW 호환</h3>
 * load 시 한쪽에서 비면 반대 키로 1회 폴백한다 ({@link #loadAms}).
 *
 * <h3>Thread Safety</h3>
 * 호출자 스레드에서 동기 HTTP 호출을 수행한다. UI 스레드 호출 시 블로킹
 * 될 수 있다.
 */
public final class AmPersistenceService {
	private static final Logger log = LoggerFactory.getLogger(AmPersistenceService.class);

	private AmPersistenceService() {
		throw new UnsupportedOperationException("유틸리티 클래스는 인스턴스화할 수 없습니다.");
	}

	/**
	 * 주석을 서버에 저장한다 (전량 교체).
	 *
	 * <p>{@code ams}가 담은 worklist의 entry를 통째로 교체하므로,
	 * 항목을 지운 뒤의 남은 목록을 같은 worklist/StudyInstanceUID로
	 * 그대로 보내면 삭제가 반영된다. worklist/StudyInstanceUID는
	 * {@code ams}의 첫 항목에서 가져온다.
	 *
	 * @param user 로그인 사용자 정보
	 * @param smo 스터디 정보(로그용)
	 * @param ams 전량 교체할 주석 목록(단일 worklist/StudyInstanceUID)
	 * @return 저장 성공 여부
	 */
	public static boolean saveAms(UserModel user, StudyModel smo, List<AnnMea> ams) {
		// ams must hold at least one item, because getFirst throws NoSuchElementException on an
		// empty list. To clear a worklist, call deleteAllAms, which sends an empty Image array.
		String wkl = ams.getFirst().getWorklist();
		String stdinstuid = ams.getFirst().getStudyInstanceUID();

		if (log.isDebugEnabled()) {
			log.debug("[Annot] 주석 저장 요청: worklist={} study={} {}",
					worklistKind(wkl), uidTail(stdinstuid), describeKeys(ams));
		}

		JsonObject jsoData = toJson(ams);
		// A missing Image array is sent as an empty one, which the server treats as delete-all.
		JsonArray images = (jsoData != null && jsoData.has("Image"))
				? jsoData.getAsJsonArray("Image") : new JsonArray();

		return postAnnotationSet(user, smo, stdinstuid, wkl, images);
	}

	/**
	 * 해당 스터디/worklist의 주석을 전부 삭제한다 (빈 목록으로 서버 교체).
	 *
	 * @param user 로그인 사용자 정보
	 * @param smo 스터디 정보(로그용)
	 * @param studyInstanceUID 대상 스터디 UID
	 * @param worklist 대상 worklist 키
	 * @return 삭제 요청 성공 여부(서버 결과 기준)
	 */
	public static boolean deleteAllAms(UserModel user, StudyModel smo,
			String studyInstanceUID, String worklist) {
		return postAnnotationSet(user, smo, studyInstanceUID, worklist,
				new JsonArray());
	}

	/**
	 * Image 배열을 통째로 전송해 해당 worklist entry를 교체한다.
	 *
	 * @param user 로그인 사용자 정보
	 * @param smo 스터디 정보(로그용)
	 * @param stdinstuid 스터디 UID
	 * @param wkl worklist 키
	 * @param images 전송할 Image[] 배열(빈 배열 = 전체 삭제)
	 * @return 저장 결과
	 */
	private static boolean postAnnotationSet(UserModel user, StudyModel smo,
			String stdinstuid, String wkl, JsonArray images) {

		String strUrl = Config.getInstance().server().getLoginReportUrl();
		String servicePath = "/v1/annotation/save-annotation";
		HttpPostMessenger _iPostReport = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, servicePath);

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", user != null ? user.getSessionId() : "");
		jsonReq.addProperty("StudyInstanceUID", stdinstuid);
		jsonReq.addProperty("worklist", wkl);
		jsonReq.add("Image", images != null ? images : new JsonArray());

		APIResult apiResult = _iPostReport.requestPost(jsonReq);

		if (!apiResult.isSuccess()) {
			String errorMsg = apiResult.getUserFriendlyErrorMessage();
			log.error("[Annot] annotation 저장 실패: {} (ErrorType: {})", apiResult.getErrorAsString(), apiResult.getErrorType());

			// The alert is queued on the FX thread because this may run on a worker thread. The
			// method returns false at once without waiting for the dialog.
			Platform.runLater(() -> {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				JavaFXUtil.setupAlertForCenteredDisplay(alert);
				alert.setTitle(I18nUtil.get("annotation.save.failed"));
				alert.setHeaderText(I18nUtil.get("annotation.server.failed"));
				alert.setContentText(I18nUtil.get("annotation.local.saved", errorMsg));
				alert.showAndWait();
			});
			return false;
		}

		JsonObject jsonResp = apiResult.getResultAsJsonObject();
		if (jsonResp == null) {
			log.warn("[Annot] annotation 저장 실패: 응답이 null");
			return false;
		}

		// Success requires a "result" whose string form is "true", ignoring case. Any other value,
		// including a missing key, counts as failure and skips the EssentialLOG entry.
		if (jsonResp.has("result") && jsonResp.get("result").getAsString().equalsIgnoreCase("true")) {
			EssentialLOG.log(user, EssentialLOG.LOG_OP.saveAM, smo != null ? smo.toString() : "", "");
			return true;
		} else {
			log.warn("[Annot] annotation 저장 실패: 응답 result=false");
		}
		return false;
	}

	/**
	 * 특정 worklist와 study에 대한 주석 조회
	 * 
	 * @return 서버에서 불러온 주석 목록, 없으면 legacy 방식으로 불러온 결과
	 */
	public static List<AnnMea> loadAms(UserModel user, StudyModel smo, String wkl, String stdinstuid) {
		String sessionid = user != null ? user.getSessionId() : "";
		List<AnnMea> result = loadAms_imp(sessionid, wkl, stdinstuid);
		if (log.isDebugEnabled()) {
			log.debug("[Annot] 주석 불러오기: worklist={} study={} → {}",
					worklistKind(wkl), uidTail(stdinstuid), describeKeys(result));
		}

		// The IVIEW/MVIEW fallback runs only when the first load returned null: a failed request,
		// an empty result array or an unusable response. A result object that parses to an empty
		// list skips the fallback and goes straight to the legacy loader. The key must match as a
		// whole, so keys like "IVIEW;..." get no fallback.
		if (result == null) {
			// IVIEW에 없으면 MVIEW 확인
			// MVIEW에 없으면 IVIEW 확인
			if (wkl.equalsIgnoreCase("IVIEW"))
				result = loadAms_imp(sessionid, "MVIEW", stdinstuid);
			else if (wkl.equalsIgnoreCase("MVIEW"))
				result = loadAms_imp(sessionid, "IVIEW", stdinstuid);

			if ((wkl.equalsIgnoreCase("IVIEW") || wkl.equalsIgnoreCase("MVIEW")) && log.isDebugEnabled()) {
				log.debug("[Annot] 주석 불러오기(IVIEW/MVIEW 호환): → {}", describeKeys(result));
			}
		}

		if (result != null && !result.isEmpty()) {
			return result;
		}

		return AmGlobal.loadAms_legacy(user, smo, wkl, stdinstuid);
	}

	private static List<AnnMea> loadAms_imp(String sessionid, String wkl, String stdinstuid) {
		String strUrl = Config.getInstance().server().getLoginReportUrl();
		String servicePath = "/v1/annotation/load-annotation";
		HttpPostMessenger _iPostReport = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, servicePath);

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId",        sessionid);
		jsonReq.addProperty("StudyInstanceUID", stdinstuid);
		jsonReq.addProperty("worklist", wkl);

		APIResult apiResult = _iPostReport.requestPost(jsonReq);

		// 서버 요청 실패
		if (!apiResult.isSuccess()) {
			String errorMsg = apiResult.getUserFriendlyErrorMessage();
			log.error("[Annot] annotation 로드 실패: {} (ErrorType: {})", apiResult.getErrorAsString(), apiResult.getErrorType());

			Global.getInstance().showStatusMessage("Annotation load failed: " + errorMsg, true);
			return null;
		}

		JsonObject jsonResp = apiResult.getResultAsJsonObject();
		if (jsonResp == null) {
			log.warn("[Annot] annotation 로드 실패: 응답이 null");
			return null;
		}

		try {
			if (jsonResp.has("result")) {
				// result가 Json Array일 수도 있고 Object일 수도 있음
				JsonElement jseAsmData = jsonResp.get("result");
				// Null here means "nothing on the server", which lets loadAms try the other
				// worklist and then the legacy loader.
				if (jseAsmData.isJsonArray() && jseAsmData.getAsJsonArray().isEmpty()) {
					return null;
				}
				if (jseAsmData.isJsonObject()) {
					JsonObject jsoAsmData = jseAsmData.getAsJsonObject();
					return fromJson(jsoAsmData);
				}

				// result가 JsonObject도 빈 JsonArray도 아닌 예상 외 형식
				// 조용히 null을 돌려주면 '주석 없음'과 구분이 안 되므로 진단용으로 기록
				log.debug("[Annot] 주석 불러오기 응답 result 형식 미지원: {}",
						jseAsmData.isJsonNull() ? "null" : jseAsmData.getClass().getSimpleName());
			} else {
				log.debug("[Annot] 주석 불러오기 응답에 result 없음: keys={}", jsonResp.keySet());
			}
		} catch (Exception e) {
			log.warn("[Annot] annotation 로드 중 파싱 오류", e);
		}
		return null;
	}

	/** [Annot] worklist 키의 종류만 축약 표기(로그용) — 예: "IVIEW;UID=…" → "IVIEW;…". */
	static String worklistKind(String wkl) {
		if (wkl == null) return "null";
		int i = wkl.indexOf(';');
		return i >= 0 ? wkl.substring(0, i) + ";…" : wkl;
	}

	/** [Annot] UID 끝 12자만 표기(로그용). */
	public static String uidTail(String uid) {
		if (uid == null || uid.isEmpty()) return "-";
		// A 20-character UID prints as "…" plus its last 12 characters. UIDs of 12 or fewer
		// characters print whole.
		return uid.length() <= 12 ? uid : "…" + uid.substring(uid.length() - 12);
	}

	/** [Annot] List<AnnMea>의 키 정보 요약(로그용) — 전체 객체 덤프 대신. */
	public static String describeKeys(List<AnnMea> ams) {
		if (ams == null) return "없음";
		StringBuilder sb = new StringBuilder().append(ams.size()).append("건 [");
		int n = 0;
		for (AnnMea am : ams) {
			if (n++ > 0) sb.append(", ");
			// n is incremented before the check, so 20 entries are written and the 21st becomes ",
			// …". A 25-item list prints "25건 [e1, …, e20, …]".
			if (n > 20) { sb.append("…"); break; } // [Annot] 진단용, 과도한 로그 방지
			sb.append('s').append(am.getSeriesNumber())
				.append("/i").append(am.getImageIndex())
				.append('/').append(am.getPlane())
				.append('/').append(uidTail(am.getSeriesInstanceUID()))
				.append(" x").append(am.getHasItemCnt());
		}
		return sb.append(']').toString();
	}

	/**
	 * Json 데이터로부터 주석 목록을 생성한다.
	 * Image 배열의 각 element가 하나의 이미지에 대한 주석이며,
	 * StudyInstanceUID / worklist는 상위 객체의 값을 사용한다.
	 * 
	 * @param data
	 * @return	빈 목록일 수 있음 (== null 아님)
	 */
	synchronized public static List<AnnMea> fromJson(JsonObject data) {
		List<AnnMea> ams = new ArrayList<>();
		if (data == null) return ams;

		String stdinstuid = "";
		// A missing StudyInstanceUID or worklist becomes an empty string rather than failing the
		// load.
		if (data.has("StudyInstanceUID")) stdinstuid = data.get("StudyInstanceUID").getAsString();
		
		String wkl = "";
		if (data.has("worklist")) wkl = data.get("worklist").getAsString();
		
		if (!data.has("Image")) return ams;

		JsonArray jsoArray = data.get("Image").getAsJsonArray();
		for(JsonElement jseObj : jsoArray) {
			if (jseObj == null) continue;
			if (!jseObj.isJsonObject()) continue;

			JsonObject jsoObj = jseObj.getAsJsonObject();
			// Every entry gets the top-level worklist and StudyInstanceUID. The -1 values and
			// Undefined plane are starting values, and only entries that am.fromJson accepts are
			// kept. Non-object elements are skipped.
			AnnMea am = new AnnMea(wkl, stdinstuid, -1, -1, ViewportMpr.MPRPLANE.Undefined, null);
			if (am.fromJson(jsoObj))
				ams.add(am);
		}
		return ams;
	}

	// 모든 이미지의 Annotation을 하나의 JsonObject로 묶음
	synchronized public static JsonObject toJson(List<AnnMea> ams) {
		// 주석이 저장된 전체 이미지에 대한 컬렉션
		// - 모든 element는 같은 StudyInstanceUID / worklist를 가지고 있다고 가정

		if (ams == null || ams.isEmpty()) return null;
		// Worklist and StudyInstanceUID come from the first item only. Differing values in later
		// items are not written.
		String wkl = ams.getFirst().getWorklist();
		String stdinstuid = ams.getFirst().getStudyInstanceUID();
		JsonObject jso = new JsonObject();
		JsonArray jsoArray;
		jso.addProperty("StudyInstanceUID", stdinstuid);
		jso.addProperty("worklist", wkl);
		jsoArray = new JsonArray();
		for (AnnMea am : ams) {
			JsonObject jsoObj = am.toJson();
			jsoArray.add(jsoObj);
		}
		jso.add("Image", jsoArray);

		return jso;
	}
}
