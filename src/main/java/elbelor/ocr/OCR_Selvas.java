/*
 * Sends captured images to an OCR server as one JSON POST per batch and returns one recognised
 * string per image, in input order. The fields addressOCR and ocrapiVersion are read from Config
 * when the instance is created. ocrapiVersion picks the request layout, the endpoint and the
 * response parser: exactly "0" selects v0, and any other value selects v1. Both batch paths run
 * fixSelvasMisread on every result and may store capture images. doOCR4Search_Process then trims
 * each result and may reduce the first one to digits only.
 */
package elbelor.ocr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SELVAS OCR 엔진. AI 서버의 배치 OCR API 에 이미지를 보내 글을 받아온다.
 * ocrapiVersion 으로 엔드포인트 버전(v0/v1)을 분기한다.
 */
public class OCR_Selvas extends OCR_Base
{
	protected static Logger log = LoggerFactory.getLogger(OCR_Selvas.class);
	public OCR_Selvas(){
	}

	String addressOCR = Config.getInstance().getString("common/server/AI/connect");

	/**
	 * Defaults to "1", so the v1 path is used unless the setting is exactly "0".
	 */
	String ocrapiVersion = Config.getInstance().getString("bus/ocr/apiversion","1");

	static String apiOcrV0 = "/ocr/batchedSelvyocr";
	static String apiOcrV1 = "/v1/common/ocr/ocr-batch";

