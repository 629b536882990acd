/*
 * Looks up the latest published version of this plugin from the SpigotMC legacy update endpoint
 * and logs a banner comparing it with the version recorded in the config. getVersion does the
 * network read on an async scheduler thread and hands the first token of the reply to a callback.
 * checkForUpdates supplies a callback that moves back to the main server thread before comparing.
 * Versions are compared numerically, part by part, after a -BETA, -ALPHA or -SNAPSHOT tag is
 * removed; the tags only matter when the remaining text matches exactly. A failed lookup logs a
 * message and shows no banner.
 */
package com.zentelio.lite.cocovaults4.internal;

import com.zentelio.lite.cocovaults4.Main;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

import org.bukkit.Bukkit;

public class UpdateChecker {

    private final Main plugin;
    /**
     * Resource id used both in the lookup query and in the SpigotMC download link shown in the
     * banners.
     */
    private final int resourceId;
    private final LogManager logManager;

    public UpdateChecker(Main plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
        // The logger is taken from the plugin once, at construction, so the plugin's log manager
        // must already exist when this object is created.
        this.logManager = plugin.getLogManager();
    }

    public void getVersion(Consumer<String> consumer) {
        logManager.info("Checking for plugin updates...");

        // The HTTP read blocks, so it runs off the main thread, and the consumer is therefore also
        // called on that async thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The stream and the scanner both close when the block ends; only the first
            // whitespace-separated token of the response is used.
            try (InputStream in = new URL("https://api.spigotmc.org/legacy/update.php?resource=" + resourceId).openStream(); Scanner scanner = new Scanner(in)) {
                if (scanner.hasNext()) {
                    consumer.accept(scanner.next());
                } else {
                    logManager.warning("No version information received from the API");
                }
            } catch (IOException e) {
                // On a network failure the consumer is never called, so checkForUpdates shows no
                // banner, and this message appears only at debug level.
                logManager.debug("Could not check for updates: " + e.getMessage());
            }
        });
    }

    public void checkForUpdates() {
        getVersion(remoteVersion -> {
            // The callback arrives on the async thread, so the comparison and the logging are
            // scheduled back onto the main server thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The current version comes from the config's Plugin-Version key, or from the jar
                // version when that key is missing.
                String currentVersion = plugin.getConfigManager().getPluginVersion();
                VersionType currentType = getVersionType(currentVersion);
                VersionType remoteType = getVersionType(remoteVersion);
                String currentClean = stripVersionSuffix(currentVersion);
                String remoteClean = stripVersionSuffix(remoteVersion);
                // Example: current 1.2.9 against remote 1.10.0 compares 2 with 10 in the second
                // part, so the update banner is shown.
                if (isNewerVersion(currentClean, remoteClean)) {
                    displayUpdateSplash(currentVersion, remoteVersion);
                } else if (currentClean.equals(remoteClean)) {

                    // Equal numeric text with different tags, such as current 2.0-BETA and remote
                    // 2.0, reaches the pre-release banner. A stable current version with a tagged
                    // remote, or two tagged versions, both show up to date.
                    if (currentType == VersionType.STABLE && remoteType == VersionType.STABLE) {
                        displayUpToDateSplash(currentVersion);
                    } else if (currentType != VersionType.STABLE && remoteType == VersionType.STABLE) {
                        displayPreReleaseSplash(currentVersion, remoteVersion);
                    } else if (currentType != VersionType.STABLE && remoteType != VersionType.STABLE) {
                        displayUpToDateSplash(currentVersion);
                    } else {
                        displayUpToDateSplash(currentVersion);
                    }
                } else {
                    // Reached when the remote is numerically older, such as current 2.1 against
                    // remote 2.0. It is also reached when the texts differ but compare equal part
                    // by part, such as 1.2 against 1.2.0.
                    displayDevelopmentSplash(currentVersion, remoteVersion);
                }
            });

        });
    }

    private void displayUpdateSplash(String current, String available) {
        logManager.warning("========================================");
        logManager.warning("");
        logManager.warning("  🎉  NEW VERSION AVAILABLE!");
        logManager.warning("");
        logManager.warning("  Current Version:   " + current);
        logManager.warning("  Available Version: " + available);
        logManager.warning("");
        logManager.warning("  📥 Download from:");
        logManager.warning("");
        logManager.spigotMC("     🔸 SpigotMC:");
        logManager.spigotMC("        https://www.spigotmc.org/resources/" + resourceId);

        logManager.warning("");
        logManager.polymart("     🔸 Polymart:");
        logManager.polymart("        https://polymart.org/resource/5975");

        logManager.warning("");
        logManager.builtByBit("   🔸 BuiltByBit:");
        logManager.builtByBit("      https://builtbybit.com/resources/45357");

        logManager.warning("");
        logManager.warning("========================================");
    }


    private void displayUpToDateSplash(String version) {
        logManager.success("========================================");
        logManager.success("");
        logManager.success("  ✅  PLUGIN IS UP TO DATE!");
        logManager.success("");
        logManager.success("  Current Version: " + version);
        logManager.success("");
        logManager.success("  You're running the latest version!");
        logManager.success("");
        logManager.success("========================================");
    }

    /**
     * Uses the same download-link layout as the update banner and is shown when a stable release
     * with the same numbers exists.
     */
    private void displayPreReleaseSplash(String current, String stable) {
        logManager.warning("========================================");
        logManager.warning("");
        logManager.warning("  ⚠️  PRE-RELEASE VERSION");
        logManager.warning("");
        logManager.warning("  Current Version: " + current);
        logManager.warning("  Stable Version:  " + stable);
        logManager.warning("");
        logManager.warning("  You're running a pre-release version.");
        logManager.warning("  A stable release is now available!");
        logManager.warning("");
        logManager.warning("  📥  Download from:");
        logManager.warning("");
        logManager.spigotMC("     🔸 SpigotMC:");
        logManager.spigotMC("        https://www.spigotmc.org/resources/" + resourceId);

        logManager.warning("");
        logManager.polymart("     🔸 Polymart:");
        logManager.polymart("        https://polymart.org/resource/5975");

        logManager.warning("");
        logManager.builtByBit("   🔸 BuiltByBit:");
        logManager.builtByBit("      https://builtbybit.com/resources/45357");

        logManager.warning("");
        logManager.warning("========================================");
    }

    private void displayDevelopmentSplash(String current, String stable) {
        logManager.info("========================================");
        logManager.info("");
        logManager.info("  🔧  DEVELOPMENT VERSION");
        logManager.info("");
        logManager.info("  Current Version: " + current);
        logManager.info("  Stable Version:  " + stable);
        logManager.info("");
        logManager.info("  You're running a development version.");
        logManager.info("  This may contain experimental features.");
        logManager.info("");
        logManager.info("========================================");
    }

    /**
     * The checks run in this order, so a string carrying several tags, such as 1.0-BETA-SNAPSHOT,
     * counts as BETA. Upper-casing makes the match case-insensitive.
     */
    private VersionType getVersionType(String version) {
        String upper = version.toUpperCase();
        if (upper.contains("-BETA")) {
            return VersionType.BETA;
        } else if (upper.contains("-ALPHA")) {
            return VersionType.ALPHA;
        } else if (upper.contains("-SNAPSHOT")) {
            return VersionType.SNAPSHOT;
        }
        return VersionType.STABLE;
    }

    private String stripVersionSuffix(String version) {
        // Only the dash and the tag word are removed, in any letter case, and the text around them
        // stays, so 3.1-snapshot becomes 3.1.
        return version.replaceAll("(?i)-(BETA|ALPHA|SNAPSHOT)", "");
    }

    private boolean isNewerVersion(String current, String remote) {
        try {
            String[] currentParts = current.split("\\.");
            String[] remoteParts = remote.split("\\.");

            // The shorter version is padded with zero parts, so 1.2 and 1.2.0 compare equal and
            // the method returns false.
            int length = Math.max(currentParts.length, remoteParts.length);

            for (int i = 0; i < length; i++) {
                int currentPart = i < currentParts.length ? parseVersionPart(currentParts[i]) : 0;
                int remotePart = i < remoteParts.length ? parseVersionPart(remoteParts[i]) : 0;

                if (remotePart > currentPart) {
                    return true;
                } else if (remotePart < currentPart) {
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            // Any unexpected error during the comparison counts as not newer.
            logManager.debug("Error comparing versions: " + e.getMessage());
            return false;
        }
    }

    private int parseVersionPart(String part) {
        try {
            // Non-digits are dropped before parsing, so 2b reads as 2; a part with no digits, or
            // one too large for an int, reads as 0.
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private enum VersionType {
        STABLE,
        BETA,
        ALPHA,
        SNAPSHOT
    }
}
