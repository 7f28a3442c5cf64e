package elbelor.vm;

import java.util.EnumSet;

import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import elbelor.cmn.Global;
import elbelor.interaction.InteractionProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 스테이지 모드(선택/어노테이션/세그먼트)와 마우스 버튼/휠 모드를 보관하는 싱글톤.
 */
public class StageModeMgr {
	protected static Logger log = LoggerFactory.getLogger(StageModeMgr.class);

	public enum Modifier {
		SHIFT, CTRL, ALT
	}

	public enum MouseMode {
		DFT, SRL, PAN, ZOOM, BRT
	}

	public enum StageMode {
		SEL, AMS, SGA, SGE
	}

	public enum WheelMode {
		SCROLL, ZOOM
	}

	private static final StageModeMgr instance = new StageModeMgr();

	private StageMode stageMode = StageMode.SEL;
	private MouseMode leftMouseMode = MouseMode.DFT;
	// 슬라이더 드래그(SRL) 동안 잠시 보관하는 좌버튼 모드
	private MouseMode leftMouseModeBeforeSrl = MouseMode.DFT;

	public static StageModeMgr getInstance() {
		return instance;
	}

	public static EnumSet<Modifier> Modifier(MouseEvent e) {
		return modifiers(e.isShiftDown(), e.isControlDown(), e.isAltDown());
	}

	public static EnumSet<Modifier> Modifier(ScrollEvent e) {
		return modifiers(e.isShiftDown(), e.isControlDown(), e.isAltDown());
	}

	static EnumSet<Modifier> modifiers(boolean shift, boolean ctrl, boolean alt) {
		EnumSet<Modifier> set = EnumSet.noneOf(Modifier.class);
		if (shift) set.add(Modifier.SHIFT);
		if (ctrl) set.add(Modifier.CTRL);
		if (alt) set.add(Modifier.ALT);
		return set;
	}

	public StageMode getStageMode() {
		return stageMode;
	}

	public void setStageMode(StageMode mode) {
		log.debug("[Stage] stage mode {} -> {}", stageMode, mode);
		this.stageMode = mode;
	}

	/**
	 * SRL 은 캡션 슬라이더 드래그 동안만 유효하고, 이어지는 DFT 는 그 전 모드로 되돌린다.
	 */
	public void setLeftMouseMode(MouseMode mode) {
		if (mode == MouseMode.SRL) {
			if (leftMouseMode != MouseMode.SRL) leftMouseModeBeforeSrl = leftMouseMode;
			leftMouseMode = MouseMode.SRL;
		} else if (mode == MouseMode.DFT && leftMouseMode == MouseMode.SRL) {
			leftMouseMode = leftMouseModeBeforeSrl;
		} else {
			leftMouseMode = mode;
		}
	}

	/** Ctrl+좌버튼 = zoom, Shift+좌버튼 = pan (도구 선택 모드보다 우선). */
	public MouseMode getLeftMouseMode(EnumSet<Modifier> modifier) {
		if (leftMouseMode == MouseMode.SRL) return MouseMode.SRL;
		if (modifier.contains(Modifier.CTRL)) return MouseMode.ZOOM;
		if (modifier.contains(Modifier.SHIFT)) return MouseMode.PAN;
		return leftMouseMode;
	}

	/** 우버튼 = 밝기/대조(W/L), Ctrl+우버튼 = zoom. */
	public MouseMode getRightMouseMode(EnumSet<Modifier> modifier) {
		return modifier.contains(Modifier.CTRL) ? MouseMode.ZOOM : MouseMode.BRT;
	}

	/** 가운데 버튼 = pan, Ctrl+가운데 = zoom. */
	public MouseMode getMiddleMouseMode(EnumSet<Modifier> modifier) {
		return modifier.contains(Modifier.CTRL) ? MouseMode.ZOOM : MouseMode.PAN;
	}

	/** 휠 = 프레임 이동, Ctrl+휠 = zoom. */
	public WheelMode getWheelMode(EnumSet<Modifier> modifier) {
		return modifier.contains(Modifier.CTRL) ? WheelMode.ZOOM : WheelMode.SCROLL;
	}

	/**
	 * 좌버튼 기본(DFT) 드래그를 기관 interaction profile 의 lbDragMode 로 해석한다.
	 * CLASSIC 은 그대로, WL 은 밝기/대조, PAN 은 pan. 도구가 선택된 경우(DFT 이외)는 그대로 둔다.
	 */
	public MouseMode resolveLbDragMode(MouseMode mode) {
		if (mode != MouseMode.DFT || stageMode != StageMode.SEL) return mode;
		InteractionProfile profile = Global.getInstance().getInteractionProfile();
		if (profile == null) return mode;
		switch (profile.getLbDragMode()) {
		case WL:
			return MouseMode.BRT;
		case PAN:
			return MouseMode.PAN;
		default:
			return mode;
		}
	}

	/** 스테이지가 해당 모드이고 좌버튼이 도구 없이(DFT) 그 모드의 기본 동작을 할 때 true. */
	public boolean IsLeftMouseDefault(StageMode mode) {
		return stageMode == mode && leftMouseMode == MouseMode.DFT;
	}
}
