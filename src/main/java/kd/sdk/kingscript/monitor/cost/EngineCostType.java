/*
 * The engine operations whose name() strings serve as cost types.
 */
package kd.sdk.kingscript.monitor.cost;

/**
 * Cost types of the engine, used through name().
 */
public enum EngineCostType {
    engine_init,
    engine_eval,
    engine_load_script,
    transpiler_trans
}
