package elbelor.mod;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Enums.ReportType;
import elbelor.rpt.LoadedReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ============================================================================
// [STUDYMODEL] Study 데이터 모델 클래스
// ============================================================================
// 목적:
//   - DICOM 검사(Study) 정보를 담는 데이터 모델
//   - JavaFX Property를 사용하여 테이블 바인딩 지원
//   - 환자 정보 + Study 메타데이터 통합 관리
// ============================================================================

/**
 * [STUDYMODEL] DICOM 검사(Study) 데이터 모델
 * 
 * 목적: │
 *      - Study 정보를 담는 모델 클래스 │
 *      - UI 테이블 바인딩을 위한 JavaFX Property 기반 설계 │
 *      - 환자 정보 + 검사 정보 + 시리즈 정보 통합 관리 │
 * 
 * 주요 기능: │
 *      - 테이블 바인딩을 위한 Property 지원 │
 *      - 날짜/시간 형식 변환 유틸리티 │
 *      - 콘텐츠/보고서 유형 배지 표시 │
 */
public class StudyModel {

	// [SL] 로그 기록
	protected static Logger log = LoggerFactory.getLogger(StudyModel.class);

	// ===== Study 기본 정보 Properties (테이블 컬럼 바인딩용) =====
	/** [JAVAFX] Accession Number (접수 번호) */
	private final StringProperty accessionNumber = new SimpleStringProperty("");
	/** [JAVAFX] Study Instance UID (고유 검사 식별자) */
	private final StringProperty studyInstanceUID = new SimpleStringProperty("");
	/** [JAVAFX] Study Date (검사 날짜, YYYY-MM-DD 형식) */
	private final StringProperty studyDate = new SimpleStringProperty("");
	/** [JAVAFX] Study Time (검사 시간, HH:MM 형식) */
	private final StringProperty studyTime = new SimpleStringProperty("");
	/** [JAVAFX] Study DateTime (검사 날짜/시간 통합) */
	private final StringProperty studyDateTime = new SimpleStringProperty("");
	/** [JAVAFX] Patient ID (환자 식별자) */
	private final StringProperty patientId = new SimpleStringProperty("");
	/** [JAVAFX] Patient Name (환자 이름) */
	private final StringProperty patientName = new SimpleStringProperty("");
	/** [JAVAFX] 성별 (M/F/O) */
	private final StringProperty sex = new SimpleStringProperty("");
	/** [JAVAFX] Patient Age (환자 나이, 표시용) */
	private final StringProperty age = new SimpleStringProperty("");
	/** [JAVAFX] Patient Birthday (환자 생년월일, YYYYMMDD 형식) */
	private final StringProperty birthdate = new SimpleStringProperty("");
	/** 수신한 PatientAge 값 (표시용으로 정규화됨) */
	private String receivedAge = "";
	/** PatientBirthDate 필드에 들어온 비-날짜 나이 값 — 빈 문자열이면 없음 */
	private String ageFromBirthField = "";
	/** [JAVAFX] Modality (검사 장비 종류 - CR, CT, MR, US 등) */
	private final StringProperty modality = new SimpleStringProperty("");
	/**
	 * 모달리티 표시용 값. 기본값은 {@link #modality}와 동일
	 */
	private final StringProperty modalitiesDisplay = new SimpleStringProperty("");
	/** [JAVAFX] Body Part Examined (검사 부위 - CHEST, ABDOMEN 등) */
	private final StringProperty bodypart = new SimpleStringProperty("");
	/** [JAVAFX] Image Count (총 이미지 수) */
	private final IntegerProperty imageCount = new SimpleIntegerProperty(0);

	/** [JAVAFX] StudyKey */
	private final StringProperty studyKey = new SimpleStringProperty("");

	// ===== 의료진 정보 Properties =====
	/** [JAVAFX] 의뢰 의사 이름 */
	private final StringProperty refPhysicianName = new SimpleStringProperty("");
	/** [JAVAFX] 검사 시행자 이름 */
	private final StringProperty operatorName = new SimpleStringProperty("");

	// ===== 검사/시리즈 설명 Properties =====
	/** [JAVAFX] Study Description (검사 설명) */
	private final StringProperty studyDescription = new SimpleStringProperty("");
	/** [JAVAFX] Series Description (시리즈 설명) */
	private final StringProperty seriesDescription = new SimpleStringProperty("");

	// ===== 상태 Properties =====
	/** [JAVAFX] Content Types (콘텐츠 유형) */
	private final ObjectProperty<EnumSet<ContentType>> contentTypes = new SimpleObjectProperty<>(
			EnumSet.noneOf(ContentType.class));
	/** [JAVAFX] Report Types (소견서) */
	private final ObjectProperty<EnumSet<ReportType>> reportTypes = new SimpleObjectProperty<>(
			EnumSet.noneOf(ReportType.class));
	/** [JAVAFX] 아카이브 상태 (ONLINE, ARCHIVED, RETIRED) */
	private final StringProperty archiveStatus = new SimpleStringProperty("ONLINE");
	/** [JAVAFX] Institution Name (촬영 기관) */
	private final StringProperty institutionName = new SimpleStringProperty("");
	/** [JAVAFX] Manufacturer (장비 제조사) */
	private final StringProperty manufacturer = new SimpleStringProperty("");
	/** [JAVAFX] Manufacturer's Model Name (장비 모델명) */
	private final StringProperty manufacturerModelName = new SimpleStringProperty("");
	/** [JAVAFX] Modified Name */
	private final StringProperty modifiedName = new SimpleStringProperty("");
	/** [JAVAFX] Full Patient Name (표시용: "modifiedName (patientName)") */
	private final StringProperty fullPatientName = new SimpleStringProperty("");
	/** [JAVAFX] 즐겨찾기 */
	private final BooleanProperty starred = new SimpleBooleanProperty(false);
	/**
	 * 스냅샷에서 로드된 행 여부
	 */
	private boolean fromSnapshot = false;
	/** [PATH] 원격 이미지 경로 리스트 (PACS에 있는 이미지) */
	private final List<String> remotePaths = new CopyOnWriteArrayList<>();
	/** [PATH] 로컬 이미지 경로 리스트 (C-MOVE로 수신한 이미지) */
	private final List<String> localPaths = new CopyOnWriteArrayList<>();
	/** [PATH] 이미지 수신 상태 */
	private volatile String partialRetrieveStatus;

	/** [REPORT] UI에 표시할 사용자 보고서 리스트 */
	private List<LoadedReport> userReportsToShow = null;

