package elbelor.dicom.sr;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * source 이미지의 Frame of Reference UID를 확정한다.
 *
 * <ol>
 *   <li>source 이미지가 직접 가진 FoR UID를 우선 사용한다.</li>
 *   <li>없으면 study context의 다른 이미지에서 FoR를 차용한다.</li>
 *   <li>그래도 없고 ImagePositionPatient + ImageOrientationPatient가 있으면
 *       {@code StudyInstanceUID} 기반 UUID → {@code 2.25.}-OID로 결정적 합성한다.</li>
 *   <li>그 외에는 빈 Optional.</li>
 * </ol>
 */
public final class FrameOfReferenceUidResolver {

    private static final Logger log = LoggerFactory.getLogger(FrameOfReferenceUidResolver.class);

    /** UUID 합성 UID는 {@code "2.25."} OID 형식을 따른다. */
    private static final String UUID_OID_PREFIX = "2.25.";

    private FrameOfReferenceUidResolver() {
    }

    /**
     * study context 없이 source 이미지만으로 FoR UID를 확정한다.
     */
    public static Optional<String> resolve(Attributes sourceImage) {
        return resolve(sourceImage, Collections.emptyList());
    }

    /**
     * 전체 fallback: source → study context → 합성 → empty.
     */
    public static Optional<String> resolve(Attributes sourceImage, Iterable<Attributes> studyContext) {
        Objects.requireNonNull(sourceImage, "sourceImage");
        String srcFor = trimToNull(sourceImage.getString(Tag.FrameOfReferenceUID));
        if (srcFor != null) {
            return Optional.of(srcFor);
        }
        if (studyContext != null) {
            for (Attributes other : studyContext) {
                // The identity check skips the source image if the context also holds it, since it
                // was already checked. The first non-blank UID in iteration order wins.
                if (other != null && other != sourceImage) {
                    String otherFor = trimToNull(other.getString(Tag.FrameOfReferenceUID));
                    if (otherFor != null) {
                        log.debug("[SR] FrameOfReferenceUID를 study context에서 차용: {}", otherFor);
                        return Optional.of(otherFor);
                    }
                }
            }
        }
        // Synthesis needs both plane geometry and a StudyInstanceUID. Without either, the result
        // is empty.
        if (hasImagePlaneGeometry(sourceImage)) {
            String studyUid = trimToNull(sourceImage.getString(Tag.StudyInstanceUID));
            if (studyUid != null) {
                // The same StudyInstanceUID always yields the same UID, so images of one study
                // resolved separately agree.
                String synthesized = deterministicUid(studyUid);
                log.warn("[SR] deterministic FrameOfReferenceUID 합성: study={} (Web hydration navigation 제약 — REV6 §5.3): {}",
                        studyUid, synthesized);
                return Optional.of(synthesized);
            }
        }
        return Optional.empty();
    }

    private static boolean hasImagePlaneGeometry(Attributes img) {
        double[] ipp = img.getDoubles(Tag.ImagePositionPatient);
        double[] iop = img.getDoubles(Tag.ImageOrientationPatient);
        // Exactly 3 position and 6 orientation values are required. Absent values or any other
        // length count as no geometry.
        return ipp != null && ipp.length == 3 && iop != null && iop.length == 6;
    }

    /** StudyInstanceUID 기반 결정적 UUID → OID({@code 2.25.<decimal>}). */
    private static String deterministicUid(String studyInstanceUid) {
        // The "/FoR" suffix separates this name from the bare study UID, so the UUID differs from
        // one built on the study UID alone.
        byte[] name = (studyInstanceUid + "/FoR").getBytes(StandardCharsets.UTF_8);
        // nameUUIDFromBytes builds an MD5-based, version 3 UUID.
        UUID uuid = UUID.nameUUIDFromBytes(name);
        byte[] b = new byte[16];
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        // Writes both 64-bit halves big-endian into one 16-byte array.
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (msb >>> (56 - 8 * i));
            b[8 + i] = (byte) (lsb >>> (56 - 8 * i));
        }
        // 부호 없는 큰 정수로 변환해 10진 OID 구성요소로 쓴다.
        BigInteger value = new BigInteger(1, b);
        // Signum 1 keeps the value non-negative. At most 2^128-1 it has up to 39 digits, so the
        // UID is at most 44 characters, within the DICOM 64-character UID limit.
        return UUID_OID_PREFIX + value.toString();
    }

    /**
     * 값을 정규화한다 — 공백만 있거나 빈 값이면 null.
     */
    private static String trimToNull(String s) {
        if (s == null) return null;
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
