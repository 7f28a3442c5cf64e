/*
 * Builds a VTK image volume from a list of DicomImage slices and serves axis-aligned slices from
 * it as BufferedImages. Callers fill the slice list with setSliceImages or addSliceImage and call
 * setAspect before createVolume, because createVolume reads the spacing fields when it sizes the
 * volume. createVolume copies every slice into one native array, as either 8-bit gray or
 * 3-component RGB. It then records the resliced extents in imgExt, caches the middle DataSet and
 * empties the slice list. z2xy, x2yz and y2zx then reslice the shared volume through Vtk3DUtil,
 * and release frees its native memory.
 */
package elbelor.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.etc.ProgressListener;
import elbelor.img.ImgProc;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.Vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkImageData;
import vtk.vtkImageMedian3D;
import vtk.vtkMatrix4x4;
import vtk.vtkPointData;
import vtk.vtkUnsignedCharArray;

/**
 * VTK Volume Object 핸들러(최소한만 필요한 VTK Object만 파싱)
 */
public class MprVtkLib {

  /*
   * VTK 보간 모드: VTK_NEAREST_INTERPOLATION 0, VTK_LINEAR_INTERPOLATION 1, VTK_CUBIC_INTERPOLATION 2
   */
  static final int VTK_LINEAR_INTERPOLATION = 1;

  /**
   * Second cap, checked after the Integer.MAX_VALUE test: 1024x1024x1500 = 1,572,864,000 voxels
   * passes the first test (below 2,147,483,647) but is rejected here.
   */
  protected static final long SAFE_VOXEL_LIMIT = 1_500_000_000L;

  /**
   * Keyed by the runtime class, so a subclass logs under its own name.
   */
  protected Logger log = LoggerFactory.getLogger(this.getClass());

  /**
   * 3D 볼륨
   */
  protected vtkImageData volume = null;

  /**
   * DICOM의 Pixel Spacing X
   */
  protected double pixelspacingX = 1.0;

  /**
   * DICOM의 Pixel Spacing Y
   */
  protected double pixelspacingY = 1.0;

  /**
   * DICOM의 Slice Thickness
   */
  protected double sliceThickness = 1.0;

  /**
   * 볼륨 사이즈
   */
  protected int[] imgExt = { 1, 1, 1 };

  /**
   * 3D Volume MedianFilter 적용 여부
   */
  protected boolean bApplyMedianToVolume = false;

  /**
   * 볼륨 생성에 필요한 DicomImage 원본
   */
  protected List<DicomImage> dcmImgs = new ArrayList<DicomImage>();

  /**
   * 볼륨 생성 후 이미지 목록이 해제되어도 반환할 수 있도록 캐시한 중간 DataSet.
   */
  private DcmDataSet cachedMidDataSet;

  /**
   * 3D 볼륨에 이미지필터를 적용
   */
  private static vtkImageData applyVtkImageMedian3D(vtkImageData vol, int[] kernalSize3D) {
    // A null return here leaves createVolume's volume field null.
    if (vol == null || kernalSize3D.length != 3) {
      return null;
    }

    vtkImageMedian3D vtkMed = new vtkImageMedian3D();
    vtkMed.SetInputData(vol);

    vtkMed.SetKernelSize(kernalSize3D[0], kernalSize3D[1], kernalSize3D[2]);
    vtkMed.Update();
    // The filter's output becomes the result and the filter object itself is deleted; the input
    // volume is not deleted here, so the caller must delete it.
    vol = vtkMed.GetOutput();
    vtkMed.Delete();

    return vol;
  }

  // 볼륨 해제
  public void release() {
    // Nulling after Delete makes hasVolume report false and keeps a second release from deleting
    // the same native object.
    if (volume != null) {
      volume.Delete();
      volume = null;
    }
  }

  /**
   * These values only take effect through SetSpacing in createVolume, so changing them afterwards
   * does not alter an existing volume.
   */
  public void setAspect(double pxlspcx, double pxlspcy, double thickness) {
    this.pixelspacingX = pxlspcx;
    this.pixelspacingY = pxlspcy;
    this.sliceThickness = thickness;
  }

