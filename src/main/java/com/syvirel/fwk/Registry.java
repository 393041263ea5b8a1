package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;
import com.syvirel.fwk.types.impl.Plugin;
import com.syvirel.fwk.types.impl.PluginValue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Registry of the plugins of the project.
 * <p>
 * At first use, the class path is scanned once for the classes of the project's own packages
 * ({@link #SCANNED_PACKAGES}), and:
 * <ul>
 * <li>a class annotated {@link QuartetPlugin} becomes the plugin of its interface (its
 * <code>init()</code> hook is run);</li>
 * <li>an enum implementing a plugin value interface (an interface extending {@link IPluginValue})
 * has each constant added to the plugin of that interface, and so has an instance of each concrete
 * {@link PluginValue} subclass with a public no-argument constructor, and of each class annotated
 * {@link QuartetPluginValue};</li>
 * <li>a class annotated {@link QuartetExtendedPluginValue} is registered as a factory under its key
 * in the extended plugin of its interface.</li>
 * </ul>
 * The plugin of an interface that has no {@link QuartetPlugin} class is an empty {@link Plugin}.
 */
public final class Registry {

	/** Packages whose classes are scanned */
	public static final String[] SCANNED_PACKAGES = { "com.syvirel", "com.selsaren" };

	private static final Logger LOGGER = Logger.getLogger(Registry.class.getName());

	/** Plugins by interface */
	private static final Map<Class<?>, IPlugin<?>> PLUGINS = new ConcurrentHashMap<>();

	/** Extended plugins by interface */
	private static final Map<Class<?>, ExtendedPlugin<?>> EXTENDED_PLUGINS = new ConcurrentHashMap<>();

	/** Concrete implementations found by the scan, by interface (filled on demand) */
	private static final Map<Class<?>, List<Class<?>>> IMPLEMENTATIONS = new ConcurrentHashMap<>();

	/** Classes found by the scan */
	private static List<Class<?>> classes = Collections.emptyList();

	/** Set once the scan is complete */
	private static volatile boolean loaded = false;

	/** Set while the scan runs */
	private static boolean loading = false;

	private Registry() {
	}

	/**
	 * Returns the plugin of an interface. An interface with no plugin gets an empty one, to which
	 * values can be added.
	 *
	 * @param intf the interface of the plugin values
	 * @return the plugin of that interface
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IPluginValue> IPlugin<T> getPlugin(Class<T> intf) {
		ensureLoaded();
		// Lock-free read first; the check is redone under the lock so that two threads never
		// create two plugins for one interface, which would lose the values added to the one
		// replaced.
		IPlugin<T> plugin = (IPlugin<T>) PLUGINS.get(intf);
		if (plugin == null) {
			synchronized (Registry.class) {
				plugin = (IPlugin<T>) PLUGINS.get(intf);
				if (plugin == null) {
					plugin = (IPlugin<T>) newPlugin(Plugin.class);
					PLUGINS.put(intf, plugin);
				}
			}
		}
		return plugin;
	}

	/**
	 * Returns the extended plugin of an interface: the factories of the classes annotated
	 * {@link QuartetExtendedPluginValue} with that interface, by key.
	 *
	 * @param intf the interface of the built instances
	 * @return the extended plugin of that interface (empty if no class was found)
	 */
	@SuppressWarnings("unchecked")
	public static <T> IExtendedPlugin<T> getExtendedPlugin(Class<T> intf) {
		ensureLoaded();
		return (IExtendedPlugin<T>) EXTENDED_PLUGINS.computeIfAbsent(intf, k -> new ExtendedPlugin<>());
	}

	/**
	 * Builds an instance of the project's implementation of an interface: a concrete class of the
	 * scanned packages that implements it and has a constructor accepting the arguments. When
	 * several classes qualify, the one named like the interface without its leading 'I' wins.
	 *
	 * @param intf the interface to implement
	 * @param args the arguments of the constructor
	 * @return the new instance
	 * @throws QuartetRuntimeException if no implementation accepts the arguments
	 */
	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> intf, Object... args) {
		ensureLoaded();
		// Implementations are looked up once per interface and cached; the class list is fixed
		// once the scan has set it, so the cache stays valid.
		final List<Class<?>> impls = IMPLEMENTATIONS.computeIfAbsent(intf, Registry::findImplementations);
		// The first class with an accepting constructor wins, so the class named after the
		// interface is tried before the others.
		for (Class<?> impl : impls) {
			final Constructor<?> c = findConstructor(impl, args);
			if (c != null) {
				return (T) newInstance(c, args);
			}
		}
		throw new QuartetRuntimeException("No implementation of " + intf.getName() + " among " + impls
				+ " has a constructor accepting the arguments " + Arrays.deepToString(args));
	}

	/**
	 * Scans the class path and fills the plugins, once. A call made by the scanning thread itself
	 * (from a constructor or an init hook) sees the plugins filled so far.
	 */
	private static void ensureLoaded() {
		if (loaded) {
			return;
		}
		synchronized (Registry.class) {
			// loading lets a re-entrant call from the scanning thread return at once instead of
			// scanning again; other threads wait on the lock until the scan ends.
			if (loaded || loading) {
				return;
			}
			loading = true;
			try {
				load();
			} finally {
				// Set even if the scan fails, so it is never retried and the plugins keep whatever
				// was filled before the failure.
				loading = false;
				loaded = true;
			}
		}
	}

	private static void load() {
		final ClassLoader loader = Registry.class.getClassLoader();
		final List<Class<?>> found = new ArrayList<>();
		for (String name : scanClassNames(loader)) {
			try {
				// initialize=false keeps static initializers from running here, so no class code
				// runs before the list is complete. Classes that fail to link are skipped.
				found.add(Class.forName(name, false, loader));
			} catch (Throwable t) {
				LOGGER.log(Level.FINE, "Skipping class " + name, t);
			}
		}
		classes = found;

		// Plugin classes
		for (Class<?> c : found) {
			final QuartetPlugin annotation = c.getAnnotation(QuartetPlugin.class);
			if (annotation != null) {
				final IPlugin<?> plugin = newPlugin(c);
				// The first plugin class in name order wins. An init hook that asks for the plugin
				// of an interface whose plugin class comes later creates an empty plugin, and that
				// class is then ignored here.
				if (plugin != null && PLUGINS.putIfAbsent(annotation.intf(), plugin) != null) {
					LOGGER.warning("Plugin class " + c.getName() + " ignored: " + annotation.intf().getName()
							+ " already has the plugin " + PLUGINS.get(annotation.intf()).getClass().getName());
				}
			}
		}

		// Plugin values and factories, the enum constants first
		for (boolean enums : new boolean[] { true, false }) {
			for (Class<?> c : found) {
				if (c.isEnum() == enums) {
					try {
						registerValues(c);
					} catch (Throwable t) {
						LOGGER.log(Level.WARNING, "Cannot register the plugin values of " + c.getName(), t);
					}
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void registerValues(Class<?> c) throws ReflectiveOperationException {
		final QuartetExtendedPluginValue extended = c.getAnnotation(QuartetExtendedPluginValue.class);
		if (extended != null) {
			final ExtendedPlugin plugin = (ExtendedPlugin) getExtendedPlugin(extended.intf());
			plugin.add(new ClassFactoryValue<>(extended.key(), c));
		}

		// An enum returns here: its constants are the values, and it is never instantiated.
		if (c.isEnum() && IPluginValue.class.isAssignableFrom(c)) {
			final Set<Class<?>> intfs = pluginValueInterfaces(c);
			for (Object constant : c.getEnumConstants()) {
				addToPlugins((IPluginValue) constant, intfs);
			}
			return;
		}

		final QuartetPluginValue annotated = c.getAnnotation(QuartetPluginValue.class);
		final boolean isPluginValueClass = PluginValue.class.isAssignableFrom(c) && isConcrete(c)
				&& hasPublicNoArgConstructor(c);
		// Besides the annotation or the PluginValue test, the class must itself be a plugin value
		// for the cast below.
		if ((annotated == null && !isPluginValueClass) || !IPluginValue.class.isAssignableFrom(c)) {
			return;
		}
		// The no-argument constructor may be non-public for an annotated class; if there is none,
		// the exception ends up in the caller's log.
		final Constructor<?> constructor = c.getDeclaredConstructor();
		constructor.setAccessible(true);
		final IPluginValue value = (IPluginValue) constructor.newInstance();
		// An annotated class that is not a registrable PluginValue goes only to the plugin named
		// by its annotation.
		final Set<Class<?>> intfs = isPluginValueClass ? pluginValueInterfaces(c) : new LinkedHashSet<>();
		if (annotated != null && IPluginValue.class.isAssignableFrom(annotated.intf())) {
			intfs.add(annotated.intf());
		}
		addToPlugins(value, intfs);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void addToPlugins(IPluginValue value, Set<Class<?>> intfs) {
		for (Class<?> intf : intfs) {
			final IPlugin plugin = getPlugin((Class) intf);
			// Values already registered, e.g. by the init hook of the plugin, are not added twice
			if (plugin.valueOf(value.key()) != value) {
				plugin.add(value);
			}
		}
	}

	/**
	 * @return the interfaces implemented by c, directly or not, that are plugin value interfaces
	 */
	private static Set<Class<?>> pluginValueInterfaces(Class<?> c) {
		// Example: an enum implementing IFoo, with IFoo extending IBar extending IPluginValue,
		// gives {IFoo, IBar}. Interfaces of superclasses count too.
		final Set<Class<?>> result = new LinkedHashSet<>();
		final List<Class<?>> toVisit = new ArrayList<>();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			toVisit.addAll(Arrays.asList(k.getInterfaces()));
		}
		while (!toVisit.isEmpty()) {
			final Class<?> i = toVisit.remove(toVisit.size() - 1);
			// IPluginValue and IFactoryValue are left out so they never get a plugin of their own;
			// result.add fails on an interface already seen, so shared superinterfaces are walked
			// once.
			if (IPluginValue.class.isAssignableFrom(i) && i != IPluginValue.class && i != IFactoryValue.class
					&& result.add(i)) {
				toVisit.addAll(Arrays.asList(i.getInterfaces()));
			}
		}
		return result;
	}


	/**
	 * Instantiates a plugin class and runs its init hook.
	 */
	private static IPlugin<?> newPlugin(Class<?> c) {
		try {
			final Constructor<?> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			final IPlugin<?> plugin = (IPlugin<?>) constructor.newInstance();
			if (plugin instanceof Plugin) {
				// init is looked up on Plugin itself, so it is found however the subclass is
				// declared.
				final Method init = Plugin.class.getDeclaredMethod("init");
				init.setAccessible(true);
				init.invoke(plugin);
			}
			return plugin;
		} catch (InvocationTargetException e) {
			throw new QuartetRuntimeException("Cannot initialize the plugin " + c.getName(), e.getCause());
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new QuartetRuntimeException("Cannot instantiate the plugin " + c.getName(), e);
		}
	}

	/**
	 * @return the concrete classes of the scanned packages implementing intf, the one named like
	 *         the interface (without its leading 'I') first
	 */
	private static List<Class<?>> findImplementations(Class<?> intf) {
		final String preferred = intf.getSimpleName().replaceFirst("^I(?=[A-Z])", "");
		final List<Class<?>> result = new ArrayList<>();
		for (Class<?> c : classes) {
			try {
				if (c != intf && intf.isAssignableFrom(c) && isConcrete(c) && !c.isAnonymousClass()
						&& !c.isLocalClass()) {
					if (c.getSimpleName().equals(preferred)) {
						// Preferred classes go to the front; if two packages have one, the later
						// in name order comes first.
						result.add(0, c);
					} else {
						result.add(c);
					}
				}
			} catch (Throwable t) {
				LOGGER.log(Level.FINE, "Skipping class " + c.getName(), t);
			}
		}
		return result;
	}

	/**
	 * @return the non-private constructor of c accepting the arguments, or <code>null</code>
	 */
	private static Constructor<?> findConstructor(Class<?> c, Object[] args) {
		final Object[] a = args == null ? new Object[0] : args;
		for (Constructor<?> constructor : c.getDeclaredConstructors()) {
			if (Modifier.isPrivate(constructor.getModifiers())) {
				continue;
			}
			final Class<?>[] types = constructor.getParameterTypes();
			if (types.length != a.length) {
				continue;
			}
			boolean accepts = true;
			for (int i = 0; i < types.length && accepts; i++) {
				// null fits any reference parameter but no primitive one; a boxed argument fits
				// its primitive (Integer 3 fits int) but is never widened (Integer 3 does not fit
				// long). Among several fitting constructors the pick follows
				// getDeclaredConstructors, whose order is unspecified.
				accepts = a[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(a[i]);
			}
			if (accepts) {
				return constructor;
			}
		}
		return null;
	}

	private static Object newInstance(Constructor<?> c, Object[] args) {
		try {
			c.setAccessible(true);
			return c.newInstance(args == null ? new Object[0] : args);
		} catch (InvocationTargetException e) {
			final Throwable cause = e.getCause();
			// Unchecked exceptions of the constructor are rethrown as they are, so callers can
			// catch their own types.
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new QuartetRuntimeException("Cannot build " + c.getDeclaringClass().getName(), cause);
		} catch (ReflectiveOperationException e) {
			throw new QuartetRuntimeException("Cannot build " + c.getDeclaringClass().getName(), e);
		}
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == boolean.class) {
			return Boolean.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == short.class) {
			return Short.class;
		} else if (type == byte.class) {
			return Byte.class;
		} else if (type == char.class) {
			return Character.class;
		}
		return Void.class;
	}

	private static boolean isConcrete(Class<?> c) {
		return !c.isInterface() && !c.isAnnotation() && !c.isEnum() && !Modifier.isAbstract(c.getModifiers());
	}

	private static boolean hasPublicNoArgConstructor(Class<?> c) {
		try {
			return Modifier.isPublic(c.getConstructor().getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Lists the classes of the scanned packages found in the directories and jars of the class
	 * path (the entries of <code>java.class.path</code> and the roots holding the scanned
	 * packages).
	 */
	private static Set<String> scanClassNames(ClassLoader loader) {
		final Set<Path> roots = new LinkedHashSet<>();
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			if (!entry.isEmpty()) {
				roots.add(Paths.get(entry).toAbsolutePath().normalize());
			}
		}
		// Roots that the loader serves but java.class.path does not list are found from where the
		// loader serves the package directories.
		for (String pkg : SCANNED_PACKAGES) {
			final String dir = pkg.replace('.', '/');
			try {
				final Enumeration<URL> urls = loader.getResources(dir);
				while (urls.hasMoreElements()) {
					final Path root = rootOf(urls.nextElement(), dir);
					if (root != null) {
						roots.add(root);
					}
				}
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Cannot list the class path roots of " + pkg, e);
			}
		}

		// Sorted set: the scan goes in name order on every run, and a class present in several
		// roots is listed once.
		final Set<String> names = new TreeSet<>();
		for (Path root : roots) {
			try {
				if (Files.isDirectory(root)) {
					for (String pkg : SCANNED_PACKAGES) {
						final Path dir = root.resolve(pkg.replace('.', File.separatorChar));
						if (Files.isDirectory(dir)) {
							try (Stream<Path> files = Files.walk(dir)) {
								// Relative to the root and with forward slashes, so a file gives
								// com/syvirel/fwk/Registry.class on every platform.
								files.forEach(f -> addClassName(names, root.relativize(f).toString()
										.replace(File.separatorChar, '/')));
							}
						}
					}
				} else if (Files.isRegularFile(root)) {
					try (JarFile jar = new JarFile(root.toFile())) {
						for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
							addClassName(names, e.nextElement().getName());
						}
					}
				}
			} catch (IOException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Cannot scan the class path entry " + root, e);
			}
		}
		return names;
	}

	/**
	 * @return the directory or jar holding the resource, or <code>null</code>
	 */
	private static Path rootOf(URL url, String dir) {
		try {
			if ("file".equals(url.getProtocol())) {
				Path p = Paths.get(url.toURI());
				// Climbs one level per package segment: for com/syvirel, .../classes/com/syvirel
				// gives .../classes.
				for (int i = dir.split("/").length; i > 0 && p != null; i--) {
					p = p.getParent();
				}
				return p;
			} else if ("jar".equals(url.getProtocol())) {
				// The path of jar:file:/lib/a.jar!/com/syvirel is file:/lib/a.jar!/com/syvirel;
				// the part before !/ is the jar itself.
				final String spec = url.getPath();
				final int sep = spec.indexOf("!/");
				return Paths.get(new URL(sep < 0 ? spec : spec.substring(0, sep)).toURI());
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Cannot read the class path root of " + url, e);
		}
		return null;
	}

	/**
	 * Adds the binary name of a class file path (relative to its root) if it is in the scanned
	 * packages.
	 */
	private static void addClassName(Set<String> names, String path) {
		if (!path.endsWith(".class") || path.endsWith("module-info.class") || path.endsWith("package-info.class")) {
			return;
		}
		final String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
		for (String pkg : SCANNED_PACKAGES) {
			if (name.startsWith(pkg + '.')) {
				names.add(name);
				return;
			}
		}
	}

	/**
	 * Extended plugin: the factories of an interface, by key. A text key that matches no key
	 * exactly finds the key equal to it in another case (MDX names, such as those of the RETURN
	 * functions, ignore the case).
	 *
	 * @param <T> the interface of the built instances
	 */
	private static class ExtendedPlugin<T> extends Plugin<IFactoryValue<T>> implements IExtendedPlugin<T> {

		private static final long serialVersionUID = 1L;

		@Override
		public IFactoryValue<T> valueOf(Object... keys) {
			final IFactoryValue<T> value = super.valueOf(keys);
			// The case-insensitive fallback applies only to a single text key that had no exact
			// match.
			if (value != null || keys == null || keys.length != 1 || !(keys[0] instanceof String)) {
				return value;
			}
			// Linear over all keys; if several keys differ only in case, the first met in the
			// map's order is returned.
			for (Object key : values.keySet()) {
				if (key instanceof String && ((String) key).equalsIgnoreCase((String) keys[0])) {
					return values.get(key);
				}
			}
			return null;
		}
	}

	/**
	 * Factory value that builds instances of a class with the constructor that accepts the given
	 * arguments.
	 *
	 * @param <T> the interface of the built instances
	 */
	private static class ClassFactoryValue<T> implements IFactoryValue<T> {

		private static final long serialVersionUID = 1L;

		/** The key of this factory */
		protected final String key;

		/** The class whose instances are built */
		protected final Class<?> type;

		ClassFactoryValue(String key, Class<?> type) {
			this.key = key;
			this.type = type;
		}

		@Override
		public Object key() {
			return key;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T create(Object... args) {
			final Constructor<?> c = findConstructor(type, args);
			if (c == null) {
				throw new QuartetRuntimeException("No constructor of " + type.getName()
						+ " accepts the arguments " + Arrays.deepToString(args));
			}
			return (T) newInstance(c, args);
		}

		@Override
		public String toString() {
			return key + "=" + type.getName();
		}
	}
}
