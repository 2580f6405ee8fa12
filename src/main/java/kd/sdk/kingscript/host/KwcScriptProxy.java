/*
 * Runs one named method of a script's kwcController export, passing it the request and response
 * objects. The engine comes from the creator for the script path and is entered for both the
 * evaluation and the call, then left in a finally block; it is not closed here.
 */
package kd.sdk.kingscript.host;

import java.util.function.Function;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.ScriptValue;

public class KwcScriptProxy {
    private final static String EXPORT_IDENTIFIER = "kwcController";

    public static void execute(String scriptPath, String methodName, Object request, Object response,
        Function<String, KingScriptEngine> autoDebugEngineCreator)
        throws ScriptException {
        if (autoDebugEngineCreator == null) {
            throw new IllegalArgumentException("autoDebugEngineCreator is null");
        }
        // A null creator or a null engine fails fast with IllegalArgumentException, before enter
        // is called.
        KingScriptEngine engine = autoDebugEngineCreator.apply(scriptPath);
        if (engine == null) {
            throw new IllegalArgumentException("engine is null");
        }
        engine.enter();
        try {
            engine.evalPath(scriptPath);
            // The export is read after evalPath, so it reflects the script just evaluated.
            ScriptValue controller = engine.getBindings().getExport().getMember(EXPORT_IDENTIFIER);
            if (controller == null) {
                throw new ScriptException("export " + EXPORT_IDENTIFIER + " is not found in " + scriptPath);
            }
            ScriptValue method = controller.getMember(methodName);
            if (method == null) {
                throw new ScriptException("method " + methodName + " is not found in " + scriptPath);
            }
            // Exactly two arguments are passed and the script's return value is discarded.
            method.execute(request, response);
        }
        finally {
            engine.leave();
        }

    }
}
