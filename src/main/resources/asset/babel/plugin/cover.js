/*
 * Babel plugin "coverage", options {filename}. Runs in Program.exit, after trans_interceptor:
 *   __cov__.rd(filename, "line:column") before every original statement of a statement list (unbraced if/loop
 *   bodies are braced first), and __cov__.init(filename, <distinct instrumented lines>) as the first statement.
 * Left out: nodes without a source location (inserted ones), type-only declarations, imports, export-from and
 * function/class declarations.
 */
(function (api, options) {
    var t = api.types;
    var INSERTED = '__ksCoverage';

    function cov(method, args) {
        var stmt = t.expressionStatement(t.callExpression(
            t.memberExpression(t.identifier('__cov__'), t.identifier(method)), args));
        stmt[INSERTED] = true;
        return stmt;
    }

    function isDeclarationOnly(node) {
        if (t.isExportNamedDeclaration(node) || t.isExportDefaultDeclaration(node)) {
            if (node.source || node.exportKind === 'type') {
                return true;
            }
            node = node.declaration;
            if (!node) {
                return false;
            }
        }
        return t.isImportDeclaration(node) || t.isExportAllDeclaration(node)
            || t.isFunctionDeclaration(node) || t.isClassDeclaration(node)
            || node.type.indexOf('TS') === 0 || node.declare === true;
    }

    function brace(node, key) {
        var body = node[key];
        if (body && !t.isBlockStatement(body)) {
            node[key] = t.blockStatement([body]);
        }
    }

    return {
        name: 'coverage',
        visitor: {
            Program: {
                exit: function (path) {
                    var filename = String(options.filename);
                    var lines = Object.create(null);
                    var count = 0;

                    function instrument(statements) {
                        var out = [];
                        statements.forEach(function (stmt) {
                            if (stmt.loc && !stmt[INSERTED] && !isDeclarationOnly(stmt)) {
                                var line = stmt.loc.start.line;
                                if (!lines[line]) {
                                    lines[line] = true;
                                    count++;
                                }
                                out.push(cov('rd', [t.stringLiteral(filename), t.stringLiteral(line + ':' + stmt.loc.start.column)]));
                            }
                            out.push(stmt);
                        });
                        return out;
                    }

                    path.node.body = instrument(path.node.body);
                    path.traverse({
                        IfStatement: function (p) {
                            if (!p.node.loc) {
                                return;
                            }
                            brace(p.node, 'consequent');
                            if (!t.isIfStatement(p.node.alternate)) {
                                brace(p.node, 'alternate');
                            }
                        },
                        Loop: function (p) {
                            if (p.node.loc) {
                                brace(p.node, 'body');
                            }
                        },
                        'BlockStatement|StaticBlock': function (p) {
                            p.node.body = instrument(p.node.body);
                        },
                        SwitchCase: function (p) {
                            p.node.consequent = instrument(p.node.consequent);
                        }
                    });
                    path.node.body.unshift(cov('init', [t.stringLiteral(filename), t.numericLiteral(count)]));
                }
            }
        }
    };
})
