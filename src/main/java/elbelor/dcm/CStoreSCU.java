/*
 * Sends a list of local files to a remote DICOM storage peer with C-STORE, using dcm4che's
 * StoreSCU on a background daemon thread. send first drops entries that are not DICOM, counting
 * files that carry a DICM marker as corrupt. It then registers each readable file with StoreSCU so
 * presentation contexts can be proposed, opens the association and issues one request per file.
 * After that it waits for the C-STORE-RSPs and reconciles them per file into a CStoreSendResult.
 * cancel may run from another thread and works through the volatile cancelled flag and device
 * field, which send publishes and clears. Send exceptions are mapped to failure kinds by
 * inspecting the stack frames of the exception and its causes.
 */
package elbelor.dcm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.dcm.CStoreSendResult.FailureKind;
import elbelor.mod.UserModel;
import elbelor.stat.UsageStatistics;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.NoPresentationContextException;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.tool.storescu.StoreSCU;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance carries the state of one send at a time: main, the executors, device and cancelled
 * are all overwritten by each call to send.
 */
public class CStoreSCU {
	/**
	 * Called AE title of the storage peer, put into the association request as-is.
	 */
	private final String aet;
	private final String ip;
	private final String localaet;
	protected Logger log=LoggerFactory.getLogger(getClass());
	/**
	 * Created fresh by each send and handed to the Device. They are shut down at the end of that
	 * send, or with shutdownNow by reset.
	 */
	ExecutorService executorService = null;
	ScheduledExecutorService scheduledExecutorService = null;
	/**
	 * Remains set after a send finishes, so the next send calls reset on it before building a new
	 * one.
	 */
	StoreSCU main = null;
	private int port=-1;
	/**
	 * Set by cancel from any thread and read by both send loops and by reconcileResponses. It is
	 * cleared only at the very end of each send's worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Published only after the Device is fully configured and set back to null when send finishes.
	 * Outside that window, cancel just sets the flag and needsTranscode returns false.
	 */
	private volatile Device device;
	/**
	 * 130 s, which is 10 s longer than the 120 s response timeout set on the connection, so
	 * tracker waiting outlasts a per-request response timeout.
	 */
	static final long RSP_WAIT_MS = 130_000;
	
	/**
	 * localaet is read from Config once here, so a later configuration change does not affect an
	 * existing instance.
	 */
	public CStoreSCU(String aet, String ip, int port){
		this.aet=aet;
		this.ip =ip;
		this.port=port;
		// 소스 AE: mView/qrservice/localaet (기본값 "MP_VCAD")
		this.localaet=Config.getInstance().getString("mView/qrservice/localaet", "MP_VCAD");
	}
	
