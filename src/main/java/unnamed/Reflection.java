package unnamed;

public class Reflection {
	public static final ReflectionFactory factory;
	public static final KClass[] emptyClasses = new KClass[0];

	public static KClass getKotlinClass(Class jClass) {
		return factory.a(jClass);
	}

	public static String renderLambda(RenderableLambda type) {
		return factory.b(type);
	}

	public static String renderType(RenderableType renderer) {
		return factory.c(renderer);
	}

	static {
		// Uses ReflectionFactoryImpl if it loads and casts. Any caught failure falls back to the
		// base ReflectionFactory, so factory is never null.
		ReflectionFactory v = null;
		try {
			v = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
		} catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
		}
		factory = (v != null) ? v : new ReflectionFactory();
	}
}
