package elbelor.cmn;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 파일명/경로 전체를 Windows 호환 안전 포맷으로 변환한다.
 *
 * 규칙:
 *  - 현재 OS(File.separator)에 맞춰 출력 구분자 적용
 *  - 금지 문자(<>:"/\|?* 및 제어문자)는 "_"로 치환
 *  - 중복 구분자/선행/후행 구분자, ".", ".."는 모두 처리/제거
 *  - 각 세그먼트 길이 제한(기본 255자)
 *  - Windows 예약어 회피: CON, PRN, AUX, NUL, COM1..9, LPT1..9 (대소문자 무시)
 *
 * 사용 예:
 *  FilePathSanitizer.sanitizeFullPath("\\Hello/File:)");
 *  → \Hello\File_)  (Windows)
 */
public final class FilePathSanitizer {
    /**
     * Static-only utility; every method is a pure string transform and touches no file system.
     */
    private FilePathSanitizer() {}

    // 금지 문자: <>:"/\|?* 및 제어문자(C0, DEL, C1)
    private static final Pattern FORBIDDEN =
            Pattern.compile("[<>:\"/\\\\|?*\\x00-\\x1F\\x7F\\u0080-\\u009F]");
    private static final Pattern TRAILING_DOTS_SPACES =
            Pattern.compile("[.\\s]+$");
    public static final int DEFAULT_SEGMENT_LIMIT = 255;

    private static final String[] WINDOWS_RESERVED = {
            "CON","PRN","AUX","NUL",
            "COM1","COM2","COM3","COM4","COM5","COM6","COM7","COM8","COM9",
            "LPT1","LPT2","LPT3","LPT4","LPT5","LPT6","LPT7","LPT8","LPT9"
    };

    /**
     * 단일 세그먼트만 안전화할 때 사용(폴더/파일명 각각).
     */
    public static String sanitizeSegment(String segment) {
        return sanitizeSegment(segment, DEFAULT_SEGMENT_LIMIT);
    }

    public static String sanitizeSegment(String segment, int maxLen) {
        if (segment == null) return "_";

        // 1) 유니코드 정규화(NFKC) → 전각/반각 정리
        String s = Normalizer.normalize(segment, Normalizer.Form.NFKC);

        // 2) 금지/제어문자 치환
        s = FORBIDDEN.matcher(s).replaceAll("_");

        // 3) 끝의 점·공백 제거 (Windows 규칙)
        s = TRAILING_DOTS_SPACES.matcher(s).replaceAll("");

        // 4) 선행 '.' 또는 공백 제거(완화)
        while (s.startsWith(".") || s.startsWith(" ")) s = s.substring(1);

        // 5) 빈 값 보정
        if (s.isEmpty()) s = "_";

        // 6) 길이 제한(확장자 보존하여 컷)
        if (maxLen > 0 && s.length() > maxLen) {
            // Leading dots were stripped in step 4, so a dot found here is never at index 0; the
            // second test requires a non-empty extension.
            int lastDot = s.lastIndexOf('.');
            if (lastDot > 0 && lastDot < s.length() - 1) {
                String ext = s.substring(lastDot); // ".zip"
                int baseMaxLen = maxLen - ext.length();
                if (baseMaxLen > 0) {
                    // Example with maxLen 10: "abcdefghijkl.zip" has extension ".zip", so
                    // baseMaxLen is 6 and the result is "abcdef.zip" (10 characters).
                    s = s.substring(0, Math.min(lastDot, baseMaxLen)) + ext;
                } else {
                    // The extension alone reaches the limit, so a plain cut is used and the
                    // extension may be lost.
                    s = s.substring(0, maxLen);
                }
            } else {
                s = s.substring(0, maxLen);
            }
        }

        // 7) 끝의 점/공백 다시 제거(절단 후 대비)
        s = TRAILING_DOTS_SPACES.matcher(s).replaceAll("");
        if (s.isEmpty()) s = "_";

        // 8) Windows 예약어 회피: 첫 '.' 앞부분이 예약어와 같은 경우
        int dotForReserved = s.indexOf('.');
        // Only the text before the first dot is checked, so "nul.tar.gz" becomes "nul_.tar.gz".
        String baseForReserved = dotForReserved > 0 ? s.substring(0, dotForReserved) : s;
        String upperBase = baseForReserved.toUpperCase(Locale.ROOT);
        for (String r : WINDOWS_RESERVED) {
            if (r.equals(upperBase)) {
                // 예: CON.txt → CON_.txt / CON → CON_
                s = baseForReserved + "_" + s.substring(baseForReserved.length());
                break;
            }
        }

        return s;
    }

