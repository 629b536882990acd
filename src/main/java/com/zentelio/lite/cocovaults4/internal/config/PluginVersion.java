package com.zentelio.lite.cocovaults4.internal.config;

/**
 * Pairs the Plugin-Version recorded in the config with the version of the running jar.
 */
public class PluginVersion {

    private final String currentVersion;
    private final String jarVersion;

    public PluginVersion(String currentVersion, String jarVersion) {
        this.currentVersion = currentVersion;
        this.jarVersion = jarVersion;
    }

    /**
     * Returns false when either version is null. Only an older recorded version counts as
     * outdated. For example, "1.2" against "1.10" compares 2 with 10, so it is outdated.
     */
    public boolean isOutdated() {
        if (currentVersion == null || jarVersion == null) {
            return false;
        }

        // Identical versions are never outdated
        if (currentVersion.equals(jarVersion)) {
            return false;
        }

        // Compare versions to determine which is newer
        return compareVersions(currentVersion, jarVersion) < 0;
    }

    public boolean isValid() {
        return currentVersion != null && !currentVersion.isEmpty()
                && jarVersion != null && !jarVersion.isEmpty();
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getJarVersion() {
        return jarVersion;
    }

    /**
     * Determine the type of update based on semantic versioning
     *
     * @return UpdateType indicating the severity of the update
     */
    public UpdateType getUpdateType() {
        if (!isOutdated()) {
            return UpdateType.NONE;
        }

        // Strip identifiers (like -BETA, -ALPHA) for comparison
        String[] current = stripVersionSuffix(currentVersion).split("\\.");
        String[] jar = stripVersionSuffix(jarVersion).split("\\.");

        // split never returns an empty array for these strings, so this branch is not reached in
        // practice.
        if (current.length == 0 || jar.length == 0) {
            return UpdateType.PATCH;
        }

        int currentMajor = parseVersionPart(current[0]);
        int jarMajor = parseVersionPart(jar[0]);

        // Major version changed
        if (jarMajor > currentMajor) {
            return UpdateType.MAJOR;
        }

        // Minor version changed
        if (current.length > 1 && jar.length > 1) {
            int currentMinor = parseVersionPart(current[1]);
            int jarMinor = parseVersionPart(jar[1]);

            if (jarMinor > currentMinor) {
                return UpdateType.MINOR;
            }
        }

        // Patch version changed
        return UpdateType.PATCH;
    }

    /**
     * Compare two versions
     * @return negative if v1 < v2, 0 if v1 == v2, positive if v1 > v2
     */
    private int compareVersions(String v1, String v2) {
        String[] parts1 = stripVersionSuffix(v1).split("\\.");
        String[] parts2 = stripVersionSuffix(v2).split("\\.");

        int length = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < length; i++) {
            int part1 = i < parts1.length ? parseVersionPart(parts1[i]) : 0;
            int part2 = i < parts2.length ? parseVersionPart(parts2[i]) : 0;

            if (part1 < part2) {
                return -1;
            } else if (part1 > part2) {
                return 1;
            }
        }

        return 0;
    }

    private String stripVersionSuffix(String version) {
        // This strips more tags than UpdateChecker does, so "1.0-RC" compares as 1.0 here. A tag's
        // number goes with it, so "1.0-BETA2" is 1.0 and not 1.02.
        return version.replaceAll("(?i)-(BETA|ALPHA|SNAPSHOT|RC|RELEASE)[.-]?\\d*", "");
    }

    /**
     * Non-digits are dropped before parsing, so "3a" reads as 3. An empty or overflowing segment
     * reads as 0.
     */
    private int parseVersionPart(String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public enum UpdateType {
        NONE,
        PATCH,
        MINOR,
        MAJOR
    }
}
