package elbelor.rpt;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import elbelor.certificate.Signgate;
import elbelor.certificate.SigngateLifecycle;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Global;
import elbelor.util.core.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 리포트 전자서명 검증 유틸리티 클래스.
 * SHA256 해시 및 Signgate API를 사용하여 전자서명을 검증한다.
 */
public final class ReportSignatureVerifier
{
	private static final Logger log = LoggerFactory.getLogger(ReportSignatureVerifier.class);

	private ReportSignatureVerifier()
	{
	}

	/**
	 * 리포트 서명 검증.
	 * 이 메소드가 호출되기 전에 반드시 특정 유저로 로그인이 되어 있어야 한다.
	 * @param report LoadedReport
	 * @return 검증 결과. 서명 불일치 시 doctored, 데이터 누락 또는 오류 시 uncertified(자세한 사유는 로그를 확인한다)
	 */
	public static Enums.DigitalCertification verify(LoadedReport report)
	{
		// A null report is treated like missing data: it yields uncertified, never doctored.
		if (report == null) return Enums.DigitalCertification.uncertified;

		// Everything below, including payload resolution and the config read, sits in this try, so
		// any exception or linkage error ends as uncertified instead of propagating to the caller.
		try
		{
			String signature = report.getSignature();
			String pem = report.getPem();

			// 서명 대상 데이터 결정
			String payload = resolvePayload(report);

			// Blank values count as missing, so the native library is never touched when there is
			// nothing to verify.
			if (payload == null || payload.isBlank() || signature == null || signature.isBlank() || pem == null || pem.isBlank())
				return Enums.DigitalCertification.uncertified;

			String type = Config.getInstance().getString("common/certification/type");
			// A missing or "none" certification type means signing is off, so the result is
			// uncertified rather than a failed check.
			if (type == null || type.isBlank() || type.equalsIgnoreCase("none"))
				return Enums.DigitalCertification.uncertified;

			boolean ok = verifyNative(type, payload, signature, pem);
			return ok ? Enums.DigitalCertification.verified : Enums.DigitalCertification.doctored;
		}
		catch (Exception | LinkageError e)// catch signgate linkage error as well
		{
			log.warn("[Report] 서명 검증 실패(uncertified 처리): {}", e.getMessage());
			return Enums.DigitalCertification.uncertified;
		}
	}

	/**
	 * 서명 대상 데이터 결정.
	 * v2: signedData가 별도 존재하면 그대로 사용
	 * v1: original_report("report_data" JSON 객체)를 서명 당시 포맷으로 변환하여 사용
	 * @param report LoadedReport
	 * @return 서명 대상 데이터 문자열, 없으면 null
	 */
	private static String resolvePayload(LoadedReport report)
	{
		// v2: signedData 우선
		String signedData = report.getSignedData();
		// A non-blank signedData always wins, whatever the version says.
		if (signedData != null && !signedData.isBlank())
			return signedData;

		// v1: originalReportData에서 report_data 추출 후 서명 당시 포맷으로 변환
		String original = report.getOriginalReportData();
		// The version match ignores case. Any non-v1 report without signedData is verified against
		// the stored original string unchanged.
		if (report.getVersion().equalsIgnoreCase("v1"))
			return convertReportDateForSignature(original);

		return original;
	}

