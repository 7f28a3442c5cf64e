package elbelor.fx;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Region;

/**
 * Java FX用 이벤트 핸들러 유틸리티 클래스
 * 다양한 UI 컴포넌트의 이벤트 처리를 통합 관리
 */
public final class FxEventHandlerBuilder {

    private FxEventHandlerBuilder() {
    }


    /**
     * CheckBox 액션 이벤트 바인딩 <br>
     * 일반적인 액션 이벤트 처리용 (추가 사항 없음.)
     *
     * @param onAction    액션 시 실행할 콜백
     * @param checkboxes  연결할 체크박스 컬렉션
     */
    public static void bindCheckBoxAction(Consumer<ActionEvent> onAction, CheckBox... checkboxes) {
        for (var cb : checkboxes) {
            // setOnAction replaces any handler already on the checkbox, so only the last binding
            // stays active.
            cb.setOnAction(onAction::accept);
        }
    }


    /**
     * CheckBox 액션 이벤트 바인딩 <br>
     * 이벤트 정보 없이 콜백만 실행한다.
     *
     * @param onAction    액션 시 실행할 콜백
     * @param checkboxes  연결할 체크박스 컬렉션
     */
    public static void bindCheckBoxes(Runnable onAction, CheckBox... checkboxes) {
        for (var cb : checkboxes) {
            cb.setOnAction(e -> onAction.run());
        }
    }

    /**
     * CheckBox 선택 상태 변화 이벤트 바인딩<br>
     * 체크박스 선택/해제 시 선택 상태를 전달
     *
     * @param onSelectionChange 선택 상태 변화 시 실행될 콜백 (boolean: 선택 여부)
     * @param checkboxes        연결할 체크박스 컬렉션
     */
    public static void bindCheckBoxSelection(Consumer<Boolean> onSelectionChange, CheckBox... checkboxes) {
        for (var cb : checkboxes) {
            // Reads the selection when the action fires, after the click has toggled it.
            // setSelected from code fires no action, so it does not reach this callback.
            cb.setOnAction(e ->
                    onSelectionChange.accept(cb.isSelected())
            );
        }
    }


    /**
     * Region에 마우스 이벤트 핸들러를 바인딩 <br>
     * 주 버튼(PRIMARY) 이벤트만 좌표와 함께 전달한다.
     *
     * @param region     이벤트를 받을 Region
     * @param onPressed  마우스 누름 시 실행될 콜백 (nullable)
     * @param onDragged  마우스 드래그 시 실행될 콜백 (nullable)
     * @param onReleased 마우스 떼어짐 시 실행될 콜백 (nullable)
     */
    public static void bindPrimaryMouseEvents(
            Region region,
            BiConsumer<Double, Double> onPressed,
            BiConsumer<Double, Double> onDragged,
            Runnable onReleased) {

        // A null callback leaves any existing handler in place instead of clearing it.
        if (onPressed != null) {
            region.setOnMousePressed(e -> {
                // Presses of other buttons are consumed by this handler but do nothing.
                if (e.getButton().equals(MouseButton.PRIMARY)) {
                    onPressed.accept(e.getX(), e.getY());
                }
            });
        }

        if (onDragged != null) {
            region.setOnMouseDragged(e -> {
                if (e.getButton().equals(MouseButton.PRIMARY)) {
                    onDragged.accept(e.getX(), e.getY());
                }
            });
        }

        if (onReleased != null) {
            region.setOnMouseReleased(e -> {
                if (e.getButton().equals(MouseButton.PRIMARY)) {
                    onReleased.run();
                }
            });
        }
    }

    /**
     * Region에 모든 마우스 이벤트 핸들러를 바인딩<br>
     * 해당 이벤트의 상세한 정보가 필요한 경우 사용.
     *
     * @param region     이벤트를 받을 Region
     * @param onPressed  마우스 누름 시 실행될 콜백 (nullable)
     * @param onDragged  마우스 드래그 시 실행될 콜백 (nullable)
     * @param onReleased 마우스 떼어짐 시 실행될 콜백 (nullable)
     * @param onScroll   마우스 스크롤 시 실행될 콜백 (nullable)
     */
    public static void bindAllMouseEvents(
            Region region,
            Consumer<MouseEvent> onPressed,
            Consumer<MouseEvent> onDragged,
            Consumer<MouseEvent> onReleased,
            Consumer<ScrollEvent> onScroll) {

        // Handlers receive the raw event, so callers must filter by mouse button themselves.
        if (onPressed != null) {
            region.setOnMousePressed(onPressed::accept);
        }

        if (onDragged != null) {
            region.setOnMouseDragged(onDragged::accept);
        }

        if (onReleased != null) {
            region.setOnMouseReleased(onReleased::accept);
        }

        if (onScroll != null) {
            region.setOnScroll(onScroll::accept);
        }
    }

