/*
 * Builds the display string for one viewport overlay entry. getOverlayString dispatches on the
 * item's type: Key items resolve a named field from the current image's dataset, the study model
 * or the viewport state; Tag items look up a dataset value by the key; Text items show the key
 * itself. Prefix and suffix wrap most results, and null means nothing to draw. The orientation
 * keys parse the image orientation, adjust it for the displayed MPR plane and turn it into
 * direction letters. fromJson and toJson persist the six fields under matching property names.
 */
package elbelor.ol;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.StringJoiner;

import javafx.geometry.Pos;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.mod.StudyModel;
import elbelor.util.core.NumberUtil;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.Vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 뷰포트 오버레이에 표시되는 항목 하나 (Key/Tag/Text 유형, 접두·접미 문자열, 위치).
 */
public class OverlayItem {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	String name              = "";
	OverlayText.OverlayType type = OverlayText.OverlayType.Text;
	/**
	 * Meaning depends on type: a display key name for Key, a dataset lookup key for Tag, or the
	 * literal text for Text.
	 */
	String strkey;
	String prefix            = "";
	String suffix            = "";
	Pos position             = Pos.TOP_LEFT;


	/**
	 * Because init() runs here, a default item is an empty Key item at TOP_LEFT, not the Text type
	 * given by the field initializer.
	 */
	public OverlayItem() {
		init();
	}

	public OverlayItem(String name, OverlayText.OverlayType type, String strkey, String prefix, String suffix, Pos pos) {
		// init() runs first, then every field is overwritten with the arguments, which are stored
		// as given.
		init();
		this.type = type;
		this.name = name;
		this.strkey = strkey;
		this.prefix = prefix;
		this.suffix = suffix;
		this.position = pos;
	}

	/**
	 * fromJson calls this before reading, so properties missing from the JSON fall back to these
	 * defaults instead of keeping earlier values.
	 */
	protected void init() {
		name   = "";
		type   = OverlayText.OverlayType.Key;
		strkey = "";
		prefix = "";
		suffix = "";
		position = Pos.TOP_LEFT;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;

		// null check and instanceof check
		if(!(o instanceof OverlayItem)) return false;
		OverlayItem item = (OverlayItem)o;
		// Prefix, suffix and position are ignored, so two items differing only in decoration or
		// placement are equal.
		return ((this.type == item.type) && (this.name.compareTo(item.name) == 0) && (this.strkey.compareTo(item.strkey) == 0));
	}

	@Override
	public int hashCode() {
		// Uses only name and strkey, a subset of the equals fields, so equal items always hash
		// alike.
		return Objects.hash(this.name, this.strkey);
	}

	public Pos getPosition() {
		return position;
	}

	/**
	 * Each helper returns null when there is nothing to show, so callers can treat null as "draw
	 * no text".
	 */
	public String getOverlayString(Viewport vp, ViewportMpr.MPRPLANE plane) {
		if(vp == null) return null;

		return switch(type) {
            case Key  -> getOverlayKeyString(vp, plane);
            case Tag  -> getOverlayTagString(vp);
            case Text -> getOverlayTextString(vp);
            default   -> null;
        };
	}