	/**
	 * 원본 리포트 문자열에서 report_data 객체를 파싱하고, reportDate를 서명 당시 포맷으로 변환 후
	 * report_data 객체만 JSON 문자열로 직렬화하여 반환한다.
	 * <p>v1 리포트 전용. report_data가 없거나 변환에 실패하면 원본을 그대로 반환한다.
	 * @param strOriginalReport DB에 저장된 원본 리포트 문자열
	 * @return report_data 객체 JSON 문자열
	 */
	static String convertReportDateForSignature(String strOriginalReport)
	{
		if (strOriginalReport == null || strOriginalReport.isBlank())
			return strOriginalReport;

		try
		{
			// The signature covers exact characters, so the rebuilt JSON must match what was
			// signed. Only the report_data object is returned, not the outer wrapper.
			JsonObject jsoReport = JsonUtil.str2jsonobject(strOriginalReport);
			if (jsoReport == null || !jsoReport.has("report_data"))
			{
				log.debug("[Report] 서명 변환: report_data 없음, 원본 반환");
				return strOriginalReport;
			}

			// If report_data is not an object, this throws, and the catch below returns the
			// original text.
			JsonObject jsaReportData = jsoReport.get("report_data").getAsJsonObject();

			if (jsaReportData.has("reportDate"))
			{
				String originalDate = jsaReportData.get("reportDate").getAsString();
				String convertedDate = JsonUtil.jsondatestr2str(originalDate);
				jsaReportData.addProperty("reportDate", convertedDate);
				log.trace("[Report] 서명검증 reportDate 변환: {} -> {}", originalDate, convertedDate);
			}

			Gson gson = JsonUtil.createGson();
			return gson.toJson(jsaReportData);
		}
		catch (Exception e)
		{
			log.error("[Report] 서명검증 변환 실패, 원본 반환", e);
			return strOriginalReport;
		}
	}

	/**
	 * Signgate API 호출로, 주어진 데이터에 대한 전자서명을 검증한다.
	 * 이 메소드가 호출되기 전에 반드시 특정 유저로 로그인이 되어 있어야 한다.
	 * @param type 인증 시스템 종류(signgate 등)
	 * @param data 원본 데이터
	 * @param signature 원본 데이터에 대한 서명값
	 * @param certPem 유저 인증서 PEM
	 * @return 검증 결과(true:서명 확정, false:실패(자세한 사유는 로그를 확인한다))
	 */
	private static boolean verifyNative(String type, String data, String signature, String certPem)
	{
		SigngateLifecycle lifecycle = SigngateLifecycle.get();
		// The lock is held across the login check, initialization, the verify call and the
		// error-code read. Other holders of the same lock cannot interleave native calls, so the
		// error code read belongs to this call.
		lifecycle.lock().lock();
		try
		{
			if (!type.equalsIgnoreCase("signgate"))
			{
				log.warn("[Report] 서명 검증 - certification type 미인식: {}", type);
				throw new IllegalStateException("certification type 미인식: " + type);
			}

			if (Global.getInstance().getLoginUsr() == null)
			{
				log.warn("[Report] 서명 검증 - 로그인 사용자 없음");
				throw new IllegalStateException("로그인 사용자 없음");
			}

			SigngateLifecycle.InitResult init = lifecycle.ensureInitialized();
			if (init == SigngateLifecycle.InitResult.SHUT_DOWN)
				throw new IllegalStateException("Signgate 종료 정리 이후 검증 요청");
			if (init == SigngateLifecycle.InitResult.FAILED)
			{
				int ec = Signgate.INSTANCE.GetLastErrorCode();
				log.warn("[Report] 서명 검증 - Signgate Initialize 실패: {}", ec);
				throw new IllegalStateException("Signgate Initialize 실패: " + ec);
			}

			String hashAlgorithm = "SHA256";// 전자서명 시 사용한 해시 알고리즘

			int nResult = Signgate.INSTANCE.VerifyDigitalSignatureEx(
				Signgate.string2Pointer(hashAlgorithm),
				Signgate.string2Pointer(data),
				Signgate.string2Pointer(signature),
				Signgate.string2Pointer(certPem));

			// Only a result of 0 counts as a valid signature. Any other value is logged with the
			// library's last error code.
			if (nResult == 0) return true;

			int ec = Signgate.INSTANCE.GetLastErrorCode();
			log.warn("[Report] 서명 검증 실패: nResult={}, errorcode={}", nResult, ec);
			return false;
		}
		finally
		{
			lifecycle.lock().unlock();
		}
	}
}