	/** [IVIEW] iView 보고서 조회용 ReportKey */
	private String iViewReportKey = "";

	// ===== 이미지 관리 컬렉션 =====
	/** [IMAGE] 시리즈별 이미지 관리 */
	private SeriesImages seriesImages = new SeriesImages();
	/** [IMAGE] 시리즈 이미지 모델 리스트 */
	private List<SeriesImageModel> seriesImageModels = new ArrayList<>();
	

	/**
	 * This cache is shared by all table cells. The concurrent map allows computeIfAbsent from any
	 * thread and keeps one entry per style key, with no removal.
	 */
	private static final Map<String, String> BADGE_STYLE_CACHE = new ConcurrentHashMap<>();

	/**
	 * [CONSTRUCTOR] Default Constructor
	 * 
	 * 목적: └── 기본 생성자 (표시용 전체 이름 바인딩만 설정, Property 개별 설정) └──
	 */
	public StudyModel() {
		bindFullName();
	}

	/**
	 * [CONSTRUCTOR] Full Constructor
	 * 
	 * 목적: └── 모든 Study 정보를 한 번에 설정하는 생성자
	 * 
	 * @param accessionNumber       접수 번호 (0008,0050)
	 * @param studyInstanceUID      Study Instance UID (0020,000D)
	 * @param studyDate             Study Date (0008,0020)
	 * @param studyTime             Study Time (0008,0030)
	 * @param patientId             Patient ID (0010,0020)
	 * @param patientName           Patient Name (0010,0010)
	 * @param sex                   성별 (0010,0040)
	 * @param birthdate             생년월일 (0010,0030)
	 * @param age                   나이 (0010,1010)
	 * @param modality              Modality (0008,0060)
	 * @param bodypart              Body Part Examined (0018,0015)
	 * @param imageCount            이미지 수
	 * @param studyKey              StudyKey
	 * @param refPhysicianName      의뢰 의사 (0008,0090)
	 * @param operatorName          시행자
	 * @param studyDescription      검사 설명
	 * @param seriesDescription     시리즈 설명
	 * @param contentTypes          콘텐츠 유형 집합
	 * @param institutionName       촬영 기관 (0008,0080)
	 * @param manufacturer          장비 제조사 (0008,0070)
	 * @param manufacturerModelname 장비 모델명 (0008,1090)
	 */
	public StudyModel(String accessionNumber, String studyInstanceUID, String studyDate, String studyTime,
			String patientId, String patientName, String sex, String birthdate, String age, 
			String modality,
			String bodypart, int imageCount, String studyKey, String refPhysicianName, String operatorName,
			String studyDescription, String seriesDescription, EnumSet<ContentType> contentTypes, String institutionName, 
			String manufacturer,
			String manufacturerModelname) {
		// Unlike the setters, the constructor stores these values as passed, without turning null
		// into "" or trimming.
		this.accessionNumber.set(accessionNumber);
		this.studyInstanceUID.set(studyInstanceUID);
		// Date is set before time, and each setter rebuilds studyDateTime from both parts, so the
		// combined value is complete once setStudyTime runs. setStudyDate also calls resolveAge
		// before birthdate or age are known.
		this.setStudyDate(studyDate);
		this.setStudyTime(studyTime);

		this.patientId.set(patientId);
		this.patientName.set(patientName);
		this.sex.set(sex);
		// setBirthday and setAge each call resolveAge. setAge runs last, so the final age sees the
		// study date, birthdate and PatientAge together.
		setBirthday(birthdate); // normalizes to yyyyMMdd; keeps age-like values separately
		setAge(age);            // stores received PatientAge; resolveAge() computes final display value

		this.modality.set(modality);
		// modalitiesDisplay is trimmed here, while modality keeps the value as passed.
		this.modalitiesDisplay.set(modality != null ? modality.trim() : "");
		this.bodypart.set(bodypart);
		this.imageCount.set(imageCount);
		this.studyKey.set(studyKey);

		this.refPhysicianName.set(refPhysicianName);
		this.operatorName.set(operatorName);

		// The passed set is stored as is. The add, remove and clear methods replace it with a new
		// set rather than changing it.
		this.contentTypes.set(contentTypes);
		this.institutionName.set(institutionName);
		this.manufacturer.set(manufacturer);
		this.manufacturerModelName.set(manufacturerModelname);
		// fullPatientName is bound from here on, so it is only ever written by the binding;
		// calling set on it directly would throw.
		bindFullName();
	}

	/**
	 * 
	 * setupContentTypeIcon
	 * <p>
	 * contentTypes 테이블 컬럼에 색상 배지를 설정하는 메소드입니다.
	 * ContentType의 각 항목에 설정된 색상으로 배지를 표시합니다.
	 * </p>
	 * 
	 * @param tc 테이블 컬럼
	 * @return boolean 성공 여부
	 */
	public static boolean setupContentTypeIcon(TableColumn<StudyModel, EnumSet<ContentType>> tc) {
		// A null column returns false and installs nothing.
		if (tc == null)
			return false;
		tc.setCellFactory(column -> new TableCell<StudyModel, EnumSet<ContentType>>() {
			@Override
			protected void updateItem(EnumSet<ContentType> item, boolean empty) {
				super.updateItem(item, empty);

				// Cells are reused, so empty or null rows must clear both text and graphic, or
				// they would show a previous row's badges.
				if (item != null && !empty) {
					// A new container is built on every update, so badges never pile up across
					// calls.
					HBox iconContainer = new HBox();
					iconContainer.setSpacing(5);
					iconContainer.setAlignment(Pos.CENTER);
					iconContainer.setStyle("-fx-padding: 2;");

					// The bookmark star comes from the row's starred flag, not from the content
					// type set, and is placed before the other badges.
					StudyModel rowSmo = (getTableRow() != null && getTableRow().getItem() instanceof StudyModel)
							? getTableRow().getItem()
							: null;
					if (rowSmo != null && rowSmo.isStarred()) {
						// A failure while building the star is logged, and the content badges are
						// still drawn.
						try {
							Label star = new Label(ContentType.Bookmark.getBadgeText());
							star.setStyle("-fx-text-fill: " + ContentType.Bookmark.getBadgeColor()
									+ "; -fx-font-size: 14px; -fx-font-weight: bold;");
							star.setMinSize(javafx.scene.layout.Region.USE_PREF_SIZE, 16);
							star.setMaxWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
							star.setAlignment(Pos.CENTER);
							javafx.scene.control.Tooltip.install(star,
									new javafx.scene.control.Tooltip(ContentType.Bookmark.toString()));
							iconContainer.getChildren().add(star);
						} catch (Exception e) {
							log.warn("setupContentTypeIcon bookmark star failed.", e);
						}
					}

					// Each badge is built in its own try block, so one failing type is logged and
					// skipped without losing the rest.
					item.forEach(type -> {
						try {
							// None and types with empty badge text produce no badge.
							if (type == ContentType.None || type.getBadgeText().isEmpty())
								return;

							Label badge = StudyModel.createBadge(type.getBadgeText(), type.getBadgeColor(),
									type.isBadgeOutline());
							Tooltip.install(badge, new Tooltip(type.toString()));
							iconContainer.getChildren().add(badge);
						} catch (Exception e) {
							log.warn("setupContentTypeIcon {} badge failed.", type, e);
						}
					});

					setAlignment(Pos.CENTER);
					setGraphic(iconContainer);
				} else {
					setText(null);
					setGraphic(null);
				}
			}
		});

		return true;
	}