    /**
     * 전체 경로를 안전 포맷으로 변환한다.
     * - 입력이 역슬래시라도 파싱은 '/' 기준으로 처리 후 최종 OS에 맞춰 치환
     * - 루트 표기(윈도우 드라이브, UNC, POSIX 루트)를 보존
     * - 연속 구분자/선행/후행 구분자 생성 방지
     * - ".", ".." 세그먼트는 무력화("_") — 경로 역참조/오처리 방지
     */
    public static String sanitizeFullPath(String input) {
        return sanitizeFullPath(input, File.separatorChar, DEFAULT_SEGMENT_LIMIT);
    }

    public static String sanitizeFullPath(String input, char outSep, int segmentMaxLen) {
        if (input == null || input.isEmpty()) return "";

        // 내부 파싱은 '/' 기준으로 통일
        String path = input.replace('\\', '/');

        // 루트 파싱
        int idx = 0;
        String root = "";
        // A drive root needs a separator after the colon. "C:foo" is treated as relative, and its
        // colon becomes "_".
        if (path.matches("^[A-Za-z]:/.*")) {
            // Windows 절대 경로: C:/...
            root = path.substring(0, 3); // "C:/"
            idx = 3;
        } else if (path.startsWith("//")) {
            // UNC: //host/share/...
            // 루트는 "//host/share/" 까지로 본다.
            String[] tokens = path.substring(2).split("/", -1);
            // tokens[0] = host, tokens[1] = share
            if (tokens.length >= 2) {
                String server = sanitizeSegment(tokens[0], segmentMaxLen);
                String share  = sanitizeSegment(tokens[1], segmentMaxLen);
                root = "//" + server + "/" + share + "/";
                // The offset uses the raw token lengths, not the sanitized ones, so the remainder
                // starts right after the raw share. For "//srv/sh/a", idx is 2+3+1+2+1 = 9 and the
                // remainder is "a".
                idx = 2 + tokens[0].length() + 1 + tokens[1].length() + 1;
            } else {
                // A bare "//srv" has no share. It falls back to a POSIX root, and "srv" is then
                // parsed as an ordinary segment, giving "/srv".
                root = "/";
                idx = 1;
            }
        } else if (path.startsWith("/")) {
            // POSIX 절대 경로
            root = "/";
            idx = 1;
        }

        // 이제 루트를 제외한 나머지를 segment 단위로 파싱
        List<String> parts = new ArrayList<>();
        // idx can pass the end of the string. For "//a/b", idx is 6 while the length is 5, and
        // min() prevents an out-of-range substring.
        String remainder = path.substring(Math.min(idx, path.length()));
        if (!remainder.isEmpty()) {
            // 선행 '/'가 잔여에 남은 경우 split에서 빈 토큰이 생기므로 필터에서 제거됨
            for (String s : remainder.split("/", -1)) {
                // Empty tokens are dropped, so "a//b/" yields two segments and no trailing
                // separator.
                if (!s.isEmpty()) parts.add(s);
            }
        }

        // 각 세그먼트 안전화 + 특수 세그먼트(., ..) 무력화
        List<String> cleaned = new ArrayList<>(parts.size());
        for (String seg : parts) {
            String c = sanitizeSegment(seg, segmentMaxLen);
            if (c.isEmpty() || ".".equals(c) || "..".equals(c)) {
                c = "_";
            }
            cleaned.add(c);
        }

        // 최종 조립: 루트 + 세그먼트를 '/'로 연결 → 지정 OS 구분자로 치환
        String joined = String.join("/", cleaned);
        // Returning "" for an empty input happens earlier. Here, a path made only of separators
        // with no root cannot occur, because a leading '/' always sets a root.
        if (root.isEmpty()) {
            // root가 없다면, 상대경로 유지
            return joined.replace('/', outSep);
        } else {
            // root는 이미 '/'로 끝나므로 join 시 추가 구분자 넣지 않음
            String out = (root + (joined.isEmpty() ? "" : joined)).replace('/', outSep);
            // root만 있고 세그먼트가 비었다면 끝에 구분자를 붙이지 않음(루트 유지)
            if (joined.isEmpty()) {
                // "/"나 "C:/" 루트만 유지
                return (outSep == '/') ? root : root.replace('/', outSep);
            }
            return out;
        }
    }
}
