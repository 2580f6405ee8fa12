/*
 * Creates one engine in a try-with-resources block so it is closed even if an eval throws,
 * evaluates a TypeScript and a JavaScript module, and prints their exports, copied into ordered
 * maps, along with a transpile.
 */
import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.kingscript.engine.KingScriptEngine;

/**
 * Creates an engine, evaluates TypeScript and JavaScript, prints a transpile, closes the engine.
 * Run from the project root: mvn -B -q test-compile exec:exec
 */
public class Example {

	public static void main(String[] args) {
		try (KingScriptEngine engine = KingScriptEngine.create()) {
			System.out.println("TypeScript exports: " + new LinkedHashMap<>((Map<?, ?>) engine.eval("export const r: number = 40 + 2;")));
			System.out.println("JavaScript exports: " + new LinkedHashMap<>((Map<?, ?>) engine.evalJavaScript("export const s = 'a' + 'b';")));
			System.out.println("ts2js: " + engine.ts2js("const a: number = 1; export {a};"));
		}
	}
}
