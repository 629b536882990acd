// Stand-in for the Bukkit API (no Minecraft server here): a configuration read from and written to YAML with SnakeYAML.
// With comments on, the comments of a loaded file are put back on the same keys when it is saved.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

public class YamlConfiguration extends MemorySection {
    private final Map<String, List<CommentLine>> blockComments = new HashMap<>();
    private final Map<String, List<CommentLine>> inlineComments = new HashMap<>();
    private List<CommentLine> endComments;
    protected boolean keepComments;

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException e) {
            Logger.getLogger("StandInServer").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    private static Yaml yaml() {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(true);
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setSplitLines(false);
        dumper.setProcessComments(true);
        return new Yaml(loader, dumper);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** A text that is not a YAML mapping throws an IOException and leaves the values as they were. */
    public void loadFromString(String text) throws IOException {
        Object data;
        Node root;
        try {
            data = yaml().load(text);
            root = keepComments ? yaml().compose(new StringReader(text)) : null;
        } catch (RuntimeException e) {
            // Bukkit reports unparsable YAML and a top level that is not a mapping with an
            // InvalidConfigurationException; this stub throws an IOException for both, so callers
            // that catch only InvalidConfigurationException do not see these errors.
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new IOException("Invalid YAML: the top level is not a mapping");
        }
        map = data == null ? new LinkedHashMap<>() : normalize((Map<?, ?>) data);
        blockComments.clear();
        inlineComments.clear();
        endComments = null;
        if (root instanceof MappingNode) {
            readComments((MappingNode) root, "");
            endComments = root.getEndComments();
        }
    }

    private void readComments(MappingNode node, String prefix) {
        for (NodeTuple tuple : node.getValue()) {
            String path = prefix + ((ScalarNode) tuple.getKeyNode()).getValue();
            if (tuple.getKeyNode().getBlockComments() != null) {
                blockComments.put(path, tuple.getKeyNode().getBlockComments());
            }
            if (tuple.getValueNode().getInLineComments() != null) {
                inlineComments.put(path, tuple.getValueNode().getInLineComments());
            }
            if (tuple.getValueNode() instanceof MappingNode) {
                readComments((MappingNode) tuple.getValueNode(), path + ".");
            }
        }
    }

    private void writeComments(MappingNode node, String prefix) {
        for (NodeTuple tuple : node.getValue()) {
            String path = prefix + ((ScalarNode) tuple.getKeyNode()).getValue();
            tuple.getKeyNode().setBlockComments(blockComments.get(path));
            if (tuple.getValueNode() instanceof ScalarNode) {
                tuple.getValueNode().setInLineComments(inlineComments.get(path));
            }
            if (tuple.getValueNode() instanceof MappingNode) {
                writeComments((MappingNode) tuple.getValueNode(), path + ".");
            }
        }
    }

    public String saveToString() {
        Yaml yaml = yaml();
        Node root = yaml.represent(map);
        if (keepComments && root instanceof MappingNode) {
            writeComments((MappingNode) root, "");
            root.setEndComments(endComments);
        }
        StringWriter writer = new StringWriter();
        yaml.serialize(root, writer);
        return map.isEmpty() ? "" : writer.toString();
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
