// Stand-in for plugging a USB device in, under Robolectric: a device with the given vendor id on the
// bus that the UsbManager lists (JSGFPLib.VENDOR_ID is the fingerprint sensor).
package com.example.alvaro.myapplication.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

public final class UsbSensor {
    public static UsbDevice attach(int vendorId, boolean permitted) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x2201, 0, 0, 0,
                "Maker", "Fingerprint sensor", "1.0", new UsbConfiguration[0], "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }
}