	// ======================================================================
	//
	//   p r o t e c t e d   m e t h o d s
	//
	// ======================================================================
	protected String getOverlayKeyString(Viewport vp, ViewportMpr.MPRPLANE plane) {
		if(this.type != OverlayText.OverlayType.Key) {
			log.warn("Type must be OverlayType.Key");
			return null;
		}

		if(vp == null) return null;

		StudyModel smo = vp.getStudyModel();
		// The dataset is null when the viewport has no current image; both the study model and the
		// dataset must exist even for keys that use only one of them.
		DcmDataSet ds = (vp.getCurrentImage() != null) ? vp.getCurrentImage().getDataSet() : null;

		if(smo == null) return null;
		if(ds == null) return null;

		// A key matching no branch leaves this empty, which the final check turns into null.
		String value = "";
		// The dataset value wins; the viewport's series number is the fallback only when it is
		// positive.
		if(strkey.compareToIgnoreCase("Series No") == 0) {
			value = ds.findValue("SeriesNumber", "");
			if(value.isEmpty()) {
				if(vp.getSeriesNumber() > 0) value = Integer.toString(vp.getSeriesNumber());
			}
		} else if(strkey.compareToIgnoreCase("Instance No") == 0) {
			value = ds.findValue("InstanceNumber", "");
			if(value.isEmpty()) {
				if(vp.getImageIndex() > 0) value = Integer.toString(vp.getImageIndex());
			}
		} else if(strkey.compareToIgnoreCase("Referring Physician Name") == 0) {
			if(smo != null) value = smo.getRefPhysicianName();
		} else if(strkey.compareToIgnoreCase("Operators Name") == 0) {
			if(smo != null) value = smo.getOperatorName();
		} else if(strkey.compareToIgnoreCase("Study Date Time") == 0) {
			if(smo != null) {
				String sdate = smo.getStudyDate();
				String stime = smo.getStudyTime();
				value = sdate + " " + stime;
			}
		} else if(strkey.compareToIgnoreCase("Study Date") == 0) {
			if(smo != null) {
				String sdate = smo.getStudyDate();
				String stime = smo.getStudyTime();
				// Strips a trailing " " + time from the date string, e.g. "X 12:00" with time
				// "12:00" becomes "X".
				if(sdate.endsWith(" " + stime)) {
					value = sdate.replace(" " + stime, "");
				} else {
					value = sdate;
				}
			}
		} else if(strkey.compareToIgnoreCase("Study Time") == 0) {
			if(smo != null) value = smo.getStudyTime();
		} else if(strkey.compareToIgnoreCase("Modality") == 0) {
			value = ds.findValue("Modality", "");
			if(value.isEmpty()) {
				if(smo != null) value = smo.getModality();
			}
		} else if(strkey.compareToIgnoreCase("BodyPart") == 0) {
			value = ds.findValue("BodyPartExamined", "");
			if(value.isEmpty()) {
				if(smo != null) value = smo.getBodypart();
			}
		} else if(strkey.compareToIgnoreCase("Institution Name") == 0) {
			if(smo != null) value = smo.getInstitutionName();
		} else if(strkey.compareToIgnoreCase("Patient ID") == 0) {
			if(smo != null) value = smo.getPatientId();
		} else if(strkey.compareToIgnoreCase("Patient Name") == 0) {
			if(smo != null) {
				// The modified name is preferred; the full name is used only when it is blank.
				value = smo.getModifiedName();
				if(value.isBlank()) value = smo.getFullPatientName();
			}
		} else if(strkey.compareToIgnoreCase("Patient Gender") == 0) {
			if(smo != null) {
				if(smo.getSex().isBlank() == false) value = smo.getSex();
			}
		} else if(strkey.compareToIgnoreCase("Patient Age") == 0) {
			if(smo != null) {
				if(smo.getAge().isBlank() == false) value = smo.getAge();
			}
		} else if(strkey.compareToIgnoreCase("Patient Birth Date") == 0) {
			if(smo != null) {
				if(smo.getBirthdate().isBlank() == false) value = smo.getBirthdate();
			}
		} else if(strkey.compareToIgnoreCase("Patient Gender + Age") == 0) {
			if(smo != null) {
				// Shown when either part is non-blank, so a missing age still yields e.g. "M / ".
				if(smo.getSex().isBlank() == false || smo.getAge().isBlank() == false) value = smo.getSex() + " / " + smo.getAge();
			}
		} else if(strkey.compareToIgnoreCase("Series Description") == 0) {
			// Produces "[instance] description", e.g. instance 5 and description "AX T1" give "[5]
			// AX T1"; the instance falls back to a positive image index.
			String in = ds.findValue("InstanceNumber", "");
			if(in.isEmpty()) {
				if(vp.getImageIndex() > 0) in = Integer.toString(vp.getImageIndex());
			}
			String sd = ds.findValue("SeriesDescription", "");
			value = String.format("[%s] %s", in, sd);
		} else if(strkey.compareToIgnoreCase("Image Size") == 0) {
			value = String.format("%.0f x %.0f", vp.getOriginalSize().w, vp.getOriginalSize().h);
		} else if(strkey.compareToIgnoreCase("Pixel Spacing") == 0) {
			value = String.format("%.04f,%.04f", vp.getPixelSpacingX(), vp.getPixelSpacingY());
		} else if(strkey.compareToIgnoreCase("Brightness") == 0) {
			// Brightness returns directly, skipping the blank check at the end and appending "
			// (ORIGINAL)" when that toggle is on. For 16-bit images the configured mode "wl" shows
			// only the window center as "Level : ..." without prefix or suffix, "both" adds the
			// level after the percentage, and any other mode shows the percentage alone; a NaN
			// center or percentage prints "---".
			String origMark = vp.isBcOriginalToggle() ? " (ORIGINAL)" : "";
			if(vp.is16BitImage()) {
				String mode = Config.getInstance().ui().getOverlay16BitWlMode();
				double wc = vp.getDicomWindowCenter();
				String level = Double.isNaN(wc) ? "---" : String.format("%.0f", wc);
				// wl 모드 — % 대신 DICOM WC 수치만 표시
				if("wl".equals(mode)) return "Level : " + level + origMark;
				double bpct = vp.getRelativeBrightnessPercent();
				if(Double.isNaN(bpct)) {
					// % 산출 불가 시 "---", both 모드에서만 WC 병행
					return ("both".equals(mode) ? prefix + "--- (Level : " + level + ")" : prefix + "---") + origMark;
				}
				// Rounded, not truncated: 49.5 becomes "50".
				String bc = Integer.toString((int)Math.round(bpct));
				if("both".equals(mode)) return prefix + bc + suffix + " (Level : " + level + ")" + origMark;
				return prefix + bc + suffix + origMark;
			}
			// Non-16-bit images show the brightness factor as a truncated percentage, e.g. 0.456
			// gives "45".
			return prefix + Integer.toString((int)(vp.getBrightness() * 100)) + suffix + origMark;
		} else if(strkey.compareToIgnoreCase("Contrast") == 0) {
			// Same scheme as Brightness, using the window width and the relative contrast
			// percentage.
			String origMark = vp.isBcOriginalToggle() ? " (ORIGINAL)" : "";
			if(vp.is16BitImage()) {
				String mode = Config.getInstance().ui().getOverlay16BitWlMode();
				double ww = vp.getDicomWindowWidth();
				String window = Double.isNaN(ww) ? "---" : String.format("%.0f", ww);
				if("wl".equals(mode)) return "Window : " + window + origMark;
				double cpct = vp.getRelativeContrastPercent();
				if(Double.isNaN(cpct)) {
					return ("both".equals(mode) ? prefix + "--- (Window : " + window + ")" : prefix + "---") + origMark;
				}
				String bc = Integer.toString((int)Math.round(cpct));
				if("both".equals(mode)) return prefix + bc + suffix + " (Window : " + window + ")" + origMark;
				return prefix + bc + suffix + origMark;
			}
			return prefix + Integer.toString((int)(vp.getContrast() * 100)) + suffix + origMark;
		} else if(strkey.compareToIgnoreCase("Zoom Rate") == 0) {
			// Truncated toward zero: a rate of 1.255 shows "125".
			int zoompct = (int)(vp.getRelativeZoomRate() * 100);
			value = Integer.toString(zoompct);
		} else if(strkey.compareToIgnoreCase("Orientation(Right)") == 0) {
			// Right uses the row cosines and Left their negation; Bottom uses the column cosines
			// and Top their negation, so each marker names the direction that screen edge points
			// to.
			double[] v = orientationCosines(ds, plane);
			if(v != null) value = orientationMarker(v[0], v[1], v[2]);
		} else if(strkey.compareToIgnoreCase("Orientation(Left)") == 0) {
			double[] v = orientationCosines(ds, plane);
			if(v != null) value = orientationMarker(-v[0], -v[1], -v[2]);
		} else if(strkey.compareToIgnoreCase("Orientation(Bottom)") == 0) {
			double[] v = orientationCosines(ds, plane);
			if(v != null) value = orientationMarker(v[3], v[4], v[5]);
		} else if(strkey.compareToIgnoreCase("Orientation(Top)") == 0) {
			double[] v = orientationCosines(ds, plane);
			if(v != null) value = orientationMarker(-v[3], -v[4], -v[5]);
		} else if(strkey.compareToIgnoreCase("Mammo Position") == 0) {
			String laterality = (ds != null) ? ds.findImageLaterality() : "";
			String position = (ds != null) ? ds.findViewPosition() : "";
			if(laterality.isEmpty() == false || position.isEmpty() == false) {
				// Laterality and view position are joined without a separator, e.g. "L" and "CC"
				// give "LCC".
				value = laterality + position;
			}
		} else if(strkey.compareToIgnoreCase("Anatomical Mark(Left)") == 0) {
			// The view position is derived from the dataset, and the mark text comes from
			// Vtk3DUtil for the given plane and screen side.
			Enums.MGViewPosition type = Vtk3DUtil.getmgViewPosition(ds);
			value = Vtk3DUtil.getAnatomicalMark(type, plane, Pos.CENTER_LEFT);
		} else if(strkey.compareToIgnoreCase("Anatomical Mark(Right)") == 0) {
			Enums.MGViewPosition type = Vtk3DUtil.getmgViewPosition(ds);
			value = Vtk3DUtil.getAnatomicalMark(type, plane, Pos.CENTER_RIGHT);
		} else if(strkey.compareToIgnoreCase("Anatomical Mark(Top)") == 0) {
			Enums.MGViewPosition type = Vtk3DUtil.getmgViewPosition(ds);
			value = Vtk3DUtil.getAnatomicalMark(type, plane, Pos.TOP_CENTER);
		} else if(strkey.compareToIgnoreCase("Anatomical Mark(Bottom)") == 0) {
			Enums.MGViewPosition type = Vtk3DUtil.getmgViewPosition(ds);
			value = Vtk3DUtil.getAnatomicalMark(type, plane, Pos.BOTTOM_CENTER);
		}


		// Blank values become null so no empty prefix/suffix pair is drawn.
		return value.isBlank() ? null : prefix + value + suffix;
	}

