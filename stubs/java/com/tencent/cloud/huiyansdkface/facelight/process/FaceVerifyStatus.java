// Stand-in for the Tencent face verification SDK's verify status holder (only the mode is used).
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode {
        GRADE
    }
}
