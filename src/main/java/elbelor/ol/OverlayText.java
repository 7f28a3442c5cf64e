package elbelor.ol;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Pos;

import elbelor.cmn.Viewport;
import elbelor.util.core.JsonUtil;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OverlayText : 모니터 상에 표시 될 오버레이 정보
 *
 * Ex) OverlayText docCustomObj = new OverlayText(); Map<String, String> m =
 * docCustomObj.getOverlayString(modality, vp, plane);
 */
public class OverlayText {
	static public enum OverlayType {
		/**
		 * Tag Overlay가 DICOM 객체의 사용될 때 사용
		 */
		Tag, 
		/**
		 * Key Overlay가 프로그램 내부 변수를 참조 시 사용
		 */
		Key, 
		/**
		 * Text Overlay(TBD)가 객체와 관련하여 사용자의 정의를 참조 시 사용
		 */
		Text
	};

	/**
	 * This is the key of the fallback set used by getOverlays, and getOverlayModalities lists it
	 * first.
	 */
	static final String DEFAULT = "Default";
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Map<String, List<OverlayItem>> overlayset : Visual 별 Overlayset을 가짐
	 */
	Map<String, List<OverlayItem>> overlayset = new HashMap<>();
	// "Default" / MR / CT

	/**
	 * 오버레이 켜기/끄기, 초기값 : true
	 */
	boolean bVisible = true;

	/**
	 * getter - Custom Overlays (ON/OFF)
	 */
	public boolean isbVisible() {
		return bVisible;
	}

	/**
	 * setter - Custom Overlays (ON/OFF)
	 * 
	 * @param bVisible
	 */
	public void setbVisible(boolean bVisible) {
		this.bVisible = bVisible;
	}

	/**
	 * Generator
	 */
	public OverlayText() {
		// The constructor fills Default, CT, MR and MPR, so getOverlays has a fallback from the
		// start.
		setDefault();
	}

	/**
	 * overlayset 내부 데이터를 전부 삭제한 뒤 기본 오버레이로 다시 설정
	 */
	void clear() {
		// Defaults are put back right after clearing, so loaders that call this start from the
		// built-in sets rather than an empty map.
		overlayset.clear();
		setDefault();
	}

	/**
	 * Visual에 대한 오버레이 정보가 존재하는지 확인
	 * @param modality 찾고자 하는 Visual 이름
	 * @return true : 내부에 Visual 이름으로 등록된 오버레이 정보 존재
	 */
	public boolean contains(String modality) {
		if (modality == null || modality.isBlank())
			return false;
		return overlayset.containsKey(modality);
	}
	/**
	 * Visual에 대한 오버레이 정보가 특정 오버레이 아이템을 포함하는지 확인
	 * @param modality Visual 이름
	 * @param itemFind OverlayItem 비교할 아이템
	 * @return true : 해당 Visual의 오버레이 정보에 아이템이 존재
	 */
	public boolean contains(String modality, OverlayItem itemFind) {
		if (modality == null || modality.isBlank())
			return false;
		if (itemFind == null)
			return false;
		if (!overlayset.containsKey(modality))
			return false;
		List<OverlayItem> overlays = getOverlays(modality);

		for (OverlayItem item : overlays) {
			if (itemFind.equals(item))
				return true;
		}
		return false;
	}


