package elbelor.dicom.seg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DICOM Segmentation Object (SEG) 대응 클래스. DICOM SEG Storage SOP Class (1.2.840.10008.5.1.4.1.1.66.4) — PS3.3
 * A.51, C.8.20 BINARY / FRACTIONAL 두 가지 세그먼테이션 유형 지원
 */
public class Segmentation {

	/** DICOM Segmentation Storage SOP Class UID */
	public static final String SEG_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.66.4";

	/** 세그먼테이션 유형: BINARY */
	public static final String TYPE_BINARY = "BINARY";

	/** 세그먼테이션 유형: FRACTIONAL */
	public static final String TYPE_FRACTIONAL = "FRACTIONAL";

	// === SOP Common ===
	private String sopInstanceUID;
	private String seriesInstanceUID;
	private String studyInstanceUID;

	// === Segmentation Image Module (C.8.20.2) ===
	private String segmentationType = TYPE_BINARY;
	private String fractionalType; // (0062,0013) FRACTIONAL일 때만
	private int maximumFractionalValue = 255; // (0062,000E)

	// === Image Pixel Module ===
	private int rows;
	private int columns;
	private int numberOfFrames;
	private int bitsAllocated; // BINARY=1, FRACTIONAL=8

	// === Frame of Reference ===
	private double[] pixelSpacing; // {row, column} mm
	private double sliceThickness; // mm

	// === Metadata ===
	private String contentCreatorName;

	// === 세그먼트 정의 목록 ===
	private final List<Segment> segments = new ArrayList<Segment>();

	// === 프레임별 정보 ===
	private final List<FrameInfo> frameInfos = new ArrayList<FrameInfo>();

	// === Pixel Data (bit-packed for BINARY, raw bytes for FRACTIONAL) ===
	private byte[] pixelData;

	// === 뷰어 통합용 캐시: ReferencedSOPInstanceUID → 프레임 인덱스 목록 ===
	private final Map<String, List<Integer>> sopToFrameMap = new HashMap<String, List<Integer>>();

	// === SEG 객체가 참조하는 원본 이미지 SOP Instance UID 목록 ===
	private final List<String> referencedImageUIDs = new ArrayList<String>();

	/**
	 * 세그먼테이션 유형이 BINARY인지 확인
	 */
	public boolean isBinary() {
		// Calling equals on the constant means a null segmentationType returns false instead of
		// throwing.
		return TYPE_BINARY.equals(segmentationType);
	}

	/**
	 * 세그먼테이션 유형이 FRACTIONAL인지 확인
	 */
	public boolean isFractional() {
		return TYPE_FRACTIONAL.equals(segmentationType);
	}

	/**
	 * 세그먼트 추가
	 */
	public void addSegment(Segment segment) {
		segments.add(segment);
	}

	/**
	 * 프레임 정보 추가 및 역인덱스 갱신
	 */
	public void addFrameInfo(FrameInfo frameInfo) {
		frameInfos.add(frameInfo);
		// Frames with a null referenced UID are kept in frameInfos but not indexed, so
		// getMaskForImage never reaches them.
		if (frameInfo.getReferencedSOPInstanceUID() != null) {
			// Each call appends to the list, so the same frame index added twice appears twice and
			// is extracted twice.
			sopToFrameMap.computeIfAbsent(frameInfo.getReferencedSOPInstanceUID(), k -> new ArrayList<Integer>())
					.add(frameInfo.getFrameIndex());
		}
	}

	/**
	 * SEG 객체가 참조하는 원본 이미지 SOP Instance UID 추가
	 */
	public void addReferencedImageUID(String sopInstanceUID) {
		// Null and empty UIDs are dropped; duplicates are kept.
		if (sopInstanceUID != null && !sopInstanceUID.isEmpty()) {
			referencedImageUIDs.add(sopInstanceUID);
		}
	}

	/**
	 * SEG 객체가 참조하는 원본 이미지 SOP Instance UID 목록 반환
	 */
	public List<String> getReferencedImageUIDs() {
		// This is the live list; adding to it directly skips the null and empty filtering done by
		// addReferencedImageUID.
		return referencedImageUIDs;
	}

	/**
	 * 세그먼트 번호로 Segment 조회
	 */
	public Segment getSegmentByNumber(int segmentNumber) {
		for (Segment seg : segments) {
			// If segment numbers repeat, the first one added wins; returns null when there is no
			// match.
			if (seg.getSegmentNumber() == segmentNumber)
				return seg;
		}
		return null;
	}

