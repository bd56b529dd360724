/*
 * Keeps weak references to objects handed to it in debug builds, then lists the class names of
 * those still reachable, which points at objects that should have been freed. One shared instance
 * holds the list between the monitor and check calls.
 */
package com.elvaza.utils;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Vector;

import su.normedex.sovietkate.KApplication;

// Вспомогательный класс для отслеживания утечек памяти
public class LeakDetector {
	
	private final Vector<WeakReference<Object>> refs = new Vector<WeakReference<Object>>();
	private static LeakDetector instance;
	
	private LeakDetector() {}
	
	// это класс-синглтон
	public static LeakDetector getInstance()
	{
		if(instance == null)
			instance = new LeakDetector();
		return instance;
	}
	
	// отслеживаем только в режиме отладки
	public void monitorObject(Object o)
	{
		if(!KApplication.is_dev) return;
		if(o == null) return;

		// The identity comparison keeps an object from being listed twice.
		for(WeakReference<Object> ref : refs)
		{
			if(ref.get() == o)
				return;
		}
		refs.add(new WeakReference<Object>(o));
	}
	
	// возвращает массив с классами объектов, на которые не освобождены сильные ссылки
	public Vector<String> checkLeaks()
	{
		System.gc();
		Vector<String> result = new Vector<String>();
		// Walking backwards lets cleared entries be removed by index without skipping the entry
		// after them.
		for(int i = refs.size() - 1; i >= 0; i--)
		{
			Object alive = refs.elementAt(i).get();
			if(alive != null)
			{
				String cls = alive.getClass().getName();
				if(TextUtils.isEmpty(cls)) cls = "Unknown class";
				result.add(cls);
			}
			else
			{
				refs.remove(i);
			}
		}
		refs.trimToSize();
		return result;
	}
	
}