	/**
	 * (0020,0037) ImageOrientationPatient 파싱 — [Rx,Ry,Rz, Cx,Cy,Cz] (행/열 방향 ⇒ 픽셀축).
	 * 누락/파싱불가 시 null.
	 */
	private static double[] parseImageOrientationPatient(DcmDataSet ds) {
		if(ds == null) return null;
		String orientString = ds.findValue("ImageOrientationPatient", "");
		if(orientString == null || orientString.isBlank()) return null;
		// Values are comma separated; only the first six parts are used and any extra ones are
		// ignored.
		String[] parts = orientString.split(",");
		if(parts.length < 6) return null;
		double[] v = new double[6];
		for(int i = 0; i < 6; i++) v[i] = NumberUtil.safeCastDouble(parts[i]);
		return v;
	}

	/**
	 * 표시 MPR plane을 반영한 방향코사인 [Rx,Ry,Rz, Cx,Cy,Cz].
	 * 파일 IOP의 row/col과 그 외적(법선)으로 plane별 row/col 방향코사인을 구성한다.
	 *
	 * @param iop 파일 IOP 6성분
	 * @param plane 표시 MPR 평면 (XY=axial, ZY=sagittal, XZ=coronal)
	 * @return plane의 row[0..2]/col[3..5] 방향코사인, iop 없거나 6성분 미만이면 null, 그 외 plane이면 iop 그대로
	 */
	private static double[] planeOrientationCosines(double[] iop, ViewportMpr.MPRPLANE plane) {
		if(iop == null || iop.length < 6) return null;
		double rx = iop[0], ry = iop[1], rz = iop[2], cx = iop[3], cy = iop[4], cz = iop[5];
		// Worked example: axial IOP [1,0,0, 0,1,0] gives the normal (0,0,1); for ZY this yields
		// row (0,1,0) and column (0,0,-1), so the Right marker reads "P" and the Bottom marker
		// "I".
		double nx = ry * cz - rz * cy, ny = rz * cx - rx * cz, nz = rx * cy - ry * cx; // row×col = 슬라이스(법선) 방향
		return switch(plane) {
			case ZY -> new double[]{cx, cy, cz, -nx, -ny, -nz}; // row=col(geometric), col=-normal
			case XZ -> new double[]{rx, ry, rz, -nx, -ny, -nz}; // row=row(geometric), col=-normal
			case XY -> new double[]{rx, ry, rz, cx, cy, cz};    // 원본 axial
			// Planes other than the three handled keep the file's own row and column cosines.
			default -> iop;
		};
	}