	/**
	 * 원본 이미지 SOP UID로 해당 프레임 인덱스 목록 조회
	 */
	public List<Integer> getFrameIndicesForImage(String sopInstanceUID) {
		// An unknown UID gets a fresh empty list on every call; a known UID gets the list stored
		// in the map.
		return sopToFrameMap.getOrDefault(sopInstanceUID, new ArrayList<Integer>());
	}

	/**
	 * 원본 이미지에 대한 전체 오버레이 비트마스크 생성. BINARY 유형은 LSB first 비트팩드 → 바이트 배열 디코딩. FRACTIONAL 유형은 각 픽셀 값을
	 * 바이트 세기 그대로 복사.
	 *
	 * @param sopInstanceUID  원본 이미지 SOP Instance UID
	 * @return 이미지 크기의 바이트 배열 (0=배경, 1=오버레이), 프레임이 없으면 null
	 */
	public byte[] getMaskForImage(String sopInstanceUID) {
		List<Integer> frameIndices = getFrameIndicesForImage(sopInstanceUID);
		// Returns null both when no frame references the UID and when pixel data is absent.
		if (frameIndices.isEmpty() || pixelData == null)
			return null;

		int frameSize = getFrameSizeInBytes();
		byte[] result = new byte[rows * columns];

		for (int frameIndex : frameIndices) {
			// Any type other than BINARY, including a null type, takes the fractional path.
			if (isBinary()) {
				// BINARY: LSB first 비트팩드 → 바이트 디코딩
				extractBinaryFrame(frameIndex, result);
			} else {
				// FRACTIONAL: 바이트 세기 그대로 복사
				extractFractionalFrame(frameIndex, result);
			}
		}
		return result;
	}

	/**
	 * 특정 프레임의 비트마스크 반환
	 *
	 * @param frameIndex 프레임 인덱스 (0-based)
	 * @return 이미지 크기의 바이트 배열, 범위 초과 시 null
	 */
	public byte[] getFrameMask(int frameIndex) {
		// The bound is numberOfFrames, not the pixel data length. A frame index that is valid but
		// lies beyond short data yields an all-zero mask.
		if (pixelData == null || frameIndex < 0 || frameIndex >= numberOfFrames)
			return null;

		byte[] result = new byte[rows * columns];
		if (isBinary()) {
			extractBinaryFrame(frameIndex, result);
		} else {
			extractFractionalFrame(frameIndex, result);
		}
		return result;
	}

	/**
	 * BINARY 유형 프레임 비트 언패킹. LSB first 순서: 첫 번째 픽셀 → 바이트의 비트 0 (0x01). DICOM PS3.5 8.1.1 Bit Packing
	 * 규칙.
	 */
	private void extractBinaryFrame(int frameIndex, byte[] result) {
		int pixelsPerFrame = rows * columns;
		int bytesPerFrame = (pixelsPerFrame + 7) / 8;
		// Frames are packed back to back with no byte padding, so the offset is frameIndex
		// times the frame size in bits. For example, rows=3 and columns=3 give 9 pixels, so
		// frame 2 starts at bit 18 (bit 2 of byte 2).
		long frameOffset = (long) frameIndex * pixelsPerFrame;

		for (int i = 0; i < pixelsPerFrame; i++) {
			long bitPos = frameOffset + i;
			long byteIdx = bitPos / 8;
			int bitIdx = (int) (bitPos % 8); // LSB-first bit position 0~7
			// Bytes past the end of pixelData are skipped, so truncated data leaves those pixels
			// at 0 instead of throwing.
			if (byteIdx < pixelData.length) {
				// Pixel i sits at bit (offset+i)%8 of byte (offset+i)/8, so in frame 0 pixel 10 is
				// bit 2 of the second byte. Right-shifting a negative byte only fills the high bits,
				// so masking with 0x01 still gives the correct bit.
				int bitValue = (pixelData[(int) byteIdx] >> bitIdx) & 0x01;
				if (bitValue == 1) {
					// Bits are only ever set and never cleared, so extracting several frames into
					// the same result ORs them into one mask.
					result[i] = 1;
				}
			}
		}
	}

