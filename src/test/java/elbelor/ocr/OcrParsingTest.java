package elbelor.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Enums.Category;
import elbelor.etc.Pair;

/** OCR'd ultrasound annotation text to position, size and category; OCR body part to bodypart rule. */
class OcrParsingTest {

  private static void assertPosition(String position, Category category, String raw) {
    Pair<String, Category> p = OCRParsingUtil.Position(raw);
    assertEquals(position, p.getFirst(), raw);
    assertEquals(category, p.getSecond(), raw);
  }

  @Test
  void parsesPositionSizeCategoryAndBodypart() {
    // default preset (medicalpark): side clock-distance[-category]
    assertPosition("L 2-18", Category.C3, "L 2-18-3");
    assertPosition("R 10-3", Category.C4, "R 10-3-C4");
    assertPosition("L 2-4", Category.C0, "L 2-4");
    assertPosition("L SA", Category.C0, "L SA");
    // PositionParser's documented forms, with a '-' after the side letter
    for (String raw : new String[] {"L-3-5-C4A", "L-3:30-5-C4A", "L3-5-C4A"}) {
      PositionParser.ParseResult r = PositionParser.parse(raw);
      assertEquals(PositionParser.LR_LEFT, r.getLeftRight(), raw);
      assertEquals(raw.contains(":") ? 3.5 : 3, r.getDirectionClock(), raw);
      assertEquals(5, r.getDistanceCm(), raw);
      assertEquals(Category.C4A, r.getCategory(), raw);
    }
    // sizes in cm; mm converted; above twice the breast radius (6 cm) scaled down
    assertEquals("1.2x0.8", OCRParsingUtil.Size("[1.2cm][0.8cm]", true));
    assertEquals("1.5", OCRParsingUtil.Size("15mm", true));
    assertEquals("0.45", OCRParsingUtil.Size("45cm", true));
    assertEquals("", OCRParsingUtil.Size("1.2 x 0.8", true));
    assertEquals("1.2 x 0.8", OCRParsingUtil.Size("1.2 x 0.8", false));
    assertEquals("4C", OCRParsingUtil.Category("4c"));
    assertEquals("L 2-18", PositionMigration.migrate("Left 2-18"));
    assertEquals("rt knee", PositionMigration.migrate("rt knee"));
    assertEquals("", OCRParsingUtil.Category("none"));

    assertEquals(Optional.of(new BodypartCategoryMapper.BodypartRule("thyroid", "US")), BodypartCategoryMapper.toRule(" Thyroid"));
    assertEquals("breast", BodypartCategoryMapper.toCategory("BREAST LT"));
    assertNull(BodypartCategoryMapper.toCategory("KNEE"));
  }

  @Test
  void keepsTheDecimalPointOfTheDistance() {
    assertPosition("L 2-2.8", Category.C3, "L 2-2.8-3");
    assertPosition("L 2-2.8", Category.C0, "L 2-2.8");
    // below 1 cm the distance is read from the text
    assertEquals(1, OCRParsingUtil.PositionDistance("L 2-0.8"));
  }
}
