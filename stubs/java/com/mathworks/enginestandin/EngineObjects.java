/*
 * Stand-in for the engine's object system: the host side of the native methods of
 * com.mathworks.jmi.bean.UDDObject and com.mathworks.jmi.bean.UDDListener (the JNI shim
 * stubs/native/nativejmi.c hands each of them here, same name and types; for a UDDListener
 * instance native the listener comes first). Engine objects are plain Java objects: a type
 * (engine class with properties, methods and the classes it derives from), property values,
 * dynamic properties, a parent and children, a reference count; listeners made through
 * UDDListener get the engine's events on the engine thread (a property set fires PropertyPreSet
 * and PropertyPostSet, dispose fires ObjectBeingDestroyed, addprop fires PropertyAdded).
 * Handles given to Java are generated bean classes (UDDBeanClass.createUDDBeanClass).
 * Engine classes are defined with defineType/defineProperty/defineMethod, as the engine's class
 * definitions would be; a method's body is engine code, given as a Java function.
 */
package com.mathworks.enginestandin;

import com.mathworks.jmi.bean.UDDBeanClass;
import com.mathworks.jmi.bean.UDDListener;
import com.mathworks.jmi.bean.UDDMethodDescription;
import com.mathworks.jmi.bean.UDDObject;
import com.mathworks.jmi.bean.UDDPropertyDescription;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every engine class, object and listener in static maps guarded by the single LOCK, with
 * handles for objects, properties, methods and listeners all drawn from one counter. Most natives
 * answer with a two-element array, {value, null} on success or {null, message} on failure. Setting
 * a property, adding a property, sending an event and disposing an object all release the lock
 * before calling listener callbacks, and a property set checks again afterwards that the object
 * still exists. A disposed object stays in OBJECTS until its reference count drops to zero.
 */
public final class EngineObjects {

    /** The body of an engine method (engine code): gets the object and the arguments. */
    public interface MethodBody {
        Object call(UDDObject self, Object[] args) throws Exception;
    }

    private static final String INVALID = "Invalid or deleted object.";
    private static final String PROP_TYPE = "schema.prop";
    private static final String EVENT_TYPE = "handle.EventData";
    private static final String SET_EVENT_TYPE = "handle.PropertySetEventData";

    private static final Object LOCK = new Object();
    private static long sNext = 0x1000;
    private static final Map<String, Type> TYPES = new HashMap<>();
    private static final Map<Long, Obj> OBJECTS = new HashMap<>();
    private static final Map<Long, Listener> LISTENERS = new LinkedHashMap<>();
    /** The handle a UDDObject carries (UDDObject.fUDInterfacePointer, which the engine sets). */
    private static final Field POINTER = accessibleField(UDDObject.class, "fUDInterfacePointer");

    private static final class Type {
        final String name;
        final List<String> supers;
        final Map<String, UDDPropertyDescription> props = new LinkedHashMap<>();
        final List<UDDMethodDescription> methods = new ArrayList<>();
        final Map<Long, MethodBody> bodies = new HashMap<>();

        Type(String name, String[] supers) {
            this.name = name;
            this.supers = Arrays.asList(supers);
        }
    }

    private static final class Obj {
        final long handle;
        final Type type;
        final Map<String, Object> values = new HashMap<>();
        final Map<String, UDDPropertyDescription> dynamic = new LinkedHashMap<>();
        final Map<String, Obj> propObjects = new HashMap<>();
        final List<Obj> children = new ArrayList<>();
        Obj parent;
        int refs;
        boolean destroyed;

        Obj(Type type) {
            this.handle = nextId();
            this.type = type;
            for (UDDPropertyDescription p : type.props.values()) {
                values.put(p.getName(), defaultValue(p.getType()));
            }
            OBJECTS.put(handle, this);
        }
    }

    private static final class Listener {
        final UDDListener target;
        final List<Long> containers = new ArrayList<>();
        final List<Long> sources = new ArrayList<>();
        final String event;
        final boolean autoDestroy;
        volatile boolean enabled = true;

        Listener(UDDListener target, String event, boolean autoDestroy) {
            this.target = target;
            this.event = event;
            this.autoDestroy = autoDestroy;
        }
    }

