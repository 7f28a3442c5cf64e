package elbelor.ams;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Annotation JSON 파일 검증 유틸리티
 * - 헤더(version, generator)와 Image 배열 체크섬을 검증한다
 */
public class AnnotationJsonValidator {
    private static final Logger log = LoggerFactory.getLogger(AnnotationJsonValidator.class);
    
    // 허용되는 generator 값 목록
    private static final Set<String> ALLOWED_GENERATORS = Set.of(
        "MP VIEW-Java",
        "mView-Java",
        "mView-Python-Viewer"
    );
    
    /**
     * JSON 파일 전체 검증 (헤더 + 체크섬)
     * @param jsonData 파싱된 JSON 데이터
     * @return 검증 성공 여부
     */
    public static boolean validateAnnotationJson(JsonObject jsonData) {
        return validateAnnotationJson(jsonData, null);
    }
    
    /**
     * JSON 파일 전체 검증 (헤더 + 체크섬)
     * @param jsonData 파싱된 JSON 데이터
     * @param filePath 파일 경로 (로그용)
     * @return 검증 성공 여부
     */
    public static boolean validateAnnotationJson(JsonObject jsonData, String filePath) {
        // Checks run in this order: the three header keys exist, then their values, then Image,
        // then the checksum. The first failure logs a warning and returns false.
        String fileInfo = filePath != null ? " [" + filePath + "]" : "";
        
        if (jsonData == null) {
            log.warn("[Annot] JSON 검증 실패{}: null data", fileInfo);
            return false;
        }
        
        log.trace("[Annot] JSON 검증 시작{}", fileInfo);
        
        // 1. 메타데이터 필드 존재 확인
        if (!jsonData.has("version")) {
            log.warn("[Annot] JSON 검증 실패{}: 'version' 필드 누락", fileInfo);
            return false;
        }
        if (!jsonData.has("generator")) {
            log.warn("[Annot] JSON 검증 실패{}: 'generator' 필드 누락", fileInfo);
            return false;
        }
        if (!jsonData.has("checksum")) {
            log.warn("[Annot] JSON 검증 실패{}: 'checksum' 필드 누락", fileInfo);
            return false;
        }
        
        // 2. 버전 검증 (1.x만 지원)
        if (jsonData.get("version").isJsonNull()) {
            log.warn("[Annot] JSON 검증 실패{}: 'version' 필드가 null", fileInfo);
            return false;
        }
        String version = jsonData.get("version").getAsString();
        log.trace("  - version: {}", version);
        // This is a prefix test: "1.0" and "1.12" pass, while "1" and "10.0" fail.
        if (!version.startsWith("1.")) {
            log.warn("[Annot] JSON 검증 실패{}: 지원하지 않는 버전 '{}' (1.x만 지원)", fileInfo, version);
            return false;
        }
        
        // 3. Generator 검증
        if (jsonData.get("generator").isJsonNull()) {
            log.warn("[Annot] JSON 검증 실패{}: 'generator' 필드가 null", fileInfo);
            return false;
        }
        String generator = jsonData.get("generator").getAsString();
        log.trace("  - generator: {}", generator);
        // The generator must match one of the set entries exactly, including case.
        if (!ALLOWED_GENERATORS.contains(generator)) {
            log.warn("[Annot] JSON 검증 실패{}: 잘못된 generator '{}' (허용: {})", fileInfo, generator, ALLOWED_GENERATORS);
            return false;
        }
        
        // 4. Image 배열 존재 확인
        if (!jsonData.has("Image") || !jsonData.get("Image").isJsonArray()) {
            log.warn("[Annot] JSON 검증 실패{}: 'Image' 배열 누락", fileInfo);
            return false;
        }
        
        // getAsJsonArray casts, so an "Image" value that is not an array is rejected above
        // and returns false.
        JsonArray imageArray = jsonData.getAsJsonArray("Image");
        log.trace("  - Image 배열 크기: {}", imageArray.size());
        
        // 5. 체크섬 검증
        // Image 배열만 직렬화하여 체크섬 계산
        Gson checksumGson = new GsonBuilder().create();
        String imageJsonStr = checksumGson.toJson(imageArray);
        String calculatedChecksum = calculateSHA256(imageJsonStr);
        String storedChecksum = jsonData.get("checksum").isJsonPrimitive() ? jsonData.get("checksum").getAsString() : null;
        
        log.trace("  - 예상 체크섬: {}", storedChecksum);
        log.trace("  - 계산 체크섬: {}", calculatedChecksum);
        
        // The comparison is case-sensitive against lowercase hex, so an uppercase stored checksum
        // fails.
        if (!calculatedChecksum.equals(storedChecksum)) {
            log.warn("[Annot] JSON 검증 실패{}: 체크섬 불일치 (예상: {}, 계산: {})", 
                    fileInfo, storedChecksum, calculatedChecksum);
            return false;
        }
        
        // 검증 성공 로그
        log.debug("[Annot] JSON 검증 성공{} (version: {}, generator: {})", fileInfo, version, generator);
        return true;
    }
    
    /**
     * SHA-256 해시 계산
     * @param data 계산할 문자열
     * @return 16진수 문자열 (64자)
     */
    public static String calculateSHA256(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            
            // 바이트 배열을 16진수 문자열로 변환
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xff maps signed bytes to 0..255, so -1 becomes "ff". A single
                // digit gets a leading zero (10 becomes "0a"), which gives 64 characters for 32
                // bytes.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA-256 algorithm not available", e);
            return "";
        }
    }
}
