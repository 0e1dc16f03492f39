package melreria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts one MIDlet of the suite in MicroEmulator, headless and in this JVM, and waits on it.
 */
public final class Phone {
	private Phone() {
	}

	/**
	 * Starts the MIDlet with a JAD holding the suite attributes and the given "key: value" lines,
	 * after the given emulator options.
	 */
	public static void start(String midlet, String jadLines, String... options) throws IOException {
		// A temporary JAD. The suite attributes come first, then the caller's lines.
		File jad = File.createTempFile("suite", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-Name: midc\nMIDlet-Vendor: melreria\nMIDlet-Version: 1.0.0\n" + jadLines);
		}
		java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(options));
		// Emulator options first, the MIDlet class name last.
		args.addAll(java.util.Arrays.asList("--appclassloader", "system", "--propertiesjad", jad.getPath(), midlet));
		Headless.main(args.toArray(new String[0]));
	}

	/** Waits at most ten seconds for the condition, and tells whether it came. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// 200 checks 50 ms apart make the ten seconds. The final check counts a condition that
		// arrives during the last sleep.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		return condition.getAsBoolean();
	}

	/** Waits for a current screen of the type, and returns it. */
	public static <T> T await(Class<T> type) throws InterruptedException {
		// The wait's result is ignored. If no screen is current this returns null, and a screen of
		// another type throws ClassCastException.
		await(() -> type.isInstance(ClientRegistry.getCurrent()));
		return type.cast(ClientRegistry.getCurrent());
	}

	/**
	 * Waits for the command with this label on the screen shown, and returns it. While the client
	 * runs, that is the screen it last set: the display switches to it only later, on its own thread.
	 */
	public static Command command(String label) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Command[] found = new Command[1];
		await(() -> {
			// While Main0 runs, only the screen it last set counts. Once Main0 is gone, another
			// MIDlet's current screen is taken as it is.
			if (display.getCurrentUI() != null
					&& (Main0.getInstance() == null || display.getCurrent() == ClientRegistry.getCurrent()))
				for (Object ui : display.getCurrentUI().getCommandsUI())
					if (((CommandUI) ui).getCommand().getLabel().equals(label))
						found[0] = ((CommandUI) ui).getCommand();
			return found[0] != null;
		});
		if (found[0] == null)
			throw new AssertionError("No command " + label);
		return found[0];
	}

	/** Presses the command with this label on the screen shown, as its soft key does. */
	public static void press(String label) throws InterruptedException {
		Command command = command(label);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Dispatches the command to the current displayable on this thread.
		display.commandAction(command, display.getCurrent());
	}
}