    static {
        defineType(PROP_TYPE);
        defineProperty(PROP_TYPE, "Name", "java.lang.String", true, false);
        defineProperty(PROP_TYPE, "SetObservable", "boolean", true, true);
        defineType(EVENT_TYPE);
        defineProperty(EVENT_TYPE, "Type", "java.lang.String", true, false);
        defineProperty(EVENT_TYPE, "Source", "com.mathworks.jmi.bean.UDDObject", true, false);
        defineType(SET_EVENT_TYPE, EVENT_TYPE);
        defineProperty(SET_EVENT_TYPE, "Type", "java.lang.String", true, false);
        defineProperty(SET_EVENT_TYPE, "Source", "com.mathworks.jmi.bean.UDDObject", true, false);
        defineProperty(SET_EVENT_TYPE, "AffectedObject", "com.mathworks.jmi.bean.UDDObject", true, false);
        defineProperty(SET_EVENT_TYPE, "NewValue", "java.lang.Object", true, false);
    }

    private EngineObjects() {
    }

    // ---- the engine's class definitions

    /** Defines an engine class deriving from the given classes (for isa). */
    public static void defineType(String name, String... supers) {
        synchronized (LOCK) {
            TYPES.put(name, new Type(name, supers));
        }
    }

    /** Adds a property of the given Java type name ("int", "java.lang.String", ...). */
    public static void defineProperty(String type, String name, String javaType, boolean readable, boolean writeable) {
        synchronized (LOCK) {
            TYPES.get(type).props.put(name,
                    new UDDPropertyDescription(name, javaType, nextId(), readable, writeable, true, false, null));
        }
    }

    /** Adds a method; returnType null for none. */
    public static void defineMethod(String type, String name, String[] argTypes, String returnType, MethodBody body) {
        synchronized (LOCK) {
            Type t = TYPES.get(type);
            UDDMethodDescription m = new UDDMethodDescription(name, argTypes, returnType, nextId(), nextId());
            t.methods.add(m);
            t.bodies.put(m.getMethodInfo(), body);
        }
    }

    // ---- engine functions that work on objects (called through EngineFunctions)

    /** isa(obj, className): the object's class or one it derives from. */
    public static boolean isa(UDDObject object, String className) {
        synchronized (LOCK) {
            Obj o = live(handle(object));
            return o != null && isa(o.type, className);
        }
    }

    /**
     * addprop(obj, name): adds an untyped dynamic property (not observable until its
     * SetObservable is set) to an object of a class deriving from dynamicprops, and returns its
     * property object; fires PropertyAdded.
     */
    public static UDDObject addprop(Object[] args) throws EngineException {
        Obj o;
        Obj prop;
        synchronized (LOCK) {
            o = args.length == 2 && args[0] instanceof UDDObject && args[1] instanceof String
                    ? live(handle((UDDObject) args[0])) : null;
            if (o == null || !isa(o.type, "dynamicprops")) {
                throw new EngineException("Undefined function 'addprop' for input arguments of type '"
                        + (o == null ? "double" : o.type.name) + "'.");
            }
            String name = (String) args[1];
            if (hasProperty(o, name)) {
                throw new EngineException("Property '" + name + "' already exists.");
            }
            o.dynamic.put(name, new UDDPropertyDescription(name, "java.lang.Object", nextId(), true, true, true, false, null));
            prop = propertyObject(o, name);
            prop.values.put("SetObservable", Boolean.FALSE);
        }
        fire(o, "PropertyAdded", o, null, null);
        return wrap(prop);
    }

    /** The engine's count of references to the object, or -1 once the engine no longer holds it. */
    public static int references(UDDObject object) {
        synchronized (LOCK) {
            Obj o = OBJECTS.get(handle(object));
            return o == null ? -1 : o.refs;
        }
    }

    /** handle(h): the live object of the engine's handle h, or null. */
    public static UDDObject object(long handle) {
        synchronized (LOCK) {
            return wrap(live(handle));
        }
    }

    // ---- natives of UDDObject

