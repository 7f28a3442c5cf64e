package elbelor.interaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;

import elbelor.cmn.Config;
import elbelor.cmn.FileNameSanitizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 인터랙션 프로파일 어댑터 — institution별 JSON 저장/로드.
 *
 * <p>2-티어 규칙:</p>
 * <ul>
 *   <li>조회: 배포 정본 디렉토리 → 로컬 캐시 폴백 (없으면 CLASSIC 기본값).</li>
 *   <li>저장: 배포 정본 디렉토리 우선 → 불가 시 로컬 캐시 폴백.</li>
 * </ul>
 * 배포 정본 저장 시 {@code <파일명>.orig} 사본이 없으면 기존 정본을 한 번 남긴다.
 *
 * <p>사용 예:</p>
 * <pre>
 * InteractionProfile p = InteractionProfileManager.loadActive("클래식");
 * ...
 * SaveResult r = InteractionProfileManager.saveActiveProfile(profile);
 * </pre>
 */
public final class InteractionProfileManager {

    private static final Logger log = LoggerFactory.getLogger(InteractionProfileManager.class);

    static final String DEPLOYED_DIR = "interaction_profiles";
    static final String CACHE_DIR = "data/interaction";
    static final String ORIG_SUFFIX = ".orig";

    /**
     * Pretty printing keeps saved profiles readable when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private InteractionProfileManager() {}

    /** 저장 결과. */
    public enum SaveResult { DEPLOYED, CACHE_FALLBACK, FAILED }

    /**
     * CLASSIC(현행) 기본값 프로파일 — 프로파일 파일이 없을 때의 fallback.
     */
    public static InteractionProfile getClassicDefault() {
        return InteractionProfile.classicDefault();
    }

    // ==================== 내장 프리셋 + 활성 프로파일 Config ====================

    /** 내장 프리셋 이름 — 시스템 예약어(사용자 프로파일 이름으로 사용 불가). */
    public static final String[] PRESET_NAMES = {"CLASSIC", "STANDARD", "MPVIEW_LEGACY"};

    /**
     * 활성 양식 이름을 저장하는 Config key. 값은 custom 프로파일명, 또는 PRESET_NAMES 중
     * 하나. 미설정 시 CLASSIC.
     */
    public static final String ACTIVE_PROFILE_CONFIG_KEY = "mView/interaction/activeProfile";

    /** 이름이 내장 프리셋 이름과 겹치는지(대소문자/앞뒤 공백 무시). */
    public static boolean isReservedName(String name) {
        if (name == null) return false;
        String u = name.trim().toUpperCase();
        for (String p : PRESET_NAMES) {
            if (p.equals(u)) return true;
        }
        return false;
    }

    /**
     * 내장 프리셋(코드하드, 호출마다 새로 생성).
     * name이 null/프리셋 아님이어도 CLASSIC으로 떨어진다.
     */
    public static InteractionProfile namedPreset(String presetName) {
        if (presetName == null) return InteractionProfile.classicDefault();
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        // Trim and upper-casing let " standard " select the STANDARD preset.
        switch (presetName.trim().toUpperCase()) {
            case "STANDARD":
                o.addProperty("profileName", "STANDARD");
                o.addProperty("wheelBoundaryBehavior", "STOP");
                o.addProperty("wheelHitTestMode", "VIEWPORT");
                o.addProperty("wheelTargetCell", "HOVER");
                o.addProperty("lbDragMode", "WL");
                return InteractionProfile.fromJson(o);
            case "MPVIEW_LEGACY":
                o.addProperty("profileName", "MPVIEW_LEGACY");
                o.addProperty("wheelBoundaryBehavior", "NEXT_CELL");
                // Fields not added here are left for InteractionProfile.fromJson to fill.
                o.addProperty("wheelBoundaryExtraNotch", 1);
                return InteractionProfile.fromJson(o);
            case "CLASSIC":
            default:
                return InteractionProfile.classicDefault();
        }
    }

    /** Config에 저장된 활성 양식 이름을 읽어 해당 프로파일(프리셋 or custom, 파일 없으면 CLASSIC fallback)을 돌려준다. 미설정 시 CLASSIC. */
    public static InteractionProfile loadActiveProfile() {
        String name = Config.getInstance().getString(ACTIVE_PROFILE_CONFIG_KEY, "CLASSIC");
        return resolveActiveProfile(name);
    }

