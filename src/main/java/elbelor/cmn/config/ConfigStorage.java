package elbelor.cmn.config;

import elbelor.cmn.Config;

/**
 * 파일, 캐시, 경로 관련 설정을 관리하는 클래스입니다.
 * 로컬 경로와 마지막 경로 정보를 관리합니다.
 */
public class ConfigStorage extends ConfigBase {

    // === 파일 캐시 설정 키 ===
    private static final String KEY_CACHE_DIR = "mView/file/cache/dir";
    /**
     * The three save entries default to bare names with no drive or separator, unlike the absolute
     * default of getCacheDir. Joining them to a directory is left to callers, and this class has
     * no setters for them.
     */
    private static final String KEY_CACHE_SHORT_SAVE = "mView/file/cache/shortsave";
    private static final String KEY_CACHE_LONG_SAVE = "mView/file/cache/longsave";
    private static final String KEY_CACHE_MIDDLE_SAVE = "mView/file/cache/middlesave";

    // === 마지막 경로 설정 키 ===
    private static final String KEY_LASTPATH_DICOM_ATTR = "mView/lastpath/dicomattribute";
    /**
     * Every last-path getter falls back to "". A caller seeding a file dialog must therefore
     * handle an empty result before using it as a directory.
     */
    private static final String KEY_LASTPATH_CONVERT = "mView/lastpath/convert";
    private static final String KEY_LASTPATH_EXPORT_STL = "mView/lastpath/exportstl";
    private static final String KEY_LASTPATH_SEG3D = "mView/lastpath/seg3d";
    private static final String KEY_LASTPATH_EXPORT_PDF = "mView/lastpath/exportreportpdf";
    private static final String KEY_LASTPATH_OPEN_DIR = "mView/lastpath/lastopendir";
    /**
     * Stored directly under "mView", not under lastpath, and holds free text. Nothing here
     * requires it to be a path.
     */
    private static final String KEY_LAST_LOADED = "mView/lastloaded";

    // === ABUS3D 경로 설정 키 ===
    private static final String KEY_ABUS3D_LASTPATH_OPEN_DIR = "abus3d/lastpath/lastopendir";

    // === Breast US BUS 경로 설정 키 ===
    private static final String KEY_BUS_LASTPATH_EXPORT_PDF = "bus/lastpath/exportpdf";
    /**
     * BUS paths use their own "bus" root, so the BUS PDF export folder is remembered apart from
     * getLastPathExportReportPdf.
     */
    private static final String KEY_BUS_LASTPATH_LOAD_FILE = "bus/lastpath/loadfile";

    /**
     * ConfigStorage 생성자.
     *
     * @param config Config 인스턴스
     */
    public ConfigStorage(Config config) {
        // Each getter and setter maps to exactly one key. Setters return whatever setString
        // reports.
        super(config);
    }

    // =====================================================
    // 캐시 디렉토리 설정
    // =====================================================

    /**
     * 캐시 디렉토리 경로를 가져옵니다.
     *
     * @return 캐시 디렉토리 경로
     */
    public String getCacheDir() {
        // The literal yields c:\pacsdata; the doubled backslash is Java escaping.
        return getString(KEY_CACHE_DIR, "c:\\pacsdata");
    }

    /**
     * 캐시 디렉토리 경로를 설정합니다.
     *
     * @param path 캐시 디렉토리 경로
     * @return 성공 여부
     */
    public boolean setCacheDir(String path) {
        return setString(KEY_CACHE_DIR, path);
    }

    /**
     * 단기 저장 디렉토리 경로를 가져옵니다.
     *
     * @return 단기 저장 디렉토리 경로
     */
    public String getCacheShortSave() {
        return getString(KEY_CACHE_SHORT_SAVE, "Short_Sav");
    }

    /**
     * 장기 저장 디렉토리 경로를 가져옵니다.
     *
     * @return 장기 저장 디렉토리 경로
     */
    public String getCacheLongSave() {
        return getString(KEY_CACHE_LONG_SAVE, "Long_Sav");
    }

    /**
     * 중기 저장 디렉토리 경로를 가져옵니다.
     *
     * @return 중기 저장 디렉토리 경로
     */
    public String getCacheMiddleSave() {
        // Unlike the short and long save entries, the fallback here is "". Callers get an empty
        // string rather than a directory name when nothing is stored.
        return getString(KEY_CACHE_MIDDLE_SAVE, "");
    }

    // =====================================================
    // 마지막 경로 설정
    // =====================================================

    /**
     * 마지막 DICOM 속성 경로를 가져옵니다.
     *
     * @return 마지막 DICOM 속성 경로
     */
    public String getLastPathDicomAttribute() {
        return getString(KEY_LASTPATH_DICOM_ATTR, "");
    }

    /**
     * 마지막 DICOM 속성 경로를 설정합니다.
     *
     * @param path DICOM 속성 경로
     * @return 성공 여부
     */
    public boolean setLastPathDicomAttribute(String path) {
        return setString(KEY_LASTPATH_DICOM_ATTR, path);
    }

    /**
     * 마지막 변환 경로를 가져옵니다.
     *
     * @return 마지막 변환 경로
     */
    public String getLastPathConvert() {
        return getString(KEY_LASTPATH_CONVERT, "");
    }

