package elbelor.dcm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.PDVInputStream;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.net.service.BasicCStoreSCP;
import org.dcm4che3.net.service.DicomServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QR 로 받은 DICOM 파일을 세션 디렉터리에 기록하는 C-STORE SCP.
 * <ul>
 *   <li>스트리밍: .part 파일에 DicomOutputStream 으로 바로 기록
 *   <li>완료된 뒤에만 .part 를 최종 이름으로 옮긴다
 *   <li>쓰는 동안 활동 시각을 갱신한다
 * </ul>
 */
public class SessionStoreScp extends BasicCStoreSCP {

    private static final Logger log = LoggerFactory.getLogger(SessionStoreScp.class);

    /** 기록 중인 임시 파일의 확장자. */
    static final String PART_EXT = ".part";

    /** UID 형식이 틀린 요청에 돌려주는 C-STORE-RSP 상태. */
    private static final int STATUS_BAD_IDENTIFIER = 0xA900; // -> 43264(10진수)
    private final File dir;
    /**
     * compound operations (contains then add, copy) lock the list itself, as in addOnce() and
     * getStoredFiles().
     */
    private final List<File> stored = Collections.synchronizedList(new ArrayList<>());

    /** 수신 활동 시각 — 파일을 쓰는 동안 갱신된다. */
    private final RetrieveWait.ActivityClock activity;

    public SessionStoreScp(File dir) {
        this(dir, new RetrieveWait.ActivityClock());
    }

    public SessionStoreScp(File dir, RetrieveWait.ActivityClock activity) {
        super("*"); // 모든 SOP Class 수용
        this.dir = dir;
        this.activity = activity;
    }

    /** 지금까지 저장한 파일 목록의 복사본(저장 순서). */
    public List<File> getStoredFiles() {
        synchronized (stored) { return new ArrayList<>(stored); }
    }

    /**
     * 수신한 인스턴스를 .part 파일로 쓰고, 끝나면 SOP Instance UID 이름으로 옮긴다.
     */
    protected void store(Association as, PresentationContext pc, Attributes rq, PDVInputStream data,
            Attributes rsp) throws IOException {
        String iuid = rq.getString(Tag.AffectedSOPInstanceUID);
        String cuid = rq.getString(Tag.AffectedSOPClassUID);

        // UID 를 파일 이름으로 쓰므로 형식부터 확인한다
        if (!isValidUid(iuid)) throw new DicomServiceException(STATUS_BAD_IDENTIFIER, "SOP Instance UID 형식 오류");

        File part = new File(dir, iuid + PART_EXT);
        File dst = new File(dir, iuid);
        // Touched before the file opens, so the idle timer restarts as soon as a store begins.
        activity.touch();
        try (DicomOutputStream out = new DicomOutputStream(part)) {
             out.writeFileMetaInformation(as.createFileMetaInformation(iuid, cuid, pc.getTransferSyntax()));
             // Wrapped so that a long transfer keeps counting as activity while bytes are written.
             data.copyTo(activity.wrap(out));
         } catch (IOException e) { deleteQuietly(part); throw new DicomServiceException(Status.ProcessingFailure, e); }

        try {
            // A resent instance with the same UID replaces the earlier file. addOnce() keeps the
            // list free of duplicates.
            Files.move(part.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        
        } catch (IOException e) {
            deleteQuietly(part);
            throw new DicomServiceException(Status.ProcessingFailure, e);
        }
        addOnce(stored, dst);
    }

    /**
     * 목록에 없을 때만 추가한다. 추가했으면 true.
     */
    static boolean addOnce(List<File> list, File f) {
        synchronized (list) {
            if (list.contains(f))
                return false;
            return list.add(f);
        }
    }

    public static boolean isValidUid(String uid) {
        // UIDs are limited to 64 characters.
        if (uid == null || uid.isEmpty() || uid.length() > 64)
            return false;
        if (uid.charAt(0) == '.' || uid.charAt(uid.length() - 1) == '.' || uid.contains(".."))
            return false;
        for (int i = 0; i < uid.length(); i++) {
            char c = uid.charAt(i);
            if (!(c == '.' || (c >= '0' && c <= '9')))
                return false;
        }
        return true;
    }

    /**
     * 디렉터리에 남은 .part 파일과 0 바이트 파일을 지운다.
     */
    public static void deleteIncomplete(File dir) {
        File[] files = (dir == null) ? null : dir.listFiles();
        if (files == null) return; for (File f : files) {
            // Zero-length files are removed even without the .part suffix. A failed delete is only
            // logged.
            if (f.isFile() && (f.getName().endsWith(PART_EXT) || f.length() == 0) && !f.delete()) {
                log.debug("[QR] 잘린 파일 삭제 실패: {}", f.getName());
        } }
    }

    private static void deleteQuietly(File f) {
        if (f.exists() &&!f.delete())
            log.debug("[QR] 임시 파일 삭제 실패: {}", f.getName());
       }
}
