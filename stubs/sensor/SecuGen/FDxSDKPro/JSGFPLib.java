// Stand-in for the SecuGen FDx SDK Pro library (the vendor's jar and its native driver can't be had
// here): a plain fingerprint sensor over the UsbManager it is given, with the members MainActivity
// calls. A SecuGen vendor id on the USB bus is the sensor; layFinger puts a finger image on it.
package SecuGen.FDxSDKPro;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class JSGFPLib {
    public static final int VENDOR_ID = 0x1162;
    public static final long ERROR_NONE = 0, ERROR_DEVICE_NOT_FOUND = 2, ERROR_WRONG_IMAGE = 4,
            ERROR_DEVICE_NOT_SUPPORTED = 55;
    static final int IMAGE_WIDTH = 300, IMAGE_HEIGHT = 400, IMAGE_DPI = 500, TEMPLATE_SIZE = 400;

    private static volatile byte[] finger;

    private final UsbManager usbManager;
    private UsbDevice opened;

    public JSGFPLib(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /** Lays a finger image (IMAGE_WIDTH x IMAGE_HEIGHT grey bytes) on the sensor; null lifts it. */
    public static void layFinger(byte[] image) {
        finger = image;
    }

    static boolean fingerPresent() {
        return finger != null;
    }

    public long Init(long deviceType) {
        if (GetUsbDevice() == null && !usbManager.getDeviceList().isEmpty()) {
            return ERROR_DEVICE_NOT_SUPPORTED;
        }
        return ERROR_NONE;
    }

    public UsbDevice GetUsbDevice() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID) {
                return device;
            }
        }
        return null;
    }

    public UsbManager GetUsbManager() {
        return usbManager;
    }

    public long OpenDevice(long devId) {
        UsbDevice device = GetUsbDevice();
        if (device == null || !usbManager.hasPermission(device)) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        opened = device;
        return ERROR_NONE;
    }

    public boolean isOpen() {
        return opened != null;
    }

    public long GetDeviceInfo(SGDeviceInfoParam info) {
        info.imageWidth = IMAGE_WIDTH;
        info.imageHeight = IMAGE_HEIGHT;
        info.imageDPI = IMAGE_DPI;
        return ERROR_NONE;
    }

    public long SetTemplateFormat(short format) {
        return ERROR_NONE;
    }

    public long GetMaxTemplateSize(int[] size) {
        size[0] = TEMPLATE_SIZE;
        return ERROR_NONE;
    }

    public long WriteData(byte command, byte value) {
        return ERROR_NONE;
    }

    public long GetImage(byte[] buffer) {
        byte[] image = finger;
        if (opened == null) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        if (image == null) {
            return ERROR_WRONG_IMAGE;
        }
        System.arraycopy(image, 0, buffer, 0, Math.min(image.length, buffer.length));
        return ERROR_NONE;
    }

    /** The template folds the image's rows into TEMPLATE_SIZE bytes, so each image gives its own. */
    public long CreateTemplate(SGFingerInfo info, byte[] image, byte[] template) {
        int size = Math.min(TEMPLATE_SIZE, template.length);
        for (int i = 0; i < image.length; i++) {
            template[i % size] = (byte) (template[i % size] * 31 + image[i]);
        }
        return ERROR_NONE;
    }

    public long CloseDevice() {
        opened = null;
        return ERROR_NONE;
    }

    public long Close() {
        return CloseDevice();
    }
}
