// Stand-in for the host agent's event delivery: calls each registered subscriber of an event's type.
package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Processor {

	/** Marks a one-argument method that receives the events of the given type. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Subscribe {
		Class<?> type();
	}

	private final List<Map.Entry<Object, Method>> _subscribers = new CopyOnWriteArrayList<>();

	public void register(Object $listener) {
		for (Method method : $listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(Subscribe.class)) {
				method.setAccessible(true);
				_subscribers.add(Map.entry($listener, method));
			}
		}
	}

	public void emit(Object $event) {
		for (Map.Entry<Object, Method> subscriber : _subscribers) {
			Method method = subscriber.getValue();
			if (!method.getAnnotation(Subscribe.class).type().isInstance($event)) {
				continue;
			}
			try {
				method.invoke(subscriber.getKey(), $event);
			} catch (InvocationTargetException $exception) {
				throw new RuntimeException($exception.getCause());
			} catch (IllegalAccessException $exception) {
				throw new RuntimeException($exception);
			}
		}
	}
}
