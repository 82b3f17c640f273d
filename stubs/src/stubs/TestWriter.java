/*
 * Stand-in, not the real tool: the test generation shared by the Randoop and Testful stand-ins
 * (stubs/, see the README). It writes JUnit 4 tests that make objects of the given classes and call
 * their public methods with generated arguments, each call run once here first: a call that throws
 * is left out, and a primitive or String result gets an assert line of its own.
 */
package stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class TestWriter {

	private final Random random;

	public TestWriter(long seed) {
		random = new Random(seed);
	}

	/**
	 * Writes dir/testClass.java, in the default package, with at most limit test methods; attempt i
	 * calls the next public method of its class in turn, so a method whose call throws is left out
	 * and the others get their tests. The same seed gives the same tests. Returns the number written.
	 */
	public int write(File dir, String testClass, List<Class<?>> classes, int limit) throws IOException {
		StringBuilder tests = new StringBuilder();
		int count = 0;
		for (int i = 0; i < limit * 4 && count < limit; i++) {
			Class<?> c = classes.get(i % classes.size());
			List<Method> methods = methods(c);
			Constructor<?> constructor = constructor(c);
			if (constructor == null || methods.isEmpty()) {
				continue;
			}
			String body = test(c, constructor, methods.get(i / classes.size() % methods.size()));
			if (body != null) {
				count++;
				tests.append("\n\t@Test\n\tpublic void test" + count + "() throws Throwable {\n" + body + "\t}\n");
			}
		}
		dir.mkdirs();
		FileWriter out = new FileWriter(new File(dir, testClass + ".java"));
		out.write("import org.junit.Test;\nimport static org.junit.Assert.*;\n\npublic class " + testClass + " {\n" + tests + "}\n");
		out.close();
		return count;
	}

	/** The body of one test, or null when making the object or the call throws. */
	private String test(Class<?> c, Constructor<?> constructor, Method method) {
		String type = c.getCanonicalName();
		Object[] args = new Object[constructor.getParameterCount()];
		String body = "\t\t" + type + " var0 = new " + type + "(" + arguments(constructor.getParameterTypes(), args) + ");\n";
		Object[] callArgs = new Object[method.getParameterCount()];
		String call = (Modifier.isStatic(method.getModifiers()) ? type : "var0") + "." + method.getName() + "("
				+ arguments(method.getParameterTypes(), callArgs) + ")";
		Object result;
		try {
			result = method.invoke(constructor.newInstance(args), callArgs);
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			return null;
		}
		Class<?> returns = method.getReturnType();
		if (returns == void.class) {
			return body + "\t\t" + call + ";\n";
		}
		body += "\t\t" + returns.getCanonicalName() + " var1 = " + call + ";\n";
		if (returns == boolean.class) {
			return body + "\t\tassert" + (Boolean.TRUE.equals(result) ? "True" : "False") + "(var1);\n";
		}
		if (returns == double.class || returns == float.class) {
			return body + "\t\tassertEquals(" + literal(result) + ", var1, 0.0001);\n";
		}
		if (returns.isPrimitive() || returns == String.class && result != null && ((String) result).length() < 100) {
			return body + "\t\tassertEquals(" + literal(result) + ", var1);\n";
		}
		return body;
	}

	/** Generated values for the parameters, put in values, as Java source. */
	private String arguments(Class<?>[] types, Object[] values) {
		String source = "";
		for (int i = 0; i < types.length; i++) {
			int n = new int[] { -1, 0, 1, 2, 10, 100 }[random.nextInt(6)];
			Class<?> t = types[i];
			values[i] = t == int.class || t == Integer.class ? (Object) n
					: t == long.class || t == Long.class ? (Object) (long) n
					: t == short.class || t == Short.class ? (Object) (short) n
					: t == byte.class || t == Byte.class ? (Object) (byte) n
					: t == double.class || t == Double.class ? (Object) (double) n
					: t == float.class || t == Float.class ? (Object) (float) n
					: t == boolean.class || t == Boolean.class ? (Object) (n > 0)
					: t == char.class || t == Character.class ? (Object) (char) ('a' + n + 1)
					: new String[] { "", "hi", "Hello world" }[random.nextInt(3)];
			source += (i > 0 ? ", " : "") + literal(values[i]);
		}
		return source;
	}

	private static String literal(Object value) {
		if (value instanceof String) {
			return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
		}
		if (value instanceof Character) {
			return "(char) " + (int) (Character) value;
		}
		String cast = value instanceof Short ? "(short) " : value instanceof Byte ? "(byte) " : "";
		String suffix = value instanceof Long ? "L" : value instanceof Float ? "f" : value instanceof Double ? "d" : "";
		return cast + value + suffix;
	}

	private static boolean supported(Class<?>[] types) {
		for (Class<?> t : types) {
			if (!t.isPrimitive() && t != String.class && !Number.class.isAssignableFrom(t) && t != Boolean.class && t != Character.class
					|| t == void.class) {
				return false;
			}
		}
		return true;
	}

	/** The public methods declared by the class, whose parameters can be generated, by name. */
	static List<Method> methods(Class<?> c) {
		List<Method> methods = new ArrayList<Method>();
		for (Method m : c.getDeclaredMethods()) {
			if (Modifier.isPublic(m.getModifiers()) && !m.isSynthetic() && !m.getName().equals("main") && supported(m.getParameterTypes())) {
				methods.add(m);
			}
		}
		methods.sort(Comparator.comparing(Method::toString));
		return methods;
	}

	/** The public constructor with the fewest parameters that can be generated, or null. */
	static Constructor<?> constructor(Class<?> c) {
		if (Modifier.isAbstract(c.getModifiers()) || !Modifier.isPublic(c.getModifiers())) {
			return null;
		}
		Constructor<?>[] constructors = c.getConstructors();
		Arrays.sort(constructors, Comparator.comparing(Constructor::getParameterCount));
		for (Constructor<?> constructor : constructors) {
			if (supported(constructor.getParameterTypes())) {
				return constructor;
			}
		}
		return null;
	}
}
