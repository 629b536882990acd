// Stand-in for the PlayerVaults plug-in (not available here): only the item reader the importer calls by reflection.
// Its data: plugins/PlayerVaults/newvaults/<uuid>.yml, keys vault<N>, each Base64 of the stand-ins' item text
// (standin.server.ItemLines: one "MATERIAL AMOUNT" line a slot).
package com.drtshock.playervaults.vaultmanagement;

import org.bukkit.inventory.ItemStack;
import standin.server.ItemLines;

public final class CardboardBoxSerialization {
    private CardboardBoxSerialization() {
    }

    private static ItemStack[] readInventory(byte[] data) {
        return ItemLines.parse(data);
    }
}