    public static Object[] directGetPropertyFromMatlab(long objectPtr, long propPointer) {
        synchronized (LOCK) {
            Obj o = live(objectPtr);
            if (o == null) {
                return error(INVALID);
            }
            UDDPropertyDescription p = staticProperty(o, propPointer);
            if (p == null) {
                return error("Invalid property.");
            }
            if (!p.isReadable()) {
                return error("Cannot get the '" + p.getName() + "' property of " + o.type.name + ": it is not readable.");
            }
            return ok(o.values.get(p.getName()));
        }
    }

    public static Object[] directSetPropertyInMatlab(long objectPtr, long propPointer, Object value) {
        Obj o;
        UDDPropertyDescription p;
        synchronized (LOCK) {
            o = live(objectPtr);
            if (o == null) {
                return error(INVALID);
            }
            p = staticProperty(o, propPointer);
            if (p == null) {
                return error("Invalid property.");
            }
            if (!p.isWriteable()) {
                return error("Cannot set the '" + p.getName() + "' property of " + o.type.name + ": it is read-only.");
            }
        }
        return setValue(o, p, value);
    }

    public static Object[] directSendEvent(long objectPtr, String eventName, long eventDataPointer) {
        Obj o;
        Obj data;
        synchronized (LOCK) {
            o = live(objectPtr);
            data = eventDataPointer == 0L ? null : live(eventDataPointer);
            if (o == null || (eventDataPointer != 0L && data == null)) {
                return error(INVALID);
            }
        }
        fire(o, eventName, o, null, data);
        return ok(null);
    }

    public static Object[] directInvokeInMatlab(long objectPtr, long methodPointer, long signaturePointer, Object[] args) {
        MethodBody body = null;
        Obj o;
        synchronized (LOCK) {
            o = live(objectPtr);
            if (o == null) {
                return error(INVALID);
            }
            for (UDDMethodDescription m : o.type.methods) {
                if (m.getMethodInfo() == methodPointer && m.getSignature() == signaturePointer) {
                    body = o.type.bodies.get(methodPointer);
                }
            }
            if (body == null) {
                return error("Invalid method.");
            }
        }
        try {
            return ok(body.call(wrap(o), args));
        } catch (Exception e) {
            return error(e.getMessage());
        }
    }

    public static Object[] directGetRelatedObjectFromMatlab(long objectPtr, int relation) {
        synchronized (LOCK) {
            Obj o = live(objectPtr);
            if (o == null) {
                return error(INVALID);
            }
            Obj related = null;
            List<Obj> siblings = o.parent == null ? null : o.parent.children;
            int i = siblings == null ? -1 : siblings.indexOf(o);
            switch (relation) {
                case UDDObject.RELATION_UP:
                    related = o.parent;
                    break;
                case UDDObject.RELATION_LEFT:
                    related = i > 0 ? siblings.get(i - 1) : null;
                    break;
                case UDDObject.RELATION_RIGHT:
                    related = i >= 0 && i + 1 < siblings.size() ? siblings.get(i + 1) : null;
                    break;
                case UDDObject.RELATION_FIRST_DOWN:
                    related = o.children.isEmpty() ? null : o.children.get(0);
                    break;
                case UDDObject.RELATION_LAST_DOWN:
                    related = o.children.isEmpty() ? null : o.children.get(o.children.size() - 1);
                    break;
                default:
                    return error("Invalid relation " + relation + ".");
            }
            return ok(wrap(related));
        }
    }

    /** The object's Name when it has a non-empty one, else its class name. */
    public static String directGetDisplayNameFromMatlab(long objectPtr) {
        synchronized (LOCK) {
            Obj o = live(objectPtr);
            if (o == null) {
                return null;
            }
            Object name = o.values.get("Name");
            return name instanceof String && !((String) name).isEmpty() ? (String) name : o.type.name;
        }
    }

    public static void directGetInterfaceReference(long objectPtr) {
        synchronized (LOCK) {
            Obj o = OBJECTS.get(objectPtr);
            if (o != null) {
                ++o.refs;
            }
        }
    }

    public static void directReleaseInterfaceReference(long objectPtr) {
        synchronized (LOCK) {
            Obj o = OBJECTS.get(objectPtr);
            if (o != null && --o.refs <= 0 && o.destroyed) {
                OBJECTS.remove(objectPtr);
            }
        }
    }

