package com.syvirel.pivot.mdx.impl;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IPluginValue;
import com.syvirel.fwk.types.impl.Plugin;
import com.syvirel.fwk.util.MessageUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

/**
 * This is a hack to make plugins managed by MDX engine case insensitive.
 * 
 *
 * @param <T> the {@link IPluginValue} type handled by this plugin.
 */
public class CaseInsentivePlugin<T extends IPluginValue> extends Plugin<T> {
	
	private static final long serialVersionUID = 4848460141932661228L;
	private static final Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx");
	
	/** Case insensitive version of the underlying table*/
	protected ConcurrentMap<String, T> caseInsensitive = new ConcurrentHashMap<String, T>();
	/**
	 * Static and shared by every instance. It gains one entry per distinct name and is never
	 * cleared.
	 */
	protected final static ConcurrentMap<String, String> caseInsensitiveSymbolNames = new ConcurrentHashMap<String, String>();
	
	/**
	 * Returns a case insensitive symbol name given the actual name of the object.
	 * 
	 * Standard MDX engine specified by the OLE DB specification behaves in such a way
	 * that it's ignoring the case (upper/lower) of the {@link Function}s names.
	 * For instance : WiTh MeMBer, {[measures].[MAX_PRICE]} aS [max_price], will be 
	 * evaluated in the same way 
	 * WITH MEMBER {[measures].[MAX_PRICE]} AS [max_price] 
	 * and -of course- as
	 * WITH MEMBER {[measures].[MAX_PRICE]} AS [MAX_PRICE]
	 * or even 
	 * WITH MEMBER {[measures].[MAX_PRICE]} AS [MaX_PricE]
	 * as lower/upper case of function names is ignored by the MDX parser. 
	 * As we are using a strategy that transforms most of the MDX Statements 
	 * into their Java equivalent, this behavior can not be emulated without some 
	 * dirty hack.
	 * 
	 * @param name is the non-case insensitive name of the object.
	 * @return the case insensitive name of the object.
	 */
	public static String caseInsensitiveSymbolName(String name) {
		String caseInsensitiveName = caseInsensitiveSymbolNames.get(name);
		if(null == caseInsensitiveName) {
			// Dirty hack , should be deleted if possible.
			caseInsensitiveName = '$' +  name.toUpperCase();
			// Concurrent callers compute the same string for a name, so losing the putIfAbsent
			// race is harmless.
			caseInsensitiveSymbolNames.putIfAbsent(name, caseInsensitiveName);
		}
		return caseInsensitiveName;
	}
	
	
	@SuppressWarnings("unchecked")
	public static <P extends IPluginValue> P findPluginValue(Class<P> pluginClass, String name, boolean caseSensitive) {
		// In case-insensitive mode the folded name is looked up, which reaches the caseInsensitive
		// table of this plugin type through valueOf.
		return (P) Registry.<P>getPlugin(pluginClass).valueOf(caseSensitive ? name : caseInsensitiveSymbolName(name));
	}
	

	@Override
	public T add(T pv) {
		T previous = super.add(pv);
		T previousCI = caseInsensitive.put(caseInsensitiveSymbolName(String.valueOf(pv.key())), pv);
		// The new key is new to the base table but folds to the same name as an existing value.
		// That older value is removed from the base table and reported as the one replaced.
		if(previousCI != null && previous == null) {
			super.remove(previousCI);
			previous = previousCI;
		}
		if(previous != null) {
			logger.warning(MessageUtil.formMessage("activepivot-mdx", "INIT_PLUGIN_OVERRIDE", previous.getClass().getName(), pv.getClass().getName()));			
		}
		return previous; 
	}

	@Override
	public T remove(T en) {
		T v = super.remove(en);
		// The two-argument remove deletes the folded entry only while it still maps to en, so a
		// newer value under the same folded name stays.
		caseInsensitive.remove(caseInsensitiveSymbolName(String.valueOf(en.key())), en);
		return v;
	}


	@Override
	public void clear() {
		caseInsensitive.clear();
		super.clear();
	}


	@Override
	public T valueOf(Object... keys) {
		T pv = super.valueOf(keys);
		if(pv == null) {
			if(keys != null && keys.length == 1) {
				// The fallback applies only to single-key lookups. The key is used as given, so
				// callers must pass the folded form, as findPluginValue does.
				pv = caseInsensitive.get(String.valueOf(keys[0]));
			}
		}
		return pv;
	}
}
