package elbelor.dcm;

import java.util.List;
import java.util.Set;

import elbelor.cmn.DicomImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non-B-mode 이미지 검출 유틸 클래스.
 * <p>
 * DICOM RegionDataType 값(2-5)을 기반으로 비-B-mode 이미지를 식별한다.
 */
public final class NonBmodeDetector {
  private static final Logger log = LoggerFactory.getLogger(NonBmodeDetector.class);

  /**
   * Only RegionDataType values 2 to 5 count as non-B-mode. Any other value, including 1, does not.
   */
  private static final Set<Integer> NON_BMODE_REGION_DATA_TYPES = Set.of(2, 3, 4, 5);

  private NonBmodeDetector() {}

  /**
   * DicomImage의 RegionDataType가 비-B-mode 범위(2-5)에 있는지 확인한다.
   * @param dcmImg 검사할 DicomImage
   * @return 비-B-mode이면 true
   */
  public static boolean isNonBmode(DicomImage dcmImg) {
    // A missing image or DataSet reports false rather than throwing.
    if (dcmImg == null || dcmImg.getDataSet() == null) {
      return false;
    }

    List<Integer> regionDataTypes = dcmImg.getDataSet().getRegionDataTypes();
    log.trace("[DICOM] NonBmodeDetector RegionDataTypes={}", regionDataTypes);
    if (regionDataTypes == null || regionDataTypes.isEmpty()) {
      return false;
    }

    // One matching region is enough, even if other regions are B-mode. Null entries are skipped.
    for (Integer rdt : regionDataTypes) {
      if (rdt != null && NON_BMODE_REGION_DATA_TYPES.contains(rdt)) {
        log.trace("[DICOM] 비-B-mode 감지: RegionDataType={}, 전체={}", rdt, regionDataTypes);
        return true;
      }
    }
    return false;
  }
}
