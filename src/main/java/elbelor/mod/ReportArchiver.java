/*
 * Wraps a report server's HTTP API for one login session: it uploads, downloads, lists, checks and
 * deletes reports and general reports for a StudyInstanceUID. Every request goes through one
 * shared HttpPostMessenger; each public method first points it at its endpoint sub-path, then
 * builds a JSON body that always carries sessionId, and posts it through
 * requestPostTrackingSession, which records whether the server reported the session as expired.
 * Downloaded JSON is turned into LoadedReport objects by the static *_imp converters, one per
 * response format (v1, legacy, general v1). Multi-report downloads are sorted newest first with
 * REPORT_COMPARATOR.
 */
package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.net.APIResult;
import elbelor.net.HttpPostMessenger;
import elbelor.net.ServerChecker;
import elbelor.rpt.LoadedReport;
import elbelor.util.core.DateUtil;
import elbelor.util.core.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportArchiver {
	protected static Logger log = LoggerFactory.getLogger(ReportArchiver.class);
	/**
	 * Shared by every request; its sub-path is overwritten by each call, so it always reflects the
	 * endpoint of the most recent request.
	 */
	private HttpPostMessenger reportPostMessenger = null;
	/**
	 * Set once in the constructor and sent unchanged as "sessionId" in every request body.
	 */
	private String sessionId = "";
	/**
	 * Volatile so another thread polling isLastSessionExpired sees the value written by the thread
	 * that made the last request.
	 */
	private volatile boolean lastSessionExpired = false;

	/**
	 * 가장 최근 API 호출에서 서버에 의한 세션 만료가 발생했는지 확인.
	 */
	public boolean isLastSessionExpired() {
		// Only refreshed when a request is actually sent; methods that return early on invalid
		// input keep the previous value.
		return lastSessionExpired;
	}

	/**
	 * requestPost 호출 후 세션 만료 여부를 추적하는 래퍼.
	 * 매 호출마다 lastSessionExpired를 응답 결과로 갱신.
	 */
	private APIResult requestPostTrackingSession(JsonObject jsonReq) {
		APIResult postResult = reportPostMessenger.requestPost(jsonReq);
		// Overwritten on every response, so a later successful call resets it to false.
		lastSessionExpired = postResult.isSessionExpiredByServer();
		return postResult;
	}

	/**
	 * Orders reports by their "created" text: blank values first, then non-blank values in
	 * descending case-insensitive text order, so the order follows time only as far as the text
	 * sorts that way.
	 */
	private static class LoadedReportComparator implements Comparator<LoadedReport> {
		@Override
		public int compare(LoadedReport arg0, LoadedReport arg1)
		{

			// blank 처리
			if (arg0.getCreated().isBlank() && arg1.getCreated().isBlank())
				return 0;
			// A non-blank date ranks after a blank one, so reports whose created is "" sort to the
			// front of an ascending sort.
			if (!arg0.getCreated().isBlank() && arg1.getCreated().isBlank())
				return 1;
			if (arg0.getCreated().isBlank() && !arg1.getCreated().isBlank())
				return -1;

			String date1 = arg0.getCreated();
			String date2 = arg1.getCreated();
			// Negating the comparison gives descending order: for "B" vs "A", compareToIgnoreCase
			// is positive, negated to negative, so "B" comes first.
			return -1 * date1.compareToIgnoreCase(date2);
		}
	}
	/**
	 * The comparator holds no state, so one shared instance serves every sort.
	 */
	private static final LoadedReportComparator REPORT_COMPARATOR = new LoadedReportComparator();

	/**
	 * Used both to join the UIDs and, as "ArraySpliter", to tell the server how to split them
	 * again.
	 */
	private static final String UID_SEPARATOR = ",";
	/**
	 * Written as signatureEra on upload whenever a certificate signature is present.
	 */
	private static final String SIGNATURE_ERA_CURRENT = "v2";

	/**
	 * Returns null for a null or empty list so callers can skip the request; ["1.2", "3.4"]
	 * becomes "1.2,3.4".
	 */
	private static String joinStudyInstanceUIDs(List<String> listStrStdInstUid) {
		if (listStrStdInstUid == null || listStrStdInstUid.isEmpty())
			return null;
		return String.join(UID_SEPARATOR, listStrStdInstUid);
	}

	/**
	 * exist-report 계열 API의 공통 로직.
	 * 성공 판정은 APIResult.isSuccess()로 한다.
	 */
	private String checkExistReportInternal(String urlSub, List<String> listStrStdInstUid, String methodName) {
		// The sub-path is switched before the empty-list check, so even a call that sends nothing
		// leaves the messenger on this endpoint.
		reportPostMessenger.setUrlSub(urlSub);

		String joinedUIDs = joinStudyInstanceUIDs(listStrStdInstUid);
		if (joinedUIDs == null)
			return null;

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("StudyInstanceUID", joinedUIDs);
		// Lets the server split the joined StudyInstanceUID string back into individual UIDs.
		jsonReq.addProperty("ArraySpliter", UID_SEPARATOR);
		
		log.trace("reportPostMessenger: {}", reportPostMessenger.getUrl());

		APIResult apiResult = requestPostTrackingSession(jsonReq);
		// Unlike the download and delete methods, which test only hasResult, this path requires
		// isSuccess before reading the response.
		if (!apiResult.isSuccess()) {
			log.error("{} failed: {} (ErrorType: {})", methodName, apiResult.getErrorAsString(), apiResult.getErrorType());
			return null;
		}

		JsonObject jsonResp = apiResult.getResultAsJsonObject();
		if (jsonResp == null)
			return null;

		// 응답의 _id 값을 문자열로 반환
		JsonElement jeIdSet = jsonResp.get("_id");
		// A response without "_id" gives a null element; the NullPointerException from getAsString
		// is caught here and turned into null, like any other conversion failure.
		try {
			return jeIdSet.getAsString();
		} catch (Exception e) {
			log.error("ReportArchiver.{}: jeIdSet.getAsString() failed.", methodName, e);
			return null;
		}
	}

	/**
	 * 리포트 로드 계열 API의 공통 로직.
	 * JsonArray(배열 응답) → 각 요소를 parser로 파싱, JsonObject(단일 응답) → 직접 파싱.
	 */
	private List<LoadedReport> downloadReportsInternal(String urlSub, String strStdInstUid,
			Function<JsonObject, LoadedReport> parser) {
		log.debug("[Report] 리포트 다운로드: urlSub={}, StudyInstanceUID={}", urlSub, strStdInstUid);
		// Sets the endpoint before posting; the same messenger is reused by every caller.
		reportPostMessenger.setUrlSub(urlSub);

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);

		APIResult result = requestPostTrackingSession(jsonReq);
		// No result means no reports; null is returned rather than an empty list, and callers must
		// check for it.
		if (!result.hasResult()) {
			log.debug("[Report] 리포트 API 응답 없음 (urlSub={})", urlSub);
			return null;
		}

		List<LoadedReport> listUserReport = new ArrayList<>();
		JsonArray jsaResult = result.getResultArray();
		// An array response is parsed element by element; otherwise a single object response is
		// parsed as one report.
		if (jsaResult != null) {
			log.debug("[Report] 리포트 다운로드 결과: {}건", jsaResult.size());
			for (int n = 0; n < jsaResult.size(); n++) {
				// Non-object elements are skipped silently, as are elements the parser rejects by
				// returning null.
				if (jsaResult.get(n).isJsonObject()) {
					JsonObject reportJson = jsaResult.get(n).getAsJsonObject();
					LoadedReport mapUserReport = parser.apply(reportJson);
					if (mapUserReport != null)
						listUserReport.add(mapUserReport);
				}
			}
		} else {
			JsonObject jsonResp = result.getResultObject();
			if (jsonResp != null) {
				LoadedReport mapUserReport = parser.apply(jsonResp);
				if (mapUserReport != null) {
					listUserReport.add(mapUserReport);
				}
			}
		}

		// Null also signals "nothing parsed", so an array whose every element was skipped looks
		// the same as no response.
		return listUserReport.isEmpty() ? null : listUserReport;
	}
	
	/**
	 * The report server URL comes from Config; the messenger starts with an empty sub-path that
	 * each request method replaces.
	 */
	public ReportArchiver(String strSessionId) {
		sessionId = strSessionId;
		String strUrl = Config.getInstance().server().getLoginReportUrl();
		initPostMessenger(strUrl, "");
	}

	/**
	 * v1 서버 응답 JSON → LoadedReport 변환.
	 * downloadReport_v1, downloadLastReport_v1 등 report 단위 로드 엔드포인트 공용.
	 * 원본 report_data 보존 + reportDate/studyDate 날짜 변환 적용.
	 */
	private static LoadedReport downloadReport_v1_imp(JsonObject jsonResp) {
		// Needs a "report" object; its "report_data" dates are rewritten in place, so ReportData
		// holds the converted dates and OriginalReportData the text from before conversion.
		if (jsonResp == null)
			return null;
		
		JsonObject joReport = null;
		JsonElement jeWriter = null;
		String originalReportData = null;
		if (jsonResp.has("report") && jsonResp.get("report").isJsonObject()) {
			joReport = jsonResp.get("report").getAsJsonObject();
			
			// 먼저 원본 report_data를 문자열로 보존 + 날짜 변환 적용
			if (joReport.has("report_data") && joReport.get("report_data").isJsonObject()) {
				// joReportData is the same object held inside joReport, so the date rewrites below
				// change joReport itself; the toString snapshot taken next is therefore the only
				// pre-conversion copy.
				JsonObject joReportData = joReport.get("report_data").getAsJsonObject();
				
				// 원본 report_data 보존 (날짜 변환 전)
				originalReportData = joReport.toString();
				log.debug("[downloadReport_v1] 원본 report_data 보존, 길이: {}", originalReportData.length());
				log.trace("[downloadReport_v1] 원본 report_data:\n{}", originalReportData);
				
				if (joReportData.has("writer"))
					jeWriter = joReportData.get("writer"); // 작성자 
				
				if (joReportData.has("reportDate")) {  // 리포트 날짜
					// A non-string reportDate, such as an object or an array of several elements,
					// makes getAsString throw, which aborts the whole conversion.
					String strDate = joReportData.get("reportDate").getAsString();
					joReportData.addProperty("reportDate", JsonUtil.jsondatestr2str(strDate));
					// Re-adding the same object replaces the member with itself; the change has
					// already happened through the shared reference.
					joReport.add("report_data", joReportData);
					log.trace("reportDate = {}", joReportData.get("reportDate").getAsString());
				}
				
				// patient must be a JSON object here, since getAsJsonObject is called on it before
				// studyDate is tested.
				if (joReportData.has("patient") && 
						joReportData.get("patient").getAsJsonObject().has("studyDate")) {
					JsonObject joPatient = joReportData.get("patient").getAsJsonObject();
					String strDate = joPatient.get("studyDate").getAsString();
					joPatient.addProperty("studyDate", JsonUtil.jsondatestr2str(strDate));
					joReportData.add("patient", joPatient);
					joReport.add("report_data", joReportData);
					log.trace("studyDate = {}", joPatient.get("studyDate").getAsString());
				}
			}
		}
		// A primitive _id becomes its plain string; any other form, such as an object, is stored
		// as its JSON text.
		String _id = null;
		if (jsonResp.has("_id"))
			_id = jsonResp.get("_id").isJsonPrimitive() ? jsonResp.get("_id").getAsString() : jsonResp.get("_id").toString();
		
		// Without a "report" object nothing is built, even when _id and created are present.
		if (joReport == null)
			return null;
		// An absent writer becomes "", so the map never stores null for it.
		String strWriter = (jeWriter == null) ? "" : jeWriter.getAsString();
		
		HashMap<String, String> mapUserReport = new HashMap<>();
		mapUserReport.put("_id", _id);
		mapUserReport.put("version", "v1");
		mapUserReport.put("writer", strWriter);
		// When report_data was missing or not an object, OriginalReportData stays null while
		// ReportData still holds the raw report text.
		mapUserReport.put("ReportData", joReport.toString());
		mapUserReport.put("OriginalReportData", originalReportData);
		mapUserReport.put("status", "load saved");
		// created defaults to "" so REPORT_COMPARATOR can treat the report as undated and sort it
		// first.
		mapUserReport.put("created", "");
		if (jsonResp.has("created")) {
			String strDate = jsonResp.get("created").getAsString();
			mapUserReport.put("created", JsonUtil.jsondatestr2str(strDate));
		}
		// The four signature fields default to "" and are overwritten only by values the
		// certification block supplies.
		mapUserReport.put("certSignature", "");
		mapUserReport.put("certPem", "");
		mapUserReport.put("SignedData", "");
		mapUserReport.put("signatureEra", "");
		// report_certification must be a JSON object if present; getAsJsonObject throws for any
		// other type.
		if (jsonResp.has("report_certification")) {
			JsonObject jsoCerti = jsonResp.get("report_certification").getAsJsonObject();
			if (jsoCerti.has("certSignature")) {
				String certSignature = jsoCerti.get("certSignature").getAsString();
				mapUserReport.put("certSignature", certSignature);
			}
			if (jsoCerti.has("certPem")) {
				String certPem = jsoCerti.get("certPem").getAsString();
				mapUserReport.put("certPem", certPem);
			}
			if (jsoCerti.has("signatureEra") && !jsoCerti.get("signatureEra").isJsonNull()) {
				mapUserReport.put("signatureEra", jsoCerti.get("signatureEra").getAsString());
			}
			// A blank signedData keeps the "" default; a value that cannot be read as a string is
			// logged at trace level and ignored.
			if (jsoCerti.has("signedData") && !jsoCerti.get("signedData").isJsonNull()) {
				try {
					String signedData = jsoCerti.get("signedData").getAsString();
					if (signedData != null && !signedData.isBlank()) {
						mapUserReport.put("SignedData", signedData);
						log.debug("[downloadReport_v1] signedData 로드됨, 길이: {}", signedData.length());
					}
				} catch (Exception e) {
					log.trace("[downloadReport_v1] signedData 파싱 실패 (무시): {}", e.getMessage());
				}
			}
		}
		return new LoadedReport(mapUserReport);
	}

	/**
	 * legacy 서버 응답 JSON → LoadedReport 변환.
	 * /get 엔드포인트 전용 (v1과 다른 포맷: ReportData 문자열 직접 사용).
	 */
	private static LoadedReport downloadReport_legacy_imp(JsonObject jsonResp) {
		// The legacy format carries the report as a ready string in "ReportData", so no date
		// conversion is done and a missing or null ReportData rejects the element.
		if (jsonResp == null)
			return null;
		if (!jsonResp.has("ReportData") || jsonResp.get("ReportData").isJsonNull())
			return null;
		
		String strReportData = jsonResp.get("ReportData").getAsString();
		String strWriter = "";
		// The legacy author is read from "user" rather than from a writer field inside the report.
		if (jsonResp.has("user") && !jsonResp.get("user").isJsonNull())
			strWriter = jsonResp.get("user").getAsString();
		
		String _id = null;
		if (jsonResp.has("_id"))
			_id = jsonResp.get("_id").isJsonPrimitive() ? jsonResp.get("_id").getAsString() : jsonResp.get("_id").toString();
		
		HashMap<String, String> mapUserReport = new HashMap<>();
		mapUserReport.put("_id", _id);
		mapUserReport.put("version", "legacy");
		mapUserReport.put("writer", strWriter);
		mapUserReport.put("ReportData", strReportData);
		// Both fields hold the same text because nothing in the legacy format is rewritten.
		mapUserReport.put("OriginalReportData", strReportData);
		mapUserReport.put("status", "load saved");
		mapUserReport.put("created", "");
		if (jsonResp.has("created") && !jsonResp.get("created").isJsonNull()) {
			String strDate = jsonResp.get("created").getAsString();
			mapUserReport.put("created", JsonUtil.jsondatestr2str(strDate));
		}
		mapUserReport.put("certSignature", "");
		mapUserReport.put("certPem", "");
		mapUserReport.put("SignedData", "");
		mapUserReport.put("signatureEra", "");
		return new LoadedReport(mapUserReport);
	}

	/**
	 * general-report v1 응답 JSON → LoadedReport 변환.
	 * downloadGeneralReport_v1_imp에 위임. report_certification 파싱 포함.
	 */
	public static LoadedReport convertGeneralReport(JsonObject jsonObj) {
		// Public entry point for callers that already hold a general-report JSON object.
		return downloadGeneralReport_v1_imp(jsonObj);
	}
	
	/**
	 * general-report v1 서버 응답 JSON → LoadedReport 변환.
	 * report v1 변환과 같은 구조에 fromIView 값을 추가로 담으며, _id는 담지 않는다.
	 */
	private static LoadedReport downloadGeneralReport_v1_imp(JsonObject jsonResp) {
		// Mirrors downloadReport_v1_imp, including the in-place date rewrites and the
		// pre-conversion snapshot, but stores "fromIView" and leaves "_id" out of the map.
		if (jsonResp == null)
			return null;
		
		JsonObject joReport = null;
		JsonElement jeWriter = null;
		JsonElement jeFromIView = null;
		String originalReportData = null;
		if (jsonResp.has("report") && jsonResp.get("report").isJsonObject()) {
			joReport = jsonResp.get("report").getAsJsonObject();
			
			// 먼저 원본 report_data를 문자열로 보존 + 날짜 변환 적용
			if (joReport.has("report_data") && joReport.get("report_data").isJsonObject()) {
				JsonObject joReportData = joReport.get("report_data").getAsJsonObject();
				
				// 원본 report_data 보존 (날짜 변환 전)
				originalReportData = joReport.toString();
				log.debug("[downloadGeneralReport_v1] 원본 report_data 보존, 길이: {}", originalReportData.length());
				log.trace("[downloadGeneralReport_v1] 원본 report_data:\n{}", originalReportData);
				
				if (joReportData.has("writer"))
					jeWriter = joReportData.get("writer");
				// Kept as the raw element and converted to a boolean only after the report is
				// known to exist.
				if (joReportData.has("fromIView"))
					jeFromIView = joReportData.get("fromIView");
				
				if (joReportData.has("reportDate")) {
					String strDate = joReportData.get("reportDate").getAsString();
					joReportData.addProperty("reportDate", JsonUtil.jsondatestr2str(strDate));
					joReport.add("report_data", joReportData);
					log.trace("reportDate = {}", joReportData.get("reportDate").getAsString());
				}
				
				if (joReportData.has("patient") && 
						joReportData.get("patient").getAsJsonObject().has("studyDate")) {
					JsonObject joPatient = joReportData.get("patient").getAsJsonObject();
					String strDate = joPatient.get("studyDate").getAsString();
					joPatient.addProperty("studyDate", JsonUtil.jsondatestr2str(strDate));
					joReportData.add("patient", joPatient);
					joReport.add("report_data", joReportData);
					log.trace("studyDate = {}", joPatient.get("studyDate").getAsString());
				}
			}
		}
		
		if (joReport == null)
			return null;
		String strWriter = (jeWriter == null) ? "" : jeWriter.getAsString();
		// An absent fromIView counts as false; a value that is not a boolean-compatible primitive
		// makes getAsBoolean throw.
		boolean bFromIView = (jeFromIView != null) && jeFromIView.getAsBoolean();
		
		// No "_id" entry is put into this map.
		HashMap<String, String> mapUserReport = new HashMap<>();
		mapUserReport.put("version", "v1");
		mapUserReport.put("writer", strWriter);
		mapUserReport.put("fromIView", bFromIView ? "true" : "false");
		mapUserReport.put("ReportData", joReport.toString());
		mapUserReport.put("OriginalReportData", originalReportData);
		mapUserReport.put("status", "load saved");
		mapUserReport.put("created", "");
		if (jsonResp.has("created")) {
			String strDate = jsonResp.get("created").getAsString();
			mapUserReport.put("created", JsonUtil.jsondatestr2str(strDate));
		}
		mapUserReport.put("certSignature", "");
		mapUserReport.put("certPem", "");
		mapUserReport.put("SignedData", "");
		mapUserReport.put("signatureEra", "");
		if (jsonResp.has("report_certification")) {
			JsonObject jsoCerti = jsonResp.get("report_certification").getAsJsonObject();
			if (jsoCerti.has("certSignature")) {
				String certSignature = jsoCerti.get("certSignature").getAsString();
				mapUserReport.put("certSignature", certSignature);
			}
			if (jsoCerti.has("certPem")) {
				String certPem = jsoCerti.get("certPem").getAsString();
				mapUserReport.put("certPem", certPem);
			}
			if (jsoCerti.has("signatureEra") && !jsoCerti.get("signatureEra").isJsonNull()) {
				mapUserReport.put("signatureEra", jsoCerti.get("signatureEra").getAsString());
			}
			if (jsoCerti.has("signedData") && !jsoCerti.get("signedData").isJsonNull()) {
				try {
					String signedData = jsoCerti.get("signedData").getAsString();
					if (signedData != null && !signedData.isBlank()) {
						mapUserReport.put("SignedData", signedData);
						log.debug("[downloadLastReport_v1] signedData 로드됨, 길이: {}", signedData.length());
					}
				} catch (Exception e) {
					log.trace("[downloadLastReport_v1] signedData 파싱 실패 (무시): {}", e.getMessage());
				}
			}
		}
		return new LoadedReport(mapUserReport);
	}

	/**
	 * v1 리포트 응답 JSON → LoadedReport 변환.
	 * downloadReport_v1_imp에 위임.
	 */
	public static LoadedReport convertReport(JsonObject jsonObj) {
		// Returns null for null input before delegating.
		if (jsonObj == null)
			return null;
		return downloadReport_v1_imp(jsonObj);
	}
	
	private void initPostMessenger(String strUrlMain, String strUrlSub) {
		// strUrlMain must be at least five characters, or substring throws; only the first five
		// characters, lowercased, choose the scheme branch.
		String strUrlLeft5 = strUrlMain.substring(0, 5); // http: or https
		strUrlLeft5 = strUrlLeft5.toLowerCase();

		log.trace("strUrlMain: {}", strUrlMain);
		
		// Both "http:" and "https" build the same POST messenger; afterwards the login server
		// liveness check runs regardless of the branch taken.
		if (strUrlLeft5.equals("http:")) {
			reportPostMessenger = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrlMain, strUrlSub);
		}
		else if (strUrlLeft5.equals("https")) {
			reportPostMessenger = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrlMain, strUrlSub);
		}
		
		/* 서버 상태 체크 */
		ServerChecker.checkLoginServerAlive();
	}
	
	public JsonObject uploadReport(String strStdInstUid, JsonObject jsoJsonReport, String certSignature, String certPem) {
		// Uploads without signedData.
		return uploadReport(strStdInstUid, jsoJsonReport, certSignature, certPem, null);
	}

	public JsonObject uploadReport(String strStdInstUid, JsonObject jsoJsonReport, String certSignature, String certPem,
			String signedData) {
		// Invalid input returns null without contacting the server, so lastSessionExpired keeps
		// its earlier value.
		if (strStdInstUid == null || strStdInstUid.isEmpty()) {
			log.warn("[Report] 리포트 업로드 실패: StudyInstanceUID 없음");
			return null;
		}
		if (jsoJsonReport == null || !jsoJsonReport.isJsonObject()) {
			log.warn("[Report] 리포트 업로드 실패: 리포트 데이터 없음");
			return null;
		}
		// Saves to the v1 report collection; uploadGeneralReport builds the same body for the
		// general-report endpoint.
		reportPostMessenger.setUrlSub("/v1/report/save-report");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("studyInstanceUID", strStdInstUid);
		jsonReq.add("report", jsoJsonReport);

		JsonObject jsonCerti = new JsonObject();

		// Gson stores a null certSignature or certPem as JSON null, so both keys are always
		// present in report_certification.
		jsonCerti.addProperty("certSignature", certSignature);
		jsonCerti.addProperty("certPem", certPem);
		// The era tag is written only alongside a non-blank signature, so unsigned uploads carry
		// no signatureEra.
		if ((certSignature != null && !certSignature.isBlank())) {
			jsonCerti.addProperty("signatureEra", SIGNATURE_ERA_CURRENT);
		}
		// signedData is optional and is omitted entirely when null or blank.
		if (signedData != null && !signedData.isBlank()) {
			jsonCerti.addProperty("signedData", signedData);
			log.debug("[uploadReport] signedData 저장, 길이: {}", signedData.length());
		}
		jsonReq.add("report_certification", jsonCerti);
		
		APIResult apiResult = requestPostTrackingSession(jsonReq);
		// The failure log includes the session-expired flag just updated by
		// requestPostTrackingSession.
		if (!apiResult.isSuccess()) {
			log.error("uploadReport failed: {} (ErrorType: {}, sessionExpired: {})",
					apiResult.getErrorAsString(), apiResult.getErrorType(), lastSessionExpired);
			return null;
		}

		// On success the caller receives the server's result object; null on any failure.
		return apiResult.getResultAsJsonObject();
	}

	/**
	 * general-report API에 리포트 업로드.
	 * uploadReport와 동일 구조, endpoint만 /v1/general-report/save-report 사용.
	 */
	public JsonObject uploadGeneralReport(String strStdInstUid, JsonObject jsoJsonReport,
			String certSignature, String certPem) {
		// Same as the full overload with no signedData.
		return uploadGeneralReport(strStdInstUid, jsoJsonReport, certSignature, certPem, null);
	}

	public JsonObject uploadGeneralReport(String strStdInstUid, JsonObject jsoJsonReport,
			String certSignature, String certPem, String signedData) {
		if (strStdInstUid == null || strStdInstUid.isEmpty()) {
			log.warn("[Report] 일반 리포트 업로드 실패: StudyInstanceUID 없음");
			return null;
		}
		if (jsoJsonReport == null || !jsoJsonReport.isJsonObject()) {
			log.warn("[Report] 일반 리포트 업로드 실패: 리포트 데이터 없음");
			return null;
		}
		// Only the endpoint differs from uploadReport; the body and the certification rules are
		// identical.
		reportPostMessenger.setUrlSub("/v1/general-report/save-report");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("studyInstanceUID", strStdInstUid);
		jsonReq.add("report", jsoJsonReport);

		JsonObject jsonCerti = new JsonObject();
		jsonCerti.addProperty("certSignature", certSignature);
		jsonCerti.addProperty("certPem", certPem);
		if ((certSignature != null && !certSignature.isBlank())) {
			jsonCerti.addProperty("signatureEra", SIGNATURE_ERA_CURRENT);
		}
		if (signedData != null && !signedData.isBlank()) {
			jsonCerti.addProperty("signedData", signedData);
			log.debug("[uploadGeneralReport] signedData 저장, 길이: {}", signedData.length());
		}
		jsonReq.add("report_certification", jsonCerti);

		APIResult apiResult = requestPostTrackingSession(jsonReq);
		if (!apiResult.isSuccess()) {
			log.error("uploadGeneralReport failed: {} (ErrorType: {})",
					apiResult.getErrorAsString(), apiResult.getErrorType());
			return null;
		}

		return apiResult.getResultAsJsonObject();
	}
	
	/**
	 * Fetches v1 and legacy reports in two separate requests and merges them; the result is never
	 * null, only possibly empty.
	 */
	public List<LoadedReport> downloadReport(String strStdInstUid) {
		log.debug("[Report] 리포트 로드 시작 - StudyInstanceUID={}", strStdInstUid);

		List<LoadedReport> listUserReport = new ArrayList<>();

		// v1 리포트 로드
		List<LoadedReport> listUserReportV1 = downloadReport_v1(strStdInstUid);
		// A null from either source just contributes nothing, so one format can fail while the
		// other still loads.
		if (listUserReportV1 != null) {
			listUserReport.addAll(listUserReportV1);
		}

		// legacy 리포트 로드
		List<LoadedReport> listUserReportLegacy = downloadReport_legacy(strStdInstUid);
		// Legacy reports are appended after v1 ones; the sort below then interleaves them by
		// created.
		if (listUserReportLegacy != null) {
			listUserReport.addAll(listUserReportLegacy);
		}

		// 시간 내림차순 정렬 (최신 리포트가 위에)
		listUserReport.sort(REPORT_COMPARATOR);

		// The list is sorted by REPORT_COMPARATOR at this point: undated reports first, then
		// newest created first.
		log.debug("[Report] 리포트 로드 완료: 총 {}건", listUserReport.size());
		return listUserReport;
	}
	
	/**
	 * Converts the null "nothing found" result into an empty list so callers need no null check.
	 */
	public List<LoadedReport> downloadGeneralReport(String strStdInstUid) {
		List<LoadedReport> listGeneralReport = downloadGeneralReport_v1(strStdInstUid);
		if (listGeneralReport == null)
			return new ArrayList<>();
		listGeneralReport.sort(REPORT_COMPARATOR);
		return listGeneralReport;
	}
	
	/**
	 * Returns the _id, created and writer of each stored report, ordered by parsed created time,
	 * newest first; null when the server gives no result.
	 */
	public List<Map<String, Object>> getReportIdsByStdInstUid(String strStdInstUid) {
		List<Map<String, Object>> reports = new ArrayList<>();
		 
		// This request goes to the meta endpoint, so only report identifiers are returned, not
		// report bodies.
		reportPostMessenger.setUrlSub("/v1/report/load-meta-reports");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		APIResult result = requestPostTrackingSession(jsonReq);
		// No result yields null, unlike an empty array response, which yields an empty list.
		if (!result.hasResult())
			return null;
		
		// 응답 result 배열의 각 요소는 _id, created, writer를 가진다
		JsonArray jsonResult = result.getResultAsJsonArray();
		
		for (JsonElement element : jsonResult) {
			// Each element must be an object holding _id, created and writer; a missing member
			// makes getAsString fail on null and throws out of the method.
			JsonObject obj = element.getAsJsonObject();
		    
		    Map<String, Object> map = new HashMap<>();
		    map.put("_id", obj.get("_id").getAsString());
		    map.put("created", obj.get("created").getAsString()); 	// created 기준 내림차순 정렬을 위해
		    map.put("writer", obj.get("writer").getAsString());
		    
		    reports.add(map);
		}
		
		// created 기준 내림차순 정렬
		reports.sort(Comparator.<Map<String, Object>, LocalDateTime>comparing(
			    m -> DateUtil.parseLocalDateTime((String) m.get("created")).orElse(LocalDateTime.MIN)
			).reversed());
		
		// Entries whose created cannot be parsed map to LocalDateTime.MIN and, after reversal,
		// sort to the end: a parsed "later" date, then an earlier one, then the unparseable
		// entries.
		return reports;
	}
	
	protected List<LoadedReport> downloadReport_v1(String strStdInstUid) {
		// v1 reports go through downloadReport_v1_imp, which converts dates and reads
		// certification data.
		return downloadReportsInternal("/v1/report/load-reports", strStdInstUid, ReportArchiver::downloadReport_v1_imp);
	}
	
	protected List<LoadedReport> downloadReport_legacy(String strStdInstUid) {
		// The legacy endpoint uses downloadReport_legacy_imp, which takes ReportData as a ready
		// string.
		return downloadReportsInternal("/get", strStdInstUid, ReportArchiver::downloadReport_legacy_imp);
	}

	protected List<LoadedReport> downloadGeneralReport_v1(String strStdInstUid) {
		// General v1 reports go through downloadGeneralReport_v1_imp, which adds fromIView and
		// stores no _id.
		return downloadReportsInternal("/v1/general-report/load-reports", strStdInstUid, ReportArchiver::downloadGeneralReport_v1_imp);
	}

	/**
	 * Returns null for missing arguments, false with a message when the server gives no result,
	 * and true otherwise; any result counts as success.
	 */
	public Pair<Boolean, String> deleteReports_v1(String strStdInstUid, String strCreated) {
		if (strStdInstUid == null || strStdInstUid.isEmpty()) {
			log.warn("[Report] 리포트 삭제 실패: StudyInstanceUID 없음");
			return null;
		}
		if (strCreated == null || strCreated.isEmpty()) {
			log.warn("[Report] 리포트 삭제 실패: 생성일시 없음");
			return null;
		}
		// The report to delete is identified by StudyInstanceUID together with its created value.
		reportPostMessenger.setUrlSub("/v1/report/delete-report");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		jsonReq.addProperty("created", strCreated);
		
		APIResult result = requestPostTrackingSession(jsonReq);
		// Success here is judged only by the presence of a result, not by the content of the
		// response.
		if (!result.hasResult())
			return new Pair<Boolean, String>(Boolean.valueOf(false), "Delete reports failed. respone is null");
		
		return new Pair<Boolean, String>(Boolean.valueOf(true), "");
	}

	/**
	 * legacy 서버 리포트 삭제 API 호출 (v1 server-side delete API와 구분).
	 * POST /v1/report/delete-legacy-report (sessionId + StudyInstanceUID, created 미사용).
	 * created 파라미터는 request body에 포함하지 않음.
	 */
	public Pair<Boolean, String> deleteLegacyReport(String strStdInstUid, String strCreated) {
		// The second parameter is accepted but never placed in the request body.
		if (strStdInstUid == null || strStdInstUid.isEmpty()) {
			log.warn("[Report] legacy 리포트 삭제 실패: StudyInstanceUID 없음");
			return null;
		}
		reportPostMessenger.setUrlSub("/v1/report/delete-legacy-report");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);

		APIResult result = requestPostTrackingSession(jsonReq);
		// A 404 status is checked before the body is read and gets its own message, separate from
		// other failures.
		if (result.getHttpStatusCode() == 404) {
			log.warn("[Report] legacy 삭제 API 미배포(404) - 서버 업데이트 필요: uid={}", strStdInstUid);
			return new Pair<Boolean, String>(Boolean.valueOf(false),
					"Legacy delete API not found on server (404). Server update required.");
		}
		// Any other outcome, including a missing body, is decided by parseDeleteLegacyResponse.
		return parseDeleteLegacyResponse(result.getResultObject());
	}

	/**
	 * /v1/report/delete-legacy-report 응답 JsonObject를 파싱하여 Pair<Boolean, String>으로 변환.
	 * 성공 여부는 body의 result 필드로 판정.
	 */
	static Pair<Boolean, String> parseDeleteLegacyResponse(JsonObject body) {
		// Package-private and static so it can be called without a server; returns false with a
		// specific message for each way the body can fail.
		if (body == null)
			return new Pair<Boolean, String>(Boolean.valueOf(false), "Delete legacy report failed. response is null");
		// A null "result" is treated the same as a missing one.
		if (!body.has("result") || body.get("result").isJsonNull())
			return new Pair<Boolean, String>(Boolean.valueOf(false), "Delete legacy report failed. no result field");
		boolean bOk = false;
		// A "result" that is not boolean-compatible, such as an object, ends in a failure pair
		// instead of an exception.
		try {
			bOk = body.get("result").getAsBoolean();
		} catch (Exception e) {
			return new Pair<Boolean, String>(Boolean.valueOf(false), "Delete legacy report failed. invalid result field");
		}
		// Only result == true counts as success; any detail text is ignored then.
		if (bOk)
			return new Pair<Boolean, String>(Boolean.valueOf(true), "");
		String strDetail = "";
		// A detail that cannot be read as a string is dropped, so the generic message is used
		// instead.
		if (body.has("detail") && !body.get("detail").isJsonNull()) {
			try {
				strDetail = body.get("detail").getAsString();
			} catch (Exception e) {
				strDetail = "";
			}
		}
		// A blank detail falls back to the generic text, so a failed pair always carries a
		// non-empty message.
		return new Pair<Boolean, String>(Boolean.valueOf(false), strDetail.isBlank() ? "Delete legacy report failed" : strDetail);
	}

	/**
	 * Same contract as deleteReports_v1, but against the general-report collection.
	 */
	public Pair<Boolean, String> deleteGeneralReports_v1(String strStdInstUid, String strCreated) {
		if (strStdInstUid == null || strStdInstUid.isEmpty()) {
			log.warn("[Report] 일반 리포트 삭제 실패: StudyInstanceUID 없음");
			return null;
		}
		if (strCreated == null || strCreated.isEmpty()) {
			log.warn("[Report] 일반 리포트 삭제 실패: 생성일시 없음");
			return null;
		}
		reportPostMessenger.setUrlSub("/v1/general-report/delete-report");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		jsonReq.addProperty("created", strCreated);

		APIResult result = requestPostTrackingSession(jsonReq);
		// As in deleteReports_v1, any result counts as success.
		if (!result.hasResult())
			return new Pair<Boolean, String>(Boolean.valueOf(false), "Delete reports failed. respone is null");
		return new Pair<Boolean, String>(Boolean.valueOf(true), "");
	}
	
	/**
	 * Returns the single report the server marks as latest, or null when none is given.
	 */
	public LoadedReport downloadLastReport_v1(String strStdInstUid) {
		reportPostMessenger.setUrlSub("/v1/report/load-lastreport");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		APIResult result = requestPostTrackingSession(jsonReq);
		if (!result.hasResult())
			return null;
		JsonArray jsaResult = result.getResultArray();
		// When the result is an array, only its first element is converted, and only if it is an
		// object.
		if (jsaResult != null && !jsaResult.isEmpty() && jsaResult.get(0).isJsonObject()) {
			return downloadReport_v1_imp(jsaResult.get(0).getAsJsonObject());
		}
		// An empty array or a non-object first element falls through to reading the result as a
		// single object.
		JsonObject jsonResp = result.getResultObject();
		if (jsonResp != null)
			return downloadReport_v1_imp(jsonResp);
		return null;
	}
	
	/**
	 * Same lookup as downloadLastReport_v1, using the general-report endpoint and converter.
	 */
	public LoadedReport downloadLastGeneralReport_v1(String strStdInstUid) {
		reportPostMessenger.setUrlSub("/v1/general-report/load-lastreport");
		
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("StudyInstanceUID", strStdInstUid);
		
		APIResult result = requestPostTrackingSession(jsonReq);
		if (!result.hasResult())
			return null;
		JsonArray jsaResult = result.getResultArray();
		if (jsaResult != null && !jsaResult.isEmpty() && jsaResult.get(0).isJsonObject()) {
			return downloadGeneralReport_v1_imp(jsaResult.get(0).getAsJsonObject());
		}
		JsonObject jsonResp = result.getResultObject();
		if (jsonResp != null)
			return downloadGeneralReport_v1_imp(jsonResp);
		return null;
	}
	
	/**
	 * 전달받은 StudyInstanceUID 목록에 대해 존재하는 리포트의 _id 문자열을 반환
	 * 
	 * @param listStrStdInstUid
	 * @return 목록이 비었거나 요청/파싱 실패 시 null
	 */
	public String checkExistReport_v1(List<String> listStrStdInstUid) {
		// Delegates to checkExistReportInternal with the v1 report endpoint; the method name is
		// passed only for the log messages.
		return checkExistReportInternal("/v1/report/exist-report", listStrStdInstUid, "checkExistReport_v1");
	}

	/**
	 * Same as checkExistReport_v1, against the general-report collection.
	 */
	public String checkExistGeneralReport_v1(List<String> listStrStdInstUid) {
		return checkExistReportInternal("/v1/general-report/exist-report", listStrStdInstUid, "checkExistGeneralReport_v1");
	}
	
	
	/**
	 * Reflects the messenger's state after the most recent request made through this archiver.
	 */
	public int getResponseCode() {
		return reportPostMessenger.getResponseCode();
	}
	
	/**
	 * Comes from the shared messenger, so it describes only the latest request.
	 */
	public String getLastError() {
		return reportPostMessenger.getLastError();
	}
	
	
}
