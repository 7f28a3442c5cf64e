package elbelor.fx;

import java.util.Locale;

import elbelor.cmn.Config;

/**
 * 제품별 인허가/모델 정보를 한 곳에서 관리한다. 프로파일은
 * {@link Config#getProductName()} 으로 결정된다.
 */
public enum RegulatoryProfile {

	/** AI 분석 비노출, 버스 AI 전송 금지. */
	MPVIEW("MV100", "D 제인 19-4940호", "F1AXXA1(2)", false, false),

	/** vCAD. AI 분석 노출, 버스 AI 전송 허용. */
	MVCAD("MC100", "D 제허 26-3001호", "B1ABXA1(3)", true, true);

	private final String modelCode;
	private final String licenseNo;
	private final String productCode;
	private final boolean showsAiInfo;
	private final boolean busAiPermitted;

	RegulatoryProfile(String modelCode, String licenseNo, String productCode,
		boolean showsAiInfo, boolean busAiPermitted) {
		this.modelCode = modelCode;
		this.licenseNo = licenseNo;
		this.productCode = productCode;
		this.showsAiInfo = showsAiInfo;
		this.busAiPermitted = busAiPermitted;
	}

	/** 모델명. */
	public String modelCode() {
		return modelCode;
	}

	/** 인허가번호. */
	public String licenseNo() {
		return licenseNo;
	}

	/** 품목/등급코드. */
	public String productCode() {
		return productCode;
	}

	/** AI 분석 정보를 노출할지 여부. */
	public boolean showsAiInfo() {
		return showsAiInfo;
	}

	/** 이 제품에서 버스 데이터의 AI 전송을 허용할지 여부. */
	public boolean isBusAiPermitted() {
		return busAiPermitted;
	}

	/** 제품명 → 프로파일. 알 수 없는 값은 보수적으로 MPVIEW. */
	public static RegulatoryProfile forProductName(String productName) {
		// Null and unknown names both fall back to MPVIEW.
		if (productName == null) return MPVIEW;
		// Trim and ROOT upper-casing let " vcad " and "MvCad" match. Any name that contains VCAD
		// anywhere maps to MVCAD.
		String p = productName.trim().toUpperCase(Locale.ROOT);
		if (p.contains("VCAD")) return MVCAD;
		return MPVIEW;
	}

	/** 현재 설정된 제품명 기준 프로파일. */
	public static RegulatoryProfile current() {
		// The config is read again on every call; the result is not cached.
		return forProductName(Config.getInstance().getProductName());
	}
}
