/*
 * The GraphQL engine: answers GraphQL queries over the REST enabled tables and views of a schema.
 *
 * Defines the global gqlEngine with two functions:
 *   getSchemaDefinition(metadata, connection) gives {"schema": "<schema definition language>"};
 *   executeQuery(body, connection, metadata, ignoreValidation, validator, maxDepth, introspection)
 *     runs the query of a request body ({"query": ..., "variables": ...}) and gives a thenable whose
 *     then() receives the JSON response text and whose catch() receives a Java Throwable.
 *
 * The metadata is the JSON the web service schema writes: TABLES maps each object name to its
 * columns (columnName, columnType, scale, isNullable, isPK), RELATIONSHIPS lists the foreign keys
 * (objectName.columnName[] referencing relationObjectName.relationColumnName[]).
 *
 * Each table is a field of the Query type named in lower case, with its columns as fields (lower
 * case) and, for every relationship, a field listing the related rows: on EMP, for EMP.DEPTNO
 * referencing DEPT.DEPTNO, the field dept_deptno; on DEPT, the field emp_deptno. A table field
 * takes the arguments where ({column: {eq, neq, gt, gte, lt, lte, like, in, isNull}}), sort
 * ([{column: "ASC" | "DESC"}]), limit and offset. Values are bound as statement parameters.
 *
 * Written for any ECMAScript 5 engine with Java access (Java.type).
 */