    /** Destroys the object and the objects below it, each after its ObjectBeingDestroyed. */
    public static void directDisposeOfObject(long objectPtr) {
        Obj o;
        synchronized (LOCK) {
            o = live(objectPtr);
            if (o == null) {
                return;
            }
        }
        fire(o, "ObjectBeingDestroyed", o, null, null);
        List<Obj> children;
        synchronized (LOCK) {
            children = new ArrayList<>(o.children);
        }
        for (Obj child : children) {
            directDisposeOfObject(child.handle);
        }
        synchronized (LOCK) {
            o.destroyed = true;
            if (o.parent != null) {
                o.parent.children.remove(o);
                o.parent = null;
            }
            for (Obj prop : o.propObjects.values()) {
                prop.destroyed = true;
                OBJECTS.remove(prop.handle);
            }
            for (Listener l : new ArrayList<>(LISTENERS.values())) {
                if (l.autoDestroy && l.containers.contains(objectPtr)) {
                    disposeListener(l);
                }
            }
            if (o.refs <= 0) {
                OBJECTS.remove(objectPtr);
            }
        }
    }

    /** Arguments: property name/value pairs; the pair "Parent", obj makes the new object obj's last child. */
    public static Object[] directNewInstance(String type, Object[] args) {
        synchronized (LOCK) {
            Type t = TYPES.get(type);
            if (t == null) {
                return error("Undefined function or class '" + type + "'.");
            }
            Object[] pairs = args == null ? new Object[0] : args;
            if (pairs.length % 2 != 0) {
                return error("Property names and values must come in pairs.");
            }
            Obj parent = null;
            for (int i = 0; i < pairs.length; i += 2) {
                String name = String.valueOf(pairs[i]);
                UDDPropertyDescription p = t.props.get(name);
                if ("Parent".equals(name) && p == null) {
                    parent = pairs[i + 1] instanceof UDDObject ? live(handle((UDDObject) pairs[i + 1])) : null;
                    if (parent == null) {
                        return error("Parent must be a valid object.");
                    }
                } else if (p == null || !p.isWriteable()) {
                    return error("Invalid property for " + type + ": '" + name + "'.");
                } else if (!matches(p, pairs[i + 1])) {
                    return error(typeMessage(p));
                }
            }
            Obj o = new Obj(t);
            o.refs = 1;
            for (int i = 0; i < pairs.length; i += 2) {
                if (t.props.containsKey(String.valueOf(pairs[i]))) {
                    o.values.put(String.valueOf(pairs[i]), pairs[i + 1]);
                }
            }
            if (parent != null) {
                o.parent = parent;
                parent.children.add(o);
            }
            return ok(wrap(o));
        }
    }

    /** The property object of a property or dynamic property; {null, null} when there is none. */
    public static Object[] directFindProperty(long objectPtr, String name) {
        synchronized (LOCK) {
            Obj o = live(objectPtr);
            if (o == null) {
                return error(INVALID);
            }
            if (!hasProperty(o, name)) {
                return ok(null);
            }
            return ok(wrap(propertyObject(o, name)));
        }
    }

    public static int directGetIndexOfChild(long parentPointer, long childPointer) {
        synchronized (LOCK) {
            Obj parent = live(parentPointer);
            Obj child = live(childPointer);
            return parent == null || child == null ? -1 : parent.children.indexOf(child);
        }
    }

    public static Object directGetChildAt(long parentPtr, int idx) {
        synchronized (LOCK) {
            Obj parent = live(parentPtr);
            if (parent == null || idx < 0 || idx >= parent.children.size()) {
                return null;
            }
            return wrap(parent.children.get(idx));
        }
    }

    public static int directGetNumChildren(long parentPtr) {
        synchronized (LOCK) {
            Obj parent = live(parentPtr);
            return parent == null ? 0 : parent.children.size();
        }
    }

    public static Object[] directGetDynamicProperties(long objectPtr) {
        synchronized (LOCK) {
            Obj o = live(objectPtr);
            if (o == null) {
                return error(INVALID);
            }
            return ok(o.dynamic.values().toArray(new UDDPropertyDescription[0]));
        }
    }