    /**
     * Region에 마우스 이벤트 핸들러를 바인딩 (이벤트 처리 후 별도의 콜백 실행 가능)
     *
     * @param region      이벤트를 받을 Region
     * @param onPressed   마우스 누름 시 실행될 콜백 (nullable)
     * @param onDragged   마우스 드래그 시 실행될 콜백 (nullable)
     * @param onReleased  마우스 떼어짐 시 실행될 콜백 (nullable)
     * @param afterAction 누름/떼어짐 처리 후 실행될 콜백 (nullable)
     */
    public static void bindPrimaryMouseEventsWithCallback(
            Region region,
            BiConsumer<Double, Double> onPressed,
            BiConsumer<Double, Double> onDragged,
            Runnable onReleased,
            Runnable afterAction) {
        // Unlike bindPrimaryMouseEvents, all three handlers are always installed, replacing
        // existing ones even when a callback is null.
        region.setOnMousePressed(e -> {
            if (e.getButton().equals(MouseButton.PRIMARY) && onPressed != null) {
                onPressed.accept(e.getX(), e.getY());
            }

            // afterAction runs on press and release of any button, not just the primary one. It is
            // never run on drag.
            if (afterAction != null) {
                afterAction.run();
            }
        });

        region.setOnMouseDragged(e -> {
            if (e.getButton().equals(MouseButton.PRIMARY) && onDragged != null) {
                onDragged.accept(e.getX(), e.getY());
            }
        });

        region.setOnMouseReleased(e -> {
            if (e.getButton().equals(MouseButton.PRIMARY) && onReleased != null) {
                onReleased.run();
            }

            if (afterAction != null) {
                afterAction.run();
            }
        });
    }


    /**
     * ComboBox 선택 이벤트 설정
     *
     * @param comboBox          대상 ComboBox
     * @param onSelectionChange 선택 변경 시 실행할 콜백
     */
    public static <T> void bindComboBoxSelection(ComboBox<T> comboBox, Consumer<T> onSelectionChange) {
        // addListener stacks listeners, so binding twice calls both. newVal is null when the
        // selection is cleared.
        comboBox.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldVal, newVal) -> onSelectionChange.accept(newVal)
        );
    }

    /**
     * ComboBox 선택 이벤트 설정(새로운 값과 이전값을 구하는 기능 추가)
     *
     * @param comboBox          대상 ComboBox
     * @param onSelectionChange 선택 변경 시 실행할 콜백 (이전값, 새값)
     */
    public static <T> void bindComboBoxSelectionWithOld(ComboBox<T> comboBox, BiConsumer<T, T> onSelectionChange) {
        // The callback receives the old value first, then the new one.
        comboBox.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldVal, newVal) -> onSelectionChange.accept(oldVal, newVal)
        );
    }


    /**
     * ObservableValue 변경 이벤트 설정
     *
     * @param property  관찰할 속성
     * @param onChanged 변경 시 실행할 콜백
     */
    public static <T> void bindPropertyChange(ObservableValue<T> property, Consumer<T> onChanged) {
        // Called only on later changes, never with the current value at bind time.
        property.addListener((obs, oldVal, newVal) -> onChanged.accept(newVal));
    }

    /**
     * ChangeListener를 직접 설정하는 메서드<br>
     * 하나의 ChangeListener안에서 처리를 하던지
     * 또는, 이전값을 에러체크 할 때 사용한다.
     *
     * @param property 관찰할 속성
     * @param listener 설정할 ChangeListener
     */
    public static <T> void bindPropertyListener(
            ObservableValue<T> property,
            ChangeListener<T> listener) {
        // The property keeps a strong reference to the listener for as long as the property lives.
        property.addListener(listener);
    }


    /**
     * 여러 ObservableValue의 변경 감지를 한 번에 처리
     *
     * @param onChanged  변경 감지 시 실행할 콜백
     * @param properties 관찰할 속성들
     */
    @SafeVarargs
    public static void bindPropertiesChange(Runnable onChanged, ObservableValue<?>... properties) {
        for (var property : properties) {
            // When several properties change together, onChanged runs once per property.
            property.addListener((obs, oldVal, newVal) -> onChanged.run());
        }
    }
}
