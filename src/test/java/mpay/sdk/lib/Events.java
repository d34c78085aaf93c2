/*
 * Records each listener call as text, in call order, through a dynamic proxy that as builds for
 * any listener interface. Tests read the record with list and reset it with clear.
 */
package mpay.sdk.lib;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mpay.sdk.lib.model.DevItem;

/** Records each listener call as "name(arg, arg)", in order. */
final class Events implements InvocationHandler {
	final List<String> seen = Collections.synchronizedList(new ArrayList<>());

	<T> T as(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			// Object methods are answered without being recorded: equals by identity, hashCode as
			// 0, toString as a fixed text. Returning null for equals or hashCode would fail when
			// the result is unboxed.
			return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "Events";
		}
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i] instanceof DevItem) {
				DevItem item = (DevItem) args[i];
				// A DevItem becomes name, address, bond flag and RSSI separated by spaces, e.g.
				// Card Reader 00:11:22:33:44:55 false -60.
				args[i] = item.dev_name + " " + item.dev_address + " " + item.dev_isBond + " " + item.dev_rssi;
			}
		}
		// The brackets of Arrays.toString are stripped, so arguments true and V1.00 give
		// onGetVersion(true, V1.00), and no arguments give name().
		String call = method.getName() + "(" + (args == null ? "" : Arrays.toString(args).replaceAll("^\\[|\\]$", "")) + ")";
		seen.add(call);
		return null;
	}

	void clear() {
		seen.clear();
	}

	List<String> list() {
		// Iterating a synchronized list needs its lock, so the copy is taken under the lock and
		// callers get a snapshot.
		synchronized (seen) {
			return new ArrayList<>(seen);
		}
	}

	@Override
	public String toString() {
		return list().toString();
	}
}
