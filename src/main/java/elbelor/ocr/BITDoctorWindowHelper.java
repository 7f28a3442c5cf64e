package elbelor.ocr;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.cmn.Config;
import elbelor.jna.Kernel32Extra;
import elbelor.jna.User32Extra;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BITDoctor 윈도우 핸들러
 * <p>
 * BITDoctor 윈도우를 찾고 환자 정보를 추출하는 유틸리티 클래스 (Singleton)
 */
public class BITDoctorWindowHelper {

    private static final Logger log = LoggerFactory.getLogger(BITDoctorWindowHelper.class);

    // Windows 메시지 상수
    private static final int WM_GETTEXT = 0x000D;
    private static final int WM_GETTEXTLENGTH = 0x000E;

    // BITDoctor 윈도우 제목 키워드
    private static final String[] TITLE_KEYWORDS = { "외래진료", "외래", "진료실", "환자정보" };

    // 의료 관련 키워드 (윈도우 선택 시 가중치 부여)
    private static final String[] MEDICAL_KEYWORDS = { "외래", "진료", "환자", "의료", "병원" };

    // 에디터 윈도우 제목 패턴 (제외 대상)
    private static final String[] EDITOR_KEYWORDS = { "Visual Studio Code", ".py", ".txt", ".java", "IntelliJ" };

    // 전화번호 검색 키워드
    private static final String[] PHONE_KEYWORDS = { "휴대전화번호:", "핸드폰번호:", "휴대폰번호:", "휴대폰:", "핸드폰:" };

    // 환자 이름 추출 패턴: (환자이름 환자
    private static final Pattern PATIENT_NAME_PATTERN = Pattern.compile("\\(\\s*([가-힣]+)\\s*환자");

    // 전화번호 추출 패턴
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("([0-9-]+)");

    // 대체 제목 키워드 "BIT": 대문자로, 영문자 뒤가 아닌 위치에서 시작해야 함
    private static final Pattern BIT_TITLE_PATTERN = Pattern.compile("(?<![A-Za-z])BIT");

    // Singleton 인스턴스
    private static BITDoctorWindowHelper instance;

    /**
     * Singleton 인스턴스 반환
     *
     * @return BITDoctorWindowHelper 인스턴스
     */
    public static synchronized BITDoctorWindowHelper getInstance() {
        // Lazy creation under the synchronized method yields one instance. The instance holds no
        // per-call state.
        if (instance == null) {
            instance = new BITDoctorWindowHelper();
        }
        return instance;
    }

    /**
     * private 생성자 - 싱글톤 패턴
     */
    private BITDoctorWindowHelper() {
    }

    /**
     * BITDoctor 윈도우 핸들 찾기
     * <p>
     * 제목 키워드 매칭 후 자식 윈도우가 가장 많은 것을 선택합니다.
     *
     * @return HWND 또는 null (찾지 못한 경우)
     */
    public WinDef.HWND findBitDoctorWindow() {
        // The debug flag is read from Config on every call, so a change takes effect on the next
        // search without a restart.
        boolean debugMode = Config.getInstance().getBoolean("mView/ocr/bitdoctor/debug", false);

        // 1. 제목 키워드로 검색
        for (String keyword : TITLE_KEYWORDS) {
            WinDef.HWND hwnd = findWindowByTitleKeyword(keyword, debugMode);
            if (hwnd != null) {
                if (debugMode) {
                    log.debug("[OCR] BITDoctor 윈도우 발견 (제목 키워드: '{}')", keyword);
                }
                return hwnd;
            }
        }

        // 2. 프로세스 이름으로 검색 (bitdoctor가 포함된 프로세스)
        WinDef.HWND hwnd = findWindowByProcessName("bitdoctor", debugMode);
        if (hwnd != null) {
            if (debugMode) {
                log.debug("[OCR] BITDoctor 윈도우 발견 (프로세스 이름)");
            }
            return hwnd;
        }

        // 3. 대체 제목 패턴으로 검색
        hwnd = findWindowByTitleKeyword("BIT", debugMode);
        if (hwnd != null) {
            if (debugMode) {
                log.debug("[OCR] BITDoctor 윈도우 발견 (BIT 키워드)");
            }
            return hwnd;
        }

        if (debugMode) {
            log.debug("[OCR] BITDoctor 윈도우 없음");
        }
        return null;
    }

