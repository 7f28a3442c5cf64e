package elbelor.cmn.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import elbelor.util.system.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 프로그램 버전 관련 설정 클래스
 * 빌드 버전, 빌드 날짜, 설치 날짜 등 버전 관련 중요 정보 관리
 */
public class ConfigVersion {
    private static final Logger log = LoggerFactory.getLogger(ConfigVersion.class);

    // 빌드 버전 (예: "6.3.2.10")
    // - major1.major2: 메이저 버전 (예: 6.3)
    // - minor1.minor2: 마이너 버전 (예: 2.10)
    // - patch: 패치 번호
    private String version;
    private String versionPatch;

    // 빌드 날짜 (yyyyMMddHHmmss 형식)
    private String buildDateTime;

    // 프로그램 설치 날짜
    private LocalDateTime installDate = LocalDateTime.now();

    private String versionDescription;

    // M-VCAD 전용 제조번호 — version.properties의 mfgDate 키로 로드.
    // 키가 없으면 빈 문자열.
    private String mfgDate = "";

    /**
     * ConfigVersion.java 기본 생성자
     * 버전 정보, 설치 정보, M-VCAD 제조번호를 즉시 읽음
     */
    public ConfigVersion() {
        // The three reads are independent of each other. Each one catches its own failures, so
        // construction does not throw on a missing file.
        this.readVersionInfo();
        this.readInstallDate();
        this.readMfgDate();
    }

    /**
     * 전체 버전 번호 반환 (예: "6.3.2.10")
     * - major1.major2: 메이저 버전
     * - minor1.minor2: 마이너 버전
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * 메이저 버전만 반환 (예: "6.3.2.10" → "6.3")
     */
    public String getMajorVersion() {
        // A version with fewer than two dot-separated parts is returned whole, e.g. "6" → "6".
        String[] versions = this.version.split("\\.");
        if (versions.length >= 2) {
            return versions[0] + "." + versions[1];
        }
        return this.version;
    }

    /**
     * 패치 버전 번호 반환
     */
    public String getVersionPatch() {
        return this.versionPatch;
    }

    /**
     * 버전 설명 반환
     */
    public String getVersionDescription() {
        return this.versionDescription;
    }

    /**
     * 빌드 날짜 반환 (원시 형식: yyyyMMddHHmmss)
     */
    public String getBuildDate() {
        return this.buildDateTime;
    }

    /**
     * 빌드 날짜를 사람이 읽기 쉬운 형식으로 반환
     * 예: "20231210092132" → "2023-12-10T09:21:32"
     */
    public String getBuildDateString() {
        try {
            // buildDateTime is null when the manifest or properties file lacks the build date key.
            if (this.buildDateTime == null) {
                return null;
            }
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
            LocalDateTime dateTime = LocalDateTime.parse(this.buildDateTime, formatter);
            return dateTime.toString();
        } catch (java.time.format.DateTimeParseException e) {
            log.warn("[Startup] 빌드 날짜 파싱 실패.", e);
            // Falls back to the raw string. The default "unknown" always fails to parse, so it is
            // returned unchanged.
            return getBuildDate();
        }
    }

