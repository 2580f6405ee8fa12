/*
 * Callback contract for the interception phases. Every method is a default no-op, so
 * implementations override only the phases they use.
 */
package kd.sdk.kingscript.interceptor;

public interface Handler {
    default void before(Context context){
    }

    default void  check(Context context,int startLine){
    }

    default void error(Context context,Throwable e){
    }

    default void after(Context context){
    }
}
