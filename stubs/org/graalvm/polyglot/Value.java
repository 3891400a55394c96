// Stand-in for the polyglot API's Value: only the members this program calls.
package org.graalvm.polyglot;

import org.openjdk.nashorn.api.scripting.JSObject;

/**
 * A value of guest code: a script object, or a host object or primitive.
 */
public final class Value {

    private final Object value;

    Value(Object value) {
        this.value = value;
    }

    /**
     * The member of a script object, or null when it has none.
     */
    public Value getMember(String identifier) {
        JSObject object = object();
        return object.hasMember(identifier) ? new Value(object.getMember(identifier)) : null;
    }

    /**
     * Calls this function with the arguments.
     */
    public Value execute(Object... arguments) {
        JSObject function = object();
        if (!function.isFunction()) {
            throw new UnsupportedOperationException("Not a function: " + this);
        }
        return new Value(function.call(null, unwrap(arguments)));
    }

    /**
     * Calls the method of this object with the arguments.
     */
    public Value invokeMember(String identifier, Object... arguments) {
        Object member = object().getMember(identifier);
        if (!(member instanceof JSObject) || !((JSObject) member).isFunction()) {
            throw new UnsupportedOperationException("No method " + identifier + " in " + this);
        }
        return new Value(((JSObject) member).call(value, unwrap(arguments)));
    }

    private JSObject object() {
        if (!(value instanceof JSObject)) {
            throw new UnsupportedOperationException("Not a script object: " + this);
        }
        return (JSObject) value;
    }

    private static Object[] unwrap(Object[] arguments) {
        Object[] plain = arguments.clone();
        for (int i = 0; i < plain.length; i++) {
            if (plain[i] instanceof Value) {
                plain[i] = ((Value) plain[i]).value;
            }
        }
        return plain;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
