import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Test helper: BlueCove's emulated radio inside this JVM. The MIDlet's threads share one emulated
 * device; runNewEmulatorStack gives the other phone a device of its own.
 */
public final class Radio
{
	private Radio()
	{
	}

	public static void on() throws Exception
	{
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	public static void off()
	{
		EmulatorTestsHelper.stopInProcessServer();
	}
}
