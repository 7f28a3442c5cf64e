/*
 * Static yes/no rules for OCR screen handling: one decides whether the shown screen is kept, the
 * other whether a body-part value is substituted from a WatchFire. Both require a null category on
 * the new result and matching pids under OcrRules.samePid.
 */
package elbelor.ocr;

public final class OcrKeepScreenRule {

    private OcrKeepScreenRule() {
    }

    public static boolean shouldKeep(boolean autoWithFire, String resultCategory,
                                     String resultPid, String shownPid,
                                     String shownCategory, String fireCategory) {
        if (!autoWithFire) return false;
        if (resultCategory != null) return false;
        if (shownPid == null || shownCategory == null) return false;
        if (!OcrRules.samePid(resultPid, shownPid)) return false;
        // A null fireCategory places no limit on the category; otherwise it must equal
        // shownCategory exactly.
        return fireCategory == null || fireCategory.equals(shownCategory);
    }

    public static boolean shouldSubstituteBodypart(String candidatePid, String candidateCategory, WatchFire fire) {
        if (fire == null) return false;
        if (candidateCategory != null) return false;
        // Substitution needs both the body-part category and the body-part text from fire to be
        // non-null.
        if (fire.bodypartCategory() == null || fire.bodypartText() == null) return false;
        return OcrRules.samePid(candidatePid, fire.pidText());
    }
}
