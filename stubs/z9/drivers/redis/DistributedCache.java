// Stand-in for the host platform's distributed cache interface.
package z9.drivers.redis;

import java.io.InvalidClassException;
import java.io.Serializable;

public interface DistributedCache {
    Object get(String key) throws InvalidClassException;

    void set(String key, Serializable value);

    void remove(String key);
}