    /**
     * BITDoctor 실행 여부 확인
     *
     * @return BITDoctor 윈도우가 존재하면 true
     */
    public boolean isBitDoctorRunning() {
        // Each call runs a full window search.
        return findBitDoctorWindow() != null;
    }

    /**
     * 윈도우 텍스트 가져오기 (SendMessage 사용)
     *
     * @param hwnd 윈도우 핸들
     * @return 윈도우 제목 또는 null
     */
    public String getWindowText(WinDef.HWND hwnd) {
        try {
            // 먼저 텍스트 길이 확인
            int length = User32Extra.INSTANCE.SendMessage(hwnd, WM_GETTEXTLENGTH, 0, 0);
            // An empty title or one of 1024 characters or more yields null, so such windows are
            // never matched by title.
            if (length <= 0 || length >= 1024) {
                return null;
            }

            // 버퍼에 텍스트 가져오기
            char[] buffer = new char[length + 1];
            User32Extra.INSTANCE.SendMessage(hwnd, WM_GETTEXT, buffer.length, buffer);

            return Native.toString(buffer).trim();
        } catch (Exception e) {
            log.trace("[OCR] 윈도우 텍스트 가져오기 실패: ", e);
            return null;
        }
    }

    /**
     * 윈도우 제목에서 환자 이름 추출
     * <p>
     * 패턴: "... (환자이름 환자 <전화번호>" 형식에서 추출
     *
     * @param windowTitle 윈도우 제목
     * @return 환자 이름 또는 null
     */
    public String extractPatientName(String windowTitle) {
        if (windowTitle == null || windowTitle.isEmpty()) {
            return null;
        }

        // find() returns the first Hangul run that follows "(" and precedes "환자"; for example,
        // "(홍길동 환자" yields "홍길동".
        Matcher matcher = PATIENT_NAME_PATTERN.matcher(windowTitle);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * 윈도우 제목에서 전화번호 추출
     * <p>
     * 검색 키워드 뒤에 오는 전화번호(숫자와 '-'만)를 추출합니다.
     *
     * @param windowTitle 윈도우 제목
     * @return 전화번호 (자동 하이픈 포함) 또는 null
     */
    public String extractPhone(String windowTitle) {
        if (windowTitle == null || windowTitle.isEmpty()) {
            return null;
        }

        // 각 키워드로 전화번호 검색
        for (String keyword : PHONE_KEYWORDS) {
            // Keywords are tried in array order. If the number after one keyword has fewer than 10
            // digits, the next keyword is still tried.
            int idx = windowTitle.indexOf(keyword);
            if (idx >= 0) {
                // 키워드 이후 부분에서 전화번호 추출
                String afterKeyword = windowTitle.substring(idx + keyword.length());
                // This takes the first digit/hyphen run anywhere after the keyword. For example,
                // "휴대폰: 010-1234-5678" yields "010-1234-5678", which has 11 digits.
                Matcher matcher = PHONE_NUMBER_PATTERN.matcher(afterKeyword);
                if (matcher.find()) {
                    String phone = matcher.group(1).trim();
                    // 유효성 검사: 최소 10자리 이상
                    String digitsOnly = phone.replaceAll("-", "");
                    if (digitsOnly.length() >= 10) {
                        return formatPhoneNumber(phone);
                    }
                }
            }
        }

        return null;
    }

    /**
     * 전화번호 자동 하이픈 삽입
     * <p>
     * - 11자리 (010-1234-5678): 010-1234-5678
     * - 10자리 (02-1234-5678, 031-123-4567): 02-1234-5678 또는 031-123-4567
     *
     * @param phone 전화번호
     * @return 하이픈이 삽입된 전화번호
     */
    public String formatPhoneNumber(String phone) {
        if (phone == null)
            return null;

        // 숫자 이외 문자 제거
        String digits = phone.replaceAll("[^0-9]", "");

        if (digits.length() == 11) {
            // 010-1234-5678
            return digits.substring(0, 3) + "-" + digits.substring(3, 7) + "-" + digits.substring(7);
        } else if (digits.length() == 10) {
            if (digits.startsWith("02")) {
                // 02-1234-5678
                return digits.substring(0, 2) + "-" + digits.substring(2, 6) + "-" + digits.substring(6);
            } else {
                // 031-123-4567
                return digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6);
            }
        }

        // 그 외 길이는 원본 반환
        return phone;
    }

