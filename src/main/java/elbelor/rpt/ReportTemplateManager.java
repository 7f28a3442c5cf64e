package elbelor.rpt;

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
 * 판독문 템플릿 관리자 — 서버 기본 템플릿 로드 + 로컬 JSON 파일 기반 저장/로드.
 *
 * [로컬 검색 경로 — 존재하는 디렉터리만, 우선순위 순]
 *  1) <앱 폴더>/report_templates/*.json
 *  2) <앱 폴더>/plugin/BreastUS/report_templates/*.json
 *  3) <앱 폴더>/data/templates/*.json  (서버에서 받은 템플릿의 로컬 저장 경로)
 *
 * [로컬 파일 저장 형식] <institutionName>_<type>_<name>.json
 */
public class ReportTemplateManager {
	
	private static final Logger log = LoggerFactory.getLogger(ReportTemplateManager.class);
	
	private static final Gson LOCAL_GSON = new GsonBuilder().setPrettyPrinting().create();
	
	private static final String URL_LOAD = "/v1/template/load";             // 서버 기본 템플릿 로드

	private final HttpPostMessenger postMessenger;
	private final String sessionId;

	// Key: "institutionName::type::name" → ReportTemplate
	private final Map<String, ReportTemplate> cache = new ConcurrentHashMap<String, ReportTemplate>();

	/** 로컬 캐시 템플릿 폴더 (서버 템플릿 저장 대상) */
	private static final String LOCAL_TEMPLATE_DIR = "data/templates";

	/** 배포 템플릿 폴더 — 관리자 편집 경로 */
	private static final String DEPLOYED_TEMPLATE_DIR = "report_templates";

	/** plugin 배포본 템플릿 폴더 */
	private static final String PLUGIN_BUS_TEMPLATE_DIR = "plugin/BreastUS/report_templates";
	
	/** 기관 목록 선두에 고정되는 기관명 */
	public static final String CLASSIC_DEFAULT_INSTITUTION = "Medical Park";
	
	private static final int MAX_FILENAME_LENGTH = 200;