	@Override
	public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage>captured) {
		// Both batch paths can return null (v0 when "result" is missing or empty, v1 when nothing
		// parses), and that becomes an empty list here.
		List<String> batchResult = doOCRBatched(user_id, captured);
		if (null == batchResult) {
			log.warn("[OCR] Selvas batch OCR 결과가 null: user_id={}", user_id);
			return new ArrayList<>();
		}
		List<String> result = new ArrayList<>();
		Config cfg = Config.getInstance();
		// Results are paired with captured by position, so captured.get(idx) relies on the batch
		// having no more entries than captured.
		for (int idx = 0; idx < batchResult.size(); idx++) {
			String strRecogText = batchResult.get(idx);
			strRecogText = trimString(strRecogText);

			// Only the first result can be reduced to digits, and only when mView/ocr/numberonly
			// is true.
			strRecogText = postProcess(strRecogText, (0 == idx));

			if (cfg.getBoolean("mView/ocr/storecapture", false)) {
				if (strRecogText.isBlank()) {
					storeCaptured("selvas(" + strRecogText + ")_doOCR4Search_OCRfailed"
							, strRecogText, source, captured.get(idx), null, null);
				}
				else {
					storeCaptured("selvas(" + strRecogText + ")_doOCR4Search"
							, strRecogText, source, captured.get(idx), null, null);
				}
			}

			result.add(strRecogText);
		}

		return result;
	}
	/**
	 * For example, with bNumberOnly and numberonly both true, "  AB-12 3 " is trimmed to "AB-12 3"
	 * and then reduced to "123". Null or blank input gives "".
	 */
	protected String postProcess(String result, boolean bNumberOnly) {
		if (result == null || result.isBlank())
			return "";

		result = result.trim();
		if (bNumberOnly) {
			if (Config.getInstance().getBoolean("mView/ocr/numberonly", false)) {
				result = result.replaceAll("[^0-9]", "");
			}
		}

		return result;
	}

	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list){
		// compareTo(...) == 0 only matches the exact string "0", so values such as " 0" or "00"
		// take the v1 path.
		if(ocrapiVersion.compareTo("0") == 0)
			return (getStrByBatchedSelvyOcr_v0(list, addressOCR));
		else
			return (getStrByBatchedSelvyOcr_v1(user_id, list, addressOCR));
	}
	@Override
	public boolean checkConnection() {
		if(ocrapiVersion.compareTo("0") == 0) {
			HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcrV0);
			// The connection check uses 1000 ms for both the connect and read timeouts, not the
			// configured OCR timeouts.
			_iPostOcr.setTimeout(1000, 1000);
			return _iPostOcr.checkConnection();
		}
		else {
			HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcrV1);
			_iPostOcr.setTimeout(1000, 1000);
			return _iPostOcr.checkConnection();
		}
	}

	@Override
	public String geturl(){
		return ocrUrl(addressOCR, ocrapiVersion);
	}

	/**
	 *  API 버전(v0/v1)에 맞는 OCR URL 을 만든다.
	 */
	public static String ocrUrl(String baseUrl, String apiVersion) {
		// A null apiVersion fails "0".equals and selects the v1 path.
		String api = "0".equals(apiVersion) ? OCR_Selvas.apiOcrV0 : OCR_Selvas.apiOcrV1;
		return baseUrl + api;
	}

	/**
	 * 맨 앞의 'L'이 빠진 채 'eft'로 읽힌 결과에 'L'을 다시 붙인다.
	 * '['로 시작하는 결과는 괄호 안쪽을 검사하고 괄호는 그대로 둔다.
	 */
	public static String fixSelvasMisread(String ocr) {
		// Null or empty input comes back as is. Input that needs no correction is returned
		// untrimmed; only corrected results are trimmed. Example: " eft 12 " becomes "Left 12".
		if (ocr == null || ocr.isEmpty()) return ocr;
		String trimmed = ocr.trim();

		// "[eft 3]" becomes "[Left 3]", and "[eft" becomes "[Left". For a v1 string such as "[eft
		// 3][X]", innerNoEnd is "eft 3][X", so only the first bracketed segment decides, giving
		// "[Left 3][X]".
		if (trimmed.startsWith("[") && trimmed.length() > 1) {
			String inner = trimmed.substring(1);
			String innerNoEnd = inner.endsWith("]") ? inner.substring(0, inner.length() - 1) : inner;
			if (looksLikeEftMisread(innerNoEnd.trim())) {
				String corrected = "L" + innerNoEnd.trim();
				return inner.endsWith("]") ? "[" + corrected + "]" : "[" + corrected;
			}
			return ocr;
		}

		if (looksLikeEftMisread(trimmed)) {
			return "L" + trimmed;
		}
		return ocr;
	}

	/**
	 * 'eft' 단독이거나 'eft' 뒤에 공백/탭이 바로 이어지는 경우(대소문자 무시)만 보정 대상으로 본다.
	 */
	private static boolean looksLikeEftMisread(String s) {
		if (s == null || s.isEmpty()) return false;

		// "EFT" and "eft 1" match, but "efta" does not.
		if (s.equalsIgnoreCase("eft")) return true;

		// 'eft' 뒤에 공백 없이 바로 이어지는 글자는 보정하지 않는다.
		String lower = s.toLowerCase();
		return lower.startsWith("eft ") || lower.startsWith("eft\t");
	}

	protected static List<String> getStrByBatchedSelvyOcr_v0(List<BufferedImage> list, String address)
	{
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, address, apiOcrV0);
		// Timeouts come from Config, defaulting to 5000 ms for connect and 60000 ms for read.
		int connectTimeoutMs = Config.getInstance().getInt("bus/ocr/timeout/connect", 5000);
		int readTimeoutMs = Config.getInstance().getInt("bus/ocr/timeout/read", 60000);
		_iPostOcr.setTimeout(connectTimeoutMs, readTimeoutMs);

		JsonArray base64List = new JsonArray();
			for (BufferedImage bi:list) {
				// Every image is converted to grayscale before base64 encoding, and the order of
				// imgData follows the order of list.
				bi=ImgProc.convert(bi,BufferedImage.TYPE_BYTE_GRAY);
				base64List.add(ImgProc.bi2str(bi));
			}
			JsonObject jsoRequest = new JsonObject();
			jsoRequest.add("imgData", base64List);
			JsonObject strResponse = _iPostOcr.requestPost(jsoRequest).getResultAsJsonObject();
			log.trace("[OCR] Selvas batch OCR 응답 수신");

			List<String> ret2 = new ArrayList<>();
			// A null response gives an empty list rather than null. When capture storing is on,
			// the first image is stored with the text "NONE".
			if (null == strResponse) {
				if(Config.getInstance().getBoolean("mView/ocr/storecapture", false)) {
					if(!list.isEmpty()){
						storeCaptured("selvas_doOCRBatched_OCRfailed","NONE", null, list.getFirst(), null, null);
					}
				}
				return ret2;
			}

			// A missing or empty "result" array returns null; callers must handle this differently
			// from the empty list returned above.
			JsonArray ret = strResponse.has("result") ? strResponse.get("result").getAsJsonArray() : null;
			if (null == ret || ret.isEmpty()) {
				if(Config.getInstance().getBoolean("mView/ocr/storecapture", false)) {
					if(!list.isEmpty()){
						storeCaptured("selvas_doOCRBatched_OCRfailed","EMPTY", null, list.getFirst(), null, null);
					}
				}
				return null;
			}
			// Entry i of the server result is paired with list.get(i) when capture images are
			// stored.
			for (int i = 0; i < Objects.requireNonNull(ret).size(); i++) {
				String str1 = ret.get(i).getAsString();
				// 'L' 누락 보정 — 바뀐 경우에만 로그를 남긴다.
				String corrected = fixSelvasMisread(str1);
				if (!java.util.Objects.equals(corrected, str1)) {
					log.info("[OCR] Selvas misread 보정: '{}' → '{}'", str1, corrected);
					str1 = corrected;
				}
				if(Config.getInstance().getBoolean("mView/ocr/storecapture", false))
					storeCaptured("selvas_doOCRBatched",str1, null, list.get(i), null, null);
				ret2.add(str1);
			}
			return ret2;
	}

	static class SelvyOcrV1 {
		/**
		 * Builds the v1 request body: image_count is list.size(), and each image is sent grayscale
		 * with its position as index, its height as columns and its width as rows. The asserts run
		 * only when the JVM enables assertions.
		 */
		static JsonObject request(String user_id, List<BufferedImage> list) {
			assert(null != user_id);
			assert(!user_id.isBlank());
			JsonObject jsoRequest = new JsonObject();
			jsoRequest.addProperty("user_id", user_id);
			String client_version = Config.getInstance().getVersion();
			jsoRequest.addProperty("client_version", client_version);
			int image_count = list.size();
			jsoRequest.addProperty("image_count", image_count);
			JsonArray jsaImageList = new JsonArray();
			jsoRequest.add("image_list", jsaImageList);
			for (int n = 0; n < list.size(); n++) {
				BufferedImage bi = list.get(n);
				bi = ImgProc.convert(bi,BufferedImage.TYPE_BYTE_GRAY);
				String bistr = ImgProc.bi2str(bi);
				JsonObject jsoImageItem = new JsonObject();
				jsoImageItem.addProperty("check_character", false);
				jsoImageItem.addProperty("index", n);
				jsoImageItem.addProperty("columns", bi.getHeight());
				jsoImageItem.addProperty("rows", bi.getWidth());
				jsoImageItem.addProperty("image_type", "ConvertToGray");
				jsoImageItem.addProperty("image_data", bistr);
				jsaImageList.add(jsoImageItem);
			}
			return jsoRequest;
		}
		static List<String> response(JsonObject jsoResponse) {
//==========================
// OCR Response Body Packing
//==========================
//{
//	'results': [
//		{
//			'index': 0,
//			'results': [
//				{
//					'ocr_index': 0,
//					'result': {
//						'txt': 'ABCDE-12345'
//					}
//				},
//				{
//					'ocr_index': 1,
//					'result': {
//						'txt': '45678FGHIJ'
//					}
//				}
//			]
//		}
//	]
//}

			List<String> result = new ArrayList<>();
			// A null response or one without "results" gives an empty list, which
			// getStrByBatchedSelvyOcr_v1 turns into null.
			if(null == jsoResponse || !jsoResponse.has("results"))
				return result;
			JsonArray jsaResultList = jsoResponse.get("results").getAsJsonArray();
			for (int n = 0; n < jsaResultList.size(); n++) {
				JsonObject jsoResultOne = jsaResultList.get(n).getAsJsonObject();
				// An outer item that has no usable "results" array, or an empty one, adds "" so
				// the output keeps one entry per outer item.
				if(null == jsoResultOne || !jsoResultOne.has("results")) {
					result.add("");
					continue;
				}
				JsonElement jseResult = jsoResultOne.get("results");
				if(!jseResult.isJsonArray() || jsoResultOne.get("results").getAsJsonArray().isJsonNull()) {
					result.add("");
					continue;
				}
				if(jsoResultOne.get("results").getAsJsonArray().isEmpty()) {
					result.add("");
					continue;
				}

				assert(!jsoResultOne.has("index") || n == jsoResultOne.get("index").getAsInt());
				JsonArray jsaResultValue = jsoResultOne.get("results").getAsJsonArray();
				StringBuilder sb = new StringBuilder();
				// Each "txt" is wrapped in brackets and appended. For the example layout above,
				// the output is "[ABCDE-12345][45678FGHIJ]". Entries without "result" or "txt" add
				// nothing, so an item whose entries all lack them yields "".
				for (int m = 0; m < jsaResultValue.size(); m++) {
					JsonObject jsoOcrOne = jsaResultValue.get(m).getAsJsonObject();
					assert(!jsoOcrOne.has("ocr_index") || m == jsoOcrOne.get("ocr_index").getAsInt());
					if (jsoOcrOne.has("result")) {
						JsonObject jsoOcrResult = jsoOcrOne.get("result").getAsJsonObject();
						if (jsoOcrResult.has("txt")) {
							String strOcrResult = jsoOcrResult.get("txt").getAsString();
							sb.append("[").append(strOcrResult).append("]");
						}
					}
				}
				result.add(sb.toString());
			}
			assert(jsaResultList.size() == result.size());
			return result;
		}
	}

	protected static List<String> getStrByBatchedSelvyOcr_v1(String user_id, List<BufferedImage> list, String address)
	{
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, address, apiOcrV1);

		JsonObject jsoRequest = SelvyOcrV1.request(user_id, list);
		JsonObject jsoResponse = _iPostOcr.requestPost(jsoRequest).getResultAsJsonObject();

		List<String> result = SelvyOcrV1.response(jsoResponse);
		// An empty parse returns null, which doOCR4Search_Process turns into an empty list.
		if(result == null || result.isEmpty())
			return null;
		// 'L' 누락 보정 — 배치 단위로 한 곳에서 처리.
		for (int n = 0; n < result.size(); n++) {
			String corrected = fixSelvasMisread(result.get(n));
			if (!java.util.Objects.equals(corrected, result.get(n))) {
				log.info("[OCR] SelvasV1 misread 보정: '{}' → '{}'", result.get(n), corrected);
				result.set(n, corrected);
			}
		}
		if(Config.getInstance().getBoolean("mView/ocr/storecapture", false)) {
			for (int n = 0; n < result.size(); n++) {
				// Result n is stored with list.get(n), so this pairing depends on the response
				// having no more items than images.
				storeCaptured("selvas(" + result.get(n) + ")_doOCRBatched", result.get(n), null, list.get(n), null, null);
			}
		}
		return result;
	}

}