    /**
     * 제목 키워드로 윈도우 찾기
     * <p>
     * 의료 키워드("외래", "진료" 등)가 포함된 윈도우에 가중치를 부여합니다.
     * 자식 윈도우가 가장 많은 것을 선택합니다.
     */
    private WinDef.HWND findWindowByTitleKeyword(String keyword, boolean debugMode) {
        // One-element arrays let the lambda update the best match, since captured locals must be
        // effectively final.
        WinDef.HWND[] result = new WinDef.HWND[1];
        int[] maxChildCount = new int[] { 0 };

        try {
            // The callback catches its own exceptions and always returns true, so one failing
            // window does not stop enumeration of the rest.
            User32Extra.INSTANCE.EnumWindows((hwnd, data) -> {
                try {
                    // 보이지 않는 윈도우는 무시
                    if (!User32Extra.INSTANCE.IsWindowVisible(hwnd)) {
                        return true;
                    }

                    String title = getWindowText(hwnd);
                    if (title == null || title.isEmpty()) {
                        return true;
                    }

                    // 키워드가 포함되어 있는지 확인 (대소문자 무시)
                    String lowerTitle = title.toLowerCase();
                    String lowerKeyword = keyword.toLowerCase();

                    // Lowercasing only affects Latin keywords. Hangul has no case. "BIT" must
                    // also appear in capitals and not continue another word.
                    if (lowerTitle.contains(lowerKeyword)
                            && (!"BIT".equals(keyword) || BIT_TITLE_PATTERN.matcher(title).find())) {

                        // 에디터 윈도우 제외
                        if (isEditorWindow(title)) {
                            if (debugMode) {
                                log.debug("[OCR] 에디터 윈도우 건너뜀: {}", title);
                            }
                            return true;
                        }

                        // 의료 관련 키워드 가중치 확인
                        boolean hasMedicalKeyword = false;
                        for (String medKeyword : MEDICAL_KEYWORDS) {
                            if (title.contains(medKeyword)) {
                                hasMedicalKeyword = true;
                                break;
                            }
                        }

                        // 자식 윈도우 개수 계산
                        int childCount = getChildWindowCount(hwnd);
                        // 의료 키워드가 있으면 가중치 부여
                        int effectiveChildCount = hasMedicalKeyword ? childCount + 10000 : childCount;

                        // Strict comparison against a start of 0 means a non-medical window with
                        // no children is never picked. On ties, the window enumerated first is
                        // kept.
                        if (effectiveChildCount > maxChildCount[0]) {
                            maxChildCount[0] = effectiveChildCount;
                            result[0] = hwnd;

                            if (debugMode) {
                                log.debug("[OCR] BITDoctor 후보 윈도우: '{}' (자식={}, 의료키워드={})",
                                        title.length() > 50 ? title.substring(0, 50) + "..." : title,
                                        childCount, hasMedicalKeyword);
                            }
                        }
                    }
                } catch (Exception e) {
                    log.trace("[OCR] 윈도우 확인 중 오류: ", e);
                }
                return true; // 계속 열거
            }, null);
        } catch (Exception e) {
            log.warn("[OCR] 제목 키워드로 윈도우 열거 중 오류: {}", keyword, e);
        }

        return result[0];
    }

