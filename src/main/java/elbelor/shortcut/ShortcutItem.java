/*
 * Describes one bindable shortcut: its group, name, a description that may be an i18n key, and
 * three Hotkey slots for the default binding, the active binding and a pending temporary binding.
 * isEqual decides whether a KeyEvent triggers the active binding, addShortcut and appendToTooltip
 * decorate UI text with it, and isChanged compares the pending or active binding against the
 * default. Identity under equals and hashCode rests on group and name only, so two items with
 * different keys still count as the same shortcut.
 */
package elbelor.shortcut;

import java.util.Objects;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import elbelor.cmn.I18nUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 단축키를 담은 Bean 오브젝트.
 */
public class ShortcutItem
{
    protected static Logger log = LoggerFactory.getLogger(ShortcutItem.class);

    /**
     * Properties let UI controls bind to or observe each value; an item created without a group
     * falls in NONE.
     */
    private final ObjectProperty<Shortcuts.Group> group = new SimpleObjectProperty(Shortcuts.Group.NONE);
    private final StringProperty shortcutName = new SimpleStringProperty("");
    private final StringProperty shortcutDescription = new SimpleStringProperty("");
    private final ObjectProperty<Hotkey> defKeycode = new SimpleObjectProperty(null);
    private final BooleanProperty inactive = new SimpleBooleanProperty(false);
    /**
     * Held apart from keycode so an edit can be staged without replacing the active binding.
     */
    private final ObjectProperty<Hotkey> keycode = new SimpleObjectProperty(null);;
    private final ObjectProperty<Hotkey> tempKeycode = new SimpleObjectProperty(null);

    public ShortcutItem(Shortcuts.Group group, String shortcutName, String shortcutDescription)
    {
        this.group.set(group);
        this.shortcutName.set(shortcutName);
        this.shortcutDescription.set(shortcutDescription);
    }

    public ShortcutItem(Shortcuts.Group group, String shortcutName, String shortcutDescription, Hotkey newKeycode)
    {
        this(group, shortcutName, shortcutDescription);        
        // Default and active binding start as the same Hotkey, so isChanged reports false until
        // one of them is replaced.
        setDefaultKeycode(newKeycode);
        setKeycode(newKeycode);
    }    

    public boolean isInactived()
    {
        return inactive.get();
    }

    public void setInactive(boolean value)
    {
        inactive.set(value);
    }

    public BooleanProperty inactivedProperty()
    {
        return inactive;
    }

    public void setKeycode(KeyCode newKeycode, boolean isControl, boolean isAlt, boolean isShift)
    {
        keycode.set(new Hotkey(newKeycode, isControl, isAlt, isShift));
    }

    public Hotkey getKeycode()
    {
        return keycode.get();
    }

    public String getKeycodeString()
    {
        if(getKeycode() != null)
            return getKeycode().toString();
        else
            return "NO_KEYCODE";
    }

    public void setKeycode(Hotkey newKeycode)
    {
        keycode.set(newKeycode);
    }

    public Hotkey getDefaultKeycode()        
    {
        return defKeycode.get();
    }

    protected void setDefaultKeycode(Hotkey newKeycode)        
    {
        defKeycode.set(newKeycode);
    }

    public Hotkey getTempKeycode()
    {
        return tempKeycode.get();
    }
    
    public void setTempKeycode(Hotkey newTempKeycode)
    {
        tempKeycode.set(newTempKeycode);
    }

    public Shortcuts.Group getGroup()
    {
        return group.get();
    }

    public String getName()
    {
        return shortcutName.get();
    }

    public String getDescription()
    {
        String desc = shortcutDescription.get();
        // Descriptions that start with "shortcut." are treated as message keys and resolved
        // through I18nUtil; any other text is returned unchanged.
        if (desc != null && desc.startsWith("shortcut."))
            return I18nUtil.get(desc);
        return desc;
    }

    public String getDescriptionKey()
    {
        return shortcutDescription.get();
    }

    @Override
    public String toString()
    {
        StringJoiner sj = new StringJoiner(",");
        sj.add(getGroup().toString());
        sj.add(getName());        
        if(getKeycode() != null)
            sj.add(getKeycode().toString());
        else
            sj.add("NO_KEYCODE");
        return sj.toString();        
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof ShortcutItem item)
        {
            if(item.getGroup() != getGroup())
                return false;
            
            // Keycode is left out on purpose so the same shortcut is found again after its key is
            // reassigned.
            if(!Objects.equals(item.getName(), getName()))
                return false;
            
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, keeping hash lookups consistent with it.
        return getGroup().hashCode() * 1000 + (getName() != null ? getName().hashCode() : 0);
    }

    public boolean isEqual(KeyEvent event)
    {
        if(event == null)
            return false;

        Hotkey hk = getKeycode();
        if(hk == null)
            return false;

        // An inactive shortcut never fires, even when the key matches exactly.
        if(isInactived())
            return false;

        // All modifiers must match exactly, so a Control+S binding ignores a plain S event and a
        // plain S binding ignores Control+S.
        return event.getCode().equals(hk.getKey()) &&
                event.isControlDown() == hk.isControl() &&
                event.isAltDown() == hk.isAlt() &&
                event.isShiftDown() == hk.isShift();
    }

    /**
     * 버튼 text에 shortcut키를 붙여서 반환한다.
     * @param btnText 일반 혹은 다국어 텍스트
     * @return [btText](Key) 형태의 결과값
     */
    public String addShortcut(String btnText)
    {
        // Blank button text yields an empty string rather than a suffix with no label.
        if(btnText.isBlank())
            return "";

        Hotkey hk = getKeycode();
        // With no usable binding the text is returned unchanged; otherwise "Save" becomes "Save("
        // plus the hotkey text plus ")".
        if(hk == null || isInactived() || hk.getKey() == KeyCode.UNDEFINED)
            return btnText;

        return btnText + "(" + hk.toString() + ")";
    }

    /**
     * Tooltip에 shortcut키를 추가해서 붙인다.
     * @param tooltip tooltip String
     * @return binding된 후의 tooltip String
     */
    public String appendToTooltip(String tooltip)
    {
        Hotkey hk = getKeycode();
        if(hk == null || isInactived() || hk.getKey() == KeyCode.UNDEFINED)
            return tooltip;

        // Unlike addShortcut, a space precedes the parenthesis and blank input is not
        // special-cased.
        return tooltip + " (" + hk.toString() + ")";
    }

    /**
     * tempKeycode 혹은 keycode가 default값이 아닌지 확인
     * @return default값과 다르면 true
     */
    public boolean isChanged()
    {
        // A pending temp binding takes precedence over the active one; a missing default counts as
        // changed, since equals(null) is false.
        if(getTempKeycode() != null && getTempKeycode().getKey() != KeyCode.UNDEFINED)
            return !getTempKeycode().equals(getDefaultKeycode());
        else if(getKeycode() != null && getKeycode().getKey() != KeyCode.UNDEFINED)
            return !getKeycode().equals(getDefaultKeycode());
        else
            return false;
    }
}
