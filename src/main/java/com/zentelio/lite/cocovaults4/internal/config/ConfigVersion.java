/*
 * Pairs a stored config version with the expected one: any textual difference counts as outdated,
 * and a null or empty stored version is invalid.
 */
package com.zentelio.lite.cocovaults4.internal.config;

public class ConfigVersion {

    private final String configVersion;
    private final String expectedVersion;

    public ConfigVersion(String configVersion, String expectedVersion) {
        this.configVersion = configVersion;
        this.expectedVersion = expectedVersion;
    }

    public boolean isOutdated() {
        return !configVersion.equals(expectedVersion);
    }

    public boolean isValid() {
        return configVersion != null && !configVersion.isEmpty();
    }
}
