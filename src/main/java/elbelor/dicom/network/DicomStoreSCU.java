/*
 * Sends DICOM objects to one remote node over dcm4che, one association per call. Each instance
 * builds a single local Device, application entity and Connection, backed by daemon executors.
 * setRemote must run before store or echo, since validateConfiguration throws otherwise.
 * store(File) reads the dataset and records its transfer syntax when the pixel data is
 * encapsulated, then delegates to store(Attributes). That method connects, picks a transfer
 * syntax, encodes the dataset in memory, sends a C-STORE, waits for the reply into lastStatus and
 * releases the association.
 */
package elbelor.dicom.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import elbelor.dcm.CStoreRspTracker;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.InputStreamDataWriter;
import org.dcm4che3.net.Priority;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomStoreSCU {

    private static final Logger log = LoggerFactory.getLogger(DicomStoreSCU.class);

    private final Device device;
    private final ApplicationEntity ae;
    /**
     * Local connection shared by every association this instance opens; applyTimeouts copies the
     * current timeout fields onto it before each connect.
     */
    private final Connection conn;
    private final ExecutorService executor;
    private final ScheduledExecutorService scheduledExecutor;

    private String remoteHost;
    /**
     * Default port, used until setRemote replaces it.
     */
    private int remotePort = 104;
    private String remoteAET;
    /**
     * Timeouts are in milliseconds and are read only by applyTimeouts, so a setter takes effect on
     * the next store or echo call.
     */
    private int connectionTimeout = 10000;
    private int acceptTimeout = 30000;
    private int responseTimeout = 60000;

    /**
     * -1 is the "no response yet" sentinel; the field is written from the DIMSE response callback
     * and read by the getters.
     */
    private volatile int lastStatus = -1;

    /**
     * Transfer syntax of the file being stored when its pixel data is encapsulated, else null.
     */
    private String sourceTransferSyntax;

    public DicomStoreSCU(String localAET) {
        if (localAET == null || localAET.isEmpty()) {
            throw new IllegalArgumentException("Local AE Title cannot be null or empty");
        }

        this.device = new Device("mview-store-scu");
        this.ae = new ApplicationEntity(localAET);
        device.addApplicationEntity(ae);

        this.conn = new Connection();
        device.addConnection(conn);
        ae.addConnection(conn);

        // Daemon threads so these pools do not by themselves keep the JVM running.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "DicomStoreSCU-Exec");
            t.setDaemon(true);
            return t;
        });

        this.scheduledExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DicomStoreSCU-Sched");
            t.setDaemon(true);
            return t;
        });

        // The device runs association I/O and timers on these executors, so both must be set
        // before any connect.
        device.setExecutor(executor);
        device.setScheduledExecutor(scheduledExecutor);

        log.debug("[Net] DicomStoreSCU 초기화 - Local AET: {}", localAET);
    }

    /**
     * Only host and AE title are checked; the port is stored as given.
     */
    public void setRemote(String host, int port, String aet) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("Remote host cannot be null or empty");
        }
        if (aet == null || aet.isEmpty()) {
            throw new IllegalArgumentException("Remote AE Title cannot be null or empty");
        }
        this.remoteHost = host;
        this.remotePort = port;
        this.remoteAET = aet;
        log.debug("[Net] Remote PACS 설정 - Host: {}:{}, AET: {}", host, port, aet);
    }

    public void setConnectionTimeout(int timeoutMs) {
        this.connectionTimeout = timeoutMs;
    }

    public void setAcceptTimeout(int timeoutMs) {
        this.acceptTimeout = timeoutMs;
    }

    public void setResponseTimeout(int timeoutMs) {
        this.responseTimeout = timeoutMs;
    }

    public boolean store(Attributes attrs) throws IOException, InterruptedException,
                                                  IncompatibleConnectionException, GeneralSecurityException {
        validateConfiguration();

        String sopClassUID = attrs.getString(Tag.SOPClassUID);
        String sopInstanceUID = attrs.getString(Tag.SOPInstanceUID);

        if (sopClassUID == null || sopInstanceUID == null) {
            throw new IllegalArgumentException("SOP Class UID and SOP Instance UID are required");
        }

        log.debug("[Net] C-STORE 시작 - SOP: {}, 목적지={}:{}/{}",
                sopInstanceUID, remoteHost, remotePort, remoteAET);

        // A fresh remote Connection describes the peer for this call only; the local conn is
        // reused.
        Connection remoteConn = new Connection();
        remoteConn.setHostname(remoteHost);
        remoteConn.setPort(remotePort);

        applyTimeouts();

        // createAssociateRequest reads sourceTransferSyntax, so a call coming from store(File)
        // with encapsulated pixel data proposes a second presentation context.
        AAssociateRQ rq = createAssociateRequest(sopClassUID);
        Association assoc = null;

        try {
            assoc = ae.connect(remoteConn, rq);
            log.debug("[Net] Association 연결 성공");

            return executeStore(assoc, attrs, sopClassUID, sopInstanceUID);

        } finally {
            // Release is attempted only on an association still ready for data transfer. A release
            // error is logged, not thrown, so it cannot replace the store result or an exception
            // from executeStore.
            if (assoc != null && assoc.isReadyForDataTransfer()) {
                try {
                    assoc.release();
                    log.debug("[Net] Association 해제 완료");
                } catch (Exception e) {
                    log.warn("[Net] Association 해제 중 오류: {}", e.getMessage());
                }
            }
        }
    }

    public boolean store(File file) throws IOException, InterruptedException,
                                            IncompatibleConnectionException, GeneralSecurityException {
        DicomInputStream dis = null;
        try {
            dis = new DicomInputStream(file);
            Attributes attrs = dis.readDataset();
            // Encapsulated (fragmented) pixel data is kept in the transfer syntax it was read in.
            // Only in that case is the source syntax remembered for negotiation.
            if (attrs.getValue(Tag.PixelData) instanceof Fragments) {
                sourceTransferSyntax = dis.getTransferSyntax();
            }
            return store(attrs);
        } finally {
            // Cleared in finally, even on failure, so a later direct store(Attributes) call does
            // not propose a stale syntax.
            sourceTransferSyntax = null;
            if (dis != null) {
                dis.close();
            }
        }
    }

    private AAssociateRQ createAssociateRequest(String sopClassUID) {
        AAssociateRQ rq = new AAssociateRQ();
        rq.setCalledAET(remoteAET);
        rq.setCallingAET(ae.getAETitle());

        // Context 1 offers both uncompressed little-endian syntaxes. Presentation context IDs must
        // be odd, so the optional compressed context takes ID 3.
        rq.addPresentationContext(new PresentationContext(
                1, sopClassUID,
                UID.ExplicitVRLittleEndian,
                UID.ImplicitVRLittleEndian
        ));
        if (sourceTransferSyntax != null) {
            rq.addPresentationContext(new PresentationContext(3, sopClassUID, sourceTransferSyntax));
        }

        log.debug("[Net] Association 요청 생성 - Called: {}, Calling: {}, SOP: {}",
                remoteAET, ae.getAETitle(), sopClassUID);

        return rq;
    }

    private boolean executeStore(Association assoc, Attributes attrs,
                                  String sopClassUID, String sopInstanceUID)
            throws IOException, InterruptedException {

        // Transfer syntaxes the peer accepted for this SOP class; null or empty leaves the
        // Explicit VR default in place.
        Set<String> acceptedTSSet = assoc.getTransferSyntaxesFor(sopClassUID);
        String negotiatedTS = UID.ExplicitVRLittleEndian; // 기본값

        // Preference order: Explicit VR, then Implicit VR, then whatever the set yields first. For
        // example, an accepted set of {Implicit VR} picks Implicit VR.
        if (acceptedTSSet != null && !acceptedTSSet.isEmpty()) {
            // Explicit VR Little Endian을 우선 선호
            if (acceptedTSSet.contains(UID.ExplicitVRLittleEndian)) {
                negotiatedTS = UID.ExplicitVRLittleEndian;
            } else if (acceptedTSSet.contains(UID.ImplicitVRLittleEndian)) {
                negotiatedTS = UID.ImplicitVRLittleEndian;
            } else {
                // 수락된 첫 번째 TS 사용
                negotiatedTS = acceptedTSSet.iterator().next();
            }
        }
        // Encapsulated data overrides that choice. If the peer rejected context 3, sending is
        // refused with an IOException rather than writing the fragments in a syntax they were not
        // encoded for.
        if (sourceTransferSyntax != null) {
            if (acceptedTSSet == null || !acceptedTSSet.contains(sourceTransferSyntax)) {
                throw new IOException("Transfer syntax " + sourceTransferSyntax
                        + " not accepted by " + remoteAET);
            }
            negotiatedTS = sourceTransferSyntax;
        }

        // The whole dataset is encoded into memory, so heap use grows with the object size. The
        // null file meta argument writes only the dataset, which is what a C-STORE carries.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DicomOutputStream dos = new DicomOutputStream(baos, negotiatedTS);
        dos.writeDataset(null, attrs);
        dos.close();
        byte[] data = baos.toByteArray();

        log.debug("[Net] DICOM 데이터 크기: {} bytes", data.length);

        // Reset before sending so a value left by an earlier call is never reported for this one.
        lastStatus = -1;

        // The handler is tied to the message ID assigned here, which cstore then uses for the
        // request.
        DimseRSPHandler rspHandler = new DimseRSPHandler(assoc.nextMessageID()) {
            @Override
            public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
                // A response without a Status element is stored as -1 and ends in the failure
                // branch.
                lastStatus = cmd.getInt(Tag.Status, -1);

                if (lastStatus == Status.Success) {
                    log.info("[DIMSE] C-STORE 성공 - 상대={}@{}:{}, SOP: {}",
                            remoteAET, remoteHost, remotePort, sopInstanceUID);
                } else if (isStored(lastStatus)) {
                    log.warn("[DIMSE] C-STORE 경고 응답(저장됨) - 상대={}@{}:{}, status=0x{}, comment: {}",
                            remoteAET, remoteHost, remotePort,
                            Integer.toHexString(lastStatus),
                            cmd.getString(Tag.ErrorComment, "-"));
                } else if (Status.isPending(lastStatus)) {
                    log.debug("[DIMSE] C-STORE 진행 중 - status=0x{}",
                            Integer.toHexString(lastStatus));
                } else {
                    String errorComment = cmd.getString(Tag.ErrorComment, "Unknown error");
                    log.error("[DIMSE] C-STORE 실패 - 상대={}@{}:{}, status=0x{}, comment: {}",
                            remoteAET, remoteHost, remotePort,
                            Integer.toHexString(lastStatus),
                            errorComment);
                }
            }
        };

        InputStreamDataWriter dataWriter = new InputStreamDataWriter(
                new ByteArrayInputStream(data)
        );

        // The bytes are already encoded in negotiatedTS, so the writer streams them unchanged
        // under that syntax.
        assoc.cstore(sopClassUID, sopInstanceUID, Priority.NORMAL,
                dataWriter, negotiatedTS, rspHandler);

        try {
            // Blocks until the outstanding request has been answered, so lastStatus below holds
            // this call's response. An interrupt is logged and rethrown; the caller's finally
            // still releases the association.
            assoc.waitForOutstandingRSP();
        } catch (InterruptedException e) {
            log.warn("[Net] C-STORE 응답 대기 중 인터럽트");
            throw e;
        }

        // True for success or a warning status, and false for a failure status or no response
        // (-1).
        return isStored(lastStatus);
    }

    /**
     * C-STORE DIMSE 상태가 "인스턴스 저장됨"을 의미하는지 판정.
     * 0x0000(완전 성공)이거나 CStoreRspTracker가 경고로 보는 상태이면 저장된 것으로 본다.
     */
    static boolean isStored(int status) {
        // The status >= 0 test keeps the -1 sentinel away from CStoreRspTracker. For example,
        // isStored(0) is true and isStored(-1) is false.
        return status == Status.Success || (status >= 0 && CStoreRspTracker.isWarning(status));
    }

    private void applyTimeouts() {
        // Applied to the shared local connection, so concurrent calls see whichever values were
        // set last.
        conn.setConnectTimeout(connectionTimeout);
        conn.setAcceptTimeout(acceptTimeout);
        conn.setResponseTimeout(responseTimeout);
    }

    private void validateConfiguration() {
        if (remoteHost == null || remoteHost.isEmpty()) {
            throw new IllegalStateException("Remote host not configured. Call setRemote() first.");
        }
        if (remoteAET == null || remoteAET.isEmpty()) {
            throw new IllegalStateException("Remote AE Title not configured. Call setRemote() first.");
        }
    }

    /**
     * Raw status of the most recent C-STORE response, or -1 if none has arrived since the last
     * store began.
     */
    public int getLastStatus() {
        return lastStatus;
    }

    public boolean wasLastStoreSuccessful() {
        return isStored(lastStatus);
    }

    /**
     * Verification with a single Implicit VR context. Every exception, including configuration
     * errors, is caught and logged, so callers only see true or false.
     */
    public boolean echo() {
        try {
            validateConfiguration();

            Connection remoteConn = new Connection();
            remoteConn.setHostname(remoteHost);
            remoteConn.setPort(remotePort);

            applyTimeouts();

            AAssociateRQ rq = new AAssociateRQ();
            rq.setCalledAET(remoteAET);
            rq.setCallingAET(ae.getAETitle());
            rq.addPresentationContext(new PresentationContext(
                    1, UID.Verification, UID.ImplicitVRLittleEndian
            ));

            Association assoc = null;
            try {
                assoc = ae.connect(remoteConn, rq);
                DimseRSP rsp = assoc.cecho(UID.Verification);
                // The first response must be read before its command set holds a status.
                rsp.next();
                int status = rsp.getCommand().getInt(Tag.Status, -1);
                if (status != Status.Success) {
                    // Printed as four hex digits, e.g. 0x0110 becomes "0110"; a missing status
                    // (-1) prints as FFFFFFFF.
                    log.warn("[Net] C-ECHO 응답 상태 {}", String.format("%04X", status));
                    return false;
                }
                return true;
            } finally {
                // Unlike store, release is attempted whenever an association exists, and a failure
                // is only traced.
                if (assoc != null) {
                    try { assoc.release(); } catch (Exception e) { log.trace("Association release 실패 (무시됨): {}", e.getMessage()); }
                }
            }
        } catch (Exception e) {
            log.error("[Net] C-ECHO 실패: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Each executor gets up to 5 seconds to finish before being forced down. An interrupt forces
     * both down in turn and re-sets the thread's interrupt flag for the caller.
     */
    public void shutdown() {
        log.debug("[Net] DicomStoreSCU 종료 중...");

        try {
            executor.shutdown();
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        try {
            scheduledExecutor.shutdown();
            if (!scheduledExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduledExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduledExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        log.debug("[Net] DicomStoreSCU 종료 완료");
    }

    public String getLocalAET() {
        return ae.getAETitle();
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getRemoteAET() {
        return remoteAET;
    }
}
