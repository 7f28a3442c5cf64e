package elbelor.security;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.security.auth.x500.X500Principal;

import elbelor.net.APIResult;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 공인인증서 서명자 DN과 사용자가 서버에 등록한 작성자 DN의 일치 여부를 확인하는 감사용 유틸.
 *
 * <p>"이번에 쓴 공인인증서(certPem)의 SubjectDN이, 이 사용자가 서버에 등록해 둔 DN 목록 안에 있는가"를
 * 판정한다. 결과는 로그 전용이며, 판정 불가한 경우는 예외를 던지지 않고 UNRESOLVED로 돌려준다.
 * 보조로 발급자 체인 검증(PKIX)과 Windows 루트 신뢰앵커 로드 기능을 제공한다.
 *
 * <p>JDK 내장 CertificateFactory / CertPathValidator / X500Principal 만 사용한다.
 */
public final class CertSignerIdentity {

	private static final Logger log = LoggerFactory.getLogger(CertSignerIdentity.class);

	/** 서명자 매칭 결과. */
	public enum SignerCheck {
		/** 서명자 DN이 등록 작성자 DN 중 하나와 일치함 */
		MATCH,
		/** 등록 DN은 있으나 어느 것과도 일치하지 않음 */
		UNCONFIRMED,
		/** 판정 불가(인증서 파싱 실패, 등록 DN 없음 등) */
		UNRESOLVED
	}

	/** 발급자 체인 검증 결과. */
	public enum ChainCheck {
		/** 신뢰앵커까지 체인 검증 성공 */
		TRUSTED,
		/** 체인 검증 실패 */
		UNTRUSTED,
		/** 판정 불가(입력 없음, 검증 중 예외 등) */
		UNRESOLVED
	}

