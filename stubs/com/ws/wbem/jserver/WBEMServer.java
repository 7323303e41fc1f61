// Stand-in for the WBEM server core that hosts the adapter: a small in-memory CIM object manager.
package com.ws.wbem.jserver;

import static javax.wbem.WBEMException.*;

import java.io.*;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

import javax.cim.*;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

import com.sun.net.httpserver.HttpServer;
import com.ws.wbem.server.adapters.coma.wsmanagement.WSManagementAdapter;

/**
 * Classes and instances per namespace, loaded from MOF, and the CIM operations the adapter
 * calls on them. A null or empty namespace means root/cimv2.
 */
public class WBEMServer {

	/** Java classes of the CIM type ids, indexed by id. */
	private static final Class<?>[] TYPES = { null, UnsignedInteger8.class, Byte.class,
			UnsignedInteger16.class, Short.class, UnsignedInteger32.class, Integer.class,
			UnsignedInteger64.class, Long.class, String.class, Boolean.class, Float.class,
			Double.class, CIMDateTime.class, Character.class, CIMObjectPath.class, CIMInstance.class };

	/** Classes by lower-case namespace and name; instances of all namespaces; the items not yet returned by context. */
	private final Map<String, Map<String, CIMClass>> classes = new HashMap<>();
	private final List<CIMInstance> instances = new ArrayList<>();
	private final Map<String, List<CIMInstance>> contexts = new HashMap<>();

	/** Creates the server with the bundled sample schema, sample.mof. */
	public WBEMServer() {
		try (Reader r = new InputStreamReader(WBEMServer.class.getResourceAsStream("sample.mof"),
				StandardCharsets.UTF_8)) {
			loadMof(r);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Loads MOF; a parse error throws IllegalArgumentException naming the line. */
	public synchronized void loadMof(Reader in) throws IOException {
		new MofReader(this, in).read();
	}

	/** Adds a class, and its namespace when new. */
	synchronized void addClass(String namespace, CIMClass c) {
		classes.computeIfAbsent(key(namespace), k -> new HashMap<>()).put(lc(c.getName()), c);
	}

	/** @return the class with its inherited properties and methods */
	public synchronized CIMClass getClass(CIMObjectPath path, boolean localOnly,
			boolean includeClassOrigin, WBEMServerAuthentication auth) throws WBEMException {
		return cls(path, CIM_ERR_NOT_FOUND);
	}

	/** Stores the instance (an unset string key gets a unique value); @return its full path */
	public synchronized CIMObjectPath createInstance(CIMInstance instance,
			WBEMServerAuthentication auth) throws WBEMException {
		CIMObjectPath p = instance.getObjectPath();
		CIMInstance i = build(p, cls(p, CIM_ERR_INVALID_CLASS), put(put(new HashMap<>(), p.getKeys()), instance.getProperties()));
		if (find(i.getObjectPath()) != null) {
			throw new WBEMException(CIM_ERR_ALREADY_EXISTS, "Exists: " + i.getObjectPath());
		}
		instances.add(i);
		return i.getObjectPath();
	}

	/** @return the stored instance, with the listed properties only when a list is given */
	public synchronized CIMInstance getInstance(CIMObjectPath path, String[] propertyList,
			WBEMServerAuthentication auth) throws WBEMException {
		return select(get(path), propertyList);
	}

	/** Sets the listed properties (all of instance's when null) on the stored instance. */
	public synchronized void modifyInstance(CIMInstance instance, String[] propertyList,
			WBEMServerAuthentication auth) throws WBEMException {
		CIMInstance i = get(instance.getObjectPath());
		Map<String, Object> v = put(new HashMap<>(), i.getProperties());
		if (propertyList == null) {
			put(v, instance.getProperties());
		} else {
			for (String n : propertyList) {
				v.put(lc(n), instance.getPropertyValue(n));
			}
		}
		instances.set(instances.indexOf(i), build(i.getObjectPath(), cls(i.getObjectPath(), CIM_ERR_INVALID_CLASS), v));
	}

	/** Removes the stored instance. */
	public synchronized void deleteInstance(CIMObjectPath path, WBEMServerAuthentication auth)
			throws WBEMException {
		instances.remove(get(path));
	}

	/** @return the first page of the instances of path's class (and subclasses when deep) */
	public synchronized EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath path,
			boolean deep, String[] propertyList, String filterQuery, String filterQueryLanguage,
			UnsignedInteger32 timeout, boolean continueOnError, UnsignedInteger32 maxObjects,
			WBEMServerAuthentication auth) throws WBEMException {
		return page(null, all(path, deep, propertyList), maxObjects);
	}

	/** @return all instances of path's class (and subclasses when deep) */
	public synchronized CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path,
			boolean deep, String[] propertyList, WBEMServerAuthentication auth) throws WBEMException {
		return iterator(all(path, deep, propertyList));
	}

