package elbelor.net;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.StringJoiner;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.mod.SessionExpirationHandler;
import elbelor.util.core.JsonUtil;
import elbelor.util.system.MultipartBodyBuilder;

import org.json.simple.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPostMessenger {

	/**
	 * Only requestPost uses this. The multipart path always sends POST, and checkConnection always
	 * sends HEAD.
	 */
	public enum MethodType {
		POST,
		GET,
		PUT,
		DELETE
	}
	
	public static final int CONNECT_TIMEOUT_MS = 3000;	// connection timeout (ms)
	public static final int READ_TIMEOUT_MS = 3000;		// response timeout (ms)

	protected static Logger log = LoggerFactory.getLogger(HttpPostMessenger.class);

	// java.net.http.HttpClient — 기본 connect timeout 용 static 공유 client
	private static final int DEFAULT_HTTP_CLIENT_CONNECT_TIMEOUT_MS = 10_000;
	private static final HttpClient DEFAULT_HTTP_CLIENT = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1)
			.connectTimeout(Duration.ofMillis(DEFAULT_HTTP_CLIENT_CONNECT_TIMEOUT_MS))
			.build();
	
	private String urlMain = "";
	private String urlSub = "";
	private int connectTimeoutMs = CONNECT_TIMEOUT_MS; // connection timeout (ms)
	private int readTimeoutMs = READ_TIMEOUT_MS; // response timeout (ms)

	private MethodType methodType = MethodType.POST;
	
	private int responseCode = 0;
	private String lastError = "";

	// -- 세션만료 처리 옵션 --
	private boolean suppressSessionExpiration = false;

	/** 에러 body 상한 (4KB) */
	private static final int MAX_ERROR_BODY_LENGTH = 4096;

	/**
	 * 생성자
	 * @param type HttpPost 전송 명령 enum
	 * @param strUrlMain URL 앞부분(main)
	 * @param strUrlSub URL 뒷부분(sub)
	 */
	public HttpPostMessenger(MethodType type, String strUrlMain, String strUrlSub) {
		methodType = type;	// REST API PUT,GET,DELETE,POST
		setUrl(strUrlMain, strUrlSub);
	}
	
	public void setUrl(String strUrlMain, String strUrlSub) {
		setUrlMain(strUrlMain);
		setUrlSub(strUrlSub);
	}
	
	/**
	 * urlMain + "/" + urlSub 합성 결과 리턴
	 * @return urlMain + "/" + urlSub
	 */
	public String getUrl()
	{

		if ((getUrlMain().isBlank()) || (getUrlSub().isBlank())) {
			return getUrlMain() + getUrlSub(); 
		} else {
			return getUrlMain() + "/" + getUrlSub(); 
		}
	}
	
	// urlMain
	public String getUrlMain()
	{
		return urlMain;
	}	
	
	public void setUrlMain(String strUrl)
	{
		if (strUrl == null || strUrl.isBlank()) {
			urlMain = "";
			return;
		}
		
		// begin에 /가 있으면 제거
		if (strUrl.startsWith("/")) {
			strUrl = strUrl.substring(1);
		}			
		
		// end에 /가 있으면 제거
		if (strUrl.endsWith("/")) {
			strUrl = strUrl.substring(0, strUrl.length() - 1);
		}			
		
		urlMain = strUrl;
	}
	
	// urlSub
	public String getUrlSub()
	{
		return urlSub;
	}
	
	public void setUrlSub(String strUrl)
	{
		if (strUrl == null || strUrl.isBlank()) {
			urlSub = "";
			return;
		}
		
		// begin에 /가 있으면 제거
		if (strUrl.startsWith("/")) {
			strUrl = strUrl.substring(1);
		}

		// end에 /가 있으면 제거
		if (strUrl.endsWith("/")) {
			strUrl = strUrl.substring(0, strUrl.length() - 1);
		}

		urlSub = strUrl;
	}
	
	/**
	 * 통신 timeout 설정
	 * @param connectTimeoutMs connection TIMEOUT (ms)
	 * @param readTimeoutMs response TIMEOUT (ms)
	 */
	public void setTimeout(int connectTimeoutMs, int readTimeoutMs) {
		this.connectTimeoutMs = connectTimeoutMs;
		this.readTimeoutMs = readTimeoutMs;
	}


	/**
	 * true로 설정하면 401 세션만료 응답에서 SessionExpirationHandler를 호출하지 않는다.
	 *
	 * @param suppress true면 세션만료 감지 알림 억제
	 * @return this (메서드 체이닝 지원)
	 */
	public HttpPostMessenger setSuppressSessionExpiration(boolean suppress) {
		this.suppressSessionExpiration = suppress;
		return this;
	}

	/**
	 * 세션만료 알림을 트리거할지 여부 결정.
	 * responseCode==401 && loginReportServer==true && sessionExpiredMessage==true
	 * 이고 suppressSessionExpiration==false 일 때에만 true.
	 *
	 * @param responseCode HTTP 응답 코드
	 * @param loginReportServer 로그인보고서버 여부
	 * @param sessionExpiredMessage 본문이 세션만료 메시지인지 여부
	 * @param suppressSessionExpiration 세션만료 알림 억제 여부
	 * @return 알림을 트리거해야 하면 true, 억제(suppress)해야 하면 false
	 */
	public static boolean shouldNotifySessionExpired(int responseCode, boolean loginReportServer,
			boolean sessionExpiredMessage, boolean suppressSessionExpiration) {
		return responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
				&& loginReportServer
				&& sessionExpiredMessage
				&& !suppressSessionExpiration;
	}

	/**
	 * 401(Unauthorized) 응답에서 서버가 세션 만료를 알렸는지 판단하고 처리한다.
	 *
	 * <p>로그인 보고 서버의 401 응답이고 본문이 세션만료 메시지이면 result에 서버 세션만료를 표시한다.
	 * suppressSessionExpiration이 false이면 SessionExpirationHandler에도 알린다.
	 *
	 * @param result 응답 결과
	 * @param errBody 읽은 에러 응답 본문
	 */
	private void handleUnauthorizedSessionSignal(APIResult result, String errBody) {
		boolean isLoginReport = isLoginReportServer();
		boolean isExpiredMsg = APIResult.isSessionExpiredMessage(errBody);

		// The result is marked as server-expired whenever these three conditions hold. Suppression
		// only skips the handler call below.
		if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && isLoginReport && isExpiredMsg) {
			result.setSessionExpiredByServer(true);
			// Inside this block only suppressSessionExpiration can still make this false.
			if (shouldNotifySessionExpired(responseCode, isLoginReport, isExpiredMsg, suppressSessionExpiration)) {
				SessionExpirationHandler.getInstance().handleSessionExpired(getUrl());
			} else {
				log.debug("세션만료 감지 억제됨(의도적 삭제 경로) - URL: {}", getUrl());
			}
		}
	}

	public MethodType getmethodType()
	{
		return methodType;
	}	
	
	public void setmethodType(MethodType methodType)
	{
		this.methodType = methodType;
	}
	
	/**
	 * POST HTTP(s) URL로 DATA 전송 : images 파트 사용
	 * @param imgs 전송할 이미지 목록
	 * @return response
	 */
	public synchronized APIResult requestPostImages(List<BufferedImage> imgs) {
		return doMultipartPost(imgs, "images");
	}

	/**
	 * POST HTTP(s) URL로 DATA 전송 : files 파트 사용
	 * @param imgs 전송할 이미지 목록
	 * @return response
	 */
	public synchronized APIResult requestPostFiles(List<BufferedImage> imgs) {
		return doMultipartPost(imgs, "files");
	}

	/**
	 * 멀티파트 POST 공통 처리
	 * @param imgs 전송할 이미지 목록
	 * @param partName 이미지 파트 이름 ("images" 또는 "files")
	 * @return response
	 */
	private APIResult doMultipartPost(List<BufferedImage> imgs, String partName) {

		APIResult result = new APIResult(getUrl());
		// A null or empty list returns an error result without contacting the server, and no HTTP
		// status is set.
		if (imgs == null || imgs.isEmpty())
		{
			log.warn("response is blank (URL : {}, request : empty)", this.getUrl());
			result.appendResponse("error", String.format("URL : %s, request : empty", this.getUrl()));
			return result;
		}

		// 1.전송형식 변환 : BufferedImage -> byte[]
		List<byte[]> imgdatas = null;
		try {
			imgdatas = ImgProc.BufferedImagesToBytes(imgs);
		} catch (Exception e) {
			log.warn("response is blank (URL : {}, request : BufferedImagesToBytes failed)", this.getUrl());
			result.appendResponse("error", String.format("URL : %s, request : BufferedImagesToBytes failed", this.getUrl()));
			return result;
		}

		// 2.MetaData 추가
		JSONArray metadatas = ImgProc.getImagesMetaData(imgs); 

		// 3.multipartBody 생성
		MultipartBodyBuilder multipartBody = new MultipartBodyBuilder();

		// 4.MultiPart 문자열 추가
		try {
			multipartBody.addPart("metaData", metadatas.toJSONString());		
		} catch (Exception e) {
			log.warn("response is blank (URL : {}, request : multipartBody add metadata failed)", this.getUrl());
			result.appendResponse("error", String.format("URL : %s, request : multipartBody add metadata failed", this.getUrl()));
			return result;
		}

		// 5.Multipart Binary 추가
		for (int i = 0; i < imgdatas.size(); i++) {
			try {
				byte[] imageBytes = imgdatas.get(i);
				multipartBody.addPart(partName, imageBytes, "image" + (i + 1) + ".png", "image/png");
			} catch (Exception e) {
				log.warn("response is blank (URL : {}, request : multipartBody add {} failed)", this.getUrl(), partName);
				result.appendResponse("error", String.format("URL : %s, request : multipartBody add %s failed", this.getUrl(), partName));
				return result;
			}
		}
		imgdatas = null;
		try {
			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
					.uri(URI.create(getUrl()))
					.header("Content-Type", "multipart/form-data; boundary=" + multipartBody.getBoundary())
					.POST(multipartBody.build());
			// setTimeout(0) 호출 시 readTimeout 미설정(무제한 대기)
			if (readTimeoutMs != 0) requestBuilder.timeout(Duration.ofMillis(readTimeoutMs));
			HttpRequest request = requestBuilder.build();

			HttpClient httpClient = getOrCreateHttpClient();
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

			responseCode = response.statusCode();
			result.setHttpStatusCode(responseCode);

			if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
				// 2xx -> 성공
				result.appendResponse("result", response.body());
				result.setErrorType(APIResult.ErrorType.SUCCESS);
				// A success clears lastError, so it holds a message only if the latest request
				// failed.
				lastError = "";
			} else if (responseCode >= 400 && responseCode < 500) {
				// 4xx -> 클라이언트 오류
				String errBody = truncateErrorBody(response.body());
				String errMessage = String.format("서버 요청 오류 (HTTP %d) - URL: %s", responseCode, getUrl());

				result.setErrorType(APIResult.ErrorType.SERVER_ERROR);
				result.setErrorBody(errBody);
				result.appendResponse("error", errMessage);
				lastError = errMessage;
				log.warn(errMessage);
				if (!errBody.isEmpty()) {
					log.warn("HTTP 응답 << body={}", errBody);
				}
				handleUnauthorizedSessionSignal(result, errBody);
			} else if (responseCode >= 500) {
				// 5xx -> 서버 내부 오류
				String errBody = truncateErrorBody(response.body());
				String errMessage = String.format("서버 내부 오류 (HTTP %d) - URL: %s", responseCode, getUrl());

				result.setErrorType(APIResult.ErrorType.SERVER_ERROR);
				result.setErrorBody(errBody);
				result.appendResponse("error", errMessage);
				lastError = errMessage;
				log.error(errMessage);
				if (!errBody.isEmpty()) {
					log.error("HTTP 응답 << body={}", errBody);
				}
			} else {
				// 기타 (3xx 등)
				String errMessage = String.format("예상치 못한 HTTP 응답 코드 %d - URL: %s", responseCode, getUrl());
				result.setErrorType(APIResult.ErrorType.UNKNOWN_ERROR);
				result.setErrorBody(truncateErrorBody(response.body()));
				result.appendResponse("error", errMessage);
				lastError = errMessage;
				log.warn(errMessage);
			}

		} catch (InterruptedException e) {
			// Set the interrupt status again so callers can still see the interruption.
			Thread.currentThread().interrupt();
			String errMessage = String.format("요청이 중단됨 - URL: %s", getUrl());
			result.setErrorType(APIResult.ErrorType.UNKNOWN_ERROR);
			result.appendResponse("error", errMessage);
			lastError = errMessage;
			log.warn(errMessage, e);
		} catch (HttpTimeoutException e) {
			String errMessage = String.format("서버 응답 시간 초과 (connect=%dms, read=%dms) - URL: %s",
					connectTimeoutMs, readTimeoutMs, getUrl());
			result.setErrorType(APIResult.ErrorType.TIMEOUT_ERROR);
			result.appendResponse("error", errMessage);
			lastError = errMessage;
			log.error(errMessage, e);
		} catch (ConnectException e) {
			String errMessage = String.format("서버 연결 실패 (네트워크 오류) - URL: %s, 원인: %s", getUrl(), e.getMessage());
			result.setErrorType(APIResult.ErrorType.NETWORK_ERROR);
			result.appendResponse("error", errMessage);
			lastError = errMessage;
			log.error(errMessage, e);
		} catch (IOException e) {
			String errMessage = String.format("데이터 전송 중 I/O 오류 - URL: %s, 원인: %s", getUrl(), e.getMessage());
			result.setErrorType(APIResult.ErrorType.NETWORK_ERROR);
			result.appendResponse("error", errMessage);
			lastError = errMessage;
			log.error(errMessage, e);
		} catch (Exception e) {
			String errMessage = String.format("서버 요청 중 알 수 없는 오류 - URL: %s, 원인: %s", getUrl(), e.getMessage());
			result.setErrorType(APIResult.ErrorType.UNKNOWN_ERROR);
			result.appendResponse("error", errMessage);
			lastError = errMessage;
			log.error(errMessage, e);
		}

		return result;
	}
	
	@Override
	public String toString()
	{
        StringJoiner sj = new StringJoiner(", ");
        sj.add(urlMain);
        sj.add(urlSub);
        sj.add("connectTimeoutMs:" + connectTimeoutMs);
        sj.add("readTimeoutMs:" + readTimeoutMs);
        
        return sj.toString();
	}

	/**
	 * 단일 URL로 HttpURLConnection 생성.
	 */
	private HttpURLConnection openConnection(String urlStr) throws Exception {
		URL url = new URI(urlStr).toURL();
		return (HttpURLConnection)url.openConnection();
	}

	/**
	 * Main-URL로 서버 연결 상태 일시적 확인
	 * @return 관리서버 연결 성공 여부
	 */
	public synchronized boolean checkConnection() {
		HttpURLConnection conn = null;
		try
		{
			// Only the main URL is probed, never the sub path.
			conn = openConnection(getUrlMain());
			conn.setRequestMethod("HEAD");
			if (connectTimeoutMs != 0) conn.setConnectTimeout(connectTimeoutMs);
			if (readTimeoutMs != 0) conn.setReadTimeout(readTimeoutMs);

			// 405 also counts as reachable, because the server answered but does not accept HEAD.
			// Redirects and all other codes return false.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_BAD_METHOD)
			{
				log.debug("[Net] 연결 확인 OK: url={}, responseCode={}", getUrlMain(), conn.getResponseCode());
				return true;
			}
			else
			{
				log.warn("[Net] 연결 확인 실패: url={}, responseCode={}", getUrlMain(), conn.getResponseCode());
			}
		} catch (Exception e) {
			log.error("[Net] 연결 확인 오류: url={}", getUrlMain(), e);
			return false;	
		} finally {
			 if (conn != null) conn.disconnect();
		}

		return false;
	}

	/**
	 * POST HTTP(s) URL로 DATA 전송
	 * @param jsoObj 전송할 메시지 JSONObject
	 * @return response
	 */
	public synchronized APIResult requestPost(JsonObject jsoObj) {
		APIResult result = new APIResult(getUrl());

		HttpURLConnection conn = null;
		try
		{
			conn = openConnection(getUrl());

			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setDoOutput(methodType != MethodType.GET);
			conn.setDoInput(true);
			// A null methodType fails here with NullPointerException, which the last catch reports
			// as UNKNOWN_ERROR.
			conn.setRequestMethod(methodType.toString()); // REST API PUT,GET,DELETE,POST
			if (connectTimeoutMs != 0) conn.setConnectTimeout(connectTimeoutMs);
			if (readTimeoutMs != 0) conn.setReadTimeout(readTimeoutMs);

			conn.connect();

			// A null body, or any body on a GET request, sends no payload.
			if (jsoObj != null && methodType != MethodType.GET) {
				try (OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8)) {
					Gson gson = JsonUtil.createGson();
					String reqJson = gson.toJson(jsoObj);
					// 디버그: 송신 직전 REST 요청
					log.debug("[Net] HTTP 요청 {} {} bodyLength={}", methodType, getUrl(), reqJson.length());
					osw.write(reqJson);
					osw.flush();
				}
			}

			responseCode = conn.getResponseCode();
			result.setHttpStatusCode(responseCode);

			if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE)
			{
				// 2xx -> 성공
				StringBuilder sbRes = new StringBuilder();
				// Success bodies are read in full with no length cap, unlike error bodies.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)))
				{
					char[] crbuf = new char[1024];
					int len;
					while ((len = br.read(crbuf)) != -1)
					{
						sbRes.append(String.valueOf(crbuf), 0, len);
					}
				}
				result.appendResponse("result", sbRes.toString());
				result.setErrorType(APIResult.ErrorType.SUCCESS);
				lastError = "";
			}
			else if (responseCode >= 400 && responseCode < 500)
			{
				// 4xx -> 클라이언트 오류 (요청 형식 오류, 인증 실패 등)
				String errBody = readErrorStream(conn);
				String errMessage = String.format("서버 요청 오류 (HTTP %d): %s - URL: %s",
					responseCode, conn.getResponseMessage(), getUrl());

				result.setErrorType(APIResult.ErrorType.SERVER_ERROR);
				result.setErrorBody(errBody);
				result.appendResponse("error", errMessage);
				lastError = errMessage;
				log.warn(errMessage);
				if (!errBody.isEmpty()) {
					log.warn("HTTP 응답 << body={}", errBody);
				}
				handleUnauthorizedSessionSignal(result, errBody);
			}
			else if (responseCode >= 500)
			{
				// 5xx -> 서버 내부 오류
				String errBody = readErrorStream(conn);
				String errMessage = String.format("서버 내부 오류 (HTTP %d): %s - URL: %s",
					responseCode, conn.getResponseMessage(), getUrl());

				result.setErrorType(APIResult.ErrorType.SERVER_ERROR);
				result.setErrorBody(errBody);
				result.appendResponse("error", errMessage);
				lastError = errMessage;
				log.error(errMessage);
				if (!errBody.isEmpty()) {
					log.error("HTTP 응답 << body={}", errBody);
				}
			}
			else
			{
				// 기타 (3xx 등)
				String errBody = readErrorStream(conn);
				String errMessage = String.format("예상치 못한 HTTP 응답 코드 %d: %s - URL: %s",
					responseCode, conn.getResponseMessage(), getUrl());

				result.setErrorType(APIResult.ErrorType.UNKNOWN_ERROR);
				result.setErrorBody(errBody);
				result.appendResponse("error", errMessage);
				lastError = errMessage;
				log.warn(errMessage);
			}
		}
		catch (SocketTimeoutException e)
		{
			String errMessage = String.format("서버 응답 시간 초과 (connect=%dms, read=%dms) - URL: %s",
				connectTimeoutMs, readTimeoutMs, getUrl());
			result.setErrorType(APIResult.ErrorType.TIMEOUT_ERROR);
			result.appendResponse("error", errMessage);
			lastError = errMessage;
			log.error(errMessage, e);
		}
		catch (ConnectException e)
		{
			String errMessage = String.format("서버 연결 실패 (네트워크 오류) - URL: %s, 원인: %s", getUrl(), e.getMessage());
			result.setErrorType(APIResult.ErrorType.NETWORK_ERROR);
			result.appendResponse("error", errMessage);
			lastError = errMessage;
			log.error(errMessage, e);
		}
		catch (IOException e)
		{
			String errMessage = String.format("데이터 전송 중 I/O 오류 - URL: %s, 원인: %s", getUrl(), e.getMessage());
			result.setErrorType(APIResult.ErrorType.NETWORK_ERROR);
			result.appendResponse("error", errMessage);
			lastError = errMessage;
			log.error(errMessage, e);
		}
		catch (Exception e)
		{
			String errMessage = String.format("서버 요청 중 알 수 없는 오류 - URL: %s, 원인: %s", getUrl(), e.getMessage());
			result.setErrorType(APIResult.ErrorType.UNKNOWN_ERROR);
			result.appendResponse("error", errMessage);
			lastError = errMessage;
			log.error(errMessage, e);
		}
		finally
		{
			if (conn != null) conn.disconnect();
		}

		return result;
	}

	public synchronized int getResponseCode()
	{
		return responseCode;
	}

	public synchronized String getLastError()
	{
		return lastError;
	}

	/**
	 * HttpURLConnection에서 에러 응답 본문 읽기 — BufferedReader + MAX_ERROR_BODY_LENGTH 적용.
	 *
	 * @param conn HTTP 연결 객체
	 * @return 에러 응답 본문 (최대 MAX_ERROR_BODY_LENGTH)
	 */
	private String readErrorStream(HttpURLConnection conn) {
		// No error stream or any read failure gives "", never null, and the failure is logged at
		// trace level only.
		try {
			InputStream errStream = conn.getErrorStream();
			if (errStream == null) return "";

			try (BufferedReader br = new BufferedReader(new InputStreamReader(errStream, StandardCharsets.UTF_8))) {
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[1024];
				int len;
				while ((len = br.read(buf)) != -1) {
					sb.append(buf, 0, len);
					// The cap is checked after each read of up to 1024 chars, so the text is cut
					// back to exactly 4096 chars and the marker is added.
					if (sb.length() > MAX_ERROR_BODY_LENGTH) {
						sb.setLength(MAX_ERROR_BODY_LENGTH);
						sb.append("...(truncated)");
						break;
					}
				}
				return sb.toString();
			}
		} catch (Exception e) {
			log.trace("에러 응답 body 읽기 실패: {}", e.getMessage());
			return "";
		}
	}

	/**
	 * default HttpClient (DEFAULT_HTTP_CLIENT) 또는 인스턴스별 새 HttpClient 반환.
	 * connectTimeoutMs 가 기본값(DEFAULT_*) 인 호출자는 static 공유 client 재사용,
	 * 그 외는 새 client 생성.
	 */
	private HttpClient getOrCreateHttpClient() {
		// The shared client is reused only when connectTimeoutMs is exactly 10000. With the
		// instance default of 3000, every multipart call builds a new client unless
		// setTimeout(10000, ...) was called first.
		if (connectTimeoutMs == DEFAULT_HTTP_CLIENT_CONNECT_TIMEOUT_MS) {
			return DEFAULT_HTTP_CLIENT;
		}
		HttpClient.Builder builder = HttpClient.newBuilder()
				.version(HttpClient.Version.HTTP_1_1);
		// setTimeout(0) 호출 시 connectTimeout 미설정(무제한 대기)
		if (connectTimeoutMs > 0) builder.connectTimeout(Duration.ofMillis(connectTimeoutMs));
		return builder.build();
	}

	/**
	 * 응답 body 상한 적용 (MAX_ERROR_BODY_LENGTH 초과분 절삭).
	 */
	private String truncateErrorBody(String body) {
		if (body == null || body.isEmpty()) return "";
		// For example, a 5000-char body becomes its first 4096 chars followed by "...(truncated)".
		// Null or empty input gives "", so callers can use isEmpty() directly.
		if (body.length() > MAX_ERROR_BODY_LENGTH) {
			return body.substring(0, MAX_ERROR_BODY_LENGTH) + "...(truncated)";
		}
		return body;
	}

	private boolean isLoginReportServer() {
		try {
			String loginReportUrl = Config.getInstance().server().getLoginReportUrl();
			if (loginReportUrl == null || loginReportUrl.isEmpty()) return false;
			String currentUrl = getUrlMain();
			if (currentUrl == null || currentUrl.isEmpty()) return false;
			// This is a prefix match against urlMain, which setUrlMain has already trimmed of one
			// leading and one trailing slash. Any failure reading the config counts as not a login
			// report server, so no session-expiry handling happens.
			return currentUrl.startsWith(loginReportUrl);
		} catch (Exception e) {
			return false;
		}
	}
}
