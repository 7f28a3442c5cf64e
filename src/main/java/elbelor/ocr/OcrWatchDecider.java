package elbelor.ocr;

/**
 * @file   OcrWatchDecider.java
 * @brief  Watch(계속감시) 재인식 결정 로직.
 *
 * 매 틱 pid 와 bodypart 카테고리를 직전 값과 비교해 바뀌었으면 발화(재인식)하고, 바뀌지 않으면 건너뛴다.
 * 자동검색 결과(applyOutcome)가 돌려준 카테고리는 다음 비교의 기준이 된다.
 */
public final class OcrWatchDecider {

	/** 발화 전 연속 변화 요구 횟수(1=즉시). */
	private static final int STABLE_HITS_NEEDED = 1;

	/** 직전 틱의 pid — 공백 틱에서 null 로 리셋된다. */
	private String prevPid;
	/** bodypart 카테고리 기준 — null=기준 미설정. */
	private String prevCategory;

	/**
	 * Counts changed ticks since the last fire or the last unchanged tick.
	 */
	private int consecutiveHits;

	/** 마지막 발화의 seq/pid 와 그 결과. */
	private long lastFireSeq;
	private String lastFirePid;
	private Outcome lastOutcome;
	/** 자동검색이 카테고리를 돌려주지 않았을 때 기준을 한 번만 비우기 위한 플래그 — 다른 pid 발화 시 초기화. */
	private boolean categoryRetryUsed;
	/** 현 prevCategory 가 자동검색 결과(applyOutcome)에서 온 값인가. */
	private boolean baselineFromSearch;

	/** 현재 pid 가 처음 관측된 시점 추적. */
	private String anchorPid;
	private long anchorMillis;

	public enum Outcome { UNDECIDED, APPLIED, NOT_APPLIED }

	/**
	 * 틱 판정 결과.
	 * @param fire 재인식 발화 여부
	 * @param pidChanged pid 가 직전 틱과 달라짐
	 * @param bodypartChanged bodypart 카테고리가 기준과 달라짐
	 * @param rereadSuppressed 직전에 적용된 발화와 같은 pid 라 재인식을 억제함
	 * @param searchMismatch 자동검색이 돌려준 기준 카테고리와 현재 카테고리가 다름
	 */
	public record Decision(boolean fire, boolean pidChanged, boolean bodypartChanged,
			boolean rereadSuppressed, boolean searchMismatch) {
	}

	/**
	 * Clears the pid and category baselines, so the next tick counts as a change and fires.
	 */
	public void reset() {
		anchorPid = null;
		anchorMillis = 0;
		prevPid = null;
		prevCategory = null;
		consecutiveHits = 0;
		lastFireSeq = 0;
		lastFirePid = null;
		lastOutcome = null;
		categoryRetryUsed = false;
		baselineFromSearch = false;
	}

	/**
	 * 마지막 발화에 대한 자동검색 결과를 반영한다. seq 가 마지막 발화와 같고 아직 반영되지 않은 경우만 받는다.
	 * @return 반영했으면 true
	 */
	public boolean applyOutcome(AutoSearchOutcome o) {
		// Seq 0 never matches, so fire seqs must start above 0. A stale seq, or one already
		// applied, is ignored.
		if (o == null || lastFireSeq == 0 || o.seq() != lastFireSeq || o.seq() <= lastAppliedSeq) {
			return false;
		}
		lastAppliedSeq = o.seq();
		lastOutcome = o.applied() ? Outcome.APPLIED : Outcome.NOT_APPLIED;
		if (o.category() != null) {
			// 자동검색이 돌려준 카테고리를 기준으로 삼는다.
			prevCategory = o.category();
			categoryRetryUsed = false;
			baselineFromSearch = true;
		} else if (!categoryRetryUsed) {
			// 카테고리가 없으면 한 번만 기준을 비워 다음 틱에서 다시 발화할 수 있게 한다.
			prevCategory = null;
			// This flag is cleared by a returned category or by onFired for a different pid. Until
			// then, a second missing category keeps the baseline.
			categoryRetryUsed = true;
			baselineFromSearch = false;
		}
		return true;
	}

