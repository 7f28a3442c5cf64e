package elbelor.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks patient information (names, IDs, birth dates) in text.
 */
public class PatientInfoMasker {

    // Mask character
    private static final char MASK_CHAR = '*';

    // Korean name: 2-5 Hangul syllables
    private static final Pattern KOREAN_NAME_PATTERN =
        Pattern.compile("[가-힣]{2,5}");

    // English name: two capitalized words
    private static final Pattern ENGLISH_NAME_PATTERN =
        Pattern.compile("\\b[A-Z][a-z]+\\s+[A-Z][a-z]+\\b");

    // Capitalized words that are not treated as names
    private static final Set<String> COMMON_WORDS = Set.of(
        "Patient", "Doctor", "Nurse", "Medical", "Hospital", "Clinical",
        "Health", "Study", "Series", "Image", "Report", "Result",
        "Date", "Time", "Name", "Birth", "Gender", "Address",
        "Phone", "Email", "Emergency", "Contact", "Primary", "Secondary",
        "Referring", "Attending", "Consulting", "Diagnosis", "Treatment",
        "Procedure", "Surgery", "Medication", "Insurance", "Policy",
        "Provider", "Facility", "Department", "Left", "Right", "Upper",
        "Lower", "Anterior", "Posterior", "The", "This", "That",
        "With", "From", "Into", "After", "Before"
    );

    // Honorifics (honorific + following word is masked)
    private static final Set<String> HONORIFICS = Set.of(
        "Mr", "Mrs", "Ms", "Miss", "Dr", "Prof", "Sir", "Madam"
    );

    // Patient ID: 6-20 digits
    private static final Pattern PATIENT_ID_PATTERN =
        Pattern.compile("\\b\\d{6,20}\\b");

    // Birth date: YYYYMMDD or YYYY-MM-DD or YYYY.MM.DD
    private static final Pattern BIRTH_DATE_PATTERN =
        Pattern.compile("\\b(19|20)\\d{2}[-.]?(0[1-9]|1[0-2])[-.]?(0[1-9]|[12][0-9]|3[01])\\b");

    /**
     * Masks a name (Korean or English); other input becomes "****".
     *
     * @param name name to mask
     * @return masked name
     */
    public static String maskName(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }

        String trimmed = name.trim();

        // Korean vs English: full match
        if (trimmed.matches("[가-힣]+")) {
            // Whitespace-only input trims to an empty string, matches neither pattern and becomes
            // "****", as does mixed-script input.
            return maskKoreanName(trimmed);
        } else if (trimmed.matches("[A-Za-z\\s]+")) {
            return maskEnglishName(trimmed);
        }

