/*
 * Engine globals (GlobalObject.getGlobalMembers()). Runs once per engine as a plain script after
 * GlobalObject.setupInterop ($ is the route to Java). Every class used here is looked up once, now.
 */
(function (global) {
    'use strict';

    var JavaDate = $.type('java.util.Date');
    var ScriptDate = $.type('kd.sdk.kingscript.types.builtins.ScriptDate');
    var KSUnitTestContext = $.type('kd.sdk.kingscript.test.KSUnitTestContext');
    var ProxyFactory = $.type('kd.sdk.kingscript.proxy.ProxyFactory');
    var ProxyUtil = $.type('kd.sdk.kingscript.proxy.ProxyUtil');
    var GenericMethodResolver = $.type('kd.sdk.kingscript.util.GenericMethodResolver');
    var ArrayList = $.type('java.util.ArrayList');
    var HashSet = $.type('java.util.HashSet');
    var ReflectArray = $.type('java.lang.reflect.Array');
    var ObjectArray = $.type('java.lang.Object[]');
    var InvocationTargetException = $.type('java.lang.reflect.InvocationTargetException');

    // Must equal Types.SUPER_ADAPTER_KEY.
    var ADAPTER_KEY = '$$adapter';
    var SUPER_PREFIX = 'super$';

    function define(target, name, value) {
        Object.defineProperty(target, name, {value: value, writable: false, configurable: false, enumerable: false});
    }

    // ---- $$Interceptor: created by the trans_interceptor plugin in every named function
    define(global, '$$Interceptor', $.type('kd.sdk.kingscript.interceptor.Interceptor'));

    // ---- __cov__: line hits of the coverage plugin
    define(global, '__cov__', Object.freeze({
        rd: function (filename, position) {
            KSUnitTestContext.rd(filename, position);
        },
        init: function (filename, totalLines) {
            KSUnitTestContext.init(filename, totalLines);
        }
    }));

    // ---- Date over ScriptDate (instances are host proxies)
    function toInt(v) {
        var n = Math.trunc(Number(v));
        if (!isFinite(n)) {
            throw new RangeError('Invalid time value');
        }
        return n;
    }

    function orDefault(v, def) {
        return v === undefined ? def : toInt(v);
    }

    function Date(year, monthIndex, day, hours, minutes, seconds, ms) {
        if (!new.target) {
            return new ScriptDate().toString();
        }
        var n = arguments.length;
        if (n === 0) {
            return new ScriptDate();
        }
        if (n === 1) {
            var v = year;
            if (typeof v === 'string') {
                return new ScriptDate(v);
            }
            if (v instanceof JavaDate) {
                return new ScriptDate(v);
            }
            if (v != null && typeof v === 'object' && typeof v.getTime === 'function') {
                return new ScriptDate(toInt(v.getTime()));
            }
            return new ScriptDate(toInt(v));
        }
        return new ScriptDate(toInt(year), toInt(monthIndex), orDefault(day, 1),
            orDefault(hours, 0), orDefault(minutes, 0), orDefault(seconds, 0), orDefault(ms, 0));
    }
    define(Date, 'now', function now() {
        return ScriptDate.now();
    });
    define(Date, 'parse', function parse(s) {
        return ScriptDate.parse(String(s));
    });
    define(Date, 'UTC', function UTC(year, monthIndex, day, hours, minutes, seconds, ms) {
        return ScriptDate.UTC(toInt(year), orDefault(monthIndex, 0), orDefault(day, 1),
            orDefault(hours, 0), orDefault(minutes, 0), orDefault(seconds, 0), orDefault(ms, 0));
    });
    define(global, 'Date', Object.freeze(Date));

    // ---- Java number types
    define(global, 'Long', $.type('java.lang.Long'));
    define(global, 'BigDecimal', $.type('java.math.BigDecimal'));

    // ---- newArray('java.lang.String', 3), newArray('int', 3) or newArray($.type(...), 3)
    function toClass(type) {
        // A type from $.type has a "class" member; a java.lang.Class has none.
        var cls = type.class;
        return cls !== undefined ? cls : type;
    }

    var primitives = Object.create(null);
    ['boolean', 'byte', 'char', 'short', 'int', 'long', 'float', 'double'].forEach(function (name) {
        primitives[name] = $.type(name);
    });

    define(global, 'newArray', function newArray(type, length) {
        var cls = toClass(typeof type === 'string' ? (primitives[type] || $.type(type)) : type);
        return ReflectArray.newInstance(cls, toInt(length));
    });

    // ---- Super(javaClass, interfaces?): JS base class with a Java adapter companion
    function ownMethodNames(obj, baseProto) {
        var names = new HashSet();
        for (var p = Object.getPrototypeOf(obj); p !== null && p !== baseProto; p = Object.getPrototypeOf(p)) {
            var keys = Object.getOwnPropertyNames(p);
            for (var i = 0; i < keys.length; i++) {
                var d = Object.getOwnPropertyDescriptor(p, keys[i]);
                if (keys[i] !== 'constructor' && typeof d.value === 'function') {
                    names.add(keys[i]);
                }
            }
        }
        return names;
    }

    function isOverloadError(e) {
        return e instanceof TypeError && /overload/i.test(String(e.message));
    }

    function invokeSuper(adapterClass, adapter, superName, args) {
        try {
            return adapter[superName](...args);
        } catch (e) {
            if (!isOverloadError(e)) {
                throw e;
            }
        }
        // GraalJS cannot pick the overload: resolve it from the argument values.
        var javaArgs = $.to(args, ObjectArray);
        var method = GenericMethodResolver.findBestMethod(adapterClass, superName, javaArgs);
        if (method == null) {
            throw new TypeError('No applicable overload of ' + superName);
        }
        try {
            return method.invoke(adapter, javaArgs);
        } catch (e) {
            if (e instanceof InvocationTargetException) {
                throw e.getCause();
            }
            throw e;
        }
    }

    function forwarder(adapterClass, name) {
        var superName = SUPER_PREFIX + name;
        // Method syntax: named after the Java method and not constructible.
        return ({
            [name](...args) {
                return invokeSuper(adapterClass, this[ADAPTER_KEY], superName, args);
            }
        })[name];
    }

    function Super(javaClass, interfaces) {
        var superClass = javaClass == null ? null : toClass(javaClass);
        var its = new ArrayList();
        if (superClass != null && superClass.isInterface()) {
            its.add(superClass);
            superClass = null;
        }
        if (interfaces != null) {
            var list = interfaces.length === undefined ? [interfaces] : interfaces;
            for (var i = 0; i < list.length; i++) {
                its.add(toClass(list[i]));
            }
        }
        var adapterClass = ProxyFactory.createProxy(superClass, its);
        // Java.type cannot see the adapter's class loader; "static" gives its constructible side.
        var Adapter = adapterClass.static;

        class Base {
            constructor(...args) {
                var adapter = new Adapter(...args);
                define(this, ADAPTER_KEY, adapter);
                adapter.$$setMembers(ownMethodNames(this, Base.prototype));
                adapter.$$setInstance(this);
            }
        }

        var names = ProxyUtil.getMethodKeys(superClass).toArray();
        for (var j = 0; j < names.length; j++) {
            Object.defineProperty(Base.prototype, names[j], {
                value: forwarder(adapterClass, names[j]), writable: true, configurable: true, enumerable: false
            });
        }
        return Base;
    }
    define(global, 'Super', Super);
})(globalThis);
