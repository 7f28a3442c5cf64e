package elbelor.ocr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums;

/**
 * @file  OcrRouteInfo.java
 * @brief OCR 사용 기능별(개인영역 자동검색 / Watch 모드 / BitDoctor 폴백 / BUS) 실제 사용 엔진을 표로 만드는
 *        순수 경로 계산기.
 *
 * [입력] 설정 문자열 + 설정 출처 + 접속 정보 + 실행 중 엔진 URL 조회 함수.
 * [출력] {@link Row} 4행 — 기능·설정값·출처·엔진(설정/실행 URL)·안내 코드.
 */
public final class OcrRouteInfo {

	private OcrRouteInfo() {
	}

	/** 사용 기능. */
	public enum Feature { SEARCH, WATCH, BITDOCTOR_FALLBACK, BUS }

	/** 안내 코드. */
	public enum NoteKind {
		LEGACY_NAME, UNKNOWN_AS_TESSERACT, UNKNOWN_AS_SELVAS, WATCH_NOT_BITDOCTOR,
		FALLBACK_NOT_IN_LIST, FALLBACK_DISABLED, FALLBACK_INVALID, USE_FALLBACK_ON_ERROR,
		BUS_BITDOCTOR_AS_SELVAS, SELVAS_API_VERSION, BUS_STANDALONE_PADDLE
	}

	public record Note(NoteKind kind, String arg) {
		static Note of(NoteKind kind) { return new Note(kind, null); }
	}

	/**
	 * 실제 사용 엔진 1개. url 은 paddle/selvas 만 의미 있고(그 외는 null)
	 * configured 는 설정 기준, running 은 현재 실행 중 인스턴스의 URL(없으면 null).
	 */
	public record Engine(DicomEnums.OCRType type, String configuredUrl, String runningUrl) {
		/** running 이 있고 configured 와 다를 때만 재시작 안내. */
		public boolean restartNeeded() {
			// Both URLs must be known for a restart to be reported. Watch-row engines carry nulls,
			// so they never report one.
			return configuredUrl != null && runningUrl != null && !runningUrl.equals(configuredUrl);
		}
	}

	/** 표의 1행. */
	public record Row(Feature feature, String setting, Config.ValueSource source,
			List<Engine> engines, List<Note> notes) {
	}

	/** 표를 만들기 위한 입력 — 설정 값은 정규화 전 문자열 그대로 받는다. */
	public record Inputs(
			String ocrType, Config.ValueSource ocrTypeSource,
			String fallback, Config.ValueSource fallbackSource, boolean useFallbackOnError,
			String busType, Config.ValueSource busTypeSource,
			String paddleConnect, String selvasConnect, String selvasApiVersion,
			boolean busStandalone,
			Function<DicomEnums.OCRType, String> runningUrl) {
	}

	/** 레거시 채널명 — LEGACY_NAME 안내 대상. */
	private static final Set<String> LEGACY_NAMES = Set.of("paddletest", "easy", "union", "selvaslegacy");

	/**
	 * There are always four rows in this fixed order: search, watch, fallback, BUS. The list is
	 * unmodifiable and each row holds copied lists.
	 */
	public static List<Row> build(Inputs in) {
		List<Row> rows = new ArrayList<>();
		rows.add(searchRow(in));
		rows.add(watchRow(in));
		rows.add(fallbackRow(in));
		rows.add(busRow(in));
		return Collections.unmodifiableList(rows);
	}

	/** configured URL 계산 — OCR_Paddle/OCR_Selvas 의 ocrUrl 규칙을 따른다. */
	public static String configuredUrl(DicomEnums.OCRType type, String paddleConnect,
			String selvasConnect, String selvasApiVersion) {
		if (type == DicomEnums.OCRType.paddle) {
			// Without a connect string there is no configured URL, and mviewEngine then skips the
			// running-URL lookup.
			return paddleConnect == null ? null : OCR_Paddle.ocrUrl(paddleConnect);
		}
		if (type == DicomEnums.OCRType.selvas) {
			return selvasConnect == null ? null : OCR_Selvas.ocrUrl(selvasConnect, selvasApiVersion);
		}
		return null; // paddle/selvas 외에는 URL 없음
	}

	// 개인영역 자동검색 — resolveSearchTypes 의 엔진 목록을 그대로 보여 준다.
	private static Row searchRow(Inputs in) {
		List<Note> notes = new ArrayList<>();
		nameNotes(in.ocrType(), false, notes);
		List<Engine> engines = new ArrayList<>();
		for (DicomEnums.OCRType t : OcrRules.resolveSearchTypes(in.ocrType())) {
			engines.add(mviewEngine(in, t));
		}
		return new Row(Feature.SEARCH, in.ocrType(), in.ocrTypeSource(),
				List.copyOf(engines), List.copyOf(notes));
	}

	// Watch 모드 — BitDoctor Watch 모드면 bitdoctor, 그 외에는 목록에 bitdoctor 가 섞여 있어도
	// Tesseract 로 고정된다(안내 포함).
	private static Row watchRow(Inputs in) {
		List<Note> notes = new ArrayList<>();
		DicomEnums.OCRType t;
		if (OcrRules.isBitDoctorWatchMode(in.ocrType())) {
			t = DicomEnums.OCRType.bitdoctor;
		} else {
			t = DicomEnums.OCRType.tesseract;
			// Tesseract is used either way. The note appears only when the resolved search list
			// actually holds bitdoctor.
			if (OcrRules.resolveSearchTypes(in.ocrType()).contains(DicomEnums.OCRType.bitdoctor)) {
				notes.add(Note.of(NoteKind.WATCH_NOT_BITDOCTOR));
			}
		}
		return new Row(Feature.WATCH, in.ocrType(), in.ocrTypeSource(),
				List.of(new Engine(t, null, null)), List.copyOf(notes));
	}

