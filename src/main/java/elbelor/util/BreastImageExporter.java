package elbelor.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import elbelor.cmn.Config;
import elbelor.cmn.FilePathSanitizer;
import elbelor.cmn.I18nUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 유방 모식도 이미지(JavaFX / AWT)를 사용자 PC로 내보내는 유틸.
 *
 * <p><b>동작 규약</b></p>
 * <ul>
 *   <li>{@link #copyToClipboard(Image)} / {@link #copyToClipboard(BufferedImage)} — JavaFX
 *       snapshot Image(또는 변환된 BufferedImage)를 시스템 클립보드에 넣는다.</li>
 *   <li>{@link #saveToFile(Window, BufferedImage, String)} — PNG/JPEG 형식 선택을 받아
 *       ImageIO 로 저장. JPEG 선택 시 알파 채널은 흰색으로 flatten 한다. 마지막 저장
 *       폴더는 {@code Config} 의 {@code bus/lastpath/exportbreast} 키에 저장된다.</li>
 * </ul>
 *
 * <p><b>주의</b></p>
 * <ul>
 *   <li>{@link #saveToFile} 은 Window(owner) 기반 FileChooser 를 사용하므로 반드시 JavaFX
 *       Application Thread 에서 호출해야 한다 (다이얼로그 띄움).</li>
 *   <li>{@code copyToClipboard(BufferedImage)} 는 AWT → JavaFX 변환({@link SwingFXUtils#toFXImage})을
 *       내부에서 수행한다.</li>
 * </ul>
 */
public final class BreastImageExporter {

    private static final Logger log = LoggerFactory.getLogger(BreastImageExporter.class);

    /** Config 키 — 직전 내보내기 저장 폴더 (bus/ namespace 유지). */
    private static final String CFG_LAST_PATH = "bus/lastpath/exportbreast";

    /** 메타 미상 시 파일명에 쓰는 플레이스홀더. */
    private static final String UNKNOWN = "Unknown";

    private BreastImageExporter() {
        // utility class
    }

    /**
     * JavaFX snapshot Image를 시스템 클립보드에 넣는다. null이면 무시.
     *
     * @param fxImage JavaFX snapshot Image (null이면 아무 작업 없음)
     */
    public static void copyToClipboard(Image fxImage) {
        if (fxImage == null) {
            log.warn("모식도 클립보드 복사 무시: 이미지가 null");
            return;
        }
        ClipboardContent content = new ClipboardContent();
        content.putImage(fxImage);
        // The JavaFX system clipboard is accessed here, so this must run on the JavaFX Application
        // Thread.
        Clipboard.getSystemClipboard().setContent(content);
        log.info("모식도 클립보드 복사 완료 ({}x{})", (int) fxImage.getWidth(), (int) fxImage.getHeight());
    }

    /**
     * BufferedImage를 JavaFX Image로 변환 후 시스템 클립보드에 넣는다.
     *
     * @param img AWT BufferedImage (null이면 아무 작업 없음)
     */
    public static void copyToClipboard(BufferedImage img) {
        if (img == null) {
            log.warn("모식도 클립보드 복사 무시: 이미지가 null");
            return;
        }
        // Conversion creates a new JavaFX image, so later changes to img do not affect the
        // clipboard content.
        copyToClipboard(SwingFXUtils.toFXImage(img, null));
    }

    /**
     * 지정한 owner Window 기반 FileChooser 로 PNG/JPEG 저장 경로를 받고,
     * BufferedImage 를 ImageIO 로 저장한다.
     *
     * <p>JPEG 선택 시 알파 채널은 흰색 배경으로 flatten 한다(투명 영역 검정 방지).
     * 선택한 폴더는 {@code Config} 에 저장되어 다음 호출의 initialDirectory 로 쓰인다.</p>
     *
     * @param owner              FileChooser 의 owner Window (일반적으로 현재 스테이지)
     * @param img                저장할 이미지
     * @param defaultFileNameBase 기본 파일명 베이스 (확장자 제외, null/blank이면 {@code breast_schema})
     * @return 성공 시 true, 취소/실패 시 false
     */
    public static boolean saveToFile(Window owner, BufferedImage img, String defaultFileNameBase) {
        if (img == null) {
            log.warn("모식도 파일 저장 무시: 이미지가 null");
            return false;
        }

        FileChooser fc = new FileChooser();
        FileChooser.ExtensionFilter pngFilter =
                new FileChooser.ExtensionFilter("PNG image (*.png)", "*.png");
        FileChooser.ExtensionFilter jpgFilter =
                new FileChooser.ExtensionFilter("JPEG image (*.jpg, *.jpeg)", "*.jpg", "*.jpeg");
        fc.getExtensionFilters().addAll(pngFilter, jpgFilter);
        fc.setSelectedExtensionFilter(pngFilter);

        String safeBase = (defaultFileNameBase == null || defaultFileNameBase.isBlank())
                ? "breast_schema" : defaultFileNameBase;
        // The initial name always ends in .png. If the user switches to the JPEG filter but keeps
        // that name, ensureExtension produces "breast_schema.png.jpg".
        fc.setInitialFileName(safeBase + ".png");

        String lastDir = Config.getInstance().getString(CFG_LAST_PATH, "");
        // The default is "", so when the key is missing no initial directory is set. Only a path
        // that is still an existing directory is used.
        if (lastDir != null && !lastDir.isBlank()) {
            File d = new File(lastDir);
            if (d.isDirectory()) {
                fc.setInitialDirectory(d);
            }
        }

        File outFile = fc.showSaveDialog(owner);
        if (outFile == null) {
            log.debug("모식도 파일 저장 취소");
            return false;
        }

        FileChooser.ExtensionFilter selected = fc.getSelectedExtensionFilter();
        // Identity check against the filter created above. Any other selection, including none, is
        // saved as PNG.
        boolean isJpeg = selected == jpgFilter;
        String formatName = isJpeg ? "jpg" : "png";

        // 파일명이 선택한 형식의 확장자로 끝나지 않으면 확장자를 덧붙임
        outFile = ensureExtension(outFile, isJpeg);

        try {
            // PNG keeps the alpha channel. JPEG gets a copy without alpha, which the JPEG writer
            // can encode.
            BufferedImage out = isJpeg ? flattenAlphaToWhite(img) : img;
            // ImageIO returns false, without throwing, when no writer accepts this format and
            // image type.
            boolean ok = ImageIO.write(out, formatName, outFile);
            if (!ok) {
                log.error("모식도 파일 저장 실패 (writer 없음): format={}, path={}",
                        formatName, outFile.getAbsolutePath());
                return false;
            }
        } catch (IOException ex) {
            log.error("모식도 파일 저장 IO 오류: path={}", outFile.getAbsolutePath(), ex);
            return false;
        }

        // The folder is remembered only after a successful write; cancel and failure keep the
        // previous value.
        File parent = outFile.getParentFile();
        if (parent != null) {
            Config.getInstance().setString(CFG_LAST_PATH, parent.getAbsolutePath(), "");
            Config.getInstance().Save(null);
        }
        log.info("모식도 파일 저장 완료: format={}, path={}", formatName, outFile.getAbsolutePath());
        return true;
    }

    /**
     * 환자/검사 정보로부터 기본 파일명 베이스({@code PatientID_yyyymmdd_접미어})를 만든다.
     * 접미어는 I18n 키 {@code bus.breastImage.filenameSuffix} 의 값이다.
     * null/blank 필드는 {@code "Unknown"}로 대체된다. {@code studyDate} 는 하이픈이 제거된다.
     *
     * <p>반환값은 확장자가 없는 베이스이며 {@link #saveToFile}의 {@code defaultFileNameBase}로
     * 전달할 수 있다.</p>
     *
     * @param patientId 환자 ID
     * @param studyDate 검사 날짜 ({@code yyyy-MM-dd} 또는 {@code yyyyMMdd})
     * @return 파일명 구성 요소가 정규화된 기본 베이스
     */
    public static String buildDefaultFileName(String patientId, String studyDate) {
        String pid = sanitizeFileNameComponent(patientId);
        String sdate = sanitizeStudyDate(studyDate);
        // For example, ("P123", null) gives "P123_Unknown_" followed by the localized suffix as
        // returned.
        return pid + "_" + sdate + "_" + I18nUtil.get("bus.breastImage.filenameSuffix");
    }

    /**
     * 파일명 구성 요소를 정규화한다 — null/blank를 {@code "Unknown"}로, 앞뒤 공백을 제거하고
     * {@link FilePathSanitizer#sanitizeSegment}로 파일명에 쓸 수 없는 문자를 치환한다.
     *
     * @param s 원본 값
     * @return 정규화된 세그먼트
     */
    static String sanitizeFileNameComponent(String s) {
        if (s == null || s.isBlank()) {
            return UNKNOWN;
        }
        return FilePathSanitizer.sanitizeSegment(s.trim());
    }

    /**
     * 검사일 문자열에서 하이픈을 제거하고 정규화한다.
     *
     * @param studyDate 원본 검사일 ({@code yyyy-MM-dd} 또는 {@code yyyyMMdd})
     * @return 하이픈 제거 + 세그먼트 치환이 반영된 값
     */
    static String sanitizeStudyDate(String studyDate) {
        if (studyDate == null || studyDate.isBlank()) {
            return UNKNOWN;
        }
        // Only hyphens are removed; any other characters are left to sanitizeSegment. A value such
        // as "---" becomes "" here and then "Unknown" in sanitizeFileNameComponent.
        String normalized = studyDate.trim().replace("-", "");
        return sanitizeFileNameComponent(normalized);
    }

    /**
     * 주어진 BufferedImage를 알파가 없는 RGB 이미지로 변환한다. 투명 영역은 흰색 배경으로 채운다.
     * (JPEG는 알파를 지원하지 않으므로 저장 전에 호출)
     *
     * @param src 원본 이미지 (null이면 null 반환)
     * @return RGB 이미지 (src와 같은 width/height)
     */
    static BufferedImage flattenAlphaToWhite(BufferedImage src) {
        if (src == null) {
            return null;
        }
        // A new TYPE_INT_RGB image starts all black. It is filled white first so that transparent
        // source pixels blend onto white.
        BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, src.getWidth(), src.getHeight());
            g.drawImage(src, 0, 0, null);
        } finally {
            // Released in finally so the graphics context is freed even if drawing throws.
            g.dispose();
        }
        return rgb;
    }

    /**
     * 파일명이 선택된 형식의 확장자로 끝나지 않으면 해당 확장자를 덧붙인 파일을 반환한다.
     */
    private static File ensureExtension(File f, boolean isJpeg) {
        // Lower-cased so ".PNG" or ".JPG" already count. For example, "scan" saved as JPEG becomes
        // "scan.jpg", while "scan.jpeg" is kept as is.
        String name = f.getName().toLowerCase();
        boolean hasPng = name.endsWith(".png");
        boolean hasJpg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        if (isJpeg && !hasJpg) {
            // A null parent, as for a bare name, yields a path relative to the working directory.
            return new File(f.getParentFile(), f.getName() + ".jpg");
        }
        if (!isJpeg && !hasPng) {
            return new File(f.getParentFile(), f.getName() + ".png");
        }
        return f;
    }
}