    /**
     * 활성 양식 이름을 프로파일로 해석 — 프리셋 이름이면 코드하드 프로파일(디스크
     * 무관), 아니면 프로파일 파일을 로드(없으면 CLASSIC).
     */
    public static InteractionProfile resolveActiveProfile(String profileName) {
        if (profileName == null || profileName.isBlank()) return InteractionProfile.classicDefault();
        // Preset names are checked before any file lookup, so a file such as "classic.json" is
        // never loaded through this path.
        if (isReservedName(profileName)) return namedPreset(profileName);
        // 파일이 없는 custom 이름은 namedPreset을 거쳐 CLASSIC으로 떨어진다.
        if (!hasProfileFile(profileName)) return namedPreset(profileName);
        return resolveActive(defaultSearchDirs(), profileName);
    }

    /**
     * custom 프로파일 파일 삭제(배포정본+.orig+로컬캐시 폴백 전부) — 프리셋 이름이면
     * 거부. Config key 정리는 호출부 책임.
     * @return 실제로 삭제된 파일이 하나라도 있으면 true
     */
    public static boolean deleteProfile(String profileName) {
        // Preset names are refused, and the Config key pointing at this profile is left unchanged.
        if (profileName == null || profileName.isBlank() || isReservedName(profileName)) return false;
        String base = System.getProperty("user.dir");
        String fileName = sanitizeFileName(profileName) + ".json";
        boolean deleted = false;
        // Uses |= rather than || so all three files are attempted even after an earlier delete
        // succeeds.
        deleted |= deleteQuietly(new File(new File(base, DEPLOYED_DIR), fileName));
        deleted |= deleteQuietly(new File(new File(base, DEPLOYED_DIR), fileName + ORIG_SUFFIX));
        deleted |= deleteQuietly(new File(new File(base, CACHE_DIR), fileName));
        if (deleted) log.info("[Interaction] 커스텀 프로파일 삭제: {}", profileName);
        return deleted;
    }

    private static boolean deleteQuietly(File f) {
        // Returns false for a missing file without logging, so absent copies do not count as
        // deletions.
        if (f == null || !f.exists()) return false;
        try {
            return Files.deleteIfExists(f.toPath());
        } catch (IOException e) {
            log.warn("[Interaction] 프로파일 파일 삭제 실패: {} - {}", f.getName(), e.getMessage());
            return false;
        }
    }

    /** 해당 기관명의 커스텀 프로파일 파일(배포 정본 또는 로컬 캐시 폴백 어디든)이 실제로 존재하는지. */
    public static boolean hasProfileFile(String institutionName) {
        if (institutionName == null || institutionName.isBlank()) return false;
        String fileName = sanitizeFileName(institutionName) + ".json";
        for (File dir : defaultSearchDirs()) {
            if (dir != null && new File(dir, fileName).isFile()) return true;
        }
        return false;
    }

    /** 해당 기관명 프로파일을 조회. 없으면 CLASSIC 기본값 반환. */
    public static InteractionProfile loadActive(String institutionName) {
        return resolveActive(defaultSearchDirs(), institutionName);
    }

    /**
     * 배포 정본 + 로컬 캐시의 프로파일 목록.
     * @return profileName → profileName(탐색 순서, 같은 이름은 먼저 찾은 것 유지)
     */
    public static LinkedHashMap<String, String> listProfiles() {
        return listProfiles(defaultSearchDirs());
    }

    /**
     * 프로파일을 특정 배포 타겟 파일에 직접 저장한다. 기존 정본을 {@code .orig}로 한 번
     * 스냅샷한 뒤(이미 {@code .orig}가 있으면 건드리지 않음)
     * {@link elbelor.interaction.InteractionProfile}를 JSON으로 덮어쓴다.
     * 로컬 캐시 폴백은 하지 않는다.
     */
    public static boolean saveToDeployed(InteractionProfile profile, File targetFile) {
        if (profile == null || targetFile == null) return false;
        File parent = targetFile.getParentFile();
        // The parent is checked before snapshotting, so a read-only directory fails here without
        // creating an .orig.
        if (parent == null || !parent.isDirectory() || !parent.canWrite()) {
            log.warn("[Interaction] 프로파일 쓰기 불가(권한/경로): {}",
                    parent == null ? "(null)" : parent.getAbsolutePath());
            return false;
        }
        try {
            // A failed snapshot is only logged. The profile is still written, so a later
            // restoreDeployed may find no .orig.
            snapshotOrigIfAbsent(targetFile);
        } catch (IOException e) {
            log.warn("[Interaction] .orig 스냅샷 생성 실패(저장은 계속): {} - {}", targetFile.getName(), e.getMessage());
        }
        return writeProfileJson(profile, targetFile);
    }

