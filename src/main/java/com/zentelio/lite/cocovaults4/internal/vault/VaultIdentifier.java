/*
 * Value key for a vault that pairs an owner UUID with a numeric vault id; equals and hashCode both
 * use the two fields, so it works as a map key.
 */
package com.zentelio.lite.cocovaults4.internal.vault;

import java.util.Objects;
import java.util.UUID;

public class VaultIdentifier {
    
    private final UUID playerUUID;
    private final int vaultId;
    
    public VaultIdentifier(UUID playerUUID, int vaultId) {
        this.playerUUID = playerUUID;
        this.vaultId = vaultId;
    }
    
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    public int getVaultId() {
        return vaultId;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VaultIdentifier that = (VaultIdentifier) o;
        return vaultId == that.vaultId && Objects.equals(playerUUID, that.playerUUID);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(playerUUID, vaultId);
    }
    
    @Override
    public String toString() {
        // Renders as the UUID, a colon and then the id, such as a UUID followed by ":3".
        return playerUUID.toString() + ":" + vaultId;
    }
}
