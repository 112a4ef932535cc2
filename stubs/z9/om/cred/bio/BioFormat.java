// Stand-in for the host platform's biometric sample formats.
package z9.om.cred.bio;

public enum BioFormat {
    FACE_JPEG, FACE_ZK_ACCESS, FACE_ZK_ACCESS_NIR, FINGERPRINT_ZK_ACCESS, FINGER_VEIN_ZK_ACCESS, IRIS_ZK_ACCESS,
    ISO_FACE, ISO_FIR, PALM_JPEG, PALM_ZK_ACCESS, RETINA_ZK_ACCESS, VOICE_ZK_ACCESS
}
