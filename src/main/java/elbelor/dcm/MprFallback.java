package elbelor.dcm;

import java.awt.image.BufferedImage;

/**
 * VTK 경로가 장애 상태일 때 사용하는 순수 Java MPR fallback 어댑터.
 */
public class MprFallback {
  /**
   * When this system property is "true" (any letter case), the fallback is enabled even with
   * forceEnabled false. It is read once, at construction.
   */
  public static final String PROP_VTK_DISABLED = "mview.vtk.disabled";

  /**
   * The array is kept as given, not copied. It is laid out x fastest, then y, then z, so later
   * writes by the caller show up in samples.
   */
  private final short[] voxels;
  private final int width;
  private final int height;
  private final int depth;
  private final short backgroundValue;
  private final boolean enabled;

  /**
   * @param voxels 볼륨 voxel 배열
   * @param width 볼륨 너비
   * @param height 볼륨 높이
   * @param depth 볼륨 뎁스
   * @param backgroundValue 범위 밖/판단 불가 voxel의 기본값
   * @param forceEnabled true면 항상 활성화
   */
  public MprFallback(short[] voxels, int width, int height, int depth, short backgroundValue, boolean forceEnabled) {
    if (width <= 0 || height <= 0 || depth <= 0) {
      throw new IllegalArgumentException("볼륨 차원은 양수여야 합니다: width=" + width + " height=" + height + " depth=" + depth);
    }
    // The product is computed in long so it cannot overflow before the compare. For example,
    // 2048*2048*1024 = 4,294,967,296 exceeds int. Matching an int array length also keeps every
    // index in sample within int range.
    long expected = (long) width * (long) height * (long) depth;
    if (voxels == null || voxels.length != expected) {
      throw new IllegalArgumentException("voxels 배열 길이 불일치: expected=" + expected + " actual=" + (voxels == null ? "null" : voxels.length));
    }
    this.voxels = voxels;
    this.width = width;
    this.height = height;
    this.depth = depth;
    this.backgroundValue = backgroundValue;
    this.enabled = forceEnabled || Boolean.getBoolean(PROP_VTK_DISABLED);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getDepth() {
    return depth;
  }

  /**
   * (x,y,z) 좌표의 voxel 값을 반환한다. 범위 밖은 backgroundValue.
   */
  public short sample(int x, int y, int z) {
    if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= depth) {
      return backgroundValue;
    }
    // Example: width 4, height 3, (x=1, y=2, z=1) gives 1*12 + 2*4 + 1 = 21.
    return voxels[z * (width * height) + y * width + x];
  }

  /**
   * 트라이리니어 보간으로 voxel 값을 반환한다. 범위 밖의 이웃 voxel은 backgroundValue로 취급한다.
   *
   * @param fx float x 좌표
   * @param fy float y 좌표
   * @param fz float z 좌표
   * @return 트라이리니어 보간된 값
   */
  public float sampleTrilinear(float fx, float fy, float fz) {
    // Math.floor rather than an int cast, so negative coordinates round down. For -0.5, x0 is -1
    // and tx is 0.5; a cast would give x0 0.
    int x0 = (int) Math.floor(fx);
    int y0 = (int) Math.floor(fy);
    int z0 = (int) Math.floor(fz);

    int x1 = x0 + 1;
    int y1 = y0 + 1;
    int z1 = z0 + 1;

    float tx = fx - (float) x0;
    float ty = fy - (float) y0;
    float tz = fz - (float) z0;

    // Neighbours outside the volume read as backgroundValue, so results within one voxel of an
    // edge blend toward the background.
    float v000 = sample(x0, y0, z0);
    float v100 = sample(x1, y0, z0);
    float v010 = sample(x0, y1, z0);
    float v110 = sample(x1, y1, z0);
    float v001 = sample(x0, y0, z1);
    float v101 = sample(x1, y0, z1);
    float v011 = sample(x0, y1, z1);
    float v111 = sample(x1, y1, z1);

    // The blend runs along x, then y, then z. Example: v000=100, v100=200, tx=0.25 gives v00=125.
    float v00 = v000 * (1.0f - tx) + v100 * tx;
    float v10 = v010 * (1.0f - tx) + v110 * tx;
    float v01 = v001 * (1.0f - tx) + v101 * tx;
    float v11 = v011 * (1.0f - tx) + v111 * tx;

    float v0 = v00 * (1.0f - ty) + v10 * ty;
    float v1 = v01 * (1.0f - ty) + v11 * ty;

    return v0 * (1.0f - tz) + v1 * tz;
  }

