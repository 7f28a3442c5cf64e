/*
 * Implements the database model's checks and logins against a REST service rather than a SQL
 * database, so checkDB reports success without contacting anything. Both login methods post the ID
 * and password as JSON, read sessionId, role, name and group from the reply, build a UserModel and
 * store it in Global as the logged-in user. The v1 variant also sends client host, MAC and
 * motherboard details and derives a password expiry from the reply. The legacy variant decodes
 * each certificate value and fixes expiration at 0. Any exception becomes a false result with a
 * short message instead of propagating.
 */
package elbelor.login;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import elbelor.cmn.Global;
import elbelor.etc.AES128Util;
import elbelor.etc.Pair;
import elbelor.mod.DatabaseModel;
import elbelor.mod.UserModel;
import elbelor.net.APIResult;
import elbelor.net.NetUtil;
import elbelor.util.system.HardwareUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginDatabaseModel extends DatabaseModel {
	protected static Logger log = LoggerFactory.getLogger(PluginDatabaseModel.class);

	@Override
	public Pair<Boolean, String> checkDB() {
		// PluginDatabaseModel은 SQL DB에 직접 연결하지 않으므로,
		// DB 연결 상태 확인은 항상 true를 반환합니다.
		return new Pair<>(true, "OK (plugin uses REST API, SQL DB check skipped)");
	}

	@Override
	protected Pair<Boolean, String> mv_login_mongoDb_v1(String id, String pw) {
		try {
			// REST API 엔드포인트 설정
			initLoginConnection("v1/oauth/login");

			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("id", id);
			jsonReq.addProperty("password", pw);
			// Client identity sent with the request: local host, MAC address and motherboard
			// serial, joined as comma-separated name:value pairs.
			String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s",
					NetUtil.getlocalHost(), NetUtil.getLocalMacAddress(), HardwareUtil.getMotherboardSerialNumber());
			jsonReq.addProperty("client_info", client_info);

			log.debug("[Login] 로그인 요청: 사용자 ID={}", id);

			// Fails fast when no login connection exists or its check fails, so no request is
			// attempted.
			if (loginCon == null || !loginCon.checkConnection())
				return new Pair<>(false, "Connection failure for login");

			// REST API 호출
			APIResult apiResult = loginCon.requestPost(jsonReq);

			// API 호출 실패 시
			if (!apiResult.isSuccess()) {
				log.error("mv_login_mongoDb_v1 failed: {} (ErrorType: {})", apiResult.getErrorAsString(),
						apiResult.getErrorType());
				return new Pair<>(false, "login failure.");
			}

			// API 호출 성공: JSON 응답 파싱
			JsonObject jsonResp = apiResult.getResultAsJsonObject();
			if (log.isTraceEnabled())
				log.trace("jsonResp: keys={}", jsonResp != null ? jsonResp.keySet() : "null");

			// A successful call can still carry no JSON object; this guard turns that into a
			// failure instead of a NullPointerException below.
			if (jsonResp == null) {
				log.error("mv_login_mongoDb_v1: jsonResp is null");
				return new Pair<>(false, "login failure: empty response");
			}

			// JSON 응답에서 사용자 정보 추출
			String strSessionId = jsonResp.get("sessionId").getAsString();
			String strRole = jsonResp.get("role").getAsString();
			String strName = jsonResp.get("name").getAsString();
			String strGroup = jsonResp.get("group").getAsString();

			// DNS 사용자 정보 매핑
			Map<String, String> mapDns = new HashMap<>();
			// Certificate entries are copied as received, one string per key. A certificate that
			// is not a JSON object leaves the map empty but is still logged, as zero entries.
			if (jsonResp.has("certificate")) {
				JsonElement cert = jsonResp.get("certificate");
				if (cert.isJsonObject()) {
					JsonObject dns = cert.getAsJsonObject();
					for (String key : dns.keySet()) {
						mapDns.put(key, dns.get(key).getAsString());
					}
				}
				log.debug("[Login] DNS 인증서 {}건 로드", mapDns.size());
			}

			// UserModel 생성 (일단 기본값으로 생성)
			int pw_expiration = jsonResp.has("expiration") ? jsonResp.get("expiration").getAsInt() : 0;
			AES128Util cryptUtil = new AES128Util(Global.getInstance().getAesIvKey());
			// The password given to this method is passed through AES decode with Global's IV key
			// before being kept in the UserModel.
			String desuserPw = cryptUtil.aesDecode(pw);
			UserModel usr = new UserModel(strSessionId, id, desuserPw, strRole, strName, strGroup, mapDns, pw_expiration);

			// expiration이 유효한 값이고 0보다 클 때만 만료일 계산
			if (jsonResp.has("expiration") && jsonResp.has("modified")) {
				int expirationDay = jsonResp.get("expiration").getAsInt();
				usr.setPasswordExpiration(expirationDay);
				// Zero or negative days means no expiry: no date is set and the password is never
				// flagged expired.
				if (expirationDay > 0) {
					try {
						String strModified = jsonResp.get("modified").getAsString();
						DateTimeFormatter format = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
						// Only the first 19 characters, the yyyy-MM-ddTHH:mm:ss part, are parsed,
						// dropping any fractional seconds or offset. Example: with expiration 90,
						// limit is the modified time plus 90 days, and the password is flagged
						// expired once that moment has passed. A shorter or malformed string
						// throws here and the inner catch only logs it, so login still succeeds
						// without an expiry date.
						LocalDateTime date = LocalDateTime.from(format.parse(strModified.substring(0, 19)));
						LocalDateTime limit = date.plusDays(expirationDay);
						usr.setExpirationDate(limit);

						log.debug("[Login] 사용자 정보 수정일: {}, 파싱된 날짜: {}", strModified, date);

						if (limit.isBefore(LocalDateTime.now())) {
							log.info("[Login] 비밀번호 만료일 도과: {}", limit);
							usr.setPasswordExpired(true);
						}
					} catch (Exception e) {
						log.warn("calc expirationDay failed", e);
					}
				}
			} else {
				log.debug("[Login] 로그인 응답에 'expiration' 또는 'modified' 속성 없음");
			}

			// Global에 사용자 정보 설정
			Global.getInstance().setLoginUsr(usr);

		} catch (Exception e) {
			log.error("DatabaseModel.mv_login_mongoDb_v1(): Getting JsonElement failure. : {}", e.getMessage(), e);
			return new Pair<>(false, "Failed to retrieve user information.");
		}
		return new Pair<>(true, "login succeed");
	}

	@Override
	protected Pair<Boolean, String> mv_login_mongoDb_legacy(String id, String pw) {
		try {
			// REST API 엔드포인트 설정
			initLoginConnection("/login");

			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("id", id);
			jsonReq.addProperty("password", pw);

			log.debug("[Login] 레거시 로그인 요청: 사용자 ID={}", id);

			if (loginCon == null || !loginCon.checkConnection())
				return new Pair<>(false, "Connection failure for login");

			// REST API 호출
			APIResult apiResult = loginCon.requestPost(jsonReq);

			// API 호출 실패 시
			if (!apiResult.isSuccess()) {
				log.error("mv_login_mongoDb_legacy failed: {} (ErrorType: {})", apiResult.getErrorAsString(),
						apiResult.getErrorType());
				return new Pair<>(false, "login failure.");
			}

			// API 호출 성공: JSON 응답 파싱
			JsonObject jsonResp = apiResult.getResultAsJsonObject();
			if (log.isTraceEnabled())
				log.trace("jsonResp: keys={}", jsonResp != null ? jsonResp.keySet() : "null");

			// JSON 응답에서 사용자 정보 추출
			String strSessionId = jsonResp.get("sessionId").getAsString();
			String strRole = jsonResp.get("role").getAsString();
			String strName = jsonResp.get("name").getAsString();
			String strGroup = jsonResp.get("group").getAsString();

			// DNS 사용자 정보 매핑 (비밀번호는 복호화하여 저장)
			Map<String, String> dns = new HashMap<>();
			// One decoder, built from Global's IV key, serves both the certificate values and the
			// user's password.
			AES128Util cryptUtilLegacy = new AES128Util(Global.getInstance().getAesIvKey());
			if (jsonResp.has("certificate") && jsonResp.get("certificate").isJsonObject()) {
				JsonObject jsonDns = jsonResp.get("certificate").getAsJsonObject();
				for (String key : jsonDns.keySet()) {
					String dnpw = jsonDns.get(key).getAsString();
					// Unlike v1, each certificate value is AES-decoded before it is stored.
					dnpw = cryptUtilLegacy.aesDecode(dnpw);
					dns.put(key, dnpw);
				}
			}

			// UserModel 생성 (만료일 0)
			String desuserPw = cryptUtilLegacy.aesDecode(pw);
			UserModel usr = new UserModel(strSessionId, id, desuserPw, strRole, strName, strGroup, dns, 0);

			// Global에 사용자 정보 설정
			Global.getInstance().setLoginUsr(usr);

		} catch (Exception e) {
			log.error("PluginDatabaseModel.mv_login_mongoDb_legacy(): Getting JsonElement failure. : ", e);
			return new Pair<>(false, "Failed to retrieve user information.");
		}
		return new Pair<>(true, "login succeed");
	}
}