    /**
     * 프로세스 이름으로 윈도우 찾기
     * <p>
     * 자식 윈도우가 가장 많은 것을 선택합니다.
     */
    private WinDef.HWND findWindowByProcessName(String processNamePart, boolean debugMode) {
        WinDef.HWND[] result = new WinDef.HWND[1];
        int[] maxChildCount = new int[] { 0 };

        try {
            User32Extra.INSTANCE.EnumWindows((hwnd, data) -> {
                try {
                    IntByReference pid = new IntByReference();
                    User32Extra.INSTANCE.GetWindowThreadProcessId(hwnd, pid);

                    // 프로세스 이름 조회
                    String processName = getProcessName(pid.getValue());
                    if (processName != null && processName.toLowerCase().contains(processNamePart.toLowerCase())) {
                        int childCount = getChildWindowCount(hwnd);
                        // As in the title search, a matching process whose window has zero
                        // children is never returned. On ties, the first window enumerated is
                        // kept.
                        if (childCount > maxChildCount[0]) {
                            maxChildCount[0] = childCount;
                            result[0] = hwnd;
                        }
                        if (debugMode) {
                            log.debug("[OCR] 프로세스로 BITDoctor 윈도우 발견: {} (자식={})", processName, childCount);
                        }
                    }
                } catch (Exception e) {
                    log.trace("[OCR] 윈도우 확인 중 오류: ", e);
                }
                return true; // 계속 열거
            }, null);
        } catch (Exception e) {
            log.warn("[OCR] 프로세스 이름으로 윈도우 열거 중 오류", e);
        }

        return result[0];
    }

    /**
     * 에디터 윈도우 여부 확인
     *
     * @param title 윈도우 제목
     * @return 에디터 윈도우면 true
     */
    private boolean isEditorWindow(String title) {
        if (title == null)
            return false;
        for (String keyword : EDITOR_KEYWORDS) {
            if (title.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 자식 윈도우 개수 가져오기
     *
     * @param parent 부모 윈도우 핸들
     * @return 자식 윈도우 개수
     */
    private int getChildWindowCount(WinDef.HWND parent) {
        final int[] count = { 0 };
        try {
            User32Extra.INSTANCE.EnumChildWindows(parent, (hwnd, data) -> {
                // EnumChildWindows also visits descendants of children, so this counts the whole
                // subtree, not only direct children.
                count[0]++;
                return true; // 계속 열거
            }, null);
        } catch (Exception e) {
            log.trace("[OCR] 자식 윈도우 개수 계산 중 오류: ", e);
        }
        return count[0];
    }

    /**
     * 프로세스 이름 가져오기
     *
     * @param pid 프로세스 ID
     * @return 실행 파일 이름 또는 null
     */
    private String getProcessName(int pid) {
        WinNT.HANDLE hProcess = null;
        try {
            // Limited query rights are enough for QueryFullProcessImageNameW. Processes that
            // refuse to open give null and are skipped.
            hProcess = Kernel32Extra.INSTANCE.OpenProcess(
                    WinNT.PROCESS_QUERY_LIMITED_INFORMATION,
                    false,
                    pid);
            if (hProcess == null) {
                return null;
            }

            char[] exePath = new char[1024];
            // The size is passed in as the buffer capacity in characters and updated to the path
            // length.
            IntByReference size = new IntByReference(exePath.length);

            boolean success = Kernel32Extra.INSTANCE.QueryFullProcessImageNameW(hProcess, 0, exePath, size);
            if (!success) {
                return null;
            }

            String fullPath = Native.toString(exePath);
            File exeFile = new File(fullPath);
            // Only the executable file name is returned, so the "bitdoctor" match ignores
            // directory names.
            return exeFile.getName();

        } catch (Exception e) {
            log.trace("[OCR] PID {} 프로세스 이름 조회 실패: ", pid, e);
            return null;
        } finally {
            // The handle is closed on every path once OpenProcess has succeeded.
            if (hProcess != null) {
                try {
                    Kernel32Extra.INSTANCE.CloseHandle(hProcess);
                } catch (Exception e) {
                    log.trace("[OCR] 프로세스 핸들 닫기 실패: ", e);
                }
            }
        }
    }
}
