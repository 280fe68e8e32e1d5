/*
 * Routes Kotlin reflection calls through one shared ReflectionFactory, chosen once when the class
 * loads.
 */
package unnamed;

import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.ReflectionFactory;
import kotlin.reflect.KClass;

public class Reflection {
	public static final ReflectionFactory factory;
	public static final KClass[] emptyClasses = new KClass[0];

	public static KClass getKotlinClass(Class jClass) {
		return factory.getOrCreateKotlinClass(jClass);
	}

	public static String renderLambda(Lambda type) {
		return factory.renderLambdaToString(type);
	}

	public static String renderType(FunctionBase renderer) {
		return factory.renderLambdaToString(renderer);
	}

	static {
		// The full implementation is loaded by name. If that throws one of the caught exceptions,
		// the basic ReflectionFactory is used instead, so factory is not null.
		ReflectionFactory v = null;
		try {
			v = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
		} catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
		}
		factory = (v != null) ? v : new ReflectionFactory();
	}
}
