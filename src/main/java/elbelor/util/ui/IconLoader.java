package elbelor.util.ui;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>아이콘 로딩 유틸리티</b>
 *
 * <p>JavaFX Image 캐싱 및 관리를 담당하는 유틸리티 클래스입니다.
 * 이미지 로딩 시 실패한 경우 Default 파일을 사용하지 않고
 * null을 반환합니다.</p>
 *
 * <h3>주요 기능</h3>
 * <ul>
 *   <li>classpath 리소스 경로에서 이미지 로딩</li>
 *   <li>크기 지정 가능한 이미지 로딩</li>
 *   <li>로딩 실패 이력 캐싱으로 중복 시도 방지</li>
 * </ul>
 *
 * <h3>사용 예시</h3>
 * <pre>{@code
 * // 기본 아이콘 로딩
 * Image icon = IconLoader.loadIcon("/ico/icon.png");
 *
 * // 크기 지정 아이콘 로딩
 * Image sizedIcon = IconLoader.loadIcon("/ico/icon.png", 32, 32);
 *
 * // 캐시 초기화
 * IconLoader.clearCache();
 * }</pre>
 *
 * <h3>스레드 안전성</h3>
 * <p>정적 캐시는 {@link ConcurrentHashMap}을 사용하여 동시 접근을 지원합니다.</p>
 *
 * @see Image
 */
public class IconLoader {

    /** 로깅을 위한 SLF4J Logger */
    private static final Logger log = LoggerFactory.getLogger(IconLoader.class);

    /** 로드된 아이콘을 캐시하는 맵 (스레드 안전) */
    private static final Map<String, Image> cache = new ConcurrentHashMap<>();

    /** 크기 지정 아이콘을 캐시하는 맵 (스레드 안전) */
    private static final Map<String, Image> sizedCache = new ConcurrentHashMap<>();

    /** 로딩 실패한 경로 캐시 (재시도 방지, 스레드 안전) */
    private static final Set<String> failedPaths = ConcurrentHashMap.newKeySet();

    /**
     * classpath 리소스 경로에서 아이콘을 로딩합니다.
     *
     * <p>로딩 실패 시 Default 파일을 사용하지 않고 null을 반환합니다.</p>
     *
     * <h4>캐싱</h4>
     * <p>이미지는 한 번 로딩되면 캐시에 저장되며, 이후 동일 경로 요청 시
     * 캐시된 이미지를 반환합니다. 로딩 실패한 경로는 별도로 관리하여
     * 중복 시도를 방지합니다.</p>
     *
     * @param path 이미지 리소스 경로 (classpath 기준)
     * @return 로딩된 Image 객체, 실패 시 null
     */
    public static Image loadIcon(String path) {
        // ConcurrentHashMap rejects null keys, so a null path has to be turned away here, before
        // the set and map lookups below would throw.
        if (path == null) {
            log.error("[UI] 아이콘 경로가 null입니다");
            return null;
        }

        // 이전에 실패한 경로인 경우 재시도하지 않음 (스레드 안전)
        if (failedPaths.contains(path)) {
            // A failed path stays failed until clearCache() runs. Later calls return null without
            // reading the resource again.
            return null;
        }

        // 캐시 확인
        Image cached = cache.get(path);
        if (cached != null) return cached;

        // The lookup and the load are not one atomic step. Two threads that miss together both
        // load the image, and the later put replaces the earlier one.
        try {
            // 새로운 이미지 로드
            Image image;
            try (InputStream in = IconLoader.class.getResourceAsStream(path)) {
                image = new Image(in);
            }
            // A missing resource gives a null stream. The Image constructor rejects it with an
            // exception, so the path is recorded in failedPaths.
            if (image.isError()) {
                log.error("[UI] 아이콘 로딩 실패: {} - {}", path, String.valueOf(image.getException()));
                failedPaths.add(path);  // 실패 경로 기록 (스레드 안전)
                return null;
            }
            cache.put(path, image);  // 캐시에 저장

            log.debug("[UI] 아이콘 로딩 성공: {}", path);
            return image;

        } catch (Exception e) {
            log.error("[UI] 아이콘 로딩 실패: {} - {}", path, e.getMessage());
            failedPaths.add(path);  // 실패 경로 기록 (스레드 안전)
            return null;
        }
    }

