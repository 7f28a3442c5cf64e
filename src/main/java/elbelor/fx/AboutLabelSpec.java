/*
 * Builds the text for the product-information (UDI label) screen as one immutable record. It reads
 * the product name, version and build date from Config, and the licence, model and product codes
 * from the current RegulatoryProfile. Most lines are an I18nUtil caption joined to its value by a
 * single space.
 */
package elbelor.fx;

import java.util.Locale;

import elbelor.cmn.Config;
import elbelor.cmn.I18nUtil;

/**
 * 제품 정보(UDI 라벨) 화면에 표시할 문구 모음
 */
public record AboutLabelSpec(
        String manufacturer,
        String licenseNo,
        String productName,
        String productCode,
        String mfgDate,
        String mfgYearMonth,
        String version,
        String udiHeader,
        String udiDi,
        String udiPi,
        String eifuUrl,
        String contactEmail,
        String contactUrl,
        String aiInfo, // AI 정보 표시 대상이 아니면 null
        String gtin14,
        String gs1SwVersion
) {
    /**
     * 현재 제품 설정과 규제 프로필로 라벨 문구를 만든다.
     */
    public static AboutLabelSpec forCurrentProduct() {
        // Config and the regulatory profile are read again on every call, not cached in the
        // record.
        Config cfg = Config.getInstance();
        RegulatoryProfile profile = RegulatoryProfile.current();

        String mfgYearMonth;
        // The localized caption is used as a format string that takes the build date. If
        // formatting with the explicit year-month pattern throws, the catch repeats it with the
        // default build date string. Locale.ROOT keeps number formatting independent of the JVM
        // default locale.
        try {
            mfgYearMonth = String.format(Locale.ROOT,
                I18nUtil.get("about.label.mfgYearMonth"),
                cfg.getBuildDateString("yyyy년 MM월"));
        } catch (Exception e) {
            mfgYearMonth = String.format(Locale.ROOT,
                I18nUtil.get("about.label.mfgYearMonth"),
                cfg.getBuildDateString());
        }

        String licenseNo = I18nUtil.get("about.label.licenseNo") + " " + profile.licenseNo();
        String productName = I18nUtil.get("about.label.productName") + " " + cfg.getProductName() + "(" + profile.modelCode() + ")";
        String productCode = I18nUtil.get("about.label.productCode") + " " + profile.productCode();
        // Stays null when the profile does not show AI information, as the aiInfo component
        // expects.
        String aiInfo = profile.showsAiInfo() ? I18nUtil.get("about.label.aiInfo") : null;
    	String[] verParts = cfg.getVersion().split("\\.");
        String shortVer = verParts.length >= 3 ? (verParts[0] + "." + verParts[1] + "." + verParts[2]) : cfg.getVersion();
        String version = I18nUtil.get("about.label.version") + " " + shortVer;
        // The production identifier line and the gs1SwVersion component both carry the major
        // version.
        String udiPi = I18nUtil.get("about.label.udiPi") + " " + cfg.getMajorVersion();

        // Arguments follow the record's declaration order. The fixed literals fill eifuUrl,
        // contactEmail, contactUrl and gtin14 and are the same in every language.
        return new AboutLabelSpec(
                I18nUtil.get("about.label.manufacturer"),
                licenseNo,
                productName,
                productCode,
                I18nUtil.get("about.label.mfgDate"),
                mfgYearMonth,
                version,
                I18nUtil.get("about.label.udiHeader"),
                I18nUtil.get("about.label.udiDi"),
                udiPi,
                "https://eifu.vendor.example/label",
                "info@vendor.example",
                "https://www.vendor.example",
                aiInfo,
                "08800025902820",
                cfg.getMajorVersion()
        );
    }
}