    public static Object[] directGetDynamicPropertyValue(long objectPtr, String name) {
        synchronized (LOCK) {
            Obj o = live(objectPtr);
            if (o == null) {
                return error(INVALID);
            }
            if (!o.dynamic.containsKey(name)) {
                return error(noDynamicProperty(o, name));
            }
            return ok(o.values.get(name));
        }
    }

    public static Object[] directSetDynamicPropertyValue(long objectPtr, String name, Object value) {
        Obj o;
        UDDPropertyDescription p;
        synchronized (LOCK) {
            o = live(objectPtr);
            if (o == null) {
                return error(INVALID);
            }
            p = o.dynamic.get(name);
            if (p == null) {
                return error(noDynamicProperty(o, name));
            }
        }
        return setValue(o, p, value);
    }

    public static Object[] directIsObservable(long objectPtr, String name) {
        synchronized (LOCK) {
            Obj o = live(objectPtr);
            if (o == null) {
                return error(INVALID);
            }
            if (!hasProperty(o, name)) {
                return error("No property '" + name + "' in " + o.type.name + ".");
            }
            return ok(propertyObject(o, name).values.get("SetObservable"));
        }
    }

    // ---- natives of UDDListener (the listener comes first)

    public static void directConstructListener(Object self, UDDObject[] containers, UDDObject[] sources,
                                               String eventType, boolean autoDestroy) {
        Listener l = new Listener((UDDListener) self, eventType, autoDestroy);
        synchronized (LOCK) {
            for (UDDObject c : containers) {
                l.containers.add(handle(c));
            }
            for (UDDObject s : sources) {
                l.sources.add(handle(s));
            }
            long id = nextId();
            LISTENERS.put(id, l);
            setField(UDDListener.class, "fJListenerPointer", self, id);
        }
    }

    public static void directDisposeListener(Object self, long listenerPointer) {
        synchronized (LOCK) {
            Listener l = LISTENERS.get(listenerPointer);
            if (l != null) {
                disposeListener(l);
            }
        }
    }

    public static void directEnableListener(Object self, long listenerPointer, boolean enabled) {
        synchronized (LOCK) {
            Listener l = LISTENERS.get(listenerPointer);
            if (l != null) {
                l.enabled = enabled;
            }
        }
    }

    public static boolean directIsListenerEnabled(Object self, long listenerPointer) {
        synchronized (LOCK) {
            Listener l = LISTENERS.get(listenerPointer);
            return l != null && l.enabled;
        }
    }

    // ---- helpers

    private static long nextId() {
        synchronized (LOCK) {
            return sNext++;
        }
    }

    private static Object[] ok(Object value) {
        return new Object[]{value, null};
    }

    private static Object[] error(String message) {
        return new Object[]{null, message};
    }

    private static Obj live(long handle) {
        Obj o = OBJECTS.get(handle);
        return o == null || o.destroyed ? null : o;
    }

