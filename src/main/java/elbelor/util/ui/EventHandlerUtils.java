package elbelor.util.ui;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * Factory methods for common event handler patterns.
 */
public final class EventHandlerUtils {

  /**
   * Throwing here also blocks instantiation through reflection.
   */
  private EventHandlerUtils() {
    throw new UnsupportedOperationException("Utility class");
  }

  // ========== Mouse Click Handlers ==========
  /**
   * Creates a handler that fires on double-click with the given action.
   */
  public static EventHandler<MouseEvent> onDoubleClick(Runnable action) {
    return event -> {
      // The count must be exactly 2, so a triple-click fires once, on its second click.
      if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
        action.run();
      }
    };
  }

  /** Creates a handler that fires on double-click with event. */
  public static EventHandler<MouseEvent> onDoubleClickWithEvent(Consumer<MouseEvent> action) {
    return event -> {
      if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
        action.accept(event);
      }
    };
  }

  /**
   * Creates a handler that fires on a primary click with the given click count.
   */
  public static EventHandler<MouseEvent> onClickCount(int clickCount, Runnable action) {
    return event -> {
      // The match is exact, so with a count of 2 this also fires partway through a triple-click.
      if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == clickCount) {
        action.run();
      }
    };
  }

  /**
   * Creates a handler that fires on primary button click.
   */
  public static EventHandler<MouseEvent> onClick(Runnable action) {
    return event -> {
      // The click count is not checked, so a double-click fires twice: once at count 1 and once at
      // count 2.
      if (event.getButton() == MouseButton.PRIMARY) {
        action.run();
      }
    };
  }

  /**
   * Creates a handler that fires on primary button click with event.
   */
  public static EventHandler<MouseEvent> onClickWithEvent(Consumer<MouseEvent> action) {
    return event -> {
      if (event.getButton() == MouseButton.PRIMARY) {
        action.accept(event);
      }
    };
  }

  /**
   * Creates a handler that fires on secondary button (right-click) click.
   */
  public static EventHandler<MouseEvent> onRightClick(Runnable action) {
    return event -> {
      if (event.getButton() == MouseButton.SECONDARY) {
        action.run();
      }
    };
  }

  /**
   * Creates a handler that fires on secondary button click with event.
   */
  public static EventHandler<MouseEvent> onRightClickWithEvent(Consumer<MouseEvent> action) {
    return event -> {
      if (event.getButton() == MouseButton.SECONDARY) {
        action.accept(event);
      }
    };
  }

  // ========== Mouse Drag/Move Handlers ==========
  /** Creates a handler that tracks press coordinates for dragging. */
  public static EventHandler<MouseEvent> onDragStart(BiConsumer<Double, Double> action) {
    // These are coordinates local to the event's source node. Which mouse event triggers this
    // depends on where the handler is registered.
    return event -> action.accept(event.getX(), event.getY());
  }

  /** Creates a handler that fires during mouse drag. */
  public static EventHandler<MouseEvent> onDrag(BiConsumer<Double, Double> action) {
    return event -> action.accept(event.getX(), event.getY());
  }

  /** Creates a handler that fires during mouse drag with scene coordinates. */
  public static EventHandler<MouseEvent> onDragScene(BiConsumer<Double, Double> action) {
    // Scene coordinates stay stable while the dragged node itself moves, unlike local coordinates.
    return event -> action.accept(event.getSceneX(), event.getSceneY());
  }

  // ========== Mouse Enter/Exit Handlers ==========
  /** Creates a handler that fires when mouse enters. */
  public static EventHandler<MouseEvent> onEnter(Runnable action) {
    // There is no filtering here. The enter or exit meaning comes from the event type it is
    // registered for.
    return event -> action.run();
  }

  /** Creates a handler that fires when mouse exits. */
  public static EventHandler<MouseEvent> onExit(Runnable action) {
    return event -> action.run();
  }

  // ========== Keyboard Handlers ==========
  /** Creates a handler for specific key press. */
  public static EventHandler<KeyEvent> onKeyPressed(KeyCode keyCode, Runnable action) {
    return event -> {
      // The event is not consumed, so other handlers still receive it.
      if (event.getCode() == keyCode) {
        action.run();
      }
    };
  }

  /** Creates a handler for specific key press with event consumption. */
  public static EventHandler<KeyEvent> onKeyPressedConsume(KeyCode keyCode, Runnable action) {
    return event -> {
      if (event.getCode() == keyCode) {
        // The event is consumed before the action runs, so it stays consumed even if the action
        // throws.
        event.consume();
        action.run();
      }
    };
  }

  /**
   * Creates a handler for Enter key. Differentiates between normal Enter and
   * Shift+Enter.
   */
  public static EventHandler<KeyEvent> onEnterKey(Runnable normalEnter, Runnable shiftEnter) {
    return event -> {
      if (event.getCode() == KeyCode.ENTER) {
        // Enter is consumed in both branches. With a null shiftEnter, Shift+Enter runs
        // normalEnter.
        event.consume();
        if (event.isShiftDown() && shiftEnter != null) {
          shiftEnter.run();
        } else {
          normalEnter.run();
        }
      }
    };
  }

  /** Creates a handler for Enter key (single action). */
  public static EventHandler<KeyEvent> onEnterKey(Runnable action) {
    // With a null shift action, Shift+Enter also runs this action.
    return onEnterKey(action, null);
  }

  /** Creates a handler for Escape key. */
  public static EventHandler<KeyEvent> onEscapeKey(Runnable action) {
    return onKeyPressedConsume(KeyCode.ESCAPE, action);
  }

  /** Creates a handler for Tab key. */
  public static EventHandler<KeyEvent> onTabKey(Runnable action) {
    return onKeyPressedConsume(KeyCode.TAB, action);
  }

  /** Creates a handler for Delete key. */
  public static EventHandler<KeyEvent> onDeleteKey(Runnable action) {
    // Unlike Escape and Tab, Delete is not consumed.
    return onKeyPressed(KeyCode.DELETE, action);
  }

  /** Creates a handler for Ctrl+key combination. */
  public static EventHandler<KeyEvent> onCtrlKey(KeyCode keyCode, Runnable action) {
    return event -> {
      // Only Control is checked and other modifiers are not, so Ctrl+Shift+S also matches.
      if (event.isControlDown() && event.getCode() == keyCode) {
        event.consume();
        action.run();
      }
    };
  }

  /** Creates a handler for Ctrl+S. */
  public static EventHandler<KeyEvent> onCtrlS(Runnable action) {
    return onCtrlKey(KeyCode.S, action);
  }

  /** Creates a handler for Ctrl+Z. */
  public static EventHandler<KeyEvent> onCtrlZ(Runnable action) {
    return onCtrlKey(KeyCode.Z, action);
  }

  /** Creates a handler for arrow keys. */
  public static EventHandler<KeyEvent> onArrowKeys(Runnable onUp, Runnable onDown, Runnable onLeft, Runnable onRight) {
    return event -> {
      // Other keys are ignored, no key is consumed, and null actions are skipped.
      switch (event.getCode()) {
        case UP -> {
          if (onUp != null)
            onUp.run();
        }
        case DOWN -> {
          if (onDown != null)
            onDown.run();
        }
        case LEFT -> {
          if (onLeft != null)
            onLeft.run();
        }
        case RIGHT -> {
          if (onRight != null)
            onRight.run();
        }
      }
    };
  }

  // ========== Scroll Handlers ==========
  /** Creates a handler that passes the vertical scroll delta to the action. */
  public static EventHandler<ScrollEvent> onScroll(Consumer<Double> action) {
    // Only the vertical delta is passed on; horizontal scrolling is ignored.
    return event -> action.accept(event.getDeltaY());
  }

  /** Creates a handler for Ctrl+Scroll. */
  public static EventHandler<ScrollEvent> onCtrlScroll(Consumer<Double> action) {
    return event -> {
      // The event is consumed only when Ctrl is held, so plain scrolling still reaches the default
      // handlers.
      if (event.isControlDown()) {
        event.consume();
        action.accept(event.getDeltaY());
      }
    };
  }

  // ========== Convenience Combinations ==========
  /**
   * Creates a handler that runs one action on single-click and another on
   * double-click.
   */
  public static EventHandler<MouseEvent> onClickAndDoubleClick(Runnable onSingleClick, Runnable onDoubleClick) {
    return event -> {
      if (event.getButton() == MouseButton.PRIMARY) {
        // A double-click first runs the single-click action at count 1. Counts above 2 run
        // nothing.
        if (event.getClickCount() == 2) {
          onDoubleClick.run();
        } else if (event.getClickCount() == 1) {
          onSingleClick.run();
        }
      }
    };
  }

  /**
   * Creates a handler that responds to left-click OR right-click with different
   * actions.
   */
  public static EventHandler<MouseEvent> onLeftAndRightClick(Runnable onLeftClick, Runnable onRightClick) {
    return event -> {
      // Middle and other buttons are ignored. The click count is not checked, so a double-click
      // runs the action twice.
      if (event.getButton() == MouseButton.PRIMARY) {
        onLeftClick.run();
      } else if (event.getButton() == MouseButton.SECONDARY) {
        onRightClick.run();
      }
    };
  }
}