        // Anything else is fully masked
        return "****";
    }

    /**
     * Korean name: keeps the first character, masks the rest one-for-one.
     */
    private static String maskKoreanName(String koreanName) {
        if (koreanName.length() == 1) {
            return String.valueOf(MASK_CHAR);
        }

        char surname = koreanName.charAt(0);
        int nameLength = koreanName.length() - 1;

        // One asterisk per remaining character: a 3-syllable name keeps its first syllable
        // followed by "**".
        return surname + repeatChar(MASK_CHAR, nameLength);
    }

    /**
     * English name: every part except the last becomes its first letter + "***".
     * Example: John Doe -> J*** Doe
     *
     * @param englishName
     * @return masked name
     */
    private static String maskEnglishName(String englishName) {
        String[] parts = englishName.split("\\s+");

        // Example: "Mary Ann Lee" becomes "M*** A*** Lee". The asterisk count never reflects the
        // real length.
        if (parts.length == 1) {
            // Single word: first letter + ***
            return parts[0].charAt(0) + repeatChar(MASK_CHAR, 3);
        }

        // All parts except the last
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < parts.length - 1; i++) {
            if (i > 0) {
                masked.append(' ');
            }
            // First letter + 3 asterisks
            masked.append(parts[i].charAt(0));
            masked.append(repeatChar(MASK_CHAR, 3));
        }

        // Last part kept
        masked.append(' ').append(parts[parts.length - 1]);

        return masked.toString();
    }

    /**
     * Patient ID: keeps the first 4 characters.
     * Example: "12345678" -> 1234****
     *
     * @param patientId patient ID
     * @return masked ID
     */
    public static String maskId(String patientId) {
        if (patientId == null || patientId.isEmpty()) {
            return patientId;
        }

        String trimmed = patientId.trim();

        // Short IDs (up to 6 characters) are fully masked
        if (trimmed.length() <= 6) {
            // Six characters or fewer are fully masked, so a 6-digit ID found by maskAll keeps no
            // digits.
            return repeatChar(MASK_CHAR, trimmed.length());
        }

        // Keep the first 4 characters
        String prefix = trimmed.substring(0, 4);
        // Example: "1234567" keeps "1234" and masks 3 characters.
        int maskLength = trimmed.length() - 4;

        return prefix + repeatChar(MASK_CHAR, maskLength);
    }

    /**
     * Birth date: keeps the year, masks month and day.
     * Examples:
     * - "19901215"   -> "1990****"   (YYYYMMDD)
     * - "1990-12-15" -> "1990-**-**" (YYYY-MM-DD)
     * - "1990.12.15" -> "1990.**.**" (YYYY.MM.DD)
     * Other formats are fully masked.
     *
     * @param birthDate birth date
     * @return masked birth date
     */
    public static String maskBirthDate(String birthDate) {
        if (birthDate == null || birthDate.isEmpty()) {
            return birthDate;
        }

        String trimmed = birthDate.trim();

        // With separators
        if (trimmed.contains("-") || trimmed.contains(".")) {
            // A dash anywhere wins over a dot: "1990-12.15" gives "1990-**-**". Repeated
            // separators collapse in the split, and only the first part's length is checked.
            String separator = trimmed.contains("-") ? "-" : ".";
            String[] parts = trimmed.split("[-.]+");

            // Anything else, such as "1990-1215" with two parts, falls through and is fully masked
            // with one asterisk per character.
            if (parts.length == 3 && parts[0].length() == 4) {
                return parts[0] + separator + "**" + separator + "**";
            }
        }

        // YYYYMMDD
        if (trimmed.length() == 8 && trimmed.matches("\\d{8}")) {
            return trimmed.substring(0, 4) + "****";
        }

        // Unknown format: mask everything
        return repeatChar(MASK_CHAR, trimmed.length());
    }

    /**
     * Masks all patient information in a text.
     * Order:
     * 1. Birth dates
     * 2. Patient IDs (6-20 digits)
     * 3. English names
     * 4. Korean names
     *
     * @param text input text
     * @return masked text
     */
    public static String maskAll(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        String result = text;

        // 1. Birth dates
        Matcher birthDateMatcher = BIRTH_DATE_PATTERN.matcher(result);
        // Birth dates go first. "1990-12-15" becomes "1990-**-**" and "19901215" becomes
        // "1990****", leaving at most four digits in a row, which the 6-20 digit ID pattern cannot
        // match.
        StringBuffer sb = new StringBuffer();
        while (birthDateMatcher.find()) {
            String masked = maskBirthDate(birthDateMatcher.group());
            // quoteReplacement stops '$' and '\\' in the replacement from being read as group
            // references.
            birthDateMatcher.appendReplacement(sb, Matcher.quoteReplacement(masked));
        }
        birthDateMatcher.appendTail(sb);
        result = sb.toString();

        // 2. Patient IDs
        Matcher idMatcher = PATIENT_ID_PATTERN.matcher(result);
        sb = new StringBuffer();
        while (idMatcher.find()) {
            String id = idMatcher.group();
            // Numbers that look like YYYYMMDD dates are masked as IDs too
            if (!id.matches("(19|20)\\d{6}")) {
                // Eight-digit numbers starting with 19 or 20 that failed the date pattern, such as
                // "19901399", are masked like any other run, e.g. "1234567" becomes
                // "1234***".
                String masked = maskId(id);
                idMatcher.appendReplacement(sb, Matcher.quoteReplacement(masked));
            } else {
                idMatcher.appendReplacement(sb, Matcher.quoteReplacement(maskId(id)));
            }
        }
        idMatcher.appendTail(sb);
        result = sb.toString();

        // 3. English names
        result = maskEnglishNamesInText(result);

        // 4. Korean names
        Matcher koreanNameMatcher = KOREAN_NAME_PATTERN.matcher(result);
        sb = new StringBuffer();
        // Every run of 2 to 5 Hangul syllables is masked, whether or not it is a name. A run of 7
        // is found as a 5-syllable and a 2-syllable match, and each keeps its first syllable.
        while (koreanNameMatcher.find()) {
            String name = koreanNameMatcher.group();
            String masked = maskKoreanName(name);
            koreanNameMatcher.appendReplacement(sb, Matcher.quoteReplacement(masked));
        }
        koreanNameMatcher.appendTail(sb);
        result = sb.toString();

        return result;
    }

    /**
     * Masks English names in text (pairs of capitalized words separated by whitespace).
     * Examples: "John Doe, male" -> "J*** Doe, male"
     *           "Dr Smith"       -> "Dr S***"
     *
     * @param text input text
     * @return masked text
     */
    private static String maskEnglishNamesInText(String text) {
        // Capitalized words (including honorifics)
        Pattern wordPattern = Pattern.compile("\\b[A-Z][a-z]*\\b");
        Matcher matcher = wordPattern.matcher(text);

        // Collect words and their positions
        List<int[]> wordPositions = new ArrayList<>();
        List<String> words = new ArrayList<>();
        while (matcher.find()) {
            wordPositions.add(new int[]{matcher.start(), matcher.end()});
            words.add(matcher.group());
        }

        StringBuilder sb = new StringBuilder(text);
        Set<Integer> processedIndices = new HashSet<>();

        // Each word joins at most one pair. In "Anna Marie Smith" the pair "Marie Smith" is
        // handled first, so the result is "Anna M*** Smith".
        for (int i = words.size() - 2; i >= 0; i--) {  // back to front so earlier positions stay valid
            if (processedIndices.contains(i) || processedIndices.contains(i + 1)) {
                continue;
            }

            String firstWord = words.get(i);
            String secondWord = words.get(i + 1);
            int[] firstPos = wordPositions.get(i);
            int[] secondPos = wordPositions.get(i + 1);

            // Only words separated by whitespace alone
            String between = text.substring(firstPos[1], secondPos[0]);
            // between is read from the original text, so replacements already made in sb do not
            // affect this test.
            if (!between.matches("\\s+")) {
                continue;
            }

            // Honorific: keep it, mask the following word
            if (HONORIFICS.contains(firstWord)) {
                // The whitespace between the words collapses to one space: "Dr   Smith" becomes
                // "Dr S***".
                String masked = firstWord + " " + secondWord.charAt(0) + repeatChar(MASK_CHAR, 3);
                sb.replace(firstPos[0], secondPos[1], masked);
                processedIndices.add(i);
                processedIndices.add(i + 1);
            }
            // Otherwise mask as a name unless the first word is a common word
            else if (!COMMON_WORDS.contains(firstWord) && firstWord.length() >= 2 && secondWord.length() >= 2) {
                String fullName = firstWord + " " + secondWord;
                String masked = maskEnglishName(fullName);
                sb.replace(firstPos[0], secondPos[1], masked);
                processedIndices.add(i);
                processedIndices.add(i + 1);
            }
        }

        return sb.toString();
    }

    /**
     * Repeats a character count times.
     *
     * @param ch character
     * @param count repetitions
     * @return resulting string, empty if count <= 0
     */
    private static String repeatChar(char ch, int count) {
        if (count <= 0) {
            return "";
        }

        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = ch;
        }
        return new String(chars);
    }
}
