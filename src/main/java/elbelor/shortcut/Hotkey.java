/*
 * Holds one key plus Control, Alt and Shift flags as an immutable value: it is built from a JavaFX
 * KeyEvent or parsed from a "+"-joined string, and written back to that string form by toString.
 * equals and hashCode compare all four parts, so instances work as map keys, and matchesKeyCode
 * accepts only hotkeys that have no modifier.
 */
package elbelor.shortcut;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX KeyEvent에서 호출된 단축키를 저장한다.
 */
public class Hotkey
{
    protected static Logger log = LoggerFactory.getLogger(Hotkey.class);
    KeyCode key;
    boolean isControl = false;
    boolean isAlt = false;
    boolean isShift = false;

    /**
     * Modifier flags stay false after init, so this is a bare-key hotkey.
     */
    public Hotkey(KeyCode key)
    {
        init();
        this.key = key;
    }    

    public Hotkey(KeyCode key, boolean isControl, boolean isAlt, boolean isShift)
    {
        init();
        this.key = key;
        this.isAlt = isAlt;
        this.isShift = isShift;
        this.isControl = isControl;
    }

    public static Hotkey fromKeyEvent(KeyEvent ke)
    {
        return new Hotkey(ke.getCode(), ke.isControlDown(), ke.isAltDown(), ke.isShiftDown());
    }

    public static Hotkey fromString(String s)
    {
        try
        {
            if(s == null || s.isEmpty())
                return null;

            // The last token is the key name and any earlier tokens are modifiers;
            // "Control+Shift+F5" gives key F5 with Control and Shift set and Alt clear.
            String[] ss = s.split("\\+");
            // A string made only of separators, such as "+", splits into zero tokens.
            if(ss.length < 1)
                return null;

            List<String> slist = Arrays.asList(ss);
            KeyCode key = KeyCode.valueOf(slist.getLast());
            slist = slist.subList(0, slist.size() - 1);
            
            // Modifiers must match these exact, case-sensitive words; any other token is silently
            // ignored.
            boolean isControl = slist.contains("Control");
            boolean isAlt = slist.contains("Alt");
            boolean isShift = slist.contains("Shift");
            return new Hotkey(key, isControl, isAlt, isShift);
        }
        catch(Exception e)
        {
            // An unknown key name makes KeyCode.valueOf throw, which ends up here, so callers get
            // null instead of an exception.
            log.warn("Hotkey.fromString failed. keystring = {}", s, e);
            return null;
        }
    }

    protected void init()
    {
        key = KeyCode.UNDEFINED;
        isAlt = false;
        isShift = false;
        isControl = false;
    }

    public KeyCode getKey()
    {
        return key;
    }

    public boolean isAlt()
    {
        return isAlt;
    }

    public boolean isShift()
    {
        return isShift;
    }

    public boolean isControl()
    {
        return isControl;
    }

    @Override
    public String toString()
    {
        // Modifiers are always written in Control, Alt, Shift order before the key, which
        // fromString accepts in any order.
        StringJoiner sj = new StringJoiner("+");
        if(isControl)
            sj.add("Control");

        if(isAlt)
            sj.add("Alt");

        if(isShift)
            sj.add("Shift");

        sj.add(key.toString());
        return sj.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof Hotkey lo)
        {
            if(lo.getKey() != getKey())
                return false;
            
            if(lo.isControl() != isControl())
                return false;

            if(lo.isAlt() != isAlt())
                return false;

            if(lo.isShift() != isShift())
                return false;

            return true;
        }
        return false;
    }

    public boolean matchesKeyCode(KeyCode kc)
    {
        // Hotkey에 Control Alt Shift가 포함되어있으면 제외한다.
        if(isControl() || isAlt() || isShift())
            return false;

        return key == kc;
    }

    @Override
    public int hashCode()
    {
        // Each modifier adds a distinct weight on top of the key hash, so hotkeys that are equal
        // under equals always produce the same hash.
        return key.hashCode() + 
            (isAlt() ? 10000 : 0) +
            (isControl() ? 100000 : 0) +
            (isShift() ? 1000000 : 0);
    }
}