	/** 공백 pid 틱 — 다음 pid 는 변화로 판정되도록 리셋한다. */
	public void onBlankPid() {
		prevPid = null;
	}

	/**
	 * 매 틱 호출 — 직전 pid/bodypart 기준과 현재값을 대조해 재인식 여부를 판정한다.
	 * bodypart 는 watchBodypart 가 켜져 있고 카테고리가 있을 때만 비교한다.
	 */
	public Decision onTick(String curPid, String curCategory, boolean watchBodypart, long nowMillis) {
		boolean pidChanged;
		boolean bodypartChanged = false;
		boolean searchMismatch = false;

		// The anchor moves only when samePid says the pid differs, so anchorMillis stays at the
		// first sighting of this patient.
		if (anchorPid == null || !OcrRules.samePid(anchorPid, curPid)) {
			anchorPid = curPid;
			anchorMillis = nowMillis;
		}

		pidChanged = prevPid == null || !OcrRules.samePid(prevPid, curPid);
		boolean fire = false;

		boolean suppressed = false;
		// prevPid is null only after reset or onBlankPid. Suppression also needs an APPLIED
		// outcome and an exact pid match.
		if (pidChanged && prevPid == null) {
			// 공백 뒤에 직전에 적용된 발화와 정확히 같은 pid 가 돌아오면 재인식을 억제한다.
			if (lastOutcome == Outcome.APPLIED && OcrRules.exactPid(curPid, lastFirePid)) {
				pidChanged = false;
				suppressed = true;
			}
		}
		// A tick without a category neither compares nor replaces the baseline.
		if (watchBodypart && curCategory != null) {
			bodypartChanged = prevCategory == null || !curCategory.equals(prevCategory);
		}

		// 자동검색이 돌려준 기준 카테고리와 달라졌을 때만 불일치로 표시한다.
		if (bodypartChanged && baselineFromSearch && prevCategory != null) {
			searchMismatch = true;
		}

		if (!pidChanged && !bodypartChanged) {
			consecutiveHits = 0;
		} else if (++consecutiveHits >= STABLE_HITS_NEEDED) {
			fire = true;
			consecutiveHits = 0;
		}
		// 발화 여부와 무관하게 기준을 갱신한다.
		prevPid = curPid;
		if (watchBodypart && curCategory != null) {
			prevCategory = curCategory;
			// Once a tick's category replaces the baseline, it no longer counts as coming from
			// search.
			baselineFromSearch = false;
		}
		return new Decision(fire, pidChanged, bodypartChanged,
				suppressed, searchMismatch);
	}

	/** 발화 직후 호출 — 발화 seq/pid 를 기록하고 결과를 미정으로 둔다. */
	public void onFired(long seq, String pid) {
		// A new pid re-arms the one-time baseline clearing in applyOutcome.
		if (!OcrRules.samePid(pid, lastFirePid)) {
			categoryRetryUsed = false;
		}
		lastFireSeq = seq;
		lastFirePid = pid;
		lastOutcome = Outcome.UNDECIDED;
	}

	public String prevPid() {
		return prevPid;
	}

	public String prevCategory() {
		return prevCategory;
	}

	public Outcome lastOutcome() {
		return lastOutcome;
	}

	public long lastFireSeq() {
		return lastFireSeq;
	}

	/** applyOutcome 으로 마지막으로 반영된 seq. */
	private long lastAppliedSeq;

	public long lastAppliedSeq() {
		return lastAppliedSeq;
	}

	/** 현재 pid 가 처음 관측된 시각(pid 없으면 0). */
	public long anchorMillis() {
		return anchorPid == null ? 0L : anchorMillis;
	}

	public String anchorPid() {
		return anchorPid;
	}
}
