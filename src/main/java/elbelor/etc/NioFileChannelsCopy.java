package elbelor.etc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NioFileChannelsCopy {
	protected static Logger log = LoggerFactory.getLogger(NioFileChannelsCopy.class);
	private final List<Path> endfs = new ArrayList<>();
	int totCnt = 0;
	int endCnt = 0;
	private int cancelCnt = 0;
	private boolean finished = false; // 완료/취소 콜백 중복 방지

	// 부분(.part) 파일 충돌 방지용 시퀀스
	private static final AtomicLong PART_SEQ = new AtomicLong(System.nanoTime());

	private BooleanSupplier cancelSignal = () -> false;
	private INioFChsCopyListener listener = null;
	// 내부 전용 고정 워커풀 (공유 ForkJoinPool 미사용)
	private final ExecutorService esvc;
	
	public record CopyPair (Path source, Path target) {}
	
	public interface INioFChsCopyListener {
		/** 시작 */
		void onStart();
		/** 한 페어 완료마다 호출 */
		void onProgress(int done, int total, Path target);
		/** 에러 발생 — 완료(onComplete) 카운팅에는 포함 */
		void onError(String errorType, Path filePath, Throwable error);
		/** 취소 감지 시 1회 호출. 해당 페어는 onComplete 목록에 포함되지 않음 */
		void onCancel();
		/** 정상 완료 시 1회 호출. 실패가 섞인 경우 files에는 성공한 타겟만 포함 */
		void onComplete(List<Path> files);
	}
	
	public NioFileChannelsCopy() {
		// 코어 수 기반의 병렬도 (최대 8) — 데몬 스레드 사용
		int coreCount = Runtime.getRuntime().availableProcessors();
		// Twice the core count, capped at 8. For example, 2 cores give 4 threads and 4 or more
		// cores give 8. Daemon threads do not keep the JVM alive.
		esvc = Executors.newFixedThreadPool(Math.min(coreCount * 2, 8),
				r -> { Thread t = new Thread(r, "NioFileChannelsCopy-" + System.currentTimeMillis()); t.setDaemon(true); return t; });
	}
	
	public void copyPairs(List<CopyPair> pairs,
			boolean overwriteExistingFiles,
			BooleanSupplier cancelled,
			INioFChsCopyListener listener) {
		
		this.listener = listener;
		this.cancelSignal = cancelled != null ? cancelled : (() -> false);
		
		// The total is set before any pair is submitted, so a worker that finishes early already
		// compares its count against the full batch size.
		totCnt = pairs.size();
		
		// start signal
		safeCall(listener::onStart);
		
		// With an empty list, onStart is followed at once by onComplete with an empty list.
		if (totCnt == 0) {
			// 할 일이 없어도 complete 보장
			safeCall(() -> listener.onComplete(new ArrayList<>(endfs)));
			
			shutdownService(false);
			return;
		}
		
		for (CopyPair pair : pairs) {
			// 방어— execute 자체가 예외를 던져도 onComplete로 드레인되도록 기록
			try {
				// Every copy runs on a pool thread, so all listener callbacks except onStart and
				// the empty-list onComplete arrive on worker threads.
				esvc.execute(() -> copyOnePair(pair, overwriteExistingFiles));
			} catch (Throwable t) {
				// 종료된 풀(RejectedExecutionException) 등 — 한 페어의 실패가 전체 완료를 막지 않도록 기록
				recordError("SUBMIT", pair.source(), t);
			}
		}
	}
	
	private void copyOnePair(CopyPair pair, boolean overwriteExistingFiles) {
		Path src = pair.source();
		Path dst = pair.target();
		// For example, "a.jpg" becomes "a.jpg.1f.part". The counter is process-wide, so concurrent
		// copies to the same target never share a temp file.
		Path part = dst.resolveSibling(dst.getFileName().toString() + "." + Long.toHexString(PART_SEQ.incrementAndGet()) + ".part");

		try {
			// 취소 선확인
			if (cancelSignal.getAsBoolean()) {
				recordCancelled();   // 실제 취소만 집계
				return;
			}

			// 존재 검사: overwrite=false면 사전 존재 확인, true면 무조건 진행
			if ( !overwriteExistingFiles ) {
				Long dstSize = sizeIfExists(dst);
				// Only the size is compared. An existing target of equal size counts as done
				// without copying, and one of a different size is overwritten.
				if ( dstSize != null && Files.size(src) == dstSize.longValue() ) {
					recordDone(dst);
					return; // 복사 스킵(사전 판단)
				}
			}

			// 대상 디렉토리 보장
			Path ddir = dst.getParent();
			if ( ddir != null ) {
				Files.createDirectories(ddir);
			}

			 // 임시로 복사 (REPLACE_EXISTING = part는 있어도 덮어씀)
			Files.copy(src, part, StandardCopyOption.REPLACE_EXISTING);

			// 취소 후확인(오버라이트 경로에서도 동작)
			if (cancelSignal.getAsBoolean()) {
				// part 청소하고 '실제 취소'로만 집계
				deleteQuietly(part);
				recordCancelled();
				return;
			}

			// 최종 이동: 대상이 있어도 대체
			Files.move(part, dst, StandardCopyOption.REPLACE_EXISTING);

			recordDone(dst);

		} catch (Throwable t) {
			// 에러 시 .part 정리 후 에러로 집계
			deleteQuietly(part);
			// Any failure, including one from sizeIfExists or createDirectories, still counts
			// toward endCnt.
			recordError(classifyError(t), src, t);
			// finishIfAllDone()은 recordError 내부에서 호출됨
		}
	}
	
	/** 파일이 없으면 null, 있으면 바이트 크기 */
	private static Long sizeIfExists(Path p) throws IOException {
		try {
			return Files.readAttributes(p, BasicFileAttributes.class).size();
		} catch (NoSuchFileException e) {
			return null;
		}
    }
	
	private static String classifyError(Throwable t) {
		// A missing file anywhere in the steps, source or target side, is reported as READ.
		if (t instanceof NoSuchFileException) return "READ";
		return "WRITE";
	}
	
	private synchronized void recordDone(Path dst) {
		endfs.add(dst);
		endCnt++;
		int current = endCnt;  // 스냅샷 캡처
		safeCall(() -> listener.onProgress(current, totCnt, dst));
		finishIfAllDone();
	}

	private synchronized void recordError(String errorType, Path filePath, Throwable e) {
		// Errors count toward endCnt so that the batch still reaches totCnt and fires a final
		// callback.
		endCnt++;  // 에러도 "완료" 카운팅에는 포함(드레인용)
		// getFileName() null 방어
		String fileName = (filePath != null && filePath.getFileName() != null)
		    ? filePath.getFileName().toString() : "Unknown";
			log.warn("NioFileChannelsCopy ERR({}) = {}", errorType, fileName);
			safeCall(() -> listener.onError(errorType, filePath, e));
			finishIfAllDone();  // recordError에서도 completion 시도
	}

	private synchronized void recordCancelled() {
		// cancel된 항목은 endfs에 추가하지 않음
		cancelCnt++;
		endCnt++;
		finishIfAllDone();
	}
	
	private void finishIfAllDone() {
		if ( !finished && endCnt >= totCnt ) {
			finished = true;
			// cancelCnt > 0이면 partial이므로 onCancel 호출
			if ( cancelCnt > 0 || cancelSignal.getAsBoolean() ) {
				safeCall(listener::onCancel);
			} else {
				// 스냅샷 전달
				List<Path> completed = new ArrayList<>(endfs);
				safeCall(() -> listener.onComplete(completed));
			}

			// 종료 시 서비스 정리
			shutdownService(false);
		}
	}

	/** Listener 호출 시 예외를 삼켜서 워커 스레드 보호 */
	private void safeCall(Runnable r) {
		// Listener exceptions are swallowed so that they cannot skip count updates or the finish
		// check.
		try { r.run(); } catch (Throwable t) {
		    log.warn("NioFileChannelsCopy listener 예외(무시): {}", t.toString());
		}
	}
	
	public void shutdownService (boolean forceShutdown) {
		if ( !esvc.isShutdown() ) {
			if ( forceShutdown ) {
				// Pairs still queued are dropped and never recorded, so no final callback follows.
				esvc.shutdownNow();
			}
			else {
				esvc.shutdown();
			}
			
		}
	}
	
	public boolean isAlive() {
		return !esvc.isShutdown();
	}

	// simpleFileCopy: source → temp(.part) → destination
	public static String copySingleFileSimple(Path sourcePath,
			Path destinationPath) {
		return copySingleFileSimple(sourcePath, destinationPath, null);
	}

	public static String copySingleFileSimple(Path sourcePath,
		Path destinationPath,
		Consumer<IOException> onFailure) {
		Path ddir = destinationPath.getParent();
		if (ddir != null) {
			try {
				Files.createDirectories(ddir);  // 대상 디렉토리 보장 (원본은 존재 가정 — 호출자 책임)
			}
			catch(IOException e) {
				log.error("copySingleFileSimple: 대상 디렉토리 생성 실패 - {}", e.getClass().getSimpleName());
				return null;
			}
		}

		// For example, "x.txt" is copied to "x.txt.part" and then moved onto "x.txt".
		Path tempPath = destinationPath.resolveSibling(destinationPath.getFileName().toString() + ".part");

		try {
			Files.copy(sourcePath, tempPath, StandardCopyOption.REPLACE_EXISTING);
			Files.move(tempPath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
			return destinationPath.toString();
		}
		catch(NoSuchFileException e) {
			log.debug("copySingleFileSimple: 소스 파일 없음 - {}", sourcePath.getFileName());
			deleteQuietly(tempPath);  // temp 정리
			if (onFailure != null) onFailure.accept(e);
			return null;
		}
		catch(IOException e) {
			if (onFailure != null) {
				log.debug("copySingleFileSimple: 파일 복사 실패(호출자가 처리) - {} ({})",
					destinationPath.getFileName(),
					e.getClass().getSimpleName());
				onFailure.accept(e);
			}
			else {
				log.error("copySingleFileSimple: 파일 복사 실패 - {} ({})",
					destinationPath.getFileName(),
					e.getClass().getSimpleName());
			}
			deleteQuietly(tempPath);  // temp 정리
			return null;
		}

	}

	/** 임시 .part 파일 정리 유틸 */
	private static void deleteQuietly(Path p) {
		try { Files.deleteIfExists(p); }
		catch (IOException ignore) { log.debug(".part 정리 실패(무시) - {}", p); }
	}


}
