package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class I18nUtilTest {

    @BeforeAll
    static void english() {
        I18nUtil.setLocale(Locale.ENGLISH);
    }

    @Test
    void lookupsAndFallbacks() {
        assertEquals("no.such.key", I18nUtil.get("no.such.key"));
        assertEquals("Fallback", I18nUtil.get("no.such.key", "Fallback"));
        assertEquals("no.such.key", I18nUtil.get("no.such.key", 1, 2));
        // an existing key wins over the fallback text
        assertEquals("Error", I18nUtil.get("dicom.send.error.title", "Fallback"));
        assertEquals("Checking server PACS1...", I18nUtil.get("dicom.send.checkingServer", "PACS1"));
        assertEquals("Failed (3/5)", I18nUtil.get("dicom.send.statusFailed", 3, 5));
        // values filled later by String.format stay untouched
        assertEquals("About MyApp", String.format(I18nUtil.get("about.title"), "MyApp"));
        assertEquals("Delete category 'X' and all its presets?",
                String.format(I18nUtil.get("template.preset.deleteCategoryConfirm", "fallback"), "X"));
        // FXML %key lookups of a missing key show the key
        assertEquals("fxml.missing", I18nUtil.getBundle().getString("fxml.missing"));
    }
}
