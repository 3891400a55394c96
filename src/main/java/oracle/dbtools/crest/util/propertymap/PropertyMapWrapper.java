/*
 * Exposes the get/set and is/set method pairs of a wrapped object as string-keyed properties.
 * setWrappeeClass runs discoverMethods, which reflects over the class's public methods. It pairs
 * each set method with a get or is method of the same suffix and equal type, picks a translator,
 * and stores an AccessorPair under KEY_PREFIX plus the suffix in accessorMap. getProperty and
 * setProperty send mapped keys through the translator and reflective calls on the wrappee; every
 * other key goes to delegatePropertyMap, which is the wrappee itself when it is a PropertyMap.
 * Call setBaseClass, then setWrappeeClass, then setWrappee, since each later call is checked
 * against the earlier one.
 */
package oracle.dbtools.crest.util.propertymap;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.StorageObjectPropertyTranslator;
import oracle.dbtools.crest.util.logging.Logger;

/**
 * Wraps a bean in a PropertyMap interface.
 * <p/>
 * Here is how it works (how to use it): You can use setWrappee(Object)
 * to attach an object of the wrappee class to this PropertyMapWrapper.
 * (You can use a subclass of PropertyMapWrapper if you need to extend the behaviour of this class.)
 * <p/>
 * You can use the setTranslators(PropertyTranslator[]) method to let PropertyMapWrapper
 * know about your own PropertyTranslators coping with your custom setters and getters.
 * <p/>
 * PropertyMapWrapper works with setters, getters or iser methods. A setter must accept exactly one argument
 * and needs a corresponding getter or iser whose return type is the same as the argument of the setter.
 * If more than one setter with the same name is available the selection of the setter is undefined.
 * <p/>
 * Only methods declared in baseClass or its subclasses are taken into account.
 * <p/>
 * The wrapped object is set with setWrappee(Object); it is only accepted if it is an instance of the
 * class given by setWrappeeClass(Class). If you change the content of the target pointed to by wrappee
 * PropertyMapWrapper will use the updated content.
 * <p/>
 * The wrappeeClass can be changed at runtime, but it must be a subclass of the one specified in setBaseClass.
 * <p/>
 * Once wrappeeClass is changed all the methods are re-discovered using reflection. Setting translators
 * re-discovers the methods only when the number of translators changes.
 */
public class PropertyMapWrapper implements PropertyMap, Cloneable {
    /**
     * Every key that reaches an accessor pair starts with this prefix; a setName/getName pair is
     * stored as "object.property.auto.Name".
     */
    public static final String KEY_PREFIX = "object.property.auto.";
    private static final PropertyTranslator[] EMPTY_TRANSLATORS = new PropertyTranslator[0];

    /**
     * Only gates the log message for a statefull translator missing from the shared array;
     * reflection failures in getProperty and setProperty are logged regardless.
     */
    private boolean printErrors = false;

    private static final Logger LOGGER = new Logger(PropertyMapWrapper.class);

    /**
     * Searched before the instance translators, so these seven types always get these objects. All
     * seven inherit isStatefull false from StringPropertyTranslator, so none of them is replaced
     * by an ArrayPositionWrapper.
     */
    private static PropertyTranslator[] sharedTranslators = {
            new StringPropertyTranslator(), new ShortPropertyTranslator(),
            new IntegerPropertyTranslator(),
            new LongPropertyTranslator(), new FloatPropertyTranslator(),
            new DoublePropertyTranslator(), new BooleanPropertyTranslator()
    };

    /**
     * Extra translators from setTranslators; the given array is stored as passed, not copied.
     */
    private PropertyTranslator[] translators = EMPTY_TRANSLATORS;
    private Object wrappee = null;
    private Class wrappeeClass = Object.class;
    private PropertyMap delegatePropertyMap = PropertyMap.NULL_INSTANCE;
    private Class baseClass = Object.class;
    /**
     * A TreeMap keeps keys sorted, which fixes the order in which getPropertyNames returns the
     * accessor keys.
     */
    private Map accessorMap = new TreeMap();

