// Stand-in for the SecuGen SDK's finger information, which CreateTemplate takes.
package SecuGen.FDxSDKPro;

public class SGFingerInfo {
}