	/**
	 * FRACTIONAL 유형 프레임 바이트 추출. 각 픽셀 값을 오버레이 결과에 복사 (겹치는 경우 최대값 사용).
	 */
	private void extractFractionalFrame(int frameIndex, byte[] result) {
		int pixelsPerFrame = rows * columns;
		// FRACTIONAL frames are one byte per pixel and stored back to back, so a 512x512 frame 3
		// starts at byte 786432.
		int frameOffset = frameIndex * pixelsPerFrame;

		for (int i = 0; i < pixelsPerFrame; i++) {
			int srcIdx = frameOffset + i;
			if (srcIdx < pixelData.length) {
				// Masking with 0xFF reads the byte as unsigned 0–255. Without it, values of 128 or
				// more would turn negative and lose the max comparison.
				int value = pixelData[srcIdx] & 0xFF;
				int current = result[i] & 0xFF;
				// Where frames overlap, the higher value wins: 200 over 100 keeps 200, whatever
				// the frame order.
				if (value > current) {
					result[i] = (byte) value;
				}
			}
		}
	}

	/**
	 * 단일 프레임의 바이트 크기 계산. BINARY: (rows * columns + 7) / 8, FRACTIONAL: rows * columns
	 */
	public int getFrameSizeInBytes() {
		int pixelsPerFrame = rows * columns;
		if (isBinary()) {
			// Rounded up to whole bytes: 512x512 gives 32768, and 9 pixels give 2.
			return (pixelsPerFrame + 7) / 8;
		}
		return pixelsPerFrame;
	}

	// =========================================================================
	// Getters / Setters
	// =========================================================================

	public String getSopInstanceUID() {
		return sopInstanceUID;
	}

	public void setSopInstanceUID(String sopInstanceUID) {
		this.sopInstanceUID = sopInstanceUID;
	}

	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	public void setSeriesInstanceUID(String seriesInstanceUID) {
		this.seriesInstanceUID = seriesInstanceUID;
	}

	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}

	public void setStudyInstanceUID(String studyInstanceUID) {
		this.studyInstanceUID = studyInstanceUID;
	}

	public String getSegmentationType() {
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType) {
		this.segmentationType = segmentationType;
	}

	public String getFractionalType() {
		return fractionalType;
	}

	public void setFractionalType(String fractionalType) {
		this.fractionalType = fractionalType;
	}

	public int getMaximumFractionalValue() {
		return maximumFractionalValue;
	}

	public void setMaximumFractionalValue(int maximumFractionalValue) {
		this.maximumFractionalValue = maximumFractionalValue;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public int getNumberOfFrames() {
		return numberOfFrames;
	}

	public void setNumberOfFrames(int numberOfFrames) {
		this.numberOfFrames = numberOfFrames;
	}

	public int getBitsAllocated() {
		return bitsAllocated;
	}

	public void setBitsAllocated(int bitsAllocated) {
		this.bitsAllocated = bitsAllocated;
	}

	public double[] getPixelSpacing() {
		return pixelSpacing;
	}

	public void setPixelSpacing(double[] pixelSpacing) {
		this.pixelSpacing = pixelSpacing;
	}

	public double getSliceThickness() {
		return sliceThickness;
	}

	public void setSliceThickness(double sliceThickness) {
		this.sliceThickness = sliceThickness;
	}

	public String getContentCreatorName() {
		return contentCreatorName;
	}

	public void setContentCreatorName(String contentCreatorName) {
		this.contentCreatorName = contentCreatorName;
	}

	public List<Segment> getSegments() {
		return segments;
	}

	/**
	 * This is the live list; adding to it directly skips the sopToFrameMap update done by
	 * addFrameInfo.
	 */
	public List<FrameInfo> getFrameInfos() {
		return frameInfos;
	}

	public byte[] getPixelData() {
		return pixelData;
	}

	public void setPixelData(byte[] pixelData) {
		this.pixelData = pixelData;
	}

	/** 세그먼트 개수 */
	public int getSegmentCount() {
		return segments.size();
	}

	/** 프레임 정보 개수 */
	public int getFrameInfoCount() {
		return frameInfos.size();
	}

	@Override
	public String toString() {
		// Size prints as columns x rows, that is, width x height.
		return String.format("Segmentation{type='%s', size=%dx%d, frames=%d, segments=%d}", segmentationType, columns,
				rows, numberOfFrames, segments.size());
	}
}
