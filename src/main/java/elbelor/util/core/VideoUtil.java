package elbelor.util.core;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avdevice.AVDeviceInfoList;
import org.bytedeco.ffmpeg.global.avdevice;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

import elbelor.cmn.Enums;
import elbelor.etc.ProgressListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 카메라 목록/캡처와 MPEG 프레임 디코딩 (javacv FFmpeg).
 */
public class VideoUtil {
  private static final Logger log = LoggerFactory.getLogger(VideoUtil.class);

  private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("win");
  /** 카메라 입력 장치 형식: Windows dshow, 그 외 v4l2. */
  private static final String CAMERA_FORMAT = WINDOWS ? "dshow" : "v4l2";

  public VideoUtil() {
  }

  /** 연결된 카메라 장치 이름 목록. 없거나 조회 실패면 빈 목록. */
  public List<String> getCameraDevices() {
    List<String> devices = new ArrayList<>();
    try {
      avdevice.avdevice_register_all();
      PointerPointer<AVDeviceInfoList> pp = new PointerPointer<>(1);
      int n = avdevice.avdevice_list_input_sources(avformat.av_find_input_format(CAMERA_FORMAT), (BytePointer) null, null, pp);
      if (n > 0 && pp.get(0) != null) {
        AVDeviceInfoList list = new AVDeviceInfoList(pp.get(0));
        for (int i = 0; i < list.nb_devices(); i++) {
          // dshow 는 표시 이름으로 연다 ("video=<이름>"), v4l2 는 장치 경로로 연다.
          BytePointer name = WINDOWS ? list.devices(i).device_description() : list.devices(i).device_name();
          devices.add(name.getString());
        }
      }
      avdevice.avdevice_free_list_devices(pp);
    } catch (Throwable t) {
      log.debug("[VIDEO] 카메라 목록 조회 실패: {}", t.getMessage());
    }
    return devices;
  }

  /** 카메라에서 한 프레임을 캡처. size 가 있으면 그 해상도를 요청한다. 실패하면 null. */
  public BufferedImage captureCamera(String device, Dimension size) {
    try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(WINDOWS ? "video=" + device : device)) {
      grabber.setFormat(CAMERA_FORMAT);
      if (size != null) {
        grabber.setImageWidth(size.width);
        grabber.setImageHeight(size.height);
      }
      grabber.start();
      // 첫 프레임들은 노출이 맞지 않을 수 있어 몇 장 건너뛴다.
      BufferedImage bi = null;
      for (int i = 0; i < 5; i++) {
        Frame f = grabber.grabImage();
        if (f != null) {
          bi = copy(f);
        }
      }
      grabber.stop();
      return bi;
    } catch (Throwable t) {
      log.warn("[VIDEO] 카메라 캡처 실패: {}", t.getMessage());
      return null;
    }
  }

  /** MPEG 바이트열의 모든 프레임. */
  public List<BufferedImage> decodeMpegFramesWithJavaCV(byte[] data, Enums.MGViewPosition pos, ProgressListener l) throws Exception {
    try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new ByteArrayInputStream(data))) {
      return grabAll(grabber, l);
    }
  }

  /** 파일에서 모든 프레임 (메모리 디코딩 실패 시의 대안). */
  public List<BufferedImage> getCVVideoFrames(String filePath, Enums.MGViewPosition pos, ProgressListener l) throws Exception {
    try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(filePath)) {
      return grabAll(grabber, l);
    }
  }

  /** MPEG 바이트열의 가운데 프레임 하나. */
  public List<BufferedImage> decodeCenterFrameWithJavaCV(byte[] data, ProgressListener l) throws Exception {
    List<BufferedImage> all = decodeMpegFramesWithJavaCV(data, null, l);
    List<BufferedImage> center = new ArrayList<>();
    if (!all.isEmpty()) {
      center.add(all.get(all.size() / 2));
    }
    return center;
  }

  /** 여러 줄(\n) 글을 area 가운데에 그린다. */
  public static void drawCenteredString(Graphics2D g, String text, Rectangle area, java.awt.Font font) {
    g.setFont(font);
    FontMetrics fm = g.getFontMetrics(font);
    String[] lines = text.split("\n");
    int y = area.y + (area.height - fm.getHeight() * lines.length) / 2 + fm.getAscent();
    for (String line : lines) {
      g.drawString(line, area.x + (area.width - fm.stringWidth(line)) / 2, y);
      y += fm.getHeight();
    }
  }

  private static List<BufferedImage> grabAll(FFmpegFrameGrabber grabber, ProgressListener l) throws FrameGrabber.Exception {
    List<BufferedImage> frames = new ArrayList<>();
    grabber.start();
    int total = Math.max(1, grabber.getLengthInVideoFrames());
    if (l != null) {
      l.beg();
    }
    Frame f;
    while ((f = grabber.grabImage()) != null) {
      frames.add(copy(f));
      if (l != null) {
        l.run(Math.min(100.0, frames.size() * 100.0 / total));
      }
    }
    grabber.stop();
    if (l != null) {
      l.succeeded(frames.size());
    }
    return frames;
  }

  /** 변환기마다 새 영상을 만들어 프레임 데이터를 복사하므로 프레임마다 새 변환기를 쓴다. */
  private static BufferedImage copy(Frame f) {
    return new Java2DFrameConverter().convert(f);
  }
}
