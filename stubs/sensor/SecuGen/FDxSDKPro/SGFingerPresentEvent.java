// Stand-in for the SecuGen SDK's callback of the auto-on notifier.
package SecuGen.FDxSDKPro;

public interface SGFingerPresentEvent {
    void SGFingerPresentCallback();
}
