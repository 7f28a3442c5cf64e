package elbelor.util.core;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BufferedImage 프레임 시퀀스를 H.264 mp4 파일로 인코딩하는 유틸.
 * javacv(JavaCPP) 의 FFmpegFrameRecorder 를 사용하여 외부 ffmpeg 바이너리 없이 동작.
 *
 * Swing 에 의존하지 않는 순수 경량 클래스 — UI 단의 콜백은 Progress 인터페이스로 주입.
 */
public final class VideoExporter {

  private static final Logger log = LoggerFactory.getLogger(VideoExporter.class);

  private VideoExporter() {}

  /**
   * BufferedImage 시퀀스를 H.264 mp4 로 인코딩.
   *
   * @param out    출력 mp4 파일
   * @param frames 렌더된 프레임 리스트 (size ≥ 1)
   * @param fps    프레임 레이트 (초당 프레임 수). 0 초과 120 이하가 아니면 15 사용.
   * @param cb     진행률/취소 콜백 (nullable). 호출 스레드에서 불림 — UI 호출 시 직접 EDT 로 위임해야 함.
   * @return 성공 여부. 취소/실패 시 false. (부분 출력 파일은 삭제)
   */
  public static boolean encodeMp4(File out,
                                  List<BufferedImage> frames,
                                  double fps,
                                  Progress cb) {
    if (out == null || frames == null || frames.isEmpty()) return false;
    // NaN, zero, negative and values over 120 all fall back to 15.
    final double frameRate = fps > 0 && fps <= 120 ? fps : 15.0;

    // H.264 는 짝수 해상도를 요구 — 입력 해상도를 짝수 x 짝수로 정렬.
    final BufferedImage first = frames.get(0);
    // Clearing the low bit rounds down to even, so 1921x1081 becomes 1920x1080. A 1-pixel side
    // becomes 0 and is rejected below.
    final int evenW = first.getWidth()  & ~1;
    final int evenH = first.getHeight() & ~1;
    if (evenW <= 0 || evenH <= 0) {
      log.warn("[CineExport] 유효하지 않은 프레임 크기: {}x{}", first.getWidth(), first.getHeight());
      return false;
    }
    if ((first.getWidth() & 1) != 0 || (first.getHeight() & 1) != 0) {
      log.debug("[CineExport] 홀수 해상도 {}x{} → 짝수 {}x{} 로 1px 절단",
          first.getWidth(), first.getHeight(), evenW, evenH);
    }

    FFmpegFrameRecorder recorder = null;
    Java2DFrameConverter converter = null;
    boolean ok = false;
    try {
      converter = new Java2DFrameConverter();
      recorder = new FFmpegFrameRecorder(out, evenW, evenH);
      recorder.setVideoCodec(27); // AV_CODEC_ID_H264
      recorder.setFormat("mp4");
      recorder.setPixelFormat(0); // AV_PIX_FMT_YUV420P
      recorder.setFrameRate(frameRate);
      // 비트레이트: 해상도와 fps 에 비례, 2 ~ 16 Mbps 범위로 제한.
      long bitrate = Math.max(2_000_000L, Math.min(16_000_000L, (long) (evenW * evenH * frameRate * 0.20)));
      recorder.setVideoBitrate((int) bitrate);
      recorder.start();

      int total = frames.size();
      int recorded = 0;
      boolean cancelled = false;
      // All frames are scaled to the first frame's even size, so frames of other sizes are
      // stretched. Each frame is recorded before the next overwrites the canvas.
      BufferedImage canvas = new BufferedImage(evenW, evenH, BufferedImage.TYPE_3BYTE_BGR);
      for (int i = 0; i < total; i++) {
        if (cb != null && cb.isCancelled()) {
          log.info("[CineExport] 사용자 취소 — {}/{} 프레임에서 중단", i, total);
          cancelled = true;
          break;
        }
        BufferedImage src = frames.get(i);
        // Skipped frames still advance i, so onProgress may jump. A list of only nulls records
        // nothing and returns false.
        if (src == null) {
          log.debug("[CineExport] null 프레임 건너뜀: index={}/{}", i, total);
          continue;
        }
        // 소스를 짝수 크기 캔버스에 맞춰 그림.
        Graphics2D g = canvas.createGraphics();
        g.drawImage(src, 0, 0, evenW, evenH, null);
        g.dispose();
        Frame f = converter.convert(canvas);
        recorder.record(f);
        recorded++;
        if (cb != null) cb.onProgress(i + 1, total);
      }
      // A cancel after some frames still counts as failure, and the partial file is deleted.
      ok = !cancelled && recorded > 0;
    } catch (Exception e) {
      log.error("[CineExport] mp4 인코딩 실패: {}", e.getMessage(), e);
      ok = false;
    } finally {
      // Stop and release always run. A failure here is only logged and does not change ok.
      try { if (recorder != null) { recorder.stop(); recorder.release(); } }
      catch (Exception e) { log.warn("[CineExport] recorder 정리 실패: {}", e.getMessage()); }
      try { if (converter != null) converter.close(); }
      catch (Exception ignored) {}
    }

    // The early returns above never reach here, so an existing file at out is left untouched in
    // those cases.
    if (!ok) {
      // 부분 출력물 정리
      try { Files.deleteIfExists(out.toPath()); } catch (Exception e) {
        log.warn("[CineExport] 부분 출력 삭제 실패: {}", out.getName());
      }
    }
    return ok;
  }

  /** 진행률 + 취소 콜백 인터페이스. */
  public interface Progress {
    /** @param current 현재까지 인코딩된 프레임 수 (1-based), @param total 전체 */
    void onProgress(int current, int total);
    /** 사용자 취소 요청 여부. 매 프레임 호출됨. */
    boolean isCancelled();
  }
}
