// Stand-in for the SecuGen SDK's device information: the fields that GetDeviceInfo fills.
package SecuGen.FDxSDKPro;

public class SGDeviceInfoParam {
    public int imageWidth;
    public int imageHeight;
    public int imageDPI;
}