  public BufferedImage z2xy(int z) {
    vtkMatrix4x4 m = null;
    vtkImageData slicedata = null;
    try {
      // Builds an XY-plane matrix for index z with an undefined view position and reslices the
      // shared volume. The volume is also passed to the conversion. On a matrix or reslice failure
      // a warning is logged and null is returned. The matrix is deleted in finally on every path.
      m = Vtk3DUtil.createTransformMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.XY, z, volume,
          Vtk3DUtil.MatrixPurpose.SLICE);
      if (m == null) {
        log.warn("[VTK] MPR 슬라이스 행렬 생성 실패: Z={}", z);
        return null;
      }
      slicedata = Vtk3DUtil.sliceImage(volume, m);
      if (slicedata == null) {
        log.warn("[VTK] MPR 슬라이스 이미지 생성 실패: Z={}", z);
        return null;
      }
      return Vtk3DUtil.vtkImageData2BufferedImage(slicedata, volume);
    } finally {
      if (m != null) {
        m.Delete();
      }
    }
  }

  public BufferedImage x2yz(int x) {
    vtkMatrix4x4 m = null;
    vtkImageData slicedata = null;
    try {
      // Same flow as z2xy, using the ZY plane at index x.
      m = Vtk3DUtil.createTransformMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.ZY, x, volume,
          Vtk3DUtil.MatrixPurpose.SLICE);
      if (m == null) {
        log.warn("[VTK] MPR 슬라이스 행렬 생성 실패: X={}", x);
        return null;
      }
      slicedata = Vtk3DUtil.sliceImage(volume, m);
      if (slicedata == null) {
        log.warn("[VTK] MPR 슬라이스 이미지 생성 실패: X={}", x);
        return null;
      }
      return Vtk3DUtil.vtkImageData2BufferedImage(slicedata, volume);
    } finally {
      if (m != null) {
        m.Delete();
      }
    }
  }

  public BufferedImage y2zx(int y) {
    vtkMatrix4x4 m = null;
    vtkImageData slicedata = null;
    try {
      // Same flow as z2xy, using the XZ plane at index y.
      m = Vtk3DUtil.createTransformMatrix(Enums.MGViewPosition.Undefined, ViewportMpr.MPRPLANE.XZ, y, volume,
          Vtk3DUtil.MatrixPurpose.SLICE);
      if (m == null) {
        log.warn("[VTK] MPR 슬라이스 행렬 생성 실패: Y={}", y);
        return null;
      }
      slicedata = Vtk3DUtil.sliceImage(volume, m);
      if (slicedata == null) {
        log.warn("[VTK] MPR 슬라이스 이미지 생성 실패: Y={}", y);
        return null;
      }
      return Vtk3DUtil.vtkImageData2BufferedImage(slicedata, volume);
    } finally {
      if (m != null) {
        m.Delete();
      }
    }
  }

  public int xlen() {
    // imgExt stays {1,1,1} until createVolume measures the resliced output.
    return imgExt[0];
  }

  public int ylen() {
    return imgExt[1];
  }

  public int zlen() {
    return imgExt[2];
  }

  public boolean hasVolume() {
    return volume != null;
  }

  public void setSliceImages(List<DicomImage> dcmImgs) {
    // Copies the elements rather than keeping the caller's list, and drops the cached DataSet so
    // getDataSet reads from the new list.
    this.dcmImgs.clear();
    this.dcmImgs.addAll(dcmImgs);
    this.cachedMidDataSet = null;
  }

  /**
   * MPR 볼륨 생성을 위해 슬라이스 이미지를 개별 추가함.
   */
  public void addSliceImage(DicomImage dcmImg) {
    // Unlike setSliceImages, this keeps cachedMidDataSet, which getDataSet returns ahead of the
    // list while it is set.
    dcmImgs.add(dcmImg);
  }

  public vtkImageData getVolume() {
    if (!hasVolume()) {
      return null;
    }
    return volume;
  }

  public void setVolume(vtkImageData volume) {
    this.volume = volume;
  }

  /**
   * 대표 DataSet을 반환한다.
   * <p>
   * 캐시한 중간 DataSet이 있으면 이를 사용하고, 없으면 이미지 목록의 중간 이미지 DataSet을 사용한다.
   *
   * @return 중간 DataSet. 이미지가 없으면 {@code null}
   */
  public DcmDataSet getDataSet() {
    if (cachedMidDataSet != null) {
      return cachedMidDataSet;
    }
    if (dcmImgs.isEmpty()) {
      return null;
    }
    int size = dcmImgs.size();
    // Picks the middle index clamped into range: size 5 gives 2, size 4 gives 2, size 1 gives 0.
    int nMid = Math.min(size - 1, Math.max(0, size / 2));
    DicomImage dcmImg = dcmImgs.get(nMid);
    if (dcmImg == null) {
      return null;
    }
    return dcmImg.getDataSet();
  }

  /**
   * 단위 DicomImage를 하나로 합쳐서 VTK Volume을 생성.
   */
  public boolean createVolume(Enums.MGViewPosition type, ProgressListener lsnr) {

    // volume 생성 순서에 맞추기 위해 이미지 목록을 뒤집는다
    Collections.reverse(dcmImgs);

    // Volume 크기 검사
    int w = dcmImgs.getFirst().getBufferedImage().getWidth();
    // Width and height come from the first image after reversal; each slice is copied as exactly
    // w*h tuples, so all slices must share these dimensions.
    int h = dcmImgs.getFirst().getBufferedImage().getHeight();
    int d = dcmImgs.size();
    // The product is computed in double so it cannot overflow int before the comparison.
    double size = (double) w * h * d;
    if (size > Integer.MAX_VALUE) {
      log.warn("[VTK] 볼륨 크기 초과 (Integer.MAX_VALUE): {}x{}x{} = {} voxels",
          w, h, d, (long) size);
      if (lsnr != null) {
        lsnr.failed("volume size is too big");
      }
      // Reversing again restores the caller's order before the early return.
      Collections.reverse(dcmImgs);
      return false;
    }

    long voxels = (long) w * h * d;
    if (voxels > SAFE_VOXEL_LIMIT) {
      log.warn("[VTK] 볼륨 크기가 네이티브 안전 한계 초과: {}x{}x{} = {} voxels (한계={})",
          w, h, d, voxels, SAFE_VOXEL_LIMIT);
      if (lsnr != null) {
        lsnr.failed("volume too large for safe VTK build (" + voxels + " voxels)");
      }
      Collections.reverse(dcmImgs);
      return false;
    }

    // Returns "UNKNOWN" unless MprVtkProfileCtx.set was called on this thread.
    String profileTag = MprVtkProfileCtx.get();
    long profileMsStart = System.currentTimeMillis();
    log.info("[PROFILE][PATH-{}] vtk.volume.build.start dims={}x{}x{}", profileTag, w, h, d);

    if (lsnr != null) {
      lsnr.beg();
    }

    try {
      volume = new vtkImageData();

      int imgNum = 0;
      // The first image's band count decides the layout for every slice.
      int numChn = dcmImgs.getFirst().getBufferedImage().getRaster().getNumBands();
      volume.SetDimensions(w, h, d);
      volume.SetSpacing(pixelspacingX, pixelspacingY, sliceThickness);
      vtkPointData pointData = volume.GetPointData();

      // 채널 수에 따라 RGB(3채널 이상)와 그레이스케일(1채널)을 분기 처리
      if (numChn >= 3) {
        vtkUnsignedCharArray va = null;
        vtkUnsignedCharArray vaImg = null;
        try {
          va = new vtkUnsignedCharArray();
          va.SetNumberOfComponents(3);
          // Slice k is written at tuple offset k*w*h, so the array is sized once for all d slices.
          va.Resize(w * h * d);
          vaImg = new vtkUnsignedCharArray();
          vaImg.SetNumberOfComponents(3);
          for (DicomImage dcmImg : dcmImgs) {
            BufferedImage biConv = ImgProc.convert(dcmImg.getBufferedImage(), BufferedImage.TYPE_INT_RGB);
            // The cast relies on the converted image using an int buffer. Each pixel packs red,
            // green and blue into bits 16-23, 8-15 and 0-7; for example, 0x123456 splits into
            // bytes 0x12, 0x34 and 0x56.
            int[] ai = ((DataBufferInt) biConv.getRaster().getDataBuffer()).getData();
            byte[] rgb = new byte[w * h * 3];
            for (int p = 0; p < w * h; p++) {
              int v = ai[p];
              rgb[p * 3] = (byte) ((v >> 16) & 0xff);
              rgb[p * 3 + 1] = (byte) ((v >> 8) & 0xff);
              rgb[p * 3 + 2] = (byte) (v & 0xff);
            }
            vaImg.SetJavaArray(rgb);
            // vaImg is reused as a one-slice staging array; InsertTuples copies its w*h tuples
            // into va starting at this slice's offset.
            va.InsertTuples(imgNum * w * h, w * h, 0, vaImg);
            // 이미지 처리 완료 후 참조 해제를 위해 null 할당
            ai = null;
            rgb = null;
            // 주기적으로 명시적 GC 호출 (대용량 이미지 처리 시)
            if (imgNum % 100 == 0) {
              // Runs on imgNum 0, 100, 200 and so on, so the first slice also triggers it.
              System.gc();
            }
            imgNum++;
            if (lsnr != null) {
              // Progress is the fraction of slices copied and reaches 1.0 on the last slice.
              lsnr.run((double) imgNum / d);
            }
          }
          // On success the arrays are deleted and nulled here, so the finally block does not
          // delete them a second time; SetScalars hands va to the point data first.
          vaImg.Delete();
          vaImg = null;
          pointData.SetScalars(va);
          va.Delete();
          va = null;
        } finally {
          if (vaImg != null) {
            try {
              vaImg.Delete();
            } catch (Throwable ignore) {
            }
          }
          if (va != null) {
            try {
              va.Delete();
            } catch (Throwable ignore) {
            }
          }
        }
      } else if (numChn == 1) {
        vtkUnsignedCharArray va = null;
        vtkUnsignedCharArray vaImg = null;
        try {
          va = new vtkUnsignedCharArray();
          va.Resize(w * h * d);
          vaImg = new vtkUnsignedCharArray();
          for (DicomImage dcmImg : dcmImgs) {
            BufferedImage biConv = null;

            // 8비트 그레이스케일(TYPE_BYTE_GRAY)이 아니면 변환
            if (dcmImg.getBufferedImage().getType() == BufferedImage.TYPE_BYTE_GRAY) {
              // 8-bit gray is copied as is; 16-bit gray is windowed with the DataSet defaults; any
              // other type is converted, so the DataBufferByte cast below sees 8-bit data.
              biConv = dcmImg.getBufferedImage();
            } else if (dcmImg.getBufferedImage().getType() == BufferedImage.TYPE_USHORT_GRAY) {
              // 16bit: window of the dataset (or the pixel range), not just the high byte
              biConv = Viewport.renderWithDicomDefaults(dcmImg.getBufferedImage(), dcmImg.getDataSet());
            } else {
              biConv = ImgProc.convert(dcmImg.getBufferedImage(), BufferedImage.TYPE_BYTE_GRAY);
            }

            byte[] ab = ((DataBufferByte) biConv.getRaster().getDataBuffer()).getData();
            vaImg.SetJavaArray(ab);
            va.InsertTuples(imgNum * w * h, w * h, 0, vaImg);
            // 이미지 처리 완료 후 참조 해제를 위해 null 할당
            ab = null;
            // 주기적으로 명시적 GC 호출 (대용량 이미지 처리 시)
            if (imgNum % 100 == 0) {
              System.gc();
            }
            imgNum++;
            if (lsnr != null) {
              lsnr.run((double) imgNum / d);
            }
          }
          vaImg.Delete();
          vaImg = null;
          pointData.SetScalars(va);
          va.Delete();
          va = null;
        } finally {
          if (vaImg != null) {
            try {
              vaImg.Delete();
            } catch (Throwable ignore) {
            }
          }
          if (va != null) {
            try {
              va.Delete();
            } catch (Throwable ignore) {
            }
          }
        }
      }

      System.gc();
      // 3D Volume Filter 적용
      if (bApplyMedianToVolume) {
        vtkImageData oldVolume = volume;
        // Kernel sizes are given in x, y, z order, so the median spans 3 voxels in x and z and 1
        // in y. The unfiltered volume is deleted only when a new object came back.
        volume = applyVtkImageMedian3D(volume, new int[] { 3, 1, 3 });
        if (oldVolume != null && oldVolume != volume) {
          try {
            oldVolume.Delete();
          } catch (Throwable ignore) {
          }
        }
      }

      // XY/XZ 슬라이스 크기로 볼륨 사이즈(imgExt)를 갱신
      vtkMatrix4x4 m = null;
      vtkImageData slicedata = null;
      try {
        // Reslicing at index 0 with the real view position gives the displayed extents: width and
        // height from the XY slice, and depth from the height of the XZ slice. These can differ
        // from w, h and d.
        m = Vtk3DUtil.createTransformMatrix(type, ViewportMpr.MPRPLANE.XY, 0, volume,
            Vtk3DUtil.MatrixPurpose.SLICE);
        if (m != null) {
          slicedata = Vtk3DUtil.sliceImage(volume, m);
          if (slicedata != null) {
            BufferedImage slice = Vtk3DUtil.vtkImageData2BufferedImage(slicedata, volume);
            if (slice != null) {
              imgExt[0] = slice.getWidth();
              imgExt[1] = slice.getHeight();
            }
          }
        }
      } finally {
        if (m != null) {
          m.Delete();
        }
      }

      vtkMatrix4x4 m1 = null;
      vtkImageData slicedata1 = null;
      try {
        m1 = Vtk3DUtil.createTransformMatrix(type, ViewportMpr.MPRPLANE.XZ, 0, volume,
            Vtk3DUtil.MatrixPurpose.SLICE);
        if (m1 != null) {
          slicedata1 = Vtk3DUtil.sliceImage(volume, m1);
          if (slicedata1 != null) {
            BufferedImage slice = Vtk3DUtil.vtkImageData2BufferedImage(slicedata1, volume);
            if (slice != null) {
              imgExt[2] = slice.getHeight();
            }
          }
        }
      } finally {
        if (m1 != null) {
          m1.Delete();
        }
      }

      pointData.Delete();
      int releasedCount = dcmImgs.size();

      // 메모리 확보 측정용: 해제 전 메모리 스냅샷
      long beforeMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

      if (!dcmImgs.isEmpty()) {
        // The middle DataSet is cached before the list is cleared so getDataSet still works. The
        // list is reversed at this point, so for 4 images the cache holds the caller's index 1,
        // not index 2.
        int midIdx = Math.min(releasedCount - 1, Math.max(0, releasedCount / 2));
        DicomImage midImg = dcmImgs.get(midIdx);
        if (midImg != null) {
          cachedMidDataSet = midImg.getDataSet();
        }
      }

      // DicomImage 리스트 정리 (메모리 해제)
      dcmImgs.clear();

      // 메모리 확보 측정용: 해제 후 메모리 스냅샷
      long afterMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
      // No collection is forced between the two snapshots, so this can be zero or negative; it is
      // only logged.
      long freedMem = beforeMem - afterMem;

      log.debug("[VTK] DICOM 이미지 {}개 해제, 확보 메모리={}MB (before={}MB, after={}MB)",
          releasedCount, freedMem / (1024 * 1024), beforeMem / (1024 * 1024), afterMem / (1024 * 1024));

      log.info("[PROFILE][PATH-{}] vtk.volume.build.done elapsed={} frames={}",
          profileTag, System.currentTimeMillis() - profileMsStart, d);
      return true;
    } catch (Throwable e) {
      // 실패 시 볼륨을 정리하고 리스너에 알린 뒤 false 반환
      log.error("[VTK] createVolume 실패 - dims={}x{}x{}, 유형={}, msg={}",
          w, h, d, e.getClass().getSimpleName(), e.getMessage());
      log.warn("[VTK] createVolume stack trace:", e);
      // Restores the caller's order, deletes any partly built volume and nulls it so hasVolume
      // reports false. An exception thrown by the listener's failed call cannot replace the false
      // return.
      Collections.reverse(dcmImgs);
      if (volume != null) {
        try {
          volume.Delete();
        } catch (Throwable ignore) {
        }
        volume = null;
      }
      if (lsnr != null) {
        try {
          lsnr.failed("VTK 볼륨 빌드 실패: " + e.getClass().getSimpleName() + " (dims " + w + "x" + h + "x" + d + ")");
        } catch (Throwable ignore) {
        }
      }
      return false;
    }
  }
}
