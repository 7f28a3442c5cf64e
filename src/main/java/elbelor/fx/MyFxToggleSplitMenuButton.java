/*
 * A SplitMenuButton that also works as a Toggle, so it can sit in a ToggleGroup with ordinary
 * toggle buttons. Its selection lives in a lazily created property, and each change updates the
 * "selected" CSS pseudo-class and accessibility state. fire() flips the selection and pushes it
 * into the group. setToggleGroup() attaches a listener to the group's selected toggle so this
 * button follows selections made elsewhere, and it detaches the listener from any previous group
 * first.
 */
package elbelor.fx;

import java.net.URL;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.scene.AccessibleAttribute;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * SplitMenuButton의 기능 확장 <br>
 * A MenuButton-like control with a main button that executes an action, or that can be toggled. <br>
 * The split menu button also provides the support of various actions via context menu,
 * similar to the {@link javafx.scene.control.MenuButton}. <br>
 */
public class MyFxToggleSplitMenuButton extends SplitMenuButton implements Toggle {

	private static final String STYLESHEET = "/toggle-split-menu-button.css";
	private static final PseudoClass PSEUDO_CLASS_SELECTED = PseudoClass.getPseudoClass("selected");

	/**
	 * Setting this property directly skips the listener wiring done in setToggleGroup(), so group
	 * changes should go through that method.
	 */
	ObjectProperty<ToggleGroup> toggleGroupProperty = new SimpleObjectProperty<ToggleGroup>();

	/**
	 * Created only on the first selectedProperty() call; until then isSelected() reports false.
	 */
	private BooleanProperty selected;

	/**
	 * Remembered so the next setToggleGroup() call can remove the listener from the old group.
	 */
	private ToggleGroup listenedGroup;
	private ChangeListener<Toggle> groupSelectionListener;

	/**
	 * Creates a new instance of ToggleSplitMenuButton class.
	 */
	public MyFxToggleSplitMenuButton() {
		initialize();
	}

	/**
	 * Creates a new instance of ToggleSplitMenuButton class with menu items.
	 *
	 * @param items Array of <tt>MenuItem</tt> objects.
	 */
	public MyFxToggleSplitMenuButton(MenuItem... items) {
		super(items);
		initialize();
	}

	private void initialize() {
		//toggle-split-menu-button.css 스타일시트가 있으면 이 컨트롤에 추가
		URL resource = MyFxToggleSplitMenuButton.class.getResource( STYLESHEET);
		// The stylesheet is optional; if the resource is absent the control keeps its default
		// look.
		if (resource != null) {
			String stylesheet = resource.toExternalForm();
			ObservableList<String> stylesheets = getStylesheets();
			stylesheets.add( stylesheet);
		}
	}

	public final boolean isSelected() {
		return selected != null && selected.get();
	}

	public final void setSelected(boolean value)
	{
		selectedProperty().set(value);
	}

	public final BooleanProperty selectedProperty() {
		if (selected == null) {
			selected = new BooleanPropertyBase() {
				// Runs on every value change, so the pseudo-class and accessibility state always
				// match the selection.
				@Override protected void invalidated() {
					boolean selected = get();
					pseudoClassStateChanged(PSEUDO_CLASS_SELECTED, selected);
					notifyAccessibleAttributeChanged(AccessibleAttribute.SELECTED);
				}
				@Override
				public Object getBean() {
					return MyFxToggleSplitMenuButton.this;
				}
				@Override
				public String getName() {
					return "selected";
				}
			};
		}

		return selected;
	}

	/**
	 * A disabled button does nothing. Otherwise the selection is flipped first, then the group is
	 * told to select this button or nothing, and only after that is the ActionEvent fired with the
	 * new state in place.
	 */
	public void fire() {
		if (!isDisabled()) {
			if (getToggleGroup() == null) {
				setSelected(!isSelected());
			} else {
				setSelected(!isSelected());
				if (isSelected())
					getToggleGroup().selectToggle(this);
				else
					getToggleGroup().selectToggle(null);
			}
			fireEvent(new ActionEvent());
		}
	}

	@Override
	public ToggleGroup getToggleGroup() {
		return toggleGroupProperty.get();
	}

	@Override
	public void setToggleGroup(ToggleGroup arg0) {
		if (listenedGroup != null && groupSelectionListener != null)
			listenedGroup.selectedToggleProperty().removeListener(groupSelectionListener);
		listenedGroup = null;
		groupSelectionListener = null;
		toggleGroupProperty.set(arg0);

		if (arg0!=null) {
			Toggle thisToggle = this;
			// Choosing another toggle in the group deselects this one (it was the old value), and
			// the group choosing this one selects it.
			groupSelectionListener = (observable, oldToggle, newToggle)-> {
				if (thisToggle.equals(oldToggle))
					setSelected(false);
				if (thisToggle.equals(newToggle))
					setSelected(true);
			};
			arg0.selectedToggleProperty().addListener(groupSelectionListener);
			listenedGroup = arg0;
		}
	}

	@Override
	public ObjectProperty<ToggleGroup> toggleGroupProperty() {
		return toggleGroupProperty;
	}

}
