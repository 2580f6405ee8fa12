/*
 * Babel plugin "collectImports". Runs in Program.enter, before the TypeScript preset drops anything, and fills
 * state.file.metadata with:
 *   imports            [{source, specifiers: [{type, imported, local}]}], import type left out
 *   importInternalPath {specifier: firstLine} of non-relative static imports, export-from and import('literal')
 *   constructorType    {className: firstLine} of $.type('literal')
 */
(function (api, options) {
    var t = api.types;

    function literalValue(node) {
        if (!node) {
            return null;
        }
        if (t.isStringLiteral(node)) {
            return node.value;
        }
        if (t.isTemplateLiteral(node) && node.expressions.length === 0 && node.quasis.length === 1) {
            return node.quasis[0].value.cooked;
        }
        return null;
    }

    function lineOf(node) {
        return node.loc ? node.loc.start.line : 0;
    }

    function put(map, key, node) {
        if (key != null && !Object.prototype.hasOwnProperty.call(map, key)) {
            map[key] = lineOf(node);
        }
    }

    function isInternal(source) {
        return source != null && source.length > 0 && source.charAt(0) !== '.' && source.charAt(0) !== '/';
    }

    function nameOf(node) {
        return t.isStringLiteral(node) ? node.value : node.name;
    }

    function isTypeCall(callee) {
        if (!t.isMemberExpression(callee) || !t.isIdentifier(callee.object, {name: '$'})) {
            return false;
        }
        return callee.computed ? literalValue(callee.property) === 'type' : t.isIdentifier(callee.property, {name: 'type'});
    }

    return {
        name: 'collectImports',
        visitor: {
            Program: {
                enter: function (path, state) {
                    var imports = [];
                    var importInternalPath = Object.create(null);
                    var constructorType = Object.create(null);

                    path.traverse({
                        ImportDeclaration: function (p) {
                            var node = p.node;
                            if (node.importKind === 'type' || node.importKind === 'typeof') {
                                return;
                            }
                            var specifiers = [];
                            node.specifiers.forEach(function (s) {
                                if (s.importKind === 'type' || s.importKind === 'typeof') {
                                    return;
                                }
                                specifiers.push({
                                    type: s.type,
                                    imported: t.isImportSpecifier(s) ? nameOf(s.imported) : null,
                                    local: s.local.name
                                });
                            });
                            // import {type A} from 'x' imports nothing at run time
                            if (node.specifiers.length > 0 && specifiers.length === 0) {
                                return;
                            }
                            imports.push({source: node.source.value, specifiers: specifiers});
                            if (isInternal(node.source.value)) {
                                put(importInternalPath, node.source.value, node);
                            }
                        },
                        'ExportNamedDeclaration|ExportAllDeclaration': function (p) {
                            var node = p.node;
                            if (node.source && node.exportKind !== 'type' && isInternal(node.source.value)) {
                                put(importInternalPath, node.source.value, node);
                            }
                        },
                        CallExpression: function (p) {
                            var node = p.node;
                            if (t.isImport(node.callee)) {
                                var source = literalValue(node.arguments[0]);
                                if (isInternal(source)) {
                                    put(importInternalPath, source, node);
                                }
                            } else if (isTypeCall(node.callee)) {
                                put(constructorType, literalValue(node.arguments[0]), node);
                            }
                        }
                    });

                    state.file.metadata.imports = imports;
                    state.file.metadata.importInternalPath = importInternalPath;
                    state.file.metadata.constructorType = constructorType;
                }
            }
        }
    };
})