(function (root, factory) {
    root.gqlEngine = factory();
}(this, function () {
    'use strict';

    /* ------------------------------------------------------------------ errors */

    function GraphQLError(message) {
        this.message = message;
    }

    function fail(message) {
        throw new GraphQLError(message);
    }

    /* ------------------------------------------------------------------ lexer */

    var PUNCTUATORS = '!$():=@[]{}|';

    function lex(text) {
        var tokens = [];
        var i = 0;
        var n = text.length;
        while (i < n) {
            var c = text.charAt(i);
            if (c === ' ' || c === '\t' || c === '\n' || c === '\r' || c === ',' || c === '\ufeff') {
                i++;
            } else if (c === '#') {
                while (i < n && text.charAt(i) !== '\n' && text.charAt(i) !== '\r') {
                    i++;
                }
            } else if (c === '.' && text.substr(i, 3) === '...') {
                tokens.push({ kind: 'spread', value: '...' });
                i += 3;
            } else if (PUNCTUATORS.indexOf(c) >= 0) {
                tokens.push({ kind: 'punct', value: c });
                i++;
            } else if (/[A-Za-z_]/.test(c)) {
                var start = i;
                while (i < n && /[A-Za-z0-9_]/.test(text.charAt(i))) {
                    i++;
                }
                tokens.push({ kind: 'name', value: text.substring(start, i) });
            } else if (/[-0-9]/.test(c)) {
                var m = /^-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?/.exec(text.substring(i));
                if (!m) {
                    fail('Syntax error: invalid number at ' + i);
                }
                tokens.push({ kind: m[2] || m[3] ? 'float' : 'int', value: m[0] });
                i += m[0].length;
            } else if (c === '"') {
                if (text.substr(i, 3) === '"""') {
                    var end = text.indexOf('"""', i + 3);
                    if (end < 0) {
                        fail('Syntax error: unterminated string');
                    }
                    tokens.push({ kind: 'string', value: text.substring(i + 3, end) });
                    i = end + 3;
                } else {
                    var value = '';
                    i++;
                    while (true) {
                        if (i >= n || text.charAt(i) === '\n') {
                            fail('Syntax error: unterminated string');
                        }
                        var ch = text.charAt(i);
                        if (ch === '"') {
                            i++;
                            break;
                        }
                        if (ch === '\\') {
                            var esc = text.charAt(i + 1);
                            if (esc === 'u') {
                                value += String.fromCharCode(parseInt(text.substr(i + 2, 4), 16));
                                i += 6;
                                continue;
                            }
                            value += { 'n': '\n', 't': '\t', 'r': '\r', 'b': '\b', 'f': '\f' }[esc] || esc;
                            i += 2;
                            continue;
                        }
                        value += ch;
                        i++;
                    }
                    tokens.push({ kind: 'string', value: value });
                }
            } else {
                fail('Syntax error: unexpected character "' + c + '" at ' + i);
            }
        }
        tokens.push({ kind: 'eof', value: '' });
        return tokens;
    }

    /* ------------------------------------------------------------------ parser */

    function Parser(text) {
        this.tokens = lex(text);
        this.pos = 0;
    }

    Parser.prototype.peek = function () {
        return this.tokens[this.pos];
    };

    Parser.prototype.next = function () {
        return this.tokens[this.pos++];
    };

    Parser.prototype.isPunct = function (value) {
        var t = this.peek();
        return t.kind === 'punct' && t.value === value;
    };

    Parser.prototype.expectPunct = function (value) {
        var t = this.next();
        if (t.kind !== 'punct' || t.value !== value) {
            fail('Syntax error: expected "' + value + '" but found "' + t.value + '"');
        }
    };

    Parser.prototype.expectName = function () {
        var t = this.next();
        if (t.kind !== 'name') {
            fail('Syntax error: expected a name but found "' + t.value + '"');
        }
        return t.value;
    };

    Parser.prototype.document = function () {
        var doc = { operations: [], fragments: {} };
        while (this.peek().kind !== 'eof') {
            var t = this.peek();
            if (t.kind === 'punct' && t.value === '{') {
                doc.operations.push({ operation: 'query', name: null, variables: [], selectionSet: this.selectionSet() });
            } else if (t.kind === 'name' && (t.value === 'query' || t.value === 'mutation' || t.value === 'subscription')) {
                this.next();
                var op = { operation: t.value, name: null, variables: [] };
                if (this.peek().kind === 'name') {
                    op.name = this.next().value;
                }
                if (this.isPunct('(')) {
                    op.variables = this.variableDefinitions();
                }
                this.directives();
                op.selectionSet = this.selectionSet();
                doc.operations.push(op);
            } else if (t.kind === 'name' && t.value === 'fragment') {
                this.next();
                var name = this.expectName();
                if (this.expectName() !== 'on') {
                    fail('Syntax error: expected "on" in fragment ' + name);
                }
                var typeCondition = this.expectName();
                this.directives();
                doc.fragments[name] = { name: name, typeCondition: typeCondition, selectionSet: this.selectionSet() };
            } else {
                fail('Syntax error: unexpected "' + t.value + '"');
            }
        }
        return doc;
    };

    Parser.prototype.variableDefinitions = function () {
        var list = [];
        this.expectPunct('(');
        while (!this.isPunct(')')) {
            this.expectPunct('$');
            var name = this.expectName();
            this.expectPunct(':');
            this.type();
            var def = { name: name };
            if (this.isPunct('=')) {
                this.next();
                def.defaultValue = this.value(true);
            }
            list.push(def);
        }
        this.expectPunct(')');
        return list;
    };

    Parser.prototype.type = function () {
        if (this.isPunct('[')) {
            this.next();
            this.type();
            this.expectPunct(']');
        } else {
            this.expectName();
        }
        if (this.isPunct('!')) {
            this.next();
        }
    };

    Parser.prototype.directives = function () {
        while (this.isPunct('@')) {
            this.next();
            this.expectName();
            if (this.isPunct('(')) {
                this.arguments();
            }
        }
    };

    Parser.prototype.selectionSet = function () {
        var selections = [];
        this.expectPunct('{');
        while (!this.isPunct('}')) {
            if (this.peek().kind === 'eof') {
                fail('Syntax error: unterminated selection set');
            }
            if (this.peek().kind === 'spread') {
                this.next();
                if (this.peek().kind === 'name' && this.peek().value !== 'on') {
                    selections.push({ kind: 'spread', name: this.next().value });
                    this.directives();
                } else {
                    if (this.peek().kind === 'name') {
                        this.next();
                        this.expectName();
                    }
                    this.directives();
                    selections.push({ kind: 'inline', selectionSet: this.selectionSet() });
                }
                continue;
            }
            var name = this.expectName();
            var field = { kind: 'field', alias: name, name: name, args: {}, selectionSet: null };
            if (this.isPunct(':')) {
                this.next();
                field.name = this.expectName();
            }
            if (this.isPunct('(')) {
                field.args = this.arguments();
            }
            this.directives();
            if (this.isPunct('{')) {
                field.selectionSet = this.selectionSet();
            }
            selections.push(field);
        }
        this.expectPunct('}');
        return selections;
    };

    Parser.prototype.arguments = function () {
        var args = {};
        this.expectPunct('(');
        while (!this.isPunct(')')) {
            var name = this.expectName();
            this.expectPunct(':');
            args[name] = this.value(false);
        }
        this.expectPunct(')');
        return args;
    };

    Parser.prototype.value = function (isConst) {
        var t = this.next();
        if (t.kind === 'punct' && t.value === '$' && !isConst) {
            return { kind: 'variable', name: this.expectName() };
        }
        if (t.kind === 'int') {
            return { kind: 'const', value: parseInt(t.value, 10) };
        }
        if (t.kind === 'float') {
            return { kind: 'const', value: parseFloat(t.value) };
        }
        if (t.kind === 'string') {
            return { kind: 'const', value: t.value };
        }
        if (t.kind === 'name') {
            if (t.value === 'true' || t.value === 'false') {
                return { kind: 'const', value: t.value === 'true' };
            }
            if (t.value === 'null') {
                return { kind: 'const', value: null };
            }
            return { kind: 'const', value: t.value };
        }
        if (t.kind === 'punct' && t.value === '[') {
            var items = [];
            while (!this.isPunct(']')) {
                items.push(this.value(isConst));
            }
            this.next();
            return { kind: 'list', items: items };
        }
        if (t.kind === 'punct' && t.value === '{') {
            var fields = {};
            while (!this.isPunct('}')) {
                var name = this.expectName();
                this.expectPunct(':');
                fields[name] = this.value(isConst);
            }
            this.next();
            return { kind: 'object', fields: fields };
        }
        fail('Syntax error: unexpected "' + t.value + '" in a value');
    };

    function valueOf(node, variables) {
        if (node.kind === 'variable') {
            return variables.hasOwnProperty(node.name) ? variables[node.name] : null;
        }
        if (node.kind === 'list') {
            return node.items.map(function (item) {
                return valueOf(item, variables);
            });
        }
        if (node.kind === 'object') {
            var object = {};
            Object.keys(node.fields).forEach(function (key) {
                object[key] = valueOf(node.fields[key], variables);
            });
            return object;
        }
        return node.value;
    }

    /* ------------------------------------------------------------------ schema */

    var INT_TYPES = ['INTEGER', 'INT', 'SMALLINT', 'BIGINT'];
    var FLOAT_TYPES = ['NUMBER', 'NUMERIC', 'DECIMAL', 'FLOAT', 'REAL', 'DOUBLE', 'BINARY_FLOAT', 'BINARY_DOUBLE', 'DOUBLE PRECISION'];

    function scalarOf(column) {
        var type = String(column.columnType || '').toUpperCase().replace(/\(.*\)/, '').trim();
        if (INT_TYPES.indexOf(type) >= 0 || (FLOAT_TYPES.indexOf(type) >= 0 && String(column.scale) === '0')) {
            return 'Int';
        }
        if (FLOAT_TYPES.indexOf(type) >= 0) {
            return 'Float';
        }
        if (type === 'BOOLEAN') {
            return 'Boolean';
        }
        return 'String';
    }

    function lower(name) {
        return String(name).toLowerCase();
    }

    function Model(metadataText) {
        var metadata = typeof metadataText === 'string' ? JSON.parse(metadataText) : JSON.parse(String(metadataText));
        var tables = metadata.TABLES || {};
        var self = this;
        this.tables = {};
        this.byField = {};
        Object.keys(tables).forEach(function (name) {
            var table = { name: name, field: lower(name), columns: {}, columnList: [], relations: {} };
            tables[name].forEach(function (column) {
                var entry = {
                    name: column.columnName,
                    field: lower(column.columnName),
                    type: column.columnType,
                    scalar: scalarOf(column),
                    nullable: String(column.isNullable) !== '0',
                    pk: String(column.isPK) === '1'
                };
                table.columns[entry.field] = entry;
                table.columnList.push(entry);
            });
            self.tables[name] = table;
            self.byField[table.field] = table;
        });
        (metadata.RELATIONSHIPS || []).forEach(function (relation) {
            var from = self.tables[relation.objectName] || self.tables[String(relation.objectName).toUpperCase()];
            var to = self.tables[relation.relationObjectName] || self.tables[String(relation.relationObjectName).toUpperCase()];
            if (!from || !to) {
                return;
            }
            var keys = relation.columnName.map(lower).join('_');
            from.relations[lower(to.name) + '_' + keys] = { target: to, columns: relation.columnName, targetColumns: relation.relationColumnName };
            to.relations[lower(from.name) + '_' + keys] = { target: from, columns: relation.relationColumnName, targetColumns: relation.columnName };
        });
    }

    Model.prototype.definition = function () {
        var self = this;
        var lines = [];
        var names = Object.keys(this.tables).sort();
        lines.push('type Query {');
        names.forEach(function (name) {
            lines.push('  ' + self.tables[name].field + '(where: JSON, sort: JSON, limit: Int, offset: Int): [' + name + ']');
        });
        lines.push('}');
        names.forEach(function (name) {
            var table = self.tables[name];
            lines.push('');
            lines.push('type ' + name + ' {');
            table.columnList.forEach(function (column) {
                lines.push('  ' + column.field + ': ' + column.scalar + (column.nullable ? '' : '!'));
            });
            Object.keys(table.relations).sort().forEach(function (field) {
                lines.push('  ' + field + '(where: JSON, sort: JSON, limit: Int, offset: Int): [' + table.relations[field].target.name + ']');
            });
            lines.push('}');
        });
        lines.push('');
        lines.push('scalar JSON');
        return lines.join('\n');
    };

    /* ------------------------------------------------------------------ introspection */

    function named(kind, name, ofType) {
        return { kind: kind, name: name || null, ofType: ofType || null };
    }

    Model.prototype.introspection = function () {
        var self = this;
        var types = [];
        var tableArgs = [
            { name: 'where', type: named('SCALAR', 'JSON') },
            { name: 'sort', type: named('SCALAR', 'JSON') },
            { name: 'limit', type: named('SCALAR', 'Int') },
            { name: 'offset', type: named('SCALAR', 'Int') }
        ];
        var queryFields = [];
        Object.keys(this.tables).sort().forEach(function (name) {
            var table = self.tables[name];
            queryFields.push({ name: table.field, args: tableArgs, type: named('LIST', null, named('OBJECT', name)) });
            var fields = table.columnList.map(function (column) {
                var type = named('SCALAR', column.scalar);
                return { name: column.field, args: [], type: column.nullable ? type : named('NON_NULL', null, type) };
            });
            Object.keys(table.relations).sort().forEach(function (field) {
                fields.push({ name: field, args: tableArgs, type: named('LIST', null, named('OBJECT', table.relations[field].target.name)) });
            });
            types.push({ kind: 'OBJECT', name: name, fields: fields, description: null });
        });
        types.unshift({ kind: 'OBJECT', name: 'Query', fields: queryFields, description: null });
        ['Int', 'Float', 'String', 'Boolean', 'JSON'].forEach(function (scalar) {
            types.push({ kind: 'SCALAR', name: scalar, fields: null, description: null });
        });
        return {
            queryType: { name: 'Query' },
            mutationType: null,
            subscriptionType: null,
            types: types,
            directives: []
        };
    };

    /* ------------------------------------------------------------------ execution */

    var Types = Java.type('java.sql.Types');
    var Base64 = Java.type('java.util.Base64');
    var OPERATORS = { eq: '=', neq: '<>', gt: '>', gte: '>=', lt: '<', lte: '<=', like: 'LIKE' };

    function quote(identifier) {
        return '"' + String(identifier).replace(/"/g, '""') + '"';
    }

    function Executor(model, connection, variables, fragments, validator, ignoreValidation, introspection) {
        this.model = model;
        this.connection = connection;
        this.variables = variables || {};
        this.fragments = fragments;
        this.validator = validator;
        this.ignoreValidation = ignoreValidation;
        this.introspection = introspection;
        this.schema = connection.getSchemaName();
    }

    /**
     * The fields of a selection set with fragments spread in place.
     */
    Executor.prototype.fields = function (selectionSet) {
        var self = this;
        var result = [];
        selectionSet.forEach(function (selection) {
            if (selection.kind === 'field') {
                result.push(selection);
            } else if (selection.kind === 'inline') {
                result = result.concat(self.fields(selection.selectionSet));
            } else {
                var fragment = self.fragments[selection.name];
                if (!fragment) {
                    fail('Unknown fragment ' + selection.name);
                }
                result = result.concat(self.fields(fragment.selectionSet));
            }
        });
        return result;
    };

    Executor.prototype.depth = function (selectionSet) {
        var self = this;
        var deepest = 0;
        this.fields(selectionSet).forEach(function (field) {
            if (field.selectionSet) {
                deepest = Math.max(deepest, 1 + self.depth(field.selectionSet));
            }
        });
        return deepest;
    };

    /**
     * Records in the validator the tables, columns and relationships the query names but the
     * metadata lacks.
     */
    Executor.prototype.validate = function (table, selectionSet) {
        var self = this;
        this.fields(selectionSet).forEach(function (field) {
            if (field.name === '__typename') {
                return;
            }
            if (!table) {
                if (field.name === '__schema' || field.name === '__type') {
                    return;
                }
                var target = self.model.byField[field.name];
                if (!target) {
                    self.validator.addMissingEnabledObject(field.name.toUpperCase());
                } else if (field.selectionSet) {
                    self.validate(target, field.selectionSet);
                }
                return;
            }
            if (table.relations[field.name]) {
                if (field.selectionSet) {
                    self.validate(table.relations[field.name].target, field.selectionSet);
                }
            } else if (!table.columns[field.name]) {
                if (field.selectionSet) {
                    self.validator.addMissingRelationToEnabledObject(table.name, field.name);
                } else {
                    self.validator.addMissingColumnToEnabledObject(table.name, field.name.toUpperCase());
                }
            }
        });
    };

    Executor.prototype.root = function (selectionSet) {
        var self = this;
        var data = {};
        this.fields(selectionSet).forEach(function (field) {
            if (field.name === '__typename') {
                data[field.alias] = 'Query';
            } else if (field.name === '__schema' || field.name === '__type') {
                if (!self.introspection) {
                    fail('Introspection is not allowed for this request');
                }
                var schema = self.model.introspection();
                if (field.name === '__schema') {
                    data[field.alias] = self.select(schema, field.selectionSet);
                } else {
                    var typeName = valueOf(field.args.name || { kind: 'const', value: null }, self.variables);
                    var type = null;
                    schema.types.forEach(function (t) {
                        if (t.name === typeName) {
                            type = t;
                        }
                    });
                    data[field.alias] = type === null ? null : self.select(type, field.selectionSet);
                }
            } else {
                var table = self.model.byField[field.name];
                if (!table) {
                    fail('Unknown field ' + field.name + ' of type Query');
                }
                data[field.alias] = self.rows(table, field, [], []);
            }
        });
        return data;
    };

    /**
     * Selects fields of plain objects (the introspection data).
     */
    Executor.prototype.select = function (object, selectionSet) {
        var self = this;
        if (object === null || object === undefined) {
            return null;
        }
        if (Object.prototype.toString.call(object) === '[object Array]') {
            return object.map(function (item) {
                return self.select(item, selectionSet);
            });
        }
        if (!selectionSet) {
            return object;
        }
        var result = {};
        this.fields(selectionSet).forEach(function (field) {
            if (field.name === '__typename') {
                result[field.alias] = object.kind ? '__Type' : '__Schema';
                return;
            }
            var value = object.hasOwnProperty(field.name) ? object[field.name] : null;
            result[field.alias] = typeof value === 'object' ? self.select(value, field.selectionSet) : value;
        });
        return result;
    };

    /**
     * The rows of a table for a field: those whose key columns equal the given values (for a
     * relationship), filtered, sorted and paged by the field's arguments.
     */
    Executor.prototype.rows = function (table, field, keyColumns, keyValues) {
        var self = this;
        if (!field.selectionSet) {
            fail('Field ' + field.alias + ' of type [' + table.name + '] must have a selection of subfields');
        }
        var fields = this.fields(field.selectionSet);
        var columns = [];
        function need(name) {
            if (columns.indexOf(name) < 0) {
                columns.push(name);
            }
        }
        fields.forEach(function (f) {
            if (table.columns[f.name]) {
                need(table.columns[f.name].name);
            } else if (table.relations[f.name]) {
                table.relations[f.name].columns.forEach(need);
            } else if (f.name !== '__typename') {
                fail('Unknown field ' + f.name + ' of type ' + table.name);
            }
        });
        if (columns.length === 0) {
            need(table.columnList[0].name);
        }
        var conditions = [];
        var binds = [];
        keyColumns.forEach(function (column, i) {
            conditions.push(quote(column) + ' = ?');
            binds.push(keyValues[i]);
        });
        var where = field.args.where ? valueOf(field.args.where, this.variables) : null;
        if (where) {
            Object.keys(where).forEach(function (name) {
                var column = table.columns[lower(name)];
                if (!column) {
                    fail('Unknown column ' + name + ' in the filter of ' + table.name);
                }
                var tests = where[name];
                if (tests === null || typeof tests !== 'object') {
                    tests = { eq: tests };
                }
                Object.keys(tests).forEach(function (op) {
                    var value = tests[op];
                    if (op === 'isNull') {
                        conditions.push(quote(column.name) + (value ? ' IS NULL' : ' IS NOT NULL'));
                    } else if (op === 'in') {
                        var list = Object.prototype.toString.call(value) === '[object Array]' ? value : [value];
                        if (list.length === 0) {
                            conditions.push('1 = 0');
                        } else {
                            conditions.push(quote(column.name) + ' IN (' + list.map(function () { return '?'; }).join(', ') + ')');
                            binds = binds.concat(list);
                        }
                    } else if (OPERATORS[op]) {
                        conditions.push(quote(column.name) + ' ' + OPERATORS[op] + ' ?');
                        binds.push(value);
                    } else {
                        fail('Unknown filter operator ' + op);
                    }
                });
            });
        }
        var sql = 'SELECT ' + columns.map(quote).join(', ') + ' FROM ' + quote(this.schema) + '.' + quote(table.name);
        if (conditions.length > 0) {
            sql += ' WHERE ' + conditions.join(' AND ');
        }
        var sort = field.args.sort ? valueOf(field.args.sort, this.variables) : null;
        if (sort) {
            var order = [];
            (Object.prototype.toString.call(sort) === '[object Array]' ? sort : [sort]).forEach(function (entry) {
                Object.keys(entry).forEach(function (name) {
                    var column = table.columns[lower(name)];
                    if (!column) {
                        fail('Unknown column ' + name + ' in the sort of ' + table.name);
                    }
                    order.push(quote(column.name) + (String(entry[name]).toUpperCase() === 'DESC' ? ' DESC' : ' ASC'));
                });
            });
            if (order.length > 0) {
                sql += ' ORDER BY ' + order.join(', ');
            }
        }
        var offset = field.args.offset ? valueOf(field.args.offset, this.variables) : null;
        var limit = field.args.limit ? valueOf(field.args.limit, this.variables) : null;
        if (offset !== null) {
            sql += ' OFFSET ? ROWS';
            binds.push(offset);
        }
        if (limit !== null) {
            sql += (offset === null ? ' OFFSET 0 ROWS' : '') + ' FETCH NEXT ? ROWS ONLY';
            binds.push(limit);
        }
        var records = this.query(sql, binds, columns);
        return records.map(function (record) {
            var row = {};
            fields.forEach(function (f) {
                if (f.name === '__typename') {
                    row[f.alias] = table.name;
                } else if (table.columns[f.name]) {
                    row[f.alias] = self.convert(record[table.columns[f.name].name], table.columns[f.name]);
                } else {
                    var relation = table.relations[f.name];
                    var values = relation.columns.map(function (column) {
                        return record[column];
                    });
                    row[f.alias] = values.some(function (v) { return v === null; })
                        ? [] : self.rows(relation.target, f, relation.targetColumns, values);
                }
            });
            return row;
        });
    };

    Executor.prototype.convert = function (value, column) {
        if (value === null || value === undefined) {
            return null;
        }
        if (column.scalar === 'Int' || column.scalar === 'Float') {
            return Number(value);
        }
        if (column.scalar === 'Boolean') {
            return value === true || String(value) === 'true' || String(value) === '1';
        }
        return String(value);
    };

    /**
     * Runs a query with its parameters and gives its rows as objects keyed by column name.
     */
    Executor.prototype.query = function (sql, binds, columns) {
        var statement = this.connection.getConnection().prepareStatement(sql);
        try {
            binds.forEach(function (value, i) {
                if (typeof value === 'number') {
                    if (value === Math.floor(value) && Math.abs(value) < 9007199254740992) {
                        statement.setLong(i + 1, value);
                    } else {
                        statement.setDouble(i + 1, value);
                    }
                } else if (typeof value === 'boolean') {
                    statement.setBoolean(i + 1, value);
                } else if (value === null) {
                    statement.setNull(i + 1, Types.VARCHAR);
                } else {
                    statement.setString(i + 1, String(value));
                }
            });
            var resultSet = statement.executeQuery();
            var metaData = resultSet.getMetaData();
            var records = [];
            while (resultSet.next()) {
                var record = {};
                for (var c = 0; c < columns.length; c++) {
                    var type = metaData.getColumnType(c + 1);
                    var value;
                    if (type === Types.BLOB || type === Types.BINARY || type === Types.VARBINARY) {
                        var bytes = resultSet.getBytes(c + 1);
                        value = bytes === null ? null : Base64.getEncoder().encodeToString(bytes);
                    } else {
                        value = resultSet.getString(c + 1);
                        value = value === null ? null : String(value);
                    }
                    record[columns[c]] = value;
                }
                records.push(record);
            }
            resultSet.close();
            return records;
        } finally {
            statement.close();
        }
    };

    /* ------------------------------------------------------------------ results */

    /**
     * A settled result with then and catch, so a caller can chain them as on a promise.
     */
    function Settled(value, error) {
        this.value = value;
        this.error = error;
    }

    function call(callback, argument) {
        if (typeof callback === 'function') {
            return callback(argument);
        }
        return callback.accept(argument);
    }

    Settled.prototype.then = function (onValue) {
        if (this.error === undefined && onValue) {
            call(onValue, this.value);
        }
        return this;
    };

    Settled.prototype['catch'] = function (onError) {
        if (this.error !== undefined && onError) {
            call(onError, this.error);
        }
        return this;
    };

    function errorsJson(message) {
        return JSON.stringify({ errors: [{ message: message }] });
    }

    function request(body) {
        var text = String(body);
        try {
            var parsed = JSON.parse(text);
            if (parsed !== null && typeof parsed === 'object') {
                return { query: parsed.query, variables: parsed.variables || {}, operationName: parsed.operationName || null };
            }
        } catch (e) {
            // not JSON: the body is the query itself
        }
        return { query: text, variables: {}, operationName: null };
    }

    function executeQuery(body, connection, metadata, ignoreValidation, validator, maxDepth, introspection) {
        try {
            var req = request(body);
            if (!req.query) {
                return new Settled(errorsJson('The request has no query'));
            }
            var doc = new Parser(req.query).document();
            var operation = null;
            doc.operations.forEach(function (op) {
                if (req.operationName === null ? operation === null : op.name === req.operationName) {
                    operation = op;
                }
            });
            if (operation === null) {
                return new Settled(errorsJson('The document has no operation' + (req.operationName ? ' ' + req.operationName : '')));
            }
            if (operation.operation !== 'query') {
                return new Settled(errorsJson('Only queries are supported, not ' + operation.operation));
            }
            var variables = {};
            operation.variables.forEach(function (def) {
                if (req.variables.hasOwnProperty(def.name)) {
                    variables[def.name] = req.variables[def.name];
                } else if (def.defaultValue) {
                    variables[def.name] = valueOf(def.defaultValue, {});
                }
            });
            var model = new Model(metadata);
            var executor = new Executor(model, connection, variables, doc.fragments, validator, ignoreValidation, introspection);
            var depth = executor.depth(operation.selectionSet);
            if (depth > maxDepth) {
                return new Settled(errorsJson('The query is nested ' + depth + ' levels deep, more than the ' + maxDepth + ' allowed'));
            }
            executor.validate(null, operation.selectionSet);
            if (validator.hasErrors() && !ignoreValidation) {
                var IllegalStateException = Java.type('java.lang.IllegalStateException');
                return new Settled(undefined, new IllegalStateException('The query names objects that are not enabled: ' + validator.getEnabledObjects()));
            }
            return new Settled(JSON.stringify({ data: executor.root(operation.selectionSet) }));
        } catch (e) {
            if (e instanceof GraphQLError) {
                return new Settled(errorsJson(e.message));
            }
            var Throwable = Java.type('java.lang.Throwable');
            if (e instanceof Throwable) {
                return new Settled(undefined, e);
            }
            var RuntimeException = Java.type('java.lang.RuntimeException');
            return new Settled(undefined, new RuntimeException(String(e)));
        }
    }

    function getSchemaDefinition(metadata, connection) {
        return JSON.stringify({ schema: new Model(metadata).definition() });
    }

    return {
        executeQuery: executeQuery,
        getSchemaDefinition: getSchemaDefinition
    };
}));
