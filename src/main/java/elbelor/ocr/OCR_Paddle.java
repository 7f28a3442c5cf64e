package elbelor.ocr;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.net.APIResult;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paddle OCR engine: each image goes to the /ocr endpoint as its own POST with an "image_base64"
 * field, and the text comes back in "raw_text".
 */
public class OCR_Paddle extends OCR_Base
{
	protected static Logger log = LoggerFactory.getLogger(OCR_Paddle.class);

	/**
	 *  단문 연결 확인(checkConnection) 용 타임아웃 (ms).
	 */
	private static final int PADDLE_CHECK_CONNECT_TIMEOUT_MS = 3000;
	private static final int PADDLE_CHECK_READ_TIMEOUT_MS = 1000;

	/**
	 *  실제 OCR 요청 용 타임아웃 (ms).
	 */
	private static final int PADDLE_OCR_CONNECT_TIMEOUT_MS = 3000;
	private static final int PADDLE_OCR_READ_TIMEOUT_MS = 5000;

	/**
	 * The server address is read from Config once, when the instance is created.
	 */
	String addressOCR = Config.getInstance().getString("common/server/OCR/paddle/connect");

	static final String API_OCR = "/ocr";
	String apiOcr = API_OCR;

	/**
	 *  서버 주소에 /ocr 엔드포인트를 붙인 URL 을 만든다.
	 */
	public static String ocrUrl(String baseUrl) {
		return baseUrl + API_OCR;
	}

	/**
	 *  진단 요청(testRequest) 결과의 분류.
	 */
	public enum TestKind {
		/** 서버가 글자를 정상적으로 반환했다. */
		SUCCESS,
		/** 서버는 응답했으나 인식할 글이 없었다(빈 응답·JSON 해석 실패 포함). */
		EMPTY_RESULT,
		/** 서버가 2xx 외의 코드를 반환했다. */
		HTTP_ERROR,
		/** 그 밖의 입출력 오류로 요청이 중단됐다. */
		DISCONNECTED,
		/** connect/read timeout 초과. */
		TIMEOUT,
		/** 서버에 도달하지 못했다(connection refused / host unreachable / 잘못된 주소 / SSL 오류 등). */
		REFUSED
	}

	/**
	 *  진단 요청 결과.
	 *
	 *  {@code httpCode}: HTTP 응답 코드 — 네트워크 계층 실패면 0.
	 *  {@code text}: 응답에서 뽑은 {@code raw_text} 값(trim), 실패 분류면 {@code ""}.
	 *  {@code elapsedMs}: 요청이 끝날 때까지 걸린 경과 시간(ms).
	 */
	public record TestResult(TestKind kind, String text, int httpCode, long elapsedMs) {}

	/**
	 *  진단용 테스트 이미지에 그리는 숫자 텍스트.
	 */
	public static final String TEST_DIGITS = "12345";

	/**
	 *  흰 바탕에 {@link #TEST_DIGITS} 를 검은 글씨로 그린 진단용 이미지를 만든다.
	 */
	public static BufferedImage testImage() {
		// At 240x64, a 40pt bold font drawn on baseline y=48 with an x margin of 20 fits the five
		// digits inside the image.
		BufferedImage img = new BufferedImage(240, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.setColor(Color.BLACK);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
			g.drawString(TEST_DIGITS, 20, 48);
		} finally {
			// The graphics context is released even if drawing throws.
			g.dispose();
		}
		return img;
	}

	public static TestResult testRequest(String baseUrl, BufferedImage image)
	{
		// This pairs the short check connect timeout (3000 ms) with the longer OCR read timeout
		// (5000 ms).
		return testRequest(baseUrl, image, PADDLE_CHECK_CONNECT_TIMEOUT_MS, PADDLE_OCR_READ_TIMEOUT_MS);
	}