	/** @return the next page of the enumeration context (path may be null) */
	public synchronized EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath path,
			String context, UnsignedInteger32 maxObjects, WBEMServerAuthentication auth)
			throws WBEMException {
		return page(context, found(contexts.get(context), CIM_ERR_INVALID_ENUMERATION_CONTEXT, context), maxObjects);
	}

	/** Drops the enumeration context (path may be null). */
	public synchronized void closeEnumeration(CIMObjectPath path, String context,
			WBEMServerAuthentication auth) throws WBEMException {
		found(contexts.remove(context), CIM_ERR_INVALID_ENUMERATION_CONTEXT, context);
	}

	/**
	 * @return the first page of what the other references (resultRole) of the associations (of
	 *         assocClass) that refer to path (through role) point to, of resultClass
	 */
	public synchronized EnumerateResponse<CIMInstance> associators(CIMObjectPath path,
			String assocClass, String resultClass, String role, String resultRole,
			String[] propertyList, String filterQuery, String filterQueryLanguage,
			UnsignedInteger32 timeout, boolean continueOnError, UnsignedInteger32 maxObjects,
			WBEMServerAuthentication auth) throws WBEMException {
		return page(null, related(path, assocClass, role, resultClass, resultRole, true, propertyList), maxObjects);
	}

	/** @return the first page of the associations (of resultClass) referring to path (through role) */
	public synchronized EnumerateResponse<CIMInstance> references(CIMObjectPath path,
			String resultClass, String role, String[] propertyList, String filterQuery,
			String filterQueryLanguage, UnsignedInteger32 timeout, boolean continueOnError,
			UnsignedInteger32 maxObjects, WBEMServerAuthentication auth) throws WBEMException {
		return page(null, related(path, null, role, resultClass, null, false, propertyList), maxObjects);
	}

	/** Input arguments naming properties set them; output parameters get the property's value; @return 0 */
	public synchronized Object invokeMethod(CIMObjectPath path, String methodName,
			CIMArgument<?>[] inArgs, List<CIMArgument<?>> outArgs, WBEMServerAuthentication auth)
			throws WBEMException {
		CIMClass c = cls(path, CIM_ERR_NOT_FOUND);
		CIMMethod<?> m = found(c.getMethod(methodName), CIM_ERR_METHOD_NOT_FOUND, methodName);
		CIMInstance i = path.getKeys().length > 0 ? get(path) : null;
		Map<String, Object> v = put(new HashMap<>(), i == null ? new CIMProperty<?>[0] : i.getProperties());
		for (CIMArgument<?> a : inArgs) {
			if (c.getProperty(a.getName()) != null) {
				v.put(lc(a.getName()), a.getValue());
			}
		}
		CIMInstance r = build(path, c, v);
		if (i != null) {
			instances.set(instances.indexOf(i), r);
		}
		for (CIMParameter<?> q : m.getParameters()) {
			if (q.isOutput()) {
				outArgs.add(new CIMArgument<>(q.getName(), q.getDataType(),
						convert(q.getDataType(), r.getPropertyValue(q.getName()))));
			}
		}
		return new UnsignedInteger32(0);
	}

	/** Loads the sample schema and the MOF files in args; serves the adapter at /wsman on -Dwsman.port (5985). */
	public static void main(String[] args) throws IOException {
		WBEMServer server = new WBEMServer();
		for (String a : args) {
			try (Reader r = new FileReader(a)) {
				server.loadMof(r);
			}
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.getInteger("wsman.port", 5985)), 0);
		http.createContext("/wsman", new WSManagementAdapter(server));
		http.start();
		System.out.println("http://localhost:" + http.getAddress().getPort() + "/wsman");
	}

	/** @return the classes of p's namespace; CIM_ERR_INVALID_NAMESPACE when unknown */
	private Map<String, CIMClass> ns(CIMObjectPath p) throws WBEMException {
		return found(classes.get(key(p.getNamespace())), CIM_ERR_INVALID_NAMESPACE, p.getNamespace());
	}

	/** @return p's class; the error given when unknown */
	private CIMClass cls(CIMObjectPath p, int error) throws WBEMException {
		return found(ns(p).get(lc(p.getObjectName())), error, p.getObjectName());
	}

	/** @return whether p's class is base or a subclass of it */
	private boolean isA(CIMObjectPath p, String base) {
		Map<String, CIMClass> m = classes.get(key(p.getNamespace()));
		for (CIMClass c = m.get(lc(p.getObjectName())); c != null; c = m.get(lc(c.getSuperClassName()))) {
			if (c.getName().equalsIgnoreCase(base)) {
				return true;
			}
		}
		return false;
	}

	/** @return the stored instance that p names, or null */
	private CIMInstance find(CIMObjectPath p) {
		return instances.stream().filter(i -> match(p, i.getObjectPath())).findFirst().orElse(null);
	}

	/** @return the stored instance that p names; CIM_ERR_NOT_FOUND when none */
	private CIMInstance get(CIMObjectPath p) throws WBEMException {
		ns(p);
		return found(find(p), CIM_ERR_NOT_FOUND, p);
	}

	/**
	 * Whether two paths name one instance: namespace, class and keys (names case-insensitive,
	 * values by their text, paths recursively); scheme, host and port ignored
	 */
	static boolean match(CIMObjectPath a, CIMObjectPath b) {
		if (!key(a.getNamespace()).equals(key(b.getNamespace()))
				|| !a.getObjectName().equalsIgnoreCase(b.getObjectName())
				|| a.getKeys().length != b.getKeys().length) {
			return false;
		}
		for (CIMProperty<?> k : a.getKeys()) {
			CIMProperty<?> o = b.getKey(k.getName());
			Object x = k.getValue(), y = o == null ? null : o.getValue();
			if (o == null || !(x instanceof CIMObjectPath && y instanceof CIMObjectPath
					? match((CIMObjectPath) x, (CIMObjectPath) y)
					: String.valueOf(x).equals(String.valueOf(y)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return an instance of c in p's namespace from the values (by lower-case name), typed by
	 *         the class, in its order; CIM_ERR_NO_SUCH_PROPERTY for a name c lacks
	 */
	private CIMInstance build(CIMObjectPath p, CIMClass c, Map<String, Object> v) throws WBEMException {
		for (String n : v.keySet()) {
			found(c.getProperty(n), CIM_ERR_NO_SUCH_PROPERTY, n);
		}
		List<CIMProperty<?>> ps = new ArrayList<>(), keys = new ArrayList<>();
		for (CIMProperty<?> q : c.getProperties()) {
			Object o = convert(q.getDataType(), v.get(lc(q.getName())));
			if (o == null && q.isKey() && q.getDataType().getType() == CIMDataType.STRING) {
				o = UUID.randomUUID().toString();
			}
			CIMProperty<?> n = new CIMProperty<>(q.getName(), q.getDataType(), o, q.isKey());
			ps.add(n);
			if (q.isKey()) {
				keys.add(n);
			}
		}
		return new CIMInstance(new CIMObjectPath(null, null, null, key(p.getNamespace()), c.getName(),
				keys.toArray(new CIMProperty<?>[0])), ps.toArray(new CIMProperty<?>[0]));
	}

	/** @return v typed by t: text, and arrays of it, converted; other values kept */
	static Object convert(CIMDataType t, Object v) {
		int id = t.getType();
		if (v instanceof Object[] && t.isArray()) {
			Object[] a = (Object[]) v;
			Object r = Array.newInstance(TYPES[id], a.length);
			for (int i = 0; i < a.length; i++) {
				Array.set(r, i, convert(new CIMDataType(id, false), a[i]));
			}
			return r;
		}
		String s = v instanceof String ? (String) v : null;
		if (s == null || id == CIMDataType.STRING) {
			return v;
		} else if (id == CIMDataType.DATETIME) {
			return s.indexOf(':') == 21 ? new CIMDateTimeInterval(s) : new CIMDateTimeAbsolute(s);
		} else if (id == CIMDataType.CHAR16 && s.length() == 1) {
			return s.charAt(0);
		}
		try {
			return TYPES[id].getConstructor(String.class).newInstance(s);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Not a " + t + ": " + s);
		}
	}

	/** @return the instances of p's class (and subclasses when deep), with the listed properties */
	private List<CIMInstance> all(CIMObjectPath p, boolean deep, String[] pl) {
		return instances.stream().filter(i -> key(i.getObjectPath().getNamespace()).equals(key(p.getNamespace()))
				&& (deep ? isA(i.getObjectPath(), p.getObjectName()) : i.getClassName().equalsIgnoreCase(p.getObjectName())))
				.map(i -> select(i, pl)).collect(Collectors.toList());
	}

	/**
	 * @return the associations (of assocClass) referring to p (through role), or with other what
	 *         their other references (resultRole) point to; of resultClass, each once
	 */
	private List<CIMInstance> related(CIMObjectPath p, String assocClass, String role,
			String resultClass, String resultRole, boolean other, String[] pl) {
		Set<CIMInstance> out = new LinkedHashSet<>();
		for (CIMInstance a : instances) {
			for (CIMProperty<?> r : a.getProperties()) {
				for (CIMProperty<?> q : a.getProperties()) {
					CIMInstance t = !refers(r, role, p) || assocClass != null && !isA(a.getObjectPath(), assocClass) ? null
							: !other ? a : q != r && refers(q, resultRole, null) ? find((CIMObjectPath) q.getValue()) : null;
					if (t != null && (resultClass == null || isA(t.getObjectPath(), resultClass))) {
						out.add(t);
					}
				}
			}
		}
		return out.stream().map(i -> select(i, pl)).collect(Collectors.toList());
	}

	/** @return whether r is a reference (named role when given) to p (to anything when null) */
	private static boolean refers(CIMProperty<?> r, String role, CIMObjectPath p) {
		return r.getValue() instanceof CIMObjectPath && (role == null || role.equalsIgnoreCase(r.getName()))
				&& (p == null || match(p, (CIMObjectPath) r.getValue()));
	}

	/**
	 * @return a page of at most max items (all when null); the rest is kept under the context (a
	 *         new one when null) until a call that asks for items gets the last one
	 */
	private EnumerateResponse<CIMInstance> page(String context, List<CIMInstance> l, UnsignedInteger32 max) {
		String ctx = context == null ? UUID.randomUUID().toString() : context;
		int n = max == null ? l.size() : (int) Math.min(max.longValue(), l.size());
		boolean end = n == l.size() && (max == null || max.longValue() > 0);
		if (end) {
			contexts.remove(ctx);
		} else {
			contexts.put(ctx, new ArrayList<>(l.subList(n, l.size())));
		}
		return new EnumerateResponse<>(ctx, iterator(l.subList(0, n)), end);
	}

	/** @return the instance with the listed properties only (all when pl is null) */
	private static CIMInstance select(CIMInstance i, String[] pl) {
		return new CIMInstance(i.getObjectPath(), Arrays.stream(i.getProperties())
				.filter(q -> pl == null || Arrays.stream(pl).anyMatch(q.getName()::equalsIgnoreCase)).toArray(CIMProperty<?>[]::new));
	}

	/** @return an iterator over l */
	private static CloseableIterator<CIMInstance> iterator(List<CIMInstance> l) {
		Iterator<CIMInstance> it = l.iterator();
		return new CloseableIterator<CIMInstance>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public CIMInstance next() {
				return it.next();
			}

			public void close() {
			}
		};
	}

	/** Puts the values of ps into v by lower-case name; @return v */
	private static Map<String, Object> put(Map<String, Object> v, CIMProperty<?>[] ps) {
		for (CIMProperty<?> q : ps) {
			v.put(lc(q.getName()), q.getValue());
		}
		return v;
	}

	/** @return v; the error id, naming what is missing, when v is null */
	private static <T> T found(T v, int id, Object what) throws WBEMException {
		if (v == null) {
			throw new WBEMException(id, "Not found: " + what);
		}
		return v;
	}

	/** @return the map key of a namespace name */
	private static String key(String namespace) {
		return namespace == null || namespace.isEmpty() ? "root/cimv2" : lc(namespace);
	}

	private static String lc(String s) {
		return String.valueOf(s).toLowerCase();
	}
}
