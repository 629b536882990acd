/*
 * Runs the player-facing /cv features against a ServerHarness started fresh in a temporary folder
 * for each test; no player is joined until a test adds one. Tests grant permissions with perm
 * lines, act through scripted commands, clicks, drags and tab requests, and wait for the expected
 * chat, title or inventory lines. Some tests read the saved vault file through savedItems. Covered
 * are vault numbers and sizes from permissions, the paged vault selector, renaming, icons, saving
 * while a vault is open, the item blacklist, and help with tab completion.
 */
package com.zentelio.lite.cocovaults4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerJobsTest {

    @TempDir
    Path dir;
    ServerHarness server;

    @BeforeEach
    void start() throws Exception {
        server = new ServerHarness(dir.toFile()).start();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void vaultNumbersFollowPermissions() throws Exception {
        // quantity.3 opens vaults 1 to 3, here at 27 slots since Alex has no size permission.
        server.run("join Alex", "perm Alex cocovaults.open", "perm Alex cocovaults.quantity.3", "Alex /cv 3");
        server.waitFor("[Alex opens] Vault #3 (27)");
        server.run("close Alex", "Alex /cv 4");
        server.waitFor("You can't open that vault.");
        // unlocked.4 grants vault 4 alone; with size.9 set and size.54 explicitly denied, that
        // vault opens at 9 slots.
        server.run("perm Alex cocovaults.unlocked.4", "perm Alex cocovaults.size.9", "perm Alex cocovaults.size.54 false",
                "Alex /cv 4");
        server.waitFor("[Alex opens] Vault #4 (9)");
        // Without quantity.3, vault 2 is refused even though unlocked.4 remains.
        server.run("close Alex", "perm Alex cocovaults.quantity.3 false", "Alex /cv 2");
        server.waitFor("You can't open that vault.");
        server.run("perm Alex cocovaults.unlocked.4 false", "Alex /cv 4");
        server.waitFor("You can't open that vault.");
        // 0 is refused as a vault number and shows the usage, while abc is treated as an unknown
        // sub-command.
        server.run("Alex /cv 0");
        server.waitFor("The vault number must be a whole number");
        server.waitFor("Usage: /cv <number>");
        server.run("Alex /cv abc");
        server.waitFor("That command doesn't exist.");
        // Losing the open permission gives the permission message rather than the vault message.
        server.run("perm Alex cocovaults.open false", "Alex /cv 4");
        server.waitFor("You don't have permission to do that.");
        server.run("/cv 1");
        server.waitFor("[CONSOLE] §bCoco§fVaults §8» §cOnly players can use this command.");
    }

    @Test
    void selectorPagesOpensVaultsAndReopensAfterClose() throws Exception {
        // With 50 vaults the selector spans two pages of 54 slots.
        server.run("join Alex", "perm Alex cocovaults.open", "perm Alex cocovaults.quantity.50", "Alex /cv gui");
        server.waitFor("[Alex opens] §3Your vaults (1) (54)");
        Thread.sleep(300);
        server.run("show Alex");
        // The lore of vault 1's icon shows its 27-slot size.
        assertTrue(server.waitFor("slot 0: CHEST x1").contains("Size: §f27"));
        server.waitFor("slot 50: ARROW x1 name=\"§eNext page\"");
        // Shift-clicking from the hotbar, raw slot 81 below the 54-slot selector, leaves the
        // diamond in the player's inventory.
        server.run("give Alex DIAMOND 1", "click Alex 81 shift", "inv Alex");
        server.waitFor("[Alex inventory] slot 0: DIAMOND x1");
        server.run("click Alex 50");
        server.waitFor("Your vaults (2)");
        server.run("show Alex");
        // Page 1 holds vaults 1 to 45, so page 2 shows vaults 46 to 50 in slots 0 to 4.
        server.waitFor("slot 4: CHEST x1 name=\"§eVault #50\"");
        server.waitFor("slot 48: ARROW x1 name=\"§ePrevious page\"");
        // Back on page 1, slot 1 is vault 2.
        server.run("click Alex 48", "click Alex 1", "show Alex");
        server.waitFor("Your vaults (1)");
        assertFalse(String.join("\n", server.since()).contains("cursor:"), "a clicked icon stays put");
        server.waitFor("[Alex opens] Vault #2 (27)");
        // Closing the vault reopens the selector.
        server.run("close Alex");
        server.waitFor("[Alex opens] §3Your vaults (1) (54)");
        server.waitFor("Vault #2 closed.");
        // After quantity.50 is removed, clicking vault 3 in slot 2 of the still-open selector is
        // refused.
        server.run("perm Alex cocovaults.quantity.50 false", "click Alex 2");
        server.waitFor("You can't open that vault.");
        // Clicking slot 49 leaves no inventory open.
        server.run("click Alex 49", "show Alex");
        server.waitFor("[Alex view] none open");
    }

    @Test
    void renameSetsTitleAndSelectorName() throws Exception {
        // Both the <gold> tag and the &a code are translated in the name.
        server.run("join Steve", "op Steve", "Steve /cv rename 1 <gold>Gold &aStash");
        server.waitFor("[Steve] §bCoco§fVaults §8» §aVault #1 renamed to §6Gold §aStash§a.");
        server.run("Steve /cv 1");
        server.waitFor("[Steve opens] §6Gold §aStash (54)");
        // 101 characters exceed the 100-character limit.
        server.run("close Steve", "Steve /cv rename 1 " + "x".repeat(101));
        server.waitFor("The name can have at most 100 characters.");
        server.run("Steve /cv rename 1");
        server.waitFor("Usage: /cv rename <number> <name>");
        server.run("Steve /cv gui");
        Thread.sleep(300);
        server.run("show Steve");
        server.waitFor("slot 0: CHEST x1 name=\"§6Gold §aStash\"");
    }

    @Test
    void iconTakesAMaterialOrTheHeldItem() throws Exception {
        // Material names are accepted in lower case.
        server.run("join Steve", "op Steve", "Steve /cv icon 1 diamond");
        server.waitFor("Icon of vault #1 changed.");
        // hand takes the held item; an empty hand is refused.
        server.run("hand Steve DIAMOND_SWORD 1", "Steve /cv icon 2 hand");
        server.waitFor("Icon of vault #2 changed.");
        server.run("hand Steve AIR", "Steve /cv icon 3 hand");
        server.waitFor("You are not holding anything.");
        // WATER is a Material but not an item, so it is refused with the usage; the unknown FOO
        // gets the same message.
        server.run("Steve /cv icon 3 WATER");
        server.waitFor("WATER is not an item.");
        server.waitFor("Usage: /cv icon");
        server.run("Steve /cv icon 3 FOO");
        server.waitFor("FOO is not an item.");
        server.run("Steve /cv gui");
        Thread.sleep(300);
        server.run("show Steve");
        server.waitFor("slot 0: DIAMOND x1 name=\"§eVault #1\"");
        String sword = server.waitFor("slot 1: DIAMOND_SWORD x1");
        // The held sword keeps its unbreakable flag and hidden attributes in the icon.
        assertTrue(sword.contains("unbreakable") && sword.contains("HIDE_ATTRIBUTES"), sword);
    }

    @Test
    void editsAreSavedWithinASecond() throws Exception {
        // Steve is op, so vault 1 has 54 slots, and raw slots 81 to 84 are his hotbar slots 0 to 3
        // holding diamonds, gold, emeralds and apples.
        server.run("join Steve", "op Steve", "give Steve DIAMOND 10", "give Steve GOLD_INGOT 4", "give Steve EMERALD 6",
                "give Steve APPLE 9", "Steve /cv 1");
        server.waitFor("[Steve opens] Vault #1");
        // The diamonds are picked up and put in slot 3, the gold is shift-clicked into the first
        // free slot, 0, and the emeralds are swapped from hotbar slot 2 into slot 5. The 9 apples
        // are then dragged over slots 10 to 12, 3 in each.
        server.run("click Steve 81", "click Steve 3", "click Steve 82 shift", "click Steve 5 hotbar 2", "click Steve 84",
                "drag Steve 10,11,12");
        // The vault stays open, so reading the file after 1.6 seconds shows that saving does not
        // wait for closing.
        Thread.sleep(1600);
        ItemStack[] saved = server.savedItems("Steve", 1);
        assertEquals("DIAMOND x10", saved[3].describe());
        assertEquals("GOLD_INGOT x4", saved[0].describe());
        assertEquals("EMERALD x6", saved[5].describe());
        assertEquals("APPLE x3", saved[12].describe());

        // Taking the diamonds back and closing leaves slot 3 empty in the file.
        server.run("click Steve 3", "click Steve 81", "close Steve");
        server.waitFor("Vault #1 closed.");
        assertNull(server.savedItems("Steve", 1)[3]);
    }

    @Test
    void blacklistedItemsStayOutOfVaults() throws Exception {
        // The TNT goes in before the blacklist is set.
        server.run("join Steve", "op Steve", "give Steve TNT 2", "Steve /cv 1");
        server.waitFor("[Steve opens] Vault #1");
        server.run("click Steve 81 shift", "close Steve");
        server.waitFor("Vault #1 closed.");
        server.setting("Blacklist", List.of("TNT"));
        server.run("Steve /cv admin reload");
        server.waitFor("Configuration reloaded.");

        server.run("give Steve TNT 3", "Steve /cv 2");
        server.waitFor("[Steve opens] Vault #2");
        // Placing TNT with the cursor, shift-clicking it and swapping it in from the hotbar are
        // each refused in vault 2.
        for (String click : new String[]{"click Steve 81", "click Steve 81 shift", "click Steve 0 hotbar 0"}) {
            server.run(click);
            server.waitFor("TNT can't be stored in a vault.");
        }
        server.run("close Steve", "Steve /cv 1");
        server.waitFor("[Steve opens] Vault #1");
        // On close, the TNT in vault 1 is refused and returned, so the inventory holds 3 + 2 = 5
        // in slot 0 and the saved vault is empty.
        server.run("close Steve");
        server.waitFor("TNT can't be stored in a vault.");
        server.run("inv Steve");
        server.waitFor("[Steve inventory] slot 0: TNT x5");
        assertEquals(0, java.util.Arrays.stream(server.savedItems("Steve", 1)).filter(java.util.Objects::nonNull).count());
    }

    @Test
    void helpAndTabCompletion() throws Exception {
        server.run("join Alex", "perm Alex cocovaults.open", "perm Alex cocovaults.quantity.3", "Alex /cv help");
        server.waitFor("[Alex] §bCocoVaults help");
        server.run("tab Alex /cv ");
        // Alex sees only what his permissions allow: words first, then vaults 1 to 3.
        server.waitFor("[Alex tab] help, gui, 1, 2, 3");
        server.run("join Steve", "op Steve", "tab Steve /cv a");
        // For an op, only admin starts with a.
        server.waitFor("[Steve tab] admin");
        server.run("tab Steve /cv admin ");
        server.waitFor("[Steve tab] reload, view, forceopen, migrate, import");
        server.run("tab Steve /cv admin import ");
        // Importer names come sorted alphabetically.
        server.waitFor("[Steve tab] axvaults, cocovaults3, endervaults, fairyvaults, legacy, playervaultsx");
        server.run("tab Steve /cv admin migrate yaml ");
        // The target list leaves out the typed source, matched ignoring case.
        server.waitFor("[Steve tab] JSON");
        server.run("tab Steve /cv icon 1 diamond_s");
        server.waitFor("[Steve tab] DIAMOND_SWORD");
    }
}