	/**
	 * defaultoverlayset을 overlayset content에 등록 각 Visual 별 overlay 추가/삭제 시 이를 초기화 역할로 사용
	 */
	void setDefault() {
		// Default
		List<OverlayItem> overlays = defaultOverlays();
		// defaultOverlays builds a new list and new items on each call, so editing one modality's
		// set never touches another's.
		overlayset.put(DEFAULT, overlays);

		// CT
		List<OverlayItem> ctOverlays = defaultOverlays();
		ctOverlays.add(new OverlayItem("Orientation(Left)", OverlayType.Key, "Orientation(Left)", "", "", Pos.CENTER_LEFT));
		ctOverlays.add(new OverlayItem("Orientation(Right)", OverlayType.Key, "Orientation(Right)", "", "", Pos.CENTER_RIGHT));
		ctOverlays.add(new OverlayItem("Orientation(Top)", OverlayType.Key, "Orientation(Top)", "", "", Pos.TOP_CENTER));
		ctOverlays.add(new OverlayItem("Orientation(Bottom)", OverlayType.Key, "Orientation(Bottom)", "", "", Pos.BOTTOM_CENTER));
		overlayset.put("CT", ctOverlays);

		// MR
		List<OverlayItem> mrOverlays = defaultOverlays();
		mrOverlays.add(new OverlayItem("Orientation(Left)", OverlayType.Key, "Orientation(Left)", "", "", Pos.CENTER_LEFT));
		mrOverlays.add(new OverlayItem("Orientation(Right)", OverlayType.Key, "Orientation(Right)", "", "", Pos.CENTER_RIGHT));
		mrOverlays.add(new OverlayItem("Orientation(Top)", OverlayType.Key, "Orientation(Top)", "", "", Pos.TOP_CENTER));
		mrOverlays.add(new OverlayItem("Orientation(Bottom)", OverlayType.Key, "Orientation(Bottom)", "", "", Pos.BOTTOM_CENTER));
		overlayset.put("MR", mrOverlays);

		// MPR
		List<OverlayItem> mprOverlays = defaultOverlays();
		// MPR adds Image Size ahead of the orientation items. Within one position, list order is
		// the order in which the lines are joined on screen.
		mprOverlays.add(new OverlayItem("Image Size", OverlayType.Key, "Image Size", "Size : ", " px", Pos.BOTTOM_RIGHT));
		mprOverlays.add(new OverlayItem("Orientation(Left)", OverlayType.Key, "Orientation(Left)", "", "", Pos.CENTER_LEFT));
		mprOverlays.add(new OverlayItem("Orientation(Right)", OverlayType.Key, "Orientation(Right)", "", "", Pos.CENTER_RIGHT));
		mprOverlays.add(new OverlayItem("Orientation(Top)", OverlayType.Key, "Orientation(Top)", "", "", Pos.TOP_CENTER));
		mprOverlays.add(new OverlayItem("Orientation(Bottom)", OverlayType.Key, "Orientation(Bottom)", "", "", Pos.BOTTOM_CENTER));
		overlayset.put("MPR", mprOverlays);
	}

	/**
	 * 기초 오버레이 정보를 설정하여 Default item을 정리하되, setDefault에서 overlayset에 등록하도록 설계
	 * @return defaultOverlays : 기초 오버레이 정보 내용 전달
	 */
	public List<OverlayItem> defaultOverlays() {
		List<OverlayItem> overlays = new ArrayList<>();

		overlays.add(new OverlayItem("Series No", OverlayType.Key, "Series No", "Series : ", "", Pos.TOP_LEFT));
		overlays.add(new OverlayItem("Instance No", OverlayType.Key, "Instance No", "Instance : ", "", Pos.TOP_LEFT));

		overlays.add(new OverlayItem("Institution Name", OverlayType.Key, "Institution Name", "", "", Pos.TOP_RIGHT));
		overlays.add(new OverlayItem("Manufacturer", OverlayType.Tag, "Manufacturer", "", "", Pos.TOP_RIGHT));
		overlays.add(new OverlayItem("Patient ID", OverlayType.Key, "Patient ID", "", "", Pos.TOP_RIGHT));
		overlays.add(new OverlayItem("Patient Name", OverlayType.Key, "Patient Name", "", "", Pos.TOP_RIGHT));
		overlays.add(new OverlayItem("Patient Gender + Age", OverlayType.Key, "Patient Gender + Age", "", "", Pos.TOP_RIGHT));

		overlays.add(new OverlayItem("Mammo Position", OverlayType.Key, "Mammo Position", "", "", Pos.BOTTOM_LEFT));
		overlays.add(new OverlayItem("Referring Physician Name", OverlayType.Key, "Referring Physician Name", "", "", Pos.BOTTOM_LEFT));
		overlays.add(new OverlayItem("Operators Name", OverlayType.Key, "Operators Name", "", "", Pos.BOTTOM_LEFT));
		overlays.add(new OverlayItem("Series Description", OverlayType.Key, "Series Description", "", "", Pos.BOTTOM_LEFT));
		overlays.add(new OverlayItem("Study Date Time", OverlayType.Key, "Study Date Time", "", "", Pos.BOTTOM_LEFT));		
		overlays.add(new OverlayItem("StudyModality", OverlayType.Key, "Modality", "", "", Pos.BOTTOM_LEFT));		

		overlays.add(new OverlayItem("Brightness", OverlayType.Key, "Brightness", "Brightness : ", "%", Pos.BOTTOM_RIGHT));
		overlays.add(new OverlayItem("Contrast", OverlayType.Key, "Contrast", "Contrast : ", "%", Pos.BOTTOM_RIGHT));
		overlays.add(new OverlayItem("Zoom Rate", OverlayType.Key, "Zoom Rate", "Zoom Rate : ", "%", Pos.BOTTOM_RIGHT));
		
		return overlays;
	}