    /**
     * 활성 프로파일을 저장한다 — 2-tier fallback(배포정본 → 로컬 캐시) 자동 처리,
     * 결과를 {@link SaveResult}로 반환.
     * 프로파일명이 {@link #PRESET_NAMES} 중 하나면 예약어라 저장을 거부({@link SaveResult#FAILED}).
     * null/빈 이름도 FAILED.
     */
    public static SaveResult saveActiveProfile(InteractionProfile profile) {
        if (profile == null || profile.getProfileName() == null || profile.getProfileName().isBlank()) {
            return SaveResult.FAILED;
        }
        // Files under preset names would never be read, because resolveActiveProfile returns the
        // coded preset first.
        if (isReservedName(profile.getProfileName())) {
            log.warn("[Interaction] 예약된 내장 프리셋 이름은 파일 저장 불가 — 새 이름(커스텀) 필요: {}", profile.getProfileName());
            return SaveResult.FAILED;
        }
        // Both directories resolve against the process working directory, so the save location
        // depends on where the program was started.
        String base = System.getProperty("user.dir");
        return saveProfileInto(profile,
                new File(base, DEPLOYED_DIR),
                new File(base, CACHE_DIR));
    }

    /**
     * 지정한 institution의 프로파일 파일이 놓일 배포 정본 경로.
     * 파일 존재 여부와 무관하게 계산 결과를 반환. null/빈 이름이면 null.
     */
    public static File deployedFileFor(String institutionName) {
        if (institutionName == null || institutionName.isBlank()) return null;
        String base = System.getProperty("user.dir");
        return new File(new File(base, DEPLOYED_DIR), sanitizeFileName(institutionName) + ".json");
    }

