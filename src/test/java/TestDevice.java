/*
 * Sets up one device for the whole JVM. init builds an emulator context that creates its
 * component, input method, display and font manager once and returns the same objects on every
 * call. It then hands that context to the device factory, and any later call finds the device and
 * returns.
 */
import java.io.InputStream;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Installs MicroEmulator's default device without a window, as org.microemu.app.Headless does,
 * so lcdui Images and Graphics work in a plain JVM test (Image.createImage needs a device).
 */
final class TestDevice {
    private TestDevice() {
    }

    static void init() throws Exception {
        // The device is global, so every test that calls init shares the first device made.
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            // Fields are set in textual order, so the fonts field is still null while this display
            // is constructed with the context.
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // TestDevice is in the default package, so a name without a leading slash resolves
                // from the classpath root.
                return TestDevice.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // Reads the device description at DEFAULT_LOCATION through the test class loader and
        // builds it as a J2SEDevice.
        DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }
}
