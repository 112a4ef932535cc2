// Stand-in for the host platform's reasons for keeping a class unobfuscated.
package z9.obfuscation;

public enum NoObfuscateReason { REFLECTION, EXTERNAL }