	/**
	 * [BADGE] 배지 Label 생성 + 동일 스타일 문자열 캐시 재사용
	 */
	public static Label createBadge(String text, String color, boolean outline) {
		Label badge = new Label(text);
		badge.setPrefHeight(16);
		badge.setMaxHeight(16);
		badge.setMinSize(javafx.scene.layout.Region.USE_PREF_SIZE, 16);
		badge.setMaxWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
		badge.setAlignment(Pos.CENTER);

		// Badges of one or two characters use 10px text; longer ones use 8px.
		int fontSize = (text.length() <= 2) ? 10 : 8;
		// 색상/외곽선/글자 크기 조합별 스타일 캐시
		String key = color + "|" + outline + "|" + fontSize;
		badge.setStyle(BADGE_STYLE_CACHE.computeIfAbsent(key, k -> buildBadgeStyle(color, outline, fontSize)));
		return badge;
	}

	/** 배지 CSS 생성 Helper */
	private static String buildBadgeStyle(String color, boolean outline, int fontSize) {
		// Outline badges get a white fill, with the given color on text and border. Filled badges
		// use the color as background and choose text color by brightness.
		if (outline) {
			return String.format(
					"-fx-background-color: white;" + "-fx-background-radius: 3;" + "-fx-text-fill: %s;"
							+ "-fx-border-color: %s;" + "-fx-border-radius: 3;" + "-fx-border-width: 1.2;"
							+ "-fx-padding: 0 3 0 3;" + "-fx-font-weight: bold;" + "-fx-font-size: %dpx;"
							+ "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.55), 2, 0.25, 0, 0);",
					color, color, fontSize);
		}
		String textColor = pickTextColorFor(color);
		return String.format(
				"-fx-background-color: %s;" + "-fx-background-radius: 3;" + "-fx-text-fill: %s;"
						+ "-fx-border-color: rgba(0,0,0,0.4);" + "-fx-border-radius: 3;" + "-fx-border-width: 1;"
						+ "-fx-padding: 0 3 0 3;" + "-fx-font-weight: bold;" + "-fx-font-size: %dpx;"
						+ "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.60), 2, 0.30, 0, 0);",
				color, textColor, fontSize);
	}

	/**
	 * [STYLE] 밝기(luminance) 기반 텍스트 색상 자동 선택
	 */
	private static String pickTextColorFor(String hexColor) {
		try {
			String h = hexColor.replace("#", "");
			// Only the first six hex digits are read once '#' is removed. A shorter or non-hex
			// color throws and falls back to white text.
			int r = Integer.parseInt(h.substring(0, 2), 16);
			int g = Integer.parseInt(h.substring(2, 4), 16);
			int b = Integer.parseInt(h.substring(4, 6), 16);
			// This is a weighted brightness on 0 to 255 channels. For example, "#FFCC00" gives
			// 0.299*255 + 0.587*204 + 0 ≈ 196, which is above 150, so dark text is used.
			double luminance = (0.299 * r + 0.587 * g + 0.114 * b);
			return luminance > 150 ? "#1a1a1a" : "white";
		} catch (Exception e) {
			return "white";
		}
	}

	/**
	 * 
	 * setupReportTypeIcon
	 * <p>
	 * reportTypes 테이블 컬럼에 색상 배지를 설정하는 메소드입니다.
	 * ReportType의 각 항목에 설정된 색상으로 배지를 표시합니다.
	 * </p>
	 * 
	 * @param tc 테이블 컬럼
	 * @return boolean 성공 여부
	 */
	public static boolean setupReportTypeIcon(TableColumn<StudyModel, EnumSet<ReportType>> tc) {
		if (tc == null) {
			return false;
		}
		tc.setCellFactory(column -> new TableCell<StudyModel, EnumSet<ReportType>>() {
			@Override
			protected void updateItem(EnumSet<ReportType> item, boolean empty) {
				super.updateItem(item, empty);

				if (item != null && !empty) {
					HBox iconContainer = new HBox();
					iconContainer.setSpacing(5);
					iconContainer.setAlignment(Pos.CENTER);
					iconContainer.setStyle("-fx-padding: 2;");

					// Each report badge gets its own try block for the same reason as in the
					// content column.
					item.forEach(type -> {
						try {
							if (type == ReportType.None || type.getBadgeText().isEmpty())
								return;

							Label badge = StudyModel.createBadge(type.getBadgeText(), type.getBadgeColor(),
									type.isBadgeOutline());
							Tooltip.install(badge, new Tooltip(type.toString()));
							iconContainer.getChildren().add(badge);
						} catch (Exception e) {
							log.warn("setupReportTypeIcon {} badge failed.", type, e);
						}
					});

					setAlignment(Pos.CENTER);
					setGraphic(iconContainer);
				} else {
					setText(null);
					setGraphic(null);
				}
			}
		});
		return true;
	}

	/**
	 * [DATE] 날짜 형식 변환 유틸리티
	 * 
	 * 목적: └── YYYYMMDD (20241112) → YYYY-MM-DD (2024-11-12) 변환 └── DICOM 표준
	 * 형식을 UI 표시용 형식으로 변환
	 * 
	 * @param strDate 원본 날짜 문자열 (YYYYMMDD)
	 * @return 변환된 날짜 문자열 (YYYY-MM-DD), null 입력 시 빈 문자열
	 */
	public static String translateDateFormat(String strDate) {
		if (strDate == null || strDate.isBlank()) {
			return "";
		}

		// Longer values are cut to 10 characters first, so "2024-11-12T09:00" becomes
		// "2024-11-12".
		strDate = (strDate != null && strDate.length() > 10) ? strDate.substring(0, 10) : strDate;

		// [FORMAT] YYYYMMDD → YYYY-MM-DD 변환
		// ASSERT: 5번째 문자가 '-'가 아니면 YYYYMMDD 형식
		if (strDate.length() > 4 && strDate.charAt(4) != '-') {
			// Input with no '-' at index 4 and at least 8 characters is reformatted, for example
			// "20241112" becomes "2024-11-12". Shorter values are returned as given.
			if (strDate.length() >= 8) {
				strDate = strDate.substring(0, 4) + "-" +
						strDate.substring(4, 6) + "-" +
						strDate.substring(6, 8);
			}
		}

		return strDate;
	}

