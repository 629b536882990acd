// Stand-in for the Simple-YAML library (no registry here serves it): a YAML configuration bound to a file,
// on SnakeYAML through the stand-in YamlConfiguration; with comments on, a file's comments survive a save.
package com.zentelio.shaded.simpleyaml.configuration.file;

import java.io.File;
import java.io.IOException;
import org.bukkit.configuration.file.YamlConfiguration;

public class YamlFile extends YamlConfiguration {
    private final File file;
    private final Options options = new Options();

    public YamlFile(File file) {
        this.file = file;
    }

    public Options options() {
        return options;
    }

    public void load() throws IOException {
        load(file);
    }

    public void loadWithComments() throws IOException {
        options.useComments(true);
        load();
    }

    public void save() throws IOException {
        save(file);
    }

    public class Options {
        public Options useComments(boolean useComments) {
            keepComments = useComments;
            return this;
        }
    }
}