    /**
     * 크기를 지정하여 아이콘을 로딩합니다.
     *
     * <p>이 메서드는 지정된 크기로 이미지를 로딩합니다.
     * 크기 정보를 포함한 캐시 키를 사용하므로 동일 경로라도
     * 크기가 다르면 별도로 캐시됩니다.</p>
     *
     * <h4>스레드 안전성</h4>
     * <p>캐시 맵은 {@link ConcurrentHashMap}을 사용하므로 스레드 안전합니다.</p>
     *
     * @param file 이미지 리소스 경로 (classpath 기준)
     * @param width 원하는 너비 (픽셀, 양수)
     * @param height 원하는 높이 (픽셀, 양수)
     * @return 로딩된 Image 객체, 실패 시 null
     */
    public static Image loadIcon(String file, double width, double height) {
        if (file == null) { log.error("[UI] 아이콘 경로가 null입니다"); return null; }
        if (width <= 0 || height <= 0) {
            log.error("[UI] 잘못된 아이콘 크기: width={}, height={}", width, height);
            return null;
        }

        // 크기를 포함하여 캐시 키 생성
        String cacheKey = String.format("%s:%d:%d", file, (int) width, (int) height);

        // 이전에 실패한 경로인 경우 재시도하지 않음 (스레드 안전)
        if (failedPaths.contains(cacheKey)) return null;

        // 크기가 지정된 캐시 확인
        Image sized = sizedCache.get(cacheKey);
        // The key truncates sizes to int. So 32.4 and 32.9 both give "/ico/a.png:32:32" and share
        // whichever image was loaded first.
        if (sized != null) return sized;

        // The two true flags keep the aspect ratio and scale smoothly. A 64x32 source asked for at
        // 32x32 comes out 32x16.
        try {
            // 크기를 지정하여 새로운 이미지 로드
            Image image;
            try (InputStream in = IconLoader.class.getResourceAsStream(file)) {
                image = new Image(in, width, height, true, true);
            }
            if (image.isError()) {
                log.error("[UI] 아이콘 로딩 실패: {} ({}x{}) - {}", file, width, height, String.valueOf(image.getException()));
                failedPaths.add(cacheKey);  // 실패 경로 기록 (스레드 안전)
                return null;
            }

            // 캐시에 저장
            sizedCache.put(cacheKey, image);
            log.debug("[UI] 아이콘 로딩 성공 (크기: {}x{}): {}", width, height, file);
            return image;
        } catch (Exception e) {
            log.error("[UI] 아이콘 로딩 실패: {} ({}x{}) - {}", file, width, height, e.getMessage());
            // Sized failures carry the size suffix in their key, so they never block a plain
            // loadIcon(path) for the same file.
            failedPaths.add(cacheKey);  // 실패 경로 기록 (스레드 안전)
            return null;
        }
    }

    /**
     * 캐시를 초기화합니다.
     *
     * <p>일반 캐시, 크기 지정 캐시, 실패 경로 기록을 모두 비웁니다.
     * 초기화 후에는 아이콘을 다시 로딩해야 합니다.</p>
     *
     * <h4>스레드 안전성</h4>
     * <p>캐시 맵들은 {@link ConcurrentHashMap}을 사용하므로 스레드 안전합니다.</p>
     */
    public static void clearCache() {
        cache.clear();
        sizedCache.clear();
        failedPaths.clear();  // 스레드 안전
        log.info("[UI] 아이콘 캐시 초기화됨");
    }

    /**
     * 캐시에 저장된 아이콘 개수를 반환합니다.
     *
     * @return 캐시에 저장된 전체 아이콘 개수 (일반 캐시 + 크기 지정 캐시)
     */
    public static int getCacheSize() {
        // Paths that failed to load are not counted.
        return cache.size() + sizedCache.size();
    }
}
