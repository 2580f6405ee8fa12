/*
 * Reads the plugin script text once, in the constructor, so a missing or unreadable script fails
 * when the plugin is created rather than when Babel first runs.
 */
package kd.sdk.kingscript.transpiler.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import kd.sdk.kingscript.util.FileUtil;

/**
 * A Babel plugin script: one JS expression evaluating to a plugin factory (api, options) -> {name, visitor},
 * registered in Babel under getName().
 */
public abstract class AbstractBabelPlugin {

    private final String name;
    private final String script;

    protected AbstractBabelPlugin(String name, URL script) {
        // A null URL fails here with the plugin's name, before openStream is reached.
        if (script == null) {
            throw new IllegalStateException("Script of babel plugin '" + name + "' not found");
        }
        this.name = name;
        // try-with-resources closes the stream. The IOException is rethrown unchecked, so subclass
        // constructors need no throws clause.
        try (InputStream is = script.openStream()) {
            this.script = FileUtil.readString(is);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read script of babel plugin '" + name + "': " + script, e);
        }
    }

    public String getName() {
        return name;
    }

    public String getScript() {
        return script;
    }
}
