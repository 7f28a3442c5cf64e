/*
 * Holds the fixed vocabularies the program shares (content and report kinds with badge styles,
 * mammography view positions, lesion descriptors, study metadata, app modes and password rules) as
 * nested enums. Each carries some mix of an int code, a display label, a short code, a description
 * and a color. Most nested enums fill a static LinkedHashMap keyed by a text form of each constant
 * and expose getType lookups over it. Those lookups return the constant or throw the
 * RuntimeException built by noNameMapping or noValueMapping. The top-level converters turn
 * SurroundingTissue and AssociatedFeature sets into comma-joined labels and back, resolving each
 * piece through the enum's getType and logging rather than propagating bad pieces. APP_MODE ties a
 * feature set to a description that is translated and rebranded each time it is read.
 */
package elbelor.cmn;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringJoiner;

import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves only as a container: the nested types are static, and the class's own state is the
 * EMPTYSTRING label and the shared logger.
 */
public class Enums {
	/**
	 * Builds but does not throw the error for a text lookup that matched no key; callers write
	 * throw noNameMapping(name) so the compiler sees the method end there. The message carries the
	 * rejected text, e.g. (Nodul) for a misspelled Nature label.
	 */
	static RuntimeException noNameMapping(String typeName) {
		return new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
	}
	/**
	 * Integer counterpart used after a getType(int) scan finds no constant with the code, e.g.
	 * Category.getType(10) reports value (10).
	 */
	static RuntimeException noValueMapping(int value) {
		return new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
	}

	/**
	 * Label shared by every EMPTY constant below. Each enum copies it into its own field when that
	 * enum is first initialized, so reassigning this public non-final field later changes neither
	 * those constants nor their typeMapping keys.
	 */
	public static String EMPTYSTRING = "(Empty)";

	/**
	 * Used by the set converters and by AIResultDisplayMode.isNone, which log failures instead of
	 * passing them on to the caller.
	 */
	protected static Logger log = LoggerFactory.getLogger(Enums.class);

	/**
	 * EnumSet>SurroundingTissue> 과 string 간의 변환 기능
	 *
	 * EnumSet을 ','로 연결한 형식으로 문자열로 변환함
	 */
	public static EnumSet<SurroundingTissue> convertSurroundingTissue(String strvalue) {
		// String.split is applied without trimming, so "Edema, Duct Changes" yields " Duct
		// Changes" with a leading space, which matches no key and is skipped by the array
		// overload. A null argument throws NullPointerException here, outside any catch.
		String[] strvalues = strvalue.split(",");
		return convertSurroundingTissue(strvalues);
	}
	/**
	 * Resolves each piece on its own and returns whatever succeeded, so a partly bad string still
	 * yields the good flags: "Edema,XYZ,ST" gives {EDEMA, SKIN_THICKENING}, because both long
	 * labels and short codes are keys and XYZ is only logged.
	 */
	public static EnumSet<SurroundingTissue> convertSurroundingTissue(String[] strvalues) {
		EnumSet<SurroundingTissue> tissue_flags = EnumSet.noneOf( SurroundingTissue.class );
		for( String strvalue : strvalues ) {
			try {
				// The word empty, in any case, is dropped without a lookup; the EMPTYSTRING label
				// "(Empty)" is different text and resolves to the EMPTY constant, which is then
				// added.
				if( strvalue.compareToIgnoreCase("empty") != 0 ) {
					SurroundingTissue onetissue = SurroundingTissue.getType(strvalue);
					tissue_flags.add(onetissue);
				}
			} catch (Exception e) {
				log.warn("[BUS] SurroundingTissue 변환 실패: {}", e.getMessage(), e);
			}
		}
		return tissue_flags;
	}
	/**
	 * Joins long labels in EnumSet order, which is declaration order, so {EDEMA, DUCT_CHANGES}
	 * becomes "Duct Changes,Edema". Feeding that string back to the String overload rebuilds the
	 * same set.
	 */
	public static String convertSurroundingTissue(EnumSet<SurroundingTissue> values) {
		StringJoiner sj = new StringJoiner(",");
		for(SurroundingTissue tissue : values) {
			sj.add( tissue.toString() );
		}
		return sj.toString();
	}

	/**
	 * AssociatedFeature 관련 EnumSet>AssociatedFeature> 과 string 간의 변환기능
	 *
	 * EnumSet을 ','로 연결한 형식으로 문자열로 변환함
	 */

	public static EnumSet<AssociatedFeature> convertAssociatedFeature(String strvalue) {
		return convertAssociatedFeature(strvalue.split(","));
	}
	/**
	 * Accepts long labels and short codes alike because AssociatedFeature.typeMapping holds both,
	 * e.g. "Ca,Duct dilatation" gives {CALCIFICATION, DUCT_DILATATION}. Pieces matching no key are
	 * logged and skipped.
	 */
	public static EnumSet<AssociatedFeature> convertAssociatedFeature(String[] strvalues) {
		EnumSet<AssociatedFeature> flags = EnumSet.noneOf( AssociatedFeature.class );
		for(String strvalue : strvalues) {
			try {
				if( strvalue.compareToIgnoreCase("empty") != 0 ) {
					flags.add( AssociatedFeature.getType(strvalue) );
				}
			} catch (Exception e) {
				log.warn("[BUS] AssociatedFeature 변환 실패: {}", e.getMessage(), e);
			}
		}
		return flags;
	}

	/**
	 * Writes long labels only, never the short codes, in declaration order, so the output is
	 * always readable by the String overload.
	 */
	public static String convertAssociatedFeature(EnumSet<AssociatedFeature> values) {
		StringJoiner sj = new StringJoiner(",");
		for(AssociatedFeature f : values) {
			sj.add( f.toString() );
		}
		return sj.toString();
	}

	/**
	 * Content Type 정의와 배지 스타일 정보
	 */
	public enum ContentType {
		/**
		 * Arguments are code, display label, badge text, badge color as hex text and the outline
		 * flag. The label is also the typeMapping key, so labels must stay distinct. Badge text
		 * may repeat, as ME, AN and SR do. The outline flag is set only for the three iView kinds.
		 */
		None(0, "", "", "", false),
		Memo(1, "Memo", "ME", "#8b9098", false),
		iViewMemo(2, "iView Memo", "ME", "#8b9098", true),
		Annotation(3, "Annotation", "AN", "#16a085", false),
		iViewAnnotation(4, "iView Annotation", "AN", "#16a085", true),
		iViewReport(5, "iView Report", "RP", "#3d8fd1", true),
		MammousN(6, "MammousN Data", "MN", "#5b82ad", false),
		BUSAIResult(7, "Antecedent BUS AI result", "AI", "#5c6bc0", false),
		DicomSEG(8, "DICOM SEG", "SEG", "#27ae60", false),
		DicomSR(9, "DICOM SR", "SR", "#2e86de", false),
		DicomPR(10, "DICOM PR", "PR", "#9b59b6", false),
		Archived(11, "Archived", "AR", "#95a5a6", false),
		Retired(12, "Retired", "RT", "#6b7b7d", false),
		UsBotAiSR(13, "US-BOT AI SR", "SR", "#f39c12", false),
		UsBotImage(14, "US-BOT Image", "bot", "#e8590c", false),
		Bookmark(15, "Bookmark", "★", "#E8B923", false),
		;

