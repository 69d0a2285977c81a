/*
 * Reroutes System.exit calls made from StockClientReceiver to the static exit method here. That
 * method records the status in the exit.status system property, and the test JVM keeps running.
 * Exit is the interceptor for the System.exit method reference. findInterceptors adds it to
 * Robolectric's own interceptors, and createClassLoaderConfig has StockClientReceiver instrumented
 * so its calls are rewritten. Tests read the property afterwards.
 */
package semaphore.stocktrade.shinhan;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Robolectric with StockClientReceiver's System.exit call intercepted: the status goes into the
 * system property exit.status and the test JVM goes on.
 */
public class ExitRecordingRunner extends RobolectricTestRunner {
	public ExitRecordingRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	public static void exit(int status) {
		// Stored as a string, and each call overwrites the previous status.
		System.setProperty("exit.status", "" + status);
	}

	/** Robolectric makes its own instance (public, no arguments) where it links the call. */
	public static class Exit extends Interceptor {
		public Exit() {
			super(new MethodRef("java.lang.System", "exit"));
		}

		public Function<Object, Object> handle(MethodSignature signature) {
			// Used on Robolectric's reflective dispatch path: params[0] is the boxed int status,
			// and null stands for the void return.
			return (theClass, value, params) -> {
				exit((Integer) params[0]);
				return null;
			};
		}

		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			// Looked up with the type passed in, which must match exit(int) returning void, the
			// same shape as System.exit.
			return MethodHandles.lookup().findStatic(ExitRecordingRunner.class, "exit", type);
		}
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		// Keeps every default interceptor and adds Exit to a new list.
		Collection<Interceptor> all = new ArrayList<Interceptor>(super.findInterceptors());
		all.add(new Exit());
		return all;
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Without this, StockClientReceiver would not be rewritten and its System.exit calls would
		// never reach the interceptor.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedClass("semaphore.stocktrade.shinhan.StockClientReceiver").build();
	}
}
