/*
 * Represents one node of a printable report tree, holding JavaFX properties for its text, style,
 * indent and attached images. Nodes are linked with addChild, which sets the child's parent so
 * that totalIndent can sum indents up the chain. isValid walks the subtree to decide whether a
 * node has anything to print. getText builds the printed string from prefix, original text or
 * fallback, and the user's edit in additional_text. getAdditionalText gathers those edits for the
 * whole subtree, keyed by item name.
 */
package elbelor.rpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import elbelor.cmn.DicomImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RMItem {
	public StringProperty item_name = new SimpleStringProperty("");
	public ObjectProperty<Type> itemType = new SimpleObjectProperty<>(Type.UNKNOWN);
	
	public BooleanProperty visible = new SimpleBooleanProperty(true); // 항목 자체를 출력할 것인지 여부
	public IntegerProperty indent = new SimpleIntegerProperty(0);
	public StringProperty prefix = new SimpleStringProperty("");
	public StringProperty empty = new SimpleStringProperty("");
	public StringProperty text = new SimpleStringProperty(""); //리포트에 출력되는 텍스트 내용
	/**
	 * 사용자가 수정한 텍스트 내용. 비어 있거나 공백뿐일 경우 text 속성 사용
	 */
	public StringProperty additional_text = new SimpleStringProperty("");

	/**
	 * 문장 삭제 상태를 나타내는 sentinel. additional_text가 이 값일 때 문장이 삭제됨.
	 * 실제 리포트 텍스트와 충돌할 가능성이 없는 private-use 유니코드 사용.
	 */
	public static final String DELETED_SENTINEL = "\uE000__MPVIEW_SENTENCE_DELETED__";

	/**
	 * 이 문장이 삭제되었는지 여부
	 */
	public boolean isDeleted() {
		// Only an exact match counts; getText then returns the unedited text instead of the
		// sentinel.
		return DELETED_SENTINEL.equals(additional_text.get());
	}

	public StringProperty imagePath = new SimpleStringProperty("");
	public byte[] imageBytes = null;
	/**
	 * Used as the font size for BLANK items, so they act as a short spacer line instead of a
	 * normal line of size 18.
	 */
	protected final double BLANK_HEIGHT = 10.0;

	public ObjectProperty<Font> font = new SimpleObjectProperty<Font>(
			Font.font("NanumGothic", FontWeight.NORMAL, FontPosture.REGULAR, 18));
	public ObjectProperty<Pos> align = new SimpleObjectProperty<>(Pos.CENTER_LEFT);

	protected Logger log = LoggerFactory.getLogger(this.getClass());
	protected List<DicomImage> images = new ArrayList<>(); //해당 항목 텍스트에 출력할 영상들.

	/**
	 * Set only by addChild; children keep their insertion order.
	 */
	RMItem parent = null;
	List<RMItem> children = new LinkedList<>();

	public RMItem(Type type, String name) {
		item_name.set(name);
		itemType.set(type);
		if (type == Type.BLANK) {
			font.set(Font.font("NanumGothic", FontWeight.NORMAL, BLANK_HEIGHT));
		}
	}

	/**
	 * Adds the indent of every ancestor to this node's own; e.g. 2 under a parent with 1 under a
	 * root with 0 gives 3.
	 */
	public int totalIndent() {
		int indent = this.indent.get();
		RMItem parent = this.parent;
		while(parent!=null) {
			indent += parent.indent.get();
			parent = parent.parent;
		}
		return indent;

	}
	/**
	 * Skips null or unprintable items; with bShowEmptyString false, a CONTEXT whose only content
	 * is its empty fallback is not attached.
	 */
	public void addValidChild(RMItem item, Boolean bShowEmptyString) {
		if(item==null) return;
		if((item.isValid(bShowEmptyString))==false) return;
		addChild(item);
	}
	public void addChild(RMItem item) {
		item.parent = this;
		children.add(item);
	}
	public Boolean hasChild() {
		return !children.isEmpty();
	}
	
	public Boolean isValid(Boolean bShowEmptyString) {
		return isValid(bShowEmptyString, false);
	}
	
	/**
	 * The order of checks matters: a hidden node hides its whole subtree even if children are
	 * valid, and one valid child makes any node valid whatever its own type.
	 */
	public Boolean isValid(Boolean bShowEmptyString, boolean excludeDeleted) {
		// visible이 false이면 해당 항목과 자식항목 모두 출력하지 않음
		if (!visible.get()) {
			return false;
		}
		// 삭제된 문장은 출력하지 않음
		if (excludeDeleted && isDeleted()) {
			return false;
		}
		if(hasChild()) {
			for(RMItem child: children) {
				if(child.isValid(bShowEmptyString, excludeDeleted)) return true;
			}
		}
		
		// A visible BREASTIMAGE is always printable, even with no images.
		if(itemType.get() == Type.BREASTIMAGE) return true;

		if(itemType.get() == Type.IMAGE && images.size() !=0) {
			return true;
		}

		// A CONTEXT counts as printable when it has any content source; the empty fallback counts
		// only when bShowEmptyString is set.
		if(itemType.get() == Type.CONTEXT 
				&& (!text.get().isEmpty()
						|| images.size() !=0
						|| !imagePath.get().isEmpty()
						|| (bShowEmptyString && !empty.get().isEmpty())
						|| !additional_text.get().isBlank()
						)) {
				return true;
		}

		Type currentType = itemType.get(); 
		// The listed types fall through to false silently; an IMAGE with no images reaches here
		// and is logged.
		if(currentType != Type.UNKNOWN
				&& currentType != Type.LABEL
				&& currentType != Type.CONTEXT
				&& currentType != Type.BLANK
				&& currentType != Type.CONTAINER
				&& currentType != Type.TABLE_COL4
				&& currentType != Type.COLUMN_2
				) log.warn("[Report] isValid()에서 예상치 못한 itemType: {}", currentType);
		return false;
	}

	public void addImage(DicomImage img) {
		images.add(img);
	}
	public List<DicomImage> getImages(){
		return images;
	}
	/**
	 * Stores the given list reference itself, so later changes to that list show in this item.
	 */
	public void setImages(List<DicomImage> imgs) {
		images = imgs;
	}
	
	/**
	 * E.g. prefix "- ", text "", empty "None": a blank edit gives "- None" and edit "Edited" gives
	 * "- Edited"; if text and empty are both empty the result is "" even when an edit exists.
	 */
	public String getText() {
		// 삭제된 문장은 원본 텍스트 반환
		if (isDeleted()) {
			// Deleted items still yield their original text; callers that must omit them use
			// isValid with excludeDeleted true.
			return getOriginalText();
		}
		
		StringBuilder sb = new StringBuilder();
		if(text.get().isEmpty() && !empty.get().isEmpty()) {
			sb.append(prefix.get());
			if (additional_text.get().isBlank()) {
				sb.append(empty.get());
			} else {		
				sb.append(additional_text.get());
			}
		} else if(text.get().isEmpty()) {
			return "";
		} else {
			sb.append(prefix.get());
			if (additional_text.get().isBlank()) {
				sb.append(text.get());
			} else {
				sb.append(additional_text.get());
			}			
		}
		return sb.toString();								
	}
	
	/**
	 * 사용자 수정을 반영하지 않은 원본 텍스트 반환
	 */
	public String getOriginalText() {
		// Same branches as getText but ignores additional_text.
		StringBuilder sb = new StringBuilder();
		if(text.get().isEmpty() && !empty.get().isEmpty()) {
			sb.append(prefix.get());
			sb.append(empty.get());
		} else if(text.get().isEmpty()) {
			return "";
		} else {
			sb.append(prefix.get());
			sb.append(text.get());
		}
		return sb.toString();
	}



	/**
	 * Depth-first pre-order search that returns the first node whose name matches, or null.
	 */
	RMItem find(String item_name) {
		if(this.item_name.get().compareTo(item_name)==0) return this;
		if(hasChild()) {
			for(RMItem child : children) {
				RMItem found = child.find(item_name);
				if(found!=null) return found;
			}
		}
		return null;
	}
	public HashMap<String, String> getAdditionalText() {
		HashMap<String, String> additional = new HashMap<>();
		// Every node adds an entry, even when its edit is empty.
		additional.put(item_name.get(), additional_text.get());

		if(hasChild()) {
			for(RMItem child: children) {
				HashMap<String, String> childadditional = child.getAdditionalText();
				// Only warns when a descendant reuses this node's own name; a later child's entry
				// overwrites an earlier child's entry with the same name without a warning.
				if(childadditional.containsKey(item_name.get())) log.warn("[Report] item name이 중복됩니다: {}", item_name.get());
				additional.putAll(childadditional);
			}
		}
		return additional;
	}
	
	@Override
	public String toString() {
		// Produces e.g. "Type:CONTEXT, Name:summary".
		StringJoiner sj = new StringJoiner(", ");
		sj.add("Type:" + itemType.get().toString());
		sj.add("Name:" + item_name.get());
		return sj.toString();
	}
	
	public enum Type {
		UNKNOWN, BREASTIMAGE, IMAGE, LABEL, CONTEXT, BLANK, CONTAINER, TABLE_COL4, COLUMN_2
	}

}