    /**
     * Insertion order here fixes both the order of getType(int) scans and the character positions
     * in EnumSet2String, and it matches declaration order.
     */
    public static final LinkedHashMap<String, ContentType> typeMapping = new LinkedHashMap<>();
    static {
      typeMapping.put(None.toString(), None);
      typeMapping.put(Memo.toString(), Memo);
      typeMapping.put(iViewMemo.toString(), iViewMemo);
      typeMapping.put(Annotation.toString(), Annotation);
      typeMapping.put(iViewAnnotation.toString(), iViewAnnotation);
      typeMapping.put(iViewReport.toString(), iViewReport);
      typeMapping.put(MammousN.toString(), MammousN);
      typeMapping.put(BUSAIResult.toString(), BUSAIResult);
      typeMapping.put(DicomSEG.toString(), DicomSEG);
      typeMapping.put(DicomSR.toString(), DicomSR);
      typeMapping.put(DicomPR.toString(), DicomPR);
      typeMapping.put(Archived.toString(), Archived);
      typeMapping.put(Retired.toString(), Retired);
      typeMapping.put(UsBotAiSR.toString(), UsBotAiSR);
      typeMapping.put(UsBotImage.toString(), UsBotImage);
      typeMapping.put(Bookmark.toString(), Bookmark);
    }

		/**
		 * Exact, case-sensitive match on the display label: "DICOM SEG" gives DicomSEG but "Dicom
		 * SEG" or the constant name "DicomSEG" throws.
		 */
		public static ContentType getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}

		/**
		 * Linear scan comparing codes. Codes 0 to 15 are each used once, so getType(8) returns
		 * DicomSEG and any other code throws.
		 */
		public static ContentType getType(int value) {
			for( ContentType enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		/**
		 * Encodes membership as one O or X per map entry, in map order, giving a fixed
		 * 16-character flag string. {Memo, DicomSR} becomes XOXXXXXXXOXXXXXX, and a null set gives
		 * sixteen X characters. Adding a constant to the map lengthens every string this produces.
		 */
		public static String EnumSet2String(EnumSet<ContentType> arg) {
			StringBuilder sb = new StringBuilder();
			for( ContentType enumvalue : typeMapping.values() ) {
				if(arg != null && arg.contains(enumvalue)) {
					sb.append("O");
				}
				else {
					sb.append("X");
				}
			}
			return sb.toString();
		}

		private final int _value;
		private final String _strValue;
		private final String _badgeText;
		/**
		 * Kept as hex text rather than a JavaFX Color, unlike the Category and BMCategory colors.
		 */
		private final String _badgeColor;
		private final boolean _badgeOutline; // Badge 내부를 outline로 할 것 인지

		ContentType(int value, String strValue, String badgeText, String badgeColor, boolean badgeOutline) {
			_value = value;
			_strValue = strValue;
			_badgeText = badgeText;
			_badgeColor = badgeColor;
			_badgeOutline = badgeOutline;
		}

		/**
		 * Returns the display label rather than the constant name, so map keys and lists show text
		 * such as "iView Memo"; valueOf still needs the constant name.
		 */
		@Override
		public String toString() {
			return _strValue;
		}

		public int getValue() { return _value; }
		public String getBadgeText() { return _badgeText; }
		public String getBadgeColor() { return _badgeColor; }
		public boolean isBadgeOutline() { return _badgeOutline; }
	}


	/**
	 * Report Type과 ReportTypes에 대한 배지 스타일 정보
	 */
	public enum ReportType {
		/**
		 * The BR and R badges come in certificated and not-certificated pairs that share text and
		 * color and differ only by the outline flag. The legacy BusReport keeps its own color.
		 */
		None(0, "", "", "", false),
		BusReportCert(1, "Bus Report (certificated)", "BR", "#607d8b", false),
		BusReportNoCert(2, "Bus Report (not certificated)", "BR", "#607d8b", true),
		BusReport(3, "Bus Report (legacy)", "BR", "#7c93a0", false),
		ReportCert(4, "Report (certificated)", "R", "#607d8b", false),
		ReportNoCert(5, "Report (not certificated)", "R", "#607d8b", true),
		Abus3dReport(6, "ABus3D Report", "3D", "#607d8b", false),
		;

    /**
     * BusReport is inserted after ReportNoCert, so map order differs from declaration order.
     * EnumSet2String follows this map order and places BusReport sixth.
     */
    public static final LinkedHashMap<String, ReportType> typeMapping = new LinkedHashMap<>();
    static {
      typeMapping.put(None.toString(), None);
      typeMapping.put(BusReportCert.toString(), BusReportCert);
      typeMapping.put(BusReportNoCert.toString(), BusReportNoCert);
      typeMapping.put(ReportCert.toString(), ReportCert);
      typeMapping.put(ReportNoCert.toString(), ReportNoCert);
      typeMapping.put(BusReport.toString(), BusReport);
      typeMapping.put(Abus3dReport.toString(), Abus3dReport);
    }

		/**
		 * Picks a report kind from version and signing data. Only version v1, in any case, can be
		 * certificated, and only when signature and pem are both non-blank. For example,
		 * general=false with version "V1" and both present gives BusReportCert, a blank pem gives
		 * BusReportNoCert, and version "v2" gives BusReport whatever the signing. General reports
		 * have no legacy kind, so any non-v1 general report is ReportNoCert.
		 */
		public static ReportType of(boolean general, String version, String signature, String pem) {
			boolean v1 = version != null && version.equalsIgnoreCase("v1");
			boolean cert = signature != null && !signature.isBlank() && pem != null && !pem.isBlank();
			if(general)
				return !v1 ? ReportNoCert : (cert ? ReportCert : ReportNoCert);
			return !v1 ? BusReport : (cert ? BusReportCert : BusReportNoCert);
		}

		/**
		 * Exact, case-sensitive match on labels such as "ABus3D Report".
		 */
		public static ReportType getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}

		/**
		 * Codes 0 to 6 are unique, so the scan order does not affect which constant is returned.
		 */
		public static ReportType getType(int value) {
			for( ReportType enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		/**
		 * Seven characters in map order rather than declaration order: {BusReport} gives XXXXXOX,
		 * not XXXOXXX.
		 */
		public static String EnumSet2String(EnumSet<ReportType> arg) {
			StringBuilder sb = new StringBuilder();
			for( ReportType enumvalue : typeMapping.values() ) {
				if(arg != null && arg.contains(enumvalue)) {
					sb.append("O");
				}
				else {
					sb.append("X");
				}
			}
			return sb.toString();
		}

		private final int _value;
		private final String _strValue;
		private final String _badgeText;
		private final String _badgeColor;
		private final boolean _badgeOutline; // Badge 내부를 outline로 할 것 인지

		ReportType(int value, String strValue, String badgeText, String badgeColor, boolean badgeOutline) {
			_value = value;
			_strValue = strValue;
			_badgeText = badgeText;
			_badgeColor = badgeColor;
			_badgeOutline = badgeOutline;
		}

		/**
		 * Returns the display label, so typeMapping keys read like "Bus Report (legacy)".
		 */
		@Override
		public String toString() {
			return _strValue;
		}

		public int getValue() { return _value; }
		public String getBadgeText() { return _badgeText; }
		public String getBadgeColor() { return _badgeColor; }
		public boolean isBadgeOutline() { return _badgeOutline; }
	}

	/**
	 * Plain constants with no code or label, so toString and valueOf both use the constant names.
	 */
	public enum ShowAIResultType {
		showBoth, showSegmentation, showGradCam, showNone,
	}

	/**
	 * Each constant pairs a breast side (R or L) with a view (CC, MLO or AP). Undefined belongs to
	 * no side and no view, so every is* predicate returns false for it.
	 */
	public enum MGViewPosition {
		RCC,
		LCC,
		RMLO,
		LMLO,
		RAP,
		LAP,
		Undefined,		// 유효하지 않은 값
		;

		/**
		 * The side and view tests are hand-written lists, so a new position must be added to the
		 * matching predicates and to corresponding.
		 */
		public boolean isLeft() { return this == LCC || this == LMLO || this == LAP; }
		public boolean isRight() { return this == RCC || this == RMLO || this == RAP; }
		public boolean isCC() { return this == LCC || this == RCC; }
		public boolean isMLO() { return this == LMLO || this == RMLO; }
		public boolean isAP() { return this == LAP || this == RAP; }

		/**
		 * Returns name(), the same as Enum's default, so valueOf(toString()) always round-trips,
		 * e.g. "RMLO".
		 */
		@Override
		public String toString() {
			return this.name();
		}
		
		/** 해당 enum의 좌우 반전값을 리턴함 */
		public MGViewPosition corresponding() {
			MGViewPosition position;
			switch ( this ) {
				case RCC: 	position = LCC;		break;
				case LCC: 	position = RCC;		break;
				case RMLO: 	position = LMLO;	break;
				case LMLO: 	position = RMLO;	break;
				case RAP: 	position = LAP;		break;
				case LAP: 	position = RAP;		break;
				default:	position = Undefined;
					break;
			}
			return position;
		}
	}

	/**
	 * Keys are the display labels Axial and Sagittal, so getType("AXIAL") throws while
	 * valueOf("AXIAL") works.
	 */
	public enum AnatomicalPlane {
		AXIAL(0, "Axial"),
		SAGITTAL(1, "Sagittal"),;

	    public static final LinkedHashMap<String, AnatomicalPlane> typeMapping = new LinkedHashMap<>();
	    static {
	      typeMapping.put(AXIAL.toString(), AXIAL);
	      typeMapping.put(SAGITTAL.toString(), SAGITTAL);
	    }

		public static AnatomicalPlane getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}

		/**
		 * Code 0 is AXIAL and 1 is SAGITTAL; any other code throws.
		 */
		public static AnatomicalPlane getType(int value) {
			for( AnatomicalPlane enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

	    private final int _value;
	    private final String _strValue;

	    AnatomicalPlane(int value, String strValue) {
	        _value = value;
	        _strValue = strValue;
	    }

	    @Override
	    public String toString(){ return _strValue; }

	    public int getValue(){ return _value;}
	}

	/**
	 * BMCategory does not override toString, so the typeMapping keys are the constant names N, B
	 * and M: getType("N") returns N, but getType("Negative") throws. The int field is exposed as
	 * getOrder rather than getValue.
	 */
	public enum BMCategory {
		N(0, "Negative", "Negative", Color.WHITE),
		B(1, "Benign", "Benign", Color.YELLOW),
		M(2, "Malignant", "Malignant", Color.RED),;
		public static final LinkedHashMap<String, BMCategory> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(N.toString(), N);
			typeMapping.put(B.toString(), B);
			typeMapping.put(M.toString(), M);
		}
		public static BMCategory getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}


		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		private final Color _color;
		BMCategory(int value, String strValue, String strDesc, Color color) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
			_color = color;
		}

		public int getOrder() { return _value; }
		public String getString() { return _strValue; }
		public String getDescription() { return _strDesc; }
		public Color getColor() { return _color; }
	}

