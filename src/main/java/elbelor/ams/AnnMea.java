/*
 * Holds the drawable measurement objects (IAmObj) for one image location and manages them as a
 * group. The location is a series number, image index, plane, optional segKey, optional series UID
 * and 1-based frame number. findBest picks an instance by that key, giving an exact UID match
 * priority. Objects are attached to a JavaFX Pane and kept in step with the Viewport's zoom and
 * rotation, with a single selected object. The whole set round-trips through JSON: toJson writes
 * the full key names, and fromJson accepts both those and short aliases.
 */
package elbelor.ams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.scene.layout.Pane;

import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Global;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.mod.UserModel;
import elbelor.stat.UsageStatistics;
import elbelor.vm.ViewportMpr.MPRPLANE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnMea {
	protected static Logger log = LoggerFactory.getLogger(AnnMea.class);
	
	protected String worklist = null;
	protected String studyInstanceUID = null;
	protected int seriesNumber = -1;
	protected int imageIndex = -1;
	protected MPRPLANE plane = MPRPLANE.Undefined;
	protected Pane attachedPane = null;
	protected SegKey segKey = null;
	protected String seriesInstanceUID = null;
	/**
	 * Always at least 1: the constructor, setDicomFrameNumber and fromJson all clamp smaller
	 * values, so 0 or -3 becomes 1.
	 */
	protected int dicomFrameNumber = 1;
	
	protected Viewport viewport = null;
	/**
	 * The synchronized wrapper guards single calls such as add, remove and contains; the loops in
	 * this class iterate it directly.
	 */
	protected List<IAmObj> amObjs = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set only by the select methods to a member of amObjs; the delete paths and deselect reset it
	 * to null.
	 */
	protected IAmObj amObjSel = null;
	
	boolean bVisible = true;
	
	public AnnMea(
			String worklist,
			String studyInstanceUID, 
			int seriesNumber, 
			int imageIndex, 
			MPRPLANE plane,
			SegKey segKey) {
		// Delegates with frame number 1, the same default fromJson uses when the key is absent.
		this(worklist, studyInstanceUID, seriesNumber, imageIndex, plane, segKey, 1);
	}

	public AnnMea(
			String worklist,
			String studyInstanceUID, 
			int seriesNumber, 
			int imageIndex, 
			MPRPLANE plane,
			SegKey segKey,
			int dicomFrameNumber) {
		this.worklist = worklist;
		this.studyInstanceUID = studyInstanceUID;
		this.seriesNumber = seriesNumber;
		this.imageIndex = imageIndex;
		this.plane = plane;
		this.segKey = segKey;
		this.dicomFrameNumber = dicomFrameNumber >= 1 ? dicomFrameNumber : 1;
    }	
	
	public String getWorklist() {
		return worklist;
	}
	
	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}
	
	public int getSeriesNumber() {
		return seriesNumber;
	}

	public int getImageIndex() {
		return imageIndex;
	}

	public MPRPLANE getPlane() {
		return plane;
	}

	public Pane getAttachedPane() {
		return attachedPane;
	}
	
	/**
	 * 어노테이션이 붙은 뷰/프레임의 PR segKey.
	 */
	public SegKey getSegKey() {
		return segKey;
	}

	public void setSegKey(SegKey segKey) {
		this.segKey = segKey;
	}

	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	public synchronized void setSeriesInstanceUID(String seriesInstanceUID) {
		this.seriesInstanceUID = seriesInstanceUID;
	}

	/** null/``""``/``"undefined"`` (mview sentinel) 모두 "호환 가능" 으로 간주. */
	public static boolean isBlankUid(String uid) {
		// The comparison ignores case, so "UNDEFINED" also counts as blank, and matching against a
		// blank UID always succeeds.
		return uid == null || uid.isEmpty() || uid.equalsIgnoreCase("undefined");
	}

	/**
	 * 두 SeriesInstanceUID 가 매칭되는지 판정.
	 * <ul>
	 *   <li>둘 중 하나라도 없으면 매칭 (호환성 보존)</li>
	 *   <li>둘 다 채워져 있으면 정확히 일치해야 함</li>
	 * </ul>
	 */
	public static boolean seriesUidMatches(String queryUid, String amUid) {
		// For example, ("1.2", null) matches and ("1.2", "1.2") matches, but ("1.2", "1.3") does
		// not.
		if (isBlankUid(queryUid) || isBlankUid(amUid)) return true;
		return queryUid.equalsIgnoreCase(amUid);
	}

	/**
	 * seriesInstanceUID 를 매칭 키에 포함한 정밀 lookup 정책.
	 *
	 * <p>매칭 단계:</p>
	 * <ol>
	 *   <li><b>우선</b>: 호출자 UID 와 AM UID 가 모두 채워져 있고 일치하는 항목</li>
	 *   <li><b>폴백</b>: 하나라도 UID 가 비어있는 항목 (호환 모드)</li>
	 * </ol>
	 *
	 * <p>후보가 여러 개일 때 첫 매칭을 반환.</p>
	 *
	 * @return 매칭되는 AnnMea, 없으면 null.
	 */
	public static AnnMea findBest(Iterable<AnnMea> ams,
	                              int srn, int iin, MPRPLANE pln,
	                              SegKey segKey, String seriesInstanceUID) {
		// Example: for entries [A with null UID, B with "1.2"] that share the base key, a query
		// for "1.2" keeps A as the fallback and returns B. A blank query never returns early, so
		// it returns A, the first base match.
		if (ams == null) return null;
		AnnMea fallback = null;
		for (AnnMea am : ams) {
			if (am == null) continue;
			if (!am.matchesBase(srn, iin, pln, segKey)) continue;
			if (!seriesUidMatches(seriesInstanceUID, am.seriesInstanceUID)) continue;
			// 두 UID 모두 실제로 채워져 있고 일치 → 즉시 우선 반환
			if (!isBlankUid(seriesInstanceUID) && !isBlankUid(am.seriesInstanceUID)) {
				return am;
			}
			// 호환 폴백 (둘 중 하나 비어있음) → 첫 후보 저장
			if (fallback == null) fallback = am;
		}
		return fallback;
	}

	/** 기본 키 비교 (UID 무시). 자신의 segKey 가 없으면 segKey 는 비교하지 않음. */
	private boolean matchesBase(int srn, int iin, MPRPLANE pln, SegKey segKey) {
		// Series number, image index and plane must be equal. If this instance has no segKey, any
		// query segKey is accepted.
		if (this.seriesNumber != srn) return false;
		if (this.imageIndex != iin) return false;
		if (this.plane != pln) return false;
		if (this.segKey != null)
			return this.segKey.equals(segKey);
		return true;
	}

	public int getDicomFrameNumber() {
		return dicomFrameNumber;
	}

	public synchronized void setDicomFrameNumber(int dicomFrameNumber) {
		this.dicomFrameNumber = dicomFrameNumber >= 1 ? dicomFrameNumber : 1;
	}

	public Viewport getViewport() {
		return viewport;
	}

	public void setViewport(Viewport viewport) {
		// Recomputes screen coordinates right away, passing the viewport's X spacing as the row
		// spacing and Y as the column spacing.
		this.viewport = viewport;
		if(viewport != null) {
			resetDestByZoomPan(viewport.getPixelSpacingX(), viewport.getPixelSpacingY());
		}
	}

	public List<IAmObj> getAmObjs() {
		return amObjs;
	}

	public IAmObj getSelectedAmObj() {
		return amObjSel;
	}
	
	/**
	 * Counts every object held, whether or not it is attached or visible.
	 */
	public int getHasItemCnt() {
		return amObjs.size();
	}

	public boolean isbVisible() {
		return bVisible;
	}

	public void setbVisible(boolean bVisible) {
		this.bVisible = bVisible;
		if(bVisible) {
			for (IAmObj amo : amObjs) {
				amo.show();
			} 
		} else {
			for (IAmObj amo : amObjs) {
				amo.hide();
			} 			
		}
	}

	public void addAmObj(IAmObj amo) {
		// A duplicate is neither added nor tracked again, but it still gets its source coordinates
		// reset below.
		if (!amObjs.contains(amo)) {
			amObjs.add(amo);
			
			// 어노테이션 생성 통계 기록
			try {
				var global = Global.getInstance();
				UserModel user = global.getLoginUsr();
				if(user != null) {
					String annotationType = amo.getClass().getSimpleName();
					UsageStatistics.trackAnnotationAction(user, "mview", "created", annotationType);
				}
			} catch (Exception e) {
				log.debug("Failed to track annotation creation: {}", e.getMessage());
			}
		}

		if(this.viewport != null) {
			// Source coordinates are derived from the current viewport, so an object added before
			// any viewport is set keeps its own until one is.
			amo.resetSourceCoordinates(this.viewport);
		}
	}
	
	public void attach(Pane pn, double z) {
		// A null pane is ignored and the previous attachment stays.
		if(pn == null) return;		
		
		attachedPane = pn;
		for(IAmObj amo : amObjs) {
			amo.reattach(pn);
			if(viewport != null)
				amo.resetDestCoordinates(viewport, z);
		}
	}
	
	public void detach() {
		for(IAmObj amo : amObjs) {
			amo.detach();
		}
		
		// The pane is forgotten, but the objects stay in amObjs and can be reattached later with
		// attach.
		attachedPane = null;
	}

	/**
	 * Deletion is tracked before removal even if amo is not in the list. The object is detached
	 * from the pane before it leaves the list.
	 */
	public void delAmObj(IAmObj amo) {
		if(amo != null) {
			// 어노테이션 삭제 통계 기록
			try {
				var global = Global.getInstance();
				UserModel user = global.getLoginUsr();
				if(user != null) {
					String annotationType = amo.getClass().getSimpleName();
					UsageStatistics.trackAnnotationAction(user, "mview", "deleted", annotationType);
				}
			} catch (Exception e) {
				log.debug("Failed to track annotation deletion: {}", e.getMessage());
			}
			
			amo.detach();
			
			amObjs.remove(amo);
		}
		// The selection is cleared even when another object, or nothing, was deleted.
		amObjSel = null;
	}
	
	/**
	 * Unlike delAmObj, this records no usage statistics.
	 */
	public void delAll() {
		for(IAmObj amo : amObjs) {
			amo.detach();
		}
		amObjs.clear();
		amObjSel = null;
	}

	/**
	 * Matches by identity. Every object has updateSelection called, so the previously selected one
	 * redraws as deselected.
	 */
	public boolean select(IAmObj obj) {
		boolean bSelected = false;
		amObjSel = null;
		for(IAmObj amo : amObjs) {
			if (amo == obj) {
				amo.select();
				amObjSel = amo;
				bSelected = true;
			} else {
				amo.deselect();
			}
			amo.updateSelection();
		}
		return bSelected;
	}
	
	public IAmObj select(double dx, double dy) {
		amObjSel = null;		
		Iterator<IAmObj> itr = amObjs.iterator();
		boolean bFoundSelect = false;
		while(itr.hasNext()) {
			IAmObj amo = itr.next();
			// The first hit in list order wins. After that the short-circuit skips hit-testing, so
			// later objects are only deselected; two overlapping objects give the earlier one.
			if (!bFoundSelect && amo.select(dx, dy)) {
				amObjSel = amo;
				bFoundSelect = true;
			} else {
				amo.deselect();
			}
			amo.updateSelection();
		}
		return amObjSel;
	}

	public void deselect() {
		amObjSel = null;
		for(IAmObj amo : amObjs) {
			amo.deselect();
			amo.updateSelection();
		}
	}

	public void move(double x, double y) {
		// Without a viewport the move is ignored. Otherwise the source coordinates are recomputed
		// after the move so that later zoom or pan redraws keep it.
		if(this.viewport == null) return;
		if(amObjSel != null) {
			amObjSel.move(x, y);
			amObjSel.resetSourceCoordinates(this.viewport);
		}
	}
	
	/**
	 * 뷰포트의 zoom/회전 상태에 맞춰 모든 어노테이션의 화면 좌표를 다시 계산한다.
	 * 90도 회전이 홀수 번이면 행/열 픽셀 간격을 바꿔서 적용한다.
	 */
	public void resetDestByZoomPan(double pixelSpacingRow, double pixelSpacingCol) {
		if(this.viewport == null) return;
		double aspectRatio = 0;
		double pixelSpace  = 0;
		// Example: with row 0.5 and column 0.25, an even rotation count gives aspect 2.0 and
		// spacing 0.25. An odd count gives aspect 0.5 and spacing 0.5.
		if(this.viewport.getRotate90Count() % 2 == 0) {
			aspectRatio = pixelSpacingRow / pixelSpacingCol;
			pixelSpace  = pixelSpacingCol;
		} else {
			aspectRatio = pixelSpacingCol / pixelSpacingRow;
			pixelSpace  = pixelSpacingRow;
		}
		for(IAmObj amo : amObjs) {
			amo.setZoomRate(this.viewport.getZoomRate());
			amo.setPixelSpaceScale(pixelSpace);
			amo.setAspectRatio(aspectRatio);
			// A z of -1 is passed here, as in fromJson, instead of a caller-supplied z as in
			// attach.
			amo.resetDestCoordinates(this.viewport, -1);
		}
	}
	
	public synchronized boolean fromJson(JsonObject data) {
		// The long key is checked before its alias, for example "seriesNumber" before "srn". A
		// missing required key returns false, but fields already read stay overwritten.
		if(data == null) return false;

		if (data.has("seriesNumber")) {
			this.seriesNumber = data.get("seriesNumber").getAsNumber().intValue();
		} else if (data.has("srn")) {
			this.seriesNumber = data.get("srn").getAsNumber().intValue();
		} else return false;
		
		if (data.has("imageIndex")) {
			this.imageIndex = data.get("imageIndex").getAsNumber().intValue();
		} else if (data.has("iin")) {
			this.imageIndex = data.get("iin").getAsNumber().intValue();
		} else return false;
		
		// plane 키 : "plane" 또는 축약형 "pln"
		final String planeKey;
		if (data.has("plane")) {
			planeKey = "plane";
		} else if (data.has("pln")) {
			planeKey = "pln";
		} else return false;

		// Optional key : segKey=0.2.840.....
		if (!data.has("segKey")) {
			this.segKey = null;
		} else {
			// The segKey string is converted with SegKey.str2key, and the key's absence clears any
			// previous segKey.
			final String segKeyString = data.get("segKey").getAsString();
			this.segKey = SegKey.str2key(segKeyString);
		}

		// Optional key : seriesInstanceUID
		if (data.has("seriesInstanceUID") && !data.get("seriesInstanceUID").isJsonNull()) {
			this.seriesInstanceUID = data.get("seriesInstanceUID").getAsString();
		} else {
			this.seriesInstanceUID = null;
		}

		// Optional : dicomFrameNumber (1-based). 누락 시 1.
		if (data.has("dicomFrameNumber")) {
			int fn = data.get("dicomFrameNumber").getAsNumber().intValue();
			this.dicomFrameNumber = fn >= 1 ? fn : 1;
		} else {
			this.dicomFrameNumber = 1;
		}

		try {
			// Parsed last; an unknown plane name is logged and the previous plane is kept.
			this.plane = MPRPLANE.valueOf(data.get(planeKey).getAsString());
		} catch(Exception e) {
			log.warn("Can not read MPRPLANE.", e);
		}

		// Without "Measures", the current objects are left untouched.
		if (!data.has("Measures")) return true;

		// Existing objects are detached and dropped before loading, without deletion statistics.
		delAll();
		JsonArray jsoArray = data.get("Measures").getAsJsonArray();
		for(JsonElement jseObj : jsoArray) {
			if (jseObj == null || !jseObj.isJsonObject()) continue;
			JsonObject jsoObj = jseObj.getAsJsonObject();

			if (!jsoObj.has("Shape")) continue;

			// An unparsable shape stays NONE and is still passed to the factory.
			AM_SHAPE shape = AM_SHAPE.NONE;
			try {
				shape = AM_SHAPE.valueOf(jsoObj.get("Shape").getAsString());
			} catch(Exception e) {
				log.warn("AM_SHAPE parsing failed", e);
			}

			if (!jsoObj.has("Data")) continue;

			JsonObject jsoAmObj = jsoObj.get("Data").getAsJsonObject();

			IAmObj amo = AmGlobal.createFactory(shape);
			if (amo != null) {
				boolean loaded;
				try {
					loaded = amo.fromJson(jsoAmObj);
				} catch (IllegalArgumentException e) {
					// an unknown style name fails only this entry
					loaded = false;
				}
				if (loaded) {
					// Loaded objects go straight into the list, so no creation statistics are
					// recorded and the duplicate check in addAmObj is skipped.
					amo.deselect();

					amObjs.add(amo);
					// Objects are attached only when a pane is already held; otherwise a later
					// attach call places them.
					if (attachedPane != null) {
						amo.reattach(attachedPane);
						if (viewport != null)
							amo.resetDestCoordinates(viewport, -1);
					}
				}
			}
		}
		return true;
	}

	public synchronized JsonObject toJson(){
		JsonObject object = new JsonObject();

		// Writes the long key names only, and they are the ones fromJson checks first.
		object.addProperty("seriesNumber", this.getSeriesNumber());
		object.addProperty("imageIndex", this.getImageIndex());
		object.addProperty("plane", this.getPlane().toString());
		object.addProperty("dicomFrameNumber", this.dicomFrameNumber);
		// seriesInstanceUID 는 빈 값(null/""/"undefined") 이면 기록하지 않는다.
		if (!isBlankUid(seriesInstanceUID))
			object.addProperty("seriesInstanceUID", seriesInstanceUID);
		if(this.getSegKey() != null) {
			object.addProperty("segKey", this.getSegKey().toString());
			log.debug("save, toJson, segKey : {}", this.getSegKey());
		}

		JsonArray jsoArray = new JsonArray();
		for(IAmObj amo : amObjs) {
			JsonObject objAmo = new JsonObject();

			AM_SHAPE shape = amo.getShapeType();
			objAmo.addProperty("Shape", shape.toString());
			objAmo.add("Data", amo.toJson());

			jsoArray.add(objAmo);
		}
		
		// An empty list omits "Measures", so reading this output back through fromJson keeps
		// whatever objects the target already holds.
		if(!jsoArray.isEmpty()) {
			object.add("Measures", jsoArray);
		}
		return object;
	}
	
	/**
	 * 측정 목록을 Map/List 구조로 변환 (JSON 문자열 대신)
	 * JsonObject를 사용하지 않고 Map/List 기반 자료구조 사용
	 * @return Measurements Map 리스트 (각 Map은 Shape과 Data 포함)
	 */
	public synchronized List<Map<String, Object>> toMapList() {
		// Each entry mirrors a "Measures" element from toJson, with Shape as a string and Data
		// converted by jsonToMap.
		List<Map<String, Object>> result = new ArrayList<>();
		
		for(IAmObj amo : amObjs) {
			Map<String, Object> measure = new HashMap<>();
			
			AM_SHAPE shape = amo.getShapeType();
			measure.put("Shape", shape.toString());
			
			// JsonObject를 Map으로 변환
			JsonObject jsonData = amo.toJson();
			Map<String, Object> dataMap = jsonToMap(jsonData);
			measure.put("Data", dataMap);
			
			result.add(measure);
		}
		
		return result;
	}
	
	/**
	 * JsonObject를 Map으로 재귀적으로 변환
	 * @param json JsonObject
	 * @return Map
	 */
	private Map<String, Object> jsonToMap(JsonObject json) {
		// Every number becomes a Double, so 3 becomes 3.0. JSON null members are skipped because
		// they are neither primitive, object nor array.
		Map<String, Object> map = new HashMap<>();
		
		if (json == null) {
			return map;
		}
		
		for (String key : json.keySet()) {
			JsonElement elem = json.get(key);
			
			if (elem.isJsonPrimitive()) {
				if (elem.getAsJsonPrimitive().isNumber()) {
					map.put(key, elem.getAsDouble());
				} else if (elem.getAsJsonPrimitive().isBoolean()) {
					map.put(key, elem.getAsBoolean());
				} else {
					map.put(key, elem.getAsString());
				}
			} else if (elem.isJsonObject()) {
				map.put(key, jsonToMap(elem.getAsJsonObject()));
			} else if (elem.isJsonArray()) {
				List<Object> list = new ArrayList<>();
				for (JsonElement e : elem.getAsJsonArray()) {
					// Inside arrays, booleans become strings such as "true", and nested arrays and
					// nulls are dropped.
					if (e.isJsonPrimitive()) {
						if (e.getAsJsonPrimitive().isNumber()) {
							list.add(e.getAsDouble());
						} else {
							list.add(e.getAsString());
						}
					} else if (e.isJsonObject()) {
						list.add(jsonToMap(e.getAsJsonObject()));
					}
				}
				map.put(key, list);
			}
		}
		
		return map;
	}
}