    protected Map getAccessorMap() {
        return this.accessorMap;
    }

    /**
     * Null resets to Object. A non-null class must be the base class or below it, so setBaseClass
     * has to be called first. Method discovery reruns on every call, even with the same class.
     */
    public void setWrappeeClass(Class c) {
        if (c != null && !this.getBaseClass().isAssignableFrom(c)) {
            throw new IllegalStateException("baseClass is not a super class of wrappee class.");
        }
        if (c == null) {
            this.wrappeeClass = Object.class;
        } else {
            this.wrappeeClass = c;
        }
        this.discoverMethods();
    }

    public Class getWrappeeClass() {
        return this.wrappeeClass;
    }

    /**
     * Neither rechecks the current wrappeeClass nor rediscovers methods; the new base class only
     * takes effect at the next discovery.
     */
    public void setBaseClass(Class c) {
        if (c == null) {
            this.baseClass = Object.class;
        } else {
            this.baseClass = c;
        }
    }

    public Class getBaseClass() {
        return this.baseClass;
    }

    /**
     * Accepts only instances of the current wrappeeClass; any other non-null object is ignored and
     * the previous wrappee stays. Null clears both the wrappee and the delegate map.
     */
    public void setWrappee(Object object) {
        if (object != null && this.getWrappeeClass().isAssignableFrom(object.getClass())) {
            this.wrappee = object;
            if (this.wrappee instanceof PropertyMap) {
                this.delegatePropertyMap = (PropertyMap) this.wrappee;
            } else {
                this.delegatePropertyMap = PropertyMap.NULL_INSTANCE;
            }
        } else if (object == null) {
            this.wrappee = null;
            this.delegatePropertyMap = PropertyMap.NULL_INSTANCE;
        }
    }

    public Object getWrappee() {
        return this.wrappee;
    }

    /**
     * Sorts accepted methods into three maps by name prefix, testing "set" and "get" before "is",
     * then rebuilds the accessor map from them.
     */
    private void discoverMethods() {
        Method[] methods;
        try {
            methods = this.wrappeeClass.getMethods();
            HashMap setters = new HashMap();
            HashMap getters = new HashMap();
            HashMap isers = new HashMap();
            int i = 0;
            while (i < methods.length) {
                if (this.isAccepted(methods[i])) {
                    if (methods[i].getName().startsWith("set")) {
                        this.addToMap(methods[i], setters, 3);
                    } else if (methods[i].getName().startsWith("get")) {
                        this.addToMap(methods[i], getters, 3);
                    } else if (methods[i].getName().startsWith("is")) {
                        this.addToMap(methods[i], isers, 2);
                    }
                }
                ++i;
            }
            // The map is replaced only after getMethods succeeds, so on a SecurityException the
            // previous mapping stays. Until the first discovery it is empty, and every key lookup
            // depends on it.
            this.accessorMap = new TreeMap();
            this.constructMapping(getters, isers, setters);
        } catch (SecurityException e) {
            LOGGER.error("Can not discover methods: ", e);
        }
    }

    /**
     * The key is the name after the prefix, e.g. "Visible" for isVisible. Overloads with the same
     * suffix overwrite each other, so which one survives depends on the order getMethods returns
     * them in.
     */
    private void addToMap(Method method, Map map, int prefixLength) {
        String name = method.getName().substring(prefixLength);
        map.put(name, method);
    }

