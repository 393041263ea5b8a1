// Stand-in for the cube server: the store of the context values of its sessions.
package com.syvirel.stub;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.pivot.mdx.MdxRuntimeException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The context values of the sessions of the stand-in cube server, per session and cube. The MDX
 * context of a session on a cube starts as a copy of the cube's own
 * ({@link StandInCube#getMdxContext()}). Before the host runs a statement for a session, it calls
 * {@link #enter(String)}, which makes it the current session of the thread and puts its MDX
 * contexts into the contexts of the cubes, where the engine reads them.
 */
public class StandInContextValues implements IContextValueManager {

	/** The manager of the cubes */
	protected final StandInManager manager;

	/** The values by session id, then by cube id, then by context interface */
	protected final Map<String, Map<String, Map<Class<? extends IContextValue>, IContextValue>>> sessions =
			new HashMap<String, Map<String, Map<Class<? extends IContextValue>, IContextValue>>>();

	/** The session whose statement the thread runs */
	protected final ThreadLocal<String> current = new ThreadLocal<String>();

	/**
	 * @param manager the manager of the cubes
	 */
	public StandInContextValues(StandInManager manager) {
		this.manager = manager;
	}

	/**
	 * Makes a session the current one of the thread and puts its MDX context on each cube into the
	 * context of that cube.
	 *
	 * @param sessionId the id of the session
	 */
	public void enter(String sessionId) {
		current.set(sessionId);
		for (IMultiVersionActivePivot pivot : manager.getActivePivots().values()) {
			pivot.getContext().set(IMdxContext.class, getContextValue(sessionId, pivot.getId(), IMdxContext.class));
		}
	}

	/**
	 * @return the values of a session on a cube, made on first use with a copy of the cube's MDX context
	 */
	protected synchronized Map<Class<? extends IContextValue>, IContextValue> values(String sessionId, String pivotId) {
		return sessions.computeIfAbsent(sessionId, s -> new HashMap<String, Map<Class<? extends IContextValue>, IContextValue>>())
				.computeIfAbsent(pivotId, p -> {
					final IMultiVersionActivePivot pivot = manager.getActivePivots().get(p);
					final IMdxContext cube = pivot instanceof StandInCube ? ((StandInCube) pivot).getMdxContext() : null;
					final Map<Class<? extends IContextValue>, IContextValue> values =
							new LinkedHashMap<Class<? extends IContextValue>, IContextValue>();
					values.put(IMdxContext.class, null == cube ? new MdxContext() : cube.clone());
					return values;
				});
	}

	@Override
	public synchronized void setSessionContextValues(String sessionId, String pivotId, IContextValue... values) {
		final Map<Class<? extends IContextValue>, IContextValue> session = values(sessionId, pivotId);
		for (IContextValue v : values) {
			if (v instanceof IMdxContext) {
				((IMdxContext) session.get(IMdxContext.class)).putAll((IMdxContext) v);
			} else {
				session.put(v.getContextInterface(), v);
			}
		}
	}

	@Override
	public synchronized <T extends IContextValue> T getContextValue(String sessionId, String pivotId, Class<T> contextInterface) {
		return contextInterface.cast(values(sessionId, pivotId).get(contextInterface));
	}

	/**
	 * Removes the entries of the element from the MDX context of the current session.
	 *
	 * @throws MdxRuntimeException if that context holds no such element
	 */
	@Override
	public synchronized void dropElement(String pivotId, String elementName, String type) {
		final IMdxContext context = getContextValue(current.get(), pivotId, IMdxContext.class);
		final String t = type.toLowerCase(Locale.ROOT);
		final String key = MdxContextUtil.getContextKey(context, t, elementName);
		if (null == key) {
			throw new MdxRuntimeException("The " + t + " " + elementName + " does not exist!");
		}
		context.keySet().removeIf(k -> k.startsWith(key + MdxContext.SEPARATOR));
	}

}