	/**
	 * overlayset에 설정된 비주얼의 리스트를 반환. Default가 있으면 맨 앞에 두고 나머지는 정렬 (Default -> CT -> MR -> ..)
	 */
	public String[] getOverlayModalities() {
		List<String> keys = new ArrayList<>(overlayset.keySet());
		// remove returns true only when Default exists. Without it, the keys keep HashMap order
		// and are not sorted.
		if( keys.remove(DEFAULT) ) {
	        // 정렬
	        Collections.sort(keys);
			keys.addFirst(DEFAULT);
		}
		return keys.toArray(new String[0]);
	}

	/**
	 * 특정 modality overlay item을 반환, 부재 시 default overlay item 반환 전달받은 modality가
	 * "" 이면 defaultoverlays 반환
	 */
	public List<OverlayItem> getOverlays(String modality) {
		// Unregistered names, null included, fall back to Default. The stored list itself is
		// returned, so edits by the caller change this set. If Default was deleted, the result is
		// null.
		if (overlayset.containsKey(modality)) {
			return overlayset.get(modality);
		}

		return overlayset.get(DEFAULT);
	}

	/**
	 * 특정 Visual에 대한 OverlaySet을 설정. 해당 Visual 이름으로 오버레이 아이템 리스트를 등록.
	 * @param modality : Visual 이름
	 * @param overlays : overlay item 리스트
	 */
	public void setOverlays(String modality, List<OverlayItem> overlays) {
		// The caller's list is stored as is, so later changes to it show up here.
		overlayset.put(modality, overlays);
	}

