package elbelor.rpt;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

import elbelor.util.core.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB 에서 Load 한 정보를 담는 클래스
 *
 *
 */
public class LoadedReport implements Comparable<LoadedReport>, Serializable {
    private static final long serialVersionUID = 1L;
    protected static Logger log = LoggerFactory.getLogger(LoadedReport.class);

    /**
     * report 관련된 document 정보
     */
    HashMap<String, String> mapReport = new HashMap<>();
    /**
     * Every getter returns "" for an absent key. A key present with a null value returns null,
     * except in get_id.
     */
    private boolean isReportForSurgicalConsent = false;

    /**
     * reportDate 파싱 결과 캐시 (예외 시 created 폴백)
     */
    private transient String reportDateCache;

    /**
     * 생성자
     */
    public LoadedReport(HashMap<String, String> mapReport) {
        // The caller's map is kept as given, and the setters write into that same map.
        this.mapReport = mapReport;
    }

    /**
     * DB _id 정보 반환
     *
     * @return
     */
    public String get_id() {
        final String id = mapReport.get("_id");
        return (id != null) ? id : "";
    }

    /**
     * 리포트 작성자를 반환한다.
     *
     * @return
     */
    public String getReportWriter() {
        if (mapReport.containsKey("writer")) {
            return mapReport.get("writer");
        }
        return "";
    }

    /**
     * MPView 레포트의 데이타(JSON 형식을 반환한다)
     *
     * @return
     */
    public String getReport() {
        if (mapReport.containsKey("ReportData")) {
            return mapReport.get("ReportData");
        }
        return "";
    }

    /**
     * 원본 리포트 JSON을 반환한다. OriginalReportData가 없으면 ReportData로 대체한다.
     *
     * @return
     */
    public String getOriginalReportData() {
        if (mapReport.containsKey("OriginalReportData")) {
            return mapReport.get("OriginalReportData");
        }
        return getReport();
    }

    /**
     * 서명된 데이터를 반환한다.
     *
     * @return 서명된 데이터 또는 null
     */
    public String getSignedData() {
        // Unlike the other getters, this returns null, not "", when the value is absent or blank.
        if (mapReport.containsKey("SignedData")) {
            String signedData = mapReport.get("SignedData");
            if (signedData != null && !signedData.isBlank()) {
                return signedData;
            }
        }
        return null;
    }

    /**
     * signedData를 설정한다.
     * 빈 값이 들어오는 경우, 기존 값을 덮어 쓰지 않는다.
     * @param signedData
     */
    public void setSignedData(String signedData) {
        // Null or blank values are ignored by this and the other setters, so an existing value
        // cannot be cleared through them.
        if (signedData != null && !signedData.isBlank()) {
            mapReport.put("SignedData", signedData);
        }
    }

    /**
     * 리포트의 서명을 반환한다.
     *
     * @return
     */
    public String getSignature() {
        if (mapReport.containsKey("certSignature")) {
            return mapReport.get("certSignature");
        }
        return "";
    }

    /**
     * 리포트의 서명을 저장한다.
     * @param strSignature
     */
    public void setSignature(String strSignature) {
        if (strSignature != null && !strSignature.isBlank()) {
            mapReport.put("certSignature", strSignature);
        }
    }

    /**
     * 리포트의 PEM을 반환한다.
     *
     * @return
     */
    public String getPem() {
        if (mapReport.containsKey("certPem")) {
            return mapReport.get("certPem");
        }
        return "";
    }

    /**
     * 리포트의 PEM을 저장한다.
     * @param strPem
     */
    public void setPem(String strPem) {
        if (strPem!=null && !strPem.isBlank()) {
            mapReport.put("certPem", strPem);
        }
    }

    /**
     * 리포트 생성일시를 반환한다.
     *
     * @return
     */
    public String getCreated() {
        if (mapReport.containsKey("created")) {
            return mapReport.get("created");
        }
        return "";
    }
    
