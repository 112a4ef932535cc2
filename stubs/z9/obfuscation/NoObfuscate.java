// Stand-in for the host platform's marker for classes kept unobfuscated.
package z9.obfuscation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NoObfuscate {
    NoObfuscateReason reason();
}