	/**
	 * [TIME] 시간 형식 변환 유틸리티
	 * 
	 * 목적: └── HHMMSS 또는 HH:MM:SS → HH:MM 변환 └── 초 단위 제거하여 UI 표시용
	 * 형식으로 변환
	 * 
	 * @param strSecond 원본 시간 문자열 (HHMMSS 또는 HH:MM:SS)
	 * @return 변환된 시간 문자열 (HH:MM), null 입력 시 빈 문자열
	 */
	public static String translateTimeFormat(String strSecond) {
		if (strSecond == null) {
			return "";
		}

		// [PARSE] 소수점 제거 (0008,0030)
		// REASON: 시간 값에 소수점이 포함된 경우 (예: "100530.000000")
		int dot_index = strSecond.indexOf(".");
		// The fraction is dropped before parsing, so "100530.000000" becomes "100530", which the
		// third attempt turns into "10:05". If all three attempts fail, the original string,
		// fraction included, is returned.
		String strSecond2 = (dot_index >= 0) ? strSecond.substring(0, dot_index) : strSecond;

		// [LOG] 변환 시도 로깅 배열
		java.util.StringJoiner strLog = new java.util.StringJoiner("\n");

		// [TRY-1] HH:mm:ss 형식 시도
		try {
			// The colon forms are tried first. An input like "1005" matches none of the three
			// patterns and comes back unchanged.
			DateTimeFormatter format1 = DateTimeFormatter.ofPattern("HH:mm:ss");
			LocalTime time = LocalTime.parse(strSecond2, format1);
			DateTimeFormatter format2 = DateTimeFormatter.ofPattern("HH:mm");
			return time.format(format2);
		} catch (DateTimeParseException e) {
			strLog.add("Time format translation failed: " + e.getMessage());
		}

		// [TRY-2] HH:mm 형식 시도 (이미 분 단위까지만 있는 경우)
		try {
			DateTimeFormatter format1 = DateTimeFormatter.ofPattern("HH:mm");
			LocalTime time = LocalTime.parse(strSecond2, format1);
			DateTimeFormatter format2 = DateTimeFormatter.ofPattern("HH:mm");
			return time.format(format2);
		} catch (DateTimeParseException e) {
			strLog.add("Time format translation failed: " + e.getMessage());
		}

		// [TRY-3] HHmmss 형식 시도 (DICOM 기본 형식)
		try {
			DateTimeFormatter format1 = DateTimeFormatter.ofPattern("HHmmss");
			LocalTime time = LocalTime.parse(strSecond2, format1);
			DateTimeFormatter format2 = DateTimeFormatter.ofPattern("HH:mm");
			return time.format(format2);
		} catch (Exception e) {
			strLog.add("Time format translation failed: " + e.getMessage());
			// [LOG] 모든 변환 실패 시 로그
			log.debug("[DICOM] 시간 형식 변환 실패: {}", strLog.toString());
		}

		// [FAIL] 변환 실패 시 원본 반환
		return strSecond;
	}

	// ===== JavaFX Property Getters/Setters =====

	/** [GETTER] Accession Number 반환 */
	public String getAccessionNumber() {
		return accessionNumber.get();
	}

	/**
	 * [SETTER] Accession Number 설정
	 * [SECURITY] Null-safe + Trim
	 */
	public void setAccessionNumber(String s) {
		accessionNumber.set(s != null ? s.trim() : "");
	}

	/** [GETTER] Study Instance UID 반환 */
	public String getStudyInstanceUID() {
		return studyInstanceUID.get();
	}

	/**
	 * [SETTER] Study Instance UID 설정
	 * [SECURITY] Null-safe + Trim
	 */
	public void setStudyInstanceUID(String s) {
		studyInstanceUID.set(s != null ? s.trim() : "");
	}

	/** [GETTER] Study Date 반환 (YYYY-MM-DD 형식) */
	public String getStudyDate() {
		return studyDate.get();
	}

	/**
	 * [SETTER] Study Date 설정
	 * [FORMAT] 자동으로 YYYYMMDD → YYYY-MM-DD 변환
	 * [SECURITY] Null-safe + Trim
	 */
	public void setStudyDate(String s) {
		s = s != null ? s.trim() : "";
		this.studyDate.set(translateDateFormat(s));

		// [DATETIME] Study DateTime 자동 업데이트 (date + time)
		setStudyDateTime(this.getStudyDate() + " " + this.getStudyTime());

		// 검사일 기준으로 나이 재계산
		resolveAge();
	}

	/** [GETTER] Study Time 반환 (HH:MM 형식) */
	public String getStudyTime() {
		return studyTime.get();
	}

	/**
	 * [SETTER] Study Time 설정
	 * [FORMAT] 자동으로 HHMMSS → HH:MM 변환
	 * [SECURITY] Null-safe + Trim
	 */
	public void setStudyTime(String s) {
		s = s != null ? s.trim() : "";
		// A blank time stays "", because every parse fails and the original empty string is
		// returned.
		this.studyTime.set(translateTimeFormat(s));

		// [DATETIME] Study DateTime 자동 업데이트 (date + time)
		setStudyDateTime(this.getStudyDate() + " " + this.getStudyTime());
	}

	/** [GETTER] Study DateTime 반환 (날짜 + 시간 통합) */
	public String getStudyDateTime() {
		return studyDateTime.get();
	}

	/** [SETTER] Study DateTime 설정 */
	public void setStudyDateTime(String s) {
		studyDateTime.set(s != null ? s.trim() : "");
	}

	/** [GETTER] Patient ID 반환 */
	public String getPatientId() {
		return patientId.get();
	}

	/**
	 * [SETTER] Patient ID 설정
	 * [SECURITY] Null-safe + Trim
	 */
	public void setPatientId(String s) {
		patientId.set(s != null ? s.trim() : "");
	}

