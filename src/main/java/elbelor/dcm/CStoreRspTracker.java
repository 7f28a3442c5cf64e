package elbelor.dcm;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.Status;
import org.dcm4che3.tool.storescu.StoreSCU;

/**
 * C-STORE 응답(DIMSE) 상태를 파일별로 추적하는 추적기.
 *
 * <p>dcm4che {@code StoreSCU}가 파일마다 {@link DimseRSPHandler}를 생성할 때 쓰는
 * {@link StoreSCU.RSPHandlerFactory} 구현체로서, 각 파일의 C-STORE-RSP status와 에러 내용을 기록한다.
 * 호출부는 이 값에 따라 {@link Outcome}을 판정한다.</p>
 *
 * <p>상태 분류:</p>
 * <ul>
 *   <li>0000 Success → STORED</li>
 *   <li>Bxxx 및 0001/0107/0116 Warning → STORED</li>
 *   <li>그 외(Failure, FE00 Cancel 등) → FAILED({@link #errorCommentOf}에 사유)</li>
 *   <li>최종 응답 없이 연결이 닫힘 → NO_RESPONSE</li>
 * </ul>
 */
public final class CStoreRspTracker implements StoreSCU.RSPHandlerFactory {

	// DIMSE 응답을 아예 받지 못한 경우(전송 실패/연결 종료) 상태값으로 사용한다.
	// 실제 DIMSE Status는 유효한 16비트 값이므로 -1과 충돌하지 않는다.
	static final int NO_RESPONSE_STATUS = -1;

	/** 파일 단위 저장 판정 결과. */
	public enum Outcome {
		/** 성공(0000) 또는 경고 상태로 저장됨. */
		STORED,
		/** Failure 상태 또는 Cancel(FE00)로 저장 실패. */
		FAILED,
		/** DIMSE 응답을 받지 못함(전송 실패·연결 종료). */
		NO_RESPONSE
	}

	private final AtomicInteger nextMessageId = new AtomicInteger(0);
	/** 파일별 최종 DIMSE 상태값. */
	private final Map<File, Integer> statuses = new IdentityHashMap<>();
	/** 파일별 수신된 응답의 Error Comment(0000,0902). */
	private final Map<File, String> errorComments = new IdentityHashMap<>();
	/** 아직 최종 응답이 오지 않은 파일. 종료 대기 조건으로 사용된다. */
	private final Map<File, Boolean> pending = new IdentityHashMap<>();

	@Override
	public DimseRSPHandler createDimseRSPHandler(File f) {
		// 응답이 오기 전에 pending으로 등록해 두어야 awaitAll 이 이 파일을 기다린다.
		synchronized (this) {
			// The file is registered before its handler is returned, so a response cannot arrive
			// before the file is pending.
			pending.put(f, Boolean.TRUE);
		}
		return new DimseRSPHandler(nextMessageId()) {
			@Override
			public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
				super.onDimseRSP(as, cmd, data);
				int status = cmd == null ? NO_RESPONSE_STATUS : cmd.getInt(Tag.Status, NO_RESPONSE_STATUS);
				// Pending responses leave the file pending; only a final status or a missing
				// status is recorded.
				if (status != NO_RESPONSE_STATUS && Status.isPending(status)) return; // 진행 중 중간 응답은 무시
				String comment = cmd == null ? null : cmd.getString(Tag.ErrorComment);
				if (comment != null && !comment.isBlank()) {
					synchronized (CStoreRspTracker.this) {
						errorComments.putIfAbsent(f, comment.trim());
					}
				}
				record(f, status);
			}

			@Override
			public void onClose(Association as) {
				// 응답 PDU 없이 연결이 닫힌 경우(전송 실패 등). 이미 응답이 기록된 파일은 변경하지 않음.
				super.onClose(as);
				// If a final response was already recorded, putIfAbsent keeps it and the pending
				// removal does nothing.
				record(f, NO_RESPONSE_STATUS);
			}
		};
	}

	/** messageId는 {@literal 1~65535} 범위이며 초과 시 1로 순환한다. */
	private int nextMessageId() {
		// The counter starts at 0, so the first ID is 1; after 65535 it wraps to 1, and 0 is never
		// used.
		return nextMessageId.updateAndGet(v -> v >= 0xFFFF ? 1 : v + 1);
	}

	/** 파일의 (최종) DIMSE 응답을 기록하고 pending에서 제거한다. 이미 기록된 파일은 보존한다. */
	private synchronized void record(File f, int status) {
		// The first recorded status wins; later onClose calls cannot overwrite a real response.
		statuses.putIfAbsent(f, status);
		pending.remove(f);
		// awaitAll 대기 스레드를 깨운다
		notifyAll();
	}

	/** 파일의 Error Comment(0000,0902) — 없으면 "-". */
	public synchronized String errorCommentOf(File f) {
		return errorComments.getOrDefault(f, "-");
	}

	// 응답을 더 기다리지 않을 파일을 pending에서 제거한다
	public synchronized void discard(File f) {
		// No status is recorded here, so statusOf returns null and the file classifies as
		// NO_RESPONSE.
		pending.remove(f);
		notifyAll();
	}

	/**
	 * 대기 중인 모든 파일의 응답을 받을 때까지 최대 timeoutMs 동안 대기한다.
	 *
	 * @return 모두 받았으면 true; 타임아웃이면 false(응답 받지 못한 파일이 남음)
	 */
	public synchronized boolean awaitAll(long timeoutMs) throws InterruptedException {
		// A negative timeout acts as 0: it returns true only if nothing is pending.
		long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
		while (!pending.isEmpty()) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) return false;
			// The remaining time is recomputed after each wakeup, because notifyAll fires for
			// every file and spurious wakeups can occur.
			wait(left);
		}
		return true;
	}

	/** 파일의 최종 DIMSE 상태값(0x0000=성공). 응답을 받지 못했으면 null. */
	public synchronized Integer statusOf(File f) {
		Integer s = statuses.get(f);
		return (s == null || s == NO_RESPONSE_STATUS) ? null : s;
	}

	public Outcome outcomeOf(File f) {
		return classify(statusOf(f));
	}

	public static Outcome classify(Integer status) {
		if (status == null) return Outcome.NO_RESPONSE;
		if (status == Status.Success || isWarning(status)) return Outcome.STORED;
		return Outcome.FAILED;
	}

	/**
	 * Warning 계열 상태 여부.
	 * <ul>
	 *   <li>Bxxx</li>
	 *   <li>0001, 0107, 0116</li>
	 * </ul>
	 */
	public static boolean isWarning(int status) {
		// For example, 0xB007 is a warning, while 0xA700 falls through to FAILED.
		return status == 0x0001
				|| status == 0x0107
				|| status == 0x0116
				|| (status & 0xF000) == 0xB000;
	}

	/** 상태값을 16진수 문자열(UI/로그 표시용)로 변환 — "0xA700", "0x0000" 형태. */
	public static String statusText(int status) {
		// The mask prints -1 as "0xFFFF".
		return String.format("0x%04X", status & 0xFFFF);
	}

	/** 아직 응답이 오지 않은 대기 중 파일 수. */
	synchronized int pendingCount() {
		return pending.size();
	}
}