    /**
     * 사용자 지정 포맷으로 빌드 날짜 반환
     */
    public String getBuildDateString(String format) {
        try {
            if (this.buildDateTime == null) {
                return null;
            }
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ENGLISH);
            LocalDateTime dateTime = LocalDateTime.parse(this.buildDateTime, formatter);
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern(format, Locale.ENGLISH);
            return dateTime.format(outputFormatter);
        } catch (java.time.format.DateTimeParseException | IllegalArgumentException e) {
            log.warn("[Startup] 빌드 날짜 파싱 실패.", e);
            return getBuildDate();
        }
    }

    /**
     * 프로그램 설치 날짜 반환
     */
    public LocalDateTime getInstallDate() {
        return this.installDate;
    }

    /**
     * 프로그램 설치 날짜를 "yyyy-MM-dd HH:mm:ss" 형식으로 반환
     */
    public String getInstallDateString() {
        return this.installDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * 설치 유효 기한 반환 (설치 날짜 + 730일)
     */
    public LocalDateTime getInstallValidDate() {
        // 730 days is two 365-day years. When the span includes a leap day, the deadline falls one
        // calendar day before the two-year anniversary.
        return this.installDate.plusDays(730L);
    }

    /**
     * 설치 유효 기한을 "yyyy-MM-dd HH:mm:ss" 형식으로 반환
     */
    public String getInstallValidDateString() {
        return getInstallValidDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * M-VCAD 제조번호 반환 — 값이 없으면 빈 문자열.
     */
    public String getMfgDate() {
        return this.mfgDate;
    }

    /**
     * classpath의 version.properties에서 mfgDate 키 로드.
     * 파일/키가 없으면 경고 로그만 남기고 빈 문자열 유지.
     */
    private void readMfgDate() {
        // The leading "/" resolves from the classpath root, not from this class's package.
        try (InputStream input = ConfigVersion.class.getResourceAsStream("/version.properties")) {
            if (input == null) {
                log.warn("[Startup] readMfgDate: /version.properties를 classpath에서 찾을 수 없음");
                return;
            }
            Properties prop = new Properties();
            prop.load(input);
            String value = prop.getProperty("mfgDate");
            // A blank value counts as absent. mfgDate then stays "", so callers never see null.
            if (value != null && !value.isBlank()) {
                this.mfgDate = value.trim();
                log.info("[Startup] M-VCAD 제조번호 (mfgDate) 로드: {}", this.mfgDate);
            } else {
                log.warn("[Startup] readMfgDate: /version.properties에 mfgDate 키 없거나 빈값");
            }
        } catch (IOException e) {
            log.warn("[Startup] readMfgDate 실패", e);
        }
    }

    /**
     * MD5 해시 생성 (대문자 16진수 문자열)
     */
    public String makeHash(String data) {
        // A null data argument throws inside the try, so the method returns "" instead of
        // propagating.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            return convertHex2Str(digest);
        } catch (Exception e) {
            log.warn("[Config] MD5 해시 생성 실패", e);
            return "";
        }
    }

    /**
     * HCS 파일에서 config.json hash 값 읽기
     */
    public String readHash() {
        // If none of the HCS files exists, the method returns "" without touching the file system
        // further.
        String strHCSpath = getHcsFilePath();
        if (strHCSpath == null) {
            return "";
        }
        try (BufferedReader br = Files.newBufferedReader(
                java.nio.file.Path.of(strHCSpath),
                StandardCharsets.UTF_8)) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.isBlank()) continue;
                if (!line.startsWith("config.json hash=")) continue;

                // A value from makeHash is hex and has no "=", so the line splits into exactly two
                // parts. An empty value ("config.json hash=") splits into one part, is skipped,
                // and the method returns "".
                String[] substr = line.split("=");
                if (substr.length == 2) {
                    return substr[1];
                }
            }
        } catch (Exception e) {
            log.warn("[Config] HCS 파일 읽기 실패: {}", strHCSpath, e);
        }
        return "";
    }

    /**
     * HCS 파일에 config.json hash 값 쓰기
     */
    public boolean writeHash(String hash) {
        String strHCSpath = getHcsFilePath();
        if (strHCSpath == null) {
            return false;
        }

        List<String> newLines = new ArrayList<>();
        try {
            boolean bChange = false;
            Path pathHCS = Paths.get(strHCSpath);

            // The whole file is read and written back. Every line that starts with the key is
            // replaced, and all other lines keep their order. If the read or write throws, the
            // method returns false.
            for (String line : Files.readAllLines(pathHCS, StandardCharsets.UTF_8)) {
                if (line.startsWith("config.json hash=")) {
                    bChange = true;
                    newLines.add(String.format("config.json hash=%s", hash));
                } else {
                    newLines.add(line);
                }
            }

            // If no hash line exists, one is appended at the end.
            if (!bChange) {
                newLines.add(String.format("config.json hash=%s", hash));
            }

            Files.write(pathHCS, newLines, StandardCharsets.UTF_8);
            return true;

        } catch (Exception e) {
            log.warn("[Config] HCS 파일 읽기/쓰기 실패: {}", strHCSpath, e);
            return false;
        }
    }

    /**
     * Manifest 파일에서 버전 정보 읽기
     * JAR 실행이 아니거나 Manifest 읽기 실패 시 properties 파일 사용
     */
    private void readVersionInfo() {
        log.info("[Startup] 버전 정보 읽기 시작");
        Class<ConfigVersion> clazz = ConfigVersion.class;
        String className = clazz.getSimpleName() + ".class";
        URL resource = clazz.getResource(className);

        if (resource == null) {
            readVersionInfo_properties();
            return;
        }

        String classPath = resource.toString();
        if (!classPath.startsWith("jar")) {
            // Class file (Development mode)
            readVersionInfo_properties();
            return;
        }

        // JAR file (Production mode)
        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1)
                + "/META-INF/MANIFEST.MF";

        try (InputStream manifestStream = new URI(manifestPath).toURL().openStream()) {
            Manifest manifest = new Manifest(manifestStream);
            Attributes attr = manifest.getMainAttributes();

            // Manifest keys use underscores ("version_major1"), while the properties file uses
            // dots ("version.major1"). Any change to the build output must keep both spellings in
            // step.
            this.version = String.format("%s.%s.%s.%s",
                attr.getValue("version_major1"),
                attr.getValue("version_major2"),
                attr.getValue("version_minor1"),
                attr.getValue("version_minor2")
            );
            this.versionPatch = attr.getValue("version_patch");
            this.buildDateTime = attr.getValue("build_datetime");
            this.versionDescription = attr.getValue("version_description");

            log.info("[Startup] 버전 정보 로드 (manifest)");
            log.info("[Startup] Version: {}", version);
            log.info("[Startup] Patch: {}", versionPatch);
            log.info("[Startup] Build date: {}", buildDateTime);

        } catch (Exception e) {
            log.warn("[Startup] readVersionInfo: Manifest 읽기 실패", e);
            readVersionInfo_properties();
        }
    }

    /**
     * Properties 파일에서 버전 정보 읽기
     * version_info.properties 사용
     */
    private boolean readVersionInfo_properties() {
        // 현재 작업 디렉토리에서 확인
        String pathProperties = "version_info.properties";

        // 빌드 디렉토리에서 확인
        if (!FileUtil.fileExists(pathProperties)) {
            // Both paths are relative to the working directory, not to the JAR location.
            pathProperties = "../build/version_info.properties";
        }

        if (!FileUtil.fileExists(pathProperties)) {
            // 버전 정보 파일을 찾을 수 없으면 기본값 사용
            this.version = "0.0.0.0";
            this.buildDateTime = "unknown";
            this.versionDescription = "";
            return false;
        }

        try (InputStream input = new FileInputStream(pathProperties)) {
            Properties prop = new Properties();
            prop.load(input);

            this.version = String.format("%s.%s.%s.%s",
                prop.getProperty("version.major1"),
                prop.getProperty("version.major2"),
                prop.getProperty("version.minor1"),
                prop.getProperty("version.minor2")
            );
            this.versionPatch = prop.getProperty("version.patch");
            this.buildDateTime = prop.getProperty("build.datetime");
            this.versionDescription = prop.getProperty("version.description");

            log.info("[Startup] Java version: {}", System.getProperty("java.version"));
            log.info("[Startup] 버전 정보 로드 (properties)");
            log.info("[Startup] Version: {}", version);
            log.info("[Startup] Patch: {}", versionPatch);
            log.info("[Startup] Build date: {}", buildDateTime);
            log.info("[Startup] Description: {}", versionDescription);

            return true;

        } catch (IOException e) {
            log.warn("[Startup] readVersionInfo 실패", e);
            // 실패 시 기본값 설정
            this.version = "0.0.0.0";
            this.buildDateTime = "unknown";
            this.versionDescription = "";
            return false;
        }
    }

    /**
     * 프로그램 설치 날짜 읽기
     */
    private void readInstallDate() {
        String strHCSpath = getHcsFilePath();
        if (strHCSpath == null) {
            // HCS 파일을 찾을 수 없으면 현재 시간 사용
            this.installDate = LocalDateTime.now();
            return;
        }

        try (BufferedReader br = Files.newBufferedReader(
                java.nio.file.Path.of(strHCSpath),
                StandardCharsets.UTF_8)) {
            String line;
            // The loop does not stop at the first match, so the last "Installation Date and Time="
            // line wins. If no line matches, installDate keeps the time taken when the object was
            // created.
            while ((line = br.readLine()) != null) {
                // 정확한 키 매칭: "Installation Date and Time=" 로 시작해야 함
                if (line.startsWith("Installation Date and Time=")) {
                    // The limit of 2 keeps any later "=" inside the value.
                    String[] substr = line.split("=", 2);
                    if (substr.length != 2) continue;

                    String strDate = substr[1];
                    try {
                        // Single-letter fields accept values with or without a leading zero, so
                        // both one-digit and two-digit months, days and times parse.
                        this.installDate = LocalDateTime.parse(
                            strDate,
                            DateTimeFormatter.ofPattern("yyyy-M-d H:m:s")
                        );
                    } catch (Exception e) {
                        // 포맷 불일치 시 현재 시간으로 대체
                        log.warn("[Startup] 설치 날짜 파싱 실패 (형식 불일치): '{}' "
                                + "- 현재 시각으로 대체 (기대 형식: yyyy-M-d H:m:s)", strDate);
                        this.installDate = LocalDateTime.now();
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[Startup] HCS 파일 읽기 실패: {}", strHCSpath, e);
            this.installDate = LocalDateTime.now();
        }
    }

    /**
     * HCS 파일 경로 구하기 (mpview.hcs → mview.hcs → busreport.hcs 순으로 확인)
     *
     * user.dir의 parent가 plugin 이면 plugin의 parent 경로 사용.
     * 그 경로의 parent가 mViewSystems 이면 {mViewSystems}/build/Release 사용.
     */
    private String getHcsFilePath() {
        Path currentPath = Paths.get(System.getProperty("user.dir"));
        Path parentPath = currentPath.getParent();

        // plugin/{pluginName} 하위 → plugin의 parent 경로 사용
        if (parentPath != null && parentPath.endsWith("plugin")
                && parentPath.getParent() != null) {
            currentPath = parentPath.getParent();
        }

        // parent가 mViewSystems 인 경우 build/Release 사용
        parentPath = currentPath.getParent();
        if (parentPath != null && parentPath.endsWith("mViewSystems")) {
            currentPath = Paths.get(parentPath.toString(), "build", "Release");
        }

        // With user.dir "C:\app\plugin\report", the plugin step yields "C:\app". If that folder's
        // parent is named mViewSystems, the lookup moves to mViewSystems\build\Release.
        String strHCSpath = currentPath.resolve("mpview.hcs").toAbsolutePath().toString();
        File f = new File(strHCSpath);

        if (f.exists()) {
            return strHCSpath;
        }

        // 레거시 호환: mview.hcs
        String strOldHCSpath = currentPath.resolve("mview.hcs").toAbsolutePath().toString();
        File fOld = new File(strOldHCSpath);

        if (fOld.exists()) {
            log.debug("[Startup] mpview.hcs 없음 — 레거시 mview.hcs 사용: '{}'.", strOldHCSpath);
            return strOldHCSpath;
        }

        log.debug("[Startup] mpview.hcs 없음: '{}' — busreport.hcs 시도.", strHCSpath);

        // busreport.hcs 도 시도
        strHCSpath = currentPath.resolve("busreport.hcs").toAbsolutePath().toString();
        f = new File(strHCSpath);

        if (f.exists()) {
            return strHCSpath;
        }

        log.debug("[Startup] busreport.hcs 없음: '{}'.", strHCSpath);
        return null;
    }

    private String convertHex2Str(byte[] hexdata) {
        StringBuilder sb = new StringBuilder();

        if (hexdata == null) {
            return "";
        }

        if (hexdata.length == 0) {
            return "";
        }
        for (byte hex : hexdata) {
            // Masking with 0xff keeps each byte in 0..255, so it prints as exactly two digits,
            // e.g. 0x0A → "0a". A 16-byte MD5 digest gives 32 characters, uppercased on return.
            sb.append(String.format("%02x", hex & 0xff));
        }
        return sb.toString().toUpperCase();
    }
}