	/**
	 * Each code is a position in the list, not the category number: C4A has code 5 and C5 has code
	 * 8, so getType(5) returns C4A. C0 has no color, so getColor returns null for it and callers
	 * drawing with it must allow for that.
	 */
	public enum Category {
		C0	(0, "0", "", null),
		C1	(1, "1", "", Color.WHITE),
		C2	(2, "2", "category 2", Color.YELLOW),
		C3	(3, "3", "category 3", Color.LIGHTGREEN),
		C4	(4, "4", "category 4", Color.ORANGE),
		C4A	(5, "4A", "category 4A", Color.ORANGE),
		C4B	(6, "4B", "category 4B", Color.CHOCOLATE),
		C4C	(7, "4C", "category 4C", Color.BROWN),
		C5	(8, "5", "category 5", Color.RED),
		C6	(9, "6", "category 6", Color.RED),
		;
		public static final LinkedHashMap<String, Category> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(C0.toString(), C0);
			typeMapping.put(C1.toString(), C1);
			typeMapping.put(C2.toString(), C2);
			typeMapping.put(C3.toString(), C3);
			typeMapping.put(C4.toString(), C4);
			typeMapping.put(C4A.toString(), C4A);
			typeMapping.put(C4B.toString(), C4B);
			typeMapping.put(C4C.toString(), C4C);
			typeMapping.put(C5.toString(), C5);
			typeMapping.put(C6.toString(), C6);
		}
		/**
		 * Trims and uppercases before the lookup, so " 4a " finds C4A. A null argument throws
		 * NullPointerException rather than the mapping exception. The error message shows the
		 * input as given.
		 */
		public static Category getType(String typeName) {
			if( typeMapping.get(typeName.trim().toUpperCase()) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName.trim().toUpperCase());
		}
		public static Category getType(int value) {
			for( Category enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		/**
		 * Returns all ten labels in map order, from 0 through 4A, 4B, 4C to 6.
		 */
		public static String[] getStrings() {
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for( Category enumvalue : typeMapping.values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}

		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		private final Color _color;
		Category(int value, String strValue, String strDesc, Color color) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
			_color = color;
		}

		@Override
		public String toString(){ return _strValue; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
		public Color getColor() { return _color; }
	}

	public enum Nature {
		MASS(0, "Mass", "mass"),
		CYST(1, "Cyst", "cyst"),
		COMPLICATED_CYST(2, "Complicated cyst", "complicated cyst"),
		DUCT_DILATATION(3, "Duct dilatation", "duct dilatation"),
		CALCIFICATION(4, "Calcification", "calcification"),
		FOREIGN_BODY(5, "Foreign body", "foreign body"),
		VESSEL(6, "Vessel", "vessel"),
		LYMPH_NODE(7, "Lymph node", "lymph node"),
		ABSCESS(8, "Abscess", "abscess"),
		// 이 아래 3개는 getStrings()에서 숨김 (DEFAULT_HIDDEN)
		NODULE(9, "Nodule", "nodule"),
		NON_MASS_LESION(10, "Non-mass lesion", "non-mass lesion"),
		LESION(11, "Lesion", "lesion"),
		;
		public static final LinkedHashMap<String, Nature> typeMapping = new LinkedHashMap<>();
		/**
		 * Filled before the static block below, since static initializers run in source order.
		 * getStrings leaves these three out, but getType by label or code still resolves them, so
		 * stored values using them read back normally.
		 */
		public static final EnumSet<Nature> DEFAULT_HIDDEN = EnumSet.of(Nature.NODULE, Nature.NON_MASS_LESION, Nature.LESION);

		static {
			typeMapping.put(MASS.toString(), MASS);
			typeMapping.put(CYST.toString(), CYST);
			typeMapping.put(COMPLICATED_CYST.toString(), COMPLICATED_CYST);
			typeMapping.put(DUCT_DILATATION.toString(), DUCT_DILATATION);
			typeMapping.put(CALCIFICATION.toString(), CALCIFICATION);
			typeMapping.put(FOREIGN_BODY.toString(), FOREIGN_BODY);
			typeMapping.put(VESSEL.toString(), VESSEL);
			typeMapping.put(LYMPH_NODE.toString(), LYMPH_NODE);
			typeMapping.put(ABSCESS.toString(), ABSCESS);
			typeMapping.put(NODULE.toString(), NODULE);
			typeMapping.put(NON_MASS_LESION.toString(), NON_MASS_LESION);
			typeMapping.put(LESION.toString(), LESION);
		}

		/**
		 * Case-sensitive exact match on labels such as "Lymph node"; the lowercase description
		 * text is not a key.
		 */
		public static Nature getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static Nature getType(int value) {
			for( Nature enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		/**
		 * Walks map order and skips DEFAULT_HIDDEN members, returning the nine labels from Mass to
		 * Abscess.
		 */
		public static String[] getStrings() {
			List<String> strings = new ArrayList<>();
			for( Nature enumvalue : typeMapping.values()) {
				if(DEFAULT_HIDDEN.contains(enumvalue))
					continue;
				strings.add(enumvalue.toString());
			}
			return strings.toArray(new String[0]);
		}

		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		Nature(int value, String strValue, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	/**
	 * EMPTY takes the shared EMPTYSTRING label, so getType("(Empty)") returns EMPTY and getStrings
	 * lists it first.
	 */
	public enum EchoPattern {
		EMPTY(0, EMPTYSTRING, ""),
		ANECHOIC(1, "Anechoic", "anechoic"),
		HYPOECHOIC(2, "Hypoechoic", "hypoechoic"),
		ISOECHOIC(3, "Isoechoic", "isoechoic"),
		HYPERECHOIC(4, "Hyperechoic", "hyperechoic"),
		COMPLEX(5, "Complex", "complex"),
		HETEROGENEOUS(6, "Heterogeneous", "heterogeneous"),
		;
		public static final LinkedHashMap<String, EchoPattern> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(ANECHOIC.toString(), ANECHOIC);
			typeMapping.put(HYPOECHOIC.toString(), HYPOECHOIC);
			typeMapping.put(ISOECHOIC.toString(), ISOECHOIC);
			typeMapping.put(HYPERECHOIC.toString(), HYPERECHOIC);
			typeMapping.put(COMPLEX.toString(), COMPLEX);
			typeMapping.put(HETEROGENEOUS.toString(), HETEROGENEOUS);
		}

		public static EchoPattern getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static EchoPattern getType(int value) {
			for( EchoPattern enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		/**
		 * Lists every label in map order, EMPTY included, seven entries in all.
		 */
		public static String[] getStrings() {
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for( EchoPattern enumvalue : typeMapping.values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}

		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		EchoPattern(int value, String strValue, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	/**
	 * Same pattern as EchoPattern: EMPTY comes first with the shared label, and codes follow
	 * declaration order.
	 */
	public enum Shape {
		EMPTY(0, EMPTYSTRING, ""),
		OVAL(1, "Oval", "oval"),
		ROUND(2, "Round", "round"),
		IRREGULAR(3, "Irregular", "irregular"),
		LOBULATED(4, "Lobulated", "lobulated"),
		;
		public static final LinkedHashMap<String, Shape> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(OVAL.toString(), OVAL);
			typeMapping.put(ROUND.toString(), ROUND);
			typeMapping.put(IRREGULAR.toString(), IRREGULAR);
			typeMapping.put(LOBULATED.toString(), LOBULATED);
		}

		public static Shape getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static Shape getType(int value) {
			for( Shape enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		/**
		 * Five labels, EMPTY first.
		 */
		public static String[] getStrings() {
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for( Shape enumvalue : typeMapping.values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}

		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		Shape(int value, String strValue, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	/**
	 * Descriptions here are full sentences, while lookups use the short labels Parallel and Not
	 * parallel.
	 */
	public enum Orientation {
		EMPTY(0, EMPTYSTRING, ""),
		PARALLEL(1, "Parallel", "It's long axis is parallel to the skin surface."),
		NOT_PARALLEL(2, "Not parallel", "It's long axis is not parallel to the skin surface."),
		;
		public static final LinkedHashMap<String, Orientation> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(PARALLEL.toString(), PARALLEL);
			typeMapping.put(NOT_PARALLEL.toString(), NOT_PARALLEL);
		}

		public static Orientation getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static Orientation getType(int value) {
			for( Orientation enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		public static String[] getStrings() {
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for( Orientation enumvalue : typeMapping.values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}

		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		Orientation(int value, String strValue, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	/**
	 * Each description carries its own article, a or an, so it reads directly in front of a noun.
	 */
	public enum Margin {
		EMPTY(0, EMPTYSTRING, ""),
		CIRCUMSCRIBED(1, "Circumscribed", "a circumscribed"),
		INDISTINCT(2, "Indistinct", "an indistinct"),
		ANGULATED(3, "Angulated", "an angulated"),
		SPICULATED(4, "Spiculated", "a spiculated"),
		MICROLOBULATED(5, "Microlobulated", "a microlobulated"),
		;
		public static final LinkedHashMap<String, Margin> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(CIRCUMSCRIBED.toString(), CIRCUMSCRIBED);
			typeMapping.put(INDISTINCT.toString(), INDISTINCT);
			typeMapping.put(ANGULATED.toString(), ANGULATED);
			typeMapping.put(SPICULATED.toString(), SPICULATED);
			typeMapping.put(MICROLOBULATED.toString(), MICROLOBULATED);
		}

		public static Margin getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static Margin getType(int value) {
			for( Margin enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		public static String[] getStrings() {
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for( Margin enumvalue : typeMapping.values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}

		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		Margin(int value, String strValue, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	/**
	 * Lookup uses labels such as "Echogenic halo". The descriptions are a sentence for the halo
	 * and blank text for the other two.
	 */
	public enum LesionBoundary {
		EMPTY(0, EMPTYSTRING, ""),
		ABRUPT_INTERFACE(1, "Abrupt interface", ""),
		ECHOGENIC_HALO(2, "Echogenic halo", "The lesion boundary between the mass and surrounding tissue is bridged by an echogenic halo."),
		;
		public static final LinkedHashMap<String, LesionBoundary> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(ABRUPT_INTERFACE.toString(), ABRUPT_INTERFACE);
			typeMapping.put(ECHOGENIC_HALO.toString(), ECHOGENIC_HALO);
		}

		public static LesionBoundary getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static LesionBoundary getType(int value) {
			for( LesionBoundary enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		public static String[] getStrings() {
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for( LesionBoundary enumvalue : typeMapping.values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}

		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		LesionBoundary(int value, String strValue, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	/**
	 * Lookups use labels, so COMBINED is found by "Combined pattern", not "Combined".
	 */
	public enum AcousticPosterior {
		EMPTY(0, EMPTYSTRING, ""),
		ENHANCEMENT(1, "Enhancement", "It's associated with enhancement."),
		SHADOWING(2, "Shadowing", "It's associated with shadowing."),
		COMBINED(3, "Combined pattern", "It's associated with combined pattern."),
		;
		public static final LinkedHashMap<String, AcousticPosterior> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(ENHANCEMENT.toString(), ENHANCEMENT);
			typeMapping.put(SHADOWING.toString(), SHADOWING);
			typeMapping.put(COMBINED.toString(), COMBINED);
		}

		public static AcousticPosterior getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static AcousticPosterior getType(int value) {
			for( AcousticPosterior enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		public static String[] getStrings() {
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for( AcousticPosterior enumvalue : typeMapping.values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}

		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		AcousticPosterior(int value, String strValue, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }

		public int getValue() { return _value; }
		public String getDescription() { return _strDesc; }
	}

	/**
	 * Each constant has a long label and a short code such as CLC or SRI, and both go into
	 * typeMapping as keys.
	 */
	public enum SurroundingTissue {
		EMPTY(0, EMPTYSTRING, "", ""),
		DUCT_CHANGES(1, "Duct Changes", "DC", "duct Changes"),
		COOPERS_LIGAMENT_CHANGES(2, "Cooper's Ligament Changes", "CLC", "cooper's ligament changes"),
		EDEMA(3, "Edema", "E", "edema"),
		ARCHITECTURAL_DISTORTION(4, "Architectural Distortion", "AD", "architectural distortion"),
		SKIN_THICKENING(5, "Skin Thickening", "ST", "skin thickening"),
		SKIN_RETRACTION_IRREGULARITY(6, "Skin Retraction/Irregularity", "SRI", "skin retraction/irregularity"),
		;
		public static final LinkedHashMap<String, SurroundingTissue> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(DUCT_CHANGES.toString(), DUCT_CHANGES);
			typeMapping.put(COOPERS_LIGAMENT_CHANGES.toString(), COOPERS_LIGAMENT_CHANGES);
			typeMapping.put(EDEMA.toString(), EDEMA);
			typeMapping.put(ARCHITECTURAL_DISTORTION.toString(), ARCHITECTURAL_DISTORTION);
			typeMapping.put(SKIN_THICKENING.toString(), SKIN_THICKENING);
			typeMapping.put(SKIN_RETRACTION_IRREGULARITY.toString(), SKIN_RETRACTION_IRREGULARITY);
			// Adding the short codes gives each constant two keys. getType accepts either form,
			// and getType(int) still returns the first hit. getStrings and getShortStrings iterate
			// values() so that no constant is listed twice.
			typeMapping.put(EMPTY.toStringShort(), EMPTY);
			typeMapping.put(DUCT_CHANGES.toStringShort(), DUCT_CHANGES);
			typeMapping.put(COOPERS_LIGAMENT_CHANGES.toStringShort(), COOPERS_LIGAMENT_CHANGES);
			typeMapping.put(EDEMA.toStringShort(), EDEMA);
			typeMapping.put(ARCHITECTURAL_DISTORTION.toStringShort(), ARCHITECTURAL_DISTORTION);
			typeMapping.put(SKIN_THICKENING.toStringShort(), SKIN_THICKENING);
			typeMapping.put(SKIN_RETRACTION_IRREGULARITY.toStringShort(), SKIN_RETRACTION_IRREGULARITY);
		}

		/**
		 * Resolves "Edema" and "E" alike to EDEMA. Keys are case-sensitive, so "edema" throws.
		 */
		public static SurroundingTissue getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static SurroundingTissue getType(int value) {
			for( SurroundingTissue enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		/**
		 * Seven long labels in declaration order, EMPTY first.
		 */
		public static String[] getStrings() {
			String[] strings = new String[values().length];
			int idx = 0;
			for( SurroundingTissue enumvalue : values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}
		/**
		 * Short codes in the same order, so index i in both arrays names the same constant.
		 */
		public static String[] getShortStrings() {
			String[] strings = new String[values().length];
			int idx = 0;
			for( SurroundingTissue enumvalue : values())
				strings[idx++] = enumvalue.toStringShort();
			return strings;
		}

		private final String _strValue;
		private final String _strValueShort;
		private final String _strDesc;
		private final int _value;
		SurroundingTissue(int value, String strValue, String strValueShort, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strValueShort = strValueShort;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }
		public String toStringShort() { return _strValueShort; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	/**
	 * As with SurroundingTissue, both long labels and short codes such as Ca and DD are
	 * typeMapping keys.
	 */
	public enum AssociatedFeature {
		EMPTY(0, EMPTYSTRING, "", ""),
		CALCIFICATION(1, "Calcification", "Ca", "calcification"),
		DUCT_DILATATION(2, "Duct dilatation", "DD", "duct dilatation"),
		ARCHITECTURAL_DISTORTION(3, "Architectural distortion", "AD", "architectural distortion"),
		;
		public static final LinkedHashMap<String, AssociatedFeature> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(CALCIFICATION.toString(), CALCIFICATION);
			typeMapping.put(DUCT_DILATATION.toString(), DUCT_DILATATION);
			typeMapping.put(ARCHITECTURAL_DISTORTION.toString(), ARCHITECTURAL_DISTORTION);
			typeMapping.put(EMPTY.toStringShort(), EMPTY);
			typeMapping.put(CALCIFICATION.toStringShort(), CALCIFICATION);
			typeMapping.put(DUCT_DILATATION.toStringShort(), DUCT_DILATATION);
			typeMapping.put(ARCHITECTURAL_DISTORTION.toStringShort(), ARCHITECTURAL_DISTORTION);
		}

		public static AssociatedFeature getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static AssociatedFeature getType(int value) {
			for( AssociatedFeature enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		/**
		 * Fixed four-entry list in declaration order. It reads neither values() nor the map, so a
		 * new constant must be added here by hand.
		 */
		public static String[] getStrings() {
			String[] strings = new String[4];
			strings[0] = EMPTY.toString();
			strings[1] = CALCIFICATION.toString();
			strings[2] = DUCT_DILATATION.toString();
			strings[3] = ARCHITECTURAL_DISTORTION.toString();
			return strings;
		}

		private final int _value;
		private final String _strValue;
		private final String _strValueShort;
		private final String _strDesc;
		AssociatedFeature(int value, String strValue, String strValueShort, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strValueShort = strValueShort;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }
		public String toStringShort(){ return _strValueShort; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	/**
	 * Two labels begin with a lowercase letter, so lookups must use that exact case, e.g. "coarse
	 * dystrophic calcification".
	 */
	public enum Calcification {
		EMPTY(0, EMPTYSTRING, ""),
		MICROCALCIFICATIONS_IN_MASS(1, "Microcalcifications in mass", "There are microcalcifications in the lesion."),
		MACROCALCIFICATION_IN_MASS(2, "Macrocalcification in mass", "There are macrocalcification in the lesion."),
		ECHOGENIC_CALCIFICATION_FOCI(3, "echogenic calcification foci", "There are echogenic calcification foci in the lesion."),
		COARSE_DYSTROPHIC_CALCIFICATION(4, "coarse dystrophic calcification", "There is coarse dystrophic calcification in the lesion."),
		;

		public static final LinkedHashMap<String, Calcification> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(MICROCALCIFICATIONS_IN_MASS.toString(), MICROCALCIFICATIONS_IN_MASS);
			typeMapping.put(MACROCALCIFICATION_IN_MASS.toString(), MACROCALCIFICATION_IN_MASS);
			typeMapping.put(ECHOGENIC_CALCIFICATION_FOCI.toString(), ECHOGENIC_CALCIFICATION_FOCI);
			typeMapping.put(COARSE_DYSTROPHIC_CALCIFICATION.toString(), COARSE_DYSTROPHIC_CALCIFICATION);
		}

		public static Calcification getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static Calcification getType(int value) {
			for( Calcification enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		/**
		 * Lists only EMPTY and the two in-mass kinds. ECHOGENIC_CALCIFICATION_FOCI and
		 * COARSE_DYSTROPHIC_CALCIFICATION are absent from this list but still resolve through
		 * getType.
		 */
		public static String[] getStrings() {
			return new String[] { EMPTY.toString(), MICROCALCIFICATIONS_IN_MASS.toString(), MACROCALCIFICATION_IN_MASS.toString() };
		}
		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		Calcification(int value, String strValue, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	/**
	 * Three states, each looked up by label: empty, Intramammary or Axillary.
	 */
	public enum LymphNode {
		EMPTY(0, EMPTYSTRING, ""),
		INTRAMAMMARY(1, "Intramammary", "There are intramammary lymph nodes within the breast tissue."),
		AXILLARY(2, "Axillary", "There are axillary lymph nodes within the breast tissue."),
		;

		public static final LinkedHashMap<String, LymphNode> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(INTRAMAMMARY.toString(), INTRAMAMMARY);
			typeMapping.put(AXILLARY.toString(), AXILLARY);
		}
		public static LymphNode getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static LymphNode getType(int value) {
			for( LymphNode enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		public static String[] getStrings() {
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for( LymphNode enumvalue : typeMapping.values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}
		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		LymphNode(int value, String strValue, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	/**
	 * Two states only, EMPTY or PRESENT_IN_LESION, with codes 0 and 1.
	 */
	public enum Vascularity {
		EMPTY(0, EMPTYSTRING, ""),
		PRESENT_IN_LESION(1, "Present in lesion", "Color Doppler demostrates the presence of vascularity in the mass."),
		;

		public static final LinkedHashMap<String, Vascularity> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(EMPTY.toString(), EMPTY);
			typeMapping.put(PRESENT_IN_LESION.toString(), PRESENT_IN_LESION);
		}
		public static Vascularity getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static Vascularity getType(int value) {
			for( Vascularity enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		public static String[] getStrings() {
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for( Vascularity enumvalue : typeMapping.values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}
		private final int _value;
		private final String _strValue;
		private final String _strDesc;
		Vascularity(int value, String strValue, String strDesc) {
			_value = value;
			_strValue = strValue;
			_strDesc = strDesc;
		}

		@Override
		public String toString(){ return _strValue; }

		public String getDescription() { return _strDesc; }
		public int getValue() { return _value; }
	}

	// Abus metadata 관련
	public static enum BreastComposition {
		/**
		 * Codes start at 0 here, not at an EMPTY constant. getType("Heterogeneous") returns
		 * HEREROGENEOUS.
		 */
		HOMOGENEOUS_FAT(0, "Homogeneous-fat"),
		HOMOGENEOUS_FIBROGLANDULAR(1, "Homogeneous-Fibroglandular"),
		HEREROGENEOUS(2, "Heterogeneous"),
		/**
		 * This last constant is kept out of typeMapping, so getType(3) throws even though values()
		 * includes it.
		 */
		_MAX_BREAST_COMPOSITION_(3, ""),
		;
		public static final LinkedHashMap<String, BreastComposition> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(HOMOGENEOUS_FAT.toString(), HOMOGENEOUS_FAT);
			typeMapping.put(HOMOGENEOUS_FIBROGLANDULAR.toString(), HOMOGENEOUS_FIBROGLANDULAR);
			typeMapping.put(HEREROGENEOUS.toString(), HEREROGENEOUS);
		}

		public static BreastComposition getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static BreastComposition getType(int value) {
			for( BreastComposition enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		private final int value;
		private final String strvalue;
		BreastComposition(int value, String strvalue){
			this.value = value; 
			this.strvalue = strvalue;
		}
		public int getValue() {return this.value;}
		public String toString() { return this.strvalue; }

	}

	public static enum DuctDilatration {
		LEFT(0, "Left"),
		RIGHT(1, "Right"),
		BILATERAL(2, "Bilateral"),
		NONE(3, "None"),
		/**
		 * Code 4 has no map entry, so only codes 0 to 3 and their labels resolve through getType.
		 */
		_MAX_DUCT_DILATRATION_(4, ""),
		;

		public static final LinkedHashMap<String, DuctDilatration> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(LEFT.toString(), LEFT);
			typeMapping.put(RIGHT.toString(), RIGHT);
			typeMapping.put(BILATERAL.toString(), BILATERAL);
			typeMapping.put(NONE.toString(), NONE);
		}

		public static DuctDilatration getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static DuctDilatration getType(int value) {
			for( DuctDilatration enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		private final int value;
		private final String strvalue;
		DuctDilatration(int value, String strvalue){
			this.value = value; 
			this.strvalue = strvalue;
		}
		public int getValue() {return this.value;}
		public String toString() { return this.strvalue; }

	}

	public static enum ProposeOfStudy {
		TARGET(0, "Target"),
		SCREENING(1, "Screening"),
		/**
		 * Code 2 is unmapped; getType resolves only Target and Screening.
		 */
		_MAX_PROPOSE_OF_STUDY_(2, ""),
		;

		public static final LinkedHashMap<String, ProposeOfStudy> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(TARGET.toString(), TARGET);
			typeMapping.put(SCREENING.toString(), SCREENING);
		}

		public static ProposeOfStudy getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static ProposeOfStudy getType(int value) {
			for( ProposeOfStudy enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		private final int value;
		private final String strvalue;
		ProposeOfStudy(int value, String strvalue){
			this.value = value; 
			this.strvalue = strvalue;
		}
		public int getValue() {return this.value;}
		public String toString() { return this.strvalue; }

	}

	public static enum SegType {
		AI(0, "AI"),
		CUSTOM(1, "Custom"),
		/**
		 * _ALL_ and _NONE_ carry codes 2 and 3 but no map entry, so getType can never return them.
		 * They are reachable only as constants or through valueOf.
		 */
		_ALL_(2, ""),
		_NONE_(3, ""),
		;

		public static final LinkedHashMap<String, SegType> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(AI.toString(), AI);
			typeMapping.put(CUSTOM.toString(), CUSTOM);
		}

		public static SegType getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static SegType getType(int value) {
			for( SegType enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		private final int value;
		private final String strvalue;
		SegType(int value, String strvalue){
			this.value = value; 
			this.strvalue = strvalue;
		}
		public int getValue() {return this.value;}
		public String toString() { return this.strvalue; }

	}

	/**
	 * Labels are the DICOM C-MOVE and C-GET retrieve services. There is no int code, so only the
	 * text lookup exists.
	 */
	public enum QRProtocol {
		Move("C-Move"),
		Get("C-Get"),
		;

		public static final LinkedHashMap<String, QRProtocol> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(Move.toString(), Move);
			typeMapping.put(Get.toString(), Get);
		}

		public static QRProtocol getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}

		private final String _strValue;
		QRProtocol(String strValue) {
			_strValue = strValue;
		}
		@Override
		public String toString(){ return _strValue; }
	}

	public enum MgLaterality {
		DEFAULT, MGLEFT, MGRIGHT
	}

	/**
	 * Lowercase constant names, so valueOf needs "verified", not "Verified".
	 */
	public enum DigitalCertification {
		verified, doctored, uncertified
	}
	
	public static enum AIResultDisplayMode {
		Malignancy(0, "Malignancy"),
		BIRADs(1, "BI-RADS"),
		/**
		 * BIRADs is keyed by its label BI-RADS, so getType("BIRADs") throws.
		 */
		BenignMalignant(2,"Benign / Malignant"),
		None(3, "None"),
		;
		
		public static final LinkedHashMap<String, AIResultDisplayMode> typeMapping = new LinkedHashMap<>();
		static {
			typeMapping.put(Malignancy.toString(), Malignancy);
			typeMapping.put(BIRADs.toString(), BIRADs);
			typeMapping.put(BenignMalignant.toString(), BenignMalignant);
			typeMapping.put(None.toString(), None);
		}

		public static AIResultDisplayMode getType(String typeName) {
			if( typeMapping.get(typeName) == null)
				throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
		public static AIResultDisplayMode getType(int value) {
			for( AIResultDisplayMode enumvalue : typeMapping.values()) {
				if(enumvalue.getValue() == value)
					return enumvalue;
			}
			throw noValueMapping(value);
		}

		public static String[] getStrings() {
			String[] strings = new String[typeMapping.size()];
			int idx = 0;
			for( AIResultDisplayMode enumvalue : typeMapping.values())
				strings[idx++] = enumvalue.toString();
			return strings;
		}

		/**
		 * Never throws. Any text without a mapping, including null, which LinkedHashMap accepts as
		 * a key, reaches the catch and yields false; only the label None gives true.
		 */
		public static boolean isNone(String typeName) {
			try {
				return getType(typeName) == None;
			} catch(Exception e) {
				log.trace("타입 조회 실패: {}", typeName, e);
				return false;
			}
		}

		private final int _value;
		private final String _strValue;
		AIResultDisplayMode(int value, String strValue) {
			_value = value;
			_strValue = strValue;
		}

		@Override
		public String toString() { return _strValue; }

		public int getValue() { return _value; }
	}

	public enum APP_MODE {
		//유의사항 : config의 이름은 enum 이름 그대로 사용하세요 
		normal(EnumSet.noneOf(AppFeature.class), "Fully Integrated System with MP VIEW : \n    Centered around the MP VIEW client, this model connects with mPACS, OCR, AI, and MongoDB to offer a complete solution.\n    It supports multi-user access, includes a built-in viewer, and stores all report data centrally.\n    With AI capabilities, this model is suitable for full-scale hospital deployment and regulatory approval."),
		/**
		 * The seven feature sets all differ, which is what lets fromConfig map a set back to
		 * exactly one mode. Each description is the English fallback used when no translation
		 * exists.
		 */
		model0(EnumSet.of(AppFeature.STANDALONE, AppFeature.NO_SERVER, AppFeature.DISABLE_AI, AppFeature.USE_BUS_RECEIVER, AppFeature.BUS_PLUGIN), "Fully Standalone Local Model : \n    This model operates independently without any server, using a local BUS Receiver and OCR executable to generate reports.\n    Reports can be exported as PDF or DICOM but are not stored.\n    An external PACS viewer is used, but MP VIEW can be optionally integrated if needed."),
		model1(EnumSet.of(AppFeature.STANDALONE, AppFeature.DISABLE_AI, AppFeature.USE_BUS_RECEIVER, AppFeature.BUS_PLUGIN), "Server-based OCR Model : \n    The BUS Receiver sends data to an OCR server, where text recognition is performed and results are saved to MongoDB.\n    There is no AI component, but reports can be stored and exported.\n    It is designed for single-user environments and does not include a dedicated viewer."),
		model2(EnumSet.of(AppFeature.STANDALONE, AppFeature.USE_BUS_RECEIVER, AppFeature.BUS_PLUGIN), "Server-based OCR + AI Model : \n    This model integrates both OCR and AI processing on the server to analyze and enhance report data.\n    Recognized text and AI-generated insights are stored in MongoDB and can be used after clinical validation.\n    It supports only a single user and does not provide a built-in viewer."),
		modifyAxis(EnumSet.of(AppFeature.STANDALONE, AppFeature.BUS_PLUGIN), "BUS Plugin estimates the long axis of the lesion and displays it on the screen.\nThe doctor corrects the caliper and creates a report."),
		MGAI(EnumSet.of(AppFeature.STANDALONE, AppFeature.MGAI_PLUGIN), "MG-AI plug-in sends MG images to MG-AI server, receives result(calcification), and display the result"),
		ABUS3D(EnumSet.of(AppFeature.STANDALONE, AppFeature.ABUS3D_PLUGIN), "ABUS 3D plug-in runs standalone with login dialog for server connectivity.\n    Provides 3D volume rendering, MPR views, and segmentation analysis for ABUS data.");

		public enum AppFeature {
			STANDALONE,
			NO_SERVER, // mfile을 MongoDB에 저장 X
			DISABLE_AI, // AI 분석 기능과 그 UI 비활성화
			USE_BUS_RECEIVER,// bus receiver를 감시하는 poller이 작동함
			BUS_PLUGIN, // bus recevier와 연동되는 기능이 작동함
			MGAI_PLUGIN, // mgai 결과 수신
			ABUS3D_PLUGIN, // ABUS 3D 볼륨 렌더링
		}

		/**
		 * hasFeature reads this set directly, while getFeatures hands out a copy so callers cannot
		 * alter a mode's flags.
		 */
		private final EnumSet<AppFeature> features;
		private final String description;

		APP_MODE(EnumSet<AppFeature> features, String description) {
			this.features = features;
			this.description = description;
		}

		public boolean hasFeature(AppFeature feature) {
			return features.contains(feature);
		}

		public EnumSet<AppFeature> getFeatures() {
			// Returns a new set on either branch; for normal that is an empty set.
			return features.isEmpty() ? EnumSet.noneOf(AppFeature.class) : EnumSet.copyOf(features);
		}

		/**
		 * Looks for a translation under appMode plus the constant name, e.g. appMode.model1. A
		 * result equal to the key is taken to mean no translation, and the built-in English text
		 * is used.
		 */
		public String getDescription() {
			String i18nKey = "appMode." + this.name();
			String i18nDesc = I18nUtil.get(i18nKey);
			String desc = i18nDesc.equals(i18nKey) ? this.description : i18nDesc;
			// 제품명 치환
			Config cfg = Config.getInstance();
			// When a Config instance exists, every occurrence of MP VIEW in the chosen text is
			// replaced with its product name; otherwise the text is returned as is.
			return cfg != null ? desc.replace("MP VIEW", cfg.getProductName()) : desc;
		}

		@Override
		public String toString() {
			// Includes getDescription, so each call goes through the translation and Config
			// lookups again.
			StringJoiner sj = new StringJoiner(", ");
			sj.add("[" + this.name() + "]");
			sj.add("feature = " + features.toString());
			sj.add("description = " + this.getDescription());
			return sj.toString();
		}

		/**
		 * Requires exact set equality: {STANDALONE, BUS_PLUGIN} returns modifyAxis. A subset or
		 * superset of a mode's flags, such as {STANDALONE, USE_BUS_RECEIVER}, matches nothing and
		 * throws IllegalArgumentException.
		 */
		public static APP_MODE fromConfig(EnumSet<AppFeature> features) {
			for (APP_MODE config : values()) {
				if (config.features.equals(features)) {
					return config;
				}
			}
			throw new IllegalArgumentException("No config matches given booleans");
		}

		// 문자열로부터 APP_MODE를 찾습니다 (대소문자 무시)
		public static APP_MODE fromString(String name) {
			// Compares constant names ignoring case, so "MODEL1" returns model1. Null or an
			// unknown name throws IllegalArgumentException carrying the same message as
			// fromConfig.
			for (APP_MODE mode : values()) {
				if (mode.name().equalsIgnoreCase(name)) {
					return mode;
				}
			}
			throw new IllegalArgumentException("No config matches given booleans");
		}
	}

	//password regulation 내용
	public static enum PASSWORD_REGULATION {
		/**
		 * Each rule is a regex fragment with a message. The messages end in a newline, so several
		 * failed rules can be joined one per line. This first pattern needs 8 or more characters
		 * ending at the end of input, so a password of exactly 8 characters passes.
		 */
		lengthOver8(
			"lengthOver8",
			".{8,}$",
			"Password's length must be over 8.\n"
		),
		/**
		 * This and the next two patterns are lookaheads that consume no characters; each only
		 * tests whether its character class occurs somewhere after the position where matching
		 * starts.
		 */
		upperAndLower(
			"upperAndLower",
			"(?=.*[a-z])(?=.*[A-Z])",
			"At least 1 upper and lower case letter must be contained.\n"
		),
		number(
			"number",
			"(?=.*\\d)",
			"Number must be contained.\n"
		),
		/**
		 * Only the listed symbols count, so a password whose only symbol is # or - does not
		 * satisfy this rule.
		 */
		specialSymbol(
			"specialSymbol",
			"(?=.*[@$!%*?+_&])",
			"Special symbol must be contained.\n"
		)
		;

		/**
		 * Keyed by the name field, which repeats the constant name, so getTypeFromName("number")
		 * and valueOf("number") return the same constant.
		 */
		public static final LinkedHashMap<String, PASSWORD_REGULATION> typeMapping = new LinkedHashMap<>();
		static {
		  typeMapping.put(lengthOver8.name, lengthOver8);
		  typeMapping.put(upperAndLower.name, upperAndLower);
		  typeMapping.put(number.name, number);
		  typeMapping.put(specialSymbol.name, specialSymbol);
		}

		private final String name;
		private final String regulation;
		private final String explanation;
		PASSWORD_REGULATION(String name, String regulation, String explanation) {
			this.name = name;
			this.regulation = regulation;
			this.explanation = explanation;
		}

		public String getRegulation() { return regulation; }
		public String getExplanation() { return explanation; }

		/**
		 * Case-sensitive; an unknown name throws the shared mapping exception.
		 */
		public static PASSWORD_REGULATION getTypeFromName(String typeName){
			if(typeMapping.get(typeName) == null) throw noNameMapping(typeName);
			return typeMapping.get(typeName);
		}
	}

	/**
	 * Plain constants with no code or label; their names are their text form.
	 */
	public enum ReportSaveType {
		BUS,
		GENERAL,
		MG_AI
	}

}
