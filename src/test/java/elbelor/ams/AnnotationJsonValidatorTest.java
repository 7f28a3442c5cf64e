/*
 * Builds a sidecar from one AnnMea holding a rectangle, adds version, generator and a SHA-256 of
 * the compact Gson text of its Image array, and checks that the intact object passes while a
 * changed image, another generator or version 2.0 each fail.
 */
package elbelor.ams;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import elbelor.vm.ViewportMpr;

/** The integrity gate of CD-imported annotation sidecars: version 1.x, allowed generator, SHA-256 of Image. */
class AnnotationJsonValidatorTest {

  @Test
  void onlyAnIntactSidecarOfAKnownGeneratorPasses() {
    AnnMea am = new AnnMea("MVIEW", "1.2.3", 1, 0, ViewportMpr.MPRPLANE.Undefined, null);
    am.addAmObj(new AmRect());
    JsonObject j = AmPersistenceService.toJson(List.of(am));
    j.addProperty("version", "1.2");
    j.addProperty("generator", "mView-Python-Viewer");
    // The checksum covers only the Image array, so editing imageIndex inside it breaks the match,
    // while generator and version are checked on their own.
    j.addProperty("checksum",
        AnnotationJsonValidator.calculateSHA256(new GsonBuilder().create().toJson(j.getAsJsonArray("Image"))));
    assertTrue(AnnotationJsonValidator.validateAnnotationJson(j));

    // deepCopy keeps each altered variant separate from j and from the others.
    JsonObject changed = j.deepCopy();
    changed.getAsJsonArray("Image").get(0).getAsJsonObject().addProperty("imageIndex", 5);
    assertFalse(AnnotationJsonValidator.validateAnnotationJson(changed));
    JsonObject otherTool = j.deepCopy();
    otherTool.addProperty("generator", "other-viewer");
    assertFalse(AnnotationJsonValidator.validateAnnotationJson(otherTool));
    JsonObject v2 = j.deepCopy();
    v2.addProperty("version", "2.0");
    assertFalse(AnnotationJsonValidator.validateAnnotationJson(v2));
  }
}
