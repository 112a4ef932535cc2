// Stand-in for the host platform's biometric technologies.
package z9.om.cred.bio;

public enum BioTechnology {
    FACE, FACE_3D, FACE_NEAR_INFRARED, FACE_RGB, FINGERPRINT, FINGER_VEIN, INNO_LITE_SR_CAMERA, INNO_LITE_SR_ISO,
    IRIS, PALM, PALM_PRINT, PALM_VEIN, RETINA, THREE_D_HAND, VEIN, VOICE
}
