package elbelor.dcm;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import elbelor.cmn.Global;
import elbelor.mod.UserModel;
import elbelor.stat.UsageStatistics;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.NoPresentationContextException;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C-MOVE SCU (Service Class User) 클래스
 * 
 * DICOM 표준의 C-MOVE 서비스를 사용하여 PACS 서버로부터 의료 영상을 조회하고 다운로드합니다.
 */
public class CMoveSCU {

	private final Device device;
	private final ApplicationEntity ae;
	private final Connection conn;

	protected Logger log = LoggerFactory.getLogger(getClass());

	String directoryToStore = ".";
	int nLocalPort = 0;  // local port to be used in storing
	/**
	 * Each move() call overwrites this field and stop() stops whatever it holds, so one instance
	 * serves one move at a time.
	 */
	private CStoreSCP storeSCP = null;  // 이 PC로 보내지는 영상을 받는 임시 C-STORE SCP (move()에서 생성되고, stop()에서 중지)

	/**
	 * CMoveSCU 생성자
	 * 
	 * @param callingAET 호출하는 Application Entity Title
	 * @param localport 로컬 수신 포트
	 * @param dirStore 파일을 저장할 디렉토리
	 */
	public CMoveSCU(String callingAET, int localport, String dirStore) {
		device = new Device("c-move-scu");
		ae = new ApplicationEntity(callingAET);
		conn = new Connection();

		device.addApplicationEntity(ae);
		device.addConnection(conn);
		ae.addConnection(conn);

		// Executor 설정
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "CMoveSCU-Exec");
			t.setDaemon(true);
			return t;
		});
		ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "CMoveSCU-Sched");
			t.setDaemon(true);
			return t;
		});
		setExecutor(executor);
		setScheduledExecutor(scheduledExecutor);

		this.directoryToStore = dirStore;
		this.nLocalPort = localport;
	}

	/**
	 * Executor를 설정합니다.
	 * 
	 * @param executor Executor 객체
	 */
	public void setExecutor(Executor executor) {
		device.setExecutor(executor);
	}

	/**
	 * ScheduledExecutor를 설정합니다.
	 * 
	 * @param executor ScheduledExecutorService 객체
	 */
	public void setScheduledExecutor(ScheduledExecutorService executor) {
		device.setScheduledExecutor(executor);
	}

	// PACS 가 수락한 전송문법 중 C-MOVE 요청에 쓸 것을 고른다: Implicit VR LE, 그다음 Explicit VR LE, 없으면 아무거나 하나.
	static String chooseMoveTransferSyntax(Set<String> accepted) {
		// A null or empty set means the PACS rejected the context, and move() then throws
		// NoPresentationContextException.
		if (accepted == null || accepted.isEmpty())
			return null;
		if (accepted.contains(UID.ImplicitVRLittleEndian))
			return UID.ImplicitVRLittleEndian;
		if (accepted.contains(UID.ExplicitVRLittleEndian))
			return UID.ExplicitVRLittleEndian;
		// The set's iteration order decides which syntax this fallback picks.
		return accepted.iterator().next(); // fallback: whatever it offered (unlikely)
	}

	// 기본값: 무응답 한도 120초, 취소 유예 10초
	static final long DEFAULT_IDLE_LIMIT_MS = 120_000;
	static final long DEFAULT_CANCEL_GRACE_MS = 10_000;

	/**
	 * PACS 서버로부터 이미지를 조회합니다.
	 * 
	 * @param calledAET 호출되는 Application Entity Title
	 * @param hostName 호스트 이름 또는 IP 주소
	 * @param port 포트 번호
	 * @param destinationAET 목적지 Application Entity Title
	 * @param request C-MOVE 요청 매개변수
	 * @return 조회 판정과 수신된 파일 목록
	 */
	public RetrieveResult move(String calledAET, String hostName, int port, String destinationAET,
			Attributes request) {
		return move(calledAET, hostName, port, destinationAET, request, RetrieveWait.Progress.NONE,
				DEFAULT_IDLE_LIMIT_MS, DEFAULT_CANCEL_GRACE_MS);
	}

	public RetrieveResult move(String calledAET, String hostName, int port, String destinationAET,
			Attributes request, RetrieveWait.Progress progress, long idleLimitMs, long cancelGraceMs) {

		// [DIMSE] C-MOVE 결과 요약을 한 줄로 남긴다 — 개별 수신 이벤트는 로그에 남기지 않는다.
		long startTime = System.currentTimeMillis();
		RetrieveOutcome.Stats stats = new RetrieveOutcome.Stats();
		RetrieveOutcome outcome = null;
		List<File> files = List.of();

		ExecutorService executorStoreSCP = null;
		ScheduledExecutorService scheduledExecutorStoreSCP = null;
		Association as = null;
		try {
            executorStoreSCP = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "CMoveSCU-StoreSCP-Exec");
				t.setDaemon(true);
				return t;
			});
            scheduledExecutorStoreSCP = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "CMoveSCU-StoreSCP-Sched");
				t.setDaemon(true);
				return t;
			});

			// 이전 수신이 남긴 미완료 파일 정리
			SessionStoreScp.deleteIncomplete(new File(directoryToStore));

			RetrieveWait.ActivityClock activity = new RetrieveWait.ActivityClock();
			storeSCP = new CStoreSCP(destinationAET, nLocalPort, directoryToStore);  // 목적지 AE, 수신 포트, 파일 저장위치
			storeSCP.setActivityClock(activity);                          // 수신 활동 시각 기록용
			storeSCP.setExecutor(executorStoreSCP);
			storeSCP.setScheduledExecutor(scheduledExecutorStoreSCP);
			try {
				// The receiver must already listen on nLocalPort before C-MOVE is sent, because
				// the PACS connects back to destinationAET during the move.
				storeSCP.start();
			} catch (Exception e) {
				// 수신 포트를 열지 못하면 영상을 받을 수 없으므로 C-MOVE 명령을 보내지 않는다.
				log.warn("[Net] C-MOVE 로컬 수신 포트 {} 열기 실패 — 명령 보내지 않음", nLocalPort, e);
				outcome = new RetrieveOutcome(RetrieveOutcome.Kind.SENT_NOT_RECEIVED, 0, -1, -1, -1,
						"local-port-busy");
				// Returning here still runs the finally block, which shuts down the receiver
				// executors and records statistics.
				return new RetrieveResult(outcome, files);
			}

			// Set connection timeouts
			conn.setConnectTimeout(10000);
			conn.setAcceptTimeout(10000);
			conn.setReleaseTimeout(5000);

			try {
				as = ae.connect(mkConnection(hostName, port), mkAARQ(calledAET)); // calledAET: 호출될 MOVE-SCP의 AE Title

				// This is set as soon as the association is up, before the transfer syntax check
				// can still fail.
				stats.connected = true;
				// Study Root MOVE 에 대해 합의된 전송문법 중 하나를 고른다
				String tsuid = chooseMoveTransferSyntax(as.getTransferSyntaxesFor(UID.StudyRootQueryRetrieveInformationModelMOVE));
				if (tsuid == null) {
					// PACS 가 Study Root MOVE 를 수락하지 않음
					throw new NoPresentationContextException(
							"PACS 가 C-MOVE(Study Root MOVE)를 받지 않습니다 — 프로토콜을 C-GET 으로 바꾸거나 PACS 설정 확인");
				}
			

			RetrieveWait wait = new RetrieveWait(as.nextMessageID(), stats, activity);
			// The idle limit counts from the moment the command is sent. The receiver also updates
			// this clock whenever data arrives.
			activity.touch(); // 대기 시작 시점 기록
			as.cmove(UID.StudyRootQueryRetrieveInformationModelMOVE, 0,
					request, tsuid, destinationAET, wait);
			// The local copy keeps the progress supplier tied to this call's receiver even if
			// stop() later nulls the field.
			CStoreSCP receiver = storeSCP;
			wait.await(as, progress, () -> receiver.getStoredFiles().size(), // 지금까지 수신된 파일 수
					idleLimitMs, cancelGraceMs);
			} catch (InterruptedException e) {
				stats.error = e;
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				log.error("[Net] C-MOVE 실패: {} - {}", calledAET, e.getMessage(), e);
				stats.error = e;
			}

			// Files are collected even after an error, so a partial receipt is still reported and
			// counted.
			files = storeSCP.getStoredFiles();
			stats.received = files.size();
			outcome = RetrieveOutcome.classify(RetrieveOutcome.Protocol.MOVE, stats);

			// [DIMSE] 조회 결과 요약 — 완료, 실패, 경고, 이 PC 수신 건수를 한 줄에 함께 남긴다.
			log.info("[DIMSE] C-MOVE 결과: {}@{}:{} 판정={} 상태={}, 완료={}, 실패={}, 경고={}, 이 PC 수신={} (목적지 AE={}, 수신 포트={}), 소요={}ms",
					calledAET, hostName, port, outcome.kind(),
					stats.status < 0 ? "없음" : String.format("0x%04X", stats.status & 0xFFFF),
					stats.completed, stats.failed, stats.warning, stats.received,
					destinationAET, nLocalPort,
					System.currentTimeMillis() - startTime);

			return new RetrieveResult(outcome, files);
		} finally {
			// The association is released before the receiver is aborted and its executors are
			// shut down.
			if (as != null) {
				try {
					as.release();
				} catch (Exception e) {
					log.debug("[Net] Association release 실패: {}", e.getMessage());
				}
			}
			if (storeSCP != null) {
				// 남은 수신 중단
				storeSCP.abortReceiving();
			}
			if (executorStoreSCP != null)
				executorStoreSCP.shutdownNow();
			if (scheduledExecutorStoreSCP != null)
				scheduledExecutorStoreSCP.shutdown();
			try {
				UserModel user = Global.getInstance().getLoginUsr();
				if (user != null) {
					long duration = System.currentTimeMillis() - startTime;
					Map<String, Object> metadata = new HashMap<>();
					metadata.put("called_aet", calledAET);
					metadata.put("host_name", hostName);
					metadata.put("port", port);
					metadata.put("destination_aet", destinationAET);
					// Success is true only for SUCCESS. A null outcome, when an exception came
					// before classification, is recorded as "ERROR".
					metadata.put("success", outcome != null && outcome.kind() == RetrieveOutcome.Kind.SUCCESS);
					metadata.put("result", outcome != null ? outcome.kind().name() : "ERROR");
					metadata.put("duration_ms", duration);
					if (stats.error != null) metadata.put("error_message", stats.error.getMessage());
					UsageStatistics.trackDICOMOperation(user, "mview",
							"c_move", metadata);
				}
			} catch (Exception statEx) {
				// 통계 기록 실패는 C-MOVE 결과에 영향을 주지 않는다
			}
		}
	}

	/**
	 * 수신용 C-STORE SCP 를 중지하고 연결과 Executor 들을 정리합니다.
	 */
	public void stop() {
		if (storeSCP != null)
			storeSCP.stop();
		if (device != null) {
			// 연결 바인딩 해제
			device.unbindConnections();

			// Executor 종료
			if (device.getExecutor() != null) {
				// The cast requires the executor to be an ExecutorService; a plain Executor passed
				// to setExecutor fails here with ClassCastException.
				ExecutorService executor = (ExecutorService) device.getExecutor();
				if (executor != null) { 
					executor.shutdownNow(); // 대기 작업 제거, 실행 중인 작업 인터럽트
				}
				setExecutor(null);
			}

			// Scheduled Executor 종료
			if (device.getScheduledExecutor() != null) {
				device.getScheduledExecutor().shutdown();
				setScheduledExecutor(null);
			}
		}

		storeSCP = null;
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
		// Only Study Root MOVE is offered, so a PACS that does not support it fails the tsuid
		// check below.
		aarq.addPresentationContext(new PresentationContext(1, UID.StudyRootQueryRetrieveInformationModelMOVE,
				UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian));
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