	public ReportTemplateManager(String sessionId) {
		this.sessionId = sessionId;
		String strUrl = Config.getInstance().server().getLoginReportUrl();
		this.postMessenger = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "");
		log.debug("[Report] ReportTemplateManager 생성: serverUrl={}, hasSessionId={}",
				strUrl, sessionId != null && !sessionId.isEmpty());
		// Only this public constructor checks the login server. The package-private constructor
		// skips the check.
		ServerChecker.checkLoginServerAlive();
	}

	/** 메신저를 주입받는 생성자 (서버 상태 확인 없음) */
	ReportTemplateManager(String sessionId, HttpPostMessenger postMessenger) {
		this.sessionId = sessionId;
		this.postMessenger = postMessenger;
	}
	
	/**
	 * 기관+타입의 기본 템플릿 로드.
	 * 캐시 → 서버(is_default=true) → 로컬 파일 순으로 시도한다.
	 * @param type 템플릿 타입
	 * @return 기본 템플릿 또는 null
	 */
	public synchronized ReportTemplate loadDefault(String institutionName, String type) {
		String defaultCacheKey = buildDefaultCacheKey(institutionName, type);
		ReportTemplate cached = cache.get(defaultCacheKey);
		if (cached != null) {
			log.debug("[Report] loadDefault() 캐시 히트: {}", defaultCacheKey);
			return cached;
		}
		
		// 1) 서버 기본 템플릿 시도
		postMessenger.setUrlSub(URL_LOAD);
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", sessionId);
		jsonReq.addProperty("institution_name", institutionName);
		jsonReq.addProperty("type", type);
		jsonReq.addProperty("is_default", true);
		
		APIResult result = postMessenger.requestPost(jsonReq);
		
		if (result.hasResult()) {
			JsonObject response = result.getResultAsJsonObject();
			if (response != null) {
				ReportTemplate template = ReportTemplate.fromJsonObject(response);
				// null 또는 이름 없는 수신 결과는 기본 템플릿으로 쓸 수 없음 → 로컬 폴백
				if (isUsableTemplate(template)) {
					cache.put(defaultCacheKey, template);
					// 동일 템플릿을 이름 키 캐시에도 저장
					String nameCacheKey = buildCacheKey(institutionName, type, template.getName());
					cache.put(nameCacheKey, template);
					// This copies the server default into data/templates so the local fallback can
					// find it offline. A failed save is ignored and the server result is still
					// returned.
					saveToLocal(template);
					log.info("[Report] loadDefault() 성공: institution={}, type={}, name={}", institutionName, type, template.getName());
					return template;
				}
			}
		}
		
		// 2) 서버 결과 없음 → 로컬 폴백
		log.debug("[Report] loadDefault() - 서버 결과 없음, 로컬 fallback 시도: institution={}, type={}", institutionName, type);
		// The local result is cached under the default key too, so later calls return it and skip
		// the server until clearCache() runs.
		ReportTemplate localTemplate = loadDefaultFromLocal(institutionName, type);
		if (localTemplate != null) {
			cache.put(defaultCacheKey, localTemplate);
			String nameCacheKey = buildCacheKey(institutionName, type, localTemplate.getName());
			cache.put(nameCacheKey, localTemplate);
			log.info("[Report] loadDefault() 로컬 fallback 성공: institution={}, type={}, name={}", institutionName, type, localTemplate.getName());
		}
		return localTemplate;
	}
	
	/**
	 * 수신 템플릿이 실제 사용 가능한지 판정 (null / 이름 누락 → 무효)
	 */
	private static boolean isUsableTemplate(ReportTemplate template) {
		return template != null && template.getName() != null && !template.getName().isBlank();
	}
	
	/** 캐시 초기화 */
	public void clearCache() {
		cache.clear();
		log.debug("[Report] 템플릿 캐시 초기화 완료");
	}
	
	/** 현재 캐시 크기 반환 */
	public int getCacheSize() {
		return cache.size();
	}
	
	private String buildCacheKey(String institutionName, String type, String name) {
		// A null part becomes an empty string, so null and "" give the same key, for example
		// "A::::n".
		return (institutionName != null ? institutionName : "") + "::"
				+ (type != null ? type : "") + "::"
				+ (name != null ? name : "");
	}

	/** 기본 템플릿(is_default) 전용 캐시 키 — 이름 매칭 없이 기관+타입만으로 식별 */
	private String buildDefaultCacheKey(String institutionName, String type) {
		// This uses a fixed third segment so the default entry and the by-name entry for the same
		// template can both sit in the cache.
		return buildCacheKey(institutionName, type, "__default__");
	}

	/**
	 * 템플릿 로드 다중 경로 검색 (fallback 체인).
	 * 각 경로는 디렉터리가 존재할 때만 포함한다.
	 *
	 * @return 존재하는 디렉터리 목록 (우선순위 순)
	 */
	private static List<File> getTemplateSearchDirs() {
		List<File> dirs = new ArrayList<>();
		String userDir = System.getProperty("user.dir");
		
		// 1) 배포 경로: report_templates/
		File deployed = new File(userDir, DEPLOYED_TEMPLATE_DIR);
		if (deployed.isDirectory()) {
			dirs.add(deployed);
		}
		
		// 2) plugin 배포본: plugin/BreastUS/report_templates/
		File pluginDeployed = new File(userDir, PLUGIN_BUS_TEMPLATE_DIR);
		if (pluginDeployed.isDirectory()) {
			dirs.add(pluginDeployed);
		}
		
		// 3) 캐시: data/templates/ (로컬 저장용)
		File cache = new File(userDir, LOCAL_TEMPLATE_DIR);
		if (cache.isDirectory()) {
			dirs.add(cache);
		}
		
		return dirs;
	}

	/**
	 * 로컬 템플릿 디렉터리 반환 (없으면 생성, 쓰기 가능 확인).
	 * 저장은 항상 캐시 경로(data/templates)로만 한다.
	 * @return 디렉터리 또는 null
	 */
	private File getLocalTemplateDir() {
		// 캐시 디렉터리만 쓰기 대상 (data/templates)
		File dir = new File(System.getProperty("user.dir"), LOCAL_TEMPLATE_DIR);
		
		// The checks run in this order: create, then confirm it is a directory, then confirm it is
		// writable. A plain file already at this path fails the second check.
		if (!dir.exists()) {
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
	 * 판독 기관(병원) 목록을 로컬 템플릿에서 추출 (offline 동작).
	 * type 이 주어지면 해당 타입(또는 타입 미지정)의 템플릿만, null/빈 문자열이면 모든 템플릿을 본다.
	 * 결과는 중복 제거 + 고정 기관 선두 정렬.
	 */
	public static List<String> listLocalInstitutions(String type) {
		List<String> result = new ArrayList<>(listLocalInstitutionProfiles(type).keySet());
		if (result.isEmpty()) {
			log.warn("[Report] 선택 가능한 병원 템플릿 없음 — report_templates/data templates 확인 필요");
		}
		return result;
	}

	/**
	 * 판독 기관(병원) 목록을 로컬 템플릿에서 추출 (offline 동작).
	 * Key: 기관코드(institution_name), Value: 화면에 보여줄 표시명.
	 */
	public static LinkedHashMap<String, String> listLocalInstitutionProfiles(String type) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		
		// Only report_templates and data/templates are scanned, in that order, so on a tie the
		// display name from report_templates takes precedence.
		for (String dirName : new String[]{DEPLOYED_TEMPLATE_DIR, LOCAL_TEMPLATE_DIR}) {
			File dir = new File(System.getProperty("user.dir"), dirName);
			if (!dir.isDirectory()) continue;
			File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".json"));
			if (files == null) continue;
			
			for (File f : files) {
				try {
					String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
					ReportTemplate t = LOCAL_GSON.fromJson(json, ReportTemplate.class);
					if (t != null && t.getInstitutionName() != null && !t.getInstitutionName().isBlank() &&
							(type == null || type.isBlank() || t.getType() == null || type.equalsIgnoreCase(t.getType()))) {
						String key = t.getInstitutionName().trim();
						String display = t.getDisplayName().trim();
						// 기존 값이 코드와 같을 때만 새 표시명으로 교체
						map.merge(key, display, (oldV, newV) -> oldV.equals(key) ? newV : oldV);
					}
				} catch (Exception e) {
					log.warn("[Report] 로컬 템플릿 프로파일 스캔 중 파싱 실패(무시): {} ({})", f.getName(), e.getMessage());
				}
			}
		}
		
		// 고정 기관 선두 정렬
		if (map.containsKey(CLASSIC_DEFAULT_INSTITUTION)) {
			LinkedHashMap<String, String> pinned = new LinkedHashMap<>();
			pinned.put(CLASSIC_DEFAULT_INSTITUTION, map.get(CLASSIC_DEFAULT_INSTITUTION));
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (!e.getKey().equals(CLASSIC_DEFAULT_INSTITUTION)) {
					pinned.put(e.getKey(), e.getValue());
				}
			}
			return pinned;
		}
		return map;
	}
	
	/**
	 * 로컬 파일명 안전화 (특수 문자 제거, 길이 제한).
	 * @param input 입력 문자열
	 * @return 안전화된 파일명
	 */
	private static String sanitizeFileName(String input) {
		String sanitized = FileNameSanitizer.sanitize(input);
		if (sanitized.length() > MAX_FILENAME_LENGTH) {
			// The limit applies to each part separately, so a full name built from three parts can
			// be up to 200+1+200+1+200+5 = 607 characters.
			sanitized = sanitized.substring(0, MAX_FILENAME_LENGTH);
		}
		return sanitized;
	}
	
	/**
	 * 로컬 파일 경로 구성 — <institutionName>_<type>_<name>.json
	 */
	private File buildLocalFile(File dir, String institutionName, String type, String name) {
		String fileName = sanitizeFileName(institutionName) + "_"
				+ sanitizeFileName(type) + "_"
				+ sanitizeFileName(name) + ".json";
		return new File(dir, fileName);
	}
	
	/**
	 * 로컬 JSON 파일 저장.
	 * @return 저장 성공 여부
	 */
	private boolean saveToLocal(ReportTemplate template) {
		if (template == null) return false;
		
		try {
			File dir = getLocalTemplateDir();
			if (dir == null) return false;
			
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
	 * 서버 없이 로컬 파일만 읽는 기본 템플릿 조회 정적 진입점.
	 * loadDefaultFromLocal 과 동일한 검색 로직을 사용한다.
	 *
	 * @param institutionName 기관명
	 * @param type            템플릿 타입
	 * @return 기본 템플릿, 없으면 첫 유효 템플릿, 그것도 없으면 null
	 */
	public static ReportTemplate loadDefaultLocalOnly(String institutionName, String type) {
		// This is static and does not touch the instance cache or the server. Every call reads the
		// files again.
		return loadDefaultFromLocal(institutionName, type);
	}

	/**
	 * 로컬 파일에서 기본 템플릿 로드 (fallback 체인).
	 * is_default=true 인 것을 우선 반환하고, 없으면 첫 유효 템플릿을 반환한다.
	 * @return 템플릿 또는 null
	 */
	private static ReportTemplate loadDefaultFromLocal(String institutionName, String type) {
		String prefix = sanitizeFileName(institutionName) + "_"
				+ sanitizeFileName(type) + "_";

		// fallback 1: is_default=true 인 템플릿 우선 (prefix 형식: <institutionName>_<type>_*.json)
		// fallback 2: 해당 기관+타입 템플릿이 하나라도 있으면 사용
		ReportTemplate firstAny = null;

		// Search order is report_templates, then plugin/BreastUS/report_templates, then
		// data/templates. Only directories that exist are searched.
		for (File dir : getTemplateSearchDirs()) {
			// The prefix match is case-sensitive and uses the sanitized name parts. For
			// institution "A" and type "B" it accepts "A_B_x.json".
			File[] files = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".json")
					&& !n.startsWith(htmlPrefix(institutionName, type)));
			if (files == null || files.length == 0) continue;

			// Files are sorted by name so that firstAny is always the same file. listFiles returns
			// files in no fixed order.
			Arrays.sort(files, Comparator.comparing(File::getName));
			for (File file : files) {
				ReportTemplate template = readTemplateFromFile(file);
				if (template == null) continue;
				// An is_default file in any search directory wins over a non-default file found
				// earlier. firstAny is used only after every directory has been scanned.
				if (template.isDefault()) {
					log.debug("[Report] 로컬 기본 템플릿 발견: {}", file.getName());
					return template;
				}
				if (firstAny == null) firstAny = template;
			}
		}

		if (firstAny != null) {
			log.debug("[Report] 로컬 기본 템플릿(is_default) 없음, 첫 번째 유효 템플릿 사용");
			return firstAny;
		}

		log.debug("[Report] 로컬 기본 템플릿 파일 없음: prefix={}", prefix);
		return null;
	}

	/**
	 * 편집용 배포본 템플릿 ({@link #loadDeployedForEdit} 반환): 파싱된 템플릿 + 출처 파일.
	 */
	public static final class DeployedTemplate {
		public final ReportTemplate template;
		public final File file;

		public DeployedTemplate(ReportTemplate template, File file) {
			this.template = template;
			this.file = file;
		}
	}

	/**
	 * 관리자 편집기용 배포본 템플릿 명시 로드 (report_templates/ 직접).
	 *
	 * 캐시 경로를 거치지 않고 report_templates/ 만 검색한다.
	 * 기관/타입 prefix 일치 파일 중 isDefault=true 를 우선하고, 없으면 첫 유효 템플릿으로 fallback.
	 * {@code 기관_타입_html_*.json} 파일은 검색에서 제외한다.
	 *
	 * @return 편집용 배포본 템플릿 및 파일 또는 null (디렉터리 없음, 파일 없음, 유효 템플릿 없음)
	 */
	public static DeployedTemplate loadDeployedForEdit(String institutionName, String type) {
		File dir = new File(System.getProperty("user.dir"), DEPLOYED_TEMPLATE_DIR);
		if (!dir.isDirectory()) {
			log.debug("[Report] 편집용 배포 템플릿 디렉토리 없음: {}", dir.getAbsolutePath());
			return null;
		}

		String prefix = sanitizeFileName(institutionName) + "_"
				+ sanitizeFileName(type) + "_";
		String htmlPrefix = prefix + "html_";
		// html 패키지(html_*.json)는 편집용 본체가 아니므로 검색 자체에서 제외한다.
		File[] files = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".json")
				&& !n.startsWith(htmlPrefix));
		if (files == null || files.length == 0) {
			log.debug("[Report] 편집용 배포 템플릿 파일 없음: prefix={}", prefix);
			return null;
		}

		Arrays.sort(files, Comparator.comparing(File::getName));
		ReportTemplate firstAnyTpl = null;
		File firstAnyFile = null;
		for (File file : files) {
			ReportTemplate template = readTemplateFromFile(file);
			if (template == null) continue;
			if (template.isDefault()) {
				return new DeployedTemplate(template, file);
			}
			if (firstAnyTpl == null) {
				firstAnyTpl = template;
				firstAnyFile = file;
			}
		}
		if (firstAnyTpl != null) {
			return new DeployedTemplate(firstAnyTpl, firstAnyFile);
		}
		return null;
	}

	/**
	 * 관리자 편집기용 배포본 저장 진입점.
	 *
	 * 전달받은 배포 파일 경로에 템플릿을 JSON 으로 직렬화해 그대로 덮어쓴다.
	 *
	 * <b>원본 스냅샷</b>: 저장 직전, 대상 파일과 같은 디렉토리에 대상이름+{@code .orig} 파일이
	 * <b>아직 없을 때만</b> 기존 대상 파일을 복사해 최초 원본 1개를 보존한다.
	 * 스냅샷 생성에 실패해도 저장은 계속 진행한다.
	 *
	 * 상위 디렉토리가 없거나 쓰기 불가면 저장하지 않고 false 를 반환한다.
	 *
	 * @param template   수정한 템플릿
	 * @param targetFile 덮어쓸 배포 파일
	 * @return 저장 성공 여부
	 */
	public static boolean saveToDeployed(ReportTemplate template, File targetFile) {
		if (template == null || targetFile == null) return false;
		File parent = targetFile.getParentFile();
		// The parent directory is never created here. Saving only goes to an existing, writable
		// directory.
		if (parent == null || !parent.isDirectory() || !parent.canWrite()) {
			log.warn("[Report] 배포 프로파일 쓰기 불가(권한/경로): {}",
					parent == null ? "(null)" : parent.getAbsolutePath());
			return false;
		}
		try {
			// 최초 1회 원본 스냅샷 — 이미 .orig 가 있으면 보존(최초 원본 1개만 유지).
			snapshotDeployedOrigIfAbsent(targetFile);
		} catch (IOException e) {
			log.warn("[Report] .orig 스냅샷 생성 실패(저장은 계속 — 배포 원본 복원이 불가할 수 있음): {} - {}",
					targetFile.getName(), e.getMessage());
		}
		try {
			String json = LOCAL_GSON.toJson(template.toJsonObject());
			Files.writeString(targetFile.toPath(), json, StandardCharsets.UTF_8);
			log.info("[Report] 배포 프로파일 직접 저장 완료: {}", targetFile.getName());
			return true;
		} catch (IOException e) {
			log.warn("[Report] 배포 프로파일 저장 실패: {} - {}", targetFile.getName(), e.getMessage());
			return false;
		}
	}

	/**
	 * 배포 편집본을 최초 원본으로 되돌린다(=.orig 스냅샷 복원).
	 * <p>
	 * 최초 원본 스냅샷 {@code 대상이름}.orig 가 있으면 대상 파일을 그것으로 덮어써
	 * 원본 상태로 되돌린다.
	 *
	 * @param targetFile 배포 파일
	 * @return 복원 성공 여부
	 */
	public static boolean restoreDeployed(File targetFile) {
		if (targetFile == null) return false;
		File orig = new File(targetFile.getParentFile(), targetFile.getName() + DEPLOYED_ORIG_SUFFIX);
		if (!orig.exists()) {
			log.debug("[Report] 배포 원본 스냅샷(.orig) 없음 — 복원 불가(편집 이력 없음): {}", targetFile.getName());
			return false;
		}
		try {
			// The .orig file is kept after a restore. Restoring again gives the same result, and
			// the next save does not take a new snapshot.
			Files.copy(orig.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			log.info("[Report] 배포 원본 복원 완료(.orig→원본): {}", targetFile.getName());
			return true;
		} catch (IOException e) {
			log.warn("[Report] 배포 원본 복원 실패: {} - {}", targetFile.getName(), e.getMessage());
			return false;
		}
	}

	/** 배포 대상 파일명 + 이 접미사를 붙인 것이 최초 원본 스냅샷. */
	private static final String DEPLOYED_ORIG_SUFFIX = ".orig";

	/**
	 * 대상 배포 파일의 최초 원본 스냅샷({@code .orig})이 없으면 현재 대상 파일을 복사해 만든다.
	 * 이미 존재하면 건드리지 않는다(최초 원본 1개만 유지 → 항상 "수정 전" 버전).
	 * 대상 파일이 아직 없으면(신규) 복사할 것이 없으므로 건너뛴다.
	 */
	private static void snapshotDeployedOrigIfAbsent(File targetFile) throws IOException {
		File orig = new File(targetFile.getParentFile(), targetFile.getName() + DEPLOYED_ORIG_SUFFIX);
		// An existing .orig is never replaced, so it always holds the content from before the
		// first edit. A target that does not exist yet is not snapshotted.
		if (orig.exists() || !targetFile.exists()) return;
		// This copy does not use REPLACE_EXISTING, so if .orig appears after the check it throws.
		// The caller catches that as an IOException.
		Files.copy(targetFile.toPath(), orig.toPath());
		log.info("[Report] 배포 원본 스냅샷 생성(.orig): {}", orig.getName());
	}

	/** 단일 JSON 템플릿 파일 읽기 유틸 — 읽기/파싱 실패 시 null */
	private static ReportTemplate readTemplateFromFile(File file) {
		try {
			String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
			// Any IOException, JsonParseException or IllegalStateException here gives null, and callers skip that file.
			JsonObject jsonObj = JsonParser.parseString(json).getAsJsonObject();
			return ReportTemplate.fromJsonObject(jsonObj);
		} catch (IOException e) {
			log.warn("[Report] 로컬 템플릿 파일 읽기 실패: {} - {}", file.getName(), e.getMessage());
		} catch (JsonParseException | IllegalStateException e) {
			log.warn("[Report] 로컬 템플릿 JSON 파싱 실패: {} - {}", file.getName(), e.getMessage());
		}
		return null;
	}

	/** HTML 템플릿 파일 prefix — <institutionName>_<type>_html_ */
	private static String htmlPrefix(String institutionName, String type) {
		return sanitizeFileName(institutionName) + "_" + sanitizeFileName(type) + "_html_";
	}

	/**
	 * WYSIWYG HTML 템플릿 목록 (report_templates 등 검색 경로의 <기관>_<타입>_html_*.json). 같은 ID 는 먼저 찾은 것.
	 */
	public List<HtmlReportTemplate> listHtml(String institutionName, String type) {
		String prefix = htmlPrefix(institutionName, type);
		Map<String, HtmlReportTemplate> byId = new LinkedHashMap<>();
		for (File dir : getTemplateSearchDirs()) {
			File[] files = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".json"));
			if (files == null) continue;
			Arrays.sort(files, Comparator.comparing(File::getName));
			for (File file : files) {
				try {
					HtmlReportTemplate t = HtmlReportTemplate.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8));
					if (t != null) byId.putIfAbsent(t.getTemplateId() != null ? t.getTemplateId() : file.getName(), t);
				} catch (IOException e) {
					log.warn("[Report] HTML 템플릿 읽기 실패: {} - {}", file.getName(), e.getMessage());
				}
			}
		}
		return new ArrayList<>(byId.values());
	}

	/**
	 * HTML 템플릿을 report_templates/<기관>_<타입>_html_<이름>.json 으로 저장. ID 가 없으면 새로 부여한다.
	 * @return 템플릿 ID, 실패 시 null
	 */
	public String saveHtml(HtmlReportTemplate template) {
		if (template == null) return null;
		File dir = new File(System.getProperty("user.dir"), DEPLOYED_TEMPLATE_DIR);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			log.error("[Report] HTML 템플릿 디렉토리 생성 실패: {}", dir.getAbsolutePath());
			return null;
		}
		if (template.getTemplateId() == null || template.getTemplateId().isBlank()) {
			template.setTemplateId(java.util.UUID.randomUUID().toString());
		}
		File target = new File(dir, htmlPrefix(template.getInstitutionName(), template.getType())
				+ sanitizeFileName(template.getName()) + ".json");
		try {
			// 이름이 바뀐 경우 같은 ID 의 이전 파일 제거
			deleteHtmlFiles(dir, template.getTemplateId(), target);
			Files.writeString(target.toPath(), template.toJson(), StandardCharsets.UTF_8);
			log.info("[Report] HTML 템플릿 저장 완료: {}", target.getName());
			return template.getTemplateId();
		} catch (IOException e) {
			log.warn("[Report] HTML 템플릿 저장 실패: {} - {}", target.getName(), e.getMessage());
			return null;
		}
	}

	/** templateId 의 HTML 템플릿 파일 삭제 (report_templates). 하나라도 지웠으면 true. */
	public boolean deleteHtml(String templateId) {
		if (templateId == null || templateId.isBlank()) return false;
		File dir = new File(System.getProperty("user.dir"), DEPLOYED_TEMPLATE_DIR);
		try {
			return deleteHtmlFiles(dir, templateId, null) > 0;
		} catch (IOException e) {
			log.warn("[Report] HTML 템플릿 삭제 실패: {} - {}", templateId, e.getMessage());
			return false;
		}
	}

	private static int deleteHtmlFiles(File dir, String templateId, File keep) throws IOException {
		File[] files = dir.listFiles((d, n) -> n.contains("_html_") && n.endsWith(".json"));
		int deleted = 0;
		if (files == null) return 0;
		for (File f : files) {
			if (f.equals(keep)) continue;
			HtmlReportTemplate t = HtmlReportTemplate.fromJson(Files.readString(f.toPath(), StandardCharsets.UTF_8));
			if (t != null && templateId.equals(t.getTemplateId()) && Files.deleteIfExists(f.toPath())) deleted++;
		}
		return deleted;
	}
}