    /**
     * 마지막 변환 경로를 설정합니다.
     *
     * @param path 변환 경로
     * @return 성공 여부
     */
    public boolean setLastPathConvert(String path) {
        return setString(KEY_LASTPATH_CONVERT, path);
    }

    /**
     * 마지막 STL 내보내기 경로를 가져옵니다.
     *
     * @return 마지막 STL 내보내기 경로
     */
    public String getLastPathExportStl() {
        return getString(KEY_LASTPATH_EXPORT_STL, "");
    }

    /**
     * 마지막 STL 내보내기 경로를 설정합니다.
     *
     * @param path STL 내보내기 경로
     * @return 성공 여부
     */
    public boolean setLastPathExportStl(String path) {
        return setString(KEY_LASTPATH_EXPORT_STL, path);
    }

    /**
     * 마지막 3D 세그멘테이션 경로를 가져옵니다.
     *
     * @return 마지막 3D 세그멘테이션 경로
     */
    public String getLastPathSeg3d() {
        return getString(KEY_LASTPATH_SEG3D, "");
    }

    /**
     * 마지막 3D 세그멘테이션 경로를 설정합니다.
     *
     * @param path 3D 세그멘테이션 경로
     * @return 성공 여부
     */
    public boolean setLastPathSeg3d(String path) {
        return setString(KEY_LASTPATH_SEG3D, path);
    }

    /**
     * 마지막 PDF 내보내기 경로를 가져옵니다.
     *
     * @return 마지막 PDF 내보내기 경로
     */
    public String getLastPathExportReportPdf() {
        return getString(KEY_LASTPATH_EXPORT_PDF, "");
    }

    /**
     * 마지막 PDF 내보내기 경로를 설정합니다.
     *
     * @param path PDF 내보내기 경로
     * @return 성공 여부
     */
    public boolean setLastPathExportReportPdf(String path) {
        return setString(KEY_LASTPATH_EXPORT_PDF, path);
    }

    /**
     * 마지막 열기 폴더 경로를 가져옵니다.
     *
     * @return 마지막 열기 폴더 경로
     */
    public String getLastOpenDir() {
        return getString(KEY_LASTPATH_OPEN_DIR, "");
    }

    /**
     * 마지막 열기 폴더 경로를 설정합니다.
     *
     * @param path 열기 폴더 경로
     * @return 성공 여부
     */
    public boolean setLastOpenDir(String path) {
        return setString(KEY_LASTPATH_OPEN_DIR, path);
    }

    /**
     * 마지막 로드된 정보를 가져옵니다.
     *
     * @return 마지막 로드된 정보
     */
    public String getLastLoaded() {
        return getString(KEY_LAST_LOADED, "");
    }

    /**
     * 마지막 로드된 정보를 설정합니다.
     *
     * @param info 로드된 정보
     * @return 성공 여부
     */
    public boolean setLastLoaded(String info) {
        return setString(KEY_LAST_LOADED, info);
    }

    // =====================================================
    // ABUS3D 경로 설정
    // =====================================================

    /**
     * ABUS3D 마지막 열기 폴더 경로를 가져옵니다.
     *
     * @return ABUS3D 마지막 열기 폴더 경로
     */
    public String getAbus3dLastOpenDir() {
        // Kept apart from getLastOpenDir, so opening a folder in ABUS3D does not change the main
        // viewer's last folder.
        return getString(KEY_ABUS3D_LASTPATH_OPEN_DIR, "");
    }

    /**
     * ABUS3D 마지막 열기 폴더 경로를 설정합니다.
     *
     * @param path 열기 폴더 경로
     * @return 성공 여부
     */
    public boolean setAbus3dLastOpenDir(String path) {
        return setString(KEY_ABUS3D_LASTPATH_OPEN_DIR, path);
    }

    // =====================================================
    // Breast US BUS 경로 설정
    // =====================================================

    /**
     * BUS 마지막 PDF 내보내기 경로를 가져옵니다.
     *
     * @return BUS 마지막 PDF 내보내기 경로
     */
    public String getBusLastPathExportPdf() {
        return getString(KEY_BUS_LASTPATH_EXPORT_PDF, "");
    }

    /**
     * BUS 마지막 PDF 내보내기 경로를 설정합니다.
     *
     * @param path PDF 내보내기 경로
     * @return 성공 여부
     */
    public boolean setBusLastPathExportPdf(String path) {
        return setString(KEY_BUS_LASTPATH_EXPORT_PDF, path);
    }

    /**
     * BUS 마지막 파일 로드 경로를 가져옵니다.
     *
     * @return BUS 마지막 파일 로드 경로
     */
    public String getBusLastPathLoadFile() {
        return getString(KEY_BUS_LASTPATH_LOAD_FILE, "");
    }

    /**
     * BUS 마지막 파일 로드 경로를 설정합니다.
     *
     * @param path 파일 로드 경로
     * @return 성공 여부
     */
    public boolean setBusLastPathLoadFile(String path) {
        return setString(KEY_BUS_LASTPATH_LOAD_FILE, path);
    }

}
