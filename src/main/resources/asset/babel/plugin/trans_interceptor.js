/*
 * Babel plugin "trans_interceptor", options {scriptPath}. Runs in Program.exit (type syntax is gone by then).
 * Every named function and method (FunctionDeclaration, named FunctionExpression, ClassMethod incl. constructors,
 * ObjectMethod; not arrows, getters/setters, generators or async functions) becomes:
 *   const _interceptor = new $$Interceptor(scriptPath, "Class.method", [...arguments]);
 *   _interceptor.before();
 *   try { <body> } catch (_e) { if (_e != null) _interceptor.error(_e); throw _e; } finally { _interceptor.after(); }
 * and every loop inside such a body starts with _interceptor.check(<loop line in the source>).
 */
(function (api, options) {
    var t = api.types;
    var WRAPPED = '__ksIntercepted';

    function keyName(node) {
        if (node.computed) {
            return t.isStringLiteral(node.key) || t.isNumericLiteral(node.key) ? String(node.key.value) : null;
        }
        if (t.isIdentifier(node.key)) {
            return node.key.name;
        }
        return t.isStringLiteral(node.key) || t.isNumericLiteral(node.key) ? String(node.key.value) : null;
    }

    function className(classPath) {
        if (classPath.node.id) {
            return classPath.node.id.name;
        }
        var parent = classPath.parent;
        if (t.isVariableDeclarator(parent) && t.isIdentifier(parent.id)) {
            return parent.id.name;
        }
        return null;
    }

    /** The name the interceptor reports, or null when the function is not wrapped. */
    function methodName(p) {
        var node = p.node;
        if (node[WRAPPED] || node.async || node.generator || !t.isBlockStatement(node.body)) {
            return null;
        }
        if (p.isFunctionDeclaration() || p.isFunctionExpression()) {
            return node.id ? node.id.name : null;
        }
        if (p.isClassMethod()) {
            if (node.kind !== 'method' && node.kind !== 'constructor') {
                return null;
            }
            var name = node.kind === 'constructor' ? 'constructor' : keyName(node);
            if (name == null) {
                return null;
            }
            var cls = className(p.parentPath.parentPath);
            return cls ? cls + '.' + name : name;
        }
        if (p.isObjectMethod()) {
            return node.kind === 'method' ? keyName(node) : null;
        }
        return null;
    }

    function call(id, method, args) {
        return t.expressionStatement(t.callExpression(t.memberExpression(t.cloneNode(id), t.identifier(method)), args));
    }

    var loopVisitor = {
        Function: function (p) {
            // a function wrapped on its own checks its loops itself
            if (methodName(p) != null) {
                p.skip();
            }
        },
        Loop: function (p) {
            var node = p.node;
            if (!node.loc) {
                return;
            }
            var check = call(this.id, 'check', [t.numericLiteral(node.loc.start.line)]);
            if (t.isBlockStatement(node.body)) {
                node.body.body.unshift(check);
            } else {
                node.body = t.blockStatement([check, node.body]);
            }
        }
    };

    function wrap(p, name) {
        var node = p.node;
        var body = node.body;
        var id = p.scope.generateUidIdentifier('interceptor');
        var err = p.scope.generateUidIdentifier('e');
        p.get('body').traverse(loopVisitor, {id: id});

        var scriptPath = options.scriptPath == null ? t.nullLiteral() : t.stringLiteral(String(options.scriptPath));
        var create = t.variableDeclaration('const', [t.variableDeclarator(id,
            t.newExpression(t.identifier('$$Interceptor'), [scriptPath, t.stringLiteral(name),
                t.arrayExpression([t.spreadElement(t.identifier('arguments'))])]))]);
        var handler = t.catchClause(t.cloneNode(err), t.blockStatement([
            t.ifStatement(t.binaryExpression('!=', t.cloneNode(err), t.nullLiteral()),
                call(id, 'error', [t.cloneNode(err)])),
            t.throwStatement(t.cloneNode(err))
        ]));
        var tryStatement = t.tryStatement(t.blockStatement(body.body), handler, t.blockStatement([call(id, 'after', [])]));

        node.body = t.blockStatement([create, call(id, 'before', []), tryStatement], body.directives);
        node[WRAPPED] = true;
    }

    return {
        name: 'trans_interceptor',
        visitor: {
            Program: {
                exit: function (path) {
                    path.traverse({
                        Function: function (p) {
                            var name = methodName(p);
                            if (name != null) {
                                wrap(p, name);
                            }
                        }
                    });
                }
            }
        }
    };
})