	/**
	 * modality OverlaySet을 삭제
	 * @param modality : Visual 이름	
	 */
	public void deleteOverlays(String modality) {
		// Deleting Default removes the fallback for every unregistered modality until clear or
		// setDefault runs.
		overlayset.remove(modality);		
	}
	/**
	 * OverlaySet 해당 item을 삭제 시 이를 처리
	 * @param modality : Visual 이름
	 * @param item : 삭제할 OverlayItem
	 * @return true : 삭제 성공
	 */
	public boolean deleteOverlay(String modality, OverlayItem item) {
		if (modality == null || modality.isBlank())
			return false;
		if (item == null)
			return false;
		if (!overlayset.containsKey(modality))
			return false;
		
		List<OverlayItem> overlays = getOverlays(modality);

		for(OverlayItem overlay: overlays) {
			if(overlay.equals(item)) {
				// Returning right after remove ends the for-each before its iterator runs again,
				// which would otherwise throw ConcurrentModificationException. Only the first
				// equal item is removed.
				overlays.remove(overlay);
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the specified overlay item up within its modality collection.
	 * @param modality The modality of the overlay set.
	 * @param item The overlay item to move up.
	 * @return true if the move was successful, false otherwise.
	 */
	public boolean moveUpOverlay(String modality, OverlayItem item) {
		if (!overlayset.containsKey(modality))
			return false;
		
		List<OverlayItem> overlays = getOverlays(modality);

		// An item only swaps with the nearest earlier item sharing its position; items at other
		// positions are passed over. For example, in [A(TOP_LEFT), B(TOP_RIGHT), C(TOP_LEFT)],
		// moving C gives prev 0 and find 2, and the result is [C, A, B].
		int prev = -1;
		int find = -1;
		for(int n=0; n<overlays.size(); n++) {
			if(overlays.get(n).equals(item)) {
				find = n;
				break;
			} else if(overlays.get(n).position==item.position) {
				prev = n;
			}
		}
		if(find==-1)
			return false;
		if(prev==-1)
			return false;
		assert prev < find;
		item = overlays.get(find);
		// Removing first is fine because prev < find, so the removal does not change index prev.
		overlays.remove(find);
		overlays.add(prev, item);

		return true;
	}
	/**
	 * Moves the specified overlay item down within its modality collection.
	 * @param modality The modality of the overlay set.
	 * @param item The overlay item to move down.
	 * @return true if the move was successful, false otherwise.
	 */
	public boolean moveDownOverlay(String modality, OverlayItem item) {
		if (!overlayset.containsKey(modality))
			return false;
		
		List<OverlayItem> overlays = getOverlays(modality);

		int next = -1;
		int find = -1;
		for(int n=0; n<overlays.size(); n++) {
			// This check runs before the equals test, so the found item is never taken as its own
			// neighbour; only items after it qualify.
			if(find!=-1) {
				if(overlays.get(n).position==item.position) {
					next = n;
					break;
				}
			}
			if(overlays.get(n).equals(item)) {
				find = n;
			} 
		}
		if(find==-1)
			return false;
		if(next==-1)
			return false;
		assert find < next;
		item = overlays.get(find);
		// After removing find, later indices shift down by one, so inserting at the old next index
		// lands the item just after that neighbour. For example, in [A(TOP_LEFT), B(TOP_RIGHT),
		// C(TOP_LEFT)], moving A gives find 0 and next 2, and the result is [B, C, A].
		overlays.remove(find);
		overlays.add(next, item);
		
		return true;
	}

	/**
	 * Checks if the specified overlay item can be moved up.
	 * @param modality The modality of the overlay set.
	 * @param item The overlay item to check.
	 * @return true if the overlay can be moved up, false otherwise.
	 */
	public boolean CanMoveUpOverlay(String modality, OverlayItem item) {
		// This is the same scan as moveUpOverlay without changing the list. Both must follow the
		// same rule so the answer matches what moveUpOverlay would do.
		if (!overlayset.containsKey(modality))
			return false;
		
		List<OverlayItem> overlays = getOverlays(modality);

		int prev = -1;
		int find = -1;
		for(int n=0; n<overlays.size(); n++) {
			if(overlays.get(n).equals(item)) {
				find = n;
				break;
			} else if(overlays.get(n).position==item.position) {
				prev = n;
			}
		}
		if(find==-1)
			return false;
		if(prev==-1)
			return false;
		assert prev < find;

		return true;
	}
	
	
	/**
	 * Checks if the specified overlay item can be moved down.
	 * @param modality The modality of the overlay set.
	 * @param item The overlay item to check.
	 * @return true if the overlay can be moved down, false otherwise.
	 */
	public boolean CanMoveDownOverlay(String modality, OverlayItem item) {
		// This is the same scan as moveDownOverlay without changing the list, and the two must
		// stay in step.
		if (!overlayset.containsKey(modality))
			return false;
		
		List<OverlayItem> overlays = getOverlays(modality);

		int next = -1;
		int find = -1;
		for(int n=0; n<overlays.size(); n++) {
			if(find!=-1) {
				if(overlays.get(n).position==item.position) {
					next = n;
					break;
				}
			}
			if(overlays.get(n).equals(item)) {
				find = n;
			} 
		}
		if(find==-1)
			return false;
		if(next==-1)
			return false;
		assert find < next;
		
		return true;
	}

	/**
	 * 이미지 뷰어 실제 화면의 overlay에 나오는 문자열을 반환 Pos(Enum)을 Key로 하는 Map으로 구성
	 * 
	 * @param modality : Visual 이름
	 * @param vp     : 각도나 이미지 정보
	 * @param plane  : MPR 평면
	 * @return Pos 이름을 Key로 하는 오버레이 문자열 Map
	 */
	public Map<String, String> getOverlayString(String modality, Viewport vp, ViewportMpr.MPRPLANE plane) {
		// 같은 Pos의 문자열은 줄바꿈으로 이어 붙임
		// Pos를 문자열로 변환하여 Key로 사용
		Map<String, String> result = new HashMap<String, String>();

		// When hidden, the map is empty rather than null, so the renderer draws nothing.
		if (!isbVisible())
			return result;

		List<OverlayItem> overlays = getOverlays(modality);
		if (overlays == null)
			return result;

		for (OverlayItem overlay : overlays) {
			String overlayText = overlay.getOverlayString(vp, plane);
			// Items with no text are skipped, so they add no blank lines.
			if (overlayText == null || overlayText.isBlank())
				continue;

			// The key is the Pos constant name, for example "BOTTOM_RIGHT", which
			// OverlayRenderer.parsePos turns back into a Pos.
			String strPos = overlay.getPosition().toString();
			if (result.containsKey(strPos)) {
				String resulttext = result.get(strPos);
				if (!resulttext.isBlank()) {
					// Texts at one position are joined with CRLF in list order. For example, "a"
					// then "b" at TOP_LEFT become "a\r\nb".
					resulttext += "\r\n" + overlayText;
					result.put(strPos, resulttext);
				}
			} else {
				result.put(strPos, overlayText);
			}
		}
		return result;
	}

	/**
	 * String(Json Format) 반환 등록된 오버레이 정보를 반환 시 사용
	 * @return Json 문자열
	 */
	public String toJsonString() {
		Gson gson = JsonUtil.createGson();
		JsonObject jsonObj = this.toJson();
		if(jsonObj.isJsonNull()) {
			setDefault();
			jsonObj = this.toJson();
			if(jsonObj.isJsonNull()) {
				log.trace("OverlayText.toJsonString : data is empty.");
				return "";
			}
		}
		return gson.toJson(jsonObj);	
	}
	/**
	 * String(Json Format) 파라미터를 바탕으로 JsonObject 생성 OverlayText을 생성
	 * 먼저 clear()로 기본 오버레이 리스트를 설정한 뒤,
	 * JSON 내용이 존재하면 이를 기반으로 클래스 내부 정보를 추가
	 * @param jsonData	string type Json Data
	 * @return				성공 여부 반환
	 */
	public boolean fromJsonString(String jsonData)
	{
		// Clearing first means a failed parse leaves the built-in defaults, not the previous
		// contents.
		clear();
		if(jsonData==null || jsonData.isBlank()) {
			log.warn("OverlayText.fromJsonString : data is null or empty.");
			return false;
		}
		JsonObject jsonobject = null;
		try {
			// Non-object JSON such as an array fails the cast. The exception is caught, jsonobject
			// stays null, and fromJson then returns false.
			jsonobject = (JsonObject)JsonParser.parseString(jsonData); 
		}catch(Exception e) { 
			log.trace("response  is not JSON format : {}", e.getMessage(), e);
		}
		if(jsonobject==null || jsonobject.isJsonNull()) {
			log.warn("OverlayText.fromJsonString : String is not JSON format");
		}
		
		return fromJson(jsonobject);
	}
	
	/**
	 * 클래스 내부 OverlaySet 정보를 json 문자열 형태로 변환하여 Parameter로 받는 jsonfile 명으로 저장
	 * @param jsonfile	저장할 경로 지정
	 * @return	성공 여부 반환
	 */
	public boolean Save(String jsonfile) {
		if(jsonfile==null || jsonfile.isBlank()) {
			log.warn("OverlayText.Save : path is null or empty.");
			return false;
		}
		
		Gson gson = JsonUtil.createGson();
		JsonObject jsonObj = this.toJson();
		if(jsonObj.isJsonNull()) {
			log.trace("OverlayText.Save : data is empty.");
			return false;
		}
		
		String strJson = gson.toJson(jsonObj);
		File fileJson = new File(jsonfile);
		File parentDir = fileJson.getParentFile();
		if (parentDir != null && parentDir.exists() == false) {
			parentDir.mkdirs();
		}
		
		// An existing file is deleted before writing. If the delete fails, the method returns
		// false without writing.
		if (fileJson.exists()) {
			try {
				Files.delete(Paths.get(fileJson.getPath()));
				
			} catch (IOException e) {
				log.trace("OverlayText.Save : {}", e.getMessage(), e);
				return false;
			}
		
		}
		try(PrintWriter out = new PrintWriter(new FileWriter(jsonfile))) {
		    out.write(strJson);
		    return true;
		}catch(Exception e) {
			log.trace("OverlayText.Save : {}", e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * json 포맷이 저장되어 있는 파일을 불러 들여 클래스 내부 OverlaySet 정보를 업데이트 문자열이 JSON Format 이면 
	 * fromJsonString과 내부 구성을 진행
	 * 
	 * @param jsonfile	불러올 파일명
	 * @return	성공 여부 반환
	 */
	public boolean Load(String jsonfile) {
		// Any failure below leaves the built-in defaults, never the previous contents.
		clear();
		
		if(jsonfile==null || jsonfile.isBlank()) {
			log.warn("OverlayText.Load : path is null or empty.");
			return false;
		}
		
		JsonObject jsonobject = null;
		try {
			String textJson = Files.readString(Paths.get(jsonfile));
			jsonobject = (JsonObject)JsonParser.parseString(textJson);	
		} catch (Exception e) {
			log.trace("OverlayText.Load : {}", e.getMessage(), e);
			setDefault();
			return false;
		}
		if(jsonobject==null || jsonobject.isJsonNull()) {
			log.warn("OverlayText.Load :  Loaded string is not JSON format");
			return false;
		}
		
		return fromJson(jsonobject);
		
	}

	/**
	 * JsonObject 형태로 클래스 내부구조를 전환  
	 * OverlayText class의 Member 변수 'Map<String, List<OverlayItem>> overlayset' JSON 버전
	 * 결과 Format은 OverlayText.fromJson 과 호환 될 수 있도록 구성
	 * @return OverlaySets 배열을 담은 JsonObject
	 */
	JsonObject toJson() {
		// This produces {"OverlaySets":[{"Modality":name,"items":[...]}]}, the layout fromJson
		// reads. Set order follows HashMap iteration.
		JsonObject object = new JsonObject();
		JsonArray array = new JsonArray();
		for(Map.Entry<String, List<OverlayItem>> entry: overlayset.entrySet()) {
			JsonObject objOverlayset = new JsonObject();
			objOverlayset.addProperty("Modality", entry.getKey());
			
			JsonArray objOverlayitems = new JsonArray();
			for(OverlayItem item: entry.getValue()) {
				objOverlayitems.add(item.toJson());
			}
			objOverlayset.add("items", objOverlayitems);
			array.add(objOverlayset);			
		}
		object.add("OverlaySets", array);		
		return object;
	}

	boolean fromJson(JsonObject data) {
		// Loaded sets replace defaults of the same name. Built-in modalities missing from the data
		// stay as defaults.
		clear();
		if(data==null) {
			log.warn("OverlayText fromJson : JsonObject is null");
			return false;
		}
	
		if(data.has("OverlaySets")) {
			// If OverlaySets is not an array, this throws and the exception leaves the method.
			// Entries or items that are not objects are skipped.
			JsonArray array = data.get("OverlaySets").getAsJsonArray();
			for(int n=0; n<array.size(); n++) {
				JsonObject objOverlayset = null;
				try {
					objOverlayset = array.get(n).getAsJsonObject(); 
				}catch(Exception e) {
					continue;
				}
				
				// Sets without a Modality are named by index. For example, the third entry becomes
				// "Unknown 02".
				String itemmodality = String.format("Unknown %02d", n);				
				
				List<OverlayItem> items = new ArrayList<>();
				if(objOverlayset.has("Modality")==true) {
					
					itemmodality = objOverlayset.get("Modality").getAsString();
				}
				
				if(objOverlayset.has("items")==true) {
					JsonArray itemDatas = objOverlayset.get("items").getAsJsonArray();
					for(int m=0; m<itemDatas.size(); m++) {
						OverlayItem item = new OverlayItem();
						JsonObject itemData = null;
						try {
							itemData = itemDatas.get(m).getAsJsonObject();
						}catch(Exception e) {
							continue;
						}
						if(item.fromJson(itemData)==true) {
							items.add(item);
						}								
					}					
				}
				
				// A set with no readable items is not stored, so an existing default under that
				// name remains.
				if(items.isEmpty()==false) {
					setOverlays(itemmodality, items);
				}
			}///for(int n=0; n<array.size(); n++) {				
		}
		// Returns true for any non-null object, even one without OverlaySets.
		return true;
	}

}///class OverlayText
