package com.elritia.phoenix.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's native C++ engine, which is not part of this project: the shadows beside this
 * class answer the Java classes' native methods by logging each call and keeping it with its arguments.
 */
public class Engine
{
	private static final List<Object[]> calls = new ArrayList<Object[]>();
	
	// Keeps a call: its name first, then its arguments.
	static synchronized void receive(String name, Object... arguments)
	{
		final Object[] call = new Object[arguments.length + 1];
		
		call[0] = name;
		System.arraycopy(arguments, 0, call, 1, arguments.length);
		calls.add(call);
		
		Log.i("Engine", name + Arrays.deepToString(arguments));
	}
	
	// The arguments of each call of that name, in order.
	public static synchronized List<Object[]> received(String name)
	{
		final List<Object[]> found = new ArrayList<Object[]>();
		
		for (Object[] call : calls)
			if (call[0].equals(name))
				found.add(Arrays.copyOfRange(call, 1, call.length));
		
		return found;
	}
	
	public static synchronized void clear()
	{
		calls.clear();
	}
}
