/*
 * Runs a repeating capture and read loop on one daemon thread and starts background auto-searches
 * when OcrWatchDecider calls for them. Each tick captures, reads, and asks the decider, under its
 * lock, whether to fire. A fire takes the next sequence number, goes to OcrSearchRunner, and its
 * outcome returns to the decider before the consumer sees it.
 */
package elbelor.ocr;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums;
import elbelor.etc.Triple;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watch(계속감시) 모드: ConfigOCR.getWatchInterval 마다 대상 화면을 캡처해 차트번호/bodypart 를 읽고,
 * OcrWatchDecider 가 바뀌었다고 판정하면 WatchFire 로 자동검색(OcrSearchRunner)을 발화한다.
 * 읽기 엔진은 BITDoctor Watch 모드면 bitdoctor, 그 외에는 tesseract.
 */
public class OCR_Watch {
  private static final Logger log = LoggerFactory.getLogger(OCR_Watch.class);

  /**
   * Used from both the timer thread and the search callback, so every access below locks on it.
   */
  private final OcrWatchDecider decider = new OcrWatchDecider();
  private ScheduledExecutorService timer;
  private long seq;
  private String userId;
  private Consumer<List<OCREngine.OCRargument>> onResult;

  public synchronized boolean isRunning() {
    return timer != null;
  }

  /** 감시 시작. 결과는 발화마다 onResult(FX 스레드)로 전달된다. */
  public synchronized void start(String userId, Consumer<List<OCREngine.OCRargument>> onResult) {
    // Stopping first makes a second start replace the old timer instead of leaving two loops
    // running.
    stop();
    this.userId = userId;
    this.onResult = onResult;
    decider.reset();
    int interval = Config.getInstance().ocr().getWatchInterval();
    timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "OCR-Watch");
      t.setDaemon(true);
      return t;
    });
    // The fixed delay counts from the end of each tick, so slow OCR passes never overlap; the
    // catch stops one exception from cancelling every later run.
    timer.scheduleWithFixedDelay(() -> {
      try {
        tick(null);
      } catch (Throwable t) {
        log.warn("[OCR] Watch 틱 실패", t);
      }
    }, 0, interval, TimeUnit.MILLISECONDS);
    log.info("[OCR] Watch 시작 (interval={}ms)", interval);
  }

  public synchronized void stop() {
    if (timer != null) {
      timer.shutdownNow();
      timer = null;
      log.info("[OCR] Watch 중지");
    }
  }

  /**
   * 한 틱: 캡처(img 가 null 이면 설정된 창/카메라) → 읽기 → 판정 → 필요하면 발화.
   * @return 발화했으면 그 WatchFire, 아니면 null
   */
  WatchFire tick(BufferedImage img) {
    final Config cfg = Config.getInstance();
    final DicomEnums.OCRType type = OcrRules.isBitDoctorWatchMode(cfg.getString("mView/ocr/type", "tesseract"))
        ? DicomEnums.OCRType.bitdoctor : DicomEnums.OCRType.tesseract;
    Triple<BufferedImage, String, List<BufferedImage>> cap = OCREngine.capture(img);
    if (cap == null || cap.getFirst() == null || cap.getThird().isEmpty()) {
      return null;
    }
    List<String> texts = OCREngine.ocrlist.get(type).doOCR4Search_Process(userId, cap.getFirst(), cap.getThird());
    String pid = OCREngine.OCRargument.nthOrNullTrim(texts, 0);
    String bodypart = OCREngine.OCRargument.nthOrNullTrim(texts, 2);
    String category = BodypartCategoryMapper.toCategory(bodypart);
    final WatchFire fire;
    synchronized (decider) {
      // A blank chart number goes to the decider but never fires.
      if (pid == null) {
        decider.onBlankPid();
        return null;
      }
      OcrWatchDecider.Decision d = decider.onTick(pid, category,
          cfg.getBoolean("mView/ocr/capturebodypart", false), System.currentTimeMillis());
      if (!d.fire()) {
        return null;
      }
      decider.onFired(++seq, pid);
      fire = new WatchFire(seq, cap.getFirst(), pid, bodypart, category, decider.anchorMillis());
    }
    log.debug("[OCR] Watch 발화 seq={}", fire.seq());
    // Copied to locals so the callback uses the user and consumer that were current at fire time,
    // even if start runs again.
    final String user = userId;
    final Consumer<List<OCREngine.OCRargument>> consumer = onResult;
    OcrSearchRunner.getInstance().submit(() -> OCREngine.doOCR4SearchAuto(user, fire), r -> {
      boolean applied = (r != null) && !r.isEmpty();
      synchronized (decider) {
        decider.applyOutcome(new AutoSearchOutcome(fire.seq(), applied,
            applied ? BodypartCategoryMapper.toCategory(r.getFirst().bodypart()) : null));
      }
      if (consumer != null) {
        consumer.accept(r);
      }
    });
    return fire;
  }
}