    /**
     * For each setter suffix, a get method is preferred over an is method. A pair is kept only if
     * a translator exists for the setter's parameter type and the getter's return type equals that
     * type exactly. setCount(int) with getCount() returning Integer is dropped, while
     * setVisible(boolean) with isVisible() returning boolean is stored with
     * BooleanPropertyTranslator.
     */
    private void constructMapping(Map getters, Map isers, Map setters) {
        StringBuffer buffer = new StringBuffer();
        Iterator it = setters.keySet().iterator();
        while (it.hasNext()) {
            // The buffer is reused across setters, so it must be emptied before each key is built.
            buffer.setLength(0);
            String name = (String) it.next();
            Method setter = (Method) setters.get(name);
            Method getter = null;
            if (getters.containsKey(name)) {
                getter = (Method) getters.get(name);
            } else if (isers.containsKey(name)) {
                getter = (Method) isers.get(name);
            }
            if (getter == null || setter == null) continue;
            Class returnType = getter.getReturnType();
            Class singleArgument = setter.getParameterTypes()[0];
            PropertyTranslator translator = this.getPropertyTranslatorFor(singleArgument);
            if (translator == null) continue;
            // If getPosition finds a statefull translator, it is replaced by an
            // ArrayPositionWrapper holding its index, so the pair looks the translator up by
            // position at each call; otherwise the translator itself is kept. This runs before the
            // type check, so the log line can appear for a pair that is then dropped.
            if (translator.isStatefull()) {
                int position = this.getPosition(translator);
                if (position != -1) {
                    translator = new ArrayPositionWrapper(position);
                } else if (this.getPrintErrors()) {
                    LOGGER.error("A statefull PropertyTranslator is not in array: " + translator.getClass());
                }
            }
            if (!returnType.equals(singleArgument)) continue;
            AccessorPair pair = new AccessorPair();
            pair.setSetter(setter);
            pair.setGetter(getter);
            pair.setPropertyTranslator(translator);
            buffer.append(KEY_PREFIX);
            buffer.append(name);
            name = buffer.toString();
            this.accessorMap.put(name, pair);
        }
    }

    public void setPrintErrors(boolean value) {
        this.printErrors = value;
    }

    public boolean getPrintErrors() {
        return this.printErrors;
    }

    /**
     * && binds tighter than ||, so a method passes with exactly one parameter, whatever it
     * returns, or with none and a non-void return. In both cases it must also be public,
     * non-static and declared in baseClass or below it.
     */
    protected boolean isAccepted(Method method) {
        boolean result = this.isPublicNonStaticMethod(method) && this.isBelowBaseClass(method) && (this.hasSingleArgument(method) || this.hasNoArgument(method) && !this.hasVoidReturn(method));
        return result;
    }

    protected boolean hasSingleArgument(Method method) {
        return method.getParameterTypes().length == 1;
    }

    protected boolean hasNoArgument(Method method) {
        return method.getParameterTypes().length == 0;
    }

    protected boolean hasVoidReturn(Method method) {
        return Void.TYPE.equals(method.getReturnType());
    }

    /**
     * Tests the declaring class, so a method declared above baseClass is excluded even though the
     * wrappee class inherits it.
     */
    protected boolean isBelowBaseClass(Method method) {
        return this.getBaseClass().isAssignableFrom(method.getDeclaringClass());
    }