	/** [GETTER] Patient Name 반환 */
	public String getPatientName() {
		return patientName.get();
	}

	/**
	 * [SETTER] Patient Name 설정
	 * [SECURITY] Null-safe + Trim
	 */
	public void setPatientName(String s) {
		patientName.set(s != null ? s.trim() : "");
	}

	/** Full display name: "modifiedName (patientName)" */
	public String getFullPatientName() {
		return fullPatientName.get();
	}

	/** [GETTER] Starred(즐겨찾기) */
	public boolean isStarred() {
		return starred.get();
	}

	/** [SETTER] Starred(즐겨찾기) */
	public void setStarred(boolean value) {
		starred.set(value);
	}

	/** [PROPERTY] JavaFX Binding용 */
	public javafx.beans.property.BooleanProperty starredProperty() {
		return starred;
	}

	/** 스냅샷에서 로드된 행 여부 */
	public boolean isFromSnapshot() {
		return fromSnapshot;
	}

	/** @see #isFromSnapshot() */
	public void setFromSnapshot(boolean value) {
		this.fromSnapshot = value;
	}

	/**
	 * [REPORT] 보고서용 환자 이름 반환
	 * koreanOnly=true: modifiedName이 있으면 modifiedName만 반환
	 * 그 외: 전체 표시 이름 반환
	 */
	public String getReportPatientName(boolean koreanOnly) {
		// With koreanOnly set, a blank modifiedName falls back to the full display name.
		if (koreanOnly) {
			String korean = getModifiedName();
			if (korean != null && !korean.isBlank())
				return korean;
		}
		return getFullPatientName();
	}

	/** [GETTER] Patient Sex 반환 */
	public String getSex() {
		return sex.get();
	}

	/**
	 * [SETTER] Patient Sex 설정
	 * [SECURITY] Null-safe + Trim
	 */
	public void setSex(String s) {
		sex.set(s != null ? s.trim() : "");
	}

	/** [GETTER] Birthdate — 정규화 성공 시 YYYYMMDD, 나이 값이면 비어 있음, 그 밖에는 원본 값 */
	public String getBirthdate() {
		return birthdate.get();
	}

	/** [GETTER] Age 반환 — 1차: PatientAge 수신값 / 2차: 생년월일 필드의 나이 값 / 3차: birthdate에서 계산 */
	public String getAge() {
		return age.get();
	}

	/** [SETTER] 나이 설정 — 수신한 PatientAge 값을 PatientAgeFormatter.forDisplay로 정규화하여 저장 */
	public void setAge(String s) {
		receivedAge = PatientAgeFormatter.forDisplay(s);
		resolveAge();
	}

	/** Returns true if a PatientAge value was received */
	public boolean hasReceivedAge() {
		return !receivedAge.isEmpty();
	}

	/** Returns true if a received age or an age from the birth date field is stored */
	public boolean hasStoredAge() {
		return !receivedAge.isEmpty() || (ageFromBirthField != null && !ageFromBirthField.isEmpty());
	}

	/** Removes all stored age data from this model */
	public void clearStoredAge() {
		// After clearing, resolveAge falls back to an age computed from birthdate, or "" if there
		// is none.
		receivedAge = "";
		ageFromBirthField = "";
		resolveAge();
	}

	/**
	 * age StringProperty를 우선순위에 따라 최종 갱신.
	 * 우선순위: PatientAge 수신값 > ageFromBirthField(비-날짜 나이) > birthdate 계산값
	 */
	private void resolveAge() {
		String received = receivedAge != null ? receivedAge : "";
		final String resolved;
		// A received PatientAge wins only if it passes isAge. Otherwise an age found in the birth
		// date field is used, then one computed from birthdate against the study date.
		if (PatientAgeFormatter.isAge(received)) {
			// 이미 정규화된 값은 그대로 사용
			resolved = received;
		} else if (ageFromBirthField != null && !ageFromBirthField.isEmpty()) {
			resolved = ageFromBirthField;
		} else {
			String calc = calcAgeFromBirthdate();
			// When nothing can be computed, the received value is shown even though it failed
			// isAge, so it is displayed rather than dropped.
			resolved = calc.isEmpty() ? received : calc;
		}
		age.set(resolved);
	}

