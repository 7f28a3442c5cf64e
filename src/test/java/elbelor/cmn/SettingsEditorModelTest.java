/*
 * Checks the settings editor's pipeline from one Config written to a temporary folder. The rows
 * built by ConfigCatalog feed the path-prefix filter, then value validation and the PC and server
 * edit rules. Pending server changes are snapshotted and sent through ConfigServerSubmitter with a
 * put that succeeds and a delete that throws. The failed delete stays pending and the confirmed
 * put is cleared.
 */
package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings editor's rows, filter, validation, edit rules and server submission. */
class SettingsEditorModelTest {

  @Test
  void editRowsFromConfigAndSubmitPendingServerChanges(@TempDir Path dir) {
    // The Config file lives in the JUnit temp folder, so these writes stay out of the user's real
    // settings.
    Config c = new Config(dir.resolve(Config.CONFIG_FILE_NAME));
    c.setString("common/ui/alertNormalWaitSec", "5");
    c.setString("app/productName", "Viewer");
    c.setString("mView/db/password", "secret");
    // build(null) turns every stored key into a ConfigEntryView row carrying its path, current
    // value and meta.
    List<ConfigEntryView> rows = new ConfigCatalog(c, Map.of()).build(null);

    List<ConfigEntryView> ui = ConfigCatalogQuery.filter(rows,
        ConfigCatalogQuery.Criteria.all().withPathPrefix("common/ui"), null);
    ConfigEntryView wait = ui.stream().filter(e -> e.path().equals("common/ui/alertNormalWaitSec")).findFirst().orElseThrow();
    assertTrue(ui.stream().allMatch(e -> e.path().startsWith("common/ui/")));
    assertEquals("5", wait.currentValue());

    // The validator takes its bounds from the row's meta: 500 lies outside the range in the
    // message and is refused.
    assertFalse(ConfigValueValidator.validate(Config.ConfigItemType.typeInt, wait.meta(), "500").ok(), "out of 1..120");
    // Normalisation strips the sign and leading zeros: "+007" becomes "7".
    assertEquals("7", ConfigValueValidator.validate(Config.ConfigItemType.typeInt, wait.meta(), "+007").normalized());

    ConfigEntryView product = row(rows, "app/productName");
    ConfigEntryView secret = row(rows, "mView/db/password");
    // The boolean argument decides whether app/productName may be edited on the PC: false refuses
    // it and true allows it.
    assertFalse(ConfigEditRules.canEditPc(product, false));
    assertTrue(ConfigEditRules.canEditPc(product, true));
    // A password row is reported as blocked for being secret even when the flag is true.
    assertEquals(ConfigEditRules.PcBlock.SECRET, ConfigEditRules.pcBlock(secret, true));
    assertFalse(ConfigEditRules.canEditServer(wait, true, false), "no server, no server edit");

    ConfigPendingChanges pending = new ConfigPendingChanges();
    pending.putServer("common/ui/alertNormalWaitSec", "9");
    pending.deleteServer("mView/old");
    var snapshot = pending.snapshotServer();
    // The delete callback throws, so that key must come back as unconfirmed; the put returns true
    // and counts as confirmed.
    Map<String, Boolean> results = ConfigServerSubmitter.send(snapshot,
        (k, v) -> true, k -> { throw new IllegalStateException("server down"); }, (k, v) -> {}, k -> {});
    // onServerResults returns the keys that failed and keeps only those pending.
    assertEquals(List.of("mView/old"), pending.onServerResults(snapshot, results));
    assertTrue(pending.isPending("mView/old") && !pending.isPending("common/ui/alertNormalWaitSec"));
  }

  private static ConfigEntryView row(List<ConfigEntryView> rows, String path) {
    return rows.stream().filter(e -> e.path().equals(path)).findFirst().orElseThrow();
  }
}