    protected boolean isPublicNonStaticMethod(Method method) {
        int modifiers = method.getModifiers();
        return Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers);
    }

    public boolean hasAccessorPair(String key) {
        return this.accessorMap.containsKey(key);
    }

    protected AccessorPair getAccessorPair(String key) {
        return (AccessorPair) this.accessorMap.get(key);
    }

    /**
     * Does nothing while no wrappee is set. For a mapped key the string is translated and the
     * setter invoked; reflection errors are logged and the call returns normally.
     */
    @Override
    public void setProperty(String key, String value) {
        if (this.wrappee != null) {
            if (this.hasAccessorPair(key)) {
                Object[] args;
                AccessorPair pair = this.getAccessorPair(key);
                PropertyTranslator tr = pair.getPropertyTranslator();
                // A storage translator is handed the wrappee's storage design before it translates
                // the string.
                if ((tr instanceof StorageObjectPropertyTranslator) && (this.wrappee instanceof StorageObject)) {
                    StorageObjectPropertyTranslator storageTr = (StorageObjectPropertyTranslator) tr;
                    storageTr.setStorageDesign(((StorageObject) this.wrappee).getStorageDesign());
                }
                Method method = pair.getSetter();
                try {
                    // Numeric translators turn unparsable text into zero, so setting "abc" on an
                    // int property stores 0 instead of failing.
                    Object trsl = tr.translateFromString(value);
                    args = new Object[1];
                    args[0] = trsl;
                    method.invoke(this.wrappee, args);
                } catch (IllegalAccessException e) {
                    LOGGER.error("No access rights for setter method", e);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Illegal argument for setter", e);
                } catch (InvocationTargetException e) {
                    LOGGER.error("Invocation error for setter: ", e);
                }
            } else {
                this.delegatePropertyMap.setProperty(key, value);
            }
        }
    }

    @Override
    public String getProperty(String key) {
        // Returns null when no wrappee is set, and also when the reflective call fails, because
        // the catch blocks fall through to the final return.
        if (this.wrappee != null) {
            if (this.hasAccessorPair(key)) {
                AccessorPair pair = this.getAccessorPair(key);
                Method method = pair.getGetter();
                Object[] args = new Object[0];
                try {
					Object o = method.invoke(this.wrappee, args);
					return pair.getPropertyTranslator().translateToString(o);
				} catch (IllegalAccessException e) {
					LOGGER.error("No access rights for getter method", e);
				} catch (IllegalArgumentException e) {
					LOGGER.error("Illegal argument for getter", e);
				} catch (InvocationTargetException e) {
					LOGGER.error("Invocation error for getter", e);
				}
            } else {
                return this.delegatePropertyMap.getProperty(key);
            }
        }
        return null;
    }

    @Override
    public boolean hasProperty(String key) {
        // Does not require a wrappee, so a mapped key reports true even while getProperty would
        // return null.
        return this.hasAccessorPair(key) || this.delegatePropertyMap.hasProperty(key);
    }

    @Override
    public boolean hasProperty(String key, String value) {
        // The value argument is not compared; the result is true whenever getProperty yields a
        // non-null string for the key.
        return this.getProperty(key) != null;
    }

    @Override
    public void removeProperty(String key) {
        // Only reaches the delegate map; a value held through an accessor pair on the wrappee is
        // not changed.
        this.delegatePropertyMap.removeProperty(key);
    }

    @Override
    public void clearProperties() {
        // Accessor-backed values on the wrappee are left as they are; only the delegate map is
        // cleared.
        this.delegatePropertyMap.clearProperties();
    }

    @Override
    public Iterator getPropertyNames() {
        // Accessor keys come first in sorted order, then the delegate's names; list.contains drops
        // a name already seen.
        List<String> list = new ArrayList<String>();
        PropertyNameIterator it = new PropertyNameIterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (list.contains(key)) continue;
            list.add(key);
        }
        return list.iterator();
    }

    /**
     * Rediscovery runs only when the array length changes. Replacing it with a same-length array
     * keeps the old pairs and the translator objects stored in them, except ArrayPositionWrapper,
     * which reads the current array at each call.
     */
    public void setTranslators(PropertyTranslator[] translators) {
        int sizeBefore = this.translators.length;
        if (translators != null) {
            this.translators = translators;
        } else {
            this.translators = EMPTY_TRANSLATORS;
        }
        int sizeAfter = this.translators.length;
        if (sizeAfter != sizeBefore) {
            this.discoverMethods();
        }
    }

    public PropertyTranslator[] getTranslators() {
        return this.translators;
    }

    /**
     * Throws IllegalStateException when the index lies outside the current translators array, e.g.
     * position 2 after setTranslators left two entries.
     */
    protected PropertyTranslator getTranslator(int position) {
        if (position >= this.getTranslators().length || position < 0) {
            throw new IllegalStateException("Trying to find a PropertyTranslator that is no longer available (position)");
        }
        return this.getTranslators()[position];
    }

    /**
     * Compares by identity against sharedTranslators, not the instance array, and returns -1 when
     * the object is not one of them.
     */
    public int getPosition(PropertyTranslator translator) {
        for (int i = 0; i < sharedTranslators.length; ++i) {
            if (sharedTranslators[i] != translator) continue;
            return i;
        }
        return -1;
    }

    /**
     * Shared translators win over instance ones, so a custom translator for String or int is never
     * chosen. Null means the setter's type is unsupported, and constructMapping skips the pair.
     */
    private PropertyTranslator getPropertyTranslatorFor(Class cls) {
        int i = 0;
        while (i < sharedTranslators.length) {
            if (sharedTranslators[i].canHandleClass(cls)) {
                return sharedTranslators[i];
            }
            ++i;
        }
        i = 0;
        while (i < this.translators.length) {
            if (this.translators[i].canHandleClass(cls)) {
                return this.translators[i];
            }
            ++i;
        }
        return null;
    }

    /**
     * Returns null only if clone throws, which Object.clone does not do for a Cloneable class.
     */
    public PropertyMapWrapper makeClone() {
        try {
            return (PropertyMapWrapper) this.clone();
        } catch (CloneNotSupportedException e) {
            LOGGER.error("PropertyMapWrapper should implement Cloneable", e);
            return null;
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow copy: the wrappee, the translators array, the delegate map and the AccessorPair
        // objects are shared. Only the map is new, so a later rediscovery in one copy does not
        // change the other's keys. Any ArrayPositionWrapper in the shared pairs stays bound to the
        // original instance and reads its translators.
        PropertyMapWrapper clone = (PropertyMapWrapper) super.clone();
        TreeMap mapCopy = new TreeMap(this.accessorMap);
        clone.accessorMap = mapCopy;
        return clone;
    }

    /**
     * Holds, for one key, the setter, the get or is method used to read the value, and the
     * translator between string and value.
     */
    static class AccessorPair {
        private Method getter;
        private Method setter;
        private String name;
        private PropertyTranslator translator;

        public void setSetter(Method method) {
            this.setter = method;
        }

        public Method getSetter() {
            return this.setter;
        }

        public void setGetter(Method method) {
            this.getter = method;
        }

        public Method getGetter() {
            return this.getter;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public void setPropertyTranslator(PropertyTranslator translator) {
            this.translator = translator;
        }

        public PropertyTranslator getPropertyTranslator() {
            return this.translator;
        }
    }

    /**
     * Resolves the translator by index in the enclosing instance's translators array at every
     * call, so it follows that array when setTranslators swaps it.
     */
    class ArrayPositionWrapper
            implements PropertyTranslator {
        private int position;

        public ArrayPositionWrapper(int position) {
            this.position = position;
        }

        @Override
        public Object translateFromString(String string) {
            return PropertyMapWrapper.this.getTranslator(this.position).translateFromString(string);
        }

        @Override
        public String translateToString(Object object) {
            return PropertyMapWrapper.this.getTranslator(this.position).translateToString(object);
        }

        @Override
        public boolean canHandleClass(Class cls) {
            return PropertyMapWrapper.this.getTranslator(this.position).canHandleClass(cls);
        }

        @Override
        public boolean isStatefull() {
            return true;
        }
    }

    /**
     * Base of the numeric and boolean translators, which inherit its toString output and its
     * non-statefull flag; 42 is written as "42", and null stays null.
     */
    public static class StringPropertyTranslator
            implements PropertyTranslator {
        @Override
        public Object translateFromString(String string) {
            return string;
        }

        @Override
        public String translateToString(Object object) {
            if (object != null) {
                return object.toString();
            }
            return null;
        }

        @Override
        public boolean canHandleClass(Class cls) {
            return String.class.equals(cls);
        }

        @Override
        public boolean isStatefull() {
            return false;
        }
    }

    /**
     * Integer.valueOf rejects text such as "", " 5" or "5.0", and each of these becomes 0.
     */
    public static class IntegerPropertyTranslator
            extends StringPropertyTranslator {
        @Override
        public Object translateFromString(String string) {
            try {
                return Integer.valueOf(string);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public boolean canHandleClass(Class cls) {
            return Integer.TYPE.equals(cls) || Integer.class.equals(cls);
        }
    }

    /**
     * Same fallback as the other numeric translators: unparsable text gives 0L.
     */
    public static class LongPropertyTranslator
            extends StringPropertyTranslator {
        @Override
        public Object translateFromString(String string) {
            try {
                return Long.valueOf(string);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }

        @Override
        public boolean canHandleClass(Class cls) {
            return Long.TYPE.equals(cls) || Long.class.equals(cls);
        }
    }

    /**
     * Values outside -32768 to 32767, such as "40000", fail to parse and give 0.
     */
    public static class ShortPropertyTranslator
            extends StringPropertyTranslator {
        @Override
        public Object translateFromString(String string) {
            try {
                return Short.valueOf(string);
            } catch (NumberFormatException e) {
                return Short.valueOf((short) 0);
            }
        }

        @Override
        public boolean canHandleClass(Class cls) {
            return Short.TYPE.equals(cls) || Short.class.equals(cls);
        }
    }

    /**
     * Not among the shared translators, so Color properties are only mapped after it is passed to
     * setTranslators. The text is a signed ARGB int: opaque red is written as "-65536" and read
     * back with its alpha. Unparsable text gives opaque black.
     */
    public static class ColorPropertyTranslator
            extends StringPropertyTranslator {
        @Override
        public Object translateFromString(String string) {
            try {
                int rgb = Integer.parseInt(string);
                return new Color(rgb, true);
            } catch (NumberFormatException e) {
                return new Color(0);
            }
        }

        @Override
        public boolean canHandleClass(Class cls) {
            return Color.class.equals(cls);
        }

        @Override
        public String translateToString(Object object) {
            if (object != null) {
                return String.valueOf(((Color) object).getRGB());
            }
            return null;
        }
    }

    /**
     * Unparsable text gives 0.0f; output uses Float.toString, e.g. "1.5".
     */
    public static class FloatPropertyTranslator
            extends StringPropertyTranslator {
        @Override
        public Object translateFromString(String string) {
            try {
                return Float.valueOf(string);
            } catch (NumberFormatException e) {
                return Float.valueOf(0.0f);
            }
        }

        @Override
        public boolean canHandleClass(Class cls) {
            return Float.TYPE.equals(cls) || Float.class.equals(cls);
        }
    }

    /**
     * Unparsable text gives 0.0; output uses Double.toString.
     */
    public static class DoublePropertyTranslator
            extends StringPropertyTranslator {
        @Override
        public Object translateFromString(String string) {
            try {
                return Double.valueOf(string);
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }

        @Override
        public boolean canHandleClass(Class cls) {
            return Double.TYPE.equals(cls) || Double.class.equals(cls);
        }
    }

    /**
     * Only "true", in any letter case, gives true; "yes" or "1" gives false.
     */
    public static class BooleanPropertyTranslator
            extends StringPropertyTranslator {
        @Override
        public Object translateFromString(String string) {
            return Boolean.valueOf(string.toLowerCase());
        }

        @Override
        public boolean canHandleClass(Class cls) {
            return Boolean.TYPE.equals(cls) || Boolean.class.equals(cls);
        }
    }

    /**
     * Walks the accessorMap keys first, then switches once to the delegate map's names when those
     * run out. next reads the current delegate directly, so hasNext must be called before each
     * next; before the first hasNext the delegate is still null.
     */
    class PropertyNameIterator
            implements Iterator {
        private boolean propertyAccessors = true;
        private Iterator delegate = null;

        private Iterator getDelegate() {
            if (this.propertyAccessors && this.delegate == null) {
                this.delegate = PropertyMapWrapper.this.accessorMap.keySet().iterator();
            }
            return this.delegate;
        }

        @Override
        public boolean hasNext() {
            if (this.getDelegate().hasNext()) {
                return true;
            }
            if (this.propertyAccessors) {
                this.delegate = PropertyMapWrapper.this.delegatePropertyMap.getPropertyNames();
                this.propertyAccessors = false;
                return this.delegate.hasNext();
            }
            return false;
        }

        @Override
        public Object next() {
            return this.delegate.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("only allowed to read target reference");
        }
    }

	/**
	 * The text form comes from PropertyMapComparer, which is given this wrapper as a whole map.
	 */
	@Override
	public String toString(){
		return PropertyMapComparer.toString(this);
	}
}
