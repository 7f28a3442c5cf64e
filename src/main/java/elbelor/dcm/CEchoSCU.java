package elbelor.dcm;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import elbelor.cmn.Global;
import elbelor.mod.UserModel;
import elbelor.stat.UsageStatistics;

import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSP;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C-ECHO SCU (Service Class User) 클래스
 * 
 * PACS 서버와의 연결 상태를 확인하기 위해 C-ECHO 메시지를 전송합니다.
 */
public class CEchoSCU {

    final int CONNECT_TIMEOUT =   1000;  // ms
    static final int RESPONSE_TIMEOUT = 5000;   // ms

    private final Device device;
    private final ApplicationEntity ae;
    private final Connection conn;

		
		protected Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * CEchoSCU 생성자
     * 
     * @param callingAET 호출하는 Application Entity Title
     */
    public CEchoSCU(String callingAET) {
        device = new Device("c-echo-scu");
        ae = new ApplicationEntity(callingAET);
        conn = new Connection();
        
        // 타임아웃 설정
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		// Accept, response and release share the 5000 ms limit. The response timeout bounds the
		// wait for the C-ECHO-RSP.
		conn.setAcceptTimeout(RESPONSE_TIMEOUT);
		conn.setResponseTimeout(RESPONSE_TIMEOUT);
		conn.setReleaseTimeout(RESPONSE_TIMEOUT);

        device.addApplicationEntity(ae);
        device.addConnection(conn);
        // ae.connect uses this connection as the local end of every association.
        ae.addConnection(conn);
    }

    public void setExecutor(Executor executor) {
        device.setExecutor(executor);
    }

    public void setScheduledExecutor(ScheduledExecutorService executor) {
        device.setScheduledExecutor(executor);
    }

    /**
     * PACS 서버에 C-ECHO 메시지를 전송합니다.
     * 
     * @param calledAET 호출되는 Application Entity Title
     * @param hostName 호스트 이름 또는 IP 주소
     * @param port 포트 번호
     * @throws IOException 네트워크 오류 발생 시
     * @throws InterruptedException 인터럽트 발생 시
     * @throws GeneralSecurityException 보안 오류 발생 시
     * @throws IncompatibleConnectionException 연결 호환성 오류 발생 시
     */
    public void echo(String calledAET, String hostName, int port) 
            throws IOException, InterruptedException, GeneralSecurityException, IncompatibleConnectionException {

        // [DIMSE] 성공/실패와 무관하게 반드시 남기는 통신 결과 한 줄 — finally 에서 단 한 번만 기록한다.
        long startTime = System.currentTimeMillis();
        boolean success = false;
        String errorMessage = null;
        int echoStatus = -1; // DIMSE 응답 상태. -1: 아직 응답 없음/실패 전

        Association as = null;
        try {
            // 연결 및 C-ECHO 실행
            as = ae.connect(mkConnection(hostName, port), mkAARQ(calledAET));
            DimseRSP rsp = as.cecho();
            if (!rsp.next()) {
                throw new IOException("C-ECHO failed: no response");
            }

            // A response without a Status element reads as -1, so it is treated as a failure but
            // logged as "없음" rather than as a hex value.
            int status = rsp.getCommand().getInt(Tag.Status, -1);
            echoStatus = status;
            if (status != Status.Success) {
                // The mask keeps the message to four hex digits; a missing status of -1 prints as
                // FFFF.
                throw new IOException(String.format("C-ECHO failed: status %04X", status & 0xFFFF));
            }

            success = true;

            // A release failure after a good response is only logged, and the echo still counts as
            // a success.
            try {
                as.release();
            } catch (IOException e) {
                log.debug("[Net] C-ECHO Association release 실패: {}", e.getMessage());
            }
            as = null; // finally에서 중복 release 방지
        } catch (IOException | InterruptedException | GeneralSecurityException
                | IncompatibleConnectionException | RuntimeException e) {
            // This only records the reason and rethrows the same exception, so the finally block
            // logs "실패". RuntimeException is listed so unexpected errors also get a reason.
            errorMessage = e.getMessage();
            throw e;
        } finally {
            // This is reached only on a failure after connect. Release errors are swallowed so the
            // original exception still propagates.
            if (as != null) {
                try {
                    as.release();
                } catch (Exception e) {
                    log.debug("[Net] C-ECHO Association release 실패: {}", e.getMessage());
                }
            }
            // 성공이든 실패든 1건당 반드시 1줄 — 결과 확인의 기준
            log.info("[DIMSE] C-ECHO {}: 상대={}@{}:{}, 상태={}, 소요={}ms{}",
                success ? "성공" : "실패",
                calledAET, hostName, port,
                echoStatus >= 0 ? String.format("0x%04X", echoStatus & 0xFFFF) : "없음",
                System.currentTimeMillis() - startTime,
                errorMessage != null ? ", 사유=" + errorMessage : ""
            );
            // Statistics are recorded only while a user is logged in. The duration is measured
            // again here, so it can differ by a few ms from the log line.
            try {
                UserModel user = Global.getInstance().getLoginUsr();
                if (user != null) {
                    long duration = System.currentTimeMillis() - startTime;
                    Map<String, Object> metadata = new HashMap<>();
                    metadata.put("called_aet", calledAET);
                    metadata.put("host_name", hostName);
                    metadata.put("port", port);
                    metadata.put("success", success);
                    metadata.put("duration_ms", duration);
                    if (errorMessage != null) metadata.put("error_message", errorMessage);
                    UsageStatistics.trackDICOMOperation(user, "mview", "c_echo", metadata);
                }
            } catch (Exception statEx) {
                // 통계 기록 실패는 C-ECHO 결과에 영향을 주지 않는다
            }
        }
    }

    /**
     * Association Request를 생성합니다.
     * 
     * @param calledAET 호출되는 Application Entity Title
     * @return Association Request
     */
    private AAssociateRQ mkAARQ(String calledAET) {
        AAssociateRQ aarq = new AAssociateRQ();
        aarq.setCallingAET(ae.getAETitle());
        aarq.setCalledAET(calledAET);
        // There is one context, ID 1, for Verification. Implicit VR LE is offered first, then
        // Explicit VR LE.
        aarq.addPresentationContext(new PresentationContext(
                1, UID.Verification, UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian));
        return aarq;
    }

    /**
     * 네트워크 연결을 생성합니다.
     * 
     * @param hostName 호스트 이름 또는 IP 주소
     * @param port 포트 번호
     * @return Connection 객체
     */
    private Connection mkConnection(String hostName, int port) {
        return new Connection(null, hostName, port);
    }
}