	/**
	 * plane 보정까지 반영한 방향코사인 (planeOrientationCosines 기반). iop 없으면 null.
	 */
	private static double[] orientationCosines(DcmDataSet ds, ViewportMpr.MPRPLANE plane) {
		double[] v = parseImageOrientationPatient(ds);
		if(v == null) return null;
		// Null or Undefined planes use the raw IOP, which also keeps a null plane out of the
		// switch.
		if(plane != null && plane != ViewportMpr.MPRPLANE.Undefined) {
			double[] pv = planeOrientationCosines(v, plane);
			if(pv != null) return pv;
		}
		return v;
	}

	/**
	 * 방향벡터 (x,y,z)를 최대 3글자 방향 마커로 변환.
	 * 규약: x<0=R/x≥0=L, y<0=A/y≥0=P, z<0=I/z≥0=S. EPS보다 큰 성분의 축을 큰 순서대로 붙인다.
	 */
	static String orientationMarker(double x, double y, double z) {
		String markX = (x < 0) ? "R" : "L";
		String markY = (y < 0) ? "A" : "P";
		String markZ = (z < 0) ? "I" : "S";
		double absX = Math.abs(x), absY = Math.abs(y), absZ = Math.abs(z);
		final double EPS = 0.0001;
		// 매 회차 남은 축 중 가장 큰 축을 붙이고 0으로 지운다 (최대 3축).
		StringBuilder sb = new StringBuilder();
		// Example: (0.8, -0.6, 0) appends "L", then "A", then stops because the remaining z is not
		// above EPS, giving "LA". Ties go to x, then y, then z, by the order of the tests; an
		// all-zero vector gives "", which the caller turns into null.
		for(int i = 0; i < 3; i++) {
			if(absX > EPS && absX >= absY && absX >= absZ) {
				sb.append(markX); absX = 0;
			} else if(absY > EPS && absY >= absX && absY >= absZ) {
				sb.append(markY); absY = 0;
			} else if(absZ > EPS && absZ >= absX && absZ >= absY) {
				sb.append(markZ); absZ = 0;
			} else break;
		}
		return sb.toString();
	}