	/**
	 * [AGE CALC] birthdate Property에서 나이 계산 (age Property는 변경하지 않음)
	 *
	 * @return 나이 문자열. 생년월일이 없거나 파싱 실패 시 빈 문자열.
	 */
	private String calcAgeFromBirthdate() {
		String b = birthdate.get();
		// Only an exact 8-character birthdate is parsed. Raw values that setBirthday kept at any
		// other length yield no computed age.
		if (b == null || b.length() != 8) {
			return "";
		}
		java.time.LocalDate birth;
		try {
			birth = java.time.LocalDate.parse(b, java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
		} catch (java.time.format.DateTimeParseException e) {
			return "";
		}
		return elbelor.util.core.DateUtil.calculateAge(birth, studyDateOrToday())
		        .map(String::valueOf).orElse("");
	}

	/** Returns the study date parsed from the studyDate Property, or today if unavailable. */
	private java.time.LocalDate studyDateOrToday() {
		String sd = getStudyDate(); // YYYY-MM-DD (ISO) 또는 YYYYMMDD
		// Without a usable study date, age is computed against today, so the same record can show
		// a different age on a later day.
		if (sd == null || sd.isEmpty()) {
			return java.time.LocalDate.now();
		}
		try {
			// setStudyDate stores the dashed form for inputs of 8 or more characters, so this
			// parse normally succeeds. The DateUtil path covers values that translateDateFormat
			// left unchanged.
			return java.time.LocalDate.parse(sd, java.time.format.DateTimeFormatter.ISO_LOCAL_DATE);
		} catch (java.time.format.DateTimeParseException e) {
			// YYYYMMDD fallback via DateUtil
			return elbelor.util.core.DateUtil.normalizeToYyyyMMdd(sd)
			        .map(d -> java.time.LocalDate.parse(d, java.time.format.DateTimeFormatter.BASIC_ISO_DATE))
			        .orElseGet(java.time.LocalDate::now);
		}
	}

	/** [GETTER] Modality 반환 */
	public String getModality() {
		return modality.get();
	}

	/**
	 * [SETTER] Modality 설정
	 * modalitiesDisplay도 modality와 동일한 값으로 채운다.
	 */
	public void setModality(String s) {
		modality.set(s != null ? s.trim() : "");
		modalitiesDisplay.set(modality.get());
	}

	/** [GETTER] 모달리티 표시값 */
	public String getModalitiesDisplay() {
		return modalitiesDisplay.get();
	}

	/** [SETTER] 모달리티 표시값 저장 — 공백 trim */
	public void setModalitiesDisplay(String s) {
		modalitiesDisplay.set(s != null ? s.trim() : "");
	}

	/** JavaFX binding (테이블 Binding용) */
	public StringProperty modalitiesDisplayProperty() {
		return modalitiesDisplay;
	}

	/** [GETTER] Bodypart 반환 */
	public String getBodypart() {
		return bodypart.get();
	}

	/**
	 * [SETTER] Bodypart 설정
	 * [SECURITY] Null-safe + Trim
	 */
	public void setBodypart(String s) {
		bodypart.set(s != null ? s.trim() : "");
	}

	/** [GETTER] Image Count 반환 */
	public int getImageCount() {
		return imageCount.get();
	}

	/** [SETTER] Image Count 설정 */
	public void setImageCount(int n) {
		imageCount.set(n);
	}

	/** [GETTER] StudyKey 반환 */
	public String getStudyKey() {
		return studyKey.get();
	}

	/**
	 * [SETTER] StudyKey 설정
	 * [SECURITY] Null-safe + Trim
	 */
	public void setStudyKey(String s) {
		studyKey.set(s != null ? s.trim() : "");
	}

	/** [GETTER] Referring Physician Name 반환 (원본 값) */
	public String getRefPhysicianName() {
		return refPhysicianName.get();
	}

	/** [SETTER] Referring Physician Name 설정 — 원본 보존 */
	public void setRefPhysicianName(String s) {
		// The value is kept untrimmed so the original is preserved; getRefPhysicianNameDisplay
		// formats it for the UI.
		refPhysicianName.set(s != null ? s : "");
	}

	/** [DISPLAY] Referring Physician Name for UI rendering (PersonNameFormatter) */
	public String getRefPhysicianNameDisplay() {
		return PersonNameFormatter.forDisplay(refPhysicianName.get());
	}

	/** [GETTER] Operator Name 반환 (원본 값) */
	public String getOperatorName() {
		return operatorName.get();
	}

	/** [SETTER] Operator Name 설정 — 원본 보존 */
	public void setOperatorName(String s) {
		// The value is kept as received; getOperatorNameDisplay formats it for display.
		operatorName.set(s != null ? s : "");
	}

	/** [DISPLAY] Operator Name for UI rendering (PersonNameFormatter) */
	public String getOperatorNameDisplay() {
		return PersonNameFormatter.forDisplay(operatorName.get());
	}

	/** [GETTER] Study Description 반환 */
	public String getStudyDescription() {
		return studyDescription.get();
	}

	/** [SETTER] Study Description 설정 — Null-safe */
	public void setStudyDescription(String s) {
		studyDescription.set(s != null ? s : "");
	}

	/** [GETTER] Series Description 반환 */
	public String getSeriesDescription() {
		return seriesDescription.get();
	}

	/** [SETTER] Series Description 설정 — Null-safe */
	public void setSeriesDescription(String s) {
		seriesDescription.set(s != null ? s : "");
	}

	/** [GETTER] Content Types 반환 */
	public EnumSet<ContentType> getContentTypes() {
		return contentTypes.get();
	}

	/** [SETTER] Content Types 설정 */
	public void setContentTypes(EnumSet<ContentType> types) {
		contentTypes.set(types);
	}

	/** [GETTER] 아카이브 상태 */
	public String getArchiveStatus() {
		return archiveStatus.get();
	}

	/** JavaFX binding (테이블 Binding 용) */
	public StringProperty archiveStatusProperty() {
		return archiveStatus;
	}

	/** [SETTER] 아카이브 상태 설정 */
	public void setArchiveStatus(String status) {
		// A null or empty status becomes "ONLINE". Other values are kept verbatim, and isArchived
		// and isRetired match them exactly, case included.
		archiveStatus.set(status != null && !status.isEmpty() ? status : "ONLINE");
	}

	/** [QUERY] 아카이브 여부 확인 */
	public boolean isArchived() {
		return "ARCHIVED".equals(archiveStatus.get());
	}

	/** [QUERY] 보관 만료 여부 확인 */
	public boolean isRetired() {
		return "RETIRED".equals(archiveStatus.get());
	}

	/** [QUERY] 특정 Content Type 보유 여부 확인 */
	public boolean hasContentType(ContentType type) {
		return contentTypes.get().contains(type);
	}

	/** [QUERY] 특정 Content Type 중 하나라도 보유 여부 확인 */
	public boolean hasContentType(EnumSet<ContentType> types) {
		// An empty argument set returns false.
		for (ContentType type : types) {
			if (this.contentTypes.get().contains(type))
				return true;
		}

		return false;
	}

	/** [GETTER] Report Types 반환 */
	public EnumSet<ReportType> getReportTypes() {
		return reportTypes.get();
	}

	/** [SETTER] Report Types 설정 */
	public void setReportTypes(EnumSet<ReportType> types) {
		reportTypes.set(types);
	}

	/** [QUERY] 특정 Report Type 보유 여부 확인 */
	public boolean hasReportType(ReportType type) {
		return this.reportTypes.get().contains(type);
	}

	/** [QUERY] 특정 Report Type 중 하나라도 보유 여부 확인 */
	public boolean hasReportType(EnumSet<ReportType> types) {
		for (ReportType type : types) {
			if (this.reportTypes.get().contains(type))
				return true;
		}

		return false;
	}

	/** [GETTER] Institution Name 반환 */
	public String getInstitutionName() {
		return institutionName.get();
	}

	/**
	 * [SETTER] Institution Name 설정
	 * [SECURITY] Null-safe
	 */
	public void setInstitutionName(String s) {
		institutionName.set(s != null ? s : "");
	}

	/** [GETTER] Manufacturer 반환 */
	public String getManufacturer() {
		return manufacturer.get();
	}

	/** [SETTER] Manufacturer 설정 */
	public void setManufacturer(String manufacturer) {
		this.manufacturer.set(manufacturer);
	}

	/** [GETTER] Manufacturer Model Name 반환 */
	public String getManufacturerModelName() {
		return this.manufacturerModelName.get();
	}

	/** [GETTER] User Report Shows 반환 */
	public List<LoadedReport> getUserReportShow() {
		return userReportsToShow;
	}

	/**
	 * [SETTER] User Report Shows 설정
	 */
	public void setUserReportShow(List<LoadedReport> mapUserReportShow) {
		this.userReportsToShow = mapUserReportShow;
	}

	/** [GETTER] Modified Name(Korean) 반환 */
	public String getModifiedName() {
		return modifiedName.get();
	}

	/**
	 * [SETTER] Modified Name(Korean) 설정
	 * [SECURITY] Null-safe + Trim
	 */
	public void setModifiedName(String s) {
		modifiedName.set(s != null ? s.trim() : "");
	}

	/** [QUERY] Mammography 여부 확인 */
	public Boolean isMammousN() {
		// Only the body part value "BREAST-MAMMOUS", in any case, counts; null or blank gives
		// false.
		if (bodypart.get() == null || bodypart.get().isBlank()) {
			return false;
		} else {
			return bodypart.get().compareToIgnoreCase("BREAST-MAMMOUS") == 0;
		}
	}

	/**
	 * [QUERY] 외부 파일 경로 존재 여부 확인
	 *
	 * @return 시리즈 이미지 중 하나라도 외부 경로가 있으면 true
	 */
	public boolean hasExternalPath() {
		if (seriesImages == null)
			return false;
		// This returns true as soon as any series image has a non-blank external path.
		for (SeriesImageModel si : seriesImages.getSims()) {
			if (si.getExternalPath() != null && !si.getExternalPath().isBlank()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * [SETTER] Patient Birthdate 설정
	 * [SECURITY] Null-safe + 표준화된 출력 형식
	 * <p>8자리 숫자는 정규화 결과가 원입력과 일치할 때만 생년월일로 저장한다.
	 * 나이 형식의 값은 birthdate를 비우고 ageFromBirthField에 보존하며,
	 * 그 밖의 값은 birthdate에 원본 그대로 저장한다.</p>
	 */
	public void setBirthday(String s) {
		// Null and blank input both clear birthdate and any age taken from the birth field.
		String input = s != null ? s.trim() : "";
		if (input.isEmpty()) {
			birthdate.set("");
			ageFromBirthField = "";
		} else {
			Optional<String> normYmd = Optional.empty();
			try {
				normYmd = elbelor.util.core.DateUtil.normalizeToYyyyMMdd(input);
			} catch (Exception ex) {
				// Only the input length is logged, not the value.
				log.warn("setBirthday: date normalize failed (len={}): {}", input.length(), ex.getMessage());
			}
			// 8자리 숫자는 정규화 결과가 원입력과 다르면 날짜가 아닌 값으로 처리
			if (normYmd.isPresent() && input.matches("\\d{8}")
					&& !normYmd.get().equals(input)) {
				normYmd = Optional.empty();
			}
			if (normYmd.isPresent()) {
				birthdate.set(normYmd.get());
				ageFromBirthField = "";
			} else if (PatientAgeFormatter.isAgeString(input)
					|| input.matches("\\d{1,3}")) {
				// 비-날짜 나이 값 — birthdate 비움, 표시용으로 정규화하여 보존
				birthdate.set("");
				ageFromBirthField = PatientAgeFormatter.forDisplay(input);
			} else {
				// 기타 미지 값 — 생년월일 Property에 원본 저장 (데이터 손실 방지)
				birthdate.set(input);
				ageFromBirthField = "";
			}
		}
		// Age is always re-resolved, so the displayed value follows whichever branch stored the
		// input.
		resolveAge();
	}

	/**
	 * [CONTENT TYPE] Content Type 추가
	 * 목적: 기존 Content Type 셋에 추가
	 */
	public void addContentType(ContentType type) {
		EnumSet<ContentType> cur = contentTypes.get();
		// Returning early when the type is already present avoids a needless change event and cell
		// rebuild.
		if (cur.contains(type))
			return;
		// A fresh set is built instead of adding to the current one because the property notifies
		// listeners only when the stored reference changes. Mutating the existing set in place
		// would leave bound table cells showing the old badges.
		EnumSet<ContentType> next = EnumSet.noneOf(ContentType.class);
		next.addAll(cur);
		next.add(type);
		contentTypes.set(next);
	}

	/**
	 * [CONTENT TYPE] Content Type 제거
	 * 목적: 기존 Content Type 셋에서 삭제
	 */
	public void removeContentType(ContentType type) {
		EnumSet<ContentType> cur = contentTypes.get();
		if (!cur.contains(type))
			return;
		// This uses the same copy-then-set rule as addContentType, so listeners are notified of
		// the removal.
		EnumSet<ContentType> next = EnumSet.noneOf(ContentType.class);
		next.addAll(cur);
		next.remove(type);
		contentTypes.set(next);
	}

	/**
	 * [CONTENT TYPE] Content Type 초기화
	 * 목적: Content Type을 빈 그룹으로 초기화
	 */
	public void clearContentType() {
		// Skipping an already empty set avoids a needless change event.
		if (contentTypes.get().isEmpty())
			return;
		contentTypes.set(EnumSet.noneOf(ContentType.class));
	}

	/**
	 * [REPORT TYPE] Report Type 추가
	 * 목적: 기존 Report Type 셋에 추가
	 */
	public void addReportType(ReportType type) {
		EnumSet<ReportType> cur = this.reportTypes.get();
		if (cur.contains(type))
			return;
		// A new set is needed for the same reason as in addContentType: only a new reference
		// triggers a property change.
		EnumSet<ReportType> next = EnumSet.noneOf(ReportType.class);
		next.addAll(cur);
		next.add(type);
		this.reportTypes.set(next);
	}

	/**
	 * [REPORT TYPE] Report Type 제거
	 * 목적: 기존 Report Type 셋에서 삭제
	 */
	public void removeReportType(ReportType type) {
		EnumSet<ReportType> cur = this.reportTypes.get();
		if (!cur.contains(type))
			return;
		// A copy is made here too, so removing a type fires a change event.
		EnumSet<ReportType> next = EnumSet.noneOf(ReportType.class);
		next.addAll(cur);
		next.remove(type);
		this.reportTypes.set(next);
	}

	/**
	 * [REPORT TYPE] Report Type 초기화
	 * 목적: Report Type을 빈 그룹으로 초기화
	 */
	public void clearReportType() {
		if (this.reportTypes.get().isEmpty())
			return;
		this.reportTypes.set(EnumSet.noneOf(ReportType.class));
	}

	/** [SETTER] Manufacturer Model Name 설정 */
	public void setManufacturerModelName(String setManufacturerModelName) {
		this.manufacturerModelName.set(setManufacturerModelName);
	}

	/** [GETTER] iView Report Key 반환 */
	public String getiViewReportKey() {
		return iViewReportKey;
	}

	/** [SETTER] iView Report Key 설정 */
	public void setiViewReportKey(String iViewReportKey) {
		this.iViewReportKey = iViewReportKey;
	}

	/** [GETTER] Series Images 반환 */
	public SeriesImages getSeriesImages() {
		return seriesImages;
	}

	/** [GETTER] Remote Paths 반환 (PACS에 있는 이미지 경로) */
	public List<String> getRemotePaths() {
		// The list is returned live. CopyOnWriteArrayList lets callers iterate while another
		// thread adds paths, with each iterator seeing a snapshot.
		return remotePaths;
	}

	/** [GETTER] Partial Retrieve Status 반환 */
	public String getPartialRetrieveStatus() {
		return partialRetrieveStatus;
	}

	/** [SETTER] Partial Retrieve Status 설정 */
	public void setPartialRetrieveStatus(String partialRetrieveStatus) {
		this.partialRetrieveStatus = partialRetrieveStatus;
	}

	/** [GETTER] Local Paths 반환 (C-MOVE로 수신한 로컬 이미지 경로) */
	public List<String> getLocalPaths() {
		return localPaths;
	}

	/**
	 * [CLEAR] 시리즈 이미지 데이터 초기화
	 * 목적: └── Series Images를 비우고 새 인스턴스로 교체
	 */
	public void clearImages() {
		// The old instance is cleared and then replaced. Anyone still holding the previous one
		// from getSeriesImages keeps that detached instance.
		this.seriesImages.clearImages();
		this.seriesImages = new SeriesImages();
	}

	/**
	 * [CLEAR] Local Paths 초기화
	 * 목적: └── 수신한 로컬 이미지 경로 리스트 초기화
	 */
	public void clearLocalPaths() {
		// The same list instance is kept and emptied, so references obtained from getLocalPaths
		// see the clearing.
		this.localPaths.clear();
	}

	/** [GETTER] SeriesImageModel 리스트 반환 */
	public List<SeriesImageModel> getSeriesImageModels() {
		return seriesImageModels;
	}

	/** [SETTER] SeriesImageModel 리스트 설정 */
	public void setSeriesImageModels(List<SeriesImageModel> sims) {
		this.seriesImageModels = sims;
	}

	/**
	 * modifiedName이 있고 patientName과 다르면 "modifiedName (patientName)" 형태로 연결.
	 * 값이 바뀔 때마다 binding이 자동으로 재계산됨.
	 */
	private void bindFullName() {
		// The binding recomputes whenever patientName or modifiedName changes.
		fullPatientName.bind(Bindings.createStringBinding(() -> {
			String pn = PersonNameFormatter.forDisplay(patientName.get());
			String mod = modifiedName.get();
			// modifiedName is compared with the formatted patient name, ignoring case. For
			// example, modifiedName "A" with formatted name "B" gives "A (B)". A blank or matching
			// modifiedName gives just the formatted name.
			if (mod.isBlank() || pn.equalsIgnoreCase(mod))
				return pn;
			return mod + " (" + pn + ")";
		}, patientName, modifiedName));
	}

	/**
	 * [HASH] HashCode 생성 (StudyInstanceUID 기반)
	 * 목적: └── Study를 고유하게 식별하기 위해 StudyInstanceUID만 사용 └── HashSet, HashMap에서
	 * 중복 제거 및 빠른 검색
	 */
	@Override
	public int hashCode() {
		// Only the UID feeds the hash, so studies that differ in modality, body part, date or time
		// share a bucket and are told apart by equals. Objects.hash of one value is 31 plus the
		// UID's own hash.
		return Objects.hash(getStudyInstanceUID());
	}

	/**
	 * [EQUALS] 동등성 비교 (다중 필드 기반, 대소문자 무시)
	 * 목적: └── Modality, BodyPart, StudyUID, Date, Time 비교
	 * 
	 * @param o 비교 대상 객체
	 * @return 모든 필드가 일치하면 true, 아니면 false
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// Two models are equal when modality, body part, UID, date and time all match, ignoring
		// case. Patient fields, counts and content types play no part.
		if (o instanceof StudyModel smo) {
			if (!sameIgnoreCase(getModality(), smo.getModality()))
				return false;
			if (!sameIgnoreCase(getBodypart(), smo.getBodypart()))
				return false;
			if (!sameIgnoreCase(getStudyInstanceUID(), smo.getStudyInstanceUID()))
				return false;
			if (getStudyDate().compareToIgnoreCase(smo.getStudyDate()) != 0)
				return false;
			if (getStudyTime().compareToIgnoreCase(smo.getStudyTime()) != 0)
				return false;

			return true;
		} else {
			return false;
		}
	}

	/** Case-insensitive comparison that also accepts null values */
	private static boolean sameIgnoreCase(String a, String b) {
		if (a == null || b == null)
			return a == b;
		return a.compareToIgnoreCase(b) == 0;
	}

	/**
	 * [LOG] 로그 전송용 Study 정보 문자열 생성
	 * 목적: └── 환자명 제외하고 식별 정보만 포함 └── 로그 분석 시 환자 정보 노출 방지
	 * 
	 * @return 쉼표로 구분된 필드 문자열 (Patient ID, Modality, Body Parts, Study
	 *         Date Time, Study UID)
	 */
	public String toLogString() {
		// Patient name is left out so this string can go to logs; toString includes it.
		StringJoiner sj = new StringJoiner(",");
		sj.add("Patient ID:" + getPatientId());
		sj.add("Modality:" + getModality());
		sj.add("BodyParts:" + getBodypart());
		sj.add("Study Date Time:" + getStudyDate() + ", " + getStudyTime());
		sj.add("Study Instance UID:" + getStudyInstanceUID());

		return sj.toString();
	}

	/**
	 * [STRING] 전체 정보 문자열 생성 (디버깅용)
	 * 목적: └── 환자 정보 포함 전체 Study 정보 문자열 생성 └── 디버깅 및 개발 시 확인용
	 * └── UI 출력 금지 (환자 정보 보호)
	 * 
	 * @return 쉼표로 구분된 전체 필드 문자열
	 */
	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(",");
		sj.add("Name:" + getFullPatientName());
		sj.add("Patient ID:" + getPatientId());
		sj.add("Modality:" + getModality());
		sj.add("BodyParts:" + getBodypart());
		sj.add("Study Date Time:" + getStudyDate() + ", " + getStudyTime());
		sj.add("Study Instance UID:" + getStudyInstanceUID());

		return sj.toString();
	}
}
