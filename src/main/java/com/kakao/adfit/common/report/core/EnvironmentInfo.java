package com.kakao.adfit.common.report.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The values of a class's public static getters without parameters, such as Environment's
 * folders and storage state, one "name=value" a line.
 */
public final class EnvironmentInfo {

	public static String get(Class<?> cls) {
		StringBuilder result = new StringBuilder();
		for (Method method : cls.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0
					&& method.getName().startsWith("get")) {
				try {
					result.append(method.getName()).append('=').append(method.invoke(null)).append('\n');
				} catch (Exception e) {
					// A getter that fails is left out.
				}
			}
		}
		return result.toString();
	}
}