    /**
     * 리포트 생성일시를 저장한다.
     * @param strCreated 
     */
    public void setCreated(String strCreated) {
        if ( strCreated!=null && !strCreated.isBlank()) {
            mapReport.put("created", strCreated);
            reportDateCache = null;
        }
    }

    /**
     * 리포트 실제 작성일시를 반환한다.
     * <p>
     * 리포트 데이터 JSON의 report_data.reportDate(문자열) 필드를 우선 반환하고, 없거나 실패 시 created 값으로 폴백한다.
     * </p>
     *
     * @return 리포트 실제 작성일시(없으면 created 값)
     */
    public String getReportDate() {
        // The cache is transient and is reset by setCreated.
        if (reportDateCache != null) {
            return reportDateCache;
        }

        String result = getCreated();

        // A malformed JSON document or a reportDate that is not a string falls back to created.
        try {
            String json = getReport();
            if (json != null && !json.isBlank()) {
                JsonObject root = JsonUtil.str2jsonobject(json);
                if (root != null && root.has("report_data") && root.get("report_data").isJsonObject()) {
                    JsonObject rd = root.getAsJsonObject("report_data");
                    if (rd.has("reportDate") && !rd.get("reportDate").isJsonNull()) {
                        String v = rd.get("reportDate").getAsString();
                        if (v != null && !v.isBlank()) {
                            result = v;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 예외 시 created 값으로 폴백
        }

        reportDateCache = result;
        return reportDateCache;
    }

    /**
     * 리포트의 상태를 반환한다.
     *
     * @return
     */
    public String getStatus() {
        if (mapReport.containsKey("status")) {
            return mapReport.get("status");
        }
        return "";
    }

    /**
     * 리포트의 상태를 저장한다
     * @param strStatus
     */
    public void setStatus(String strStatus) {
        if (strStatus!=null && !strStatus.isBlank()) {
            mapReport.put("status", strStatus);
        }
    }

    /**
     * 리포트 생성 버전 정보를 반환한다. v1 => 최신 구조 <br>빈값, 혹은 다른 버전 => 구 버전
     *
     * @return 버전 정보가 없는 경우, 빈문자열
     */
    public String getVersion() {
        if (mapReport.containsKey("version")) {
            return mapReport.get("version");
        }
        return "";
    }

    /**
     * 오래된 버전인지 반환한다 <br>빈값, 혹은 다른 버전 => 구 버전
     *
     * @return
     */
    public static boolean isLegacyVersion(String strVersion) {
        // Only "v1", ignoring case, counts as current; null, "" and any other version are legacy.
        return !"v1".equalsIgnoreCase(strVersion);
    }

    /**
     * 오래된 버전인지 반환한다.<br>빈값, 혹은 다른 버전 => 구 버전
     *
     * @return
     */
    public boolean isLegacy() {
        return isLegacyVersion(getVersion());
    }

    /**
     * 리포트 JSON에 reportDate가 포함된 리포트 중에서 우선순위가 높은 인덱스를 반환한다. <br>v1 이 있으면
     * v1, 없으면 첫번째 매칭 리포트의 인덱스.
     *
     * @param reports 리포트 리스트
     * @param reportDate 매칭 기준 시간(JSON 내 날짜 검색에 사용)
     * @return 매칭 없으면 -1, 매칭이 하나면 해당 인덱스, 2개 이상이면 v1 인덱스 또는 첫번째 매칭 인덱스
     */
    public static int findPreferredByReportDate(List<LoadedReport> reports, String reportDate) {
        // Matching is a plain substring search on the raw JSON text. Null entries are skipped.
        // Matches at 1 (legacy) and 3 (v1) return 3; with no v1 match, the first match wins.
        if (reports == null || reportDate == null) {
            return -1;
        }
        int idxFirstMatch = -1;
        for (int n = 0; n < reports.size(); n++) {
            LoadedReport lr = reports.get(n);
            if (lr == null) {
                continue;
            }
            String strJsonReport = lr.getReport();
            if (strJsonReport == null || !strJsonReport.contains(reportDate)) {
                continue;
            }
            if (idxFirstMatch < 0) {
                idxFirstMatch = n;
            }
            if ("v1".equalsIgnoreCase(lr.getVersion())) {
                return n;
            }
        }
        return idxFirstMatch;
    }

    /**
     * 리포트 서명 ERA 정보를 반환한다
     *
     * @return
     */
    public String getSignatureEra() {
        if (mapReport.containsKey("signatureEra")) {
            return mapReport.get("signatureEra");
        }
        return "";
    }

    /**
     * Document set에서 키에 해당하는 문자열을 반환한다.
     *
     * @param strKey
     * @return
     */
    public String find(String strKey) {
        if (strKey == null || strKey.isBlank()) {
            return "";
        }

        if (mapReport.containsKey(strKey)) {
            return mapReport.get(strKey);
        }
        return "";
    }

    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(",");
        sj.add(String.format("writer=%s", getReportWriter()));
        sj.add(String.format("created=%s", getCreated()));
        sj.add(String.format("version=%s", getVersion()));
        sj.add(String.format("isReportForSurgicalConsent=%s", getIsReportForSurgicalConsent()));

        // The report counts as certified only when both the signature and the PEM are non-blank.
        boolean bCertificate = !getSignature().isBlank() && !getPem().isBlank();
        sj.add(String.format("certificate=%s", bCertificate ? "yes" : "no"));

        return sj.toString();
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal reports hash alike. _id, status and the
        // surgical-consent flag play no part.
        int hash = 7;
        hash = 31 * hash + this.getReportWriter().hashCode();
        hash = 31 * hash + this.getCreated().hashCode();
        hash = 31 * hash + this.getSignature().hashCode();
        hash = 31 * hash + this.getPem().hashCode();
        hash = 31 * hash + this.getVersion().hashCode();
        hash = 31 * hash + this.getReport().hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object object) {

        if (object instanceof LoadedReport) {
            LoadedReport other = (LoadedReport) object;

            if (!this.getReportWriter().equals(other.getReportWriter())) {
                return false;
            }
            if (!this.getCreated().equals(other.getCreated())) {
                return false;
            }
            if (!this.getSignature().equals(other.getSignature())) {
                return false;
            }

            if (!this.getPem().equals(other.getPem())) {
                return false;
            }

            if (!this.getVersion().equals(other.getVersion())) {
                return false;
            }

            if (!this.getReport().equals(other.getReport())) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 동일한 리포트 데이터 문서인지를 반환한다
     * @param other
     * @return 
     */
    public boolean isSameReport(LoadedReport other) {
        // Compares only ReportData; writer, dates and certificate are ignored.
        if ( other==null) return false;
        
        if ( !this.getReport().equals( other.getReport() ) ) {
            return false;
        }
        else return true;
    }
    
    @Override
    public int compareTo(LoadedReport other) {
        // A blank created date sorts before any non-blank one. Non-blank dates sort in descending
        // case-insensitive string order, which puts the newest first only for fixed-width
        // timestamps.
        if (this.getCreated().isBlank() && other.getCreated().isBlank()) {
            return 0;
        } else if (!this.getCreated().isBlank() && other.getCreated().isBlank()) {
            return 1;
        } else if (this.getCreated().isBlank() && !other.getCreated().isBlank()) {
            return -1;
        }
        String date1 = this.getCreated();
        String date2 = other.getCreated();

        // *-1 : 최신값이 먼저 나오도록
        return -1 * date1.compareToIgnoreCase(date2);
    }

    public boolean isEmpty() {
        return mapReport.isEmpty();
    }

    /**
     * 수술동의서를 위한 리포트인지를 판단한다.
     *
     * @return
     */
    public boolean getIsReportForSurgicalConsent() {
        return isReportForSurgicalConsent;
    }

    public void setIsReportForSurgicalConsent(boolean isReportForSurgicalConsent) {
        this.isReportForSurgicalConsent = isReportForSurgicalConsent;
    }
}
