package elbelor.ocr;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCR 검색을 백그라운드 데몬 스레드에서 실행하는 단일 스레드 러너.
 *
 * 새 검색이 제출되면 AtomicLong 세대 카운터를 올리고 진행 중인 이전 작업을 취소한다.
 *
 * 결과 반영 전 두 번 확인한다: (1) OCR 완료 후 인터럽트 여부와 세대 일치 확인 → 불일치면 결과 폐기,
 * (2) 결과 콜백 디스패치 직전 세대 재확인 → 불일치면 결과 폐기. 이로써 오래된 검색 결과가
 * 최신 결과를 덮어쓰지 않는다.
 */
public final class OcrSearchRunner {

	private static final Logger log = LoggerFactory.getLogger(OcrSearchRunner.class);

	/**
	 * A single daemon worker runs searches one at a time, and the thread never keeps the JVM
	 * running at exit.
	 */
	private static final OcrSearchRunner INSTANCE = new OcrSearchRunner(
			Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "OCR-Search");
				t.setDaemon(true);
				return t;
			}),
			Platform::runLater);

	private final ExecutorService executor;
	private final Consumer<Runnable> resultDispatcher;
	private final AtomicLong generation = new AtomicLong();
	private Future<?> current;

	/** 실행기와 결과 디스패처(기본: Platform::runLater)를 주입하는 생성자. */
	OcrSearchRunner(ExecutorService executor, Consumer<Runnable> resultDispatcher) {
		this.executor = executor;
		this.resultDispatcher = resultDispatcher;
	}

	public static OcrSearchRunner getInstance() { return INSTANCE; }

	/**
	 * OCR 검색 잡을 제출한다. 이전에 제출된 잡은 취소된다(인터럽트).
	 *
	 * @param search 백그라운드에서 실행될 OCR 검색.
	 * @param onResult 결과 소비 콜백 — resultDispatcher(기본: FX 스레드)에서 호출된다.
	 */
	public synchronized void submit(Supplier<List<OCREngine.OCRargument>> search,
	                                Consumer<List<OCREngine.OCRargument>> onResult) {
		// The generation is bumped before the cancel, so the old task fails the checks below even
		// if its search swallows the interrupt.
		long gen = generation.incrementAndGet();

		if (current != null && !current.isDone()) {
			current.cancel(true);
			log.debug("[OCR] 이전 OCR 검색 취소 — 새 검색 요청(gen={})", gen);
		}

		current = executor.submit(() -> {
			List<OCREngine.OCRargument> result = null;
			try {
				result = search.get();
			} catch (Throwable t) {
				// OCR 실패가 앱 crash로 이어지지 않도록 전 Throwable을 잡고 결과 없음으로 처리
				log.warn("[OCR] 백그라운드 OCR 검색 실패(gen={}) — 결과 없음으로 처리", gen, t);
			}
			// A failed search leaves result null, and that null is still delivered to onResult if
			// this search is still the newest.
			if (Thread.currentThread().isInterrupted() || gen != generation.get()) {
				log.debug("[OCR] 이전 OCR 검색 결과 폐기(gen={}, 최신={})", gen, generation.get());
				return;
			}
			final List<OCREngine.OCRargument> delivered = result;
			resultDispatcher.accept(() -> {
				// A newer submit can arrive after this is queued on the dispatcher but before it
				// runs, so the generation is checked again here.
				if (gen != generation.get()) {
					log.debug("[OCR] 이전 OCR 검색 결과 폐기(반영 직전, gen={}, 최신={})", gen, generation.get());
					return;
				}
				onResult.accept(delivered);
			});
		});
	}
}
