// Stand-in for the host platform's in-process cache that, like a remote cache, keeps serialized copies.
package z9.drivers.redis;

import java.io.*;
import java.util.concurrent.ConcurrentHashMap;

public class LocalSerializingCacheImpl implements DistributedCache {
    private final ConcurrentHashMap<String, byte[]> map = new ConcurrentHashMap<>();

    @Override
    public Object get(String key) throws InvalidClassException {
        byte[] bytes = map.get(key);
        if (bytes == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (InvalidClassException e) {
            throw e;
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("get: " + key + ": " + e, e);
        }
    }

    @Override
    public void set(String key, Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException("set: " + key + ": " + e, e);
        }
        map.put(key, bytes.toByteArray());
    }

    @Override
    public void remove(String key) { map.remove(key); }
}