  /**
   * z축 슬라이스를 Raster 기반 16-bit grayscale 이미지로 추출한다.
   */
  public BufferedImage extractAxial(int z) {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int v;
        // An out-of-range slice index yields a uniform background image rather than an exception.
        if (z < 0 || z >= depth) {
          // The mask keeps the 16-bit pattern of the signed short, so -1 is stored as 65535.
          v = (backgroundValue & 0xFFFF);
        } else {
          v = sample(x, y, z) & 0xFFFF;
        }
        img.getRaster().setSample(x, y, 0, v);
      }
    }
    return img;
  }

  /**
   * x축 슬라이스를 Raster 기반 16-bit grayscale 이미지로 추출한다. 출력 폭=depth, 출력 높이=height.
   */
  public BufferedImage extractSagittal(int x) {
    BufferedImage img = new BufferedImage(depth, height, BufferedImage.TYPE_USHORT_GRAY);
    for (int y = 0; y < height; y++) {
      for (int z = 0; z < depth; z++) {
        int v;
        if (x < 0 || x >= width) {
          v = (backgroundValue & 0xFFFF);
        } else {
          v = sample(x, y, z) & 0xFFFF;
        }
        // Output columns run along z and rows along y.
        img.getRaster().setSample(z, y, 0, v);
      }
    }
    return img;
  }

  /**
   * y축 슬라이스를 Raster 기반 16-bit grayscale 이미지로 추출한다. 출력 폭=width, 출력 높이=depth.
   */
  public BufferedImage extractCoronal(int y) {
    BufferedImage img = new BufferedImage(width, depth, BufferedImage.TYPE_USHORT_GRAY);
    for (int z = 0; z < depth; z++) {
      for (int x = 0; x < width; x++) {
        int v;
        if (y < 0 || y >= height) {
          v = (backgroundValue & 0xFFFF);
        } else {
          v = sample(x, y, z) & 0xFFFF;
        }
        // Output rows run along z.
        img.getRaster().setSample(x, z, 0, v);
      }
    }
    return img;
  }

  /**
   * 4x4 행렬 기반 oblique 단면 추출 (트라이리니어 보간 적용).
   * 
   * transform 행렬은 로컬 2D 좌표 (u,v)를 월드 3D 좌표 (x,y,z)로 변환한다.
   *
   * <pre>
   * [x]       [m00 m01 m02] [u]   [m03]
   * [y]  = M * [m10 m11 m12] * [v] + [m13]
   * [z]       [m20 m21 m22]       [m23]
   * </pre>
   *
   * @param transform 4x4 변환 행렬 (16 원소 배열, 행 우선 순서)
   * @param outWidth 출력 이미지 너비
   * @param outHeight 출력 이미지 높이
   * @return 16비트 그레이스케일 BufferedImage
   * @throws IllegalArgumentException transform이 null이거나 길이가 16이 아닌 경우
   */
  public BufferedImage extractOblique(double[] transform, int outWidth, int outHeight) {
    if (transform == null || transform.length != 16) {
      throw new IllegalArgumentException("transform 은 4x4 행 우선 16 원소 배열이어야 합니다");
    }
    if (outWidth <= 0 || outHeight <= 0) {
      throw new IllegalArgumentException(
          "출력 이미지 크기는 양수여야 합니다: outWidth=" + outWidth + " outHeight=" + outHeight);
    }

    BufferedImage img = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_USHORT_GRAY);
    // This is the volume centre. With zero translation, the centre of the output image lands here.
    float cx = width / 2.0f;
    float cy = height / 2.0f;
    float cz = depth / 2.0f;

    // Each pixel's offset from the image centre is mapped with a zero third coordinate, so column
    // 2 and row 3 of the matrix have no effect. Example: identity matrix, outWidth 256, width 512:
    // u=0 gives lu=-128 and fx=128.
    for (int v = 0; v < outHeight; v++) {
      for (int u = 0; u < outWidth; u++) {
        // 로컬 2D 좌표 (u,v) → 중심 기준 정규화
        double lu = u - outWidth / 2.0;
        double lv = v - outHeight / 2.0;

        // 변환 행렬 적용: (u,v,0) 기준
        double wx = transform[0] * lu + transform[1] * lv + transform[2] * 0 + transform[3];
        double wy = transform[4] * lu + transform[5] * lv + transform[6] * 0 + transform[7];
        double wz = transform[8] * lu + transform[9] * lv + transform[10] * 0 + transform[11];

        // 중심 오프셋 재적용
        float fx = (float) wx + cx;
        float fy = (float) wy + cy;
        float fz = (float) wz + cz;

        // 트라이리니어 보간으로 voxel 값 추출
        float val = sampleTrilinear(fx, fy, fz);
        // The value is rounded and then masked to 16 bits, like the signed shorts in the axis
        // extractors.
        int pixelVal = Math.round(val) & 0xFFFF;
        img.getRaster().setSample(u, v, 0, pixelVal);
      }
    }
    return img;
  }
}