	/**
	 * 진행 중인 전송 중단(사용자 중지·취소).
	 * {@code device.listOpenAssociations()}로 열린 연결을 직접 찾아 {@code abort()}하고,
	 * 3초 안에 닫히지 않은 연결은 소켓까지 닫는다.
	 */
	public void cancel() {
		// The flag is set before the device check, so a cancel that arrives before the association
		// exists still stops the pre-read loop and keeps the association from being opened.
		cancelled = true;
		Device d = device;
		if (d == null) return;
		// The abort and cleanup run on a daemon thread, so the caller returns at once instead of
		// waiting up to about 3 s.
		Thread t = new Thread(() -> {
			// A snapshot of the associations open at the moment of cancel. Only these are waited
			// on and later force-closed; associations opened afterwards are left alone.
			var open = d.listOpenAssociations();
			for (Association as : open) {
				// 연결마다 별도 데몬 스레드에서 abort한다.
				Thread ab = new Thread(() -> {
					try {
						as.abort();
					} catch (RuntimeException e1) {
						log.debug("[Net] C-STORE 중단 중 연결 끊기 실패: {}", e1.getMessage());
					}
				}, "CStoreSCU-Abort");
				// Each abort gets its own daemon thread, so one abort that blocks cannot hold up
				// the others or the 3 s deadline.
				ab.setDaemon(true);
				ab.start();
			}
			// abort가 반영되기를 최대 3초 기다린 뒤, 아직 열려 있는 연결만 소켓을 닫아 정리한다.
			long deadline = System.currentTimeMillis() + 3000;
			// Polls every 100 ms until none of the snapshot associations is still listed as open,
			// or 3000 ms pass. For example, if aborts finish after 250 ms, the loop ends after
			// about three sleeps.
			while (System.currentTimeMillis() < deadline
					&& Arrays.stream(d.listOpenAssociations()).anyMatch(Arrays.asList(open)::contains)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Restores the interrupt status and stops waiting, which goes straight to the
					// forced socket close below.
					Thread.currentThread().interrupt();
					break;
				}
			}
			// The list is re-read here, so only snapshot associations that survived the wait have
			// their socket closed.
			for (Association as : d.listOpenAssociations()) {
				if (Arrays.asList(open).contains(as)) {
					try {
						log.warn("[Net] C-STORE 중단: 3초 안에 연결이 닫히지 않아 소켓을 닫음");
						as.getSocket().close();
					} catch (IOException | RuntimeException e) {
						log.debug("[Net] C-STORE 중단 중 소켓 닫기 실패: {}", e.getMessage());
					}
				}
			}
		}, "CStoreSCU-Cancel");
		t.setDaemon(true);
		t.start();
	}

	/** 사용자 중단 요청 여부. */
	boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Closes the previous StoreSCU and interrupts any executor tasks with shutdownNow, then drops
	 * the references so send builds a new set.
	 */
	public void reset() {
		if(main != null) {
			try {
				main.close();
			} catch (Exception e) {
				log.error("[Net] CStoreSCU reset 실패", e);
			}
		}
		if(executorService != null)executorService.shutdownNow();
		if(scheduledExecutorService != null)scheduledExecutorService.shutdownNow();
		
		main = null;
		executorService = null;
		scheduledExecutorService = null;
	}
	

	/**
	 * Returns immediately; all work runs on the daemon thread "C-StoreSCU". The listener may be
	 * null, and if given it receives exactly one end call per send.
	 */
	public void send(List<String> orgFileList, boolean deleteAfterSend, ICltFileSenderListener lsner) {
		// A copy, so the removeIf filtering below never changes the caller's list.
		final List<String> fileList = new ArrayList<String>(orgFileList);
		// An empty list still starts the worker thread, so a listener still receives beg(0) and
		// end.
		if (fileList.isEmpty()) log.warn("[Net] C-STORE 전송 대상 없음: 파일 목록이 비어 있음");
		Thread tr = new Thread(() -> {

			final long sendStartMs = System.currentTimeMillis();
			CStoreSendResult result = null;
			// 사전 읽기 단계에서 읽지 못한 파일의 인덱스 집합.
			final Set<Integer> unreadable = new HashSet<>();
			// Stays null until the StoreSCU setup. The catch arms in the send loop dereference it,
			// and they can only run after it has been assigned.
			CStoreRspTracker rspTracker = null;
			// 이전 인스턴스가 남아 있으면 정리한다.
			if(main != null)reset();
			// 전송용 단일 스레드 executor (데몬 스레드)
			executorService = Executors.newSingleThreadExecutor(r -> {
				// Daemon threads, so a stuck transfer cannot keep the JVM alive.
				Thread t = new Thread(r, "CStoreSCU-Exec");
				t.setDaemon(true);
				return t;
			});
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "CStoreSCU-Sched");
				t.setDaemon(true);
				return t;
			});
			// 진행 상황 추적을 위한 변수
			long totalBytes = 0;
			// Grows by a file's length only after main.send returns for that file. Byte progress
			// therefore counts issued requests, not confirmed stores.
			long currentBytes = 0;
			// A value of -1 means the pre-scan has not finished. The Throwable handler uses this
			// to choose a result total of 0.
			int nonDicomCount = -1;
			List<String> corrupt = new ArrayList<>();
			try {
				// DICOM 파일인지 미리 검사하여 DICOM 파일만 전송한다.
				DcmVtkLib vtk = new DcmVtkLib();
				int before = fileList.size();
                // Null paths are dropped. Files accepted by isDcmFile are kept. Every other file
                // is dropped, and those whose bytes 128–131 read DICM are also recorded as
                // corrupt.
                fileList.removeIf(filePath -> {
                	if (filePath == null) return true;
                	File f = new File(filePath);
                	if (vtk.isDcmFile(f)) return false;
                	// 'DICM' 표식은 있으나 읽히지 않는 파일은 손상 파일로 따로 집계한다.
                	if (hasDicmPrefix(f)) corrupt.add(filePath);
                	return true;
                });
				// Null and non-DICOM entries both land here. Example: 10 selected, 7 kept and 2
				// corrupt gives 10 - 7 - 2 = 1.
				nonDicomCount = before - fileList.size() - corrupt.size();

				///////////////////////////////////////////////////////////////////////////
                /// StoreSCU 설정
				Device device=new Device(localaet);
                // 연결을 만들기 위한 Connection 객체를 만든다.
				Connection conn=new Connection();
				// 연결 객체를 device 객체에 추가한다.
				device.addConnection(conn);
				// StoreSCU (SCU)
				ApplicationEntity ae=new ApplicationEntity(localaet);
                // device 에 Application 추가
				device.addApplicationEntity(ae);
                // SCU AE Title
				ae.setAETitle(localaet);
                // Connection 설정
				ae.addConnection(conn);

				// 무응답 PACS에 무한 대기하지 않도록 연결 타임아웃을 명시한다.
				conn.setConnectTimeout(30000);
				// All values are milliseconds: connect 30 s, request 60 s, accept and release 10
				// s, response and retrieve 120 s, abort 5 s.
				conn.setRequestTimeout(60000);
				conn.setAcceptTimeout(10000);
				conn.setReleaseTimeout(10000);
				conn.setResponseTimeout(120000);
				conn.setAbortTimeout(5000);
				conn.setRetrieveTimeout(120000);
				log.debug("[Net] C-STORE 연결 타임아웃 설정 완료: connect=30s, request=60s, response=120s");

				// StoreSCU 초기화
                main=new StoreSCU(ae);
                // C-STORE-RSP 상태를 파일별로 추적하는 응답 핸들러 팩토리
                rspTracker = new CStoreRspTracker();
                // Every C-STORE-RSP is routed through the tracker and recorded per file.
                // reconcileResponses later reads these statuses after the send loop.
                main.setRspHandlerFactory(rspTracker);
				// AAssociateRQ, Connection 설정하기 (PACS와의 연결 설정 부분)
				AAssociateRQ rq = main.getAAssociateRQ();
                Connection remote = main.getRemoteConnection();
                // QR-SCP AETitle
                rq.setCalledAET(aet);
                // QR-SCP IP address
				remote.setHostname(ip);
				// QR-SCP Port
                remote.setPort(port);

                // Executor 설정
                main.setAttributes(new Attributes());
                // The association's background work runs on these single-thread executors, which
                // send shuts down in its finally block.
                device.setExecutor(executorService);
                device.setScheduledExecutor(scheduledExecutorService);
                // The device is published only here, after configuration, so cancel and
                // needsTranscode never see a half-built device.
                this.device = device;
                
                // 여기서 총 전송량 계산
                for (String path : fileList) {
                    File file = new File(path);
                    // A path that no longer exists adds 0 bytes. totalBytes can therefore be 0
                    // even with files present, and byte progress is then skipped.
                    if (file.exists()) totalBytes += file.length();
                }
                log.debug("[Net] C-STORE 전송 대상: {} bytes ({} 파일)", totalBytes, fileList.size());

				// 집계 기준: 전송 대상 DICOM 파일 + 손상 파일
				result = new CStoreSendResult(fileList.size() + corrupt.size());
				// Each corrupt file is recorded as a FILE_READ failure immediately, so the result
				// total of DICOM plus corrupt files can be fully accounted for.
				for (String c : corrupt) {
					log.warn("[Net] C-STORE 보내지 않음 — DICOM 표식은 있으나 끝까지 읽히지 않음(잘림·손상): {}", new File(c).getName());
					result.addFailure(FailureKind.FILE_READ, null);
				}
				// The listener's total counts only the files that will be sent; corrupt files are
				// reported only through the result.
				if (lsner != null) lsner.beg(fileList.size());

				try {
                    // With no sendable file, no association is opened. The result then holds only
                    // the corrupt-file failures.
                    if (fileList.isEmpty()) {
                        log.warn("[Net] C-STORE 전송 대상 없음: 선택 {}개가 모두 DICOM 이 아님 — 연결하지 않음", nonDicomCount);
                    } else if (main != null) {
                        // 파일 읽기
                        for (int n=0; n<fileList.size() && !cancelled; n++ ) {
                            // Open 전에 파일을 StoreSCU에 등록한다.
                            File fileDCM = new File(fileList.get(n));
                            // This first pass reads each file completely and registers it with
                            // addFile before open, so StoreSCU can propose presentation contexts
                            // for it. The writer discards everything written to it.
                            try (DicomInputStream din = new DicomInputStream(fileDCM);
                                 BufferedWriter writer = new BufferedWriter(Writer.nullWriter())) {
                                // - The File might contain meta information followed by an data set without the DICM prefix
                                Attributes fmi = din.readFileMetaInformation();
                                Attributes ds;
                                // When there is no file meta group, fmiOf builds one from the
                                // dataset's SOP UIDs and the transfer syntax the stream detected.
                                if (fmi==null) {
                                    // - Missing FMI
                                    ds = din.readDataset();
                                    fmi = fmiOf(ds, din.getTransferSyntax());
                                } else {
                                    // - 일반적인 경우
                                    String iuid = fmi.getString(Tag.MediaStorageSOPInstanceUID);
                                    ds = din.readDataset();
                                    // Falls back to the dataset's SOPInstanceUID and writes it
                                    // into the meta group passed to addFile.
                                    if(iuid==null) {
                                        // - Missing SOP-Instance UID
                                        iuid = ds.getString(Tag.SOPInstanceUID);
                                        fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
                                    }
                                }
                                long endFmi = din.getPosition();
                                main.addFile(writer, fileDCM, endFmi, fmi, ds);
                            }
                            catch (IOException e) {
                                // 파일 읽기 에러 (파일이 존재하지 않거나, 권한 문제, 디스크 문제 등)
                                log.error("[Net] DICOM 파일 읽기 I/O 오류: {} - {}", new File(fileList.get(n)).getName(), e.getClass().getSimpleName());
                                log.debug("[Net] DICOM 파일 읽기 I/O 오류 상세", PathMaskedThrowable.of(e));
                                // A file that fails here stays in fileList and is still attempted
                                // in the send loop. Its index in unreadable later steers the
                                // classification of that failure.
                                if (lsner != null)lsner.error(n+1, fileList.size(), "File I/O error: " + e.getClass().getSimpleName());
                                unreadable.add(n);
                            }
                            catch (IllegalArgumentException e) {
                                // 잘못된 DICOM 구조
                                log.error("[DICOM] 파일 파싱 실패 (잘못된 구조): {} - {}", new File(fileList.get(n)).getName(), e.getMessage());
                                if (lsner != null)lsner.error(n+1, fileList.size(), "Invalid DICOM: " + e.getMessage());
                                unreadable.add(n);
                            }
                            catch (Exception | Error e) {
                                // DICOM 파일 읽기 중 예상치 못한 오류
                                log.error("[DICOM] 파일 처리 중 예상치 못한 오류: {} - {}", new File(fileList.get(n)).getName(), e.getClass().getSimpleName());
                                log.debug("[DICOM] 파일 처리 중 예상치 못한 오류 상세", PathMaskedThrowable.of(e));
                                if (lsner != null) lsner.error(n+1, fileList.size(), "Unexpected error: " + e.getClass().getSimpleName());
                                unreadable.add(n);
							}
						}

                        // 연결 전에 사용자가 중단하면 모든 파일을 CANCELLED로 집계하고 연결하지 않는다.
                        if (cancelled) {
                            // A cancel during pre-read counts every DICOM file as CANCELLED.
                            // Together with the corrupt failures already recorded, this matches
                            // the result total.
                            for (int k = 0; k < fileList.size(); k++) result.addFailure(FailureKind.CANCELLED, null);
                            // Caught below before the generic Exception arm, so this path is not
                            // reported as fatal and the association is never opened.
                            throw new CancelledBeforeOpen();
                        }

                        // connect
						main.open();
                        
                        // 파일 전송
                        int successCount=0, failureCount=0;
                        boolean networkFailed = false;
                        List<String> failedFiles = new ArrayList<>();
                        // 요청을 보낸 파일 목록 — 전송 후 응답 대조의 기준이다.
                        List<SentFile> sent = new ArrayList<>();
                        
						// One request per file, in list order. Each failure is handled per file,
						// so the loop moves on to the next file.
						for (int n=0; n<fileList.size(); n++) {
                            // Checked before each file. The remaining files, including the current
                            // one, are counted as CANCELLED so the totals still add up.
                            if (cancelled) {
                                // 남은 파일을 CANCELLED로 채워 총계를 맞춘다.
                                for (int k = n; k < fileList.size(); k++)result.addFailure(FailureKind.CANCELLED, null);
                                log.info("[Net] C-STORE 사용자 중단 — 남은 {}개 보내지 않음", fileList.size() - n);
                                break;
                            }
                    		
                    		File fileDCM = new File(fileList.get(n));
                    		String filename = fileDCM.getName();
                    		String cuid = null;
                    		// These two flags are captured per file and later fed to
                    		// classifySendFailure if the send throws.
                    		boolean needsTranscode = false;
                    		// 실패 분류용: 전송 요청을 시작했는지 여부
                    		boolean requestStarted = false;
                            
                            // 파일 읽기
                            try (DicomInputStream din = new DicomInputStream(fileDCM) ) {
                                // - The File might contain meta information followed by an data set without the DICM prefix
                                Attributes fmi = din.readFileMetaInformation();
                                // Read before any dataset parsing, so this is the offset right
                                // after the meta group, from which StoreSCU streams the dataset.
                                long endFmi = din.getPosition();
                                String iuid;
                                String ts;
                                if (fmi==null) {
                                    // - Missing FMI
                                    Attributes attrs = din.readDatasetUntilPixelData();
                                    cuid = attrs.getString(Tag.SOPClassUID);
                                    iuid = attrs.getString(Tag.SOPInstanceUID);
                                    ts   = din.getTransferSyntax();
                                } else {
                                    // - 일반적인 경우
                                    cuid = fmi.getString(Tag.MediaStorageSOPClassUID);
                                    iuid = fmi.getString(Tag.MediaStorageSOPInstanceUID);
                                    if(iuid==null) {
                                        // - Missing SOP-Instance UID
                                        Attributes attrs = din.readDatasetUntilPixelData();
                                        iuid = attrs.getString(Tag.SOPInstanceUID);
                                    }
                                    ts   = fmi.getString(Tag.TransferSyntaxUID);
                                }
                                // Evaluated after open, because the decision depends on the
                                // transfer syntaxes the peer accepted on the open associations.
                                needsTranscode = needsTranscode(cuid, ts);
                                // 전송
                                long startTime = System.currentTimeMillis();
                                // Set just before send. An IOException thrown from inside send is
                                // then not treated as a pre-request read failure, unless it is a
                                // FileNotFoundException.
                                requestStarted = true;
                                // Returns once the request is handed off. The response arrives
                                // asynchronously at the tracker and is only checked in
                                // reconcileResponses.
                                main.send(fileDCM, endFmi, cuid, iuid, ts);
                                long elapsed = System.currentTimeMillis() - startTime;
                                currentBytes += fileDCM.length();
                                // Only files whose send returned normally are listed. Each failure
                                // arm discards its file from the tracker, so no file is counted
                                // both as a failure and in reconciliation.
                                sent.add(new SentFile(n, fileDCM, filename, cuid));

                                log.debug("[Net] C-STORE [{}/{}] 요청 전송: {} ({} bytes, {}ms) SOP={}", n+1, fileList.size(), filename, fileDCM.length(), elapsed, iuid);
                                
                                // 파일 단위 진행 상황 통지
                                if (lsner != null) {
                                    lsner.process(n+1, fileList.size());
                                    // Byte progress is skipped when totalBytes is 0, so listeners
                                    // never divide by zero.
                                    if (totalBytes > 0) {
                                        lsner.processBytes(currentBytes, totalBytes, n+1, fileList.size());
                                    }
                                }
                            } 
							catch (SocketTimeoutException e) {
                                // This local count is replaced by the result's count after
                                // reconciliation.
                                failureCount++;
                                // 이 파일은 응답 추적에서 제거한다.
                                rspTracker.discard(fileDCM);
                                failedFiles.add(filename);
                                log.error("[Net] C-STORE [{}/{}] 타임아웃: {} - 서버 응답 없음", n+1, fileList.size(), filename, e);
                                if (lsner != null)lsner.error(n+1, fileList.size(), "Network timeout: " + e.getMessage());
                                // 사용자 중단 중이면 CANCELLED, 아니면 TIMEOUT으로 분류한다.
                                result.addFailure(cancelled ? FailureKind.CANCELLED : FailureKind.TIMEOUT, cuid);
                                // Only a timeout that is not a cancel marks the network as failed.
                                // The flag makes unanswered requests count as NETWORK instead of
                                // NO_RESPONSE.
                                networkFailed |= !cancelled;
                            }
	    					catch (NoPresentationContextException e) {
	    						// The kind depends on the exception message and on whether this
	    						// file's pre-read failed.
	    						FailureKind kind = CStoreSendResult.classifyNoPresentationContext(e.getMessage(), unreadable.contains(n));
	    						failureCount++;
	    						rspTracker.discard(fileDCM);
	    						failedFiles.add(filename);
	    						log.warn("[Net] C-STORE [{}/{}] Presentation Context 없음({}): {} - SOP Class={} ({}) - {}",
	    								n+1, fileList.size(), kind, filename, CStoreSendResult.sopClassName(cuid), cuid, e.getMessage());
	    				        if (lsner != null)lsner.error(n+1, fileList.size(), kind + ": " + CStoreSendResult.sopClassName(cuid));
	    				        result.addFailure(kind, cuid);
	    					}
			    			catch (IOException e) {
			    				failureCount++;
			    				rspTracker.discard(fileDCM);
			    				failedFiles.add(filename);
			    				// Falls back to NETWORK when no more specific cause is found.
			    				FailureKind kind = classifySendFailure(e, requestStarted, needsTranscode,
			    						unreadable.contains(n), cancelled, FailureKind.NETWORK);
			    				log.error("[Net] C-STORE [{}/{}] I/O 오류({}): {} - {}", n+1, fileList.size(),
			    						kind, filename, e.getClass().getSimpleName());
			    				log.debug("[Net] C-STORE I/O 오류 상세", PathMaskedThrowable.of(e));
			    				if (lsner != null) lsner.error(n+1, fileList.size(),
			    						(kind == FailureKind.NETWORK ? "Network I/O error: " : kind + ": ") + e.getClass().getSimpleName());
			    				result.addFailure(kind, cuid);
			    				// networkFailed is raised only when the final kind is NETWORK. A
			    				// FILE_READ or TRANSCODE outcome leaves it unchanged.
			    				if (kind == FailureKind.NETWORK) networkFailed = true;
			    			}
			    			catch (IllegalArgumentException e) {
			    				failureCount++;
			    				rspTracker.discard(fileDCM);
			    				failedFiles.add(filename);
			    				log.error("[Net] C-STORE [{}/{}] 프로토콜 오류: {} - {}", n+1, fileList.size(), filename, e.getMessage());
			    				if (lsner != null) lsner.error(n+1, fileList.size(), "DICOM protocol error: " + e.getMessage());
			    				// Same classification with PROTOCOL as the fallback. This arm
			    				// never sets networkFailed.
			    				result.addFailure(
			    						classifySendFailure(e, requestStarted, needsTranscode, unreadable.contains(n), cancelled, FailureKind.PROTOCOL),
			    						cuid);
			    			}
			    			catch (Exception | Error e) {
			    				failureCount++;
			    				rspTracker.discard(fileDCM);
			    				failedFiles.add(filename);
			    				// 한 파일의 예상치 못한 오류가 나머지 파일 전송을 중단시키지 않도록 다음 파일로 진행한다.
			    				log.error("[Net] C-STORE [{}/{}] 예상치 못한 오류: {} - {}", n+1, fileList.size(), filename, e.getClass().getSimpleName());
			    				log.debug("[Net] C-STORE 예상치 못한 오류 상세", PathMaskedThrowable.of(e));
			    				if (lsner != null) lsner.error(n+1, fileList.size(), "Unexpected error: " + e.getClass().getSimpleName());
			    				// Passes false for unreadable, so a failed pre-read alone does not
			    				// turn an unexpected error into FILE_READ.
			    				result.addFailure(
			    						classifySendFailure(e, requestStarted, needsTranscode, false, cancelled, FailureKind.UNEXPECTED),
			    						cuid);
			    			}
                        }

                        // Waits for the outstanding responses and adds one success or failure per
                        // entry in sent, completing the result's counts.
                        reconcileResponses(rspTracker, sent, result, fileList.size(), lsner, networkFailed, cancelled);
                        // Taken from the result, which also covers corrupt, cancelled, pre-send
                        // and server-status failures, unlike the loop's local counters.
                        successCount = result.getSuccessCount();
                        failureCount = result.getFailureCount();

                        // 전송 파일별 최종 분류를 반영해 실패 파일 목록을 보완한다(서버 실패·미도착도 목록에 포함).
                        for (SentFile sf : sent) {
                            // Adds files whose tracked outcome is anything but STORED. Files that
                            // failed during sending are not in sent, so they are not listed twice.
                            if (rspTracker.outcomeOf(sf.file()) != CStoreRspTracker.Outcome.STORED) failedFiles.add(sf.name());
                        }

                        log.info("[Net] C-STORE 전송 결과: 전체={}, 성공={}, 실패={}", fileList.size(), successCount, failureCount);
                        
                        // 실패한 파일 목록 로깅
                        if (!failedFiles.isEmpty()) {
                            log.warn("[Net] C-STORE 전송 실패 파일: {}", String.join(", ", failedFiles));
                        }
                        
                        // 최종 진행 상황 로깅
                        log.info("[Net] C-STORE 전송 바이트: {} / {} ({}%)", 
                            currentBytes, totalBytes, 
                            totalBytes > 0 ? (currentBytes * 100 / totalBytes) : 0);
                        
				        //////////////////////////////////////////////////////////////////////////////////////////
				        /// 사용자 활동 추적 - C-STORE (mView)
						try {
				            // Statistics are recorded only when a user is logged in, and any
				            // failure here is swallowed.
				            UserModel user = Global.getInstance().getLoginUsr();
				            if (user != null) {
				                Map<String, Object> metadata = new HashMap<>();
				                metadata.put("target_aet", aet);
				                metadata.put("target_ip", ip);
				                metadata.put("target_port", port);
				                metadata.put("total_files", fileList.size());
				                metadata.put("success_count", successCount);
				                metadata.put("failure_count", failureCount);
				                metadata.put("total_bytes", totalBytes);
				                metadata.put("sent_bytes", currentBytes);
				                // For example, 8 successes out of 10 files gives 80.0. An empty
				                // list gives 0.0, which avoids division by zero.
				                metadata.put("success_rate", !fileList.isEmpty() ? successCount * 100.0 / fileList.size() : 0.0);
				                
				                UsageStatistics.trackDICOMOperation(user, "mview", "c_store_send", metadata);
				            }
				        } catch (Exception e) {
				            // 통계 기록 실패는 메인 동작에 영향을 주지 않도록 예외 처리
				        }
                    }
                    else {
                        // The fatal codes separate the paths: 4 here, 2 for an exception in the
                        // send stage, and 3 for a throwable escaping setup.
                        result.setFatal(4, "StoreSCU instance is null");
                    }
                } 
                catch (CancelledBeforeOpen e) {
                	log.info("[Net] C-STORE 사용자 중단 — 연결 전");
                }
                catch (Exception e) {
                	// Fatal, yet the failures already added to result are kept.
                	result.setFatal(2, e.getLocalizedMessage());
                	log.error("[Net] C-STORE 파일 전송 실패", e);
                }
                finally {
					try {
						// Closes the association resources on every path, including after a cancel
						// or an exception.
						if(main != null)main.close();
					} catch (Exception e) {
						log.error("[Net] StoreSCU close 실패", e);
					}
                }
            }
            catch (Throwable e) {
                // 예외 시에도 결과를 만들어 리스너 호출을 보장한다.
                if (result == null) {
                	// If the pre-scan never finished, the total is 0. Otherwise it is DICOM plus
                	// corrupt files, with the corrupt failures recorded again in this new result.
                	result = new CStoreSendResult(nonDicomCount < 0 ? 0 : fileList.size() + corrupt.size());
                	// 손상 파일 실패도 함께 집계한다.
                	for (int k = 0; k < corrupt.size(); k++) result.addFailure(FailureKind.FILE_READ, null);
                }
                result.setFatal(3, e.getLocalizedMessage());
                log.error("[Net] StoreSCU 예외: {}", e.getMessage(), e);
			
            }
            finally {
            	// executor 정리
                if(executorService != null)executorService.shutdown();
                // A plain shutdown, which lets queued tasks finish instead of interrupting them.
                if(scheduledExecutorService != null)scheduledExecutorService.shutdown();
                // Deletes only the filtered list, so non-DICOM and corrupt files are never
                // deleted. It runs whether or not the send succeeded.
                if (deleteAfterSend) removeAllFiles(fileList);
            }
            // 예외 경로에서도 반드시 리스너 호출을 보장한다.
            if (result == null) result = new CStoreSendResult(fileList.size() + corrupt.size());
            // A cancel at any stage marks the result, even if every file was already stored.
            if (cancelled) result.markCancelled();
            // Cleared once this send has taken it, so a later send on this instance runs.
            cancelled = false;
            // From here on, cancel has no device to abort and only sets the flag.
            this.device = null;
            log.info("[DIMSE] C-STORE 전송 판정: 상대={}@{}:{}, 소요={}ms, {}",
            		aet, ip, port, System.currentTimeMillis() - sendStartMs, result);
            // end is called once, from the worker thread, after executors are shut down and files
            // are deleted.
            if (lsner != null) lsner.end(result);
        }, "C-StoreSCU");
        tr.setDaemon(true);
        tr.start();
	}

	/**
	 * Each path is deleted independently. A failure is logged and the loop continues, and paths
	 * that are already gone are skipped without error.
	 */
	private void removeAllFiles(List<String> ls) {
        for (String s : ls) {
            Path path = Paths.get(s);
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
            	log.error("[Net] 전송 후 파일 삭제 실패", e);
            }
        }
    }
    
	/**
	 * C-STORE 전송의 진행 상황, 오류, 완료 콜백.
	 */
	public interface ICltFileSenderListener {
		/**
		 * All callbacks run on the worker thread. File indexes passed to process and error are
		 * 1-based.
		 */
		void beg(int totalFiles);
		void process(int currentFile, int totalFiles);
		/** 용량 기반 진행률 갱신용 (기본구현은 파일 단위 process 위임). */
		default void processBytes(long currentBytes, long totalBytes, int currentFile, int totalFiles) {
			// Implementers that ignore byte progress get it as plain file progress.
			process(currentFile, totalFiles);
		}
		void error(int currentFile, int totalFiles, String message);
		void end(CStoreSendResult result);
	}

	/** 사용자 중단으로 연결 자체를 하지 않고 건너뛴 경로(집계 경로 분리용 제어 예외). */
	private static final class CancelledBeforeOpen extends Exception {
		/**
		 * Suppression and the stack trace are disabled, so this control-flow exception is cheap to
		 * create.
		 */
		CancelledBeforeOpen() { super(null, null, false, false); }
	}

	/** 파일의 128번째 바이트부터 'DICM' 표식이 있는지 확인한다. */
	static boolean hasDicmPrefix(File f) {
		try (InputStream in = new FileInputStream(f)) {
			// Reads the 128-byte preamble plus the 4 marker bytes. Files shorter than 132 bytes or
			// unreadable files return false.
			byte[] head = in.readNBytes(132);
			return head.length == 132 && head[128] == 'D' && head[129] == 'I' && head[130] == 'C' && head[131] == 'M';
		} catch (IOException e) {
			return false;
		}
	}

	/** 요청을 보낸 파일 식별. 응답 추적(C-STORE-RSP) 대조에 쓰인다. */
	record SentFile(int index, File file, String name, String sopClassUid) {}

	/** 파일 읽기 계열 클래스 프레임인지 판정한다. */
	private static boolean isFileReadFrame(String className) {
		// Exact or nested class names are used for the java.io and DICOM stream classes. Whole
		// packages are used for the NIO filesystem classes.
		return isClassOrNested(className, "java.io.FileInputStream")
				|| isClassOrNested(className, "java.io.RandomAccessFile")
				|| isClassOrNested(className, "org.dcm4che3.io.DicomInputStream")
				|| isClassOrNested(className, "sun.nio.ch.FileChannelImpl")
				|| isClassOrNested(className, "javax.imageio.stream.FileImageInputStream")
				|| className.startsWith("sun.nio.fs.")
				|| className.startsWith("java.nio.file.");
	}

	/**
	 * Matches by package prefix, so any frame from these image I/O or codec packages counts as a
	 * decoder frame.
	 */
	private static boolean isDecoderFrame(String className) {
		return className.startsWith("org.dcm4che3.imageio.")
				|| className.startsWith("javax.imageio.")
				|| className.startsWith("com.sun.imageio.")
				|| className.startsWith("org.dcm4che3.opencv.");
	}
    
    /**
     * 수신한 C-STORE-RSP를 전송 파일별로 대조해 결과를 분류한다.
     * 저장됨(경고 포함)은 성공, 서버 실패 응답은 SERVER_STATUS, 응답이 없으면
     * 중단 시 CANCELLED, 네트워크 장애 시 NETWORK, 그 외 NO_RESPONSE로 집계한다.
     */
    void reconcileResponses(CStoreRspTracker tracker, List<SentFile> sent,
                                    CStoreSendResult result, int total, ICltFileSenderListener lsner, boolean networkFailed) {
        // Passes false, although the instance's cancelled flag is still ORed in by the overload it
        // calls.
        reconcileResponses(tracker, sent, result, total, lsner, networkFailed, false);
    }

    void reconcileResponses(CStoreRspTracker tracker, List<SentFile> sent,
                                    CStoreSendResult result, int total, ICltFileSenderListener lsner,
                                    boolean networkFailed, boolean cancelled) {
        // 남은 응답을 상한 시간까지 기다린다.
        try {
            // Blocks for at most RSP_WAIT_MS. Files still without a response are then handled in
            // the NO_RESPONSE arm below.
            if (!tracker.awaitAll(RSP_WAIT_MS)) log.warn("[Net] C-STORE 응답 대기 상한({}ms) 초과 — 남은 {}개는 응답 없음으로 판정", RSP_WAIT_MS, tracker.pendingCount());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("[Net] C-STORE 응답 대기 중단 — 받지 못한 응답은 응답 없음으로 판정");
        }
        // A cancel that arrives during the wait also turns unanswered files into CANCELLED.
        cancelled |= this.cancelled;   // 대기 중에 들어온 사용자 중단도 반영한다
        for (SentFile sf : sent) {
            Integer status = tracker.statusOf(sf.file());
            // The default arm adds neither a success nor a failure for any other outcome.
            switch (CStoreRspTracker.classify(status)) {
                case STORED -> {
                    result.addSuccess();
                    // The null check comes first, so isWarning is never given a null status.
                    if (status != null && CStoreRspTracker.isWarning(status))
                        log.warn("[Net] C-STORE [{}/{}] 경고 응답({}) — 저장됨: {}", sf.index()+1, total, CStoreRspTracker.statusText(status), sf.name());
                }
                case FAILED -> {
                    String code = CStoreRspTracker.statusText(status);
                    result.addFailure(FailureKind.SERVER_STATUS, code);
                    log.warn("[Net] C-STORE [{}/{}] 서버 실패 응답({}): {} - SOP Class={}, Error Comment={}",
                            sf.index()+1, total, code, sf.name(), CStoreSendResult.sopClassName(sf.sopClassUid()), tracker.errorCommentOf(sf.file()));
                    if (lsner != null) lsner.error(sf.index()+1, total, "Server status " + code);
                }
                case NO_RESPONSE -> {
                    // 사용자가 중단한 뒤 응답이 없는 경우
                    if (cancelled) {
                        result.addFailure(FailureKind.CANCELLED, sf.sopClassUid());
                        continue;
                    }
                    // 전송 중 네트워크 장애가 있었으면 NETWORK로 분류한다.
                    if (networkFailed) {
                        result.addFailure(FailureKind.NETWORK, sf.sopClassUid());
                        log.warn("[Net] C-STORE [{}/{}] 응답 전에 연결 끊김(네트워크): {}", sf.index()+1, total, sf.name());
                        if (lsner != null) lsner.error(sf.index()+1, total, "Network I/O error: connection lost before response");
                        continue;
                    }
                    result.addFailure(FailureKind.NO_RESPONSE, sf.sopClassUid());
                    log.warn("[Net] C-STORE [{}/{}] 서버 응답 없음: {}", sf.index()+1, total, sf.name());
                    if (lsner != null) lsner.error(sf.index()+1, total, "No response from server");
                }
                default -> {
                }
            }
        }
    }

    /**
     * 데이터셋으로부터 File Meta Information 생성.
     */
    public static Attributes fmiOf(Attributes ds, String tsuid) {
        // Builds the meta group from the dataset's SOP Instance and Class UIDs and the given
        // transfer syntax. This lets files without a meta group be registered.
        return Attributes.createFileMetaInformation(
                ds.getString(Tag.SOPInstanceUID),
                ds.getString(Tag.SOPClassUID),
                tsuid);
    }

	/**
	 * 열린 association 중 해당 SOP Class의 accepted transfer syntax를 처음 찾으면
	 * 원본 TS가 거기에 없는지로 트랜스코드 필요 여부를 판정한다.
	 */
	private boolean needsTranscode(String sopClassUid, String sourceTs) {
		// The device field is read once, so a concurrent end of send cannot null it partway
		// through.
		Device d = device;
		if (d == null || sopClassUid == null || sourceTs == null
				|| sourceTs.equals(UID.ImplicitVRLittleEndian)
				|| sourceTs.equals(UID.ExplicitVRLittleEndian)
				|| sourceTs.equals(UID.ExplicitVRBigEndian))
			// 비압축 TS는 트랜스코드 대상으로 보지 않는다.
			return false;
		// The first association that lists accepted syntaxes for the class decides. For example, a
		// compressed source syntax missing from that set returns true.
		for (var as : d.listOpenAssociations()) {
			Set<String> tssFor = as.getTransferSyntaxesFor(sopClassUid);
			if (tssFor != null && !tssFor.isEmpty()) {
				return !tssFor.contains(sourceTs);
			}
		}
		// No association reported syntaxes for this class, so transcoding is not assumed.
		return false;
	}

	/**
	 * 전송 예외의 실패 종류를 분류한다.
	 * 중단 시 CANCELLED, 요청 전 I/O 예외나 파일 읽기 원점의 I/O 예외는 FILE_READ,
	 * 트랜스코드가 필요했고 디코더 원점이면 TRANSCODE, 그 외에는 fallback.
	 */
	static FailureKind classifySendFailure(Throwable th, boolean requestStarted, boolean needsTranscode,
			boolean unreadable, boolean cancelled, FailureKind fallback) {
		// Order matters: cancel wins over everything. Example: an IOException thrown before
		// requestStarted gives FILE_READ. One thrown later with a socket frame on top finds origin
		// NETWORK and ends at the fallback.
		if (cancelled) return FailureKind.CANCELLED;
		// A FileNotFoundException counts as a read failure even after the request has started.
		if (th instanceof IOException && (!requestStarted || th instanceof FileNotFoundException))
			return FailureKind.FILE_READ;
		FailureOrigin origin = originOf(th);
		if (th instanceof IOException && origin == FailureOrigin.FILE_READ) return FailureKind.FILE_READ;
		// Transcode is reported only for files whose source syntax was judged not accepted by the
		// peer.
		if (needsTranscode && isTranscodeOrigin(th, origin)) return FailureKind.TRANSCODE;
		// Reached only when no more specific cause was found. A pre-read failure then explains the
		// error.
		if (unreadable) return FailureKind.FILE_READ;
		return fallback;
	}

	/**
	 * 클래스명 {@code n} 또는 {@code n$M}(inner/anonymous) 매치.
	 */
	private static boolean isClassOrNested(String className, String n) {
		// For example, "java.io.FileInputStream$1" matches, but "java.io.FileInputStreamX" does
		// not.
		return className.equals(n) || className.startsWith(n + "$");
	}

	/** 네트워크/프로토콜 담당 클래스 프레임인지 판정한다. */
	private static boolean isNetworkFrame(String className) {
		if (className.startsWith("org.dcm4che3.net.")
				|| className.startsWith("java.net.")
				|| className.startsWith("sun.security.ssl.")
				|| className.startsWith("javax.net.")) return true;
		// These socket classes share the sun.nio.ch package with FileChannelImpl. They are matched
		// by exact or nested name so file channels are not taken for network frames.
		for (String n : new String[]{
				"sun.nio.ch.NioSocketImpl", "sun.nio.ch.SocketChannelImpl",
				"sun.nio.ch.SocketAdaptor", "sun.nio.ch.SocketDispatcher",
				"sun.nio.ch.SocketInputStream", "sun.nio.ch.SocketOutputStream",
				"sun.nio.ch.Net"})
			if (isClassOrNested(className, n)) return true;
		return false;
	}

	/** 예외 발생 원점 */
	enum FailureOrigin { NETWORK, DECODER, FILE_READ, UNKNOWN }

	/**
	 * 예외와 원인 체인(최대 10단계)의 스택 프레임을 차례로 살펴, 처음 판별되는 프레임의 원점을 반환한다.
	 */
	static FailureOrigin originOf(Throwable th) {
		int depth = 0;
		// Walks the exception and up to nine causes, stopping on a self-referencing cause. Frames
		// are scanned from the throw site outward. The first frame that matches decides, and for a
		// single frame the network check comes before the file check, which comes before the
		// decoder check.
		for (Throwable t = th; t != null && depth < 10; t = (t.getCause() == t) ? null : t.getCause(), depth++) {
			for (StackTraceElement fr : t.getStackTrace()) {
				String cn = fr.getClassName();
				if (isNetworkFrame(cn)) return FailureOrigin.NETWORK;
				if (isFileReadFrame(cn)) return FailureOrigin.FILE_READ;
				if (isDecoderFrame(cn)) return FailureOrigin.DECODER;
			}
		}
		return FailureOrigin.UNKNOWN;
	}

	/**
	 * 예외 원점으로 트랜스코드 실패 여부를 판정한다.
	 */
	static boolean isTranscodeFailure(Throwable th) {
		// Uses the same origin search as classifySendFailure.
		return isTranscodeOrigin(th, originOf(th));
	}

	/**
	 * 디코더 원점이거나, 원점을 알 수 없는 비-IOException이면 트랜스코드 실패로 본다.
	 */
	private static boolean isTranscodeOrigin(Throwable th, FailureOrigin origin) {
		// && binds tighter than ||. This reads as DECODER, or UNKNOWN with a non-IOException.
		return origin == FailureOrigin.DECODER
				|| origin == FailureOrigin.UNKNOWN && !(th instanceof IOException);
	}
}
