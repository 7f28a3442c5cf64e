package elbelor.rpt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import elbelor.cmn.Config;
import elbelor.cmn.FileNameSanitizer;
import elbelor.net.APIResult;
import elbelor.net.HttpPostMessenger;
import elbelor.net.ServerChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 보고서 템플릿(ReportProfile) 관리자.
 *
 * --- 읽기 경로, 우선순위 순서 ---
 *  ① <cwd>/report_templates/      ← 운영 배포 디렉토리. 최우선.
 *  ② <cwd>/plugin/BreastUS/report_templates/
 *                                   플러그인 배포 템플릿 디렉토리.
 *  ③ <cwd>/data/templates/          ← 마지막 fallback: 서버 조회 결과 JSON 캐시.
 *
 * --- 쓰기 ---
 *  ① 서버 배포(saveToServer)는 POST API.
 *  ② 서버 조회 결과(loadDefault/syncLocalFromServer)는 ①→②→③ 중 첫 번째 쓰기 가능한 디렉토리에 저장.
 *
 * --- 역할 ---
 *  ① 보고서 생성화면에서 기본값(loadDefault) 조회
 *     - 서버 응답 있음: 서버 템플릿 사용
 *     - 서버 응답 없음: 파일 캐시(① → ② → ③)에서 기본값, 없으면 null
 *  ② 서버 배포 (saveToServer)
 *  ③ 전체 조회·캐시 (listFromServer / syncLocalFromServer)
 */
public class ReportProfileManager {
	private static final Logger log = LoggerFactory.getLogger(ReportProfileManager.class);

	/**
	 * Pretty printing keeps local template files readable and editable by hand.
	 */
	private final static Gson LOCAL_GSON = new GsonBuilder().setPrettyPrinting().create();

	private final static String URL_LOAD = "/v1/template/load";
	private final static String URL_SAVE = "/v1/template/save";
	private final static String URL_LIST = "/v1/template/list";

	private final HttpPostMessenger postMessenger;
	private final String sessionId;

	/**
	 * Concurrent map, because clearCache and getCacheSize are not synchronized with loadDefault.
	 */
	private final Map<String, ReportProfile> cache = new ConcurrentHashMap<>();

	/** ③ 서버 조회 결과 JSON 캐시 디렉토리(마지막 fallback). */
	private final static String LOCAL_TEMPLATE_DIR = "data/templates";

	/**
	 * ① 운영 배포 디렉토리. 파일명은 "기관_유형_이름.json" 규칙을 따른다.
	 */
	private final static String DEPLOYED_TEMPLATE_DIR = "report_templates";

	/**
	 * 플러그인 배포 템플릿 경로
	 * (<cwd>/plugin/BreastUS/report_templates/)
	 */
	private final static String PLUGIN_BUS_TEMPLATE_DIR = "plugin/BreastUS/report_templates";

	/** 기관 목록에서 항상 최상단에 노출되는 기관명. */
	public final static String CLASSIC_DEFAULT_INSTITUTION = "Medical Park";

	/**
	 * 로컬 JSON 파일명을 이루는 각 구성요소(기관명/type/이름)의 최대 길이.
	 * 일부 OS(Windows 등)와 파일시스템은 파일명(확장자 포함) 255자 제한이 있어,
	 * 너무 긴 이름으로 createTempFile/Files.writeString을 호출하면 "파일 이름이 너무 김"
	 * IOException이 발생한다. 외부 입력·긴 기관명 등으로 발생할 수 있으므로
	 * 파일명 정규화 시 이 길이로 자른다.
	 */
	private final static int MAX_FILENAME_LENGTH = 200; // 255 - ".json" - 여유

	/** 배포 원본 스냅샷 파일 접미사 */
	private final static String DEPLOYED_ORIG_SUFFIX = ".orig";

