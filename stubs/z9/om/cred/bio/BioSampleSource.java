// Stand-in for the host platform's origins of a biometric sample.
package z9.om.cred.bio;

public enum BioSampleSource {
    UNSPECIFIED
}