    /**
     * 배포 정본을 최초 상태로 복원 — {@code .orig} 스냅샷을 정본 경로로 덮어쓴다.
     * {@code .orig}가 없으면 복원 불가(false).
     */
    public static boolean restoreDeployed(File targetFile) {
        if (targetFile == null) return false;
        File orig = new File(targetFile.getParentFile(), targetFile.getName() + ORIG_SUFFIX);
        if (!orig.exists()) {
            log.debug("[Interaction] .orig 없음 — 복원 불가(편집 이력 없음): {}", targetFile.getName());
            return false;
        }
        try {
            // The .orig file is kept after the restore. Later saves will not snapshot again, so it
            // keeps the first deployed version.
            Files.copy(orig.toPath(), targetFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            log.info("[Interaction] 배포 원본 복원 완료(.orig→원본): {}", targetFile.getName());
            return true;
        } catch (IOException e) {
            log.warn("[Interaction] 배포 원본 복원 실패: {} - {}", targetFile.getName(), e.getMessage());
            return false;
        }
    }

    // ==================== 패키지 접근 오버로드 ====================

    /**
     * 프로파일 저장 (직접 디렉토리 지정).
     * 배포 정본 디렉토리 쓰기 불가(UAC 등) 또는 저장 실패 시 로컬 캐시로 폴백.
     * 폴백 시 배포 정본에 같은 이름 파일이 남아 있으면 그쪽이 읽기 우선이라
     * 새 저장이 가려지므로 경고 로그를 남긴다.
     */
    static SaveResult saveProfileInto(InteractionProfile profile, File deployedDir, File cacheDir) {
        // Names are sanitized before use, so two names that sanitize to the same string share one
        // file.
        String fileName = sanitizeFileName(profile.getProfileName()) + ".json";

        if (ensureWritableDir(deployedDir)) {
            File deployedFile = new File(deployedDir, fileName);
            // A failed deployed write is not final. Control falls through to the cache attempt
            // below.
            if (saveToDeployed(profile, deployedFile)) {
                return SaveResult.DEPLOYED;
            }
            // 쓰기 실패 → 캐시 폴백 시도
        } else {
            log.warn("[Interaction] 배포 정본 디렉토리 쓰기 불가(UAC 등) → 로컬 캐시 폴백: {}",
                    deployedDir == null ? "(null)" : deployedDir.getAbsolutePath());
        }

        if (ensureWritableDir(cacheDir)) {
            // 배포 정본에 같은 이름 파일이 있으면 조회 시 그쪽이 먼저 읽혀 캐시 사본이 가려진다.
            File shadowing = deployedDir == null ? null : new File(deployedDir, fileName);
            // The cache write still proceeds. Later lookups will return the deployed file until it
            // is removed or made writable.
            if (shadowing != null && shadowing.exists()) {
                log.warn("[Interaction] 캐시 폴백 저장하나 배포 정본이 읽기 우선이라 편집이 가려짐 — "
                        + "정본 ACL 부여/삭제 필요: {}", shadowing.getAbsolutePath());
            }
            if (writeProfileJson(profile, new File(cacheDir, fileName))) {
                return SaveResult.CACHE_FALLBACK;
            }
        }
        return SaveResult.FAILED;
    }

    /**
     * 프로파일 조회 (직접 디렉토리 지정).
     * 탐색 순서: 배포 정본 → 로컬 캐시. 없거나 파싱 실패면 CLASSIC 반환.
     */
    static InteractionProfile resolveActive(File[] searchDirs, String institutionName) {
        if (institutionName == null || institutionName.isBlank()) {
            return InteractionProfile.classicDefault();
        }
        String fileName = sanitizeFileName(institutionName) + ".json";
        for (File dir : searchDirs) {
            if (dir == null || !dir.isDirectory()) continue;
            File f = new File(dir, fileName);
            // The first directory holding the file decides the result. If that file fails to
            // parse, CLASSIC is returned and the cache copy is never tried.
            if (f.exists()) {
                InteractionProfile p = readProfileFromFile(f);
                if (p != null) {
                    // The trimmed lookup name fills in the institution name only when the file
                    // left it blank.
                    p.setInstitutionNameIfBlank(institutionName.trim());
                    return p;
                }
                log.warn("[Interaction] 프로파일 파싱 실패 — CLASSIC(현행) 폴백: {}", f.getName());
                return InteractionProfile.classicDefault();
            }
        }
        return InteractionProfile.classicDefault();
    }

    /** 프로파일 목록 (직접 디렉토리 지정). */
    static LinkedHashMap<String, String> listProfiles(File[] searchDirs) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (File dir : searchDirs) {
            if (dir == null || !dir.isDirectory()) continue;
            // The filter matches only names ending in ".json", ignoring case, so ".json.orig"
            // snapshots never show up in the list.
            File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".json"));
            // listFiles returns null when the directory cannot be read. In that case the directory
            // is skipped.
            if (files == null) continue;
            for (File f : files) {
                InteractionProfile p = readProfileFromFile(f);
                if (p != null && p.getProfileName() != null && !p.getProfileName().isBlank()) {
                    String key = p.getProfileName().trim();
                    // The key comes from the profileName inside the file, not the file name.
                    // putIfAbsent keeps the deployed entry when the cache holds the same name,
                    // because the deployed directory is scanned first.
                    map.putIfAbsent(key, key);
                }
            }
        }
        return map;
    }

    // ==================== Private helpers ====================

    private static File[] defaultSearchDirs() {
        String base = System.getProperty("user.dir");
        return new File[] {
                new File(base, DEPLOYED_DIR),
                new File(base, CACHE_DIR)
        };
    }

    private static InteractionProfile readProfileFromFile(File file) {
        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // Valid JSON that is not an object, such as an array, makes getAsJsonObject throw
            // IllegalStateException, which is caught below.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            return InteractionProfile.fromJson(obj);
        } catch (IOException e) {
            log.warn("[Interaction] 프로파일 파일 읽기 실패: {} - {}", file.getName(), e.getMessage());
        } catch (JsonParseException | IllegalStateException e) {
            log.warn("[Interaction] 프로파일 JSON 파싱 실패: {} - {}", file.getName(), e.getMessage());
        }
        return null;
    }

    private static boolean ensureWritableDir(File dir) {
        if (dir == null) return false;
        // mkdirs also creates missing parents. A path that exists as a regular file fails the
        // isDirectory check below.
        if (!dir.exists() && !dir.mkdirs()) {
            log.warn("[Interaction] 디렉토리 생성 실패: {}", dir.getAbsolutePath());
            return false;
        }
        return dir.isDirectory() && dir.canWrite();
    }

    private static boolean writeProfileJson(InteractionProfile profile, File targetFile) {
        try {
            // This replaces any existing content in the target file.
            Files.writeString(targetFile.toPath(), GSON.toJson(profile), StandardCharsets.UTF_8);
            log.info("[Interaction] 프로파일 저장 완료: {}", targetFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            log.warn("[Interaction] 프로파일 저장 실패: {} - {}", targetFile.getName(), e.getMessage());
            return false;
        }
    }

    /** 고정 .orig 스냅샷 — 기존에 .orig가 없을 때만 첫 정본을 보존 */
    private static void snapshotOrigIfAbsent(File targetFile) throws IOException {
        File orig = new File(targetFile.getParentFile(), targetFile.getName() + ORIG_SUFFIX);
        // The snapshot is taken only when the target already exists. The first save of a new file
        // leaves no .orig, so restoreDeployed returns false for it.
        if (!orig.exists() && targetFile.exists()) {
            // This copy does not replace existing files. If .orig appears between the check and
            // the copy, it throws, and saveToDeployed logs the error and goes on.
            Files.copy(targetFile.toPath(), orig.toPath());
            log.info("[Interaction] 배포 원본 스냅샷 생성(.orig): {}", orig.getName());
        }
    }

    /** 파일명 안전화 — 로직은 elbelor.cmn.FileNameSanitizer에 위임. */
    static String sanitizeFileName(String input) {
        return FileNameSanitizer.sanitize(input);
    }
}