    private static boolean isa(Type t, String className) {
        if (t.name.equals(className)) {
            return true;
        }
        for (String s : t.supers) {
            Type st = TYPES.get(s);
            if (s.equals(className) || (st != null && isa(st, className))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasProperty(Obj o, String name) {
        return o.type.props.containsKey(name) || o.dynamic.containsKey(name);
    }

    private static UDDPropertyDescription staticProperty(Obj o, long propPointer) {
        for (UDDPropertyDescription p : o.type.props.values()) {
            if (p.getPropInfo() == propPointer) {
                return p;
            }
        }
        return null;
    }

    private static String noDynamicProperty(Obj o, String name) {
        return "No dynamic property '" + name + "' in " + o.type.name + ".";
    }

    private static boolean matches(UDDPropertyDescription p, Object value) {
        if (value == null) {
            return !p.getPropertyClass().isPrimitive();
        }
        return UDDPropertyDescription.doesObjectMatchType(value, p.getType());
    }

    private static String typeMessage(UDDPropertyDescription p) {
        return "The '" + p.getName() + "' property must be of type " + p.getType() + ".";
    }

    private static Object defaultValue(String javaType) {
        switch (javaType) {
            case "boolean": return Boolean.FALSE;
            case "byte": return (byte) 0;
            case "char": return (char) 0;
            case "short": return (short) 0;
            case "int": return 0;
            case "long": return 0L;
            case "float": return 0f;
            case "double": return 0d;
            default: return null;
        }
    }

    /** A set: type check, PropertyPreSet, the new value, PropertyPostSet (when observable). */
    private static Object[] setValue(Obj o, UDDPropertyDescription p, Object value) {
        Obj prop;
        synchronized (LOCK) {
            if (!matches(p, value)) {
                return error(typeMessage(p));
            }
            prop = o.propObjects.get(p.getName());
            if (prop != null && !Boolean.TRUE.equals(prop.values.get("SetObservable"))) {
                prop = null;
            }
        }
        if (prop != null) {
            fire(prop, "PropertyPreSet", o, value, null);
        }
        synchronized (LOCK) {
            if (o.destroyed) {
                return error(INVALID);
            }
            o.values.put(p.getName(), value);
        }
        if (prop != null) {
            fire(prop, "PropertyPostSet", o, value, null);
        }
        return ok(null);
    }

    private static Obj propertyObject(Obj o, String name) {
        Obj prop = o.propObjects.get(name);
        if (prop == null) {
            prop = new Obj(TYPES.get(PROP_TYPE));
            prop.values.put("Name", name);
            prop.values.put("SetObservable", Boolean.TRUE);
            o.propObjects.put(name, prop);
        }
        return prop;
    }

    /**
     * Sends an event of the source to its enabled listeners for that event, on this (the engine)
     * thread. Property events carry the affected object and the new value. A listener's failure is
     * reported and the others still run.
     */
    private static void fire(Obj source, String event, Obj affected, Object newValue, Obj givenData) {
        List<Listener> targets = new ArrayList<>();
        Obj data = givenData;
        UDDObject sourceWrapper;
        UDDObject dataWrapper;
        synchronized (LOCK) {
            for (Listener l : LISTENERS.values()) {
                if (l.enabled && l.event.equals(event) && l.sources.contains(source.handle)) {
                    targets.add(l);
                }
            }
            if (targets.isEmpty()) {
                return;
            }
            if (data == null) {
                boolean propertyEvent = event.startsWith("PropertyP");
                data = new Obj(TYPES.get(propertyEvent ? SET_EVENT_TYPE : EVENT_TYPE));
                data.values.put("Type", event);
                data.values.put("Source", wrap(source));
                if (propertyEvent) {
                    data.values.put("AffectedObject", wrap(affected));
                    data.values.put("NewValue", newValue);
                }
            }
            sourceWrapper = wrap(source);
            dataWrapper = wrap(data);
        }
        for (Listener l : targets) {
            try {
                l.target.execute(sourceWrapper, dataWrapper);
            } catch (RuntimeException e) {
                System.err.println("Warning: error in a listener callback for " + event + ": " + e);
            }
        }
        if (givenData == null) {
            synchronized (LOCK) {
                OBJECTS.remove(data.handle);
            }
        }
    }

    private static void disposeListener(Listener l) {
        LISTENERS.values().remove(l);
        setField(UDDListener.class, "fJListenerPointer", l.target, 0L);
    }

    /** The Java side of an engine object: its generated bean class, made on first use of the class. */
    private static UDDObject wrap(Obj o) {
        if (o == null) {
            return null;
        }
        if (UDDBeanClass.getUDDBeanClass(o.type.name) == null) {
            UDDBeanClass.createUDDBeanClass(o.type.name,
                    o.type.props.values().toArray(new UDDPropertyDescription[0]),
                    o.type.methods.toArray(new UDDMethodDescription[0]), new String[0], true);
        }
        return UDDBeanClass.getUDDBeanWrapper(o.type.name, o.handle);
    }

    /** The engine's handle of the object (double(obj) for a graphics object). */
    public static long handle(UDDObject object) {
        try {
            return POINTER.getLong(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field accessibleField(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Class<?> owner, String name, Object target, long value) {
        try {
            accessibleField(owner, name).setLong(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