	protected String getOverlayTagString(Viewport vp) {
		if(type != OverlayText.OverlayType.Tag) {
			log.warn("Type must be OverlayType.Tag");
			return null;
		}

		DcmDataSet ds = (vp != null && vp.getCurrentImage() != null) ? vp.getCurrentImage().getDataSet() : null;

		if(vp == null || ds == null) return null;

		// "NOVALUE" is the default for a missing key, so a stored value equal to it is also
		// treated as missing; an empty trimmed value still returns prefix + suffix.
		String value = ds.findValue(strkey, "NOVALUE").trim();
		if( value.compareTo("NOVALUE") == 0 ) return null;

		return prefix + value + suffix;
	}

	protected String getOverlayTextString(Viewport vp) {
		if(type != OverlayText.OverlayType.Text) {
			log.warn("Type must be OverlayType.Text");
			return null;
		}

		// A blank key yields null; otherwise the key is shown literally between prefix and suffix.
		if(strkey.isBlank()) return null;

		return prefix + strkey + suffix;
	}

	public boolean fromJson(JsonObject data) {
		if(data == null) {
			log.warn("OverlayText fromJson : JsonObject is null");
			return false;
		}

		/* 손상된 항목은 예외로 죽이지 않고 false를 반환해 스킵한다. */
		init();
		// A RuntimeException here, such as an unknown Type or Position name from valueOf, makes
		// the item be skipped; fields read before the failure keep their new values and the rest
		// stay at init() defaults.
		try {
			if(data.has("Type"))     this.type     = OverlayText.OverlayType.valueOf(data.get("Type").getAsString());
			if(data.has("Name"))     this.name     = data.get("Name").getAsString();
			if(data.has("Key"))      this.strkey   = data.get("Key").getAsString();
			if(data.has("Prefix"))   this.prefix   = data.get("Prefix").getAsString();
			if(data.has("Suffix"))   this.suffix   = data.get("Suffix").getAsString();
			if(data.has("Position")) this.position = Pos.valueOf(data.get("Position").getAsString());
		} catch(RuntimeException e) {
			log.warn("[Overlay] OverlayItem fromJson 실패 - 손상된 항목 스킵: {}", e.getMessage());
			return false;
		}

		return true;
	}

	public JsonObject toJson() {
		JsonObject object = new JsonObject();
		// The property names match those read by fromJson, and enum values are written as strings
		// that fromJson passes back through valueOf.
		object.addProperty("Type", type.toString());
		object.addProperty("Name", name);
		object.addProperty("Key", strkey);
		object.addProperty("Prefix", prefix);
		object.addProperty("Suffix", suffix);
		object.addProperty("Position", position.toString());
		return object;
	}

	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(",");
		sj.add("Type:" + type.toString());
		sj.add("Name:" + name);
		// The label for strkey follows the type, with a generic label for any other type.
		if(type == OverlayText.OverlayType.Tag) {
			sj.add( "Tag:" +  strkey );
		} else if(type == OverlayText.OverlayType.Key) {
			sj.add( "Key:" +  strkey );
		} else if(type == OverlayText.OverlayType.Text) {
			sj.add( "Text:" +  strkey );
		} else {
			sj.add( "KeyData:" +  strkey );
		}
		sj.add("Prefix:" + prefix);
		sj.add("Suffix:" + suffix);
		sj.add("Position:" + position.toString());
		return sj.toString();
	}
}
