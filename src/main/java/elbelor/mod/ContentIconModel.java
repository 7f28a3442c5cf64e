/*
 * A mutable bean holding one study's UID and flags for which content indicators exist for it:
 * reports split by certified and uncertified state, annotations, memos and AI results. Every flag
 * starts false and the UID is null until set. The getters use the isHasX form, so bean
 * introspection names the properties hasX.
 */
package elbelor.mod;

public class ContentIconModel {
    private String studyInstanceUID;  // UID
    private boolean hasBusReport;     // 부서참고소견
    private boolean hasBusReportCert; // 부서참고소견(인증)
    /**
     * The certified and uncertified flags are set independently; nothing here keeps them in step
     * with hasBusReport.
     */
    private boolean hasBusReportNoCert; // 부서참고소견(미인증)
    private boolean hasReportCert;     // 판독문(인증)
    private boolean hasReportNoCert;   // 판독문(미인증)
    private boolean hasAnnotation;    // 주석
    private boolean hasMemo;          // 메모
    private boolean hasAiResult;      // AI 결과
    private boolean hasMammousN;

    // 기본 생성자
    public ContentIconModel() {}

    public String getStudyInstanceUID() { return studyInstanceUID; }
    public void setStudyInstanceUID(String studyInstanceUID) { this.studyInstanceUID = studyInstanceUID; }
    public boolean isHasBusReport() { return hasBusReport; }
    public void setHasBusReport(boolean hasBusReport) { this.hasBusReport = hasBusReport; }
    public boolean isHasBusReportCert() { return hasBusReportCert; }
    public void setHasBusReportCert(boolean hasBusReportCert) { this.hasBusReportCert = hasBusReportCert; }
    public boolean isHasBusReportNoCert() { return hasBusReportNoCert; }
    public void setHasBusReportNoCert(boolean hasBusReportNoCert) { this.hasBusReportNoCert = hasBusReportNoCert; }
    public boolean isHasReportCert() { return hasReportCert; }
    public void setHasReportCert(boolean hasReportCert) { this.hasReportCert = hasReportCert; }
    public boolean isHasReportNoCert() { return hasReportNoCert; }
    public void setHasReportNoCert(boolean hasReportNoCert) { this.hasReportNoCert = hasReportNoCert; }
    public boolean isHasAnnotation() { return hasAnnotation; }
    public void setHasAnnotation(boolean hasAnnotation) { this.hasAnnotation = hasAnnotation; }
    public boolean isHasMemo() { return hasMemo; }
    public void setHasMemo(boolean hasMemo) { this.hasMemo = hasMemo; }
    public boolean isHasAiResult() { return hasAiResult; }
    public void setHasAiResult(boolean hasAiResult) { this.hasAiResult = hasAiResult; }
	/**
	 * Follows the same pattern, so the bean property is named hasMammousN.
	 */
	public boolean isHasMammousN() { return hasMammousN; }
	public void setHasMammousN(boolean hasMammousN) { this.hasMammousN = hasMammousN; }
}