	/**
	 * 인증서 PEM에서 SubjectDN을 CANONICAL 정규형 문자열로 추출한다.
	 *
	 * @param certPem PEM(-----BEGIN CERTIFICATE-----...) 또는 개행 포함 base64 본문
	 * @return SubjectDN 정규형
	 */
	public static String extractSubjectDnCanonical(String certPem) throws CertificateException {
		byte[] der = pemToDer(certPem);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(der));
		return cert.getSubjectX500Principal().getName(X500Principal.CANONICAL);
	}

	/** PEM → DER 바이트. BEGIN/END 헤더와 개행/공백을 제거한 뒤 base64 디코드한다. */
	static byte[] pemToDer(String certPem) {
		// Only CERTIFICATE labels are stripped. Any other PEM label stays in the body and makes
		// decoding fail.
		String body = certPem
				.replace("-----BEGIN CERTIFICATE-----", "")
				.replace("-----END CERTIFICATE-----", "")
				.replaceAll("\\s", "");
		return Base64.getDecoder().decode(body);
	}

	/**
	 * 서명자 DN과 사용자의 "서버 등록 작성자 DN 목록"을 매칭한다.
	 *
	 * <ul>
	 *   <li>서명자: 공인인증서(certPem)의 SubjectDN.</li>
	 *   <li>작성자: 서버에 등록된 작성자 DN 문자열 목록(registeredDns).</li>
	 *   <li>매칭 기준: 등록DN을 CANONICAL 정규형으로 변환해 서명자 SubjectDN과 비교하고,
	 *       다르면 공백/대소문자를 무시한 loose 보조비교를 한 번 더 한다.
	 *       일치하면 MATCH, 등록DN이 있는데 일치하지 않으면 UNCONFIRMED.</li>
	 * </ul>
	 *
	 * <p>certPem 파싱 실패 시 throw하지 않고 UNRESOLVED를 반환한다.
	 * registeredDns가 비거나 null이면 UNRESOLVED.
	 *
	 * @param certPem       공인인증서 PEM
	 * @param registeredDns 서버에 등록된 작성자 SubjectDN 집합
	 * @return SignerCheck 결과
	 */
	public static SignerCheck match(String certPem, Collection<String> registeredDns) {
		if (certPem == null || certPem.isBlank()) {
			return SignerCheck.UNRESOLVED;
		}
		// 조회가 안 됐거나 비어있으면 판정 불가
		if (registeredDns == null || registeredDns.isEmpty()) {
			return SignerCheck.UNRESOLVED;
		}

		String certDn;
		try {
			certDn = extractSubjectDnCanonical(certPem);
		} catch (Exception e) {
			log.debug("서명자검증: certPem SubjectDN 추출 실패 → UNRESOLVED", e);
			return SignerCheck.UNRESOLVED;
		}

		boolean anyRegistered = false;
		for (String reg : registeredDns) {
			// Null or blank entries do not count as registered, so a list holding only blanks
			// gives UNRESOLVED rather than UNCONFIRMED.
			if (reg == null || reg.isBlank()) continue;
			anyRegistered = true;

			if (canonicalEquals(certDn, reg)) {
				return SignerCheck.MATCH;
			}
		}

		// 유효한 등록DN이 하나도 없으면 판정 불가
		return anyRegistered ? SignerCheck.UNCONFIRMED : SignerCheck.UNRESOLVED;
	}

	/**
	 * 등록 DN을 X500Principal 정규형(CANONICAL)으로 변환해 서명자 DN과 비교한다.
	 * 정규형이 다르거나 등록 DN 파싱에 실패하면 loose 보조비교(공백/대소문자 무시)로 판정한다.
	 */
	private static boolean canonicalEquals(String certDnCanonical, String registeredDn) {
		try {
			// Canonical form lowercases and trims values, so "CN=Hong, O=Test" and
			// "cn=hong,o=test" compare equal here.
			String regCanon = new X500Principal(registeredDn).getName(X500Principal.CANONICAL);
			if (regCanon.equals(certDnCanonical)) return true;
		} catch (IllegalArgumentException e) {
			// 등록DN 형식 오류 → loose 보조비교로 fallback(아래)
		}
		// This is reached when the canonical forms differ or the registered DN fails to parse.
		// Only whitespace and case are ignored, so RDN order and escaping must already match the
		// canonical layout. For example, "CN = Hong, O = Test" matches "cn=hong,o=test".
		return loose(registeredDn).equals(loose(certDnCanonical));
	}

	/** loose 보조비교용 정규화: 공백 제거 + 소문자 */
	private static String loose(String s) {
		return s.replaceAll("\\s", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * 인증서의 발급자 체인을 주어진 신뢰앵커로 PKIX 검증한다(폐기 확인 없음).
	 *
	 * @param certPem      검증할 인증서 PEM
	 * @param trustAnchors 신뢰앵커 집합
	 * @return 검증 성공 시 TRUSTED, 검증 실패 시 UNTRUSTED, 입력 없음/기타 예외는 UNRESOLVED
	 */
	public static ChainCheck verifyIssuerChain(String certPem, Set<TrustAnchor> trustAnchors) {
		if (certPem == null || certPem.isBlank()) {
			return ChainCheck.UNRESOLVED;
		}
		if (trustAnchors == null || trustAnchors.isEmpty()) {
			return ChainCheck.UNRESOLVED;
		}

		try {
			byte[] der = pemToDer(certPem);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(der));
			// The path holds only this certificate and no intermediates, so validation succeeds
			// only when its issuer is itself one of the trust anchors.
			CertPath path = cf.generateCertPath(List.of(cert));
			PKIXParameters params = new PKIXParameters(trustAnchors);
			// With revocation on, PKIX would need CRL or OCSP data for this certificate and fail
			// without it, so a revoked certificate can still come back TRUSTED.
			params.setRevocationEnabled(false);
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			validator.validate(path, params);
			return ChainCheck.TRUSTED;
		} catch (CertPathValidatorException e) {
			log.debug("서명자검증: issuer 체인 불성립 → UNTRUSTED ({})", e.getMessage());
			return ChainCheck.UNTRUSTED;
		} catch (Exception e) {
			log.debug("서명자검증: issuer 체인검증 예외 → UNRESOLVED", e);
			return ChainCheck.UNRESOLVED;
		}
	}

	/**
	 * Windows-ROOT 키스토어의 X.509 인증서를 신뢰앵커로 읽어온다.
	 *
	 * @return 신뢰앵커 집합. 로드 실패 시 빈 집합
	 */
	public static Set<TrustAnchor> loadWindowsRootAnchors() {
		Set<TrustAnchor> anchors = new HashSet<>();
		try {
			KeyStore ks = KeyStore.getInstance("Windows-ROOT");
			// Windows-ROOT reads the OS store and takes no stream or password. On other platforms
			// getInstance throws, which leaves an empty set that verifyIssuerChain reports as
			// UNRESOLVED.
			ks.load(null, null);
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				Certificate c = ks.getCertificate(aliases.nextElement());
				if (c instanceof X509Certificate) {
					anchors.add(new TrustAnchor((X509Certificate) c, null));
				}
			}
		} catch (Exception e) {
			log.debug("서명자검증: Windows-ROOT 신뢰앵커 로드 실패 → 빈 집합(UNRESOLVED 처리)", e);
		}
		return anchors;
	}

	/**
	 * writer가 서버에 등록해 둔 인증서 SubjectDN 목록을 읽어온다(get-certificate-dn).
	 *
	 * <p>엔드포인트: POST {serverUrl}v1/oauth/get-certificate-dn
	 * 바디 {"session": sessionId, "id": writerId} → 응답 {"result":true,
	 * "list":{"<writerId>":{"<subjectDN>": ..., ...}}}. 등록DN은 writerId 항목 객체의 키들이다.
	 *
	 * @param serverUrl  서버 URL
	 * @param sessionId  세션 ID
	 * @param writerId   작성자 ID
	 * @return 등록된 SubjectDN 집합. 미등록/조회실패면 빈 집합
	 */
	public static Set<String> fetchRegisteredDns(String serverUrl, String sessionId, String writerId) {
		if (serverUrl == null || serverUrl.isBlank()
				|| sessionId == null || sessionId.isBlank()
				|| writerId == null || writerId.isBlank()) {
			// Empty results are immutable Collections.emptySet(), so callers must not modify the
			// returned set.
			return Collections.emptySet(); // 파라미터 불충분 → 조회 불가
		}

		try {
			HttpPostMessenger con = new HttpPostMessenger(HttpPostMessenger.MethodType.POST,
					serverUrl, "v1/oauth/get-certificate-dn");
			JsonObject req = new JsonObject();
			req.addProperty("session", sessionId);
			req.addProperty("id", writerId);
			APIResult apiResult = con.requestPost(req);
			JsonObject resp = (apiResult != null) ? apiResult.getResultAsJsonObject() : null;
			// getAsBoolean throws on a non-boolean value, and the outer catch turns that into an
			// empty set.
			if (resp == null || !resp.has("result") || !resp.get("result").getAsBoolean()) {
				return Collections.emptySet(); // result=false → 빈 집합
			}
			if (!resp.has("list") || !resp.get("list").isJsonObject()) {
				return Collections.emptySet(); // list 없음 → 빈 집합
			}
			JsonObject list = resp.getAsJsonObject("list");
			// The response must be keyed by exactly the writerId string that was sent.
			if (!list.has(writerId) || !list.get(writerId).isJsonObject()) {
				// 이 작성자 항목이 없거나 구조 불일치 → 빈 집합
				return Collections.emptySet();
			}
			JsonObject dns = list.getAsJsonObject(writerId);
			// 등록된 SubjectDN들 = 객체의 key
			return new HashSet<>(dns.keySet());
		} catch (Exception e) {
			// 네트워크/파싱 예외는 던지지 않고 빈 집합으로 처리
			log.debug("서명자검증: get-certificate-dn 조회 실패 → 빈 집합", e);
			return Collections.emptySet();
		}
	}

	/** 감사 로그 전용 단일 백그라운드 스레드 */
	private static final ExecutorService AUDIT_EXECUTOR =
			Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "cert-signer-audit");
				t.setDaemon(true); // 앱 종료를 막지 않도록 데몬 스레드
				return t;
			});

	/**
	 * 등록DN 조회와 서명자 매칭을 백그라운드에서 실행하고 결과를 로그로만 남긴다.
	 * 호출측으로 예외나 결과를 전달하지 않는다.
	 *
	 * @param serverUrl  서버 URL
	 * @param sessionId  세션
	 * @param writerId   작성자 ID
	 * @param certPem    공인인증서 PEM
	 * @param context    호출한 플로우 식별자
	 */
	public static void checkAndLogAsync(String serverUrl, String sessionId, String writerId,
										String certPem, String context) {
		// Audits run one at a time in submission order on an unbounded queue. A slow server call
		// delays later audits, and queued ones are dropped when the JVM exits because the thread
		// is a daemon.
		AUDIT_EXECUTOR.submit(() -> {
			try {
				Set<String> dns = fetchRegisteredDns(serverUrl, sessionId, writerId);
				SignerCheck r = match(certPem, dns);
				switch (r) {
					case MATCH:
						log.info("[서명자검증] {} - writer={} : MATCH (서명자=작성자 확인, 등록DN {}건)",
								context, writerId, dns.size());
						break;
					case UNCONFIRMED:
						log.warn("[서명자검증] {} - writer={} : UNCONFIRMED"
								+ " (서명 인증서 SubjectDN 이 작성자 등록 DN {}건 중 없음 — 서명자 미확인, 판정은 현행 유지)",
								context, writerId, dns.size());
						break;
					case UNRESOLVED:
					default:
						log.info("[서명자검증] {} - writer={} : UNRESOLVED (작성자 DN 조회 불가/미등록 — 현행 판정 유지)",
								context, writerId);
						break;
				}
			} catch (Exception e) {
				// 감사 스레드의 예외는 상위로 전파하지 않는다
				log.debug("[서명자검증] {} - 비동기 감사 실패", context, e);
			}
		});
	}

	private CertSignerIdentity() {
		// 유틸 클래스. 상태 없음.
	}
}
