/*
 * Routes each intercepted call on a generated adapter. If the adapter's member-name set contains
 * the method's exact name, the call goes to the script object held in the instance field through
 * the polyglot API, and the result is converted back to a Java Object. Otherwise it falls back to
 * the superclass implementation when there is one.
 */
package kd.sdk.kingscript.proxy;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.Callable;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.FieldValue;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;

import org.graalvm.polyglot.Value;

public class ProxyDispatcher {

    @RuntimeType
    public Object intercept(
            //被拦截的方法对象
            @Origin Method method,
            //调用方法时的参数列表
            @AllArguments Object[] args,
            //用于调用被拦截方法的对象
            @SuperCall(nullIfImpossible = true) Callable<?> superCall,
            @FieldValue(ProxyConst.MEMBERS_IDENTITY) Set<String> methods,
            @FieldValue(ProxyConst.INSTANCE_IDENTITY) Object instance) throws Exception {

        // The set is matched by name only, so overloads with different parameter lists all go to
        // the same script member.
        String methodName = method.getName();
        // A null set, meaning the field was never assigned, always falls through to the superclass
        // path.
        if (null != methods && methods.contains(methodName)) {
            return Value.asValue(instance).invokeMember(methodName, args).as(Object.class);
        } else if (null != superCall) {
            // superCall is null when no superclass implementation exists, as for an abstract
            // method. Such a call reaches the exception below unless the script supplies the
            // member.
            return superCall.call();
        }
        //should not hit here
        throw new RuntimeException(methodName + " is not implement.");
    }
}