	/**
	 *  connect/read timeout을 직접 지정할 수 있는 변형.
	 *
	 *  - connectTimeoutMs: TCP 연결까지 허용할 시간.
	 *  - readTimeoutMs: 연결 성공 후 응답을 기다리는 시간.
	 */
	static TestResult testRequest(String baseUrl, BufferedImage image, int connectTimeoutMs, int readTimeoutMs)
	{
		long t0 = System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			String normalized = baseUrl.trim().replaceAll("/+$", "");
			// A malformed or non-absolute address throws IllegalArgumentException or
			// MalformedURLException here, and both are classified as REFUSED.
			URL url = URI.create(ocrUrl(normalized)).toURL();
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(connectTimeoutMs);
			conn.setReadTimeout(readTimeoutMs);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			JsonObject request = new JsonObject();
			request.addProperty("image_base64", ImgProc.bi2str(image));
			byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body);
			}

			int code = conn.getResponseCode();
			// Any code outside 200..299 returns HTTP_ERROR with the code kept and the body never
			// read.
			if (code < 200 || code >= 300) {
				long elapsed = System.currentTimeMillis() - t0;
				return new TestResult(TestKind.HTTP_ERROR, "", code, elapsed);
			}

			String resp;
			try (InputStream is = conn.getInputStream()) {
				resp = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
			// JSON 이 아니거나 기대한 형태가 아니면 EMPTY_RESULT 로 분류한다.
			String text = "";
			// A RuntimeException is caught here, so a non-JSON body, a non-object root, or a
			// non-string "raw_text" ends as EMPTY_RESULT instead of failing.
			try {
				JsonObject jsoResponse = JsonParser.parseString(resp).getAsJsonObject();
				text = parseSingleResponse(jsoResponse).trim();
			} catch (RuntimeException e) {
				log.debug("[OCR-TEST] 응답 해석 실패: {}", e.getClass().getSimpleName());
			}
			long elapsed = System.currentTimeMillis() - t0;
			boolean readable = !text.isEmpty();
			return new TestResult(readable ? TestKind.SUCCESS : TestKind.EMPTY_RESULT, text, code, elapsed);
		} catch (SocketTimeoutException e) {
			long elapsed = System.currentTimeMillis() - t0;
			return new TestResult(TestKind.TIMEOUT, "", 0, elapsed);
		} catch (ConnectException | NoRouteToHostException | UnknownHostException
				| IllegalArgumentException | MalformedURLException | SSLException e) {
			long elapsed = System.currentTimeMillis() - t0;
			return new TestResult(TestKind.REFUSED, "", 0, elapsed);
		} catch (IOException e) {
			// 위 분류에 해당하지 않는 입출력 오류
			long elapsed = System.currentTimeMillis() - t0;
			return new TestResult(TestKind.DISCONNECTED, "", 0, elapsed);
		} finally {
			// The connection is dropped on every path, including early returns.
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * @param user_id 사용자 식별. Paddle 요청에는 사용하지 않는다.
	 * @param source 검색 대상 source 이미지. 캡처 저장 시 함께 저장한다.
	 */
	@Override
	public List<String> doOCR4Search_Process(String user_id, BufferedImage source, List<BufferedImage> captured) {
		Config cfg = Config.getInstance();

		List<String> result = new ArrayList<>();
		// 이미지 1장당 단일 요청을 보내고 결과를 리스트로 묶어 반환한다.
		for (BufferedImage capturedBI : captured) {
			// A null image, or an interrupted thread, still adds "" so result indexes stay aligned
			// with captured. After an interrupt, every remaining entry is "".
			if (capturedBI == null || Thread.currentThread().isInterrupted()) {
				result.add("");
				continue;
			}

			String strRecogText = "";
			try {
				// A failure on one image is logged and becomes "", so the remaining images are
				// still processed.
				strRecogText = process(capturedBI);
			}
			catch (Exception e) {
				log.warn("[OCR] Paddle OCR 처리 실패", e);
			}

			// This compares object identity, so the number-only filter applies to the first image
			// and to any later entry that is the same object.
			strRecogText = postProcess(strRecogText, (capturedBI == captured.getFirst()));

			if (cfg.getBoolean("mView/ocr/storecapture", false)) {
				if (strRecogText.isBlank()) {
					storeCaptured("paddleOCR(" + strRecogText + ")_doOCR4Search_OCRfailed"
							, strRecogText, source, capturedBI, null, null);
				}
				else {
					storeCaptured("paddleOCR(" + strRecogText + ")_doOCR4Search"
							, strRecogText, source, capturedBI, null, null);
				}
			}

			result.add(strRecogText);
		}

		return result;
	}

	/**
	 * Sends one image per call. It returns "" when the response is null or has no usable
	 * "raw_text". Exceptions propagate to the caller.
	 */
	protected String process(BufferedImage img) throws Exception {
		log.debug("[OCR] Paddle OCR 처리 시작 (url={})", this.geturl());

		HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
		_iPostOcr.setTimeout(PADDLE_OCR_CONNECT_TIMEOUT_MS, PADDLE_OCR_READ_TIMEOUT_MS);

		String strResponse = null;
		String img_b64 = ImgProc.bi2str(img);

		JsonObject request = new JsonObject();
		request.addProperty("image_base64", img_b64);

		APIResult response = _iPostOcr.requestPost(request);
		log.debug("[OCR] Paddle OCR 응답 수신 (길이={})", response != null ? response.toString().length() : 0);

		strResponse = parseSingleResponse(response == null ? null : response.getResultAsJsonObject());
		if (strResponse.isEmpty()) {
			log.warn("[OCR] Paddle OCR 응답이 비어있거나 인식 불가. statusCode={}", _iPostOcr.getResponseCode());
		}
		return strResponse;
	}

	/**
	 * 응답의 {@code raw_text} 필드를 읽는다. 없거나 null 이면 빈 문자열.
	 */
	protected static String parseSingleResponse(JsonObject result) {
		// A null result, a missing "raw_text" or a JSON null all give "". A non-primitive
		// "raw_text" makes getAsString throw.
		if (result == null) return "";

		if (result.has("raw_text") && !result.get("raw_text").isJsonNull()) {
			return result.get("raw_text").getAsString();
		}
		return "";
	}

	/**
	 * Blank input gives "". Otherwise the text is trimmed, and digits are kept only when
	 * bNumberOnly and the numberonly config are both true. Example: " AB-123 " becomes "123", and
	 * "AB" becomes "".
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

	/**
	 * 배치 OCR 진입점. Paddle 서버는 배치를 지원하지 않으므로 이미지별로 process()를
	 * 순차 호출해 결과 리스트를 돌려준다.
	 */
	@Override
	public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
		List<String> result = new ArrayList<>();
		if (list == null || list.isEmpty()) {
			log.warn("[OCR] Paddle batch OCR 건너뜀 — 입력 이미지 목록이 null 또는 비어있음");
			return result;
		}

		log.debug("[OCR] Paddle batch OCR — {}장 이미지 순차 처리 (배치 미지원)", list.size());
		// Unlike doOCR4Search_Process, there is no interrupt check and no number-only filter.
		// Every input still yields exactly one entry, in order.
		for (int idx = 0; idx < list.size(); idx++) {
			BufferedImage img = list.get(idx);

			String strRecogText = "";
			try {
				strRecogText = process(img);
			}
			catch (Exception e) {
				log.warn("[OCR] Paddle batch OCR 처리 실패 (idx={})", idx, e);
			}
			strRecogText = trimString(strRecogText);

			if (Config.getInstance().getBoolean("mView/ocr/storecapture", false)) {
				if (strRecogText.isBlank()) {
					storeCaptured("paddleOCR(" + strRecogText + ")_doOCRBatched_OCRfailed"
							, strRecogText, null, img, null, null);
				}
				else {
					storeCaptured("paddleOCR(" + strRecogText + ")_doOCRBatched"
							, strRecogText, null, img, null, null);
				}
			}

			result.add(strRecogText);
		}

		return result;
	}

	@Override
	public boolean checkConnection() {
		HttpPostMessenger _iPostOcr = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, addressOCR, apiOcr);
		// 연결 확인은 짧은 timeout 으로 빠르게 끝낸다.
		_iPostOcr.setTimeout(PADDLE_CHECK_CONNECT_TIMEOUT_MS, PADDLE_CHECK_READ_TIMEOUT_MS);
		// The read timeout here is 1000 ms, shorter than the 5000 ms used for OCR requests.
		return _iPostOcr.checkConnection();
	}

	@Override
	public String geturl(){
		return ocrUrl(addressOCR);
	}
}
