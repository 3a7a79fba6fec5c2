/*
 * Sends one receipt through USBFactory to the ShadowUsbPrinter shadow, then prints each call's
 * result and the bytes that call added to the shadow's log. The field seen carries the log length
 * from one show call to the next. Each printer call must therefore be followed by its own show, or
 * its bytes are counted under the next call.
 */
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fenvono.usb_printportlibs.USBFactory;
import com.fenvono.usb_printportlibs.core.PrinterBase;
import com.fenvono.usb_printportlibs.stubs.ShadowUsbPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The caller app's part, against the stand-in printer: connect, check, print, cut, close. Run it
 * with mvn -B -q test -Dtest=PrintExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    /**
     * Length of ShadowUsbPrinter.received() already printed. plugIn empties the log, so the
     * starting value 0 matches it.
     */
    private int seen;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // One bulk OUT endpoint (0x01) gives writes a target, and one bulk IN endpoint (0x81) lets
        // the status requests be answered.
        ShadowUsbPrinter.plugIn(manager, 0x01, 0x81);
        // plugIn has attached only this device, so the first entry in the device list is it.
        UsbDevice device = manager.getDeviceList().values().iterator().next();

        USBFactory printer = USBFactory.getUsbFactory(context);
        show("connectUsb", printer.connectUsb(manager, device));
        show("is_connecusb", printer.is_connecusb());
        show("Check_Paper", printer.Check_Paper());
        show("Check_Paper552c", printer.Check_Paper552c());
        // Arguments are in the same order as USBFactoryTest.printText, where "2" in second place
        // gives the ESC a 01 alignment bytes.
        printer.PrintText("收银小票 Receipt", "2", "2", 30);
        show("PrintText", null);
        printer.PrintQR("https://example.com/receipt/42", 4);
        show("PrintQR", null);
        printer.PrintBarcode("012345678905", 2, 80, 3, 2);
        show("PrintBarcode", null);
        // A 16x8 white picture with a black block 8 dots wide (x 4 to 11) and 4 rows high (y 2 to
        // 5).
        Bitmap picture = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        for (int x = 4; x < 12; x++) {
            for (int y = 2; y < 6; y++) {
                picture.setPixel(x, y, Color.BLACK);
            }
        }
        printer.PrintPicture(picture, 16);
        show("PrintPicture", null);
        printer.PaperCut();
        show("PaperCut", null);
        printer.Close();
        show("Close", null);
        // Asked again after Close; USBFactoryTest.connectCheckAndClose expects false at this
        // point.
        show("is_connecusb", printer.is_connecusb());
    }

    /** Prints what a call returned and the bytes the printer received since the last call. */
    private void show(String call, Object result) {
        byte[] received = ShadowUsbPrinter.received();
        // Only the tail past seen is new. When the call wrote nothing, seen equals the length and
        // the array is empty.
        byte[] fresh = Arrays.copyOfRange(received, seen, received.length);
        seen = received.length;
        System.out.println(call + (result == null ? "" : " -> " + result));
        System.out.println("    printer received: " + PrinterBase.bytesToHex(fresh, 0, fresh.length));
    }
}
