import org.junit.rules.ExternalResource;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Test helper, a class rule: BlueCove's emulated radio inside this JVM. The MIDlet's threads share
 * one emulated device; runNewEmulatorStack gives the other phone a device of its own.
 */
public final class Radio extends ExternalResource
{
	protected void before() throws Exception
	{
		// The in-process server must run before any thread opens the emulated stack.
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		// MIDlet threads started later default to the test thread's stack, so they all share one
		// device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	protected void after()
	{
		EmulatorTestsHelper.stopInProcessServer();
	}
}