	// BitDoctor 폴백 — 검색 목록에 bitdoctor 가 있고 use_fallback_on_error 가 켜져 있으며
	// 폴백 채널이 유효할 때만 폴백 엔진이 하나 붙는다. 그 외에는 원인을 안내한다.
	private static Row fallbackRow(Inputs in) {
		List<Note> notes = new ArrayList<>();
		// This note is always first, with "true" or "false" as its argument.
		notes.add(new Note(NoteKind.USE_FALLBACK_ON_ERROR, String.valueOf(in.useFallbackOnError())));
		List<Engine> engines = new ArrayList<>();
		boolean bitdoctorInList = OcrRules.resolveSearchTypes(in.ocrType())
				.contains(DicomEnums.OCRType.bitdoctor);
		DicomEnums.OCRType fb = OcrRules.resolveFallbackType(in.fallback());
		// The checks run in this order and only the first failing cause is noted. An engine is
		// attached only when all three pass.
		if (!bitdoctorInList) {
			notes.add(Note.of(NoteKind.FALLBACK_NOT_IN_LIST));
		} else if (!in.useFallbackOnError()) {
			notes.add(Note.of(NoteKind.FALLBACK_DISABLED));
		} else if (fb == null) {
			// The raw value is shown trimmed. A null setting shows as empty.
			notes.add(new Note(NoteKind.FALLBACK_INVALID, trimOrEmpty(in.fallback())));
		} else {
			engines.add(mviewEngine(in, fb));
		}
		// Legacy naming is noted whether or not a fallback engine was attached.
		if (isLegacy(in.fallback())) {
			notes.add(new Note(NoteKind.LEGACY_NAME, trimOrEmpty(in.fallback())));
		}
		return new Row(Feature.BITDOCTOR_FALLBACK, in.fallback(), in.fallbackSource(),
				List.copyOf(engines), List.copyOf(notes));
	}

	// BUS — bitdoctor 로 지정된 경우 selvas 로 교정되므로 안내로 알려준다.
	private static Row busRow(Inputs in) {
		List<Note> notes = new ArrayList<>();
		nameNotes(in.busType(), true, notes);
		// This test uses the raw name. The engine type below comes from resolveBusType instead.
		if (DicomEnums.OCRType.getBusTypeFromName(in.busType()) == DicomEnums.OCRType.bitdoctor) {
			notes.add(Note.of(NoteKind.BUS_BITDOCTOR_AS_SELVAS));
		}
		DicomEnums.OCRType t = OcrRules.resolveBusType(in.busType());
		if (t == DicomEnums.OCRType.selvas) {
			notes.add(new Note(NoteKind.SELVAS_API_VERSION, in.selvasApiVersion()));
		}
		if (in.busStandalone()) {
			notes.add(Note.of(NoteKind.BUS_STANDALONE_PADDLE));
		}
		// BUS 행은 running 을 표시하지 않는다.
		Engine e = new Engine(t, configuredUrl(t, in.paddleConnect(), in.selvasConnect(),
				in.selvasApiVersion()), null);
		return new Row(Feature.BUS, in.busType(), in.busTypeSource(), List.of(e), List.copyOf(notes));
	}

	/** 자동검색/폴백 한 엔진 — running 은 configured 가 있는(paddle/selvas) 엔진에만 붙는다. */
	private static Engine mviewEngine(Inputs in, DicomEnums.OCRType t) {
		String configured = configuredUrl(t, in.paddleConnect(), in.selvasConnect(), in.selvasApiVersion());
		// The running URL is looked up only for engines with a configured URL, and only when a
		// lookup function was supplied.
		String running = configured == null || in.runningUrl() == null ? null : in.runningUrl().apply(t);
		return new Engine(t, configured, running);
	}

	/**
	 * 설정 문자열에서 레거시 채널명/미지 채널을 찾아 안내에 추가한다. BUS 는 값 통째로 1건,
	 * 개인영역은 콤마 구분이라 항목마다 판정한다.
	 */
	private static void nameNotes(String setting, boolean bus, List<Note> notes) {
		String s = setting == null ? "" : setting;
		// BUS judges the whole value as one name. The search setting is split on commas, so "easy,
		// paddle" is judged as "easy" and "paddle".
		for (String raw : bus ? new String[] { s } : s.split(",")) {
			String name = raw.trim();
			Note n = null;
			if (isLegacy(name)) {
				n = new Note(NoteKind.LEGACY_NAME, name);
			} else if (DicomEnums.OCRType.getTypeFromName(name) == DicomEnums.OCRType.none) {
				// 해석되지 않는 이름 — BUS 는 selvas, 개인영역은 tesseract 로 취급됨을 안내한다.
				n = new Note(bus ? NoteKind.UNKNOWN_AS_SELVAS : NoteKind.UNKNOWN_AS_TESSERACT, name);
			}
			// Note equality covers the kind and the trimmed name, so "easy,easy" gives one note
			// but "easy,Easy" gives two.
			if (n != null && !notes.contains(n)) {
				notes.add(n); // 중복 항목은 1건으로 합친다
			}
		}
	}

	private static boolean isLegacy(String name) {
		// The name is trimmed and lowercased with Locale.ROOT, so " Easy " matches whatever the
		// default locale is.
		return name != null && LEGACY_NAMES.contains(name.trim().toLowerCase(Locale.ROOT));
	}

	private static String trimOrEmpty(String s) {
		return s == null ? "" : s.trim();
	}
}