	public ReportProfileManager(String sessionId) {
		this.sessionId = sessionId;
		String strUrl = Config.getInstance().server().getLoginReportUrl();
		this.postMessenger = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "");
		// Only the presence of the session id is logged, never its value.
		log.debug("[Report] ReportProfileManager 생성: serverUrl={}, hasSessionId={}", strUrl, sessionId != null && !sessionId.isEmpty());
		// Only this constructor reads Config and checks the login server. The package-private one
		// takes its messenger as given.
		ServerChecker.checkLoginServerAlive();
	}

	ReportProfileManager(String sessionId, HttpPostMessenger postMessenger) {
		this.sessionId = sessionId;
		this.postMessenger = postMessenger;
	}

    /**
     * 보고서 생성화면 진입 시 기본 템플릿만 로드(is_default=true).
     * 캐시에 없을 때만 서버 호출, 결과를 캐시와 로컬 파일에 저장.
     *
     * 서버 로드 실패/미응답 시 로컬 fallback(loadDefaultFromLocal)으로 대체하며,
     * 그래도 없으면 null을 반환한다.
     */
    public synchronized ReportProfile loadDefault(String institutionName, String type) {
        String defaultCacheKey = buildDefaultCacheKey(institutionName, type);
    	var cached = cache.get(defaultCacheKey);
    	if (cached != null) {
    		log.debug("[Report] loadDefault() 캐시 히트: {}", defaultCacheKey);
    		return cached;
    	}
    	
        // The shared messenger's path is switched before each request.
        this.postMessenger.setUrlSub(URL_LOAD);

        JsonObject jsonReq = new JsonObject();
        jsonReq.addProperty("sessionId", sessionId);
        jsonReq.addProperty("institution_name", institutionName);
        jsonReq.addProperty("type", type);
        jsonReq.addProperty("is_default", true);

        APIResult result = this.postMessenger.requestPost(jsonReq);
        if (result.hasResult()) {
        	JsonObject response = result.getResultAsJsonObject();
            if (response != null) {
                var template = ReportProfile.fromJsonObject(response);
                if (isUsableTemplate(template)) { 
                	// The template is cached under the default key and under its own name key. A
                	// saveToLocal failure does not change the returned result.
                	cache.put(defaultCacheKey, template);
                	var nameCacheKey = this.buildCacheKey(institutionName, type, template.getName());
                	cache.put(nameCacheKey, template);
                	saveToLocal(template);
                    log.info("[Report] loadDefault() 서버 로드 성공: institution={}, type={}, name={}",
                            institutionName, type, template.getName());
                    return template;
                }
            }
        }
                
        // 서버로부터 사용 가능한 응답을 받지 못한 경우 로컬로부터 로드 시도
        log.debug("[Report] loadDefault() - 서버 결과 없음, 로컬 fallback 시도: institution={}, type={}", institutionName, type);
        // A local fallback result is cached too. Later calls return it without asking the server
        // until clearCache or a successful saveToServer empties the cache.
        var template = loadDefaultFromLocal(institutionName, type);
        if (template != null) {
        	cache.put(defaultCacheKey, template);
        	var nameCacheKey = this.buildCacheKey(institutionName, type, template.getName());
        	cache.put(nameCacheKey, template);
        	log.info("[Report] loadDefault() 로컬 fallback 성공: institution={}, type={}, name={}",
                 institutionName, type, template.getName());
        }
        return template;
    }
    
    /** 이름이 있는 사용 가능한 템플릿인지 */
    private static boolean isUsableTemplate(ReportProfile template) {
    	// A template without a non-blank name cannot form a cache key or file name, so it is
    	// treated as no response.
    	return template != null && template.getName()!=null && !template.getName().isBlank();
    }

	/** 캐시 전체 초기화 */
	public void clearCache() {
		cache.clear();
		log.debug("[Report] 템플릿 캐시 초기화 완료");
	}

	public int getCacheSize() {
		return cache.size();
	}

	/**
	 * A null part becomes an empty string, so null and "" give the same key, e.g. (null, "US",
	 * "a") gives "::US::a".
	 */
	private String buildCacheKey(String institutionName, String type, String name) {
		return (institutionName != null ? institutionName : "")
				+ "::" + (type != null ? type : "")
				+ "::" + (name != null ? name : "");
	}
	
	/** 기본 템플릿 캐시용 키 생성 */
	private String buildDefaultCacheKey(String institutionName, String type) {
		// The fixed name slot keeps the default entry apart from entries cached by a real template
		// name.
		return buildCacheKey(institutionName, type, "__default__");	
	}

	/** 파일명에 쓰는 식별자 정규화(공용 FileNameSanitizer 위임) */
	private static String sanitizeFileName(String input) {
		var s = FileNameSanitizer.sanitize(input);
		// Truncation is applied to each component separately, after sanitizing.
		if (s.length() > MAX_FILENAME_LENGTH)
			s = s.substring(0, MAX_FILENAME_LENGTH);
		return s;
	}

	private File buildLocalFile(File dir, String institutionName, String type, String name) {
		String baseName = sanitizeFileName(institutionName)
				+ "_" + sanitizeFileName(type)
				+ "_" + sanitizeFileName(name);
		// 결합된 파일명(확장자 포함)이 255자 제한을 넘으면 전체를 다시 자른다.
		if (baseName.length() + ".json".length() > 255)
			baseName = baseName.substring(0, MAX_FILENAME_LENGTH);
		String fileName = baseName + ".json";
		return new File(dir, fileName);
	}

	/**
	 * 템플릿 탐색 디렉토리 목록.
	 * 존재하는 디렉토리만 ① → ② → ③ 순서로 반환
	 */
	private static List<File> getTemplateSearchDirs() {
		var dirs = new ArrayList<File>();
		String userDir = System.getProperty("user.dir");
		// ① 운영 배포 디렉토리, 최우선
		var deployed = new File(userDir, DEPLOYED_TEMPLATE_DIR);
		if (deployed.isDirectory())
			dirs.add(deployed);
		// ② plugin 디렉토리
		var pluginDeployed = new File(userDir, PLUGIN_BUS_TEMPLATE_DIR);
		if (pluginDeployed.isDirectory())
			dirs.add(pluginDeployed);
		// ③ data fallback
		File cache = new File(userDir, LOCAL_TEMPLATE_DIR);
		if (cache.isDirectory())
			dirs.add(cache);
		return dirs;
	}

	private File getLocalTemplateDir() {
		File dir = new File(System.getProperty("user.dir"), LOCAL_TEMPLATE_DIR);
		if (!dir.exists()) {
			// Returns null when the directory cannot be created, is not a directory, or is not
			// writable.
			if (!dir.mkdirs()) {
				log.error("[Report] 로컬 템플릿 디렉토리 생성 실패: {}", dir.getAbsolutePath());
				return null;
			}
		}
		if (!dir.isDirectory()) {
			log.error("[Report] 로컬 템플릿 경로가 디렉토리가 아님: {}", dir.getAbsolutePath());
			return null;
		}
		if (!dir.canWrite()) {
			log.error("[Report] 로컬 템플릿 디렉토리 쓰기 권한 없음: {}", dir.getAbsolutePath());
			return null;
		}
		return dir;
	}

	/**
	 * 로컬 템플릿 디렉토리(① ② ③)에 존재하는 기관명 목록 반환
	 * @return 기관명 목록(없으면 empty)
	 */
	public static List<String> listLocalInstitutions(String type) {
		// institution_name → display_name 맵에서 기관명 키만 추출
		var result = new ArrayList<>(listLocalInstitutionProfiles(type).keySet());
		if (result.isEmpty()) {
			log.warn("[Report] 선택 가능한 병원 템플릿 없음 — report_templates/data templates 확인 필요");
		}
		return result;
	}

	/**
	 * 로컬 디렉토리 템플릿 파일들의 기관명→표시명 목록.
	 * 선택기가 원시 기관명 대신 display_name으로 노출하는 데 사용
	 * @param type 보고서 유형
	 * @return LinkedHashMap<institution_name, display_name> (발견 순서 유지)
	 */
	public static LinkedHashMap<String, String> listLocalInstitutionProfiles(String type) {
		var map = new LinkedHashMap<String, String>();
		for (var dir : getTemplateSearchDirs()) {
			// The extension matches in any letter case here.
			File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".json"));
			if (files == null)
				continue;
			for (File f : files) {
				try {
					String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
					var t = LOCAL_GSON.fromJson(json, ReportProfile.class);
					if (t != null && t.getInstitutionName() != null && !t.getInstitutionName().isBlank()
							&& (type == null || type.isBlank() || (t.getType() != null && type.equalsIgnoreCase(t.getType())))) {
						String key = t.getInstitutionName().trim();
						String display = t.getDisplayName().trim();
						// 기존 표시명이 기관명과 같을 때만 새 표시명으로 교체
						map.merge(key, display, (oldV, newV) -> oldV.equals(key) ? newV : oldV);
					}
				} catch (Exception e) {
					// 유효하지 않은 템플릿 파일은 목록 노출에서만 제외
					log.warn("[Report] 로컬 템플릿 스캔 중 파싱 실패(무시): {} ({})", f.getName(), e.getMessage());
				}
			}
		}
		// CLASSIC_DEFAULT_INSTITUTION을 최상단에 두고, 나머지는 발견 순서 유지
		if (map.containsKey(CLASSIC_DEFAULT_INSTITUTION)) {
			// The map is rebuilt so the pinned institution comes first and the rest keep discovery
			// order.
			var pinned = new LinkedHashMap<String, String>();
			pinned.put(CLASSIC_DEFAULT_INSTITUTION, map.get(CLASSIC_DEFAULT_INSTITUTION));
			for (var e : map.entrySet())
				if (!e.getKey().equals(CLASSIC_DEFAULT_INSTITUTION))
					pinned.put(e.getKey(), e.getValue());
			return pinned;
		}
		return map;
	}

	/** 쓰기 가능한 디렉토리에 로컬 JSON 저장. 성공 시 true. */
	private boolean saveToLocal(ReportProfile template) {
		if (template == null)
			return false;
		try {
			// 탐색 디렉토리 중 첫 번째 쓰기 가능한 곳, 없으면 ③
			var dir = getServerCacheWriteDir();
			if (dir == null)
					return false;
			if (!dir.canWrite()) {
				log.warn("[Report] saveToLocal() - 로컬 템플릿 디렉토리 쓰기 권한 없음: {}", dir.getAbsolutePath());
				return false;
			}
			File file = buildLocalFile(dir, template.getInstitutionName(), template.getType(), template.getName());
			String json = LOCAL_GSON.toJson(template.toJsonObject());

			Files.writeString(file.toPath(), json, StandardCharsets.UTF_8);
			log.debug("[Report] 로컬 템플릿 저장 완료: {}", file.getName());
			return true;
		} catch (IOException e) {
			log.warn("[Report] 로컬 템플릿 저장 실패: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * 서버를 거치지 않고 로컬 디렉토리(① ② ③)에서 기본 보고서 템플릿만 로드
	 *
	 * @param institutionName 기관명
	 * @param type 보고서 유형
	 * @return 기본 템플릿(없으면 null)
	 */
	public static ReportProfile loadDefaultLocalOnly(String institutionName, String type) {
		return loadDefaultFromLocal(institutionName, type);
	}

	/**
	 * 로컬 디렉토리(① ② ③)에서 기본 보고서 템플릿 로드(is_default=true).
	 * 오프라인 fallback용. 어느 디렉토리에도 없으면 null
	 */
	private static ReportProfile loadDefaultFromLocal(String institutionName, String type) {
		// The prefix is built the same way as buildLocalFile, so a file is found only if its
		// institution and type sanitize to the same text.
		String prefix = sanitizeFileName(institutionName) + "_" + sanitizeFileName(type) + "_";
		String htmlPrefix = prefix + "html_";
		ReportProfile firstAny = null;
		// 디렉토리 우선순위대로 파일명 prefix로 조회.
		// 기본 템플릿을 찾으면 즉시 반환하고, 그 전에 읽힌 첫 유효 템플릿은 보관해 둔다.
		for (var dir : getTemplateSearchDirs()) {
			File[] files = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".json") && !n.startsWith(htmlPrefix));
			if (files == null || files.length == 0)
				continue;
			// listFiles gives no fixed order, so sorting by name makes the chosen template the
			// same on every run.
			Arrays.sort(files, Comparator.comparing(File::getName));
			for (File file : files) {
				var template = readTemplateFromFile(file);
				// A default template in a later directory wins over a non-default one in an
				// earlier directory. Only when no default exists anywhere does directory order
				// decide, through firstAny.
				if (template != null && template.isDefault()) {
					log.debug("[Report] 로컬 기본 템플릿 발견: {}", file.getName());
					return template;
				}
				// is_default가 아닌 첫 유효 항목 보관
				if (firstAny == null && template != null)
					firstAny = template;
			}
		}
		// 기본 템플릿이 없으면 첫 번째 유효 템플릿 사용
		if (firstAny != null) {
			log.debug("[Report] 로컬 기본 템플릿(is_default) 없음, 첫 번째 유효 템플릿 사용");
			return firstAny;
		}
		log.debug("[Report] 로컬 기본 템플릿 파일 없음: prefix={}", prefix);
		return null;
	}

	/**
	 * ① 운영 배포 디렉토리(cwd/report_templates)에서 읽은 템플릿과
	 * 그 원본 파일을 함께 들고 다니는 번들. 편집 저장(saveToDeployed)과
	 * 배포 복원(restoreDeployed)이 같은 파일을 다루도록 하기 위함.
	 */
	public static final class DeployedTemplate {
		public final ReportProfile template;
		public final File file;
		public DeployedTemplate(ReportProfile template, File file) {
			this.template = template;
			this.file = file;
		}
	}

	/**
	 * 편집용: cwd/report_templates 경로에서 기관_type_ 템플릿 로드.
	 * 기본 템플릿이 있으면 그것을, 없으면 첫 번째 유효 템플릿을 반환.
	 * 없으면 null.
	 */
	public static DeployedTemplate loadDeployedForEdit(String institutionName, String type) {
		File dir = new File(System.getProperty("user.dir"), DEPLOYED_TEMPLATE_DIR);
		if (!dir.isDirectory()) {
			log.debug("[Report] 편집용 배포 템플릿 디렉토리 없음: {}", dir.getAbsolutePath());
			return null;
		}
		String prefix = sanitizeFileName(institutionName) + "_" + sanitizeFileName(type) + "_";
		// prefix 뒤가 html_ 로 시작하는 파일은 제외
		String htmlPrefix = prefix + "html_";
		// Files whose part after the prefix starts with "html_" are excluded, so only the JSON
		// profile is offered for editing.
		File[] files = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".json") && !n.startsWith(htmlPrefix));
		if (files == null || files.length == 0) {
			log.debug("[Report] 편집용 배포 템플릿 파일 없음: prefix={}", prefix);
			return null;
		}
		Arrays.sort(files, Comparator.comparing(File::getName));
		ReportProfile firstAnyTpl = null;
		File firstAnyFile = null;
		for (File f : files) {
			var t = readTemplateFromFile(f);
			if (t != null) {
				if (t.isDefault())
					return new DeployedTemplate(t, f);
				if (firstAnyTpl == null) {
					firstAnyTpl = t;
					firstAnyFile = f;
				}
			}
		}

		if (firstAnyTpl != null)
			return new DeployedTemplate(firstAnyTpl, firstAnyFile);
		return null;
	}

	/**
	 * ① cwd/report_templates 디렉토리의 대상 파일에 템플릿을 직접 저장(배포).
	 * 서버 배포/로컬 ③ 캐시 저장과는 분리된 동작.
	 * 최초 1회만 원본 json 파일의 사본(`.orig`)을 만들어 `restoreDeployed`로
	 * 원복할 수 있게 한다.
	 * 단, 대상 디렉토리가 없거나 쓰기 권한이 없으면 저장하지 않고 false를 반환
	 * @param targetFile 저장하려는 대상 파일(loadDeployedForEdit로 얻은 DeployedTemplate.file)
	 */
	public static boolean saveToDeployed(ReportProfile template, File targetFile) {
		if (template == null || targetFile == null)
			return false;
		File parent = targetFile.getParentFile();
		// Unlike saveToLocal, this never falls back to another directory. A missing or read-only
		// parent means no write.
		if (parent == null || !parent.isDirectory() || !parent.canWrite()) {
			log.warn("[Report] 배포 템플릿 쓰기 불가(권한/경로): {}",
					parent == null ? "(null)" : parent.getAbsolutePath());
			return false;
		}
		// 최초 1회 원본 사본(.orig) 생성 — .orig가 없을 때만, 원복용
		try {
			// The snapshot is taken before the write so .orig holds the pre-edit content. A
			// snapshot failure is logged but does not stop the save.
			snapshotDeployedOrigIfAbsent(targetFile);
		} catch (IOException e) {
			log.warn("[Report] .orig 스냅샷 생성 실패(저장은 계속 — 배포 원본 복원이 불가할 수 있음): {} - {}", targetFile.getName(), e.getMessage());
		}
		try {
		// saveToLocal과 동일한 직렬화(toJsonObject) 사용
		String json = LOCAL_GSON.toJson(template.toJsonObject());
		Files.writeString(targetFile.toPath(), json, StandardCharsets.UTF_8);
		log.info("[Report] 배포 템플릿 직접 저장 완료: {}", targetFile.getName());
		return true;
		} catch (IOException e) {
			log.warn("[Report] 배포 템플릿 저장 실패: {} - {}", targetFile.getName(), e.getMessage());
			return false;
		}
	}

	/**
	 * 배포 디렉토리(cwd/report_templates)의 파일을 .orig 스냅샷으로 원복.
	 * 최초 채취한 원본 사본(.orig)이 있을 때만 원복하고, 없으면 복원할 게 없음을
	 * 뜻하므로 false를 반환.
	 */
	public static boolean restoreDeployed(File targetFile) {
		if (targetFile == null)
			return false;
		File orig = new File(targetFile.getParentFile(), targetFile.getName() + DEPLOYED_ORIG_SUFFIX);
		if (!orig.exists()) {
			log.debug("[Report] 배포 원본 스냅샷(.orig) 없음 — 복원 불가(편집 이력 없음): {}", targetFile.getName());
			return false;
		}
		try {
			// .orig is copied, not moved, so it stays. Restores can repeat, and later saves never
			// re-snapshot over the first original.
			Files.copy(orig.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			log.info("[Report] 배포 원본 복원 완료(.orig→원본): {}", targetFile.getName());
			return true;
		} catch (IOException e) {
			log.warn("[Report] 배포 원본 복원 실패: {} - {}", targetFile.getName(), e.getMessage());
			return false;
		}
	}

	/**
	 * 최초 1회만: 배포 원본 json 파일의 사본을 `원본파일명.orig`로 생성.
	 * 이미 .orig가 존재하면 아무것도 하지 않음(덮어쓰지 않음 — 최초 원본만 보존).
	 */
	private static void snapshotDeployedOrigIfAbsent(File targetFile) throws IOException {
		File orig = new File(targetFile.getParentFile(), targetFile.getName() + DEPLOYED_ORIG_SUFFIX);
		if (orig.exists())
			return;
		// If the target does not exist yet, no snapshot is made and restoreDeployed later returns
		// false.
		if (targetFile.exists()) {
			// This copy does not replace, so if .orig appears after the exists() check it throws
			// FileAlreadyExistsException, an IOException, which the caller only logs.
			Files.copy(targetFile.toPath(), orig.toPath());
			log.info("[Report] 배포 원본 스냅샷 생성(.orig): {}", orig.getName());
		}
	}

	private static ReportProfile readTemplateFromFile(File file) {
		try {
			String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
			JsonObject jsonObj = JsonParser.parseString(json).getAsJsonObject();
			return ReportProfile.fromJsonObject(jsonObj);
		} catch (IOException e) {
			log.warn("[Report] 로컬 템플릿 파일 읽기 실패: {} - {}", file.getName(), e.getMessage());
		} catch (JsonParseException | IllegalStateException e) {
			log.warn("[Report] 로컬 템플릿 JSON 파싱 실패: {} - {}", file.getName(), e.getMessage());
		}
		return null;
	}

	/**
	 * 서버 조회 결과를 저장할 쓰기 가능한 디렉토리.
	 * ① → ② → ③ 중 첫 번째 쓰기 가능한 디렉토리, 없으면 ③을 생성해 사용.
	 */
	private File getServerCacheWriteDir() {
		// The first writable search directory wins, so server results can be written into the
		// deployed or plugin directory and replace a file of the same name there. ③ is created
		// only when none of them is writable.
		for (var d : getTemplateSearchDirs())
			if (d.isDirectory() && d.canWrite())
				return d;
		return getLocalTemplateDir();
	}

	/**
	 * 서버에 기관/유형별 보고서 템플릿 배포(저장).
	 *
	 * POST, 응답 {status, template_id, ...}.
	 * @return 성공 시 true
	 */
	public synchronized boolean saveToServer(ReportProfile template) {
		if (template == null) {
			log.warn("[Report] saveToServer() - template 이 null 이라 배포 중단");
			return false;
		}
		this.postMessenger.setUrlSub(URL_SAVE);

		JsonObject req = new JsonObject();
		req.addProperty("sessionId", sessionId);
		req.add("template", template.toJsonObject());

		APIResult result = this.postMessenger.requestPost(req);
		if (result.hasResult()) {
			JsonObject response = result.getResultAsJsonObject();
			// 배포 성공 여부는 응답 status == "success"로 판단
			if (response != null && "success".equals(getAsStringOrNull(response, "status"))) {
				// 배포된 템플릿이 다시 조회되도록 캐시 비움
				cache.clear();
				log.info("[Report] saveToServer() 서버 배포 성공: institution={}, type={}, name={}, template_id={}",
						template.getInstitutionName(), template.getType(), template.getName(),
						getAsStringOrNull(response, "template_id"));
				return true;
			}
		}
		log.warn("[Report] saveToServer() 서버 배포 실패(미복구/권한/네트워크): institution={}, type={}, name={}",
				template.getInstitutionName(), template.getType(), template.getName());
		return false;
	}

	/**
	 * 서버에서 기관/유형의 모든 템플릿 조회.
	 *
	 * 요청 {sessionId, institution_name(선택), type(선택)}.
	 * 응답 {result:[{institution_name,type,name,display_name,...}]}.
	 *
	 * @return 해당 기관/유형의 모든 프로파일 리스트 (없거나 실패 시 empty list)
	 */
	public synchronized List<ReportProfile> listFromServer(String institutionName, String type) {
		var list = new ArrayList<ReportProfile>();

		this.postMessenger.setUrlSub(URL_LIST);

		JsonObject req = new JsonObject();
		req.addProperty("sessionId", sessionId);
		// Blank filters are left out of the request rather than sent as empty strings.
		if (institutionName != null && !institutionName.isBlank())
			req.addProperty("institution_name", institutionName);
		if (type != null && !type.isBlank())
			req.addProperty("type", type);

		APIResult result = this.postMessenger.requestPost(req);
		if (result.hasResult()) {
			JsonObject response = result.getResultAsJsonObject();
			if (response != null && response.has("result") && response.get("result").isJsonArray()) {
				for (JsonElement el : response.getAsJsonArray("result")) {
					if (el != null && el.isJsonObject()) {
						var t = ReportProfile.fromJsonObject(el.getAsJsonObject());
						if (t != null)
							list.add(t);
					}
				}
			}
		}
		log.info("[Report] listFromServer() 조회: institution={}, type={}, count={}",
				institutionName, type, list.size());
		return list;
	}

	/**
	 * 로컬과 서버의 템플릿을 비교해 다른 항목만 쓰기 가능한 로컬 디렉토리에 갱신.
	 * - 로컬에 없는 항목 → 서버 것으로 저장
	 * - 로컬과 서버 해시가 다른 항목 → 서버 버전으로 갱신
	 * - 해시가 동일한 항목은 건드리지 않음
	 * - 로컬에만 있는 항목은 유지(서버에 없다고 로컬을 지우지 않음)
	 *
	 * @param serverProfiles listFromServer() 결과
	 * @return 실제로 갱신/추가된 파일 수
	 */
	public int syncLocalFromServer(List<ReportProfile> serverProfiles) {
		// A null or empty list returns 0 without touching the disk.
		if (serverProfiles == null || serverProfiles.isEmpty())
			return 0;
		File dir = getServerCacheWriteDir();
		if (dir == null || !dir.canWrite()) {
			log.warn("[Report] syncLocalFromServer() - 쓰기 가능한 로컬 디렉토리 없음, 동기화 생략");
			return 0;
		}
		int updated = 0;
		for (var sp : serverProfiles) {
			// Entries without an institution or name are skipped because they cannot form a file
			// name.
			if (sp == null || sp.getInstitutionName() == null || sp.getInstitutionName().isBlank()
					|| sp.getName() == null || sp.getName().isBlank())
				continue;
			File localFile = buildLocalFile(dir, sp.getInstitutionName(), sp.getType(), sp.getName());
			if (localFile.isFile()) {
				var local = readTemplateFromFile(localFile);
				// A local file that cannot be read or parsed yields null and is overwritten with
				// the server version.
				if (local != null && local.contentHash().equals(sp.contentHash()))
					continue; // 해시 동일 → 동기화 불필요
			}
			// 로컬에 없거나 해시가 다름 → 서버 것으로 (원자적 치환: tmp → ATOMIC_MOVE)
			try {
				String json = LOCAL_GSON.toJson(sp.toJsonObject());
				writeFileAtomic(dir, localFile, json);
				updated++;
				log.info("[Report] syncLocalFromServer() 로컬 갱신(서버 절대우선): {}", localFile.getName());
			} catch (IOException e) {
				log.warn("[Report] syncLocalFromServer() 로컬 쓰기 실패(건너뜀): {} - {}", localFile.getName(), e.getMessage());
			}
		}
		if (updated > 0)
			log.info("[Report] syncLocalFromServer() 완료: {}/{} 갱신", updated, serverProfiles.size());
		return updated;
	}

	/**
	 * 동일 디렉토리 내 임시 파일로 쓴 뒤 ATOMIC_MOVE로 원자적 치환(중간 파손 방지,
	 * 다른 스레드가 반쯤 쓰인 파일을 읽지 않도록)
	 */
	private static void writeFileAtomic(File dir, File target, String content) throws IOException {
		// The temp file is created in the target's own directory so the move stays on one
		// filesystem and can be atomic. Its name starts with the target name, e.g. "A_B_C.json"
		// gives something like "A_B_C.json.123.tmp", which the ".json" listing filters skip.
		java.nio.file.Path tmp = File.createTempFile(target.getName() + ".", ".tmp", dir).toPath();
		try {
			Files.writeString(tmp, content, StandardCharsets.UTF_8);
			try {
				Files.move(tmp, target.toPath(),
						StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException amns) {
				// 파일시스템이 원자 이동 미지원인 경우 일반 치환으로 폴백
				Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the temp path no longer exists, so this is a no-op. It only
			// removes the leftover when the write or the move throws.
			Files.deleteIfExists(tmp);
		}
	}

	/**
	 * 서버 템플릿 목록에서 name이 정확히 일치하는 서버 버전을 반환.
	 * name이 null이거나 비어 있으면 null.
	 * @return 서버에 있는 버전 (없거나 실패 시 null)
	 */
	public ReportProfile findServerProfile(String institutionName, String type, String name) {
		if (name == null || name.isBlank())
			return null;
		// Each call makes a full list request, and the first exact name match wins.
		for (var p : listFromServer(institutionName, type))
			if (p != null && name.equals(p.getName()))
				return p;
		return null;
	}

	private static String getAsStringOrNull(JsonObject obj, String key) {
		JsonElement e = obj.get(key);
		return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
	}
}
